/*
 * Narrows the memory-usage view to one resource's usage incidents within a time window ending at
 * the last score time, and attaches each incident's top applications as a JSON array. setCriteria
 * reads the threshold rule and works out the window. It then builds a grouped subquery over
 * EIMemoryUsageEXE, joins it as a derived table on resource and incident time, and sets the outer
 * criteria before calling the parent's setCriteria. Any exception is logged, and the parent call
 * is then skipped.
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
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.RuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MemoryUsageViewController extends DMViewRetrieverAction {
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {

			HttpServletRequest request = viewCtx.getRequest(); 
			String resourceId = DMIAMEncoder.encodeSQL(request.getParameter("resourceId")) ; 
			// The rule pattern must supply percent, plus either minute or minutes, with minute
			// preferred when both exist; a missing or non-numeric value makes parseInt throw, so
			// setCriteria ends in the catch.
			HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.memory-usage.pattern");
			int memoryUsagePercentage = Integer.parseInt((String)paramMap.get("percent"));  
			int memoryUsageDuration = paramMap.containsKey("minute") ? Integer.parseInt((String)paramMap.get("minute")) : Integer.parseInt((String)paramMap.get("minutes"));

			// fetching incident for last day
			String lastScoreGeneratedTimeStr = EICommonUtil
					.getEIParamValue("SCORE_LAST_GENERATED_TIME");
			Long lastScoreGeneratedTime = 0L;
			// If neither SCORE_LAST_GENERATED_TIME nor lastIncidentGeneratedTime is set, parseLong
			// receives null and throws, so no criteria are applied.
			if (lastScoreGeneratedTimeStr != null) {
				lastScoreGeneratedTime = Long.parseLong(lastScoreGeneratedTimeStr);

			} else { // no score generated yet, fall back to the last incident time

				lastScoreGeneratedTime = Long
						.parseLong(EICommonUtil.getEIParamValue("lastIncidentGeneratedTime"));
			}
			// For a last score time T, the window runs from T minus EIConstants.ONE_DAY_IN_MILLIS
			// up to T, with comparator 4 used on the start and 7 on the end.
			Long startTime = lastScoreGeneratedTime - EIConstants.ONE_DAY_IN_MILLIS;

			// fetching incidence for devices based on last generated time
			Long endTime = lastScoreGeneratedTime;



			Criteria resourceIdCriteria =  new Criteria(Column.getColumn("EIMemoryUsage", "RESOURCE_ID"),resourceId, 0);
			//inner query starts from here

			String functionName = "COL_TO_JSONB_ARR";
			String derivedTableAlias = "TopAppEventsQuery" ;  
			String columnName =  "TOP_APP_EVENTS" ;
			// The alias carries its own double quotes, and the outer column built after the join
			// reuses this exact string, so the two must stay identical.
			String columnNameAlias="\"TOP_APP_EVENTS\"" ;

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EIMemoryUsageEXE"));


			Column exeName = new Column("EIMemoryUsageEXE", "EXE_NAME");
			Column usagePercentage = new Column("EIMemoryUsageEXE", "EXE_USAGE_PERCENTAGE");

			Column exeUsageJson = Column.createFunction(functionName,  new Object[]{exeName, usagePercentage} );
			exeUsageJson.setColumnName(columnName);
			exeUsageJson.setColumnAlias(columnNameAlias);
			exeUsageJson.setType(1);

			Column resourceIdColumn = new Column("EIMemoryUsageEXE", "RESOURCE_ID");
			Column incidentTimeColumn = new Column("EIMemoryUsageEXE", "INCIDENT_TIME");
			subQuery.addSelectColumn(resourceIdColumn);
			subQuery.addSelectColumn(incidentTimeColumn); 

			subQuery.addSelectColumn(exeUsageJson);


			Criteria startTimeCriteria =  new Criteria(Column.getColumn("EIMemoryUsageEXE", "INCIDENT_TIME"),startTime, 4);
			Criteria endTimeCriteria = new Criteria(Column.getColumn("EIMemoryUsageEXE", "INCIDENT_TIME"),endTime, 7);
			// The subquery repeats the window and resource filters, so only incidents that match
			// are aggregated before the join.
			Criteria subQueryResourceIdCriteria =  new Criteria(Column.getColumn("EIMemoryUsageEXE", "RESOURCE_ID"),resourceId, 0);

			subQuery.setCriteria(startTimeCriteria.and(endTimeCriteria).and(subQueryResourceIdCriteria));    


			// Grouping by resource and incident time gives COL_TO_JSONB_ARR one value per
			// incident, so the join on those same two columns matches at most one subquery row for
			// each usage row.
			List groupByColumnList =  new ArrayList();
			groupByColumnList.add(resourceIdColumn);
			groupByColumnList.add(incidentTimeColumn); 
			GroupByClause groupBy = new GroupByClause(groupByColumnList);
			subQuery.setGroupByClause(groupBy); 

			DerivedTable derivedTable = new DerivedTable(derivedTableAlias , subQuery);

			selectQuery.addJoin(new Join(Table.getTable("EIMemoryUsage"),derivedTable ,new String[] {"RESOURCE_ID","INCIDENT_TIME" }, new String[] {"RESOURCE_ID","INCIDENT_TIME"}, 1));
			Column topAppsColumn = new Column(derivedTableAlias, columnNameAlias);  
			selectQuery.addSelectColumn(topAppsColumn);

			startTimeCriteria =  new Criteria(Column.getColumn("EIMemoryUsage", "INCIDENT_TIME"),startTime, 4);
			endTimeCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "INCIDENT_TIME"),endTime, 7);
			Criteria memoryUsagePercentCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "USAGE_PERCENTAGE"), memoryUsagePercentage, 4);
			Criteria memoryUsageDurationCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "DURATION"), memoryUsageDuration, 4);


			// The outer query keeps this resource's usage rows inside the window whose DURATION
			// and USAGE_PERCENTAGE both pass comparator 4 against the rule's minute and percent
			// values.
			selectQuery.setCriteria(startTimeCriteria.and(endTimeCriteria).and(resourceIdCriteria).and(memoryUsageDurationCriteria.and(memoryUsagePercentCriteria))); 

			// The parent call comes after the custom criteria are in place, so it works on a query
			// that already carries them.
			super.setCriteria(selectQuery, viewCtx); 


		}
		catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while setting criteria for memory usage view: ", e);
		}
	}
}
