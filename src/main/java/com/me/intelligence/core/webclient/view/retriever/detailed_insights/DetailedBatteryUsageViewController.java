/*
 * Builds the query behind a detailed battery-health table. It first reads the health threshold
 * stored for the requested insight. It then finds each device's latest battery reading through a
 * grouped derived table and joins that reading to the managed-resource, device, OS and
 * inventory-model tables. Rows are kept only when the computed health percentage passes the
 * threshold comparison in the join condition. Optional model and power-plan request parameters are
 * merged through setCriteria into the query's own criteria, which is set only when at least one of
 * them is present.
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
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DetailedBatteryUsageViewController extends DMViewRetrieverAction
{
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * Failures are logged and rethrown, so a query that was only partly built is never
     * returned.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        SelectQuery selectQuery = null;
        try
        {
            HttpServletRequest request = viewCtx.getRequest();
            // The insight id selects which stored parameter rows are read. It is encoded before it
            // reaches the parameter query.
            String insightId = DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
            SelectQuery paramQuery = EICommonUtil.getInsightParamValueQuery(insightId);
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(paramQuery);
            // Stays 0 when no health_percentage row exists, so the threshold comparison then runs
            // against zero. If several such rows exist, the last one read wins.
            int batteryHealthPercentage = 0;
            while (dataSetWrapper.next())
            {
                if (dataSetWrapper.getValue("MAPPED_PARAM").toString().equals("health_percentage"))
                {
                    // A non-numeric PARAM_VALUE throws here, and the exception reaches the
                    // caller.
                    batteryHealthPercentage = Integer.parseInt((String) dataSetWrapper.getValue("PARAM_VALUE"));
                }
            }
            String deviceModelFilter = DMIAMEncoder.encodeSQL(request.getParameter("model"));
            String powerPlanFilter = DMIAMEncoder.encodeSQL(request.getParameter("powerPlan"));
            // The inner query yields one row per RESOURCE_ID with its latest COLLECTED_TIME. For
            // example, readings at times 100 and 200 for device 5 give the row (200, 5).
            SelectQuery maxCollectedTimeQuery = new SelectQueryImpl(Table.getTable("EIBatteryHealth"));
            Column maxTimeCollectedTimeColumn = new Column("EIBatteryHealth", "COLLECTED_TIME").maximum();
            // The aggregate is aliased back to COLLECTED_TIME so that the outer join can refer to
            // MaxBatteryTable.COLLECTED_TIME.
            maxTimeCollectedTimeColumn.setColumnAlias("COLLECTED_TIME");
            Column resourceCol = new Column("EIBatteryHealth", "RESOURCE_ID");
            maxCollectedTimeQuery.addSelectColumn(maxTimeCollectedTimeColumn);
            maxCollectedTimeQuery.addSelectColumn(resourceCol);
            maxCollectedTimeQuery.setGroupByClause(new GroupByClause(Collections.singletonList(resourceCol)));
            // The remote-office or custom-group filter is applied inside the derived table, so it
            // limits which devices get a latest reading before any outer join. The returned query
            // replaces the one built so far.
            maxCollectedTimeQuery = EICommonUtil.getRemoteOfficeOrCgFilter(request, maxCollectedTimeQuery, "EIBatteryHealth");
            DerivedTable selectTable = new DerivedTable("MaxBatteryTable", maxCollectedTimeQuery);
            selectQuery = new SelectQueryImpl(selectTable);
            // Matching on both RESOURCE_ID and COLLECTED_TIME keeps only each device's latest
            // reading. If two readings share the maximum time, both match.
            Criteria resourceIdCriteria = new Criteria(new Column("EIBatteryHealth", "RESOURCE_ID"), Column.getColumn("MaxBatteryTable", "RESOURCE_ID"), 0);
            Criteria maxTimeCriteria = new Criteria(new Column("EIBatteryHealth", "COLLECTED_TIME"), Column.getColumn("MaxBatteryTable", "COLLECTED_TIME"), 0);
            // Health percentage is FULL_CHARGE_CAPACITY * 100 / DESIGN_CAPACITY. For example,
            // 45000 and 50000 give 90.
            Column batteryHealthCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("EIBatteryHealth", "FULL_CHARGE_CAPACITY"), 100);
            Column designedCapacityCol = new Column("EIBatteryHealth", "DESIGN_CAPACITY");
            Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            batteryHealthCol = Column.createOperation(Operation.operationType.DIVIDE, batteryHealthCol, designedCapacityCol);
            batteryHealthCol.setColumnAlias("BATTERY_HEALTH_PERCENTAGE");
            batteryHealthCol.setDataType("BIGINT");
            // The threshold test sits in the join condition with the derived table rather than in
            // the query criteria, so readings that fail it drop out at that join.
            Criteria batteryHealthCriteria = new Criteria(batteryHealthCol, batteryHealthPercentage, 7);
            selectQuery.addJoin(new Join(selectTable, Table.getTable("EIBatteryHealth"), maxTimeCriteria.and(resourceIdCriteria.and(batteryHealthCriteria)), 2));
            // Used in the Resource join below together with the managed-status criterion, so only
            // resources meeting getIntelligenceManagedCriteria are matched to a Resource row.
            Criteria eiBatteryCriteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), 0);
            selectQuery.addJoin(new Join(Table.getTable("EIBatteryHealth"), Table.getTable("EIManagedResource"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("Resource"), statusCriteria.and(eiBatteryCriteria), 2));
            // Computer and InvComputer are joined with a different join type from the joins above.
            // InvComputer is keyed by COMPUTER_ID rather than RESOURCE_ID.
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("Computer"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("InvComputer"), new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" }, 1));
            // The helper returns the query used from here on, so later columns and criteria go
            // onto its result.
            selectQuery = EICommonUtil.resourceLiveStatusJoin(selectQuery);
            // Starts as null. Each filter that is present is ANDed in through setCriteria, in
            // model then power-plan order.
            Criteria criteria = null;
            if (deviceModelFilter != null)
            {
                Criteria deviceModelFilterCriteria = new Criteria(new Column("InvComputer", "MODEL"), deviceModelFilter, 0);
                criteria = setCriteria(criteria, deviceModelFilterCriteria);
            }
            if (powerPlanFilter != null)
            {
                Criteria powerPlanFilterCriteria = new Criteria(new Column("EIBatteryHealth", "POWER_PLAN"), powerPlanFilter, 0);
                criteria = setCriteria(criteria, powerPlanFilterCriteria);
            }
            Column designCapacity = new Column("EIBatteryHealth", "DESIGN_CAPACITY");
            designCapacity.setColumnAlias("DESIGN_CAPACITY");

            Column fullChargeCapacity = new Column("EIBatteryHealth", "FULL_CHARGE_CAPACITY");
            fullChargeCapacity.setColumnAlias("FULL_CHARGE_CAPACITY");

            // Recomputes the same percentage as a selectable column, BATTERY_PERCENTAGE, separate
            // from the copy used in the join condition.
            Column batteryPercentage = Column.createOperation(Operation.operationType.DIVIDE,
                    Column.createOperation(Operation.operationType.MULTIPLY, fullChargeCapacity, 100), designCapacity);
            batteryPercentage.setColumnAlias("BATTERY_PERCENTAGE");
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME", "DEVICE_NAME"));
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "DESIGN_CAPACITY"));
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "FULL_CHARGE_CAPACITY"));
            selectQuery.addSelectColumn(batteryPercentage);
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "BATTERY_NAME"));
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "MANUFACTURER"));
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "SERIAL_NUMBER"));
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "CHEMISTRY"));
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "POWER_PLAN"));
            selectQuery.addSelectColumn(new Column("EIBatteryHealth", "COLLECTED_TIME"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_NAME"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_VERSION"));
            selectQuery.addSelectColumn(new Column("InvComputer", "MODEL", "MODEL"));
            selectQuery.addSelectColumn(new Column("EIManagedResource", "STATUS"));
            // Made after the live-status join has been added, so the status column is added to the
            // query that already holds that join.
            EICommonUtil.addResourceStatusColumn(selectQuery);
            // With neither filter present, the query gets no criteria of its own and all filtering
            // comes from the join conditions.
            if (criteria != null)
            {
                selectQuery.setCriteria(criteria);
            }
            EA_LOGGER.log(Level.INFO, "SelectQuery formed in DetailedBatteryUsageViewController");
        }
        catch (Exception e)
        {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while retrieving detailed Battery Insights ", e);
            throw e;
        }
        return selectQuery;
    }

    /**
     * Returns newCriteria when criteria is null, otherwise the AND of the two. For example, null
     * plus a model criterion gives the model criterion, and adding a power-plan criterion then
     * gives model AND powerPlan. If and() throws, the error is logged and the incoming criteria is
     * returned unchanged.
     */
    public static Criteria setCriteria(Criteria criteria, Criteria newCriteria)
    {
        try {
            if (criteria != null) {
                criteria = criteria.and(newCriteria);
            } else {
                criteria = newCriteria;
            }
        }catch (Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred setting criteria for select query ", e);
        }
        return criteria;
    }
}
