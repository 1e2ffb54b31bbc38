/*
 * Raises incidents for drives whose free space is below the gigabyte threshold of each enabled
 * rule in a rule template. For each rule, a flag picks which aggregate drive row to check. The
 * EIDiskSpace rows of the given data object are then filtered on drive name and OS-install flag,
 * and each remaining row under the threshold becomes one incident row. Incidents from all rules
 * build up in one data object, which is stored in a single add after the loop.
 */
package com.me.intelligence.core.ruletemplate.incident.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class DiskSpaceIncidentHandler extends IncidentGenerationAPI {
    
    @Override
    public void generateIncidents(DataObject dataObjectToProcess, Long ruleTemplateId, ArrayList<Long> resourceIdList) {
        try {
            DataObject diskSpaceIncidentDO = SyMUtil.getPersistence().constructDataObject();
            // A null result skips the rule loop and the final add.
            ArrayList<Properties> ruleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateId);
            if (ruleProps != null) {
                for (Properties ruleProp : ruleProps) {
                    Long ruleId = (Long) ruleProp.get("ruleId");
                    HashMap<String, String> rulePropMap = (HashMap<String, String>) ruleProp.get("ruleValueMap");
                    String diskSpaceThreshold = rulePropMap.get("disk_space_threshold");
                    String isOSDriveStr = rulePropMap.get("is_os_drive");
                    // Both parameters are needed, and a rule missing either is logged and skipped.
                    if (diskSpaceThreshold == null || isOSDriveStr == null) {
                        AGENT_DATA_LOGGER.log(Level.SEVERE, "Disk Space rule param value(s) are null. Hence skipping the rule process");
                        continue;
                    }
                    // parseBoolean gives true only for the text "true" in any letter case, so any
                    // other value selects the non-OS row.
                    Boolean isOSDrive = Boolean.parseBoolean(isOSDriveStr);
                    String driveName = "$total";
                    // The flag sets both filters. True matches "$total_os" rows whose
                    // IS_OS_INSTALLED is true. False matches "$total" rows whose IS_OS_INSTALLED
                    // is false.
                    if (isOSDrive) {
                        driveName = "$total_os";
                    }
                    Criteria diskSpaceDriveCriteria = new Criteria(Column.getColumn("EIDiskSpace", "DRIVE_NAME") , driveName, 0);
                    Criteria isOSInstalledCriteria = new Criteria(Column.getColumn("EIDiskSpace", "IS_OS_INSTALLED") , isOSDrive, 0);

                    // The filter is applied to rows that are already in the given data object, so
                    // only rows that were passed in can raise incidents.
                    DataObject filteredDiskSpaceRuleDO = dataObjectToProcess.getDataObject("EIDiskSpace", diskSpaceDriveCriteria.and(isOSInstalledCriteria));
                    if (filteredDiskSpaceRuleDO != null) {
                        Iterator filteredDiskSpaceRows = filteredDiskSpaceRuleDO.getRows("EIDiskSpace");
                        // Every row that passes the drive filter with less free space than the
                        // rule's threshold (GB) raises one incident for this rule.
                        while (filteredDiskSpaceRows.hasNext()) {
                            Row filteredDiskSpaceRow = (Row) filteredDiskSpaceRows.next();
                            // Rows at or above the threshold are skipped. Example: a threshold of
                            // "20" is converted from 20 GB to bytes, and a row whose
                            // CURRENT_DISK_CAPACITY is below that byte count raises an incident.
                            // The conversion is repeated for each row.
                            if ((Long) filteredDiskSpaceRow.get("CURRENT_DISK_CAPACITY") >= Measurement.getCategory("storage").convert(Long.valueOf(diskSpaceThreshold), "GB", "bytes")) continue;
                            Long resourceId = (Long) filteredDiskSpaceRow.get("RESOURCE_ID");
                            Long incidentTime = (Long) filteredDiskSpaceRow.get("COLLECTED_TIME");
                            Row incidentTableRow = new Row("EIIncident");
                            incidentTableRow.set("RULE_ID", ruleId);
                            incidentTableRow.set("RESOURCE_ID", resourceId);
                            incidentTableRow.set("INCIDENT_TIME", incidentTime);
                            incidentTableRow.set("INCIDENT_LEVEL", 0);
                            incidentTableRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                            diskSpaceIncidentDO.addRow(incidentTableRow);
                        }
                    }
                }
                // Any exception thrown while processing the rules, such as a non-numeric
                // threshold, ends the call before this line, and nothing is stored.
                SyMUtil.getPersistence().add(diskSpaceIncidentDO);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while generating disk space incidents: ", e);
        }
    }
}
