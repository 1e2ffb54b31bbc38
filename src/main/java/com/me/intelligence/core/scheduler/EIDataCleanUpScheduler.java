/*
 * Deletes aged rows from eleven data tables for the current customer, then removes computers
 * through ResourceUtil and runs a temporary licence validation through the add-on interface.
 * executeTask logs the start, runs these three steps in order, logs the end, and always logs the
 * elapsed time. cleanupOldData works out a single cut-off time, which is today's local midnight
 * moved back by the configured number of days, and applies it to each table's own time column. It
 * catches its own exceptions, so a clean-up failure does not stop the two later steps.
 */
package com.me.intelligence.core.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.ResourceUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task that deletes historical data older than the configured clean-up threshold.
 *
 */
public class EIDataCleanUpScheduler implements SchedulerExecutionInterface {

    /**
     * Failures from both methods are logged here, while start, end and duration go to
     * SCHEDULER_LOGGER.
     */
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");

    @Override
    public void executeTask(Properties taskInfo) {
        // Captured before the try so that the duration logged at the end also covers runs that
        // failed.
        Long schedulerStartTime = System.currentTimeMillis();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            SCHEDULER_LOGGER.log(Level.INFO, "EIDataCleanUpScheduler started at :: {0} for customer id {1}", new Object[] { schedulerStartTime, customerId });
            cleanupOldData();
            ResourceUtil.removeDCRemovedComputers();
            IntelligenceFactoryProvider.getEndpointIntelligenceAddonInterface().eaTempLicenseValidation();
            SCHEDULER_LOGGER.log(Level.INFO, "EIDataCleanUpScheduler ended at :: {0} for customer id {1}", new Object[] { System.currentTimeMillis(), customerId });
        } catch (Exception e) {
            // Only an exception from the removal or licence step arrives here, because
            // cleanupOldData catches its own exceptions. Such an exception skips any remaining
            // step and the end log.
            EXCEPTION_LOGGER.log(Level.INFO, "Exception occurred in executing the clean up task", e);
        }
        SCHEDULER_LOGGER.log(Level.INFO, "EIDataCleanUpScheduler took {0} for customer id {1}", new Object[] { System.currentTimeMillis() - schedulerStartTime, customerId });
    }

    private void cleanupOldData() {
        try {
            // The property must hold a whole number of days. A missing or non-numeric value makes
            // parseLong throw, the catch below logs it, and no table is touched.
            Long cleanUpThreshold = Long.parseLong(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("common.data.cleanUpThreshold"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // LocalDate.now() prints as yyyy-MM-dd, so parsing it back with the same pattern drops
            // the time of day and gives today's midnight in the default time zone. The cut-off
            // therefore does not shift with the hour the task runs at.
            Date date = sdf.parse(String.valueOf(LocalDate.now()));
            String dateInMilliString = String.valueOf(date.getTime());
            // Example: with a threshold of 30, the cut-off is today's midnight minus 30 times
            // EIConstants.ONE_DAY_IN_MILLIS. A threshold of 0 makes the cut-off today's midnight
            // itself.
            Long dateInMilliInLong = Long.parseLong(dateInMilliString) - (cleanUpThreshold * EIConstants.ONE_DAY_IN_MILLIS);
            // comparator 7: delete rows older than the computed cut-off time
            DeleteQuery deleteQuery = new DeleteQueryImpl("ResourceExperienceScore");
            Criteria criteria = new Criteria(Column.getColumn("ResourceExperienceScore", "CALCULATED_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            // Each table is cleared by its own query, in sequence. If one delete throws, the
            // tables after it are not cleaned in this run.
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("ResourceRuleScore");
            criteria = new Criteria(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("EIIncident");
            criteria = new Criteria(Column.getColumn("EIIncident", "INCIDENT_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("EIDeviceExtn");
            criteria = new Criteria(Column.getColumn("EIDeviceExtn", "COLLECTED_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("EIDiskSpace");
            criteria = new Criteria(Column.getColumn("EIDiskSpace", "COLLECTED_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("EIBatteryHealth");
            criteria = new Criteria(Column.getColumn("EIBatteryHealth", "COLLECTED_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("EIMemoryUsage");
            // The memory and CPU tables are matched on INCIDENT_TIME, while the device, disk,
            // battery and app-event tables use COLLECTED_TIME. A new table must be paired with its
            // own time column.
            criteria = new Criteria(Column.getColumn("EIMemoryUsage", "INCIDENT_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("EIMemoryUsageEXE");
            criteria = new Criteria(Column.getColumn("EIMemoryUsageEXE", "INCIDENT_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("EICpuUsage");
            criteria = new Criteria(Column.getColumn("EICpuUsage", "INCIDENT_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("EICpuUsageEXE");
            criteria = new Criteria(Column.getColumn("EICpuUsageEXE", "INCIDENT_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("AppEvent");
            criteria = new Criteria(Column.getColumn("AppEvent", "COLLECTED_TIME"), dateInMilliInLong, 7);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            // Logged at INFO rather than SEVERE and swallowed, so executeTask carries on to its
            // next step.
            EXCEPTION_LOGGER.log(Level.INFO, "Exception occurred while cleaning up old data: ", e);
        }
    }
}
