/*
 * Provides static helpers for the endpoint-intelligence module. They read and write module
 * settings through the INTELLIGENCE_PARAMS_CACHE map, which is backed by the EIParams table;
 * build, filter and run SelectQuery objects for rules, insights, devices and time windows; and
 * compute scores, dates and add-on state. Many methods catch every exception, log it to
 * EXCEPTION_LOGGER and return a default such as false, 0, null, an empty string or an empty map,
 * so callers see a failure as an empty answer. Settings are read cache-first through
 * getEIParamValue, and updateEIParameter writes the database before the cache. The score and alert
 * mapping JSON and the indicator lists are loaded lazily into static fields and reused; the add-on
 * status code is cached per organisation and reloaded from EIAddonStatus or a customer parameter
 * when it is absent. Query helpers change and return the SelectQuery they are given, so the joins
 * they add must start from tables already in that query.
 */
package com.me.intelligence.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.intelligence.core.constants.ComputerTypes;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.tasks.IntelligenceAddonModificationTask;
import com.me.intelligence.core.utils.units.Measurement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EICommonUtil {
	
	// Logger
	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
	
	/**
	 * Created lazily by getInstance; only the instance methods (query filters, rule props, contact
	 * times, add-on status upsert and event logging) need an object.
	 */
	private static EICommonUtil endpointIntelligenceUtil;
	/**
	 * Cached content of the score mapping file. It is filled on first use by
	 * getScoreMappingJsonForRuleTemplate or replaced by generateScoreAndAlertMappingJSON, and an
	 * empty object means it has not been loaded yet.
	 */
	private static JSONObject scoreMappingJson = new JSONObject();
	/**
	 * Alert counterpart of scoreMappingJson, filled by getAlertMappingJsonForRuleTemplate or
	 * replaced by generateScoreAndAlertMappingJSON.
	 */
	private static JSONObject alertMappingJson = new JSONObject();
	/**
	 * Indicator lists from the indicators mapping file. An empty string in either field makes
	 * getIndicatorsForID and getIndicatorsCategory reload both fields.
	 */
	private static String endpointHealthIndicators = "";
	private static String endpointApplicationIndicators = "";
	
	/**
	 * Private, so the class is reached through its static methods or through the single object
	 * from getInstance.
	 */
	private EICommonUtil() {
		super();
	}
	
	/**
	 * Creates the only instance on the first call and returns that same object on every later
	 * call.
	 */
	public static EICommonUtil getInstance() {
		if(endpointIntelligenceUtil == null) {
			endpointIntelligenceUtil = new EICommonUtil();
		}
		return endpointIntelligenceUtil;
	}

	/**
	 * Same as isEIAgentAvailable(true): true only if at least one resource of the current customer
	 * also passes ResourceUtil's intelligence-managed criteria.
	 */
	public static Boolean isEIInstalledAgentAvailable() {
		return isEIAgentAvailable(true);
	}

	/**
	 * Answers with a one-row probe. It joins EIManagedResource to Resource, keeps the current
	 * customer's rows and, when isInstalledCriteria is true, only intelligence-managed ones, then
	 * fetches at most one RESOURCE_ID. A query failure is logged and reported as false, so callers
	 * cannot tell an error from having no agents.
	 */
	public static Boolean isEIAgentAvailable(final boolean isInstalledCriteria) {
		Boolean agentInstalled = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
			// Joining Resource is what makes the CUSTOMER_ID column available for the customer
			// filter below.
			Join resourceJoin = new Join("EIManagedResource", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			selectQuery.addJoin(resourceJoin);

			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			Criteria customerIdCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);

			Criteria criteria = customerIdCriteria;
			if (isInstalledCriteria) {
				// ResourceUtil's criteria decide what counts as installed; they are ANDed onto the
				// customer filter, never used alone.
				Criteria agentSuccessCriteria = ResourceUtil.getIntelligenceManagedCriteria();
				criteria = criteria.and(agentSuccessCriteria);
			}

			selectQuery.setCriteria(criteria);
			// Range(0, 1) caps the fetch at one row, which is all an existence check needs; the
			// sort on UPDATED_TIME only fixes which row that is.
			Range range = new Range(0, 1);

			selectQuery.addSelectColumn(Column.getColumn("EIManagedResource", "RESOURCE_ID"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("EIManagedResource", "UPDATED_TIME"), true));
			selectQuery.setRange(range);

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			// A null DataObject, an empty one and one without EIManagedResource rows all leave the
			// answer false.
			if ((dataObject != null) && (!dataObject.isEmpty()) && (dataObject.size("EIManagedResource") > 0)) {
				agentInstalled = Boolean.valueOf(true);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while fetching whether any agent is installed: ", e);
		}
		return agentInstalled;
	}

	/**
	 * A missing setting parses as false, because Boolean.parseBoolean treats null and any text
	 * other than true (ignoring case) as false.
	 */
	public static Boolean showDataPrepInProgressState() throws Exception {
		String initialDataPrepared = EICommonUtil.getEIParamValue("initialDataPrepared");
		return Boolean.parseBoolean(initialDataPrepared);
	}

	/**
	 * When the user has no showOverviewIntro parameter, the intro is shown (true). Otherwise the
	 * stored text is parsed, so anything other than true hides it.
	 */
	public static Boolean getOverviewIntroViewStatus(final Long userId) throws Exception {
		String overviewStatus = SyMUtil.getUserParameter(userId, "showOverviewIntro");
		Boolean showOverviewIntro = Boolean.valueOf(true);
		if (overviewStatus != null) {
			showOverviewIntro = Boolean.valueOf(Boolean.parseBoolean(overviewStatus));
		}
		return showOverviewIntro;
	}

	/**
	 * Formats the next run of EIIncidentGeneratorScheduler with Utils.getTime, or returns "--"
	 * when the scheduler reports no next execution time.
	 */
	public static String getNextDataProcessingTime() throws Exception {
		Long nextScheduleTime = ApiFactoryProvider.getSchedulerAPI()
				.getNextExecutionTimeForSchedule("EIIncidentGeneratorScheduler");
		String nextProcessingTime;

		if (nextScheduleTime != null) {
			nextProcessingTime = Utils.getTime(nextScheduleTime);
		} else {
			nextProcessingTime = "--";
		}
		return nextProcessingTime;
	}

	/**
	 * Builds a new mutable list on each call, so a caller may change its copy without affecting
	 * other callers.
	 */
	public static List<String> getEndpointIntelligenceRoles() {
		List<String> intelligenceRoles = new ArrayList<String>();
		intelligenceRoles.add("EndpointIntelligence_Admin");
		intelligenceRoles.add("EndpointIntelligence_Write");
		intelligenceRoles.add("EndpointIntelligence_Read");
		return intelligenceRoles;
	}

	/**
	 * The plug-in's build number, from me-agent/ei-product.json.
	 */
	public static String getEIVersion() throws Exception {
		// Reads the product JSON file as a string, parses it and returns build_number as text; a
		// missing file, bad JSON or a missing key reaches the caller as an exception.
		return new JSONObject(ApiFactoryProvider.getFileAccessAPI().readFileIntoString(EIConstants.EI_PRODUCT_JSON)).get("build_number").toString();
	}

	/**
	 * Cache-aside read. It looks in the INTELLIGENCE_PARAMS_CACHE map first and goes to the
	 * EIParams table only when the cached value is null, empty or whitespace, then puts whatever
	 * the database returned back into the cache. Example: after updateEIParameter("baselineScore",
	 * "70"), the next call returns "70" from the cache without a query.
	 */
	public static String getEIParamValue(final String paramKey) {
		String paramValue = (String) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("INTELLIGENCE_PARAMS_CACHE",
				paramKey, 2);
		// Blank values count as misses, so a parameter stored as an empty string is read from the
		// database again on every call.
		if ((paramValue == null) || (paramValue.trim().length() <= 0)) {
			paramValue = getEIParameterFromDB(paramKey);
			ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("INTELLIGENCE_PARAMS_CACHE", paramKey, paramValue, 2);
		}
		return paramValue;
	}

	/**
	 * Keeps the cache in step after a database write. If the put fails, the key is removed so that
	 * the next getEIParamValue reloads from the database instead of serving an old value.
	 */
	private static void addOrUpdateEIParamsCache(final String paramKey, final String paramValue) {
		try {
			ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("INTELLIGENCE_PARAMS_CACHE", paramKey, paramValue, 2);
		} catch (Exception e) {
			ApiFactoryProvider.getCacheAccessAPI().removeMapKeyFromHashMap("INTELLIGENCE_PARAMS_CACHE", paramKey, 2);
		}
	}

	/**
	 * Removes the entry from the cache only; deleteEIParameter pairs this with the database
	 * delete.
	 */
	private static void deleteEIParamFromCache(final String paramKey) {
		ApiFactoryProvider.getCacheAccessAPI().removeMapKeyFromHashMap("INTELLIGENCE_PARAMS_CACHE", paramKey, 2);
	}

	/**
	 * Returns PARAM_VALUE from the EIParams row whose PARAM_NAME matches. No row, or any
	 * exception, gives null, which getEIParamValue then caches.
	 */
	private static String getEIParameterFromDB(final String paramKey) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("EIParams", "PARAM_NAME"), paramKey, 0, false);
			DataObject eiParamsDO = DataAccess.get("EIParams", criteria);
			Row eiParamRow = eiParamsDO.getRow("EIParams");
			// A null row means the parameter has never been stored.
			if (eiParamRow == null) {
				return null;
			}
			String paramValue = (String) eiParamRow.get("PARAM_VALUE");
			return paramValue;
		} catch (Exception ex) {
			EXCEPTION_LOGGER.log(Level.WARNING,
					"Caught exception while retrieving Intelligence Parameter: {0} from DB: {1}",
					new Object[] { paramKey, ex });
		}
		return null;
	}

	/**
	 * Upsert of one setting. It reads the EIParams row, adds a new row if none exists or changes
	 * PARAM_VALUE otherwise, persists the DataObject, and only then refreshes the cache. A failed
	 * database write therefore leaves both the table and the cache unchanged; the exception is
	 * logged, not thrown.
	 */
	public static void updateEIParameter(final String paramName, final String paramValue) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("EIParams", "PARAM_NAME"), paramName, 0, false);
			DataObject eiParamsDO = DataAccess.get("EIParams", criteria);
			// The fetched DataObject is reused for the insert, so the single update call below
			// persists either the new row or the changed one.
			Row eiParamRow = eiParamsDO.getRow("EIParams");
			if (eiParamRow == null) {
				eiParamRow = new Row("EIParams");
				eiParamRow.set("PARAM_NAME", paramName);
				eiParamRow.set("PARAM_VALUE", paramValue);
				eiParamsDO.addRow(eiParamRow);
				EA_LOGGER.log(Level.FINER, "Parameter added in DB:- param name: {0} param value: {1}",
						new Object[] { paramName, paramValue });
			} else {
				eiParamRow.set("PARAM_VALUE", paramValue);
				eiParamsDO.updateRow(eiParamRow);
				EA_LOGGER.log(Level.FINER, "Parameter updated in DB:- param name: {0} param value: {1}",
						new Object[] { paramName, paramValue });
			}
			// Persists whichever add or update was recorded on the DataObject above; the cache is
			// refreshed only after this returns.
			SyMUtil.getPersistence().update(eiParamsDO);
			addOrUpdateEIParamsCache(paramName, paramValue);
		} catch (Exception ex) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Caught exception while updating Intelligence Parameter: {0} in DB: ",
					new Object[] { paramName, ex });
		}
	}

	/**
	 * Removes the cache entry first, then deletes the matching EIParams rows; failures are logged
	 * and swallowed.
	 */
	public static void deleteEIParameter(final String paramKey) {
		try {
			deleteEIParamFromCache(paramKey);
			Criteria criteria = new Criteria(Column.getColumn("EIParams", "PARAM_NAME"), paramKey, 0, false);
			SyMUtil.getPersistence().delete(criteria);
		} catch (Exception ex) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Caught exception while deleting Intelligence Parameter: {0} from DB: ",
					new Object[] { paramKey, ex });
		}
	}

	/**
	 * Null input gives null. Any other text must be valid JSON, or a JSONException reaches the
	 * caller.
	 */
	public static JSONObject convertStringToJSONObject(final String str) throws JSONException {
		JSONObject jsonData = null;
		if (str != null) {
			jsonData = new JSONObject(str);
		}
		return jsonData;
	}

	/**
	 * Uses the stored baselineScore setting when present, otherwise the score.setting_baseline
	 * property. Either text must parse as an int, or NumberFormatException reaches the caller.
	 * populateEITables writes the resolved value back, so after setup the stored setting is
	 * normally used.
	 */
	public static int getBaselineScore() throws Exception {
		String baselineScoreStr = EICommonUtil.getEIParamValue("baselineScore");
		int baselineScore;
		if ((baselineScoreStr == null) || (baselineScoreStr.isEmpty())) {
			baselineScore = Integer.parseInt(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("score.setting_baseline"));
		} else {
			baselineScore = Integer.parseInt(baselineScoreStr);
		}
		return baselineScore;
	}

	/**
	 * True only when the Rule table holds a row with this RULE_ID; an empty result, a missing
	 * first row or any exception gives false.
	 */
	public static boolean isRuleAvailable(final Long ruleID) {
		try {
			Column col = Column.getColumn("Rule", "RULE_ID");
			Criteria criteria = new Criteria(col, ruleID, 0, false);

			DataObject ruleDO = SyMUtil.getPersistence().get("Rule", criteria);
			if (ruleDO.isEmpty()) {
				return false;
			}
			Row ruleRow = ruleDO.getFirstRow("Rule");
			if (ruleRow == null) {
				EA_LOGGER.log(Level.INFO, "Given ruleId {0} not available in Rule table.", new Object[] { ruleID });
				return false;
			}
			return true;
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.INFO, "Caught exception while checking isRuleAvailable", e);
		}
		return false;
	}

	/**
	 * Maps each distinct indicator used by the rules of one rule set and customer to its display
	 * text, following the joins RuleSet to Rule to RuleTemplate to RuleIndicator. The
	 * LinkedHashMap keeps the order in which rows arrive. A failed query is logged and returns
	 * whatever entries were read before the failure.
	 */
	public static LinkedHashMap<String, String> getRuleTypes(final Long ruleSetId, final Long customerId)
			throws Exception {
		LinkedHashMap<String, String> ruleTypes = new LinkedHashMap<String, String>();
		DMDataSetWrapper dataSet = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleSet"));
		Join ruleTableJoin = new Join("RuleSet", "Rule", new String[] { "RULESET_ID" }, new String[] { "RULESET_ID" },
				2);
		Join ruleTemplateTableJoin = new Join("Rule", "RuleTemplate", new String[] { "RULE_TEMPLATE_ID" },
				new String[] { "RULE_TEMPLATE_ID" }, 2);
		Join ruleIndicatorJoin = new Join("RuleTemplate", "RuleIndicator", new String[] { "RULE_INDICATOR_ID" },
				new String[] { "RULE_INDICATOR_ID" }, 2);
		Criteria ruleSetIdCriteria = new Criteria(Column.getColumn("RuleSet", "RULESET_ID"), ruleSetId,
				0);
		Criteria customerIdCriteria = new Criteria(Column.getColumn("RuleSet", "CUSTOMER_ID"), customerId,
				0);
		selectQuery.addJoin(ruleTableJoin);
		selectQuery.addJoin(ruleTemplateTableJoin);
		selectQuery.addJoin(ruleIndicatorJoin);
		selectQuery.addSelectColumn(new Column("RuleIndicator", "INDICATOR_NAME"));
		selectQuery.addSelectColumn(new Column("RuleIndicator", "INDICATOR_DISPLAY_NAME"));
		selectQuery.setCriteria(ruleSetIdCriteria.and(customerIdCriteria));
		// Several rules can share one indicator. The map would collapse duplicates anyway, but
		// DISTINCT keeps repeated rows out of the result set.
		selectQuery.setDistinct(Boolean.TRUE);
		try {
			dataSet = DMDataSetWrapper.executeQuery(selectQuery);
			while (dataSet.next()) {
				String indicatorName = (String) dataSet.getValue("INDICATOR_NAME");
				String indicatorDisplayName = (String) dataSet.getValue("INDICATOR_DISPLAY_NAME");
				ruleTypes.put(indicatorName, I18N.getMsg(indicatorDisplayName, new Object[0]));
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while executing rule types query: ", e);
		}
		return ruleTypes;
	}

	/**
	 * Builds a range criterion on table.column between the startDate and endDate that
	 * Utils.getStartAndEndDates returns for "today", both read as Long epoch values.
	 */
	public static Criteria getTodayTimePeriodCriteria(final String table, final String column) throws Exception {
		Hashtable timePeriod = Utils.getStartAndEndDates("today");
		Long startTimePeriod = (Long) timePeriod.get("startDate");
		Long endTimePeriod = (Long) timePeriod.get("endDate");
		Criteria timePeriodCriteria = new Criteria(new Column(table, column),
				new Long[] { startTimePeriod, endTimePeriod }, 14);
		return timePeriodCriteria;
	}

	/**
	 * Replaces each {name} placeholder whose name is a key in fields. After every replacement the
	 * matcher is reset on the edited text and scanning restarts from the beginning, because the
	 * replacement shifts the offsets of later text. Unknown placeholders stay as they are and are
	 * skipped. Example: "Hi {user}, see {page}" with {user=Ann} gives "Hi Ann, see {page}".
	 */
	public static String replaceFields(final String text, final HashMap<String, String> fields) {
		StringBuilder replacedText = new StringBuilder(text);
		// Matches a brace pair around one or more characters that are not braces and captures the
		// inside as the field name, so for {{a}} only the inner {a} matches.
		Pattern pattern = Pattern.compile("\\{([^{}]+)}");
		Matcher matcher = pattern.matcher(replacedText);
		while (matcher.find()) {
			String fieldName = matcher.group(1);
			String replacement = fields.get(fieldName);
			if (replacement != null) {
				replacedText.replace(matcher.start(), matcher.end(), replacement);
				matcher.reset(replacedText);
			}
		}
		return replacedText.toString();
	}

	/**
	 * Positional form: args are applied by MessageFormat, so "{0} devices" with 5 gives "5
	 * devices".
	 */
	public static String getMsgFromPropFile(final String msgKey, final Object... args) {
		return getMsgFromPropFile(msgKey, Boolean.valueOf(false), args);
	}

	/**
	 * Looks the key up in the ApplicationResources bundle for the current I18N locale, and returns
	 * the key itself whenever the locale, the bundle or the key is missing. Any {productName} is
	 * replaced by the displayname general property. With namedArgs true, args[0] must be a HashMap
	 * of field values for replaceFields; otherwise the args go to MessageFormat.
	 */
	public static String getMsgFromPropFile(final String msgKey, final Boolean namedArgs, final Object... args) {
		Locale locale = I18N.getLocale();
		if (locale == null) {
			return msgKey;
		}
		ResourceBundle bundle = null;
		try {
			// A failed bundle load and a null bundle both fall back to returning the key, logged
			// only at FINEST.
			bundle = I18N.getBundle("ApplicationResources", locale);
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.FINEST, "could not load properties file for locale {0} as well as en_US", locale);
			return msgKey;
		}
		String val = msgKey;
		if (bundle == null) {
			EA_LOGGER.log(Level.FINEST, "could not load properties file for locale {0} as well as en_US", locale);
			return msgKey;
		}
		try {
			// A key that is not in the bundle raises MissingResourceException, which also returns
			// the key unchanged.
			val = bundle.getString(msgKey);
		} catch (MissingResourceException e) {
			EXCEPTION_LOGGER.log(Level.FINEST, "key {0} has no entries in properties. Locale is {1}",
					new Object[] { msgKey, locale.toString() });
			return msgKey;
		}
		// Replaced before arguments are applied, so MessageFormat never sees {productName}, which
		// it would reject because a named argument is not a valid argument number.
		if ((val != null) && (val.contains("{productName}"))) {
			String productName = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("displayname");
			val = val.replaceAll("\\{productName}", productName);
		}
		// Named mode reads only the first vararg; any later arguments are ignored.
		if (namedArgs.booleanValue()) {
			HashMap<String, String> fields = (HashMap<String, String>) args[0];
			return replaceFields(val, fields);
		}
		return MessageFormat.format(val, args);
	}
	
	/**
	 * Limits a query to the computers mapped to this login unless the user holds the
	 * All_Managed_Computer role. It joins UserResourceMapping from ManagedComputer when that table
	 * is in the query, else from Resource, and adds the join only if the mapping table is not
	 * already there. It then ANDs LOGIN_ID = loginID onto any existing criteria. With neither
	 * table in the query, the query comes back unchanged; in every case the same object is
	 * modified and returned.
	 */
	public SelectQuery getRBCAQueryUsingCG(SelectQuery selectQuery, Long loginID){
        boolean managedResourceTableCheck = selectQuery.getTableList().contains(new Table("ManagedComputer"));
        boolean userResMapTableCheck = selectQuery.getTableList().contains(new Table("UserResourceMapping"));
        boolean resourceTableCheck = selectQuery.getTableList().contains(new Table("Resource"));
        // Users with this role see every computer, so for them the query is left as it is.
        boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        Criteria cgCriteria=null;
        if(!isAdmin){
        	if(managedResourceTableCheck){
        		if(!userResMapTableCheck){
        			selectQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        		}
        		cgCriteria = getUserMappingCriteria(loginID);	
        	}
        	else if(resourceTableCheck){
        		if(!userResMapTableCheck){
        			selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        		}
        		cgCriteria = getUserMappingCriteria(loginID);
        	}
        	// cgCriteria stays null when the query has neither ManagedComputer nor Resource, and
        	// then the criteria are not touched.
        	if(cgCriteria !=null){
        		Criteria baseCriteria = selectQuery.getCriteria();
        		if(baseCriteria!=null){
        			baseCriteria = baseCriteria.and(cgCriteria);
        		}
        		else{
        			baseCriteria = cgCriteria;
        		}
        		selectQuery.setCriteria(baseCriteria);
        	}
        }
        return selectQuery;
   }
	/**
	 * Builds the LOGIN_ID criterion for getRBCAQueryUsingCG; if this fails it returns null, and
	 * getRBCAQueryUsingCG then leaves the criteria as they were.
	 */
	private Criteria getUserMappingCriteria(Long loginID){
		try {
			Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0);	
			return userCriteria;
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting user mapping criteria: ", e);
		}
		return null;
	}

	/**
	 * Shows the EI_SOM_NOT_DEFINED message for this customer while no managed computers exist, and
	 * hides it once isSoMDefined reports at least one.
	 */
	public static void showOrHideSoMUndefinedMessage(final Long customerId) {
		if (!isSoMDefined()) {
			MessageProvider.getInstance().unhideMessage("EI_SOM_NOT_DEFINED", customerId);
		} else {
			MessageProvider.getInstance().hideMessage("EI_SOM_NOT_DEFINED", customerId);
		}
	}

	/**
	 * True when SoMCoreUtil counts more than zero managed computers; a count of zero or any
	 * exception gives false.
	 */
	public static boolean isSoMDefined() {
		boolean somDefined = false;
		try {
			int managedCompCount = SoMCoreUtil.getInstance().getManagedComputersCount(Boolean.valueOf(false));
			if (managedCompCount > 0) {
				somDefined = true;
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while checking out SoM is defined.", e);
		}
		return somDefined;
	}

	/**
	 * Records showMsg as the managementScopeModified setting ("true" or "false"). When
	 * ResourceUtil reports no EI-managed devices, it also sets runIncidentGenerationSchedulerOnce
	 * to "true". A null showMsg throws inside the try and is logged, so nothing is written.
	 */
	public static void showOrHideInsightScoreNotGeneratedMessage(final Boolean showMsg) {
		try {
			if (showMsg.booleanValue()) {
				EICommonUtil.updateEIParameter("managementScopeModified", Boolean.valueOf(true).toString());
			} else {
				EICommonUtil.updateEIParameter("managementScopeModified", Boolean.valueOf(false).toString());
			}
			if (ResourceUtil.getEIManagedDeviceCount() == 0) {
				EICommonUtil.updateEIParameter("runIncidentGenerationSchedulerOnce", Boolean.valueOf(true).toString());
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while processing insight score not generated message: ", e);
		}
	}

	/**
	 * Returns LAST_CONTACT_TIME from one resource's AgentContact row, or null when there is no row
	 * or the lookup fails.
	 */
	public Long getLastContactTime(final Long resourceId) {
		Long resContactTime = null;
		try {
			Criteria criteria = new Criteria(new Column("AgentContact", "RESOURCE_ID"), resourceId,
					0);
			DataObject resultDO = SyMUtil.getPersistence().get("AgentContact", criteria);
			Row agentContactRow = resultDO.getRow("AgentContact");
			if (agentContactRow != null) {
				resContactTime = (Long) agentContactRow.get("LAST_CONTACT_TIME");
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while getting last contact time for resourceId: ", e);
		}
		return resContactTime;
	}

	/**
	 * Bulk form. It returns an iterator over the AgentContact rows whose RESOURCE_ID is in the
	 * list, in the order the DataObject holds them, so callers must read RESOURCE_ID from each row
	 * to match rows to resources. On failure it returns null, not an empty iterator.
	 */
	public Iterator getLastContactTime(final ArrayList<Long> resourceIdList) {
		Iterator lastContactRows = null;
		try {
			Criteria criteria = new Criteria(new Column("AgentContact", "RESOURCE_ID"), resourceIdList.toArray(),
					8);
			DataObject resultDO = SyMUtil.getPersistence().get("AgentContact", criteria);
			lastContactRows = resultDO.getRows("AgentContact");
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while getting last contact time for resourceId: ", e);
		}
		return lastContactRows;
	}

	/**
	 * Lists the RESOURCE_ID of every member of one branch office by joining BranchOfficeDetails to
	 * BranchMemberResourceRel. An office with no members, or a failed query, gives an empty list.
	 */
	public ArrayList<Long> getRemoteOfficeList(final long remoteOfficeId) throws Exception {
		ArrayList<Long> remoteOfficeList = new ArrayList<Long>();

		DMDataSetWrapper dataSetWrapper = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		Join resourceJoin = new Join("BranchOfficeDetails", "BranchMemberResourceRel",
				new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2);
		selectQuery.addJoin(resourceJoin);
		Criteria remoteOfficeIdCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
				Long.valueOf(remoteOfficeId), 0);
		selectQuery.setCriteria(remoteOfficeIdCriteria);
		selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
		selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "RESOURCE_ID"));
		try {
			dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while (dataSetWrapper.next()) {
				remoteOfficeList.add(Long.valueOf(((Long) dataSetWrapper.getValue("RESOURCE_ID")).longValue()));
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting remote office list: ", e);
		}
		return remoteOfficeList;
	}

	/**
	 * Lists the MEMBER_RESOURCE_ID of every member of one custom group; the join links the group's
	 * RESOURCE_ID to GROUP_RESOURCE_ID. The list is empty when the group has no members or when
	 * the logged query fails.
	 */
	public ArrayList<Long> getCustomGroupList(final Long customGroupId) throws Exception {
		ArrayList<Long> customGroupList = new ArrayList<Long>();

		DMDataSetWrapper dataSetWrapper = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
		Join cgJoin = new Join("CustomGroup", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" },
				new String[] { "GROUP_RESOURCE_ID" }, 2);
		selectQuery.addJoin(cgJoin);

		Criteria customGroupIdCriteria = new Criteria(
				Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, 0);
		selectQuery.setCriteria(customGroupIdCriteria);
		selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
		try {
			dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while (dataSetWrapper.next()) {
				customGroupList.add(Long.valueOf(((Long) dataSetWrapper.getValue("MEMBER_RESOURCE_ID")).longValue()));
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting custom group list: ", e);
		}
		return customGroupList;
	}

	/**
	 * Reads branchOffice and cgFilter from the request, passes each through DMIAMEncoder.encodeSQL
	 * and delegates to the ID-based overload. If that throws, the query is returned as it was
	 * passed in.
	 */
	public SelectQuery getFilterSelectQuery(HttpServletRequest request, final SelectQuery selectQuery,
			final Criteria criteria) {
		SelectQuery mappedSelectQuery = selectQuery;
		try {
			String remoteOfficeID = DMIAMEncoder.encodeSQL(request.getParameter("branchOffice"));
			String customGroupID = DMIAMEncoder.encodeSQL(request.getParameter("cgFilter"));
			mappedSelectQuery = getInstance().getFilterSelectQuery(remoteOfficeID, customGroupID, selectQuery,
					criteria);
		} catch (Exception exception) {
			EXCEPTION_LOGGER.log(Level.SEVERE,
					"Exception occurred while setting remote office or cg filter criteria via request args ",
					exception);
		}
		return mappedSelectQuery;
	}

	/**
	 * Sets the query's criteria to queryCriteria, narrowed to one branch office or one custom
	 * group. A branch office ID other than null or "all" wins, and the group ID is then ignored.
	 * Both branches join from EIManagedResource, so that table must already be in the query.
	 * Example: remoteOfficeId "12" adds joins to BranchMemberResourceRel and BranchOfficeDetails
	 * and sets queryCriteria AND BRANCH_OFFICE_ID = 12.
	 */
	public SelectQuery getFilterSelectQuery(final String remoteOfficeId, final String customGroupId,
			final SelectQuery selectQuery, final Criteria queryCriteria) {
		SelectQuery mappedSelectQuery = selectQuery;
		try {
			if ((remoteOfficeId != null) && (!remoteOfficeId.equals("all"))) {
				Join resourceJoin = new Join("EIManagedResource", "BranchMemberResourceRel",
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				Join branchJoin = new Join("BranchMemberResourceRel", "BranchOfficeDetails",
						new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2);
				// The joins are added before the ID is parsed, so a non-numeric ID leaves these
				// joins on the query while its criteria stay as before; the exception is only
				// logged.
				mappedSelectQuery.addJoin(resourceJoin);
				mappedSelectQuery.addJoin(branchJoin);
				Criteria remoteOfficeIdCriteria = new Criteria(
						Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
						Long.valueOf(Long.parseLong(remoteOfficeId)), 0);
				// and() is called on queryCriteria here, so this branch needs a non-null
				// queryCriteria.
				mappedSelectQuery.setCriteria(queryCriteria.and(remoteOfficeIdCriteria));
			} else if ((customGroupId != null) && (!customGroupId.equals("all"))) {
				Join resourceJoin = new Join("EIManagedResource", "CustomGroupMemberRel",
						new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, 2);
				Join cgJoin = new Join("CustomGroupMemberRel", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, 2);
				mappedSelectQuery.addJoin(resourceJoin);
				mappedSelectQuery.addJoin(cgJoin);
				Criteria customGroupIdCriteria = new Criteria(
						Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
						Long.valueOf(Long.parseLong(customGroupId)), 0);
				mappedSelectQuery.setCriteria(queryCriteria.and(customGroupIdCriteria));
			} else {
				mappedSelectQuery.setCriteria(queryCriteria);
			}
		} catch (Exception exception) {
			EXCEPTION_LOGGER.log(Level.SEVERE,
					"Exception occurred while setting remote office or cg filter criteria via ID args ", exception);
		}
		return mappedSelectQuery;
	}

	/**
	 * Shortcut that loads parameters for every enabled rule of the template, with no rule ID
	 * filter.
	 */
	public ArrayList<Properties> getEnabledRulePropsForRuleTemplate(final Long ruleTemplateId) {
		return getEnabledRulePropsForRuleTemplate(ruleTemplateId, Boolean.valueOf(true), null);
	}

	/**
	 * Returns one Properties for each enabled rule of the current customer that uses this
	 * template, optionally narrowed to one ruleID. Each holds ruleId and ruleTemplateId as Long
	 * values and, when fetchRuleProps is true, ruleValueMap: a HashMap from RULE_PARAM_KEY to the
	 * rule's VALUE. A failure part way through returns the entries already built.
	 */
	public ArrayList<Properties> getEnabledRulePropsForRuleTemplate(final Long ruleTemplateId,
			final Boolean fetchRuleProps, final Long ruleID) {
		ArrayList<Properties> rulePropList = new ArrayList<Properties>();
		try {
			SelectQuery ruleSetSelectQuery = new SelectQueryImpl(Table.getTable("RuleSet"));
			ruleSetSelectQuery.addSelectColumn(new Column("Rule", "RULE_ID"));
			ruleSetSelectQuery.addSelectColumn(new Column("Rule", "RULE_TEMPLATE_ID"));
			ruleSetSelectQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));

			Join ruleSetToRuleJoin = new Join("RuleSet", "Rule", new String[] { "RULESET_ID" },
					new String[] { "RULESET_ID" }, 2);
			ruleSetSelectQuery.addJoin(ruleSetToRuleJoin);
			Join ruleToRuleTemplateJoin = new Join("Rule", "RuleTemplate", new String[] { "RULE_TEMPLATE_ID" },
					new String[] { "RULE_TEMPLATE_ID" }, 2);
			ruleSetSelectQuery.addJoin(ruleToRuleTemplateJoin);

			Criteria customerIdCriteria = new Criteria(new Column("RuleSet", "CUSTOMER_ID"),
					CustomerInfoUtil.getInstance().getCustomerId(), 0);
			Criteria enabledRulesCriteria = new Criteria(new Column("Rule", "STATUS"), Boolean.valueOf(true),
					0);
			Criteria ruleTemplateCriteria = new Criteria(new Column("RuleTemplate", "RULE_TEMPLATE_ID"), ruleTemplateId,
					0);
			Criteria criteria = customerIdCriteria.and(enabledRulesCriteria).and(ruleTemplateCriteria);
			if (ruleID != null) {
				Criteria ruleIdCriteria = new Criteria(new Column("Rule", "RULE_ID"), ruleID, 0);
				criteria = criteria.and(ruleIdCriteria);
			}
			ruleSetSelectQuery.setCriteria(criteria);
			DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(ruleSetSelectQuery);
			while (dataSetWrapper.next()) {
				Long ruleId = (Long) dataSetWrapper.getValue("RULE_ID");
				Properties ruleProps = new Properties();
				// One extra query per rule loads its parameters by joining RuleTemplate,
				// RuleParamTemplate and RuleParam and filtering on RuleParam.RULE_ID.
				if (fetchRuleProps.booleanValue()) {
					SelectQuery ruleParamTemplate = new SelectQueryImpl(Table.getTable("RuleTemplate"));
					ruleParamTemplate.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
					ruleParamTemplate.addSelectColumn(Column.getColumn("RuleTemplate", "RULE_TEMPLATE_ID"));
					ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParamTemplate", "RULE_TEMPLATE_ID"));
					ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParamTemplate", "RULE_PARAM_KEY"));
					ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParamTemplate", "RULE_PARAM_TEMPLATE_ID"));
					ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParam", "*"));
					Join ruleParamJoin = new Join("RuleTemplate", "RuleParamTemplate",
							new String[] { "RULE_TEMPLATE_ID" }, new String[] { "RULE_TEMPLATE_ID" }, 2);
					ruleParamTemplate.addJoin(ruleParamJoin);
					Join ruleTemplateJoin = new Join("RuleParamTemplate", "RuleParam",
							new String[] { "RULE_PARAM_TEMPLATE_ID" }, new String[] { "RULE_PARAM_TEMPLATE_ID" }, 2);
					ruleParamTemplate.addJoin(ruleTemplateJoin);
					Criteria ruleCriteria = new Criteria(new Column("RuleParam", "RULE_ID"), ruleId,
							0);
					ruleParamTemplate.setCriteria(ruleCriteria);

					DataObject ruleParamDo = SyMUtil.getPersistence().get(ruleParamTemplate);
					HashMap<String, String> keyValueMap = new HashMap<String, String>();
					if (!ruleParamDo.isEmpty()) {
						Iterator ruleParamTemplateIterator = ruleParamDo.getRows("RuleParamTemplate");
						Iterator ruleParamIterator = ruleParamDo.getRows("RuleParam");
						keyValueMap = new HashMap<String, String>();
						// Pairs the nth RuleParamTemplate row with the nth RuleParam row, so the
						// key-to-value mapping depends on the two tables coming back in matching
						// order and count.
						while (ruleParamTemplateIterator.hasNext()) {
							Row ruleParamTemplateRow = (Row) ruleParamTemplateIterator.next();
							Row ruleParamRow = (Row) ruleParamIterator.next();
							keyValueMap.put((String) ruleParamTemplateRow.get("RULE_PARAM_KEY"),
									(String) ruleParamRow.get("VALUE"));
						}
					}
					// Properties is a Hashtable, so it stores these non-String values, but
					// getProperty returns null for them; read them with get.
					ruleProps.put("ruleValueMap", keyValueMap);
				}
				ruleProps.put("ruleId", ruleId);
				ruleProps.put("ruleTemplateId", ruleTemplateId);
				rulePropList.add(ruleProps);
			}
		} catch (Exception e) {
			String exceptionMsg = "Exception while getting rule props for rule template id " + ruleTemplateId + ": ";
			EXCEPTION_LOGGER.log(Level.SEVERE, exceptionMsg, e);
		}
		return rulePropList;
	}

	/**
	 * Loads the parameters of every enabled rule of the current customer, whatever its template.
	 * The result maps each RULE_ID (a Long key) to a Properties whose ruleValueMap holds
	 * RULE_PARAM_KEY to VALUE, built with the same per-rule query and positional pairing as
	 * getEnabledRulePropsForRuleTemplate. A rule without parameters still gets an empty map.
	 */
	public Properties getEnabledRuleProps() {
		Properties ruleProps = new Properties();
		try {
			SelectQuery ruleSetSelectQuery = new SelectQueryImpl(Table.getTable("RuleSet"));
			ruleSetSelectQuery.addSelectColumn(new Column("Rule", "RULE_ID"));
			ruleSetSelectQuery.addSelectColumn(new Column("Rule", "RULE_TEMPLATE_ID"));
			ruleSetSelectQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));

			Join ruleSetToRuleJoin = new Join("RuleSet", "Rule", new String[] { "RULESET_ID" },
					new String[] { "RULESET_ID" }, 2);
			ruleSetSelectQuery.addJoin(ruleSetToRuleJoin);
			Join ruleToRuleTemplateJoin = new Join("Rule", "RuleTemplate", new String[] { "RULE_TEMPLATE_ID" },
					new String[] { "RULE_TEMPLATE_ID" }, 2);
			ruleSetSelectQuery.addJoin(ruleToRuleTemplateJoin);

			Criteria customerIdCriteria = new Criteria(new Column("RuleSet", "CUSTOMER_ID"),
					CustomerInfoUtil.getInstance().getCustomerId(), 0);
			Criteria enabledRulesCriteria = new Criteria(new Column("Rule", "STATUS"), Boolean.valueOf(true),
					0);

			Criteria criteria = customerIdCriteria.and(enabledRulesCriteria);

			ruleSetSelectQuery.setCriteria(criteria);
			DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(ruleSetSelectQuery);
			while (dataSetWrapper.next()) {
				Long ruleId = (Long) dataSetWrapper.getValue("RULE_ID");
				SelectQuery ruleParamTemplate = new SelectQueryImpl(Table.getTable("RuleTemplate"));
				ruleParamTemplate.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
				ruleParamTemplate.addSelectColumn(Column.getColumn("RuleTemplate", "RULE_TEMPLATE_ID"));
				ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParamTemplate", "RULE_TEMPLATE_ID"));
				ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParamTemplate", "RULE_PARAM_KEY"));
				ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParamTemplate", "RULE_PARAM_TEMPLATE_ID"));
				ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParam", "*"));
				Join ruleParamJoin = new Join("RuleTemplate", "RuleParamTemplate", new String[] { "RULE_TEMPLATE_ID" },
						new String[] { "RULE_TEMPLATE_ID" }, 2);
				ruleParamTemplate.addJoin(ruleParamJoin);
				Join ruleTemplateJoin = new Join("RuleParamTemplate", "RuleParam",
						new String[] { "RULE_PARAM_TEMPLATE_ID" }, new String[] { "RULE_PARAM_TEMPLATE_ID" }, 2);
				ruleParamTemplate.addJoin(ruleTemplateJoin);
				Criteria ruleCriteria = new Criteria(new Column("RuleParam", "RULE_ID"), ruleId, 0);
				ruleParamTemplate.setCriteria(ruleCriteria);

				DataObject ruleParamDo = SyMUtil.getPersistence().get(ruleParamTemplate);
				HashMap<String, String> keyValueMap = new HashMap<String, String>();
				Properties paramProps = new Properties();
				if (!ruleParamDo.isEmpty()) {
					Iterator ruleParamTemplateIterator = ruleParamDo.getRows("RuleParamTemplate");
					Iterator ruleParamIterator = ruleParamDo.getRows("RuleParam");
					keyValueMap = new HashMap<String, String>();
					while (ruleParamTemplateIterator.hasNext()) {
						Row ruleParamTemplateRow = (Row) ruleParamTemplateIterator.next();
						Row ruleParamRow = (Row) ruleParamIterator.next();
						keyValueMap.put((String) ruleParamTemplateRow.get("RULE_PARAM_KEY"),
								(String) ruleParamRow.get("VALUE"));
					}
				}
				paramProps.put("ruleValueMap", keyValueMap);
				ruleProps.put(ruleId, paramProps);
			}
		} catch (Exception e) {
			String exceptionMsg = "Exception while getting enabled rule props";
			EXCEPTION_LOGGER.log(Level.SEVERE, exceptionMsg, e);
		}
		return ruleProps;
	}

	/**
	 * Splits the absolute distance between value and now into whole years, leftover months and
	 * total days, using the time_duration converter. A time in the future gives the same split as
	 * one equally far in the past, and a null value throws NullPointerException.
	 */
	public static Map getDifferenceFromCurrentTime(final Long value) {
		Map<String, Long> differenceMap = new HashMap<String, Long>();
		long differneceInMilliseconds = 0L;
		if (value.longValue() < System.currentTimeMillis()) {
			differneceInMilliseconds = System.currentTimeMillis() - value.longValue();
		} else {
			differneceInMilliseconds = value.longValue() - System.currentTimeMillis();
		}
		long differenceInDays = Measurement.getCategory("time_duration").convert(differneceInMilliseconds, "millisecond",
				"day");
		long diffInYear = Measurement.getCategory("time_duration").convert(differneceInMilliseconds, "millisecond",
				"year");
		// A year of 365.2425 days in milliseconds (31556952000 / 86400000 = 365.2425). Subtracting
		// diffInYear of these leaves the remainder that is converted to months.
		long oneYearInMs = 31556952000L;
		long diffInYearInMs = diffInYear * oneYearInMs;
		long diffInMonthsInMS = 0;
		diffInMonthsInMS = differneceInMilliseconds - diffInYearInMs;
		long diffInMonth = Measurement.getCategory("time_duration").convert(diffInMonthsInMS, "millisecond", "month");
		differenceMap.put("diffInYear", diffInYear);
		differenceMap.put("diffInMonth", diffInMonth);
		differenceMap.put("totalDiffInDays", differenceInDays);
		return differenceMap;
	}

	/**
	 * Returns timeInMS, or now when it is 0, as wall-clock time in the user's zone when flag is
	 * true, or in the server's default zone otherwise. The wall-clock text is parsed again by
	 * SimpleDateFormat in the JVM default zone, so the result is that local time re-read in the
	 * server zone, not the original instant. With round true only the date is kept, giving that
	 * day's midnight; otherwise seconds and milliseconds are dropped. Any failure gives 0.
	 */
	public static long getUserCurrentTime(final boolean flag, long timeInMS, final boolean round) {
		try {
			if (timeInMS == 0L) {
				timeInMS = System.currentTimeMillis();
			}
			ZoneId zoneId = null;
			if (flag) {
				zoneId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone().toZoneId();
			} else {
				zoneId = ZoneOffset.systemDefault();
			}
			// LocalDateTime keeps only the wall-clock fields of the instant in the chosen zone and
			// drops the zone itself.
			LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeInMS), zoneId);
			DateTimeFormatter formatter = null;
			SimpleDateFormat sdf = null;
			if (!round) {
				formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
				sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			} else {
				formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
				sdf = new SimpleDateFormat("dd/MM/yyyy");
			}
			String outputDateTime = dateTime.format(formatter);
			// Example: with the user zone five hours ahead of the server, at 10:00 server time the
			// text reads 15:00, and parsing it in the server zone returns a value five hours after
			// the real instant.
			Date todayDate = sdf.parse(outputDateTime);
			return todayDate.getTime();
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while converting time to server time : ", e);
		}
		return 0L;
	}

	/**
	 * Midnight of the user's current calendar day, found by formatting today's date in the user's
	 * zone and parsing it in the JVM default zone; 0 if the user zone cannot be read.
	 */
	public static long userCurrentDate() {
		Date todayDate = null;
		try {
			String timeZoneId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone().toZoneId().getId();
			LocalDateTime currentTime = LocalDateTime.now(ZoneId.of(timeZoneId));
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String formattedTime = currentTime.format(formatter);
			todayDate = sdf.parse(formattedTime);
			return todayDate.getTime();
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting user date : ", e);
		}
		return 0L;
	}

	/**
	 * Fetches, through the cached persistence layer, the enabled rules whose template is warranty
	 * or device-age, with RULE_ID and the template ID and name. It returns null on failure, so
	 * callers must check for null as well as for an empty DataObject.
	 */
	public static DataObject getEnabledWarrantyAndDeviceRuleDO() {
		DataObject enabledRulesDO = null;
		try {
			SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("Rule"));
			ruleSelectQuery.addSelectColumn(Column.getColumn("Rule", "RULE_ID"));
			ruleSelectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "RULE_TEMPLATE_ID"));
			ruleSelectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
			Join join = new Join("Rule", "RuleTemplate", new String[] { "RULE_TEMPLATE_ID" },
					new String[] { "RULE_TEMPLATE_ID" }, 2);
			ruleSelectQuery.addJoin(join);
			Criteria enabledRuleCriteria = new Criteria(Column.getColumn("Rule", "STATUS"), Boolean.valueOf(true), 0);
			Criteria warrantyCriteria = new Criteria(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"), "warranty", 0);
			Criteria deviceAgeCriteria = new Criteria(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"), "device-age",
					0);
			ruleSelectQuery.setCriteria(enabledRuleCriteria.and(warrantyCriteria.or(deviceAgeCriteria)));
			enabledRulesDO = SyMUtil.getCachedPersistence().get(ruleSelectQuery);
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,
					"Exception Occurred while check shipping or warranty rule is enabled or not ", e);
		}
		return enabledRulesDO;
	}

	/**
	 * Seeds the module's data for the current customer inside one transaction: the default rule
	 * set, insights and agent config, the agent meta files, the baseline score setting and the SoM
	 * message state. It commits only if every step ran; any exception rolls back and returns
	 * false. The status check uses javax.transaction Status, where 0 is STATUS_ACTIVE, so begin
	 * runs only when no transaction is active, and the commit or rollback then ends whichever
	 * transaction is current.
	 */
	public static boolean populateEITables() {
		TransactionManager tm = SyMUtil.getUserTransaction();
		boolean isIntelligenceDataPopulated = false;
		try {
			if (tm.getStatus() != 0) {
				tm.begin();
			}

			DataSpaceUtil endpointIntelligenceDataspaceUtil = new DataSpaceUtil();

			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

			endpointIntelligenceDataspaceUtil.populateDefaultRuleSet(customerId);

			endpointIntelligenceDataspaceUtil.populateDefaultInsights();

			endpointIntelligenceDataspaceUtil.populateDefaultAgentConfig();

			endpointIntelligenceDataspaceUtil.generateEAMetaFiles(new ArrayList<>(), false);

			// Storing the resolved baseline means later getBaselineScore calls read the setting
			// rather than the property.
			int baselineScore = EICommonUtil.getBaselineScore();
			EICommonUtil.updateEIParameter("baselineScore", String.valueOf(baselineScore));

			EICommonUtil.showOrHideSoMUndefinedMessage(customerId);

			isIntelligenceDataPopulated = true;
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while populating EI tables data: ", e);
		} finally {
			// Commit or rollback is chosen only by the success flag; an error in either one is
			// logged and does not change the returned value.
			if (isIntelligenceDataPopulated) {
				try {
					tm.commit();
				} catch (Exception e1) {
					EXCEPTION_LOGGER.log(Level.SEVERE, null, e1);
				}
			} else {
				try {
					tm.rollback();
				} catch (Exception e1) {
					EXCEPTION_LOGGER.log(Level.SEVERE, null, e1);
				}
			}
		}
		return isIntelligenceDataPopulated;
	}

	/**
	 * Passes the state to setSchedulersState on a new DataSpaceUtil; no state is kept here.
	 */
	public static void updateEISchedulerState(boolean state) {
		DataSpaceUtil endpointIntelligenceDataspaceUtil = new DataSpaceUtil();
		endpointIntelligenceDataspaceUtil.setSchedulersState(state);
	}
	
	/**
	 * Uses a rolling 24-hour window, not the calendar day: true when less than ONE_DAY_IN_MILLIS
	 * has passed since the given time. A time in the future gives a negative gap and also returns
	 * true. Example: an event 23 hours ago is true even if it happened on the previous date.
	 */
	public static boolean toCheckEventOccurredToday(long timeInMilliseconds) {
		if((System.currentTimeMillis()-timeInMilliseconds) < EIConstants.ONE_DAY_IN_MILLIS) {
			return true;
		}
		return false;
	}
	
	/*
	 * Returns the earliest occurrence time of the given insight, or 0 if none is found.
	 */
	public static long getAddedTimeForInsight(String remoteOfficeId, String cgFilterId, String ruleId,String ruleTemplate,Long insightId,String insightDisplayPattern) {
		// Each template branch below builds its own query whose only select column is a minimum
		// aliased FIRST_OCCURRENCE, and the shared loop at the end reads that value. A template
		// that is not listed leaves selectQuery null.
		long firstOccurrenceTimeOfInsight = 0l;
		try {
			SelectQuery selectQuery = null;
			// cpu-usage and memory-usage read the earliest EIIncident time for this rule inside
			// the 30-day window, restricted to intelligence-managed and DC-managed computers and
			// to the requested branch office or group.
			if(ruleTemplate.equals("cpu-usage") || ruleTemplate.equals("memory-usage")) {
				selectQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
				Column firstOccurrenceColumn = new Column("EIIncident", "INCIDENT_TIME").minimum();
				
				firstOccurrenceColumn.setColumnAlias("FIRST_OCCURRENCE");
				selectQuery.addSelectColumn(firstOccurrenceColumn);
				
				Join join =	new Join("EIIncident", "EIManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				Join managedComputerJoin = new Join("EIManagedResource", "ManagedComputer",	new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				selectQuery.addJoin(join);
				selectQuery.addJoin(managedComputerJoin);
				
				// Today's date text parsed as yyyy-MM-dd gives today's midnight in the default
				// zone, and 30 converted days are subtracted from it. Whatever the hour, the
				// cutoff is midnight 30 days back, so the window covers 30 full days plus today so
				// far.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = sdf.parse(String.valueOf(LocalDate.now()));
				long last30Days = date.getTime();
				last30Days = last30Days - Measurement.getCategory("time_duration").convert(30l, "day", "millisecond");
				Criteria startTimeCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), last30Days,4);
				Criteria ruleIdCriteria = new Criteria(new Column("EIIncident", "RULE_ID"), ruleId, 0);
				Criteria eiEnabledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
				Criteria managedStatusCriteria = ResourceUtil.getDCManagedCriteria();
				Criteria queryCriteria = startTimeCriteria.and(ruleIdCriteria).and(eiEnabledCriteria).and(managedStatusCriteria);
				selectQuery = getInstance().getFilterSelectQuery(remoteOfficeId, cgFilterId, selectQuery,
						queryCriteria);
				
			} else if(ruleTemplate.equals("app-crash")) {
				// app-crash first finds the application this insight is about, then the earliest
				// AppEvent for that application inside a window that starts one day before the
				// last insight run.
				selectQuery = new SelectQueryImpl(Table.getTable("InsightParamComputed"));
				selectQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
				selectQuery.addJoin(new Join("InsightParamComputed", "InsightParam", new String[] { "INSIGHT_PARAM_ID" }, new String[] { "INSIGHT_PARAM_ID" }, 2));
				// Two conditions: this insight, and the parameter whose MAPPED_PARAM is
				// application_exe_id.
				Criteria criteria =	new Criteria(new Column("InsightParamComputed", "INSIGHT_ID"), insightId,  0).and(new Column("InsightParam", "MAPPED_PARAM"), "application_exe_id", 0);
				selectQuery.setCriteria(criteria);
				DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
				String applicationId = null;
				// If several matching rows come back, the last one read wins; no rows leave
				// applicationId null.
				while(dataSetWrapper.next()) {
					// The insight's application_exe_id value is the application ID.
					applicationId = String.valueOf(dataSetWrapper.getValue("PARAM_VALUE"));
				}
				
				selectQuery = new SelectQueryImpl(Table.getTable("AppEvent"));
				Column firstOccurrenceColumn = new Column("AppEvent", "COLLECTED_TIME").minimum();
				firstOccurrenceColumn.setColumnAlias("FIRST_OCCURRENCE");
				selectQuery.addSelectColumn(firstOccurrenceColumn);
				
				Join join =	new Join("AppEvent", "EIManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				Join managedComputerJoin = new Join("EIManagedResource","ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				selectQuery.addJoin(join);
				selectQuery.addJoin(managedComputerJoin);
				criteria = new Criteria(new Column("AppEvent", "APPLICATION_EXE_ID"), applicationId, 0);
				// INSIGHT_LAST_GENERATED_TIME is preferred, and lastIncidentGeneratedTime is used
				// only when it is absent. If the chosen value is missing or not a number, parsing
				// throws into the outer catch and the method returns 0.
				String schedulerLastRunTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
				String lastIncidentGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
				Long lastTime = 0l;
				if(lastIncidentGeneratedTime != null) {
					lastTime = Long.parseLong(lastIncidentGeneratedTime);
				}
				else {
					lastTime = Long.parseLong(schedulerLastRunTime);
				}
				// The window start is the chosen run time minus one day, converted to milliseconds
				// by the time_duration converter.
				Long startTime = lastTime - Measurement.getCategory("time_duration").convert(1l, "day","millisecond");
				Criteria startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), startTime,5);
				Criteria eiEnabledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
				Criteria managedStatusCriteria = ResourceUtil.getDCManagedCriteria();
				Criteria queryCriteria = criteria.and(startTimeCriteria).and(eiEnabledCriteria).and(managedStatusCriteria);
				selectQuery = getInstance().getFilterSelectQuery(remoteOfficeId, cgFilterId, selectQuery,queryCriteria);
				
			} else if(ruleTemplate.equals("battery-health")) {
					// battery-health takes its threshold from the percent parameter of the default
					// battery pattern, not from insightDisplayPattern.
					HashMap paramMap  = RuleUtil.getRuleParam("ei.insights.default.battery-health.pattern");
					int defaultBatteryPercentage = Integer.parseInt((String) paramMap.get("percent"));
					selectQuery = new SelectQueryImpl(Table.getTable("EIBatteryHealth"));
					Column firstOccurrenceColumn = new Column("EIBatteryHealth", "COLLECTED_TIME").minimum();
					
					firstOccurrenceColumn.setColumnAlias("FIRST_OCCURRENCE");
					selectQuery.addSelectColumn(firstOccurrenceColumn);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = sdf.parse(String.valueOf(LocalDate.now()));
					long last30Days = date.getTime();
					last30Days = last30Days - Measurement.getCategory("time_duration").convert(30l, "day", "millisecond");
					Join eimanagedResourceJoin = new Join("EIBatteryHealth", "EIManagedResource",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
					Join managedResourceJoin = new Join("EIManagedResource", "ManagedComputer",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
					selectQuery.addJoin(eimanagedResourceJoin);
					selectQuery.addJoin(managedResourceJoin);
					Criteria startTimeCriteria = new Criteria(new Column("EIBatteryHealth", "COLLECTED_TIME"), last30Days ,4);
					Criteria eiEnabledCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), Integer.valueOf(1), 0);
					Criteria managedStatusCriteria = ResourceUtil.getDCManagedCriteria();
					// The health percentage is FULL_CHARGE_CAPACITY * 100 / DESIGN_CAPACITY,
					// multiplied before dividing. Example: 4200 and 6000 give 420000 / 6000 = 70,
					// which is compared with the percent threshold.
					Column fullChargeColumn = Column.createOperation(Operation.operationType.MULTIPLY, new Column("EIBatteryHealth", "FULL_CHARGE_CAPACITY"), 100);
					fullChargeColumn.setType(-5);
					Column batteryPercentageColumn = Column.createOperation(Operation.operationType.DIVIDE, fullChargeColumn, new Column("EIBatteryHealth", "DESIGN_CAPACITY"));
					batteryPercentageColumn.setType(-5);
					Criteria batteryPercentageCriteria = new Criteria(batteryPercentageColumn, Integer.valueOf(defaultBatteryPercentage), 7);
					
					Criteria queryCriteria = startTimeCriteria.and(eiEnabledCriteria).and(managedStatusCriteria).and(batteryPercentageCriteria);
					selectQuery = getInstance().getFilterSelectQuery(remoteOfficeId, cgFilterId, selectQuery,
							queryCriteria);
			} 
			else if(ruleTemplate.equals("free-disk-space")) {
				// free-disk-space uses the insight's own pattern. The OS-drive pattern selects
				// rows with IS_OS_INSTALLED true and drive name $total_os; any other pattern
				// selects non-OS rows named $total. The GB parameter is converted to bytes and
				// compared with CURRENT_DISK_CAPACITY.
				Map paramMap  = RuleUtil.getRuleParam(insightDisplayPattern);
				Boolean isOsDrive = Boolean.FALSE;
				String driveName = "$total";
				if(insightDisplayPattern.equals("ei.insights.default.free-disk-space-os.pattern")) {
					isOsDrive = Boolean.TRUE;
					driveName = "$total_os";
				}
				int defaultFreeDiskSpaceGB = Integer.parseInt((String) paramMap.get("GB"));
				// The GB threshold is turned into a Long byte count, so the comparison below is
				// made in the same unit as CURRENT_DISK_CAPACITY.
				Long defaultFreeDiskSpaceInBytes  = Measurement.getCategory("storage").convert(Long.valueOf(defaultFreeDiskSpaceGB), "GB", "bytes");
				
				selectQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
				Column firstOccurrenceColumn = new Column("EIDiskSpace", "COLLECTED_TIME").minimum();
				
				firstOccurrenceColumn.setColumnAlias("FIRST_OCCURRENCE");
				selectQuery.addSelectColumn(firstOccurrenceColumn);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = sdf.parse(String.valueOf(LocalDate.now()));
				long last30Days = date.getTime();
				last30Days = last30Days - Measurement.getCategory("time_duration").convert(30l, "day", "millisecond");
				Join eimanagedResourceJoin = new Join("EIDiskSpace", "EIManagedResource",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				Join managedResourceJoin = new Join("EIManagedResource", "ManagedComputer",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				selectQuery.addJoin(eimanagedResourceJoin);
				selectQuery.addJoin(managedResourceJoin);
				Criteria startTimeCriteria = new Criteria(new Column("EIDiskSpace", "COLLECTED_TIME"), last30Days ,4);
				Criteria isOsDriveCriteria = new Criteria(new Column("EIDiskSpace", "IS_OS_INSTALLED"), isOsDrive ,0);
				Criteria diskSpaceCriteria = new Criteria (new Column("EIDiskSpace", "CURRENT_DISK_CAPACITY"), defaultFreeDiskSpaceInBytes, 7);
				Criteria driveNameCriteria = new Criteria(new Column("EIDiskSpace", "DRIVE_NAME"), driveName ,0);
				Criteria eiEnabledCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), Integer.valueOf(1), 0);
				Criteria managedStatusCriteria = ResourceUtil.getDCManagedCriteria();
				Criteria queryCriteria = startTimeCriteria.and(eiEnabledCriteria).and(managedStatusCriteria).and(isOsDriveCriteria).and(diskSpaceCriteria).and(driveNameCriteria);
				selectQuery = getInstance().getFilterSelectQuery(remoteOfficeId, cgFilterId, selectQuery,
						queryCriteria);
			} 
			else if(ruleTemplate.equals("device-age")) {
				// device-age measures age as lastIncidentGeneratedTime minus SHIPPING_DATE and
				// compares it with the year parameter times one converted year. SHIPPING_DATE is
				// also tested against 0. This branch adds no managed-status, office or group
				// filters.
				Map paramMap  = RuleUtil.getRuleParam(insightDisplayPattern);
				int defaultDeviceAge = Integer.parseInt((String) paramMap.get("year"));
				selectQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
				Criteria shippingDateCriteria = new Criteria(new Column("EIDeviceExtn", "SHIPPING_DATE"), Integer.valueOf(0), 1);
				// lastIncidentGeneratedTime is parsed directly, so a missing or non-numeric value
				// throws and the method returns 0.
				Column deviceAgeColumn = Column.createOperation(Operation.operationType.SUBTRACT,Long.parseLong(EICommonUtil.getEIParamValue("lastIncidentGeneratedTime"))  , new Column("EIDeviceExtn", "SHIPPING_DATE"));
				deviceAgeColumn.setType(-5);
				// For a year parameter of 4, the threshold is four times the converter's one-year
				// length in milliseconds.
				Criteria shippingDateThresholdCriteria = new Criteria(deviceAgeColumn, Long.valueOf(defaultDeviceAge * Measurement.getCategory("time_duration").convert(Long.valueOf(1L), "year", "millisecond").longValue()) , 5);
				selectQuery.setCriteria(shippingDateCriteria.and(shippingDateThresholdCriteria));
				Column minColumn = new Column("EIDeviceExtn", "COLLECTED_TIME").minimum();
				minColumn.setColumnAlias("FIRST_OCCURRENCE");
				selectQuery.addSelectColumn(minColumn);
			} 
			else if(ruleTemplate.equals("warranty")) {
				// warranty takes its day parameter from the default warranty pattern, whatever
				// insightDisplayPattern says.
				Map paramMap  = RuleUtil.getRuleParam("ei.insights.default.warranty.pattern");
				int defaultExpiryDate = Integer.parseInt((String) paramMap.get("day"));
				selectQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
				Criteria warrantyDateCriteria = new Criteria(new Column("EIDeviceExtn", "WARRANTY_EXPIRY_DATE"), Integer.valueOf(0), 1);
				// The time from the last incident generation to WARRANTY_EXPIRY_DATE is compared
				// against the "day" parameter times one day in ms. The office and group filters are
				// not applied here.
				Column warrantyDateColumn = Column.createOperation(Operation.operationType.SUBTRACT, new Column("EIDeviceExtn", "WARRANTY_EXPIRY_DATE"), Long.parseLong(EICommonUtil.getEIParamValue("lastIncidentGeneratedTime")));
				warrantyDateColumn.setType(-5);
				Criteria warrantyateThresholdCriteria = new Criteria(warrantyDateColumn, Long.valueOf(defaultExpiryDate * Measurement.getCategory("time_duration").convert(Long.valueOf(1L), "day", "millisecond").longValue()) , 6);
				selectQuery.setCriteria(warrantyDateCriteria.and(warrantyateThresholdCriteria));
				Column minColumn = new Column("EIDeviceExtn", "COLLECTED_TIME").minimum();
				minColumn.setColumnAlias("FIRST_OCCURRENCE");
				selectQuery.addSelectColumn(minColumn);
			}  
			// Runs the query the branch built. An aggregate without grouping returns one row, and
			// a null minimum (nothing matched) leaves the result 0.
			DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
			while (dataSet.next()) {
				if(dataSet.getValue("FIRST_OCCURRENCE") !=null) {
					firstOccurrenceTimeOfInsight = Long.parseLong(String.valueOf(dataSet.getValue("FIRST_OCCURRENCE")));
				}
			}
			
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while getting added time for the insight ", e);
		}
		return firstOccurrenceTimeOfInsight;
	}

	/**
	 * Copies every entry into a new Properties. Properties is a Hashtable, so a null value throws
	 * NullPointerException.
	 */
	public static Properties convertHashMapToProperties(HashMap<String, Object> hashMap) {
    	Properties properties = new Properties();
    	
    	for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
    		properties.put(entry.getKey(), entry.getValue());
    	}
    	
    	return properties;
    }
	
	/**
	 * Picks the largest of TB, GB and MB that the value reaches and converts into it, returning
	 * returnValue and unit. A value of at least one TB is given in TB, at least one GB in GB, and
	 * anything smaller, including 0, in MB; a failure returns an empty object.
	 */
	public static JSONObject getConvertedValueForDiskSpace(Long valueInbytes) {
		JSONObject responseJson = new JSONObject();
		try {
			Long returnValue = 0L;
			String unit = null;
			Long oneTBInBytes = Measurement.getCategory("storage").convert(1L, "TB", "bytes");
			Long oneGBInBytes = Measurement.getCategory("storage").convert(1L, "GB", "bytes");
			if(valueInbytes >= oneTBInBytes) {
				returnValue = Measurement.getCategory("storage").convert(valueInbytes,"bytes", "TB");
				unit = "TB";
			}
			else if(valueInbytes >= oneGBInBytes) {
				returnValue = Measurement.getCategory("storage").convert(valueInbytes,"bytes", "GB");
				unit = "GB";
			}
			else {
				returnValue = Measurement.getCategory("storage").convert(valueInbytes,"bytes", "MB");
				unit = "MB";
			}
			responseJson.put("returnValue", returnValue);
			responseJson.put("unit", unit);
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred in the method appendLastIncidentGenerationTimeCriteria : ",e);
		}
		return responseJson;
	}
	
	/**
	 * Starts EIIncidentGeneratorScheduler asynchronously with invokeScheduler set. actionToPerform
	 * 1 adds REFRESH_SCORE, 2 adds REFRESH_INSIGHT, 3 adds both, and any other value adds neither.
	 * SUCCESS means the task was handed to the scheduler, not that it has finished; on failure the
	 * map is empty. A null action throws when unboxed and ends in the catch.
	 */
	public static Map generateScoreAndInsight(Long actionToPerform) {
		Map responseMap  = new HashMap();
		try {
			EA_LOGGER.log(Level.INFO,"Eiincident Generation Scheduler Is Called Through API!!");
			String taskClassName = "com.me.intelligence.core.scheduler.EIIncidentGeneratorScheduler";
			Properties props = new Properties();
			props.put("invokeScheduler",Boolean.TRUE);
			if(actionToPerform == 1l) {
				props.put("REFRESH_SCORE", Boolean.TRUE);
			}
			else if(actionToPerform == 2l) {
				props.put("REFRESH_INSIGHT", Boolean.TRUE);
			}
			else if(actionToPerform == 3l) {
				props.put("REFRESH_SCORE", Boolean.TRUE);
				props.put("REFRESH_INSIGHT", Boolean.TRUE);
			}
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("schedulerTime", System.currentTimeMillis());
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, props);
			responseMap.put("status","SUCCESS");
		}
		catch(Exception e ) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred in the method generateScoreAndInsight : ", e);
		}
		return responseMap;
	}

	
	/**
	 * Builds a comparison of tableName.columnName against the last insight generation time and
	 * ANDs it onto criteria when criteria is not null. INSIGHT_LAST_GENERATED_TIME is preferred,
	 * else lastIncidentGeneratedTime. If neither parses, the exception is logged and null is
	 * returned, not the input criteria.
	 */
	public static Criteria appendLastIncidentGenerationTimeCriteria(Criteria criteria,String tableName, String columnName){
		Criteria endTimeCriteria = null;
		try {
			String lastIncidentGeneratedTimeStr = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
			Long lastIncidentGeneratedTime = 0l;
			if(lastIncidentGeneratedTimeStr !=null) {
				lastIncidentGeneratedTime = Long.parseLong(lastIncidentGeneratedTimeStr);
			} else {
				lastIncidentGeneratedTime = Long.parseLong(EICommonUtil.getEIParamValue("lastIncidentGeneratedTime"));
			}
			endTimeCriteria = new Criteria(Column.getColumn(tableName, columnName), lastIncidentGeneratedTime ,6);
			if(criteria != null) {
				endTimeCriteria = criteria.and(endTimeCriteria);
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred in the method appendLastIncidentGenerationTimeCriteria : ",e);
		}
		return endTimeCriteria;
	}
	
	/**
	 * Returns the earliest EIIncident INCIDENT_TIME for ruleId in the 30-day window, with the same
	 * day-based cutoff and office or group filter as the cpu-usage branch of
	 * getAddedTimeForInsight. Here the EI-managed check is written out as EIManagedResource.STATUS
	 * = 1. Nothing found, or a failure, gives 0.
	 */
	public static long getAddedTimeForNewVersionParams(String remoteOfficeId, String cgFilterId, String ruleId,String ruleTemplate,Long insightId,String insightDisplayPattern) {
		long firstOccurrenceTimeOfInsight = 0l;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
			Column firstOccurrenceColumn = new Column("EIIncident", "INCIDENT_TIME").minimum();
			firstOccurrenceColumn.setColumnAlias("FIRST_OCCURRENCE");
			selectQuery.addSelectColumn(firstOccurrenceColumn);
			
			Join join =	new Join("EIIncident", "EIManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			Join managedComputerJoin = new Join("EIManagedResource","ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			selectQuery.addJoin(join);
			selectQuery.addJoin(managedComputerJoin);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = sdf.parse(String.valueOf(LocalDate.now()));
			long last30Days = date.getTime();
			last30Days = last30Days - Measurement.getCategory("time_duration").convert(30l, "day", "millisecond");
			Criteria startTimeCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), last30Days,4);
			Criteria ruleIdCriteria = new Criteria(new Column("EIIncident", "RULE_ID"), ruleId, 0);
			Criteria eiEnabledCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), Integer.valueOf(1), 0);
			Criteria managedStatusCriteria = ResourceUtil.getDCManagedCriteria();
			Criteria queryCriteria = startTimeCriteria.and(ruleIdCriteria).and(eiEnabledCriteria).and(managedStatusCriteria);
			selectQuery = getInstance().getFilterSelectQuery(remoteOfficeId, cgFilterId, selectQuery,
					queryCriteria);
			DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
			while (dataSet.next()) {
				if(dataSet.getValue("FIRST_OCCURRENCE") !=null) {
					firstOccurrenceTimeOfInsight = Long.parseLong(String.valueOf(dataSet.getValue("FIRST_OCCURRENCE")));
				}
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while retrieving added time for version 2 params : ",e);
		}
		return firstOccurrenceTimeOfInsight;
	}
	
	/**
	 * Unlike getFilterSelectQuery, the office or group ID goes into the join condition instead of
	 * the WHERE clause, and the query's criteria are not touched. The joins start from
	 * baseTableName's RESOURCE_ID, so that table must be in the query. A branch office ID other
	 * than null or "all" takes precedence over the group ID.
	 */
	public static SelectQuery getRemoteOfficeOrCgFilter(String remoteOfficeId, String customGroupId,SelectQuery selectQuery,String baseTableName) {
		try {
			if((remoteOfficeId != null) && (!remoteOfficeId.equals("all"))) {
				// Both the ID match and the column equality below are ANDed into the
				// BranchOfficeDetails join condition.
				Criteria remoteOfficeIdCriteria = new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"), Long.valueOf(Long.parseLong(remoteOfficeId)), 0);
				Criteria branchOfficeCriteria = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Column("BranchOfficeDetails","BRANCH_OFFICE_ID"), 0);
				Join resourceJoin = new Join(baseTableName, "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
				Join branchJoin = new Join("BranchMemberResourceRel", "BranchOfficeDetails", remoteOfficeIdCriteria.and(branchOfficeCriteria),2);
				selectQuery.addJoin(resourceJoin);
				selectQuery.addJoin(branchJoin);
			} else if((customGroupId != null) && (!customGroupId.equals("all"))) {
				Criteria customGroupIdCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"), Long.valueOf(Long.parseLong(customGroupId)), 0);
				Criteria customGrpCriteria = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), new Column("CustomGroup","RESOURCE_ID"), 0);
				Join resourceJoin = new Join(baseTableName, "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, 2);
				Join cgJoin = new Join("CustomGroupMemberRel", "CustomGroup", customGroupIdCriteria.and(customGrpCriteria),2);
				selectQuery.addJoin(resourceJoin);
				selectQuery.addJoin(cgJoin);
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while setting remote office and custom grp criteria : ", e);
		}
		return selectQuery;
	}
	
   /**
    * Request form: reads branchOffice and cgFilter, passes each through encodeSQL and delegates;
    * any exception returns the query as it was passed in.
    */
   public static SelectQuery getRemoteOfficeOrCgFilter(HttpServletRequest request, SelectQuery selectQuery, final String baseTableName) {
       SelectQuery mappedSelectQuery = null;
       mappedSelectQuery = selectQuery;
       try {
           String remoteOfficeID = DMIAMEncoder.encodeSQL(request.getParameter("branchOffice"));
           String customGroupID = DMIAMEncoder.encodeSQL(request.getParameter("cgFilter"));
           mappedSelectQuery = getInstance().getRemoteOfficeOrCgFilter(remoteOfficeID, customGroupID, selectQuery, baseTableName);
       } catch (Exception exception) {
           EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while setting remote office or cg filter criteria via request args ", exception);
       }
       return mappedSelectQuery;
   }

	/**
	 * Adds joins from Resource to ResourceLiveStatus and to LiveStatusSettings (on CUSTOMER_ID),
	 * and from Computer to OSFamily, so the query must already contain Resource and Computer.
	 * addResourceStatusColumn selects the columns these joins make available.
	 */
	public static SelectQuery resourceLiveStatusJoin(SelectQuery selectQuery) {
		try {
			String RESOURCELIVESTATUS = "ResourceLiveStatus";
			String LIVESTATUSSETTINGS = "LiveStatusSettings";
			String OSFAMILY = "OSFamily";

			Join resourceLiveStatusJoin = new Join("Resource", RESOURCELIVESTATUS, new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2);

			Join liveStatusJoin = new Join("Resource", LIVESTATUSSETTINGS, new String[] { "CUSTOMER_ID" },
					new String[] { "CUSTOMER_ID" }, 1);

			Join osFamilyJoin = new Join("Computer", OSFAMILY, new String[] { "OSFAMILY_ID" },
					new String[] { "OSFAMILY_ID" }, 1);

			selectQuery.addJoin(resourceLiveStatusJoin);
			selectQuery.addJoin(liveStatusJoin);
			selectQuery.addJoin(osFamilyJoin);
		} catch (Exception e) {
			EICommonUtil.EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in resourceLiveStatusJoin", e);
		}
		return selectQuery;
	}

	/**
	 * Selects live status, status update time, last sync time and OS flavor, aliasing each as
	 * Table.COLUMN so rows can be read by names such as ResourceLiveStatus.STATUS. Call it after
	 * resourceLiveStatusJoin, which brings these tables into the query.
	 */
	public static void addResourceStatusColumn(SelectQuery selectQuery) {
		try {
			String RESOURCELIVESTATUS = "ResourceLiveStatus";
			String LIVESTATUSSETTINGS = "LiveStatusSettings";
			String OSFAMILY = "OSFamily";
			String STATUS = "STATUS";
			String STATUS_UPDATE_TIME = "STATUS_UPDATE_TIME";
			String LAST_SYNC_TIME = "LAST_SYNC_TIME";
			String OSFLAVOR_ID = "OSFLAVOR_ID";

			selectQuery.addSelectColumn(new Column(RESOURCELIVESTATUS, STATUS, (RESOURCELIVESTATUS + "." + STATUS)));
			selectQuery.addSelectColumn(new Column(RESOURCELIVESTATUS, STATUS_UPDATE_TIME,
					(RESOURCELIVESTATUS + "." + STATUS_UPDATE_TIME)));
			selectQuery.addSelectColumn(new Column(LIVESTATUSSETTINGS, LAST_SYNC_TIME,
					(LIVESTATUSSETTINGS + "." + LAST_SYNC_TIME)));
			selectQuery.addSelectColumn(new Column(OSFAMILY, OSFLAVOR_ID, (OSFAMILY + "." + OSFLAVOR_ID)));
		} catch (Exception e) {
			EICommonUtil.EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in addResourceStatusColumn", e);
		}
	}
	
	/**
	 * Decides whether a rule's device card applies to a resource. It returns false only for
	 * battery-health, warranty or device-age rules on a computer whose COMPUTER_TYPE maps to
	 * Virtual Machine in ComputerTypes. Every other case, including an unknown computer type (-1)
	 * and any exception, keeps the default true.
	 */
	public static boolean checkDeviceCardApplicableForRules(final Long ruleId, final Long resourceId) {
		boolean flag = true;
		try {
			int computerType = -1;
			String ruleTemplateName = null;
			DataObject dataObject = null;
			
			SelectQuery ruleTemplateQuery = new SelectQueryImpl(Table.getTable("RuleTemplate"));
			ruleTemplateQuery.addSelectColumn(new Column("RuleTemplate", "RULE_TEMPLATE_ID"));
			ruleTemplateQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
			Join join = new Join("RuleTemplate", "Rule", new String[] { "RULE_TEMPLATE_ID" }, new String[] { "RULE_TEMPLATE_ID" }, 2);
			ruleTemplateQuery.addJoin(join);
			Criteria criteria = new Criteria(new Column("Rule", "RULE_ID"), ruleId, 0);
			ruleTemplateQuery.setCriteria(criteria);
			DataObject ruleTemplateTableDO = SyMUtil.getPersistence().get(ruleTemplateQuery);
			if (!ruleTemplateTableDO.isEmpty()) {
				Row row = ruleTemplateTableDO.getFirstRow("RuleTemplate");
				ruleTemplateName = String.valueOf(row.get("TEMPLATE_NAME"));
			}
			
			SelectQuery invComputerTableQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
			invComputerTableQuery.addSelectColumn(new Column("InvComputer", "COMPUTER_ID"));
			invComputerTableQuery.addSelectColumn(new Column("InvComputer", "COMPUTER_TYPE"));
			Criteria resourceIdCriteria = new Criteria(new Column("InvComputer", "COMPUTER_ID"), resourceId, 0);
			invComputerTableQuery.setCriteria(resourceIdCriteria);

			dataObject = SyMUtil.getCachedPersistence().get(invComputerTableQuery);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("InvComputer");
				// COMPUTER_TYPE is unboxed as an Integer; -1 stays when the resource has no
				// InvComputer row.
				computerType = (int) row.get("COMPUTER_TYPE");
			}
			// If the rule has no template row, ruleTemplateName is still null here; the resulting
			// exception is caught and the result stays true.
			if((ruleTemplateName.equals("battery-health") || ruleTemplateName.equals("warranty") || ruleTemplateName.equals("device-age")) && computerType != -1) {
				if (ComputerTypes.COMPUTER_TYPE_MAP.get(computerType).equals("Virtual Machine")) {
					flag = false;
				}
			}
		} catch(Exception e) {
			EICommonUtil.EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while checking that battery age card is applicable for ruleId {0} and resourceId {1}",new Object[] { ruleId, resourceId });
		}
		return flag;
	}
	
	/**
	 * Reads OS_NAME and OS_VERSION from one Computer row through the cached persistence layer.
	 * Both are empty strings when the resource is unknown, and the map is empty if the query
	 * throws.
	 */
	public static Map getServerOsNameAndVersion(String resourceId) {
		HashMap responseMap  = new HashMap();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Computer"));
			selectQuery.addSelectColumn(new Column("Computer", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("Computer", "OS_NAME"));
			selectQuery.addSelectColumn(new Column("Computer", "OS_VERSION"));
			Criteria criteria = new Criteria(new Column("Computer", "RESOURCE_ID"), resourceId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getCachedPersistence().get(selectQuery);
			String osName = "";
			String osVersion = "";
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("Computer");
				osName = row.getString("OS_NAME");
				osVersion = row.getString("OS_VERSION");
			}
			responseMap.put("os", osName);
			responseMap.put("osVersion", osVersion);
		} catch (Exception e) {
			EICommonUtil.EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching OS name and version : ", e);
		}
		return responseMap;
	}
	
	/**
	 * Returns status and ei_agent_version from the resource's EIManagedResource row. The map is
	 * empty when the resource is not EI managed or when the query fails.
	 */
	public static Map getEIManagedStatusAndAgentVersionForResource(String resourceId) {
		Map responceMap  = null;
		try {
		DataObject dataObject = null;
		
		responceMap = new HashMap();
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("EIManagedResource", "AGENT_VERSION"));
		selectQuery.addSelectColumn(new Column("EIManagedResource","STATUS"));
		Join resourceJoin = new Join("EIManagedResource", "Resource", new String[] { "RESOURCE_ID" },  new String[] { "RESOURCE_ID" }, 2);
		selectQuery.addJoin(resourceJoin);

		Criteria resourceIdCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0);
		selectQuery.setCriteria(resourceIdCriteria);

		dataObject = SyMUtil.getCachedPersistence().get(selectQuery);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("EIManagedResource");
			responceMap.put("status", row.get("STATUS"));
			responceMap.put("ei_agent_version", row.get("AGENT_VERSION"));
		}
	} catch (Exception e) {
		EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching eimanaged status : ", e);
	}
	return responceMap;
}

	/**
	 * Same check as isRuleAvailable, against ManagedComputer: true only when a row with this
	 * RESOURCE_ID exists.
	 */
	public static boolean isAvailableInMgdComputer(final Long resourceID) {
		try {
			Column col = Column.getColumn("ManagedComputer", "RESOURCE_ID");
			Criteria criteria = new Criteria(col, resourceID, 0, false);
			DataObject resDO = SyMUtil.getPersistence().get("ManagedComputer", criteria);
			if (resDO.isEmpty()) {
				return false;
			}
			Row managedCompRow = resDO.getFirstRow("ManagedComputer");
			if (managedCompRow == null) {
				EA_LOGGER.log(Level.INFO, "Given resoureID {0} not available in ManagedComputer table.", new Object[]{resourceID});
				return false;
			}
			return true;
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.INFO, "Caught exception while checking isAvailableInMgdComputer", e);
		}
		return false;
	}
	
	/**
	 * Reads the EI_DATASPACE_POPULATED SyM parameter; an unset, empty or unreadable value counts
	 * as not populated.
	 */
	public static boolean isEIDataspacePopulated() {
		try {
			String populatedStatus = SyMUtil.getSyMParameter("EI_DATASPACE_POPULATED"); 
			if(populatedStatus != null && !(populatedStatus.isEmpty())) {
				return Boolean.parseBoolean(populatedStatus);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting dataspace population status: ", e);
		}
		return Boolean.FALSE;
	}

/**
 * Returns, as text, the ID of an enabled rule built on the named template. When several rules
 * match, the last row read wins; when none matches or the query fails, the result is an empty
 * string.
 */
public static String getRuleDetails(String ruleTemplateName) {
	String ruleID = "";
	try {
		SelectQuery ruleTemplateQuery = new SelectQueryImpl(Table.getTable("RuleTemplate"));
		ruleTemplateQuery.addSelectColumn(Column.getColumn("RuleTemplate","TEMPLATE_NAME"));
		ruleTemplateQuery.addSelectColumn(Column.getColumn("Rule", "RULE_ID"));
		Join join = new Join("RuleTemplate", "Rule", new String[] { "RULE_TEMPLATE_ID" }, new String[] { "RULE_TEMPLATE_ID" }, 2);
		ruleTemplateQuery.addJoin(join);
		Criteria criteria = new Criteria(new Column("Rule", "STATUS"), Boolean.valueOf(true), 0);
		Criteria criteria1 = new Criteria(new Column("RuleTemplate","TEMPLATE_NAME"), ruleTemplateName, 0);
		ruleTemplateQuery.setCriteria(criteria.and(criteria1));
		DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(ruleTemplateQuery);
		while(dataSet.next()) {
			ruleID = String.valueOf(dataSet.getValue(2));
		}
	}
	catch(Exception exception) {
		EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching rule details ", exception);
	}
	return ruleID;
}

/**
 * Builds, without running it, a query for one insight's computed parameter values, joined to
 * InsightParam for their MAPPED_PARAM names; the caller executes it.
 */
public static SelectQuery getInsightParamValueQuery(String insightID) {
	SelectQuery paramQuery = new SelectQueryImpl(Table.getTable("InsightParamComputed"));
	paramQuery.addSelectColumn(new Column("InsightParamComputed", "INSIGHT_PARAM_ID"));
	paramQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
	paramQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
	paramQuery.addJoin(new Join(Table.getTable("InsightParamComputed"), Table.getTable("InsightParam"),
			new String[] { "INSIGHT_PARAM_ID" }, new String[] { "INSIGHT_PARAM_ID" }, 2));
	Criteria insightIDCriteria = new Criteria(new Column("InsightParamComputed", "INSIGHT_ID"), insightID, 0);
	paramQuery.setCriteria(insightIDCriteria);
	return paramQuery;	
	}

/**
 * Builds, without running it, a query for the RESOURCE_ID of resources that pass ResourceUtil's
 * intelligence-managed criteria; fetchEAManagedResourceIDList runs it.
 */
public static SelectQuery getEIManagedResourcesQuery() {
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
	selectQuery.addSelectColumn(new Column("EIManagedResource",
            "RESOURCE_ID"));
    Criteria managedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
    selectQuery.setCriteria(managedCriteria);
	return selectQuery;
}
	
	/**
	 * get count of application affected on devices
	 * 
	 * @param applicationExeIdList
	 * @return
	 */

	public static Map populateApplicationAffectedResourceCount(List applicationExeIdList, String remoteOfficeId, String customGrpId, long time) {
		// Counts distinct devices per application over one day ending at time, or at now when time
		// is 0. Only intelligence-managed, DC-managed devices count, within the optional
		// application list and the office or group filter. The map holds each APPLICATION_EXE_ID
		// (a Long key) with its count, plus total, the sum of the counts above
		// insight.minimum_device_count. Example: minimum 2 and counts 5, 2 and 3 give total 8,
		// because 2 is not above 2.
		HashMap responseMap = new HashMap();
		// Read outside the try, so a missing or non-numeric property throws to the caller instead
		// of returning an empty map.
		int minimumDeviceCount = Integer.parseInt(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("insight.minimum_device_count"));
		int countOfDevices = 0;
		long total = 0l;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppEvent"));
			selectQuery.addSelectColumn(new Column("AppEvent", "APPLICATION_EXE_ID"));
			Column countOfResource = new Column("AppEvent", "RESOURCE_ID").distinct().count();
			countOfResource.setColumnAlias("COUNT_OF_DEVICES");
			selectQuery.addSelectColumn(countOfResource);
			
			Criteria startTimeCriteria = null;
			Criteria endTimeCriteria = null;
			
			Join eiManagedResourceJoin = new Join("AppEvent", "EIManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			Join managedResourceJoin = new Join("AppEvent","ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			selectQuery.addJoin(eiManagedResourceJoin);
			selectQuery.addJoin(managedResourceJoin);
			Criteria managedResourceCriteria = ResourceUtil.getDCManagedCriteria();
			Criteria installedCriteria = ResourceUtil.getIntelligenceManagedCriteria();

			// Last day up to the given time, or up to now when no time is given
			if (time != 0) {
				startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),
						Long.valueOf(time - EIConstants.ONE_DAY_IN_MILLIS.longValue()), 4);
				endTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),
						Long.valueOf(time), 6);
			}
			else {

				startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),
						Long.valueOf(System.currentTimeMillis() - EIConstants.ONE_DAY_IN_MILLIS.longValue()), 4);
				endTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),
						Long.valueOf(System.currentTimeMillis()), 6);
				
			}
			Criteria overAllCriteria = startTimeCriteria.and(endTimeCriteria).and(managedResourceCriteria).and(installedCriteria);

			// A null list means no application filter.
			if(applicationExeIdList != null) {
				Criteria applicationExeIdCriteria = new Criteria(new Column("AppEvent", "APPLICATION_EXE_ID"),applicationExeIdList.toArray(), 8);
				overAllCriteria = overAllCriteria.and(applicationExeIdCriteria);
			}
				
			selectQuery = getInstance().getFilterSelectQuery(remoteOfficeId, customGrpId, selectQuery, overAllCriteria);
			
			// Grouping by application turns the distinct device count into one row per
			// application.
			List groupByList = new LinkedList();
			groupByList.add(new Column("AppEvent", "APPLICATION_EXE_ID"));

			GroupByClause groupByClause = new GroupByClause(groupByList);
			
			selectQuery.setGroupByClause(groupByClause);
			
			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while (dmDataSetWrapper.next()) {
				Long applicationExeId = (Long) dmDataSetWrapper.getValue("APPLICATION_EXE_ID");
				// The count is unboxed as an Integer.
				countOfDevices = (int) dmDataSetWrapper.getValue("COUNT_OF_DEVICES");
				// Counts at or below the minimum still appear in the map but do not add to total.
				if(countOfDevices > minimumDeviceCount) {
					total = total + countOfDevices;
				}
				responseMap.put(applicationExeId, countOfDevices);
			}
			responseMap.put("total", total);
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred at getApplicationAffectedResourceCount ", e);
		}
		return responseMap;
	}
	
	/*
	 * return count of devices with app events in the last day (only devices which are intelligence managed and DC managed)
	 */
	public static int fetchApplicationAffectedResourceCount() {
		// Unlike populateApplicationAffectedResourceCount, there is no grouping and no office,
		// group or application filter, so one row comes back; a failure returns 0.
		int countOfDevices = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppEvent"));
			
			Column countOfResource = new Column("AppEvent", "RESOURCE_ID").distinct().count();
			countOfResource.setColumnAlias("COUNT_OF_DEVICES");
			selectQuery.addSelectColumn(countOfResource);
			
			Join eiManagedResourceJoin = new Join("AppEvent", "EIManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			Join managedResourceJoin = new Join("AppEvent","ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			selectQuery.addJoin(eiManagedResourceJoin);
			selectQuery.addJoin(managedResourceJoin);
			
			Criteria startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), Long.valueOf(System.currentTimeMillis() - EIConstants.ONE_DAY_IN_MILLIS.longValue()), 4);
			Criteria endTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),  Long.valueOf(System.currentTimeMillis()), 6);

			Criteria managedResourceCriteria = ResourceUtil.getDCManagedCriteria();
			Criteria installedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
			Criteria overAllCriteria = startTimeCriteria.and(endTimeCriteria).and(managedResourceCriteria).and(installedCriteria);
			selectQuery.setCriteria(overAllCriteria);
			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while (dmDataSetWrapper.next()) {
				countOfDevices = (int) dmDataSetWrapper.getValue("COUNT_OF_DEVICES"); 
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred at getApplicationAffectedResourceCount ", e);
		}
		return countOfDevices;
	}
	
	/**
	 * True when the add-on status is 1 or 2. It first checks the account with isValidAccount; a
	 * mismatch is logged and thrown into the outer catch, which gives false. The status code comes
	 * from the organisation cache as an Integer; on a miss it is loaded with
	 * getEndpointIntelligenceAddonStatusFromDB and cached with the 86400 lifetime argument. If
	 * reading the Integer fails, the same key is read as a string, and when that is missing too
	 * the customer parameter decides, with "true" cached only for a positive answer.
	 */
	public static boolean isEndpointIntelligenceAddonEnabled() {
        boolean value = false;
        try {
            boolean isValidAccount = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().isValidAccount();
            if(!isValidAccount) {
                EXCEPTION_LOGGER.log(Level.SEVERE, "Mismatch in ZAAID");
                throw new Exception("Mismatch in ZAAID");
            }
            Integer status = null;
            try {
                status = (Integer) CacheAccess.getIntegerImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").get();
                if (status == null) {
                    status = getEndpointIntelligenceAddonStatusFromDB();
                    CacheAccess.getIntegerImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").set(status, 86400);
                } 
                // Codes 1 and 2 count as enabled; 0, -1 and any other code do not.
                value = (status == 1 || status == 2) ? true :  false;
            }
            catch(Exception e) {
                EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while getting intelligence enabled status as integer. Trying fallback handling...",e);
                // Fallback for a cache entry that is not an Integer: the same key read as a string
                // that holds true or false.
                String enabledStatus = (String) CacheAccess.getStringImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").get();
                if(enabledStatus == null) {
                    if(getEndpointIntelligenceAddonStatus()) {
                        CacheAccess.getStringImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").set(Boolean.TRUE.toString(), 86400);
                        EA_LOGGER.log(Level.INFO, "EA_ADDON_STATUS_CACHE_KEY value updated as true");
                        return true;
                    } 
                    EA_LOGGER.log(Level.INFO, "EA Module enabled value is false");
                    
                } else {
                    value = Boolean.parseBoolean(enabledStatus);
                }
            }            
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while checking if the EA addon is enabled: ", e);
        }
        
        return value;
    }
	
	/**
	 * Older source of the add-on flag: the INTEL_ADDON_STATUS customer parameter parsed as a
	 * boolean. No customer, no parameter or any failure gives false.
	 */
	@Deprecated
	private static boolean getEndpointIntelligenceAddonStatus() {
		try {
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			if (customerId == null) {
				return false;
			}
			String addonStatus = CustomerParamsHandler.getInstance().getParameterValue("INTEL_ADDON_STATUS",
					customerId);
			if (addonStatus == null) {
				return false;
			}
			return Boolean.parseBoolean(addonStatus);
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,
					"Exception while getting intelligence enabled status from customer params: ", e);
		}
		return false;
	}
	
	/**
	 * Returns the add-on status code from the organisation cache. If reading it as an Integer
	 * throws, the string form of the key is mapped to 1 or 0, falling back to the customer
	 * parameter, and any failure there gives 0. A plain cache miss (null) loads the code with
	 * getEndpointIntelligenceAddonStatusFromDB and caches it.
	 */
	public static int getEIAddonStatus() {
        Integer status = 0;
        try {
            status = (Integer) CacheAccess.getIntegerImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").get();
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting intelligence enabled status from customer params: ", e);
            try {
                String enabledStatus = (String) CacheAccess.getStringImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").get();
                if (enabledStatus == null) {
                    if (getEndpointIntelligenceAddonStatus()) {
                        CacheAccess.getStringImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").set(Boolean.TRUE.toString(), 86400);
                        EA_LOGGER.log(Level.INFO, "EA_ADDON_STATUS_CACHE_KEY value updated as true");
                        status = 1;
                    } else {
                        status = 0;
                        EA_LOGGER.log(Level.INFO, "EA Module enabled value is false");
                    }
                } else {
                    boolean statusBool = Boolean.parseBoolean(enabledStatus);
                    if (statusBool == true)
                        status = 1;
                    else
                        status = 0;
                }
            } catch (Exception exc) {
                EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting EI addon status: ", exc);
                status = 0;
            }
        }
        // Only a cache miss in the try block arrives here with null, because every fallback path
        // assigns a number.
        if (status == null) {
            status = getEndpointIntelligenceAddonStatusFromDB();
            CacheAccess.getIntegerImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").set(status, 86400);
        }
        return status;
    }
	
	 /**
	  * Prefers the ADDON_STATUS column of EIAddonStatus for the current customer. When that gives
	  * -1 (no row or a read failure), the INTEL_ADDON_STATUS customer parameter maps "true" to 1
	  * and "false" to 0. No customer, a missing parameter, any other text or an exception gives 0.
	  */
	 private static int getEndpointIntelligenceAddonStatusFromDB() {
	        int moduleStatus = 0;
	        try {
	            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	            if (customerId != null) {
	                int addonStatus = getEIAddonStatus(customerId);
	                if(addonStatus == -1) {
	                    String addonStatusStr = CustomerParamsHandler.getInstance().getParameterValue("INTEL_ADDON_STATUS", customerId);
	                    if (addonStatusStr != null) {
	                        if (addonStatusStr.equals("true")) {
	                            moduleStatus = 1;
	                        } else if (addonStatusStr.equals("false")) {
	                            moduleStatus = 0;
	                        }
	                    } else {
	                        EA_LOGGER.log(Level.SEVERE, "Addon Status is empty");
	                    }
	                }
	                else {
	                    moduleStatus = addonStatus;
	                }
	            }
	        } catch (Exception e) {
	            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting intelligence enabled status from customer params: ", e);
	        }
	        return moduleStatus;
	 }
	
	/**
	 * Splits the common.view-list property on commas without trimming spaces. Arrays.asList
	 * returns a fixed-size list, so callers cannot add or remove entries, and a null property
	 * makes split throw.
	 */
	public static List getViewList() {
		List viewList = null;
		String viewListString = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("common.view-list");
		String viewListArr[] = viewListString.split(",");
		viewList = Arrays.asList(viewListArr);
		return viewList;
	}
	
    /**
     * get the resource IDs of all intelligence managed resources from the EIManagedResource table
     * 
     * @return the Resource ID list
     */
    public static ArrayList<Long> fetchEAManagedResourceIDList() {
    	// Runs getEIManagedResourcesQuery and collects each RESOURCE_ID; IDs read before a failure
    	// are kept.
    	DMDataSetWrapper dataSetWrapper=null;
    	ArrayList<Long> resourceIDList = new ArrayList<Long>();
    	Long resourceID = null;
    	
        try {
        	SelectQuery selectQuery = getEIManagedResourcesQuery();
        	dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        	while(dataSetWrapper.next()) {
        		resourceID = (Long) dataSetWrapper.getValue("RESOURCE_ID");
        		resourceIDList.add(resourceID);
        	}
        }catch(Exception exception) {
        	EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in fetchEAManagedResourceIDList: ", exception);
        }
        return resourceIDList;
   }
	
	/**
	 * get insight id, rule id, display pattern, rule template name, version and params for the rule
	 * 
	 * @param ruleId
	 * @return insight meta details in JSONObject
	 */
	public static JSONObject getInsightMetaFromRuleId(Long ruleId, Boolean flag) {
		// Builds the RULE_ID criterion and delegates to getInsightMetaQuery; flag is passed
		// through unchanged.
		JSONObject responseJSON = new JSONObject();
		try {
			Criteria criteria = new Criteria(new Column("Insight", "RULE_ID"), ruleId, 0);
			responseJSON = getInsightMetaQuery(criteria,flag); 
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while retrieving rule meta details : ", e);
		}
		return responseJSON;
	}
	
	/**
	 * Same as getInsightMetaFromRuleId, but matches on INSIGHT_ID.
	 */
	public static JSONObject getInsightMetaFromInsightId(Long insightId, Boolean flag) {
		JSONObject responseJSON = new JSONObject();
		try {
			Criteria criteria = new Criteria(new Column("Insight", "INSIGHT_ID"), insightId, 0);
			responseJSON = getInsightMetaQuery(criteria,flag); 
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while retrieving insight meta details : ", e);
		}
		return responseJSON;
	}
	
	/**
	 * Loads one insight with its rule, template and parameters and flattens them into one JSON
	 * object: insight_id, ruleId, display_patten, ruleTemplateName and version, plus one entry per
	 * MAPPED_PARAM and a CUSTOMER_DISPLAY_UNIT. If the criteria match several insights, the first
	 * Insight row supplies the header fields. An empty result gives an empty object.
	 */
	public static JSONObject getInsightMetaQuery(Criteria criteria, Boolean flag){
		JSONObject responseJSON = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Insight"));
			selectQuery.addSelectColumn(new Column("Insight","INSIGHT_ID"));
			selectQuery.addSelectColumn(new Column("Insight","INSIGHT_DISPLAY_PATTERN"));
			selectQuery.addSelectColumn(new Column("Insight","RULE_ID"));
			selectQuery.addSelectColumn(new Column("InsightParam","INSIGHT_PARAM_ID"));
			selectQuery.addSelectColumn(new Column("InsightParam","MAPPED_PARAM"));
			selectQuery.addSelectColumn(new Column("InsightParamComputed","*"));
			selectQuery.addSelectColumn(new Column("RuleParam","RULE_PARAM_ID"));
			selectQuery.addSelectColumn(new Column("RuleParam","VALUE"));
			selectQuery.addSelectColumn(new Column("RuleParam","CUSTOMER_DISPLAY_UNIT"));
			selectQuery.addSelectColumn(new Column("RuleTemplate","*"));
			
			
			Join ruleParamTableJoin = new Join("Insight", "RuleParam",new String[] {"RULE_ID"}, new String[] { "RULE_ID"} , 1);
			Join insightParamTableJoin = new Join("Insight","InsightParam",new String[] { "INSIGHT_ID"}, new String[] { "INSIGHT_ID"},1);
			Join insightParamComputedTableJoin = new Join("InsightParam","InsightParamComputed",new String[] { "INSIGHT_PARAM_ID"}, new String[] { "INSIGHT_PARAM_ID"},1);
			Join ruleTableJoin = new Join("Insight","Rule",new String[] { "RULE_ID"}, new String[] { "RULE_ID"},2);
			Join ruleTemplateJoin = new Join("Rule","RuleTemplate",new String[] { "RULE_TEMPLATE_ID"}, new String[] { "RULE_TEMPLATE_ID" }, 2);
			selectQuery.addJoin(ruleParamTableJoin);
			selectQuery.addJoin(insightParamTableJoin);
			selectQuery.addJoin(insightParamComputedTableJoin);
			selectQuery.addJoin(ruleTableJoin);
			selectQuery.addJoin(ruleTemplateJoin);
			selectQuery.setCriteria(criteria);
			// Sorting on INSIGHT_PARAM_ID fixes the order in which InsightParam rows are walked
			// below.
			SortColumn sortColumn = new SortColumn( Column.getColumn("InsightParam", "INSIGHT_PARAM_ID"), true);
			selectQuery.addSortColumn(sortColumn);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if ((dataObject != null) && (!dataObject.isEmpty())) {
				Row row = dataObject.getFirstRow("Insight");
				responseJSON.put("insight_id", String.valueOf(row.get("INSIGHT_ID")));
				responseJSON.put("ruleId", String.valueOf(row.get("RULE_ID")));
				responseJSON.put("display_patten", String.valueOf(row.get("INSIGHT_DISPLAY_PATTERN")));
				row = dataObject.getFirstRow("RuleTemplate");
				responseJSON.put("ruleTemplateName", String.valueOf(row.get("TEMPLATE_NAME")));
				responseJSON.put("version", String.valueOf(row.get("VERSION")));
				Iterator iterator = dataObject.getRows("InsightParam");
				Iterator ruleParamIterator = dataObject.getRows("RuleParam");
				Iterator insightParamComputed = dataObject.getRows("InsightParamComputed");
				// Walks the InsightParam rows and advances the RuleParam and InsightParamComputed
				// iterators in step, pairing rows by position. When flag is false and a computed
				// row exists, its PARAM_VALUE is used, otherwise the rule's VALUE. A parameter
				// without a paired RuleParam row is skipped, and CUSTOMER_DISPLAY_UNIT is
				// overwritten each time, so the last paired rule parameter wins.
				while(iterator.hasNext()) {
					Row insightParamRow = (Row) iterator.next();
					Row ruleParamRow = ruleParamIterator.hasNext()? (Row) ruleParamIterator.next():null;
					Row insightParamComputedRow = insightParamComputed.hasNext() ? (Row) insightParamComputed.next(): null;
					if(ruleParamRow != null) {
						if(insightParamComputedRow != null && !flag){
							responseJSON.put(insightParamRow.getString("MAPPED_PARAM"),String.valueOf(insightParamComputedRow.get("PARAM_VALUE")));
						}
						else {
							responseJSON.put(insightParamRow.getString("MAPPED_PARAM"),String.valueOf(ruleParamRow.get("VALUE")));
						}
						responseJSON.put("CUSTOMER_DISPLAY_UNIT", String.valueOf(ruleParamRow.get("CUSTOMER_DISPLAY_UNIT")));
					}
				}
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in getInsightMetaQuery : ", e);
		}
		return responseJSON;
	}
	
	/**
	 * Uses score_configuration when the mapping has it, else alert_configuration. If that
	 * configuration holds a generation criteria string (the score one is checked first),
	 * getCriteria fills it in and ANDs it on. Without a criteria string, or when neither
	 * configuration exists, the input criteria come back unchanged.
	 */
	public static Criteria constructCriteria(Criteria criteria,JSONObject mappingJson,JSONObject metaJson) {
		try {
			JSONObject scoreOrAlertConfiguration = mappingJson.has("score_configuration") ? mappingJson.getJSONObject("score_configuration"):mappingJson.getJSONObject("alert_configuration");
			if(scoreOrAlertConfiguration.has("score_generation_criteria") || scoreOrAlertConfiguration.has("alert_generation_criteria")) {
				String criteriaStr = null;
				if(scoreOrAlertConfiguration.has("score_generation_criteria")) {
					criteriaStr = scoreOrAlertConfiguration.getString("score_generation_criteria");
				}
				else {
					criteriaStr = scoreOrAlertConfiguration.getString("alert_generation_criteria");
				}
				criteria = getCriteria(criteria,criteriaStr,metaJson,scoreOrAlertConfiguration);
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while constructing criteria : ", e);	
		}
		return criteria;
	}
	
	/**
	 * Fills each ${key} placeholder in criteriaStr with metaJson's value for key, parses the
	 * result as a Criteria and ANDs it onto criteria. When the configuration has an object for the
	 * key, the value is first converted from source_unit to destination_unit within unit_category.
	 * Example: ${GB} with metaJson GB = "10" and a storage entry from GB to bytes inserts the byte
	 * count of 10 GB. On any failure the input criteria are returned.
	 */
	public static Criteria getCriteria(Criteria criteria,String criteriaStr,JSONObject metaJson,JSONObject scoreOrAlertConfiguration) {
		try {
			Iterator<String> iterator = metaJson.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				String value = metaJson.getString(key);
				if(scoreOrAlertConfiguration.has(key)) {
				    JSONObject conversionUnitJSON = scoreOrAlertConfiguration.getJSONObject(key);
				    String unitCategory = conversionUnitJSON.getString("unit_category");
				    String sourceUnit = conversionUnitJSON.getString("source_unit");
				    String destinationUnit = conversionUnitJSON.getString("destination_unit");
				    value = String.valueOf(Measurement.getCategory(unitCategory).convert(Long.valueOf(Long.parseLong(value)), sourceUnit,destinationUnit));
				}
				// replaceAll reads the key as part of a regex and the value as a replacement
				// string, so $ and backslash in a value are treated specially.
				criteriaStr = criteriaStr.replaceAll("\\$\\{"+key+"}" , value);
			}
			Criteria criteriaFromMappingFile  = new Criteria(criteriaStr);
			criteria	= criteria.and(criteriaFromMappingFile);
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while constructing criteria : ", e);	
		}
		return criteria;
	}
	
	/**
	 * Maps each MAPPED_PARAM of the insight to its computed PARAM_VALUE as text; if a name
	 * repeats, the last row wins. A failure returns what was collected up to that point.
	 */
	public static JSONObject getInsightParam(Long insightId) {
		JSONObject jsonObject = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InsightParam"));
			selectQuery.addSelectColumn(new Column("InsightParam", "INSIGHT_PARAM_ID"));
			selectQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
			selectQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
			Join insightParamComputedJoin = new Join("InsightParam", "InsightParamComputed",
					new String[] { "INSIGHT_PARAM_ID" }, new String[] { "INSIGHT_PARAM_ID" }, 2);
			selectQuery.addJoin(insightParamComputedJoin);
			Criteria criteria = new Criteria(new Column("InsightParam", "INSIGHT_ID"), insightId, 0);
			selectQuery.setCriteria(criteria);
			DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while(dataSetWrapper.next()) {
				String paramName = dataSetWrapper.getValue("MAPPED_PARAM").toString();
				String paramValue = dataSetWrapper.getValue("PARAM_VALUE").toString();
				jsonObject.put(paramName,paramValue);
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while getting insight params : ", e);
		}
		return jsonObject;
	}
	
	/**
	 * Keys the result by the template's PARAM_INDEX, each entry holding PARAM_VALUE and
	 * CUSTOMER_DISPLAY_UNIT as text; String.valueOf turns nulls into "null". Example: index 1 with
	 * value 80 and unit % gives {"1":{"PARAM_VALUE":"80","CUSTOMER_DISPLAY_UNIT":"%"}}.
	 */
	public static JSONObject getInsightParamWithDisplayUnit(Long insightId) {
		JSONObject responseJson = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InsightParam"));
			selectQuery.addSelectColumn(new Column("RuleParamTemplate", "PARAM_INDEX"));
			selectQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
			selectQuery.addSelectColumn(new Column("RuleParam", "CUSTOMER_DISPLAY_UNIT"));
			Join insightParamComputedJoin = new Join("InsightParam", "InsightParamComputed",new String[] { "INSIGHT_PARAM_ID" }, new String[] { "INSIGHT_PARAM_ID" }, 2);
			Join ruleParamJoin = new Join("InsightParam","RuleParam", new String[] {"RULE_PARAM_ID"},new String[] {"RULE_PARAM_ID"}, 2);
			Join ruleParamTemplateJoin = new Join("RuleParam","RuleParamTemplate",new String[] {"RULE_PARAM_TEMPLATE_ID"},new String[] {"RULE_PARAM_TEMPLATE_ID"}, 2);
			selectQuery.addJoin(insightParamComputedJoin);
			selectQuery.addJoin(ruleParamJoin);
			selectQuery.addJoin(ruleParamTemplateJoin);
			Criteria criteria = new Criteria(new Column("InsightParam", "INSIGHT_ID"), insightId, 0);
			selectQuery.setCriteria(criteria);
			DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while(dataSetWrapper.next()) {
				String paramIndex = String.valueOf(dataSetWrapper.getValue("PARAM_INDEX"));
				String paramValue = String.valueOf(dataSetWrapper.getValue("PARAM_VALUE"));
				String customerDisplayUnit =  String.valueOf(dataSetWrapper.getValue("CUSTOMER_DISPLAY_UNIT"));
				JSONObject innerJSON = new JSONObject();
				innerJSON.put("PARAM_VALUE", paramValue);
				innerJSON.put("CUSTOMER_DISPLAY_UNIT", customerDisplayUnit);
				responseJson.put(paramIndex,innerJSON);
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred on method getInsightParamWithDisplayUnit : ",e);
		}
		return responseJson;
	}
	/**
	 * Reads a JSON file as UTF-8 and parses it. A missing or unreadable file leaves the text null,
	 * and any parse failure is logged and returns null, so the result can be null.
	 */
	private static JSONObject readMappingFile(String filePath) {
		JSONObject jsonObject = null;
		try {
			File rulesJsonFile = new File(filePath);
			String mappingsJsonStr = null;
			if (rulesJsonFile.exists()) {
			InputStream is = null;
				try {
					is = new FileInputStream(rulesJsonFile);
					mappingsJsonStr = IOUtils.toString(is, "UTF-8");
                } catch (IOException e) {
                    EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while loading score mapping's json file: ", e);
				} finally {
					try {
						// Runs on every path, so a failed read still closes the file.
						if (is != null) is.close();
					} catch (Exception e) {
						EXCEPTION_LOGGER.log(Level.WARNING, "unable to close the stream");
					}
				}
			}
			jsonObject = new JSONObject(mappingsJsonStr);
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while loading score mapping's json file: ", e);
		}
		return jsonObject;
	}
	
	/**
	 * Returns one template's score mapping as JSON text, or the whole cached mapping when
	 * ruleTemplateName is null. The cache is filled from the score-mapping member of the working
	 * file on first use; if that file does not exist, generateScoreAndAlertMappingJSON rebuilds
	 * both files from the defaults. A template missing at the top level is looked up under a
	 * nested score-mapping member; if that fails too, the exception is logged and the whole cached
	 * mapping is returned.
	 */
	public static String getScoreMappingJsonForRuleTemplate(String ruleTemplateName) {
		try {
			if(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().checkIfFileExists(EIConstants.SCORE_MAPPING_JSON_FILE)){
				// The file is read only while the cache is empty; after that every call reuses the
				// cache until generateScoreAndAlertMappingJSON replaces it.
				if(scoreMappingJson.isEmpty()) {
					String fileContent = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().readFromMappingFile(EIConstants.SCORE_MAPPING_JSON_FILE);
					scoreMappingJson = new JSONObject(fileContent).getJSONObject("score-mapping");
					EA_LOGGER.log(Level.SEVERE, "Read From score Mapping JSON file");
				}
			}
			else{
				// Rebuilding from the defaults also replaces both static caches, not only the
				// score one.
				generateScoreAndAlertMappingJSON();				
			}
			if(ruleTemplateName != null) {
				if(scoreMappingJson.has(ruleTemplateName)) {
				    return scoreMappingJson.get(ruleTemplateName).toString();
				}
	            return scoreMappingJson.getJSONObject("score-mapping").get(ruleTemplateName).toString();
			}
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while loading alert mapping's json file: ", e);
        }
        return scoreMappingJson.toString();
	}
	
	/**
	 * Alert counterpart of getScoreMappingJsonForRuleTemplate, using alertMappingJson and the
	 * alert-mapping member with the same lookup and fallback order.
	 */
	public static String getAlertMappingJsonForRuleTemplate(String ruleTemplateName) {
        try {
            if(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().checkIfFileExists(EIConstants.ALERT_MAPPING_JSON_FILE)){
                if(alertMappingJson.isEmpty()) {
                    String fileContent = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().readFromMappingFile(EIConstants.ALERT_MAPPING_JSON_FILE);
                    alertMappingJson = new JSONObject(fileContent).getJSONObject("alert-mapping");
                    EA_LOGGER.log(Level.SEVERE, "Read From Alert Mapping JSON file");
                }
            }
            else{
                generateScoreAndAlertMappingJSON();
            }
            if(ruleTemplateName != null) {
                if(alertMappingJson.has(ruleTemplateName)) {
                    return alertMappingJson.get(ruleTemplateName).toString();
                }
                return alertMappingJson.getJSONObject("alert-mapping").get(ruleTemplateName).toString();
            }
		} catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while loading alert mapping's json file: ", e);
		}
		return alertMappingJson.toString();
	}

	/**
	 * True only when the file access API reports that the path exists; any exception counts as
	 * absent.
	 */
	private static boolean chechIfFileExist(String filePath) {
		try {
			if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
				return false;
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while checking file exists or not: ", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Maps every insight ID to the VERSION of its rule's template, both as text; a failure returns
	 * the pairs read so far.
	 */
	public static JSONObject getRuleTemplateForInsights() {
		JSONObject responseJson = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Insight"));
			selectQuery.addSelectColumn(new Column("Insight","INSIGHT_ID"));
			selectQuery.addSelectColumn(new Column("RuleTemplate","VERSION"));
			Join ruleTableJoin = new Join("Insight", "Rule", new String[] {"RULE_ID"} , new String[] {"RULE_ID"}, 2);
			Join ruleTemplateJoin = new Join("Rule", "RuleTemplate", new String[] {"RULE_TEMPLATE_ID"}, new String[] {"RULE_TEMPLATE_ID"}, 2);
			selectQuery.addJoin(ruleTableJoin);
			selectQuery.addJoin(ruleTemplateJoin);
			DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while(dataSetWrapper.next()) {
				String insightId = String.valueOf(dataSetWrapper.getValue("INSIGHT_ID"));
				String version = String.valueOf(dataSetWrapper.getValue("VERSION"));
				responseJson.put(insightId, version);
			}
		}
		catch(Exception e ) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting ruleTemplate details for insights: ", e);
		}
		return responseJson;
	}
	
	/**
	 * Reloads both mapping caches from the default files and writes them out as the working score
	 * and alert mapping files. A default file that cannot be read makes its cache null.
	 */
	public static void generateScoreAndAlertMappingJSON() {
		try {
			scoreMappingJson = readMappingFile(EIConstants.DEFAULT_SCORE_MAPPING_JSON);
			alertMappingJson = readMappingFile(EIConstants.DEFAULT_ALERT_MAPPING_JSON);
			IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().writeMappingFile(EIConstants.SCORE_MAPPING_JSON_FILE, scoreMappingJson, EIConstants.ALERT_MAPPING_JSON_FILE, alertMappingJson);
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while modifying score or alert mapping json: ",e);
		}
	}

	/**
	 * Builds, without running it, a per-resource count of EIIncident rows for ruleId over a window
	 * that ends now and starts score_calculation_duration earlier, read from the score
	 * configuration. The alert configuration's criteria, with placeholders filled from the rule's
	 * insight meta, are ANDed on, and resourceId, when given, narrows the count to one device. A
	 * failure is logged and the query is returned as far as it was built.
	 */
	public static SelectQuery getCountOfEventsOccurred(JSONObject scoreConfigurationJSON, JSONObject alertConfigurationJSON, Long resourceId, String ruleId) {
		SelectQuery selectQuery = null;
		try {
			selectQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
			Column countOfColumns = new Column("EIIncident", "RESOURCE_ID").count();
			countOfColumns.setColumnAlias("count_of_event");
			selectQuery.addSelectColumn(new Column("EIIncident", "RESOURCE_ID"));
			selectQuery.addSelectColumn(countOfColumns);
			Criteria ruleIdCriteria = new Criteria(new Column("EIIncident", "RULE_ID"), ruleId, 0);
			long currentTime = System.currentTimeMillis();
			Criteria startTimeCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), Long.valueOf(currentTime - scoreConfigurationJSON.getJSONObject("score_configuration").getLong("score_calculation_duration")), 4);
			Criteria endTimeCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), Long.valueOf(System.currentTimeMillis()), 6);
			// The rule's insight meta supplies the placeholder values; FALSE makes computed
			// insight values win over rule values.
			JSONObject responseJSON = getInsightMetaFromRuleId(Long.parseLong(ruleId),Boolean.FALSE);
			Criteria criteria = null;
			if (resourceId != null) {
				Criteria resourceIdCriteria = new Criteria(new Column("EIIncident", "RESOURCE_ID"), resourceId, 0);
				criteria = resourceIdCriteria.and(ruleIdCriteria).and(startTimeCriteria.and(endTimeCriteria));
			} else {
				criteria = ruleIdCriteria.and(startTimeCriteria.and(endTimeCriteria));
			}
			selectQuery.setCriteria(constructCriteria(criteria, alertConfigurationJSON, responseJSON));
			List groupByColumnList = new ArrayList();
			groupByColumnList.add(new Column("EIIncident", "RESOURCE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColumnList);
			selectQuery.setGroupByClause(groupByClause);
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while retrieving row from resourcerulescore table : ",e);
		}
		return selectQuery;
	}
	
	/**
	 * Gives a linear score between two thresholds: a value at or above frustrating_score gives 0,
	 * at or below good_score gives 100, and in between 100 * (1 - (value - good) / (frustrating -
	 * good)), rounded. Example: good 100, frustrating 500 and value 300 give 100 * (1 - 200/400) =
	 * 50. Missing keys are logged and give 0.
	 */
	public static long calculateScore(Long value,JSONObject scoreMappingJson) {
		try {
			long goodScoreThreshold = scoreMappingJson.getLong("good_score");
			long frustratingScoreThreshold = scoreMappingJson.getLong("frustrating_score");
			if (value >= frustratingScoreThreshold) {
				return 0l; 
			} else if (value <= goodScoreThreshold) {
				return 100;
			} else {
				return Math.round(100 * (1 - (value - (goodScoreThreshold * 1.0)) / (frustratingScoreThreshold - goodScoreThreshold)));
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while calculating score for the rule: ", e);
		}
		return 0;
	}
	
	/**
	 * Returns the application indicator list for ID 1 and the health list for ID 0, loading both
	 * from the mapping file if either is still empty. Any other ID, or a list that failed to load,
	 * gives an empty string.
	 */
	public static String getIndicatorsForID(Long indicatorId) {
		String responseString = "";
		try {
			// An empty field means the lists are not loaded yet, so both are reloaded together.
			if(endpointApplicationIndicators.equals("") || endpointHealthIndicators.equals("")) {
				readIndicatorsMappingFile();
			}
			if(indicatorId == 1l ) {
				if(endpointApplicationIndicators != null && !endpointApplicationIndicators.equals("")) {
					responseString = endpointApplicationIndicators;
				}
			} 
			else if(indicatorId == 0l) {
				if(endpointHealthIndicators != null && !endpointHealthIndicators.equals("")) {
					responseString = endpointHealthIndicators;
				}
			}

		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting the indicator name: ", e);
		}
		return responseString;
	}
	
	/**
	 * Classifies an indicator by substring search in the loaded lists. Application is checked
	 * first, so a name found in both lists counts as Application, and a name that is part of a
	 * longer listed name also matches. A name found in neither gives null.
	 */
	public static String getIndicatorsCategory(String indicatorName) {
		String categoryName = null;
		try {
			if(endpointApplicationIndicators.equals("") || endpointHealthIndicators.equals("")) {
				readIndicatorsMappingFile();
			}
			if (endpointApplicationIndicators.contains(indicatorName)) {
				categoryName = "Application";
			} else if (endpointHealthIndicators.contains(indicatorName)) {
				categoryName = "System";
			}
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while getting category for indication name ");
		}
		return categoryName;
		
	}
	
	/**
	 * Fills both indicator fields from the indicators mapping file. If the file cannot be read,
	 * the null JSON throws, the error is logged and the fields keep their earlier values, so the
	 * next caller tries again.
	 */
	private static void readIndicatorsMappingFile() {
		try {
			JSONObject jsonObject = readMappingFile(EIConstants.INDICATORS_MAPPING_FILE);
			endpointHealthIndicators = jsonObject.getString("endpoint-health-indicator");
			endpointApplicationIndicators = jsonObject.getString("endpoint-application-indicator");
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while reading from indicator mappings file: ", e);
		}
	}
	
	/**
	 * True when no resourceID is given, or when identifier equals it exactly; otherwise false with
	 * a warning. Examples: ("5", null) is true, while (null, "5") and ("6", "5") are false.
	 */
	public static boolean validateIdentifier(String identifier, String resourceID) {
		boolean isValidIdentifier = resourceID == null || (identifier != null && identifier.equals(resourceID)) ? true : false;
		if (!isValidIdentifier) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Identifier Mismatched..!");
		}
		return isValidIdentifier;
	}
	
	/**
	 * Builds duration + 1 daily entries going back from the current server time, keyed yyyy-MM-dd
	 * so the TreeMap orders them oldest first. Each entry holds dataInMillis, that day's midnight
	 * as parsed by getTime, plus null diffFromPrevious and experienceScore slots for the caller to
	 * fill. Example: duration 2 gives today and the two days before it.
	 */
	public static Map getMapOfUserTimeZone(int duration) {
		TreeMap<String, Map> responseMap= new TreeMap<String, Map>();
		try {
			Long userCurrentTimeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getCurrentServerTime();
			ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocale();
			ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
			for(int i = 0 ; i <=duration ; i++) {
				Long userTime = userCurrentTimeZone- (EIConstants.ONE_DAY_IN_MILLIS*i);
				Map innerMap = new HashMap();
				// getTime parses only the leading yyyy-MM-dd part of the yyyy-MM-dd HH:mm text,
				// because SimpleDateFormat.parse may stop before the end of the string, so the
				// hour is dropped.
				innerMap.put("dataInMillis", getTime(Utils.getTime(userTime, "yyyy-MM-dd HH:mm")));
				innerMap.put("diffFromPrevious", null);
				innerMap.put("experienceScore", null);
				responseMap.put(Utils.getTime(userTime, "yyyy-MM-dd"), innerMap);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in getMapOfUserTimeZone in EICommonUtil : ", e);
		}
		return responseMap;
	}
	
	/**
	 * Parses an ISO yyyy-MM-dd date and returns its start of day in the user's time zone as epoch
	 * milliseconds; bad text or an unreadable zone gives 0.
	 */
	public static long formatTimeInMS(String currentDate) {
		long milliseconds = 0l;
		try {
			LocalDate localDate = LocalDate.parse(currentDate);
			ZonedDateTime zonedDateTime = localDate.atStartOfDay(ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone().toZoneId());
	        milliseconds = zonedDateTime.toInstant().toEpochMilli();
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in formatTimeInMS in EICommonUtil : ", e);
		}
		return milliseconds;
	}
	/**
	 * Parses yyyy-MM-dd as midnight in the JVM default zone. Null input or unparseable text
	 * returns null, so callers that unbox the result must check it first.
	 */
	public static Long getTime(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            if(dateStr==null){
        	   return null;
            }
            long datetime = new Long(format.parse(dateStr).getTime());
            return datetime;
        } catch(Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in getTime in EICommonUtil : ",e);
        }
        return null;
    }

	/**
	 * Builds, without running it, the query for all EIAddonStatus columns of one customer; the
	 * status read, the upsert and updateDisableReason share it.
	 */
	public static SelectQuery getEIAddonStatusQuery(Long customerId) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIAddonStatus"));
		selectQuery.addSelectColumn(Column.getColumn("EIAddonStatus", "*"));
		Criteria customerIdCriteria = new Criteria(Column.getColumn("EIAddonStatus", "CUSTOMER_ID"), customerId, 0);
		selectQuery.setCriteria(customerIdCriteria);
		return selectQuery;
	}
	
	/**
	 * Returns ADDON_STATUS from the customer's first EIAddonStatus row, or -1 when there is no row
	 * or the read fails; getEndpointIntelligenceAddonStatusFromDB treats -1 as the signal to use
	 * the customer parameter.
	 */
	public static int getEIAddonStatus(Long customerId) {
		int addonStatus = -1;
		try {
			DataObject dataObject = SyMUtil.getPersistence().get(getEIAddonStatusQuery(customerId));
            if (!dataObject.isEmpty()) {
                Row addonStatusRow = dataObject.getFirstRow("EIAddonStatus");
                addonStatus = (int) addonStatusRow.get("ADDON_STATUS");
            }
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while getting EI addon status: ", e);
		}
		return addonStatus;
	}
	
	/**
	 * Upsert of the customer's add-on status. It adds a row if none exists, else updates the first
	 * row, persists the change, and only then writes the new code to the Integer organisation
	 * cache so that readers see it. A failure before the persist leaves both the cache and the
	 * table unchanged.
	 */
	public void addOrUpdateEIAddonStatus(Long customerId, int status) {
		try {
			DataObject dataObject = SyMUtil.getPersistence().get(getEIAddonStatusQuery(customerId));
			if(dataObject.isEmpty()) {
				Row addonStatusRow = new Row("EIAddonStatus");
				addonStatusRow.set("CUSTOMER_ID", customerId);
				addonStatusRow.set("ADDON_STATUS", status);
				dataObject.addRow(addonStatusRow);
				EA_LOGGER.log(Level.INFO,"Addon status has been added successfully");
			}else {
				Row addonStatusRow = dataObject.getFirstRow("EIAddonStatus");
				addonStatusRow.set("ADDON_STATUS", status);
				dataObject.updateRow(addonStatusRow);
				EA_LOGGER.log(Level.INFO,"Addon status has been updated successfully");
			}
			SyMUtil.getPersistence().update(dataObject);
			// Uses the same 86400 lifetime argument as every other write of this cache key.
			CacheAccess.getIntegerImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").set(Integer.valueOf(status), 86400);
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while adding or updating EI addon status: ", e);
		}
	}

	/**
	 * Stores a trimmed disable reason on the customer's existing EIAddonStatus row, doubling each
	 * backslash first; for example, the text a\b is stored as a\\b. A null or blank reason, or a
	 * customer without a row, changes nothing.
	 */
	public static void updateDisableReason(String disableReason) {
		try {
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			if (disableReason != null) {
				disableReason = disableReason.trim().replace("\\", "\\\\");
			}
			if (disableReason != null && !disableReason.isEmpty()) {
				EA_LOGGER.log(Level.INFO,"Endpoint Intelligence module disable reason shared by customer is: {0}", new Object[] { disableReason });
				DataObject dataObject = SyMUtil.getPersistence().get(getEIAddonStatusQuery(customerId));
				if (!dataObject.isEmpty()) {
					Row addonStatusRow = dataObject.getFirstRow("EIAddonStatus");
					addonStatusRow.set("DISABLE_REASON", disableReason);
					dataObject.updateRow(addonStatusRow);
					EA_LOGGER.log(Level.INFO, "Disable reason has been updated successfully");
					SyMUtil.getPersistence().update(dataObject);
				}
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while updating disable reason for customer: ", e);
		}
	}
	
	/**
	 * Runs the add-on modification task once per stored flag: when addonTaskTriggered is not
	 * "true", the task is scheduled and the flag is set. The flag is written even if scheduling
	 * failed, because triggerAddonModificationTask only logs its errors.
	 */
	public static void checkAndTriggerAddonModificationTask() {
		// A missing flag parses as false, so the first call always triggers the task.
		Boolean addonTaskAlreadyTriggered = Boolean.parseBoolean(EICommonUtil.getEIParamValue("addonTaskTriggered"));
		if(!addonTaskAlreadyTriggered) {
			triggerAddonModificationTask();
			updateEIParameter("addonTaskTriggered", Boolean.TRUE.toString());
		}
	}

	/**
	 * Schedules IntelligenceAddonModificationTask through the scheduler API with the current
	 * customer ID in its properties; failures are logged, not thrown.
	 */
	private static void triggerAddonModificationTask() {
		try {
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("taskName", "IntelligenceAddonModificationTask");
			// Scheduled one minute from now
			taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 60000L); 
			Properties taskProp = new Properties();
			taskProp.put("customerId", customerId);
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(IntelligenceAddonModificationTask.class.getCanonicalName(), taskInfoMap, taskProp, null);
			EA_LOGGER.log(Level.INFO, "Intelligence Addon Task has been triggered successfully");
		}
		catch(Exception ex) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while initiating IntelligenceAddonModificationTask ", ex);
		}
	}
	
	/**
	 * Instance wrapper that passes every argument unchanged to DCEventLogUtil.addEvent and returns
	 * its Long result.
	 */
	public Long addEvent(final int eventID, final String userName, final HashMap resMap, final String remarks, final Object remarksArgs, final boolean updateTime) {
		
		return DCEventLogUtil.getInstance().addEvent(eventID, userName, resMap, remarks, remarksArgs, updateTime);
		
	}
}
