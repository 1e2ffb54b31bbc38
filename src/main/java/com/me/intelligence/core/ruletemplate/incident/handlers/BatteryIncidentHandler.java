/*
 * Checks each battery's health against the threshold of every enabled rule in a rule template and
 * stores an incident row for each battery that falls below it. For each rule, every
 * EIBatteryHealth row of the given data object is scored as full-charge capacity over design
 * capacity, in percent. Incident rows from all rules collect in one new data object, which is
 * added to persistence in a single call at the end.
 */
package com.me.intelligence.core.ruletemplate.incident.handlers;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.ruletemplate.incident.IncidentGenerationAPI;
import com.me.intelligence.core.utils.EICommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class BatteryIncidentHandler extends IncidentGenerationAPI {
    
    @Override
    public void generateIncidents(DataObject batteryHealthDO, Long ruleTemplateId, ArrayList<Long> resourceIdList) {
        try {
            DataObject batteryIncidentDO = SyMUtil.getPersistence().constructDataObject();
            // A null result skips both the rule loop and the final add, so nothing is stored.
            ArrayList<Properties> ruleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateId);
            if (ruleProps != null) {
                for (Properties ruleProp : ruleProps) {
                    Long ruleId = (Long) ruleProp.get("ruleId");
                    HashMap<String, String> rulePropMap = (HashMap<String, String>) ruleProp.get("ruleValueMap");
                    String batteryHealthThreshold = rulePropMap.get("battery_health_threshold");
                    // A rule without this key is logged and skipped, and the other rules still
                    // run.
                    if (batteryHealthThreshold == null) {
                        AGENT_DATA_LOGGER.log(Level.SEVERE, "BatteryHealthThreshold value is null. Hence skipping the rule process");
                        continue;
                    }
                    
                    if (batteryHealthDO != null) {
                        // The same rows are scanned again for each rule, so one battery can raise
                        // one incident per rule that it breaks.
                        Iterator batteryRows = batteryHealthDO.getRows("EIBatteryHealth");
                        while (batteryRows.hasNext()) {
                            Row batteryRow = (Row) batteryRows.next();
                            Long resourceId = (Long) batteryRow.get("RESOURCE_ID");
                            Long collectedTime = (Long) batteryRow.get("COLLECTED_TIME");
                            Long fullChargeCapacity = (Long) batteryRow.get("FULL_CHARGE_CAPACITY");
                            Long designCapacity = (Long) batteryRow.get("DESIGN_CAPACITY");
                            // Example: a full charge of 40,000 over a design capacity of 50,000
                            // gives 80.0, rounded to 80. A threshold of 85 then raises an
                            // incident, but a threshold of 80 does not, because the test is
                            // strictly below.
                            Long batteryPercentage = Math.round( (fullChargeCapacity*100.0) / designCapacity);
                            Long batteryHeathThresholdVal = Long.parseLong(batteryHealthThreshold);
                            if (batteryPercentage < batteryHeathThresholdVal) {
                                Row incidentTableRow = new Row("EIIncident");
                                incidentTableRow.set("RULE_ID", ruleId);
                                incidentTableRow.set("RESOURCE_ID", resourceId);
                                incidentTableRow.set("INCIDENT_TIME", collectedTime);
                                incidentTableRow.set("INCIDENT_LEVEL", 0);
                                incidentTableRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                                batteryIncidentDO.addRow(incidentTableRow);
                            }
                        }
                    }
                }
                // This runs only after every rule is done, so an exception anywhere earlier, such
                // as a non-numeric threshold, means nothing from this call is stored.
                SyMUtil.getPersistence().add(batteryIncidentDO);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while generating battery health incidents: ", e);
        }
    }
}
