/*
 * Restricts the CPU usage view to one device's high-usage incidents in the day before the last
 * score generation time, and adds each incident's top applications. A subquery over EICpuUsageEXE,
 * grouped by resource and incident time, uses COL_TO_JSONB_ARR to fold each incident's exe names
 * and usage percentages into one TOP_APP_EVENTS column. That subquery is joined to EICpuUsage on
 * both columns, and rule parameters supply the usage and duration thresholds.
 */
package com.me.intelligence.core.webclient.view.retriever;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.utils.RuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CPUUsageViewController extends DMViewRetrieverAction {

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    /**
     * Every step is inside the try, so super.setCriteria runs only when all of them succeed. An
     * exception is logged, and the query keeps whatever was added before it.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) {
    	try{
    		HttpServletRequest request = viewCtx.getRequest() ;
    		String resourceId=DMIAMEncoder.encodeSQL(request.getParameter("resourceId"));
    		String lastScoreGeneratedTimeStr = com.me.intelligence.core.utils.EICommonUtil.getEIParamValue("SCORE_LAST_GENERATED_TIME") ;
    		Long lastScoreGeneratedTime = 0l;
    		if(lastScoreGeneratedTimeStr != null){
    			lastScoreGeneratedTime = Long.parseLong(lastScoreGeneratedTimeStr) ;
    		}else{
    			lastScoreGeneratedTime = Long.parseLong(com.me.intelligence.core.utils.EICommonUtil.getEIParamValue("lastIncidentGeneratedTime")) ;
    		}
    		Long startTime = lastScoreGeneratedTime - EIConstants.ONE_DAY_IN_MILLIS ;
    		Long endTime = lastScoreGeneratedTime;
    		
    		Criteria resourceIdCriteria = new Criteria(Column.getColumn("EICpuUsage", "RESOURCE_ID"), resourceId,0);
    		// The rule values are strings. percent is required, and the duration comes from minute
    		// if that key exists, otherwise from minutes. For example, percent "80" with minute
    		// "5" gives thresholds 80 and 5.
    		HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.cpu-usage.pattern");
    		int cpuUsagePercentage = Integer.parseInt((String)paramMap.get("percent"));
    		int cpuUsageDuration = paramMap.containsKey("minute") ? Integer.parseInt((String)paramMap.get("minute")) : Integer.parseInt((String)paramMap.get("minutes"));


    		String functionName = "COL_TO_JSONB_ARR";
            String derivedTableAlias = "TopAppEventsQuery";
            String columnName = "TOP_APP_EVENTS";

            // The alias includes the double quotes, and the outer query refers to the
            // derived-table column by this same quoted string.
            String columnNameAlias = "\"TOP_APP_EVENTS\"";

            Column exeName = new Column("EICpuUsageEXE", "EXE_NAME");

            Column usagePercentage = new Column("EICpuUsageEXE", "EXE_USAGE_PERCENTAGE");

            Column exeUsageJson = Column.createFunction(functionName, exeName, usagePercentage);

            exeUsageJson.setColumnName(columnName);

            exeUsageJson.setColumnAlias(columnNameAlias);

            exeUsageJson.setType(1);

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EICpuUsageEXE"));

            Column resourceIdColumn = new Column("EICpuUsageEXE", "RESOURCE_ID");
            Column incidentTimeColumn = new Column("EICpuUsageEXE", "INCIDENT_TIME");

            subQuery.addSelectColumn(resourceIdColumn);
            subQuery.addSelectColumn(incidentTimeColumn);
            subQuery.addSelectColumn(exeUsageJson);

            // The subquery has its own resource and time limits, so it aggregates only EXE rows
            // for incidents the outer query can return.
            Criteria subQueryResourceIdCriteria = new Criteria(Column.getColumn("EICpuUsageEXE", "RESOURCE_ID"), resourceId,0);
            Criteria startTimeCriteria = new Criteria(Column.getColumn("EICpuUsageEXE", "INCIDENT_TIME"), startTime,4);
            Criteria endTimeCriteria = new Criteria(Column.getColumn("EICpuUsageEXE", "INCIDENT_TIME"), endTime,7);

            subQuery.setCriteria(startTimeCriteria.and(endTimeCriteria).and(subQueryResourceIdCriteria));

            List groupByColumnList = new ArrayList();
            groupByColumnList.add(resourceIdColumn);
            groupByColumnList.add(incidentTimeColumn);
            GroupByClause groupBy = new GroupByClause(groupByColumnList);
            subQuery.setGroupByClause(groupBy);

            DerivedTable derivedTable = new DerivedTable(derivedTableAlias, subQuery);

            // Matching on both RESOURCE_ID and INCIDENT_TIME gives each EICpuUsage incident the
            // top-app list built for that same incident.
            selectQuery.addJoin(new Join(Table.getTable("EICpuUsage"), derivedTable, new String[]{"RESOURCE_ID","INCIDENT_TIME"}, new String[]{"RESOURCE_ID","INCIDENT_TIME"}, 1));

            Column topAppsColumn = new Column(derivedTableAlias, columnNameAlias);

            selectQuery.addSelectColumn(topAppsColumn);
            // The time criteria are rebuilt on EICpuUsage columns, because the earlier ones refer
            // to EICpuUsageEXE and belong to the subquery.
            startTimeCriteria = new Criteria(Column.getColumn("EICpuUsage", "INCIDENT_TIME"), startTime,4);
            endTimeCriteria = new Criteria(Column.getColumn("EICpuUsage", "INCIDENT_TIME"), endTime,7);

            // Usage percentage and duration are compared with the rule thresholds, and all five
            // criteria are combined with and.
            Criteria cpuUsagePercentCriteria = new Criteria(Column.getColumn("EICpuUsage", "USAGE_PERCENTAGE"), cpuUsagePercentage,4);
            Criteria cpuUsageDurationCriteria = new Criteria(Column.getColumn("EICpuUsage", "DURATION"), cpuUsageDuration,4);
            selectQuery.setCriteria(startTimeCriteria.and(endTimeCriteria).and(resourceIdCriteria).and(cpuUsageDurationCriteria).and(cpuUsagePercentCriteria));
            super.setCriteria(selectQuery,viewCtx);
        }catch(Exception e){
        	EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while setting criteria for cpu usage view: ",e);
        }
    }
}
