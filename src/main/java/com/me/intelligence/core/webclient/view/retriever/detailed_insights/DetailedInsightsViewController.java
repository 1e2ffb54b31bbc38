/*
 * Builds the database query behind the detailed insights view. It reads an insight id and optional
 * filters from the request, looks up the insight's rule and its rule template's alert
 * configuration, and picks an event-based or value-based builder by alert_generation_type. Each
 * builder groups EIIncident rows per resource, rule and EIManagedResource status into a derived
 * table named derived_table. invTableJoinForSelectQuery then joins device name, OS and model data
 * onto that table and applies the optional OS version, model and RAM filters. Every stage logs
 * exceptions and returns the query built so far, which can be null.
 */
package com.me.intelligence.core.webclient.view.retriever.detailed_insights;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Supplies the view framework with its SelectQuery by overriding fetchAndCacheSelectQuery; the
 * other public methods are the stages that override chains through.
 */
public class DetailedInsightsViewController extends DMViewRetrieverAction {
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    /**
     * Every catch block in this class logs through this logger at SEVERE instead of rethrowing, so
     * callers see failures only as a null or partly built query.
     */
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * Reads the request, resolves the insight metadata and template configuration, then hands off
     * to one builder; if anything throws here, the initial null is returned.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = null;
        try {
            HttpServletRequest request = viewCtx.getRequest();
            // insightId is used without encoding because it is parsed with Long.parseLong below; a
            // missing or non-numeric value throws, is logged, and the method returns null.
            String insightId = request.getParameter("insightId");
            // The request parameter value1 carries the filter for the EIIncident VALUE_1 column;
            // it and the other optional filters are passed through DMIAMEncoder.encodeSQL before
            // being used as criteria values.
            String errorCode = DMIAMEncoder.encodeSQL(request.getParameter("value1"));
            String model = DMIAMEncoder.encodeSQL(request.getParameter("model"));
            String osVersion = DMIAMEncoder.encodeSQL(request.getParameter("osVersion"));
            String totalRam = DMIAMEncoder.encodeSQL(request.getParameter("totalRam"));
            JSONObject jsonObject = EICommonUtil.getInsightMetaFromInsightId(Long.parseLong(insightId), Boolean.FALSE);
            String ruleTemplateName = jsonObject.getString("ruleTemplateName");
            Long ruleId = jsonObject.getLong("ruleId");
            // The template's alert mapping arrives as a string and is parsed here; its
            // alert_configuration object supplies both the generation type and the duration used
            // to size the time window.
            JSONObject alertMappingJsonForRuleTemplate = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
            JSONObject alertConfigurationJsonForRuleTemplate = alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration");
            int alertType = alertConfigurationJsonForRuleTemplate.getInt("alert_generation_type");
            Long alertDuration = alertConfigurationJsonForRuleTemplate.getLong("alert_calculation_duration");
            // Insight parameters are passed on to EICommonUtil.getCriteria, which combines them
            // with the template's alert_generation_criteria when that key is present.
            JSONObject insightParamJSON = EICommonUtil.getInsightParam(Long.parseLong(insightId));
            // Only type 1 takes the event-based path; any other value, for example 0 or 2, is
            // treated as value based.
            if (alertType == 1) { // Event based
                selectQuery = getSelectQueryForEventBased(request, selectQuery, ruleId, alertMappingJsonForRuleTemplate, alertDuration, alertType, insightParamJSON, errorCode, model, osVersion, totalRam);
            } else { // Value based
                selectQuery = getSelectQueryForValueBased(request, selectQuery, ruleId, alertMappingJsonForRuleTemplate, alertDuration, alertType, insightParamJSON, errorCode, model, osVersion, totalRam);
            } 
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred While Constructing Select Query For Detailed View ", e);
        } 
        return selectQuery;
    }

    /**
     * Wraps the event-based builder so that an exception escaping it still returns the selectQuery
     * argument, which the caller always passes as null.
     */
    public SelectQuery getSelectQueryForEventBased(HttpServletRequest request, SelectQuery selectQuery, Long ruleId, JSONObject alertMappingJsonForRuleTemplate, Long alertGenerationDuration, int alertType, JSONObject insightParamJSON, String errorCode, String model, String osVersion, String totalRam) {
        try {
            selectQuery = getSelectQueryForEventBasedInNewFlow(request, selectQuery, ruleId, alertMappingJsonForRuleTemplate, alertGenerationDuration, alertType, insightParamJSON, errorCode, model, osVersion, totalRam);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred While Constructing SelectQuery For Event Based Alert ", e);
        } 
        return selectQuery;
    }

    /**
     * Builds a grouped subquery counting incidents per resource, rule and status with first and
     * last incident times, wraps it as derived_table, and sorts the outer query on the count.
     */
    public SelectQuery getSelectQueryForEventBasedInNewFlow(HttpServletRequest request, SelectQuery selectQuery, Long ruleId, JSONObject alertMappingJsonForRuleTemplate, Long alertGenerationDuration, int alertType, JSONObject insightParamJSON, String errorCode, String model, String osVersion, String totalRam) {
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
            Column ruleIdColumn = new Column("EIIncident", "RULE_ID");
            subQuery.addSelectColumn(ruleIdColumn);
            Column resourceIdColumn = new Column("EIIncident", "RESOURCE_ID");
            subQuery.addSelectColumn(resourceIdColumn);
            // Counting RESOURCE_ID within each group gives the number of incidents a resource
            // raised for the rule, exposed as EVENTS_OCCURRED.
            Column countOfEvents = new Column("EIIncident", "RESOURCE_ID").count();
            countOfEvents.setColumnAlias("EVENTS_OCCURRED");
            subQuery.addSelectColumn(countOfEvents);
            Column firstOccurrenceTime = new Column("EIIncident", "INCIDENT_TIME").minimum();
            firstOccurrenceTime.setColumnAlias("FIRST_OCCURRED_DATE");
            subQuery.addSelectColumn(firstOccurrenceTime);
            Column lastOccurrenceTime = new Column("EIIncident", "INCIDENT_TIME").maximum();
            lastOccurrenceTime.setColumnAlias("LAST_OCCURRED_DATE");
            subQuery.addSelectColumn(lastOccurrenceTime);
            subQuery.addSelectColumn(new Column("EIManagedResource", "STATUS"));
            // The window's end time prefers INSIGHT_LAST_GENERATED_TIME and falls back to
            // lastIncidentGeneratedTime; if the fallback is also absent, parseLong throws and the
            // catch below leaves selectQuery as passed in.
            String lastIncidentGeneratedTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
            String incidentGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
            Long endTime = Long.valueOf(0L);
            if (incidentGeneratedTime != null) {
                endTime = Long.valueOf(Long.parseLong(incidentGeneratedTime));
            } else {
                endTime = Long.valueOf(Long.parseLong(lastIncidentGeneratedTime));
            } 
            Criteria ruleIdCriteria =new Criteria(new Column("EIIncident", "RULE_ID"), ruleId, 0);
            // When the template defines alert_generation_criteria, getCriteria replaces the plain
            // rule criterion with one built from that expression and the insight parameters.
            if (alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration").has("alert_generation_criteria")) {
                ruleIdCriteria = EICommonUtil.getCriteria(ruleIdCriteria, alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration").getString("alert_generation_criteria"), insightParamJSON, alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration"));
            } 
            // The lower bound is endTime minus the template duration; for endTime 5000 and a
            // duration of 2000 the INCIDENT_TIME criteria compare against 3000 and 5000.
            Criteria insightGenerationDuration = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), Long.valueOf(endTime.longValue() - alertGenerationDuration.longValue()), 4);
            Criteria durationEndTimeCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), endTime, 6);
            if (errorCode != null) {
                ruleIdCriteria = ruleIdCriteria.and(new Column("EIIncident", "VALUE_1"), errorCode, 0);
            } 
            Criteria eimanagedResourceCriteria = new Criteria(new Column("EIIncident", "RESOURCE_ID"), 
            new Column("EIManagedResource", "RESOURCE_ID"), 0);
            Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            // All incident filters (rule, window, error code, intelligence-managed resources and
            // the resource match) are carried in this join's condition; the subquery sets no
            // separate WHERE criteria.
            Join eimanagedResourceTableJoin = new Join("EIIncident", "EIManagedResource", ruleIdCriteria.and(insightGenerationDuration).and(durationEndTimeCriteria).and(eiInstalledCriteria).and(eimanagedResourceCriteria), 2);
            subQuery.addJoin(eimanagedResourceTableJoin);
            Criteria managedComputerCriteria = ResourceUtil.getDCManagedCriteria();
            Criteria managedResourceCriteria = new Criteria(new Column("EIIncident", "RESOURCE_ID"), 
            new Column("ManagedComputer", "RESOURCE_ID"), 0);
            // A second join to ManagedComputer restricts incidents to resources satisfying the DC
            // managed criteria.
            Join managedResourceJoin = new Join("EIIncident", "ManagedComputer", managedResourceCriteria.and(managedComputerCriteria), 2);
            subQuery.addJoin(managedResourceJoin);
            List groupByColumnList = new ArrayList();
            groupByColumnList.add(new Column("EIIncident", "RESOURCE_ID"));
            groupByColumnList.add(new Column("EIIncident", "RULE_ID"));
            // STATUS is grouped on because it is selected without aggregation alongside the
            // counts.
            groupByColumnList.add(new Column("EIManagedResource", "STATUS"));
            GroupByClause groupBy = new GroupByClause(groupByColumnList);
            subQuery.setGroupByClause(groupBy);
            // The outer query reads only from the alias derived_table, so every column the outer
            // query selects must be produced by the subquery under the same name or alias.
            DerivedTable derivedTable = new DerivedTable("derived_table", subQuery);
            selectQuery = new SelectQueryImpl(derivedTable);
            selectQuery.addSelectColumn(new Column("derived_table", "EVENTS_OCCURRED"));
            selectQuery.addSelectColumn(new Column("derived_table", "FIRST_OCCURRED_DATE"));
            selectQuery.addSelectColumn(new Column("derived_table", "LAST_OCCURRED_DATE"));
            selectQuery.addSelectColumn(new Column("derived_table", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("derived_table", "STATUS"));
            // Inventory joins, device columns and request filters are added to the outer query
            // before RULE_ID and the sort are added.
            invTableJoinForSelectQuery(request, selectQuery, ruleId, alertType, errorCode, model, osVersion, totalRam,
                    derivedTable);
            selectQuery.addSelectColumn(new Column("derived_table", "RULE_ID"));
            final SortColumn sortColumn = new SortColumn(new Column("derived_table", "EVENTS_OCCURRED"), true);
            selectQuery.addSortColumn(sortColumn);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred While Constructing SelectQuery For Event Based Alert ", e);
        } 
        return selectQuery;
    }

    /**
     * Wraps the value-based builder the same way as the event-based one, returning the passed-in
     * selectQuery if an exception escapes.
     */
    public SelectQuery getSelectQueryForValueBased(HttpServletRequest request, SelectQuery selectQuery, Long ruleId, JSONObject alertMappingJsonForRuleTemplate, Long alertGenerationDuration, int alertType, JSONObject insightParamJSON, String errorCode, String model, String osVersion, String totalRam) {
        try {
            selectQuery = getSelectQueryForValueBasedInNewFlow(request, selectQuery, ruleId, alertMappingJsonForRuleTemplate, alertGenerationDuration, alertType, insightParamJSON, errorCode, model, osVersion, totalRam);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred While Constructing SelectQuery For Value Based Alert ", e);
        } 
        return selectQuery;
    }

    /**
     * Finds, per resource, rule and status, the latest matching incident time, then joins that
     * back to EIIncident so header columns come from the latest incident row.
     */
    public SelectQuery getSelectQueryForValueBasedInNewFlow(HttpServletRequest request, SelectQuery selectQuery, Long ruleId, JSONObject alertMappingJsonForRuleTemplate, Long alertGenerationDuration, int alertType, JSONObject insightParamJSON, String errorCode, String model, String osVersion, String totalRam) {
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
            subQuery.addSelectColumn(new Column("EIIncident", "RESOURCE_ID"));
            Column maxTimeColumn = new Column("EIIncident", "INCIDENT_TIME").maximum();
            maxTimeColumn.setColumnAlias("MAX_INCIDENT_TIME");
            subQuery.addSelectColumn(maxTimeColumn);
            Column ruleIdColumn = new Column("EIIncident", "RULE_ID");
            subQuery.addSelectColumn(ruleIdColumn);
            subQuery.addSelectColumn(new Column("EIManagedResource", "STATUS"));
            // viewHeader maps EIIncident column names to objects whose name becomes the display
            // alias for that column.
            JSONObject headerValueJson = alertMappingJsonForRuleTemplate.getJSONObject("viewHeader");
            org.json.JSONObject value;
            Criteria criteria =new Criteria(new Column("EIIncident", "RULE_ID"), ruleId, 0);
            String lastIncidentGeneratedTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
            String incidentGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
            Long endTime = Long.valueOf(0L);
            if (incidentGeneratedTime != null) {
                endTime = Long.valueOf(Long.parseLong(incidentGeneratedTime));
            } else {
                endTime = Long.valueOf(Long.parseLong(lastIncidentGeneratedTime));
            } 
            // Unlike the event path, only the upper bound on INCIDENT_TIME is applied here; the
            // template duration is not used in this builder's criteria.
            Criteria durationEndTimeCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), endTime, 6);
            if (alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration").has("alert_generation_criteria")) {
                // When the template defines alert_generation_criteria, getCriteria receives the
                // rule criterion already combined with the end-time criterion.
                criteria = EICommonUtil.getCriteria(criteria.and(durationEndTimeCriteria), alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration").getString("alert_generation_criteria"), insightParamJSON, alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration"));
            } 
            if (errorCode != null) {
                criteria = criteria.and(new Column("EIIncident", "VALUE_1"), errorCode, 0);
            } 
            // The subquery's WHERE criteria are fixed here; the criteria variable is then extended
            // further and reused as the EIManagedResource join condition below.
            subQuery.setCriteria(criteria);
            ArrayList groupByColumnsList = new ArrayList();
            groupByColumnsList.add(new Column("EIIncident", "RESOURCE_ID"));
            groupByColumnsList.add(new Column("EIIncident", "RULE_ID"));
            groupByColumnsList.add(new Column("EIManagedResource", "STATUS"));
            List<Column> columnList = new ArrayList<>();
            // Each key becomes an EIIncident column; for example a key VALUE_2 whose object has
            // name Usage adds EIIncident.VALUE_2 aliased as Usage to the outer select list.
            Iterator<String> iterator = headerValueJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                value = headerValueJson.getJSONObject(key);
                String columnNameFromJson = value.getString("name");
                Column column =new Column("EIIncident", key);
                column.setColumnAlias(columnNameFromJson);
                columnList.add(column);
            } 
            if (errorCode != null) {
                criteria = criteria.and(new Column("EIIncident", "VALUE_1"), errorCode, 0);
            } 
            criteria = criteria.and(durationEndTimeCriteria);
            criteria = criteria.and(ResourceUtil.getIntelligenceManagedCriteria());
            criteria = criteria.and(new Criteria(new Column("EIIncident", "RESOURCE_ID"), 
            new Column("EIManagedResource", "RESOURCE_ID"), 0));
            Join eimanagedResourceToIncidentTableJoin = new Join("EIIncident", "EIManagedResource", criteria, 2);
            subQuery.addJoin(eimanagedResourceToIncidentTableJoin);
            // The criteria variable is reused for the ManagedComputer join: DC managed criteria
            // plus a RESOURCE_ID condition between EIIncident and ManagedComputer.
            criteria = ResourceUtil.getDCManagedCriteria();
            criteria = criteria.and(new Column("EIIncident", "RESOURCE_ID"), 
            new Column("ManagedComputer", "RESOURCE_ID"), 0);
            Join managedResourceTableJoin = new Join("EIIncident", "ManagedComputer", criteria, 2);
            subQuery.addJoin(managedResourceTableJoin);
            // Grouping by resource, rule and status makes MAX_INCIDENT_TIME the latest incident
            // time for each such group.
            subQuery.setGroupByClause(new GroupByClause(groupByColumnsList));
            DerivedTable derivedTable = new DerivedTable("derived_table", subQuery);
            selectQuery = new SelectQueryImpl(derivedTable);
            selectQuery.addSelectColumn(new Column("derived_table", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("derived_table", "MAX_INCIDENT_TIME"));
            selectQuery.addSelectColumn(new Column("derived_table", "RULE_ID"));
            // The header columns reference EIIncident, so they depend on the derived-table join to
            // EIIncident added below.
            selectQuery.addSelectColumns(columnList);
            selectQuery.addSelectColumn(new Column("derived_table", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("derived_table", "STATUS"));
            // Joining on resource, rule and the maximum time pairs each group with its latest
            // EIIncident row; incidents sharing that exact time would each produce a row.
            Criteria criteria2 =new Criteria(new Column("derived_table", "RESOURCE_ID"), 
            new Column("EIIncident", "RESOURCE_ID"), 0);
            criteria2 = criteria2.and(new Criteria(new Column("derived_table", "MAX_INCIDENT_TIME"), 
            new Column("EIIncident", "INCIDENT_TIME"), 0));
            criteria2 = criteria2.and(new Criteria(new Column("derived_table", "RULE_ID"), 
            new Column("EIIncident", "RULE_ID"), 0));
            // The template's alert_generation_criteria is applied again to this join so that the
            // EIIncident row fetched back meets the same conditions as the subquery.
            if (alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration").has("alert_generation_criteria")) {
                criteria2 = EICommonUtil.getCriteria(criteria2, alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration").getString("alert_generation_criteria"), insightParamJSON, alertMappingJsonForRuleTemplate.getJSONObject("alert_configuration"));
            } 
            Join derivedTableJoin = new Join(derivedTable, Table.getTable("EIIncident"), criteria2, 2);
            selectQuery.addJoin(derivedTableJoin);
            // MAX_INCIDENT_TIME is selected a second time, this time under the name
            // COLLECTED_TIME.
            selectQuery.addSelectColumn(new Column("derived_table", "MAX_INCIDENT_TIME", "COLLECTED_TIME"));
            invTableJoinForSelectQuery(request, selectQuery, ruleId, alertType, errorCode, model, osVersion, totalRam,
                    derivedTable);
            selectQuery.addSelectColumn(new Column("derived_table", "RULE_ID"));
            final SortColumn sortColumn = new SortColumn(new Column("derived_table", "RESOURCE_ID"), true);
            selectQuery.addSortColumn(sortColumn);
            // Applies EICommonUtil.resourceLiveStatusJoin to the finished query and keeps whatever
            // it returns as the result.
            selectQuery = EICommonUtil.resourceLiveStatusJoin(selectQuery);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred While Constructing SelectQuery For Value Based Alert ", e);
        } 
        return selectQuery;
    }

    /**
     * Joins Resource, Computer and InvComputer onto the derived table by resource id, adds device
     * name, OS name, OS version and model columns, and sets the optional request filters as the
     * outer query's criteria.
     */
    private void invTableJoinForSelectQuery(HttpServletRequest request, SelectQuery selectQuery, Long ruleId, int alertType, String errorCode, String model, String osVersionInReq, String totalRam, DerivedTable derivedTable) {
        try {
            Column resourceName = new Column("Resource", "NAME");
            resourceName.setColumnAlias("DEVICE_NAME");
            Column osName = new Column("Computer", "OS_NAME");
            osName.setColumnAlias("OS_NAME");
            Column osVersion = new Column("Computer", "OS_VERSION");
            osVersion.setColumnAlias("OS_VERSION");
            Column computerModel = new Column("InvComputer", "MODEL");
            computerModel.setColumnAlias("MODEL");
            // Resource is joined with a different join-type code from the Computer and InvComputer
            // joins that follow.
            Join resourcerTableJoin = new Join(derivedTable, Table.getTable("Resource"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            selectQuery.addJoin(resourcerTableJoin);
            // Starts empty so setCriteria can accumulate only the filters present in the request;
            // with none present the query criteria are set to null.
            Criteria criteria =null;
            if (osVersionInReq != null) {
                criteria = setCriteria(criteria, new Criteria(new Column("Computer", "OS_VERSION"), osVersionInReq, 0));
            }
            selectQuery.addJoin(new Join(derivedTable, Table.getTable("Computer"), 
            new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            if (model != null) {
                criteria = setCriteria(criteria, new Criteria(new Column("InvComputer", "MODEL"), model, 0));
            }
            if (totalRam != null) {
                criteria = setCriteria(criteria, new Criteria(new Column("InvComputer", "TOTAL_RAM_MEMORY_GB"), totalRam, 0));
            }
            // InvComputer is keyed by COMPUTER_ID, which is matched against the derived table's
            // RESOURCE_ID.
            selectQuery.addJoin(new Join(derivedTable, Table.getTable("InvComputer"), 
            new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 1));
            selectQuery = EICommonUtil.resourceLiveStatusJoin(selectQuery);
            selectQuery.addSelectColumn(resourceName);
            selectQuery.addSelectColumn(osName);
            selectQuery.addSelectColumn(osVersion);
            selectQuery.addSelectColumn(computerModel);
            EICommonUtil.addResourceStatusColumn(selectQuery);
            // Setting the criteria here fixes the query's WHERE clause to the request filters
            // gathered above.
            selectQuery.setCriteria(criteria);
            EICommonUtil.getInstance();
            // Remote office or custom group filtering is applied against the derived_table alias,
            // so it relies on that alias being the query's base table.
            selectQuery = EICommonUtil.getRemoteOfficeOrCgFilter(request, selectQuery, "derived_table");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred While Constructing Inventory Table Join For Select Query ", e);
        } 
    }

    /**
     * Accumulates criteria with AND, treating null as empty: a first call with null returns
     * newCriteria itself, and each later call ANDs the new criterion onto the running result.
     */
    public static Criteria setCriteria(Criteria criteria, Criteria newCriteria) {
        try {
            if (criteria != null) {
                criteria = criteria.and(newCriteria);
            } else {
                criteria = newCriteria;
            } 
        } catch (Exception e) {
            // If the AND throws, the criteria passed in are returned unchanged, so the new filter
            // is dropped after logging.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred setting criteria for select query ", e);
        } 
        return criteria;
    }
}
