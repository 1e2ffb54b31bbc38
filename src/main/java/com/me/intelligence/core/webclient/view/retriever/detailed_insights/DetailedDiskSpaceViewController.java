/*
 * Builds the table query for the detailed low-disk-space insight view. It reads the insight's
 * free_disk_space threshold, converts it from GB to bytes, and compares each device's current
 * capacity on its "$total" drive row against it. A grouped inner query over EIDiskSpace finds each
 * resource's latest collected time among rows with IS_OS_INSTALLED set to "false". That result
 * becomes the derived table TOTAL_SPACE_TABLE, which is joined back to EIDiskSpace at that time
 * and then to managed-resource, name, OS and model tables. The method returns the query without
 * running it.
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
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DetailedDiskSpaceViewController extends DMViewRetrieverAction {

    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * The encoded insightId parameter selects the insight's parameter rows, and the converted
     * threshold is put into the query as a constant. Any failure is logged and rethrown.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = null;
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String insightId = DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
            SelectQuery paramQuery = EICommonUtil.getInsightParamValueQuery(insightId);
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(paramQuery);
            // Stays 0 if no row is mapped to free_disk_space; with several matching rows, the last
            // one read wins.
            long minimumDiskSpace = Long.valueOf(0);
            while (dataSetWrapper.next()) {
                // String.valueOf turns a null MAPPED_PARAM into the text "null", so such a row
                // simply does not match instead of throwing.
                String mappedParamName = String.valueOf(dataSetWrapper.getValue("MAPPED_PARAM"));
                if (mappedParamName.equals("free_disk_space")) {
                    // Parsed as a whole number of GB. A non-numeric value throws, and the exception
                    // reaches the caller.
                    minimumDiskSpace = Integer.parseInt((String) dataSetWrapper.getValue("PARAM_VALUE"));
                }
            }

            // Converts the whole-GB threshold to bytes to match the unit compared in
            // CURRENT_DISK_CAPACITY below; a stored 20 becomes 20 GB expressed in bytes.
            minimumDiskSpace = Measurement.getCategory("storage").convert(minimumDiskSpace, "GB", "bytes");
            SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
            Column resourceIDCol = new Column("EIDiskSpace", "RESOURCE_ID");
            Column maxCollectedTime = (new Column("EIDiskSpace", "COLLECTED_TIME")).maximum();
            maxCollectedTime.setColumnAlias("MAX_COLLECTED_TIME");
            innerQuery.addSelectColumn(resourceIDCol);
            innerQuery.addSelectColumn(maxCollectedTime);
            Criteria osInstalledCriteria = new Criteria(new Column("EIDiskSpace", "IS_OS_INSTALLED"), "false", 0);
            // The IS_OS_INSTALLED condition and the helper's COLLECTED_TIME criteria together
            // decide which rows count toward each resource's latest time.
            innerQuery.setCriteria(EICommonUtil.appendLastIncidentGenerationTimeCriteria(osInstalledCriteria, "EIDiskSpace", "COLLECTED_TIME"));
            // The filter is applied to the inner query before grouping and wrapping, so it narrows
            // every resource that can reach the outer joins.
            innerQuery = EICommonUtil.getRemoteOfficeOrCgFilter(request, innerQuery, "EIDiskSpace");
            ArrayList groupByColumnsList = new ArrayList();
            groupByColumnsList.add(resourceIDCol);

            innerQuery.setGroupByClause(new GroupByClause(groupByColumnsList));
            DerivedTable totalSpaceTable = new DerivedTable("TOTAL_SPACE_TABLE", innerQuery);


            Criteria resourceIdCriteria = new Criteria(new Column("EIDiskSpace", "RESOURCE_ID"), Column.getColumn("TOTAL_SPACE_TABLE", "RESOURCE_ID"), 0);
            // Matching on both resource id and MAX_COLLECTED_TIME keeps only rows from each
            // resource's newest collection.
            Criteria maxTimeCriteria = new Criteria(new Column("EIDiskSpace", "COLLECTED_TIME"), Column.getColumn("TOTAL_SPACE_TABLE", "MAX_COLLECTED_TIME"), 0);
            // Only the aggregate drive row named "$total" is kept, so each device contributes one
            // capacity figure, not one row per drive.
            Criteria totalDiskCriteria = new Criteria(new Column("EIDiskSpace", "DRIVE_NAME"), "$total", 0);
            // Compares current capacity with the byte threshold, which is 0 when no
            // free_disk_space parameter exists.
            Criteria diskSpaceCriteria = new Criteria(new Column("EIDiskSpace", "CURRENT_DISK_CAPACITY"), minimumDiskSpace, 7);
            Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria eimanagedResourceCriteria = new Criteria(new Column("EIDiskSpace", "RESOURCE_ID"), new Column("EIManagedResource", "RESOURCE_ID"), 0);
            selectQuery = new SelectQueryImpl(totalSpaceTable);
            // Every disk filter sits in this join's condition, nested together with the
            // latest-time and resource-id matches.
            selectQuery.addJoin(new Join(totalSpaceTable, Table.getTable("EIDiskSpace"), maxTimeCriteria.and(resourceIdCriteria.and(totalDiskCriteria.and(diskSpaceCriteria))), 2));
            // Managed-status criteria from ResourceUtil are part of the join to EIManagedResource.
            selectQuery.addJoin(new Join(Table.getTable("EIDiskSpace"), Table.getTable("EIManagedResource"), statusCriteria.and(eimanagedResourceCriteria), 2));
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("Resource"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("Computer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            // InvComputer is matched on COMPUTER_ID against the resource id, with join type 1 like
            // Computer.
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("InvComputer"), new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 1));
            // Reassigned because the helper returns the query it extends.
            selectQuery = EICommonUtil.resourceLiveStatusJoin(selectQuery);
            Column resourceName = new Column("Resource", "NAME");
            resourceName.setColumnAlias("DEVICE_NAME");

            selectQuery.addSelectColumn(resourceName);
            Column totalDiskCapacity = new Column("EIDiskSpace", "TOTAL_DISK_CAPACITY");
            selectQuery.addSelectColumn(totalDiskCapacity);
            Column currentDiskCapacity = new Column("EIDiskSpace", "CURRENT_DISK_CAPACITY");
            selectQuery.addSelectColumn(currentDiskCapacity);
            Column collectedTime = new Column("EIDiskSpace", "COLLECTED_TIME");
            selectQuery.addSelectColumn(collectedTime);

            Column osName = new Column("Computer", "OS_NAME");
            osName.setColumnAlias("OS_NAME");
            selectQuery.addSelectColumn(osName);
            Column osVersion = new Column("Computer", "OS_VERSION");
            osVersion.setColumnAlias("OS_VERSION");
            selectQuery.addSelectColumn(osVersion);
            Column computerModel = new Column("InvComputer", "MODEL");
            computerModel.setColumnAlias("MODEL");
            selectQuery.addSelectColumn(computerModel);
            Column resourceIDColumn = new Column("EIManagedResource", "RESOURCE_ID");
            // Aliased as RESOURCE_ID so the output column name does not depend on its table.
            resourceIDColumn.setColumnAlias("RESOURCE_ID");
            selectQuery.addSelectColumn(resourceIDColumn);
            selectQuery.addSelectColumn(new Column("EIManagedResource", "STATUS"));
            EICommonUtil.addResourceStatusColumn(selectQuery);
            EA_LOGGER.log(Level.INFO, "SelectQuery formed in DetailedDiskSpaceViewController");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting view quey ", e);
            // Logs with stack trace and rethrows the same exception to the caller.
            throw e;
        }
        return selectQuery;
    }
}
