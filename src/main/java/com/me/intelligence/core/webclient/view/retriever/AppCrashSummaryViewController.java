/*
 * Adds per-version crash figures for one insight to the app crash summary view's base query. It
 * reads the insight's mapped parameters to find the application exe id. It then builds a grouped
 * AppEvent subquery that counts events and distinct devices per exe version over the day before
 * the last insight generation time. The subquery is joined into the base query as the derived
 * table APPCRASH, and its counts become select columns.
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

public class AppCrashSummaryViewController extends DMViewRetrieverAction {

    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    
    /**
     * Starts from the query the superclass builds and caches, then adds to it. Any exception in
     * the try is logged, and the base query is returned with whatever was added before the
     * failure.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);
        try {
            final HttpServletRequest request = viewContext.getRequest();
            // The insightId parameter passes through DMIAMEncoder.encodeSQL before it becomes the
            // match value for InsightParam.INSIGHT_ID.
            String insightId = DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
            SelectQuery insightParamQuery = new SelectQueryImpl(Table.getTable("InsightParam"));
            insightParamQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
            insightParamQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));

            // Joining on INSIGHT_PARAM_ID pairs each mapped parameter name with its computed
            // value.
            Join join = new Join("InsightParam", "InsightParamComputed", new String[] {"INSIGHT_PARAM_ID"}, new String[] {"INSIGHT_PARAM_ID"}, 2);
            insightParamQuery.addJoin(join);

            Criteria criteria = new Criteria(new Column("InsightParam", "INSIGHT_ID"), insightId, 0);

            insightParamQuery.setCriteria(criteria);
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(insightParamQuery);
            // Stays null when no row is mapped as application_exe_id; if several rows are, the
            // last one read wins.
            String applicationExeId = null;
            while(dmDataSetWrapper.next()){
                String paramKey = String.valueOf(dmDataSetWrapper.getValue("MAPPED_PARAM"));
                if (paramKey.equals("application_exe_id")) {
                    applicationExeId = String.valueOf(dmDataSetWrapper.getValue("PARAM_VALUE"));
                }
            }
            // The window end prefers INSIGHT_LAST_GENERATED_TIME and falls back to
            // lastIncidentGeneratedTime. If the fallback is also missing or not numeric,
            // Long.parseLong throws and the base query is returned.
            String lastIncidentGeneratedTimeStr = com.me.intelligence.core.utils.EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME") ;
            Long lastIncidentGeneratedTime = 0l;
            if(lastIncidentGeneratedTimeStr != null){
                lastIncidentGeneratedTime = Long.parseLong(lastIncidentGeneratedTimeStr) ;
            }else{
                lastIncidentGeneratedTime = Long.parseLong(com.me.intelligence.core.utils.EICommonUtil.getEIParamValue("lastIncidentGeneratedTime")) ;
            }
            // The subquery gives one row per APPLICATION_EXE_VERSION_ID. For example, three crash
            // events from two devices on one version give COUNTOFEVENT 3 and
            // NO_OF_AFFECTED_RESOURCE 2, because the device count is distinct.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AppEvent"));
            subQuery.addSelectColumn(new Column("AppEvent", "APPLICATION_EXE_VERSION_ID"));
            Column countOfResources = new Column("AppEvent", "RESOURCE_ID").distinct().count();
            countOfResources.setColumnAlias("NO_OF_AFFECTED_RESOURCE");
            subQuery.addSelectColumn(countOfResources);
            Column countOfEvents = new Column("AppEvent", "APPLICATION_EXE_VERSION_ID").count();
            countOfEvents.setColumnAlias("COUNTOFEVENT");
            subQuery.addSelectColumn(countOfEvents);
            Criteria resourceIdCriteria = new Criteria(new Column("AppEvent", "RESOURCE_ID"), new Column("EIManagedResource", "RESOURCE_ID"), 0);
            Criteria enableCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria managedResourceCriteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), 0);
            Criteria managedComputerCriteria = ResourceUtil.getDCManagedCriteria();
            // Both joins carry ResourceUtil criteria, so events are counted only for resources
            // that pass the intelligence-managed and DC-managed checks.
            Join eimangedResourceJoin = new Join("AppEvent", "EIManagedResource", resourceIdCriteria.and(enableCriteria), 2);
            subQuery.addJoin(eimangedResourceJoin);
            Join managedComputerJoin = new Join("EIManagedResource", "ManagedComputer", managedComputerCriteria.and(managedResourceCriteria), 2);
            subQuery.addJoin(managedComputerJoin);
            Criteria applicationExeCriteria = new Criteria(new Column("AppEvent", "APPLICATION_EXE_ID"), applicationExeId, 0);
            // A last generation time T gives a window from T minus EIConstants.ONE_DAY_IN_MILLIS
            // up to T.
            Criteria startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),(lastIncidentGeneratedTime - EIConstants.ONE_DAY_IN_MILLIS), 4 );
            Criteria endTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),lastIncidentGeneratedTime , 6);
            Criteria queryCriteria = applicationExeCriteria.and(startTimeCriteria.and(endTimeCriteria));

            List groupByColumnList = new ArrayList();
            groupByColumnList.add(new Column("AppEvent", "APPLICATION_EXE_VERSION_ID"));
            GroupByClause groupBy = new GroupByClause(groupByColumnList);
            subQuery.setGroupByClause(groupBy);
            // The returned query replaces subQuery, so the derived table is built from whatever
            // getFilterSelectQuery makes of the request and these criteria.
            subQuery = EICommonUtil.getInstance().getFilterSelectQuery(request, subQuery, queryCriteria);
            DerivedTable derivedTable = new DerivedTable("APPCRASH", subQuery);
            // The join starts from EIApplicationExeToVersionMapping on APPLICATION_EXE_VERSION_ID,
            // so it attaches to that table in the base query.
            Join derivedTableJoin = new Join(Table.getTable("EIApplicationExeToVersionMapping"), derivedTable, new String[]{"APPLICATION_EXE_VERSION_ID"}, new String[]{"APPLICATION_EXE_VERSION_ID"}, 2);
            selectQuery.addJoin(derivedTableJoin);
            selectQuery.addSelectColumn(new Column("APPCRASH", "COUNTOFEVENT", "NO_OF_CRASHES"));
            selectQuery.addSelectColumn(new Column("APPCRASH", "NO_OF_AFFECTED_RESOURCE", "AFFECTED_DEVICES"));
            selectQuery.addSelectColumn(new Column("APPCRASH", "APPLICATION_EXE_VERSION_ID"));
            EA_LOGGER.log(Level.INFO, "SelectQuery formed in AppCrashSummaryViewController");
        } catch (Exception e) {
           EXCEPTION_LOGGER.log(Level.SEVERE , "Exception while retrieving detailed App Crash Summary Insights ", e);
        }
        return selectQuery;
    }

}
