/*
 * Builds the query behind a detailed CPU-usage table. It reads the usage-percent and duration
 * thresholds stored for the insight. Matching EICpuUsage incidents are aggregated per device into
 * a derived IncidentTable holding the count, peak usage, and first and last incident time. When an
 * executable name is given, only incidents that share a time with that executable are counted. The
 * aggregate is joined to managed resources and to the device, OS and model tables, and rows are
 * sorted by incident count. The managed-status criterion and an optional model criterion are
 * passed, together with the request, to EICommonUtil.getFilterSelectQuery.
 */
package com.me.intelligence.core.webclient.view.retriever.detailed_insights;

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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DetailedCPUUsageViewController extends DMViewRetrieverAction
{
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        // Created before the try. A failure is logged and thrown on, so a query that was only
        // partly built is never returned.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
        try
        {
            HttpServletRequest request = viewCtx.getRequest();
            String insightId = DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
            String deviceModel = DMIAMEncoder.encodeSQL(request.getParameter("model"));
            String exeName = DMIAMEncoder.encodeSQL(request.getParameter("exeName"));
            SelectQuery paramQuery = EICommonUtil.getInsightParamValueQuery(insightId);
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(paramQuery);
            // Both thresholds default to 0 when their parameter rows are missing. When a parameter
            // appears more than once, the last row read wins.
            int cpuUsagePercent = 0;
            int cpuDuration = 0;
            while (dataSetWrapper.next())
            {
                // PARAM_VALUE is parsed for every row before its name is checked. Any non-numeric
                // value, even for a parameter this view ignores, therefore throws and reaches the
                // caller.
                int value = Integer.parseInt((String) dataSetWrapper.getValue("PARAM_VALUE"));
                if (dataSetWrapper.getValue("MAPPED_PARAM").toString().equals("cpu_usage_percent"))
                {
                    cpuUsagePercent = value;
                }
                if (dataSetWrapper.getValue("MAPPED_PARAM").toString().equals("cpu_usage_duration"))
                {
                    cpuDuration = value;
                }
            }
            // The inner query gives one row per device. For example, three qualifying incidents
            // with usage 70, 95 and 80 give RESOURCE_COUNT 3 and MAX_CPU_USAGE 95.
            SelectQuery incidentQuery = new SelectQueryImpl(Table.getTable("EICpuUsage"));
            Column resourceCountCol = new Column("EICpuUsage", "RESOURCE_ID").count();
            resourceCountCol.setColumnAlias("RESOURCE_COUNT");
            Column maxCPUUsage = new Column("EICpuUsage", "USAGE_PERCENTAGE").maximum();
            maxCPUUsage.setColumnAlias("MAX_CPU_USAGE");
            Column minIncidentTime = new Column("EICpuUsage", "INCIDENT_TIME").minimum();
            minIncidentTime.setColumnAlias("MIN_INCIDENT_TIME");
            Column maxIncidentTime = new Column("EICpuUsage", "INCIDENT_TIME").maximum();
            maxIncidentTime.setColumnAlias("MAX_INCIDENT_TIME");
            incidentQuery.addSelectColumn(resourceCountCol);
            incidentQuery.addSelectColumn(new Column("EICpuUsage", "RESOURCE_ID"));
            incidentQuery.addSelectColumn(maxCPUUsage);
            incidentQuery.addSelectColumn(minIncidentTime);
            incidentQuery.addSelectColumn(maxIncidentTime);
            Criteria cpuUsageCriteria = new Criteria(new Column("EICpuUsage", "USAGE_PERCENTAGE"), cpuUsagePercent, 4);
            Criteria cpuDurationCriteria = new Criteria(new Column("EICpuUsage", "DURATION"), cpuDuration, 4);
            // The two threshold criteria on USAGE_PERCENTAGE and DURATION are combined with the
            // last incident-generation time criterion that EICommonUtil builds on INCIDENT_TIME.
            incidentQuery.setCriteria(EICommonUtil.appendLastIncidentGenerationTimeCriteria(cpuUsageCriteria.and(cpuDurationCriteria), "EICpuUsage", "INCIDENT_TIME"));
            // The executable join needs a matching resource, executable name and INCIDENT_TIME, so
            // only incidents during which that executable was recorded are counted.
            if (exeName != null)
            {
                Criteria joinCriteria = new Criteria(new Column("EICpuUsage", "RESOURCE_ID"), new Column("EICpuUsageEXE", "RESOURCE_ID"), 0);
                joinCriteria = joinCriteria.and(new Criteria(new Column("EICpuUsageEXE", "EXE_NAME"), exeName, 0));
                joinCriteria = joinCriteria.and(new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), new Column("EICpuUsageEXE", "INCIDENT_TIME"), 0));
                incidentQuery.addJoin(new Join("EICpuUsage", "EICpuUsageEXE", joinCriteria, 2));
            }
            List<Column> groupByColumnList = new ArrayList<Column>();
            groupByColumnList.add(new Column("EICpuUsage", "RESOURCE_ID"));
            GroupByClause groupBy = new GroupByClause(groupByColumnList);
            incidentQuery.setGroupByClause(groupBy);
            Column resourceName = new Column("Resource", "NAME");
            resourceName.setColumnAlias("DEVICE_NAME");
            // InvComputer is keyed by COMPUTER_ID rather than RESOURCE_ID, and is joined with the
            // same join type as Computer.
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("Resource"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("Computer"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("InvComputer"), new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" }, 1));
            DerivedTable selectTable = new DerivedTable("IncidentTable", incidentQuery);
            // Joined on RESOURCE_ID, so each managed-resource row carries the incident aggregates
            // of its device from IncidentTable.
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), selectTable, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            // The helper returns the query used from here on, so all select columns are added to
            // its result.
            selectQuery = EICommonUtil.resourceLiveStatusJoin(selectQuery);
            selectQuery.addSelectColumn(resourceName);
            selectQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("IncidentTable", "RESOURCE_COUNT"));
            selectQuery.addSelectColumn(new Column("IncidentTable", "MAX_CPU_USAGE"));
            selectQuery.addSelectColumn(new Column("IncidentTable", "MIN_INCIDENT_TIME"));
            selectQuery.addSelectColumn(new Column("IncidentTable", "MAX_INCIDENT_TIME"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_NAME"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_VERSION"));
            selectQuery.addSelectColumn(new Column("InvComputer", "MODEL"));
            selectQuery.addSelectColumn(new Column("EIManagedResource", "STATUS"));
            EICommonUtil.addResourceStatusColumn(selectQuery);
            // The incident count aliased in the inner query is used here as the sort key of the
            // outer query.
            selectQuery.addSortColumn(new SortColumn(new Column("IncidentTable", "RESOURCE_COUNT"), false));
            // The status criterion, with the model criterion ANDed on when present, is not set on
            // the query directly. It goes to getFilterSelectQuery with the request, and that
            // call's return value is not used, so it acts on selectQuery itself.
            Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            if (deviceModel != null)
            {
                statusCriteria = statusCriteria.and(new Criteria(new Column("InvComputer", "MODEL"), deviceModel, 0));
            }
            EICommonUtil.getInstance().getFilterSelectQuery(request, selectQuery, statusCriteria);
            EA_LOGGER.log(Level.INFO, "SelectQuery formed in DetailedCPUUsageViewController");
        }
        catch (Exception e)
        {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while retrieving detailed CPU Insights ", e);
            throw e;
        }
        return selectQuery;
    }
}
