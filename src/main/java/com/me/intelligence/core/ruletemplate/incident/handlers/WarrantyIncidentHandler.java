/*
 * Flags devices whose warranty ends within the number of days set by each enabled rule of a rule
 * template, including warranties that have already expired. It stores one incident row for each
 * device and matching rule. The current time is read once for the whole call. Each rule's day
 * count is converted to milliseconds and compared with the time left on every EIDeviceExtn row.
 * All matches go to persistence in one add after the rules are processed.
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

public class WarrantyIncidentHandler extends IncidentGenerationAPI {
    
    @Override
    public void generateIncidents(DataObject dataObjectToProcess, Long ruleTemplateId, ArrayList<Long> resourceIdList) {
        try {
            DataObject warrantyIncidentDO = SyMUtil.getPersistence().constructDataObject();
            // A null result skips the rule loop and the final add.
            ArrayList<Properties> ruleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateId);
            Long currentTimeInMillis = System.currentTimeMillis();
            if (ruleProps != null) {
                for (Properties ruleProp : ruleProps) {
                    Long ruleId = (Long) ruleProp.get("ruleId");
                    HashMap<String, String> rulePropMap = (HashMap<String, String>) ruleProp.get("ruleValueMap");
                    String daysToExpire = rulePropMap.get("days_to_expire");
                    // A missing or non-numeric days_to_expire makes Long.valueOf throw, and the
                    // catch below ends the call with nothing stored.
                    Long daysInMillis = Measurement.getCategory("time_duration").convert(Long.valueOf(daysToExpire), "day", "millisecond");
                        
                    if (dataObjectToProcess != null) {
                        // The rows are rescanned for every rule, so a device close to expiry can
                        // match several rules with different windows and receive one incident from
                        // each.
                        Iterator warrantyRows = dataObjectToProcess.getRows("EIDeviceExtn");
                        while (warrantyRows.hasNext()) {
                            Row warrantyRow = (Row) warrantyRows.next();
                            String resourceId = (String) warrantyRow.get("RESOURCE_ID");
                            Long warrantyExpiryDate = (Long) warrantyRow.get("WARRANTY_EXPIRY_DATE");
                            Long incidentTime = (Long) warrantyRow.get("COLLECTED_TIME"); 
                            // This is the time left before expiry. If expiry is 10 days away
                            // (864,000,000) and the rule allows 30 days, an incident is raised. A
                            // warranty that has already expired gives a negative value and always
                            // matches. An expiry of 0 (no inventory data) raises none.
                            Long dayDifferenceInMillis = (warrantyExpiryDate - currentTimeInMillis);
                            if (warrantyExpiryDate != 0 && dayDifferenceInMillis < daysInMillis) {
                                Row incidentTableRow = new Row("EIIncident");
                                incidentTableRow.set("RULE_ID", ruleId);
                                incidentTableRow.set("RESOURCE_ID", resourceId);
                                // The incident carries the row's collection time, not the current
                                // time used for the expiry test.
                                incidentTableRow.set("INCIDENT_TIME", incidentTime);
                                incidentTableRow.set("INCIDENT_LEVEL", 0);
                                incidentTableRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                                warrantyIncidentDO.addRow(incidentTableRow);
                            }
                        }
                    }
                }
                // This is reached only when every rule finished without an exception, so one bad
                // rule value stores nothing for all rules.
                SyMUtil.getPersistence().add(warrantyIncidentDO);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while generating warranty incidents for the given data: ", e);
        }
    }
}
