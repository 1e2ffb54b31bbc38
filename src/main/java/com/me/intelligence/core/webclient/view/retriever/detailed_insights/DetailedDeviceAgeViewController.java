/*
 * Builds the table query for the detailed device-age insight view. It reads the insight's stored
 * device_age threshold, converts it from years to milliseconds, and compares each device's age
 * since its shipping date against it. A grouped inner query over EIDeviceExtn gives each
 * resource's latest collected time and row count. That result becomes the derived table
 * DeviceAgeTable, which is joined back to EIDeviceExtn to pick each device's latest row and then
 * to managed-resource, name, OS and model tables. The method returns the finished query without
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
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DetailedDeviceAgeViewController extends DMViewRetrieverAction {

    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * The encoded insightId parameter selects the insight's parameter rows, and the threshold read
     * from them is put into the query as a constant. Any exception is logged and rethrown, so the
     * caller never receives a partly built query.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = null;
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String insightId = DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
            SelectQuery paramQuery = EICommonUtil.getInsightParamValueQuery(insightId);
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(paramQuery);
            // Stays 0 when no row is mapped to device_age. When several rows are, the last one
            // read wins because the loop overwrites the value.
            long deviceAgeInMS = Long.valueOf(0);
            while (dataSetWrapper.next()) {
                if (dataSetWrapper.getValue("MAPPED_PARAM").toString().equals("device_age")) {
                    // The stored value is parsed as a whole number of years. A non-numeric value
                    // throws, and the exception reaches the caller.
                    deviceAgeInMS = Integer.parseInt((String) dataSetWrapper.getValue("PARAM_VALUE"));
                }
            }

            // Converts years to milliseconds so the threshold can be compared with the millisecond
            // difference built below; a stored 3 becomes three years expressed in milliseconds.
            deviceAgeInMS = Measurement.getCategory("time_duration").convert(deviceAgeInMS, "year", "millisecond");

            SelectQuery resourceQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
            // Under the group-by below, this counts rows per resource as RESOURCE_COUNT: the
            // number of samples each device has that pass the inner criteria.
            Column resourceIdCount = (new Column("EIDeviceExtn", "RESOURCE_ID")).count();
            resourceIdCount.setColumnAlias("RESOURCE_COUNT");
            // Latest collected time per resource; the outer join matches on it so that only one
            // row per device remains.
            Column maxCollectedTime = (new Column("EIDeviceExtn", "COLLECTED_TIME")).maximum();
            maxCollectedTime.setColumnAlias("MAX_INCIDENT_TIME");
            resourceQuery.addSelectColumn(resourceIdCount);
            resourceQuery.addSelectColumn(maxCollectedTime);
            resourceQuery.addSelectColumn(new Column("EIDeviceExtn", "RESOURCE_ID"));

            Criteria criteria = new Criteria(Column.getColumn("EIDeviceExtn", "SHIPPING_DATE"), 0, 1);
            // The SHIPPING_DATE condition is combined with the helper's criteria on
            // COLLECTED_TIME, so both limit which rows are counted and which latest time is found.
            resourceQuery.setCriteria(EICommonUtil.appendLastIncidentGenerationTimeCriteria(criteria, "EIDeviceExtn", "COLLECTED_TIME"));

            List groupByColumnList = new ArrayList();

            groupByColumnList.add(new Column("EIDeviceExtn", "RESOURCE_ID"));
            GroupByClause groupBy = new GroupByClause(groupByColumnList);
            resourceQuery.setGroupByClause(groupBy);

            // Applied before the query is wrapped as a derived table, so the remote-office or
            // group filter narrows the inner rows that feed every later join.
            resourceQuery = EICommonUtil.getRemoteOfficeOrCgFilter(request, resourceQuery, "EIDeviceExtn");
            DerivedTable deviceAgeTable = new DerivedTable("DeviceAgeTable", resourceQuery);


            // These two conditions tie each EIDeviceExtn row to its resource's DeviceAgeTable row
            // and latest collected time, so older samples of the same device drop out.
            Criteria resourceIdCriteria = new Criteria(new Column("EIDeviceExtn", "RESOURCE_ID"), Column.getColumn("DeviceAgeTable", "RESOURCE_ID"), 0);
            Criteria maxTimeCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), Column.getColumn("DeviceAgeTable", "MAX_INCIDENT_TIME"), 0);
            // The current time is read once here and embedded as a literal, so age is measured
            // from when the query was built, not when it runs. The difference is declared BIGINT
            // because spans of years in milliseconds exceed int range.
            Column deviceAgeCol = Column.createOperation(Operation.operationType.SUBTRACT, System.currentTimeMillis(), Column.getColumn("EIDeviceExtn", "SHIPPING_DATE"));
            deviceAgeCol.setDataType("BIGINT");
            // Compares that age with the threshold, which is 0 when the insight has no device_age
            // parameter.
            Criteria deviceAgeCriteria = new Criteria(deviceAgeCol, deviceAgeInMS, 5);
            Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria eimanagedResourceCriteria = new Criteria(new Column("EIDeviceExtn", "RESOURCE_ID"), new Column("EIManagedResource", "RESOURCE_ID"), 0);

            Column resourceName = new Column("Resource", "NAME");
            resourceName.setColumnAlias("DEVICE_NAME");

            Column shippingDate = new Column("EIDeviceExtn", "SHIPPING_DATE");
            shippingDate.setColumnAlias("SHIPPING_DATE");

            // DEVICE_AGE carries the raw shipping date, not the computed age; the computed age
            // column is used only as a filter.
            Column deviceAge = new Column("EIDeviceExtn", "SHIPPING_DATE");
            deviceAge.setColumnAlias("DEVICE_AGE");


            Column osName = new Column("Computer", "OS_NAME");
            osName.setColumnAlias("OS_NAME");
            Column osVersion = new Column("Computer", "OS_VERSION");
            osVersion.setColumnAlias("OS_VERSION");
            Column computerModel = new Column("InvComputer", "MODEL");
            computerModel.setColumnAlias("MODEL");
            selectQuery = new SelectQueryImpl(deviceAgeTable);
            // The age filter sits in this join's condition, next to the latest-row match, rather
            // than in a separate WHERE clause.
            selectQuery.addJoin(new Join(deviceAgeTable, Table.getTable("EIDeviceExtn"), maxTimeCriteria.and(resourceIdCriteria.and(deviceAgeCriteria)), 2));
            selectQuery.addJoin(new Join(Table.getTable("EIDeviceExtn"), Table.getTable("EIManagedResource"), statusCriteria.and(eimanagedResourceCriteria), 2));
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("Resource"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            // Computer and InvComputer are joined with type 1, while the earlier joins use 2.
            // InvComputer is matched on COMPUTER_ID against the resource id.
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("Computer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("InvComputer"), new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 1));
            // Reassigned because the helper returns the query it extends.
            selectQuery = EICommonUtil.resourceLiveStatusJoin(selectQuery);
            selectQuery.addSelectColumn(resourceName);
            selectQuery.addSelectColumn(shippingDate);
            selectQuery.addSelectColumn(deviceAge);
            selectQuery.addSelectColumn(new Column("DeviceAgeTable", "RESOURCE_COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("DeviceAgeTable", "MAX_INCIDENT_TIME"));
            selectQuery.addSelectColumn(osName);
            selectQuery.addSelectColumn(osVersion);
            selectQuery.addSelectColumn(computerModel);
            selectQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("EIManagedResource", "STATUS"));
            EICommonUtil.addResourceStatusColumn(selectQuery);
            // Rows come back ordered by shipping date.
            selectQuery.addSortColumn(new SortColumn(new Column("EIDeviceExtn", "SHIPPING_DATE"), true));
            EA_LOGGER.log(Level.INFO, "SelectQuery formed in DetailedDeviceAgeViewController");
        } catch (Exception e) {
            // Logs the stack trace and rethrows the same exception unchanged.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while retrieving detailed device age Insights ", e);
            throw e;
        }
        return selectQuery;
    }
}
