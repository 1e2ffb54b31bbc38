/*
 * Serves the intelligence settings used by the REST layer. It reads the baseline score, builds a
 * nested view of one rule set's rules grouped by indicator, and writes new baseline scores and
 * rule parameter values from a request map. Reads run persistence queries over the RuleSet table
 * and its joined tables. Writes update RuleParam rows, stamp RuleSetMeta rows with the modifying
 * user and time, and then regenerate the rulesets_meta files. Any failure other than an
 * APIException is logged and rethrown as an internal-error APIException, so callers see only the
 * generic error code.
 */
package com.me.intelligence.core.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.utils.DataSpaceUtil;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.RuleUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Holds no per-call state; its only fields are the two static loggers, so every method works only
 * on its arguments and the database.
 */
public class IntelligenceSettingService {

	/**
	 * Progress messages go to this logger and failures go to EXCEPTION_LOGGER, so each kind of
	 * message lands in its own log.
	 */
	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	/**
	 * Puts the value under "baselineScore" in the caller's map and returns that same map, not a
	 * copy; any failure becomes a 500 with code GENERIC0005.
	 */
	public HashMap getBaselineScore(HashMap responseMap) throws Exception 
	{
		try {
			responseMap.put("baselineScore", EICommonUtil.getBaselineScore());
			return responseMap;
		}		
		catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception in retrieving baseline score details: ", e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}

	/**
	 * Fills responseMap with customGroupId, rulesetName and a ruleset list of {ruleIndicator,
	 * rules}, where each rule holds ruleId, ruleName, ruleStatus, rulePattern and, when present,
	 * ruleParams keyed by parameter index. If no rows match, the map comes back unchanged.
	 */
	public HashMap getRulesForRuleSet(HashMap responseMap, Long ruleSetId, Long customerId) throws Exception
	{
		try
		{
			EA_LOGGER.log(Level.INFO, "Fetching rules for the ruleset id {0}", new Object[]{ruleSetId});

			String rulesetName = null;
			Long customGroupId = null;
			// ruleListByIndicator collects rule ids per indicator name, and ruleIndicators keeps
			// indicators in first-seen order through LinkedHashMap. ruleMeta holds each rule's
			// output entry, built once per rule id.
			HashMap<String, ArrayList<Long>> ruleListByIndicator = new HashMap<>();
			LinkedHashMap<String, String> ruleIndicators = new LinkedHashMap<>();
			HashMap<Long, HashMap<String, Object>> ruleMeta = new HashMap<>();
			ArrayList ruleset = new ArrayList();

			SelectQuery rulesQuery = new SelectQueryImpl(Table.getTable("RuleSet"));

			// All joins are inner, so a rule is listed only if it has rows in every joined table;
			// a rule set with no RuleSetToCGMapping row yields no rows at all.
			Join ruleSetToCGMappingTableJoin = new Join("RuleSet", "RuleSetToCGMapping", new String[]{"RULESET_ID"}, new String[]{"RULESET_ID"}, Join.INNER_JOIN);
			Join ruleTableJoin = new Join("RuleSet", "Rule", new String[]{"RULESET_ID"}, new String[]{"RULESET_ID"}, Join.INNER_JOIN);
			Join ruleMetaTableJoin = new Join("Rule", "RuleMeta", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN);
			Join ruleTemplateTableJoin = new Join("Rule", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, Join.INNER_JOIN);
			Join ruleTemplateMetaTableJoin = new Join("RuleTemplate", "RuleTemplateMeta", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, Join.INNER_JOIN);
			Join ruleIndicatorTableJoin = new Join("RuleTemplate", "RuleIndicator", new String[]{"RULE_INDICATOR_ID"}, new String[]{"RULE_INDICATOR_ID"}, Join.INNER_JOIN);

			rulesQuery.addJoin(ruleSetToCGMappingTableJoin);
			rulesQuery.addJoin(ruleTableJoin);
			rulesQuery.addJoin(ruleMetaTableJoin);
			rulesQuery.addJoin(ruleTemplateTableJoin);
			rulesQuery.addJoin(ruleTemplateMetaTableJoin);
			rulesQuery.addJoin(ruleIndicatorTableJoin);

			Criteria ruleSetIdCriteria = new Criteria(Column.getColumn("RuleSet", "RULESET_ID"), ruleSetId, QueryConstants.EQUAL);
			Criteria customerIdCriteria = new Criteria(Column.getColumn("RuleSet", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

			// Both conditions test RuleSet columns, so a rule set id owned by another customer
			// returns nothing instead of that customer's rules.
			rulesQuery.setCriteria(ruleSetIdCriteria.and(customerIdCriteria));

			rulesQuery.addSelectColumn(new Column("RuleIndicator", "INDICATOR_NAME"));
			rulesQuery.addSelectColumn(new Column("RuleIndicator", "INDICATOR_DISPLAY_NAME"));
			rulesQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
			rulesQuery.addSelectColumn(new Column("RuleMeta", "RULE_DISPLAY_NAME"));
			rulesQuery.addSelectColumn(new Column("RuleTemplateMeta", "RULE_DISPLAY_PATTERN"));
			rulesQuery.addSelectColumn(new Column("Rule", "RULE_ID"));
			rulesQuery.addSelectColumn(new Column("Rule", "STATUS"));
			rulesQuery.addSelectColumn(new Column("RuleSet", "RULESET_NAME"));
			rulesQuery.addSelectColumn(new Column("RuleSetToCGMapping", "CUSTOMGROUP_ID"));

			// Ascending RULE_ID fixes the order of rules within each indicator and, through first
			// sighting, the order of indicators.
			rulesQuery.addSortColumn(new SortColumn(Column.getColumn("Rule", "RULE_ID"), true));

			try
			{
				DMDataSetWrapper rulesDS = DMDataSetWrapper.executeQuery(rulesQuery);

				// Loads the parameters of every rule in the set into one DataObject, which the
				// loop below filters in memory per rule instead of querying once per rule.
				SelectQuery ruleParamsQuery = new SelectQueryImpl(Table.getTable("RuleSet"));

				Join ruleParamTableJoin = new Join("Rule", "RuleParam", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN);
				Join ruleParamMetaTableJoin = new Join("RuleParam", "RuleParamMeta", new String[]{"RULE_PARAM_ID"}, new String[]{"RULE_PARAM_ID"}, Join.INNER_JOIN);
				Join ruleParamTemplateTableJoin = new Join("RuleParam", "RuleParamTemplate", new String[]{"RULE_PARAM_TEMPLATE_ID"}, new String[]{"RULE_PARAM_TEMPLATE_ID"}, Join.INNER_JOIN);

				ruleParamsQuery.addJoin(ruleTableJoin);
				ruleParamsQuery.addJoin(ruleTemplateTableJoin);
				ruleParamsQuery.addJoin(ruleIndicatorTableJoin);
				ruleParamsQuery.addJoin(ruleParamTableJoin);
				ruleParamsQuery.addJoin(ruleParamMetaTableJoin);
				ruleParamsQuery.addJoin(ruleParamTemplateTableJoin);

				ruleParamsQuery.setCriteria(ruleSetIdCriteria.and(customerIdCriteria));

				ruleParamsQuery.addSelectColumn(new Column("RuleParam", "*"));
				ruleParamsQuery.addSelectColumn(new Column("RuleParamMeta", "*"));
				ruleParamsQuery.addSelectColumn(new Column("RuleParamTemplate", "*"));

				// The output map is keyed by PARAM_INDEX, so each parameter's position is carried
				// by that index rather than by the map's iteration order.
				ruleParamsQuery.addSortColumn(new SortColumn(Column.getColumn("RuleParamTemplate", "PARAM_INDEX"), true));

				DataObject ruleParamsDO = SyMUtil.getPersistence().get(ruleParamsQuery);

				// Rules are read only when at least one parameter row exists; with inner joins
				// throughout, a rule set without any parameters produces no ruleset entry.
				if((rulesDS != null) && (ruleParamsDO != null) && (!ruleParamsDO.isEmpty()))
				{
					while(rulesDS.next())
					{
						String ruleIndicator = (String)rulesDS.getValue("INDICATOR_NAME");
						String ruleIndicatorDisplayName = (String)rulesDS.getValue("INDICATOR_DISPLAY_NAME");
						String templateName = (String)rulesDS.getValue("TEMPLATE_NAME");
						String displayName = (String)rulesDS.getValue("RULE_DISPLAY_NAME");
						String displayPattern = (String)rulesDS.getValue("RULE_DISPLAY_PATTERN");
						Long ruleId = (Long)rulesDS.getValue("RULE_ID");
						Boolean ruleStatus = (Boolean)rulesDS.getValue("STATUS");
						// These are overwritten on every row, so the values returned come from the
						// last row; with several custom group mappings the last row's custom group
						// id wins.
						rulesetName = (String)rulesDS.getValue("RULESET_NAME");
						customGroupId = (Long)rulesDS.getValue("CUSTOMGROUP_ID");
						rulesetName=I18N.getMsg(rulesetName,new Object[0]);

						// The joins can return several rows for one rule, for example one per
						// custom group mapping, so an indicator and a rule id are recorded only on
						// first sight.
						if(!ruleListByIndicator.containsKey(ruleIndicator))
						{
							ruleListByIndicator.put(ruleIndicator, new ArrayList<>());
							ruleIndicators.put(ruleIndicator, ruleIndicatorDisplayName);
						}
						if(!ruleListByIndicator.get(ruleIndicator).contains(ruleId))
							ruleListByIndicator.get(ruleIndicator).add(ruleId);

						// A rule's entry and its parameters are built only on its first row; later
						// duplicate rows skip this block.
						if(!ruleMeta.containsKey(ruleId))
						{
							HashMap<String, Object> ruleMetaInnerMap = new HashMap<>();
							ruleMetaInnerMap.put("ruleId", ruleId.toString());
							ruleMetaInnerMap.put("ruleName", I18N.getMsg(displayName, new Object[0]));
							ruleMetaInnerMap.put("ruleStatus", ruleStatus);

							// Both sub-objects are cut from ruleParamsDO with the same
							// RuleParam.RULE_ID condition, so each holds only this rule's
							// parameter data.
							Criteria ruleIdCriteria = new Criteria(Column.getColumn("RuleParam", "RULE_ID"), ruleId, QueryConstants.EQUAL);
							DataObject ruleParamDO = ruleParamsDO.getDataObject("RuleParam", ruleIdCriteria); 
							DataObject ruleParamTemplateDO = ruleParamsDO.getDataObject("RuleParamTemplate", ruleIdCriteria);

							Iterator ruleParamIterator = ruleParamDO.getRows("RuleParam");
							Iterator ruleParamTemplateIterator = ruleParamTemplateDO.getRows("RuleParamTemplate"); 
							HashMap<Integer, HashMap<String, Object>> ruleParamsMap = new HashMap<>();

							// The two iterators advance together, so the nth RuleParam row is
							// paired with the nth RuleParamTemplate row; this pairing relies on
							// both yielding matching rows in the same order and number.
							while(ruleParamIterator.hasNext())
							{
								HashMap<String, Object> ruleParamHashMap = new HashMap<>();
								Row ruleParamRow = (Row)ruleParamIterator.next();
								Row ruleParamTemplateRow = (Row)ruleParamTemplateIterator.next();

								Long ruleParamId = (Long)ruleParamRow.get("RULE_PARAM_ID");

								Criteria ruleParamIdCriteria = new Criteria(Column.getColumn("RuleParamMeta", "RULE_PARAM_ID"), ruleParamId, QueryConstants.EQUAL);

								// The RuleParamMeta row found by parameter id supplies the bounds,
								// the default display unit and the allowed unit options.
								Row ruleParamMetaRow = ruleParamsDO.getRow("RuleParamMeta", ruleParamIdCriteria);

								String userDefinedValue = (String)ruleParamRow.get("VALUE");
								String userDefinedUnit = (String)ruleParamRow.get("CUSTOMER_DISPLAY_UNIT");
								// Keeps the raw unit code, because userDefinedUnit may be replaced
								// by a translated name below while the bound conversion still
								// needs the code.
								String storedCustomerUnit = userDefinedUnit;

								Integer ruleParamIndex = (Integer)ruleParamTemplateRow.get("PARAM_INDEX");

								String minimumValueStr = (String)ruleParamMetaRow.get("MIN_VALUE");
								String maximumValueStr = (String)ruleParamMetaRow.get("MAX_VALUE");

								String ruleUnitCategory = (String)ruleParamTemplateRow.get("RULE_UNIT_CATEGORY");

								String defaultDisplayRuleUnit = (String)ruleParamMetaRow.get("DISPLAY_RULE_UNIT");
								String storedDefaultUnit = defaultDisplayRuleUnit;
								// The check below treats a getMsg result equal to its key as a
								// missing translation.
								String defaultDisplayKey = "ei.rules.default.unit." + defaultDisplayRuleUnit;
								String defaultDisplayRuleUnitI18nKey = I18N.getMsg(defaultDisplayKey, new Object[0]);
								String unitOptions = (String) ruleParamMetaRow.get("UNIT_OPTIONS");
								String userDisplayKey = "ei.rules.unit." + userDefinedUnit;
								String userDefiledUnitI18n = I18N.getMsg(userDisplayKey, new Object[0]);
								
								/*Use the translated unit names only when both the customer unit and the default unit have a translation*/
								if((userDefiledUnitI18n != null && defaultDisplayRuleUnitI18nKey != null) && (!userDefiledUnitI18n.equals(userDisplayKey) && !defaultDisplayRuleUnitI18nKey.equals(defaultDisplayKey))) {
									userDefinedUnit = userDefiledUnitI18n;
									defaultDisplayRuleUnit = defaultDisplayRuleUnitI18nKey;
								}
								
								// These checks run on the possibly translated unit and give both
								// units the same display name. The bounds below are converted by
								// the stored unit names, which these names do not change.
								if(userDefinedUnit.equalsIgnoreCase("pages/sec")) {
									// For example, a customer unit of "Minute" matches the second
									// branch, and ruleUnit is then reported as "minutes".
									userDefinedUnit = "pages";
									defaultDisplayRuleUnit = "pages";
								}
								else if(userDefinedUnit.equalsIgnoreCase("minute") || userDefinedUnit.equalsIgnoreCase("minutes")) {
									userDefinedUnit = "minutes";
									defaultDisplayRuleUnit = "minutes";
								}
								
								else if(userDefinedUnit.equalsIgnoreCase("second") || userDefinedUnit.equalsIgnoreCase("seconds")) {
									userDefinedUnit = "seconds";
									defaultDisplayRuleUnit = "seconds";
								}

								// ruleParamId and paramValue are returned as strings; paramValue
								// is the stored VALUE text, unconverted, in the customer's unit.
								ruleParamHashMap.put("ruleParamId", ruleParamId.toString());
								ruleParamHashMap.put("ruleUnit", userDefinedUnit);
								ruleParamHashMap.put("paramValue", userDefinedValue);
								ruleParamHashMap.put("unitCategory", ruleUnitCategory);

								if(minimumValueStr != null)
								{
									// A bound that is not an integer string throws
									// NumberFormatException, which the outer catch reports as an
									// internal error. When both stored units are equal, a stored
									// "60" is returned as 60 without calling convert.
									Long minimumValue = Long.parseLong(minimumValueStr);
									// Bounds are stored in the default display unit. They are
									// converted only when the customer's stored unit differs, so
									// they can be compared with paramValue.
									if(!(storedDefaultUnit.equals(storedCustomerUnit)))
										minimumValue = Measurement.getCategory(ruleUnitCategory).convert(minimumValue, storedDefaultUnit, storedCustomerUnit);
									ruleParamHashMap.put("minimumValue", minimumValue);
								}

								if(maximumValueStr != null)
								{
									Long maximumValue = Long.parseLong(maximumValueStr);
									if(!(storedDefaultUnit.equals(storedCustomerUnit)))
										maximumValue = Measurement.getCategory(ruleUnitCategory).convert(maximumValue, storedDefaultUnit, storedCustomerUnit);
									ruleParamHashMap.put("maximumValue", maximumValue);
								}
								if(unitOptions != null) {
									// The split does not trim, so "a, b" yields "a" and " b".
									String[] unitOptionsList = unitOptions.split(",");
									ruleParamHashMap.put("unitOptions", unitOptionsList);
								}

								// Entries are keyed by PARAM_INDEX, so two parameters sharing an
								// index leave only the later one in the map.
								ruleParamsMap.put(ruleParamIndex, ruleParamHashMap);
							}
							// Rules of the app-crash template get the message for the fixed key
							// ei.rules.default.app-crash.pattern.none as their pattern; other
							// templates use their own RULE_DISPLAY_PATTERN key.
							if(templateName.equals("app-crash")) {
								if(Boolean.TRUE) {
									ruleMetaInnerMap.put("rulePattern", I18N.getMsg("ei.rules.default.app-crash.pattern.none", new Object[0]));
								}
								else {
									ruleMetaInnerMap.put("rulePattern", I18N.getMsg(displayPattern, new Object[0]));
								}

							}
							else {
								ruleMetaInnerMap.put("rulePattern", I18N.getMsg(displayPattern, new Object[0]));
							}



							// When a rule has no parameters, the ruleParams key is left out rather
							// than set to an empty map, so clients must handle its absence.
							if(!ruleParamsMap.isEmpty())
								ruleMetaInnerMap.put("ruleParams", ruleParamsMap);

							ruleMeta.put(ruleId, ruleMetaInnerMap);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Logged at SEVERE and rethrown; the outer catch then logs the same exception
				// again and converts it to an APIException.
				EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while executing query: ", e);
				throw e;
			}

			// Assembles the output in indicator first-seen order; indicator display names are
			// translated here, not in the row loop.
			for(String ruleIndicator : ruleIndicators.keySet())
			{
				HashMap<String, Object> ruleTypeMeta = new HashMap<>();
				ruleTypeMeta.put("ruleIndicator", I18N.getMsg(ruleIndicators.get(ruleIndicator), new Object[0]));

				ArrayList<HashMap<String, Object>> rulesList = new ArrayList<>();
				ArrayList<Long> ruleIdsForRuleType = ruleListByIndicator.get(ruleIndicator);

				for(Long ruleId : ruleIdsForRuleType)
				{
					rulesList.add(ruleMeta.get(ruleId));
				}

				ruleTypeMeta.put("rules", rulesList);
				ruleset.add(ruleTypeMeta);
			}
			// The response keys are added only when at least one indicator was found, so an empty
			// result adds no customGroupId or rulesetName.
			if((ruleset != null && !(ruleset.isEmpty())))
			{
				responseMap.put("customGroupId", customGroupId);
				responseMap.put("rulesetName", rulesetName);
				responseMap.put("ruleset", ruleset);
			}

			EA_LOGGER.log(Level.INFO, "Rules obtained successfully for the ruleset: {0}", new Object[]{ruleSetId});
			return responseMap;
		} catch (Exception e) 
		{
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while fetching rules: ", e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}

	/**
	 * Each key of responseMap is either "baselineScore", with a numeric string value, or a rule
	 * set id string mapping rule id to a map of parameter id to {paramValue, ruleUnit}. Each key
	 * is written with its own persistence update calls, in the map's iteration order.
	 */
	public void updateSettingsForCustomer(Map responseMap, Map loggedUserMap, Long customerId) throws Exception
	{
		try
		{
			EA_LOGGER.log(Level.INFO, "Updating intelligence settings for the customer {0}", new Object[]{customerId});

			for(Object responseKey : responseMap.keySet())
			{
				String responseKeyStr = (String)responseKey;
				if(responseKeyStr.equals("baselineScore"))
				{
					// The value must be a String; a non-numeric one throws NumberFormatException
					// and becomes a 500, not a 400. The range is 0 to 100 inclusive: "100" is
					// saved, while "101" gives BAD_REQUEST with IAM0006.
					int baselineScore = Integer.parseInt((String)responseMap.get("baselineScore"));
					if(baselineScore >= 0 && baselineScore <= 100)
					{
						EICommonUtil.updateEIParameter("baselineScore", String.valueOf(baselineScore));
					}
					else
					{
						EXCEPTION_LOGGER.log(Level.WARNING, "Invalid range specified for the baseline score: ", baselineScore);
						throw new APIException(Response.Status.BAD_REQUEST, "IAM0006", "ei.common.invalid_content");
					}

				}
				else
				{
					// Every other key must parse as a long, for example "12" becomes 12; a
					// non-numeric key ends as an internal error.
					Long ruleSetId = (Long.parseLong(responseKeyStr));

					DataObject ruleParamDO = RuleUtil.fetchRuleParamsDO(ruleSetId, customerId);
					if((ruleParamDO != null) && (!ruleParamDO.isEmpty()))
					{
						HashMap ruleSetMap = (HashMap)responseMap.get(responseKeyStr);

						for(Object ruleIdObj : ruleSetMap.keySet())
						{
							String ruleIdStr = (String)ruleIdObj;
							Map ruleParamsMap = (Map)ruleSetMap.get(ruleIdStr);

							Set ruleParamIdSet = ruleParamsMap.keySet();

							// Only RuleParam rows whose ids appear in the request are selected;
							// the rule id key just locates the parameter map, and rows for
							// parameters left out of the request stay untouched.
							Criteria ruleParamIDSetCriteria = new Criteria(Column.getColumn("RuleParam", "RULE_PARAM_ID"), ruleParamIdSet.toArray(), QueryConstants.IN);
							Iterator ruleParamIterator = ruleParamDO.getRows("RuleParam",ruleParamIDSetCriteria);

							while(ruleParamIterator.hasNext())
							{
								Row ruleParamRow = (Row)ruleParamIterator.next();

								Long ruleParamId = (Long)ruleParamRow.get("RULE_PARAM_ID");
								Map ruleParamMap = (Map)ruleParamsMap.get(ruleParamId.toString());
								// For example, a paramValue of "75" stores 75 in VALUE, and
								// ruleUnit is written to CUSTOMER_DISPLAY_UNIT as sent.
								Long paramValue = Long.parseLong((String)ruleParamMap.get("paramValue"));
								String displayRuleUnit = (String)ruleParamMap.get("ruleUnit"); 
								String unitCategory = (String)ruleParamMap.get("unit_category");
								
								ruleParamRow.set("VALUE", paramValue);								
								ruleParamRow.set("CUSTOMER_DISPLAY_UNIT", displayRuleUnit);								
								ruleParamDO.updateRow(ruleParamRow);
							}
						}
						// One update call persists all rows changed for this rule set.
						SyMUtil.getPersistence().update(ruleParamDO);
					}

					// The modification stamp below is written for every rule set key in the
					// request, whether or not any parameter rows were found for it.
					Long userId = (Long) loggedUserMap.get("userId");					

					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleSet"));
					Join rulesetMetaTableJoin = new Join("RuleSet", "RuleSetMeta", new String[]{"RULESET_ID"},new String[]{"RULESET_ID"}, Join.INNER_JOIN);

					Criteria rulesetIdCriteria = new Criteria(Column.getColumn("RuleSetMeta", "RULESET_ID"), ruleSetId, QueryConstants.EQUAL); 
					selectQuery.addJoin(rulesetMetaTableJoin);
					selectQuery.setCriteria(rulesetIdCriteria); 
					selectQuery.addSelectColumn(new Column("RuleSetMeta", "*"));

					DataObject ruleSetMetaDO = SyMUtil.getPersistence().get(selectQuery);
					if ((ruleSetMetaDO != null) && (!ruleSetMetaDO.isEmpty())) 
					{
						Iterator iterator = ruleSetMetaDO.getRows("RuleSetMeta");
						while (iterator.hasNext()) 
						{
							Row ruleSetMetaRow = (Row) iterator.next(); 
							// MODIFIED_TIME takes epoch milliseconds from the system clock at the
							// moment each row is stamped.
							ruleSetMetaRow.set("MODIFIED_TIME",System.currentTimeMillis()); 
							ruleSetMetaRow.set("LAST_MODIFIED_BY", userId); 
							ruleSetMetaDO.updateRow(ruleSetMetaRow);
						}
					}
					SyMUtil.getPersistence().update(ruleSetMetaDO);
				}
			}

			// Runs once per call after all keys are processed, including when the request held
			// only baselineScore.
			DataSpaceUtil dataSpaceUtil = new DataSpaceUtil();
			dataSpaceUtil.generateEAMetaFiles(new ArrayList<String>(Arrays.asList("rulesets_meta")), true);

			EA_LOGGER.log(Level.INFO, "Settings updated successfully for the customer: {0}", new Object[]{customerId});
		}
		catch (APIException e) {
			throw e;
		}
		catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while updating settings: ", e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}

}
