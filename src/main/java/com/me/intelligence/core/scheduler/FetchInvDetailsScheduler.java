/*
 * Scheduled task that gathers the customer's intelligence-managed resource IDs and passes them,
 * with the enabled warranty and device age rules, to RuleUtil so that inventory details are
 * fetched and incidents calculated. Work only runs when EICommonUtil reports the agent as
 * available; without enabled rules the fetch is skipped but the last-invoke time is still
 * recorded. The total run time is logged whatever the outcome.
 */
package com.me.intelligence.core.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.RuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler that fetches inventory details of the customer's intelligence-managed resources and calculates incidents
 * for the enabled warranty and device age rules.
 */
public class FetchInvDetailsScheduler implements SchedulerExecutionInterface {

    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    @Override
    public void executeTask(Properties props) {
        Long schedulerStartTime = System.currentTimeMillis();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            SCHEDULER_LOGGER.log(Level.INFO, "FetchInvDetailsScheduler started at :: {0} for customer id {1}", new Object[]{schedulerStartTime, customerId});
            if (EICommonUtil.isEIAgentAvailable(false)) {
                DataObject enabledRulesDO = EICommonUtil.getEnabledWarrantyAndDeviceRuleDO();
                if (enabledRulesDO != null && !enabledRulesDO.isEmpty()) {
                    // Can stay empty when no resource matches and is still passed to RuleUtil in
                    // that case.
                    List resourceList = new ArrayList<>();
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
                    Join resourceJoin = new Join("EIManagedResource", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(resourceJoin);
                    Criteria customerIdCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                    Criteria agentSuccessCriteria = ResourceUtil.getIntelligenceManagedCriteria();
                    // Restricts resources to the current customer and to those meeting
                    // ResourceUtil's intelligence-managed criteria.
                    selectQuery.setCriteria(customerIdCriteria.and(agentSuccessCriteria));
                    selectQuery.addSelectColumn(Column.getColumn("EIManagedResource", "RESOURCE_ID"));
                    DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                    if (!dataObject.isEmpty()) {
                        Iterator iterator = dataObject.getRows("EIManagedResource");
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            // Resource IDs are collected as strings, the form RuleUtil receives
                            // them in.
                            resourceList.add(String.valueOf(row.get("RESOURCE_ID")));
                        }
                    }
                    RuleUtil.getInvDetailsAndCalculateIncident(resourceList, enabledRulesDO);
                } else {
                    SCHEDULER_LOGGER.log(Level.INFO, "Either warranty or device age rule is disabled. Skipping to fetch details from inventory.");
                }
                // Runs both after processing and when rules were missing, so it records each run
                // where the agent was available, whether or not rules existed.
                EICommonUtil.updateEIParameter("InvDetailsScheduler_Last_Invoke_Time", String.valueOf(System.currentTimeMillis()));
                SCHEDULER_LOGGER.log(Level.INFO, "FetchInvDetailsScheduler ended at :: {0} for customer id {1}", new Object[]{System.currentTimeMillis(), customerId});
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in FetchInvDetailsScheduler: ", e);
        }
        // Outside the try block, so elapsed time is logged after success, skip or exception.
        SCHEDULER_LOGGER.log(Level.INFO, "FetchInvDetailsScheduler took {0} for customer id {1}", new Object[]{(System.currentTimeMillis() - schedulerStartTime), customerId});
    }
}
