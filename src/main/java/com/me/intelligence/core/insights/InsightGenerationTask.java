/*
 * Runs one insight-generation pass for the current customer. It reads two thresholds, counts the
 * managed devices, and puts these values and a 30-day cutoff into one shared Properties object. It
 * then walks every enabled rule and passes that object to the handler chosen by template name and
 * version. Each handler receives the running set of affected resource ids and returns the set
 * carried into the next rule. The final set size is stored as the hardware-affected count only
 * when it passes either threshold.
 */
package com.me.intelligence.core.insights;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.ruletemplate.handlers.AppCrashHandler;
import com.me.intelligence.core.ruletemplate.handlers.BatteryHealthHandler;
import com.me.intelligence.core.ruletemplate.handlers.CPUUsageHandler;
import com.me.intelligence.core.ruletemplate.handlers.DeviceAgeHandler;
import com.me.intelligence.core.ruletemplate.handlers.DeviceWarrantyHandler;
import com.me.intelligence.core.ruletemplate.handlers.DiskSpaceUsageHandler;
import com.me.intelligence.core.ruletemplate.handlers.InsightGenerationHandler;
import com.me.intelligence.core.ruletemplate.handlers.MemoryUsageHandler;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsightGenerationTask {

    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");

    public void generateInsight() throws Exception {

        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        SCHEDULER_LOGGER.log(Level.INFO, "Insight generation has started for customer {0}", customerId);
        // Integer.parseInt throws on a missing or non-numeric value, which ends the run before any
        // query executes.
        int minimumDeviceCount = Integer.parseInt(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("insight.minimum_device_count"));
        int minimumDevicePercentage = Integer.parseInt(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("insight.minimum_device_percentage"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // LocalDate.toString yields yyyy-MM-dd, so parsing it back gives midnight of today in the
        // JVM default time zone, dropping the time of day.
        Date date = sdf.parse(String.valueOf(LocalDate.now()));

        // Start of today, shifted back by 30 days
        long now = date.getTime();
        // Stored as last30days so every handler measures its window from the same cutoff.
        now = now - Measurement.getCategory("time_duration").convert(30L, "day", "millisecond");
        Properties commonProps = new Properties();
        commonProps.put("minimumDeviceCount", minimumDeviceCount);
        commonProps.put("minimumDevicePercentage", minimumDevicePercentage);
        commonProps.put("last30days", now);
        // Current instant in milliseconds, kept apart from the midnight-based cutoff so handlers
        // can tell when this pass began.
        commonProps.put("insightGenerationStartedTime", System.currentTimeMillis());

        // Counts managed devices that meet both the device-management status criteria and the
        // intelligence status criteria; the result is the denominator for the percentage
        // threshold.
        SelectQuery resourceQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
        resourceQuery.addJoin(new Join("EIManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Join resourceTableJoin = new Join("EIManagedResource", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        resourceQuery.addJoin(resourceTableJoin);
        Column resourceCountColumn = new Column("EIManagedResource", "RESOURCE_ID").count();
        resourceCountColumn.setColumnAlias("TOTAL_DEVICES_COUNT");
        resourceQuery.addSelectColumn(resourceCountColumn);
        Criteria statusCriteria = ResourceUtil.getDCManagedCriteria();
        Criteria eiStatusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        resourceQuery.setCriteria(statusCriteria.and(eiStatusCriteria));
        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(resourceQuery);
        // Stays 0 if the query returns no row; a 0 here later forces the stored count to 0 and
        // avoids dividing by zero.
        int resourceCount = 0;
        while (dataSet.next()) {
            // The count query yields a single aggregate row, so the loop keeps that one value.
            resourceCount = (int)dataSet.getValue("TOTAL_DEVICES_COUNT");
        }
        commonProps.put("resourceCount", resourceCount);

        // Selects every rule whose STATUS is true, with its template name, template version and
        // the insight display pattern used to tell variants of one template apart.
        SelectQuery indicatorStatusQuery = new SelectQueryImpl(Table.getTable("Rule"));
        indicatorStatusQuery.addJoin(new Join("Rule", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, 2));
        indicatorStatusQuery.addJoin(new Join("Rule", "Insight", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        indicatorStatusQuery.addSelectColumn(new Column("Rule", "RULE_ID"));
        indicatorStatusQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
        indicatorStatusQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
        indicatorStatusQuery.addSelectColumn(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
        indicatorStatusQuery.setCriteria(new Criteria(new Column("Rule", "STATUS"), Boolean.TRUE, 0));
        String ruleTemplateName;
        boolean isAppCrashInsightGenerated = false;
        dataSet = DMDataSetWrapper.executeQuery(indicatorStatusQuery);
        // Running set of affected resource ids, replaced by each handler's return value so results
        // build up across rules.
        Set resourceIdSet = new HashSet<>();
        Long version = 1l;
        while (dataSet.next()) {
            Long ruleId = (Long)dataSet.getValue("RULE_ID");
            ruleTemplateName = (String)dataSet.getValue("TEMPLATE_NAME");
            // Going through String.valueOf lets the version parse whether the column comes back as
            // a number or as text.
            version = Long.parseLong(String.valueOf(dataSet.getValue("VERSION")));
            // These puts overwrite the previous rule's values, but keys such as DRIVE_NAME and
            // IS_OS_INSTALLED remain from earlier rules until they are set again.
            commonProps.put("ruleTemplateName", ruleTemplateName);
            String insightDisplayPattern = (String)dataSet.getValue("INSIGHT_DISPLAY_PATTERN");
            commonProps.put("ruleId", ruleId);
            // Version 1 rules go to a fixed handler per template name; an unmatched name does
            // nothing, and versions other than 1 and 2 are skipped.
            if (version == 1) {
                // A null template name makes this switch throw NullPointerException.
                switch (ruleTemplateName) {
                    case "free-disk-space":
                        // One template covers two rules, told apart by display pattern: the
                        // total-disk rule and the OS-drive rule set different DRIVE_NAME and
                        // IS_OS_INSTALLED values, and any other pattern runs no handler.
                        if ("ei.insights.default.free-disk-space.pattern".equals(insightDisplayPattern)) {
                            commonProps.put("DRIVE_NAME", "$total");
                            commonProps.put("IS_OS_INSTALLED", false);
                            SCHEDULER_LOGGER.log(Level.INFO, "Disk Space Insight Generation has started");
                            resourceIdSet = new DiskSpaceUsageHandler().generateInsights(commonProps, resourceIdSet);
                            SCHEDULER_LOGGER.log(Level.INFO, "Disk Space Insight Generation has completed");
                        } else if ("ei.insights.default.free-disk-space-os.pattern".equals(insightDisplayPattern)) {
                            commonProps.put("DRIVE_NAME", "$total_os");
                            commonProps.put("IS_OS_INSTALLED", true);
                            SCHEDULER_LOGGER.log(Level.INFO, "OS Disk Space Insight Generation has started");
                            resourceIdSet = new DiskSpaceUsageHandler().generateInsights(commonProps, resourceIdSet);
                            SCHEDULER_LOGGER.log(Level.INFO, "OS Disk Space Insight Generation has completed");
                        }
                        break;
                    case "cpu-usage":
                        resourceIdSet = new CPUUsageHandler().generateInsights(commonProps, resourceIdSet);
                        break;
                    case "memory-usage":
                        resourceIdSet = new MemoryUsageHandler().generateInsights(commonProps, resourceIdSet);
                        break;
                    case "battery-health":
                        resourceIdSet = new BatteryHealthHandler().generateInsights(commonProps, resourceIdSet);
                        break;
                    case "warranty":
                        resourceIdSet = new DeviceWarrantyHandler().generateInsights(commonProps, resourceIdSet);
                        break;
                    case "device-age":
                        resourceIdSet = new DeviceAgeHandler().generateInsights(commonProps, resourceIdSet);
                        break;
                    case "app-crash":
                        // The crash handler runs at most once per pass even if several enabled
                        // rules use this template; it gets null for the set, and its result is
                        // discarded, so crash findings never add to the hardware-affected count.
                        if(!isAppCrashInsightGenerated) {
                            new AppCrashHandler().generateInsights(commonProps, null);
                            isAppCrashInsightGenerated = true;
                        }
                        break;
                }

            } else if (version == 2) {
                // Version 2 rules all go to one generic handler, which reads ruleId and
                // ruleTemplateName from the shared properties.
                resourceIdSet =  new InsightGenerationHandler().generateInsights(commonProps, resourceIdSet);
            }
        }
        SCHEDULER_LOGGER.log(Level.INFO, "Insight generation has ended for customer {0}", customerId);
        // An empty set or no managed device always stores 0 and never reaches the division.
        // Otherwise either threshold is enough. For example, 7 of 40 devices gives 700 / 40 = 17
        // percent by integer division.
        if (resourceCount != 0 && resourceIdSet.size() > 0 && (((resourceIdSet.size() * 100) / resourceCount >= minimumDevicePercentage) || resourceIdSet.size() >= minimumDeviceCount)) {
            // Stored as text, holding the number of distinct resource ids gathered across all
            // handlers.
            EICommonUtil.updateEIParameter("HARDWARE_AFFECTED_RESOURCE_COUNT", String.valueOf(resourceIdSet.size()));
        } else {
            EICommonUtil.updateEIParameter("HARDWARE_AFFECTED_RESOURCE_COUNT", String.valueOf(0));
        }
    }
}
