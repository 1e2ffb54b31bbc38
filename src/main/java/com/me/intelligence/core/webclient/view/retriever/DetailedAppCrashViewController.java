/*
 * Builds the query behind a per-device application crash view for one insight. It reads the
 * insight's computed parameters to find the application executable id. It then groups that
 * executable's crash events from the day before the last insight generation time by device and
 * executable version, and joins those totals onto the view's base query. The helper method turns a
 * file version string into a version id for one of the optional filters. Failures are logged
 * rather than thrown, so the caller gets whatever query had been built when the error occurred.
 */
package com.me.intelligence.core.webclient.view.retriever;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DetailedAppCrashViewController extends DMViewRetrieverAction {

	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	/**
	 * Extends the view's base select query with the per-device app crash
	 * details of the requested insight.
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
		// Starts from the base query the framework builds for the view. Every later change is made
		// to this object, or to the one the filter helper returns, and that is what the method
		// returns.
		SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);

		try {

			final HttpServletRequest request = viewContext.getRequest();
			// Each request parameter passes through the SQL encoder before it is used in a
			// criteria. Further down, a null value here means the matching filter is left out.
			final String insightId = DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
			final String appVersionId = DMIAMEncoder.encodeSQL(request.getParameter("appVersion"));
			final String errorCode = DMIAMEncoder.encodeSQL(request.getParameter("errorCode"));
			final String osVersion = DMIAMEncoder.encodeSQL(request.getParameter("osVersion"));
			final String appVersionExeId = DMIAMEncoder.encodeSQL(request.getParameter("appExeVersion"));

			// Reads the insight's computed parameter values, pairing each mapped parameter name
			// with its value through the INSIGHT_PARAM_ID join.
			final SelectQuery insightParamQuery = new SelectQueryImpl(Table.getTable("InsightParam"));
			insightParamQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
			insightParamQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));

			final Join join = new Join("InsightParam", "InsightParamComputed", new String [] {"INSIGHT_PARAM_ID"}, new String [] {"INSIGHT_PARAM_ID"}, 2);
			insightParamQuery.addJoin(join);
			Criteria criteria = new Criteria(new Column("InsightParam","INSIGHT_ID"),insightId, QueryConstants.EQUAL);
			insightParamQuery.setCriteria(criteria);
			final DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(insightParamQuery);
			String applicationExeId = null;
			// Only the "application_exe_id" entry is kept. If several rows carry it, the last one
			// read wins. If none does, applicationExeId stays null and is used as null in the
			// event filter below.
			while(dmDataSetWrapper.next()){
				final String paramKey = String.valueOf(dmDataSetWrapper.getValue("MAPPED_PARAM"));
				if(paramKey.equals("application_exe_id")){
					applicationExeId =  String.valueOf(dmDataSetWrapper.getValue("PARAM_VALUE"));
				}      
			}

			// get the last incident generated time from the EI params
			String lastIncidentGeneratedTimeStr = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
			// The insight-specific generation time is preferred. The generic
			// "lastIncidentGeneratedTime" parameter is read only when it is absent. The value is
			// parsed as a millisecond count, matching COLLECTED_TIME.
			Long lastIncidentGeneratedTime = 0L;
			if(lastIncidentGeneratedTimeStr != null)
			{
				lastIncidentGeneratedTime = Long.parseLong(lastIncidentGeneratedTimeStr);
			}
			else
			{
				lastIncidentGeneratedTimeStr = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
				lastIncidentGeneratedTime = Long.parseLong(lastIncidentGeneratedTimeStr);
			}
			//Removing existing select column
			
			selectQuery.removeSelectColumn(0);
			
			// Subquery APPCRASH yields one row per device and executable version: the number of
			// crash events, plus the earliest and latest collection time. The aliases set here are
			// the names the outer query reads from the derived table.
			final SelectQuery appCrashSubQuery = new SelectQueryImpl(Table.getTable("AppEvent"));
			appCrashSubQuery.addSelectColumn(new Column("AppEvent", "RESOURCE_ID"));
			final Column countOfEvent = new Column("AppEvent", "APPLICATION_EXE_VERSION_ID").count();
			countOfEvent.setColumnAlias("COUNTOFEVENT");
			final Column firstOccurrence = new Column("AppEvent", "COLLECTED_TIME").minimum();
			firstOccurrence.setColumnAlias("FIRST_OCCURRENCE");
			final Column lastOccurrence = new Column("AppEvent", "COLLECTED_TIME").maximum();
			lastOccurrence.setColumnAlias("LASTOCCURRENCE");
			appCrashSubQuery.addSelectColumn(countOfEvent);
			appCrashSubQuery.addSelectColumn(firstOccurrence);
			appCrashSubQuery.addSelectColumn(lastOccurrence);
			appCrashSubQuery.addSelectColumn(new Column("AppEvent", "APPLICATION_EXE_VERSION_ID"));
			// Both bounds are inclusive. With a generation time T, events collected from T minus
			// one day up to and including T are counted, so the totals cover the day ending at the
			// insight's generation.
			final Criteria startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),lastIncidentGeneratedTime - EIConstants.ONE_DAY_IN_MILLIS, QueryConstants.GREATER_EQUAL);
			final Criteria endTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),lastIncidentGeneratedTime, QueryConstants.LESS_EQUAL);
			final Criteria applicationExeCeiteria = new Criteria(new Column("AppEvent", "APPLICATION_EXE_ID"),applicationExeId, QueryConstants.EQUAL);
			Criteria applicationVersionCriteria = null;
			// A version of "ALL", in any letter case, counts every version of the executable.
			if(appVersionId != null && (!appVersionId.equalsIgnoreCase("ALL"))){
				applicationVersionCriteria = new Criteria(new Column("AppEvent", "APPLICATION_EXE_VERSION_ID"),appVersionId, QueryConstants.EQUAL);
			}
			// All filters are joined with AND, so each optional filter added below only narrows
			// this time-and-executable set.
			Criteria overAllCriteria = startTimeCriteria.and(endTimeCriteria.and(applicationExeCeiteria));
			if(applicationVersionCriteria != null)
				overAllCriteria = overAllCriteria.and(applicationVersionCriteria);

			final List<Column> groupByColumnList=new ArrayList<>();
			groupByColumnList.add(new Column("AppEvent", "RESOURCE_ID"));
			groupByColumnList.add(new Column("AppEvent", "APPLICATION_EXE_VERSION_ID"));

			if(errorCode != null){
				overAllCriteria = overAllCriteria.and(new Criteria(new Column("AppEvent", "ERROR_CODE"), errorCode, QueryConstants.EQUAL));
			}

			// The OS version lives on the Computer table, so that join is added to the subquery
			// only when this filter is requested.
			if(osVersion != null){
				appCrashSubQuery.addJoin(new Join("AppEvent", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
				overAllCriteria= overAllCriteria.and(new Criteria(new Column("Computer", "OS_VERSION"), osVersion, QueryConstants.EQUAL));
			}
			// appExeVersion carries a file version string, which is translated to a version id
			// first. When the lookup finds nothing or fails, the helper returns 0 and that value
			// is used as the id.
			if(appVersionExeId != null){
				overAllCriteria = overAllCriteria.and(new Criteria(new Column("AppEvent", "APPLICATION_EXE_VERSION_ID"), getApplicationVersionId(appVersionExeId, applicationExeId), QueryConstants.EQUAL));
			}

			appCrashSubQuery.setCriteria(overAllCriteria);
			final GroupByClause groupBy=new GroupByClause(groupByColumnList);
			appCrashSubQuery.setGroupByClause(groupBy);
			// The name APPCRASH must match the table name used in the joins, criteria and select
			// columns that follow.
			final DerivedTable appCrashTable=new DerivedTable("APPCRASH", appCrashSubQuery);
			// Links EIManagedResource to ManagedComputer on resource id, combined with the managed
			// criteria from ResourceUtil. Only devices that criteria accepts stay in the result.
			final Criteria managedResourceCriteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
			final Criteria managedComputerCriteria = ResourceUtil.getDCManagedCriteria();
			final Join managedComputerJoin = new Join("EIManagedResource", "ManagedComputer", managedComputerCriteria.and(managedResourceCriteria), Join.INNER_JOIN);
			// APPCRASH attaches to EIManagedResource by RESOURCE_ID. The version mapping supplies
			// FILE_VERSION, and InvComputer, matched on COMPUTER_ID, supplies MODEL.
			final Join eimanagedResourceJoin = new Join(Table.getTable("EIManagedResource"), appCrashTable , new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
			final Join invComputerTableJoin = new Join(appCrashTable, Table.getTable("InvComputer") , new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 1);
			final Join eiapplicationExeVerisonTable = new Join(appCrashTable, Table.getTable("EIApplicationExeToVersionMapping") , new String[]{"APPLICATION_EXE_VERSION_ID"}, new String[]{"APPLICATION_EXE_VERSION_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(eimanagedResourceJoin);
			selectQuery.addJoin(eiapplicationExeVerisonTable);
			selectQuery.addJoin(managedComputerJoin);
			selectQuery.addJoin(invComputerTableJoin);
			final Criteria resourceIdCriteria = new Criteria(new Column("APPCRASH", "RESOURCE_ID"), new Column("EIManagedResource", "RESOURCE_ID"), QueryConstants.EQUAL);
			final Criteria enableCriteria = ResourceUtil.getIntelligenceManagedCriteria();
			final Criteria queryCriteria = resourceIdCriteria.and(enableCriteria);

			// The request and criteria go to the common filter helper. The query it returns
			// replaces the local one, and the select columns are added to that returned query.
			selectQuery = EICommonUtil.getInstance().getFilterSelectQuery(request, selectQuery, queryCriteria);

			// The aggregate aliases from APPCRASH are exposed under the view's column names
			// COUNT_OF_EVENTS, FIRST_OCCURRED_DATE and LAST_OCCURRED_DATE.
			selectQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
			selectQuery.addSelectColumn(new Column("EIApplicationExeToVersionMapping", "FILE_VERSION"));
			selectQuery.addSelectColumn(new Column("APPCRASH", "COUNTOFEVENT", "COUNT_OF_EVENTS"));
			selectQuery.addSelectColumn(new Column("APPCRASH", "FIRST_OCCURRENCE", "FIRST_OCCURRED_DATE"));
			selectQuery.addSelectColumn(new Column("APPCRASH", "LASTOCCURRENCE", "LAST_OCCURRED_DATE"));
			selectQuery.addSelectColumn(new Column("Computer", "OS_NAME"));
			selectQuery.addSelectColumn(new Column("Computer", "OS_VERSION"));
			selectQuery.addSelectColumn(new Column("InvComputer", "MODEL"));
			selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("EIManagedResource", "STATUS"));

			EA_LOGGER.log(Level.INFO, "SelectQuery formed in DetailedAppCrashViewController");

		} catch (final Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while retrieving detailed App Crash Insights ", e);
		}
		return selectQuery;

	}

	/**
	 * Finds the version id whose FILE_VERSION equals the given string and that has events for the
	 * executable collected within one day before the current clock time, not the insight time.
	 * Grouping gives one row per version id; if several match, the last row read is returned.
	 * Returns 0 when nothing matches or when the query fails, because the error is logged and not
	 * rethrown.
	 */
	public Long getApplicationVersionId(final String appVersionId, final String applicationExeId){
		Long applicationVersionId = 0L;
		try{
			final SelectQuery applicationExeVersionSelectQuery = new SelectQueryImpl(Table.getTable("EIApplicationExeToVersionMapping"));

			applicationExeVersionSelectQuery.addSelectColumn(new Column("EIApplicationExeToVersionMapping", "FILE_VERSION"));
			applicationExeVersionSelectQuery.addSelectColumn(new Column("EIApplicationExeToVersionMapping", "APPLICATION_EXE_VERSION_ID"));
			final Criteria applicationIdCriteria = new Criteria(new Column("EIApplicationExeToVersionMapping", "FILE_VERSION"),appVersionId, QueryConstants.EQUAL);
			final Criteria applicationExeIdCriteria = new Criteria(new Column("AppEvent", "APPLICATION_EXE_ID"),applicationExeId, QueryConstants.EQUAL);
			final Join appeventTableJoin = new Join("EIApplicationExeToVersionMapping", "AppEvent", new String[]{"APPLICATION_EXE_VERSION_ID"}, new String[]{"APPLICATION_EXE_VERSION_ID"}, Join.INNER_JOIN);
			applicationExeVersionSelectQuery.addJoin(appeventTableJoin);
			final Criteria durationCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), System.currentTimeMillis() - EIConstants.ONE_DAY_IN_MILLIS, QueryConstants.GREATER_EQUAL);
			applicationExeVersionSelectQuery.setCriteria(applicationIdCriteria.and(durationCriteria).and(applicationExeIdCriteria));

			final ArrayList groupByColumnList=new ArrayList();
			groupByColumnList.add(new Column("EIApplicationExeToVersionMapping", "FILE_VERSION"));
			groupByColumnList.add(new Column("EIApplicationExeToVersionMapping", "APPLICATION_EXE_VERSION_ID"));
			final GroupByClause groupBy=new GroupByClause(groupByColumnList);
			applicationExeVersionSelectQuery.setGroupByClause(groupBy);

			final DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(applicationExeVersionSelectQuery);
			while(dmDataSetWrapper.next()){
				applicationVersionId =  Long.parseLong(String.valueOf(dmDataSetWrapper.getValue("APPLICATION_EXE_VERSION_ID")));
			}

		}catch(final Exception e){
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting application version id ", e);
		}
		return applicationVersionId;
	}
}
