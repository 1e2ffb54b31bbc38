/*
 * Flags devices older than the maximum age set by each enabled rule of a rule template and stores
 * one incident row for each device and rule that it breaks. The current time is read once, so
 * every rule and row is measured against the same instant. Each age limit is given in years and
 * converted to milliseconds before the EIDeviceExtn rows of the data object are scanned. Matches
 * from all rules are added to persistence together at the end.
 */
package com.me.intelligence.core.ruletemplate.incident.handlers;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.ruletemplate.incident.IncidentGenerationAPI;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class DeviceAgeIncidentHandler extends IncidentGenerationAPI {
    
    @Override
    public void generateIncidents(DataObject dataObjectToProcess, Long ruleTemplateId, ArrayList<Long> resourceIdList) {
        try {
            DataObject deviceAgeIncidentDO = SyMUtil.getPersistence().constructDataObject();
            // A null result skips all work, including the final add.
            ArrayList<Properties> ruleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateId);
            Long currentTimeInMillis = System.currentTimeMillis();
            if (ruleProps != null) {
                for (Properties ruleProp : ruleProps) {
                    Long ruleId = (Long) ruleProp.get("ruleId");
                    HashMap<String, String> rulePropMap = (HashMap<String, String>) ruleProp.get("ruleValueMap");
                    String maxAgeInYears = rulePropMap.get("device_age");
                    // A missing or non-numeric device_age makes Long.valueOf throw, which ends the
                    // whole call in the catch below with nothing stored, including matches from
                    // earlier rules.
                    Long maxAgeInMillis = Measurement.getCategory("time_duration").convert(Long.valueOf(maxAgeInYears), "year", "millisecond");
                        
                    // With a null data object this rule adds nothing, but the loop continues and
                    // the final add still runs.
                    if (dataObjectToProcess != null) {
                        // The rows are rescanned for every rule, so a device can get one incident
                        // for each rule whose limit it exceeds.
                        Iterator deviceAgeRows = dataObjectToProcess.getRows("EIDeviceExtn");
                        while (deviceAgeRows.hasNext()) {
                            Row deviceAgeRow = (Row) deviceAgeRows.next();
                            String resourceId = (String) deviceAgeRow.get("RESOURCE_ID");
                            Long shippingDate = (Long) deviceAgeRow.get("SHIPPING_DATE");
                            Long incidentTime = (Long) deviceAgeRow.get("COLLECTED_TIME");
                            // Age is the current time minus the shipping date. The limit must be
                            // strictly exceeded: a device shipped 3 years ago breaks a 2-year
                            // rule, but one exactly at the limit does not. A shipping date of 0 (no
                            // inventory data) raises none.
                            Long dayDifferenceInMillis = (currentTimeInMillis - shippingDate);
                            if (shippingDate != 0 && dayDifferenceInMillis > maxAgeInMillis) {
                                Row incidentTableRow = new Row("EIIncident");
                                incidentTableRow.set("RULE_ID", ruleId);
                                incidentTableRow.set("RESOURCE_ID", resourceId);
                                // The incident carries the row's collection time, not the current
                                // time used for the age test.
                                incidentTableRow.set("INCIDENT_TIME", incidentTime);
                                incidentTableRow.set("INCIDENT_LEVEL", 0);
                                incidentTableRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                                deviceAgeIncidentDO.addRow(incidentTableRow);
                            }
                        }
                    }
                }
                // This is reached only if no exception occurred while processing any of the rules.
                SyMUtil.getPersistence().add(deviceAgeIncidentDO);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while generating device age incidents for the given data: ", e);
        }
    }
}
