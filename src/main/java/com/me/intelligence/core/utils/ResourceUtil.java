/*
 * Keeps the EIManagedResource and EIEnabledResource tables in step with the computers and custom
 * groups that the ManagedComputer, Computer, Resource and CustomGroup tables report, and reads
 * them back for counts, listings and filters. The static criteria builders (OS version prefixes,
 * MANAGED_STATUS 61) are reused by most eligibility queries, so changing one changes which
 * computers are counted, added and listed. Agent reports enter through addOrUpdateEIAgentStatus,
 * which translates remarks and derives a component status. Selection changes enter through
 * handleLimitedEnableResources, which rewrites EIEnabledResource and then calls
 * removeMultipleComputers and addOrUpdateMultipleComputers. removeMultipleComputers marks rows
 * with status 3 or 11 rather than deleting them, and the add paths reset rows at 3 or 4 and revive
 * rows at 11. Most public methods log failures and return empty or partial results; a few rethrow
 * to the caller.
 */
package com.me.intelligence.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.LiveStatusConstants;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.tasks.IntelligenceAddonNSTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ResourceUtil {

    /**
     * Three named loggers: general server events, agent status changes, and exceptions. Most catch
     * blocks below write to the exception logger and then carry on, so a failed query usually
     * shows up only there.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger AGENT_STATUS_LOGGER = Logger.getLogger("EAAgentStatusQueueLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * Matches Computer.OS_VERSION against three LIKE patterns joined with OR, using * as the
     * trailing wildcard, so a computer qualifies when its version string starts with 6.2., 6.3. or
     * 10.0.; for example "10.0.19045" matches the third pattern and "6.1.7601" matches none. Every
     * call builds new Criteria objects, so callers can and() the result onto their own criteria
     * without affecting other callers.
     */
    public static Criteria getApplicableOSVersionCriteria() {
        Criteria windows_8_Criteria = new Criteria(Column.getColumn("Computer", "OS_VERSION"), "6.2.*", QueryConstants.LIKE);
        Criteria windows_8_1_Criteria = new Criteria(Column.getColumn("Computer", "OS_VERSION"), "6.3.*", QueryConstants.LIKE);
        Criteria windows_10_and_11_Criteria = new Criteria(Column.getColumn("Computer", "OS_VERSION"), "10.0.*", QueryConstants.LIKE);
        Criteria criteria = windows_8_Criteria.or(windows_8_1_Criteria).or(windows_10_and_11_Criteria);
        return criteria;
    }

    /**
     * Selects EIManagedResource rows whose STATUS is 1, the same status value on which
     * addOrUpdateEIAgentStatus stamps INSTALLED_TIME.
     */
    public static Criteria getIntelligenceManagedCriteria() {
        Criteria intelligenceManagedCriteria = new Criteria(Column.getColumn("EIManagedResource", "STATUS"), 
                1, QueryConstants.EQUAL);
        return intelligenceManagedCriteria;
    }

    /**
     * MANAGED_STATUS 61 is the one managed-state value that the eligibility, count, add and
     * listing queries in this class require; a computer with any other value is skipped by all of
     * them.
     */
    public static Criteria getDCManagedCriteria() {
        Criteria dcManagedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 
                61, QueryConstants.EQUAL);
        return dcManagedCriteria;
    }

    /**
     * Converts the list to an array and delegates; a null list throws NullPointerException here,
     * before the array version's try block could log it.
     */
    public static ArrayList<Long> getFilteredApplicableResourceList(ArrayList<Long> computerList) {
        return getFilteredApplicableResourceList(computerList.toArray(new Long[computerList.size()]));
    }

    /**
     * Returns the subset of the given ids whose ManagedComputer row has MANAGED_STATUS 61 and
     * whose Computer row has OS_PLATFORM 1 and a matching version prefix. Ids that fail any test,
     * or have no Computer row because of the inner join, are dropped silently; for example [5, 7]
     * where 7 reports "6.1.7601" yields [5]. Result order follows the database, not the input, and
     * on any exception the method logs and returns whatever it collected, usually an empty list.
     */
    public static ArrayList<Long> getFilteredApplicableResourceList(Long[] computerList) {
        ArrayList<Long> filteredComputers = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join computerTableJoin = new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);

            Criteria installedCriteria = getDCManagedCriteria();
            Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL);
            Criteria resourceIdCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), computerList, QueryConstants.IN);
            Criteria criteria = installedCriteria.and(platformCriteria).and(getApplicableOSVersionCriteria()).and(resourceIdCriteria);

            selectQuery.addJoin(computerTableJoin);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ManagedComputer", "*"));
            // Only ManagedComputer columns are selected; the Computer join is used purely for
            // filtering, so the rows read below come from ManagedComputer.
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (!dataObject.isEmpty()) {
                Iterator computersIt = dataObject.getRows("ManagedComputer");
                while(computersIt.hasNext()) {
                    Long resourceId = (Long) ((Row) computersIt.next()).get("RESOURCE_ID");
                    filteredComputers.add(resourceId);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while filtering the provided devices list for applicable devices: ", e);
        }
        return filteredComputers;
    }

    /**
     * Counts computers that pass the same three tests as getFilteredApplicableResourceList but
     * without an id list. Unlike most methods here it throws instead of logging, so callers must
     * handle the exception.
     */
    public static int getDCManagedDeviceCount() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        Join computerTableJoin = new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);

        Column resourceCount = Column.getColumn("ManagedComputer", "RESOURCE_ID").count();
        Criteria installedCriteria = getDCManagedCriteria();
        Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL);
        Criteria criteria = installedCriteria.and(platformCriteria).and(getApplicableOSVersionCriteria());

        selectQuery.addJoin(computerTableJoin);
        selectQuery.addSelectColumn(resourceCount);
        selectQuery.setCriteria(criteria);
        int managedCount = DBUtil.getRecordCount(selectQuery);
        EA_LOGGER.log(Level.FINE, "Currently DC managed windows computer count is : {0}", managedCount);
        return managedCount;
    }

    /**
     * Counts EIManagedResource rows whose computer still has MANAGED_STATUS 61 and whose STATUS is
     * not 11, 3 or 4, which excludes the two values removeMultipleComputers writes (3 and 11). It
     * applies no OS or platform test, so its number can differ from getDCManagedDeviceCount for
     * the same computers.
     */
    public static int getEIManagedDeviceCount() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
        Join managedComputerJoin = new Join("EIManagedResource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);

        Column resourceCount = Column.getColumn("EIManagedResource", "RESOURCE_ID").count();
        Criteria installedCriteria = getDCManagedCriteria();
        // NOT_IN with three statuses; a row at 0, 1, 2 or 10 is counted, as is any other value not
        // in this list.
        Criteria excludeIneligibleCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), new Integer[] {11, 3, 4}, QueryConstants.NOT_IN);

        selectQuery.addJoin(managedComputerJoin);
        selectQuery.setCriteria(installedCriteria.and(excludeIneligibleCriteria));
        selectQuery.addSelectColumn(resourceCount);
        int managedCount = DBUtil.getRecordCount(selectQuery);
        EA_LOGGER.log(Level.FINE, "Currently EI managed windows computer count is : {0}", managedCount);
        return managedCount;
    }

    /**
     * Records one agent report for a resource, inserting a row the first time and otherwise
     * updating only the fields that changed. Values in componentJSON are cast to String and
     * parsed, so a numeric JSON value throws ClassCastException. A missing "remarks" key, or a
     * missing "status" key on first insert, makes JSONObject.get throw. Every exception is logged
     * and swallowed, so a bad report writes nothing and the caller is not told.
     */
    public static void addOrUpdateEIAgentStatus(Long resourceId, JSONObject componentJSON, Long customerID) {
        try {
            // "0.0.0" is also what the add paths write. The update branch treats a stored "0.0.0"
            // as no earlier version, so a change away from it does not count as an upgrade.
            String agentVersion = "0.0.0", previousAgentVersion = "0.0.0";
            int meAgentStatus, componentAgentStatus;
            boolean isComponentUpgrade = Boolean.FALSE;
            String remarks;
            String remarksArgs;
            AGENT_STATUS_LOGGER.log(Level.INFO, "Invoked for resource {0}", resourceId);
            Criteria criteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("EIManagedResource", criteria);
            // No row yet: build a complete row from the report. Keys that are absent leave their
            // columns unset, apart from COMPONENT_STATUS, which is always set.
            if (dataObject.isEmpty()) {
                Row row = new Row("EIManagedResource");
                row.set("RESOURCE_ID", resourceId);
                if (componentJSON.has("version")) {
                    agentVersion = (String) componentJSON.get("version");
                    row.set("AGENT_VERSION", agentVersion);
                }
                if (componentJSON.has("previous_version")) {
                    previousAgentVersion = (String) componentJSON.get("previous_version");
                    row.set("PREV_AGENT_VERSION", previousAgentVersion);
                }
                // Required on insert; a non-numeric string throws NumberFormatException, which the
                // outer catch logs.
                meAgentStatus = Integer.parseInt((String) componentJSON.get("status"));
                row.set("STATUS",  meAgentStatus);
                if (componentJSON.has("component_status")) {
                    componentAgentStatus = Integer.parseInt((String) componentJSON.get("component_status"));
                    row.set("COMPONENT_STATUS", componentAgentStatus);
                }
                else {
                    // Without an explicit component_status the value is derived from the agent
                    // status, for example status 2 gives component status 4.
                    componentAgentStatus = getDefaultComponentStatus(meAgentStatus);
                    row.set("COMPONENT_STATUS", componentAgentStatus);
                }
                remarks = (String) componentJSON.get("remarks");
                // Converting DC remarks to intelligence remarks
                remarks = getEIComponentStatusRemarks(remarks, Boolean.FALSE);
                row.set("REMARKS", remarks);
                if (componentJSON.has("remarks_args")) {
                    remarksArgs = (String) componentJSON.get("remarks_args");
                    row.set("REMARKS_ARGS", remarksArgs);
                }
                Long installedTime = System.currentTimeMillis();
                Long updatedTime = installedTime;
                // INSTALLED_TIME is written on insert only when the first report already has
                // status 1; any other status leaves the column unset on the new row.
                if (meAgentStatus == 1) {
                    row.set("INSTALLED_TIME", installedTime);
                }
                row.set("UPDATED_TIME", updatedTime);
                dataObject.addRow(row);
                AGENT_STATUS_LOGGER.log(Level.INFO, "New resource added for management {0}", resourceId);
            }
            else {
                Row row = dataObject.getFirstRow("EIManagedResource");
                // The clone is taken before any set call so the comparison at the end can tell
                // whether the report changed anything; without it UPDATED_TIME would move on every
                // identical report.
                Row clonedRow = (Row) row.clone();
                agentVersion = (String) row.get("AGENT_VERSION");
                previousAgentVersion = (String) row.get("PREV_AGENT_VERSION");
                // These unboxing casts expect STATUS and COMPONENT_STATUS to be non-null; a null
                // makes the cast throw, and the catch drops the whole report.
                meAgentStatus = (Integer) row.get("STATUS");
                componentAgentStatus = (Integer) row.get("COMPONENT_STATUS");
                remarks = (String) row.get("REMARKS");
                remarksArgs = (String) row.get("REMARKS_ARGS");
                Long installedTime = (Long) row.get("INSTALLED_TIME");
                boolean isRemarksUpdate = Boolean.FALSE, isMeAgentStatusUpdate = Boolean.FALSE;
                // A version field counts as an upgrade only if it changes and the stored value was
                // not "0.0.0". Example: stored AGENT_VERSION "1.1", report version "1.2" sets
                // isComponentUpgrade; stored "0.0.0", report "1.2" just records the version. Both
                // version checks run before the status checks, which read the flag.
                if (componentJSON.has("previous_version")) {
                    String newPreviousAgentVersion = (String) componentJSON.get("previous_version");
                    if (!newPreviousAgentVersion.equals(previousAgentVersion)) {
                        if (!previousAgentVersion.equals("0.0.0")) {
                            isComponentUpgrade = Boolean.TRUE;
                        }
                        previousAgentVersion = newPreviousAgentVersion;
                        row.set("PREV_AGENT_VERSION", previousAgentVersion);
                    }
                }
                if (componentJSON.has("version")) {
                    String newAgentVersion = (String) componentJSON.get("version");
                    if (!newAgentVersion.equals(agentVersion)) {
                        if (!agentVersion.equals("0.0.0")) {
                            isComponentUpgrade = Boolean.TRUE;
                        }
                        agentVersion = newAgentVersion;
                        row.set("AGENT_VERSION", newAgentVersion);
                    }
                }
                // A status of 2 during an upgrade is rewritten to 10 before comparison. Example:
                // versions move from 1.1 to 1.2 and status "2" arrives; 10 is stored, which
                // getDefaultComponentStatus maps to 5 and getMeAgentStatusRemark shows as the
                // upgrade-failed text. isMeAgentStatusUpdate is set only on a real change of
                // value.
                if (componentJSON.has("status")) {
                    int newMeAgentStatus = Integer.parseInt((String) componentJSON.get("status"));
                    if ((newMeAgentStatus == 2) && isComponentUpgrade) {
                        newMeAgentStatus = 10;
                    }
                    if (newMeAgentStatus != meAgentStatus) {
                        meAgentStatus = newMeAgentStatus;
                        row.set("STATUS", meAgentStatus);
                        isMeAgentStatusUpdate = Boolean.TRUE;
                    }
                }
                if (componentJSON.has("component_status")) {
                    // An explicit component_status from the report always wins, even during an
                    // upgrade.
                    int newComponentAgentStatus = Integer.parseInt((String) componentJSON.get("component_status"));
                    if (newComponentAgentStatus != componentAgentStatus) {
                        componentAgentStatus = newComponentAgentStatus;
                        row.set("COMPONENT_STATUS", componentAgentStatus);
                    }
                }
                else {
                    // Derived from the agent status as updated above, so a status change also
                    // moves the component status. Status 1 during an upgrade gives 3 instead of 1;
                    // for example stored status 1, report status "1", versions 1.1 to 1.2 leaves
                    // STATUS at 1 and sets COMPONENT_STATUS to 3.
                    int newComponentAgentStatus = getDefaultComponentStatus(meAgentStatus);
                    if ((meAgentStatus == 1) && isComponentUpgrade) {
                        newComponentAgentStatus = 3;
                    }
                    if (newComponentAgentStatus != componentAgentStatus) {
                        componentAgentStatus = newComponentAgentStatus;
                        row.set("COMPONENT_STATUS", componentAgentStatus);
                    }
                }
                // "remarks" is required in the update branch too. It is translated with the
                // upgrade flag, so a download failure during an upgrade is stored as the
                // upgrade-failed key rather than enable-failed. A null stored REMARKS never equals
                // the new value, so it is always replaced.
                String newRemarks = (String) componentJSON.get("remarks");
                // Converting DC remarks to intelligence remarks
                newRemarks = getEIComponentStatusRemarks(newRemarks, isComponentUpgrade);
                if (!newRemarks.equals(remarks)) {
                    remarks = newRemarks;
                    row.set("REMARKS", remarks);
                    isRemarksUpdate = Boolean.TRUE;
                }
                // When the remark key changes and the report carries no args, the old args are
                // cleared so they are not shown against the new key; when the key is unchanged and
                // no args arrive, the stored args stay.
                if (componentJSON.has("remarks_args")) {
                    String newRemarksArgs = (String) componentJSON.get("remarks_args");
                    if (!newRemarksArgs.equals(remarksArgs)) {
                        remarksArgs = newRemarksArgs;
                        row.set("REMARKS_ARGS", remarksArgs);
                    }
                }
                else if (isRemarksUpdate) {
                    remarksArgs = null;
                    row.set("REMARKS_ARGS", remarksArgs);
                }
                Long currentTime = System.currentTimeMillis();
                // INSTALLED_TIME is restamped only on a transition into status 1, not on repeated
                // status-1 reports; a report moving from 10 back to 1 counts as a transition.
                if (isMeAgentStatusUpdate && meAgentStatus == 1) {
                    installedTime = currentTime;
                    row.set("INSTALLED_TIME", installedTime);
                }
                // Row equality against the clone decides whether to touch UPDATED_TIME and mark
                // the row for update; an unchanged report leaves the row untouched.
                if (!clonedRow.equals(row)) {
                    Long updatedTime = currentTime;
                    row.set("UPDATED_TIME", updatedTime);
                    dataObject.updateRow(row);
                }
            }
            // One update call serves both branches: it writes the added row on insert, or the
            // changed row, or nothing. The SoM message refresh runs after it even when nothing
            // changed.
            SyMUtil.getPersistence().update(dataObject);
            EICommonUtil.showOrHideSoMUndefinedMessage(customerID);
            AGENT_STATUS_LOGGER.log(Level.INFO, 
                    "Resource {0}: ME agent status - {1}, Component status - {2}, Previous component version - {3}, Current component version - {4}, Remarks - \"{5}\"",
                    new Object[]{resourceId, meAgentStatus, componentAgentStatus, previousAgentVersion, agentVersion, remarks});
        }
        catch(Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while adding or updating EI agent status: ", e);
        }
    }

    /**
     * Translates agent remark keys into this module's keys. The five failure keys map to
     * enable_failed, or to upgrade_failed when isUpgrade is true; the two uninstall keys map to
     * "--"; any other key, including ones already translated, passes through unchanged. Example:
     * "dc.db.component.failed_to_download" with isUpgrade true gives
     * "ei.agent.component_status.upgrade_failed". A null agentRemarks throws NullPointerException
     * at the first equals.
     */
    public static String getEIComponentStatusRemarks(String agentRemarks, boolean isUpgrade) {
        String remarks = agentRemarks;
        if (agentRemarks.equals("dc.db.component.install_success")) {
            remarks = "ei.agent.component_status.enabled";
        }
        else if (agentRemarks.equals("dc.db.component.unable_to_register")) {
            if (!isUpgrade) {
                remarks = "ei.agent.component_status.enable_failed";
            }
            else {
                remarks = "ei.agent.component_status.upgrade_failed";
            }
        }
        else if (agentRemarks.equals("dc.db.component.unable_to_extract_zip")) {
            if (!isUpgrade) {
                remarks = "ei.agent.component_status.enable_failed";
            }
            else {
                remarks = "ei.agent.component_status.upgrade_failed";
            }
        }
        else if (agentRemarks.equals("dc.db.component.checksum_mismatch_error")) {
            if (!isUpgrade) {
                remarks = "ei.agent.component_status.enable_failed";
            }
            else {
                remarks = "ei.agent.component_status.upgrade_failed";
            }
        }
        else if (agentRemarks.equals("dc.db.component.failed_to_download")) {
            if (!isUpgrade) {
                remarks = "ei.agent.component_status.enable_failed";
            }
            else {
                remarks = "ei.agent.component_status.upgrade_failed";
            }
        }
        else if (agentRemarks.equals("dc.db.component.provision_crashed")) {
            if (!isUpgrade) {
                remarks = "ei.agent.component_status.enable_failed";
            }
            else {
                remarks = "ei.agent.component_status.upgrade_failed";
            }
        }
        else if (agentRemarks.equals("dc.db.component.uninstall_success")) {
            remarks = "--";
        }
        else if (agentRemarks.equals("dc.db.component.uninstall_failure")) {
            remarks = "--";
        }
        
        return remarks;
    }

    /**
     * Table: 0→0, 1→1, 2→4, 10→5, 3→6, 4→7, 11→11, anything else →-1. The pairs 3→6 and 11→11
     * match what removeMultipleComputers writes together. An unknown status yields -1, which
     * callers store in COMPONENT_STATUS as is.
     */
    public static int getDefaultComponentStatus(int meAgentStatus) {
        // Maps the ME agent status to the matching component status
        if (meAgentStatus == 0) {
            return 0;
        }
        else if (meAgentStatus == 1) {
            return 1;
        }
        else if (meAgentStatus == 2) {
            return 4;
        }
        else if (meAgentStatus == 10) {
            return 5;
        }
        else if (meAgentStatus == 3) {
            return 6;
        }
        else if (meAgentStatus == 4) {
            return 7;
        }
        else if (meAgentStatus == 11) {
            return 11;
        }
        else {
            return -1;
        }
    }

    /**
     * Wraps a single id in a mutable list; a null id is passed through into the IN criteria.
     */
    public static ArrayList<Long> addOrUpdateComputer(Long resourceId) throws Exception {
        return addOrUpdateMultipleComputers(new ArrayList<Long>(Arrays.asList(new Long[] {resourceId})));
    }

    /**
     * Runs three passes that share one SelectQuery and swap only its criteria. First, rows at
     * status 3 or 4 are reset to initial values. Second, rows at 11 are returned to enabled.
     * Third, eligible computers with no EIManagedResource row get a new initial row. Only ids in
     * the list that pass the version and MANAGED_STATUS 61 tests are touched, and the rest are
     * skipped silently. The returned ids follow pass order. Each pass writes on its own, so an
     * exception in a later pass comes after earlier writes; it is logged and rethrown.
     */
    public static ArrayList<Long> addOrUpdateMultipleComputers(ArrayList<Long> computers) throws Exception {
        ArrayList<Long> affectedComputers = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join computerJoin = new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
            // Left join, so computers with no EIManagedResource row still come back with null
            // EIManagedResource columns, which the third pass selects on.
            Join eiManagedResourceJoin = new Join("ManagedComputer", "EIManagedResource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN);

            Criteria criteria = getApplicableOSVersionCriteria();
            criteria = criteria.and(getDCManagedCriteria());
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), computers.toArray(), QueryConstants.IN));
            Criteria uninstalledCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), 
                    new Integer[] {3, 4}, 
                    QueryConstants.IN);

            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "*"));
            selectQuery.addSelectColumn(Column.getColumn("EIManagedResource", "*"));
            selectQuery.addJoin(computerJoin);
            selectQuery.addJoin(eiManagedResourceJoin);
            // setCriteria replaces any previous criteria, so each pass sees only its own status
            // filter on top of the shared eligibility criteria.
            selectQuery.setCriteria(criteria.and(uninstalledCriteria));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if ((dataObject != null) && !dataObject.isEmpty()) {
                // Iterates the EIManagedResource rows rather than ManagedComputer because those
                // are the rows being rewritten.
                Iterator managedRows = dataObject.getRows("EIManagedResource");
                while (managedRows.hasNext()) {
                    Row managedRow = (Row) managedRows.next();
                    Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                    managedRow.set("AGENT_VERSION", "0.0.0");
                    managedRow.set("PREV_AGENT_VERSION", "0.0.0");
                    managedRow.set("STATUS", 0);
                    managedRow.set("COMPONENT_STATUS", 0);
                    managedRow.set("REMARKS", "ei.agent.component_status.yet_to_enable");
                    managedRow.set("REMARKS_ARGS", null);
                    // -1 takes the place of a time; a later transition to status 1 in
                    // addOrUpdateEIAgentStatus overwrites it.
                    managedRow.set("INSTALLED_TIME", -1L);
                    managedRow.set("UPDATED_TIME", System.currentTimeMillis());
                    dataObject.updateRow(managedRow);
                    affectedComputers.add(resourceId);
                }
                // Writes the first pass before the second query runs, so rows just reset to 0
                // cannot match the status-11 filter.
                SyMUtil.getPersistence().update(dataObject);
            }

            // Rows at 11 are the ones removeMultipleComputers moved there from status 1.
            Criteria removedCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), 11, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria.and(removedCriteria));
            DataObject removedDO = SyMUtil.getPersistence().get(selectQuery);
            if ((removedDO != null) && !removedDO.isEmpty()) {
                Iterator managedRows = removedDO.getRows("EIManagedResource");
                while (managedRows.hasNext()) {
                    Row managedRow = (Row) managedRows.next();
                    Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                    // Returned straight to status 1 and component 1 with the enabled remark,
                    // keeping AGENT_VERSION, PREV_AGENT_VERSION and INSTALLED_TIME from before the
                    // removal.
                    managedRow.set("STATUS", 1);
                    managedRow.set("COMPONENT_STATUS", 1);
                    managedRow.set("REMARKS", "ei.agent.component_status.enabled");
                    managedRow.set("REMARKS_ARGS", null);
                    managedRow.set("UPDATED_TIME", System.currentTimeMillis());
                    removedDO.updateRow(managedRow);
                    affectedComputers.add(resourceId);
                }
                SyMUtil.getPersistence().update(removedDO);
            }

            // Null EIManagedResource.RESOURCE_ID after the left join picks computers that have no
            // row yet.
            Criteria nullCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), null, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria.and(nullCriteria));

            DataObject insertDataObject = SyMUtil.getPersistence().get(selectQuery);
            // A separate empty DataObject is built for inserts because the query result holds
            // ManagedComputer rows, not the new EIManagedResource rows.
            DataObject insertionDO = SyMUtil.getPersistence().constructDataObject();
            if ((insertDataObject != null) && !insertDataObject.isEmpty()) {
                Iterator managedRows = insertDataObject.getRows("ManagedComputer");
                while (managedRows.hasNext()) {
                    Row managedRow = (Row) managedRows.next();
                    Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                    Row resourceRow = new Row("EIManagedResource");
                    resourceRow.set("RESOURCE_ID", resourceId);
                    resourceRow.set("AGENT_VERSION", "0.0.0");
                    resourceRow.set("PREV_AGENT_VERSION", "0.0.0");
                    resourceRow.set("STATUS", 0);
                    resourceRow.set("COMPONENT_STATUS", 0);
                    resourceRow.set("REMARKS", "ei.agent.component_status.yet_to_enable");
                    resourceRow.set("REMARKS_ARGS", null);
                    resourceRow.set("INSTALLED_TIME", -1L);
                    resourceRow.set("UPDATED_TIME", System.currentTimeMillis());
                    insertionDO.addRow(resourceRow);
                    affectedComputers.add(resourceId);
                }
                // add is used rather than update because these rows do not exist yet; the same id
                // twice in the input still yields a single joined row.
                SyMUtil.getPersistence().add(insertionDO);
            }
            return affectedComputers;
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while adding or updating multiple computers: ", e);
            throw e;
        }
    }

    /**
     * Converts to an array; a null list throws NullPointerException before any try block.
     */
    public static ArrayList<Long> removeMultipleComputers(ArrayList<Long> computers) {
        return removeMultipleComputers(computers.toArray(new Long[computers.size()]));
    }

    public static ArrayList<Long> removeMultipleComputers(Long[] computers) {
        // TRUE limits the change to the given ids, so an empty array returns at once with nothing
        // marked.
        return removeMultipleComputers(computers, Boolean.TRUE);
    }

    /**
     * Marks rows as removed instead of deleting them. includes TRUE limits the change to the given
     * ids and FALSE to every row not among them. An empty array with includes TRUE changes
     * nothing; with FALSE it applies no id filter, so every row in EIManagedResource is marked.
     * Returns the ids changed; because errors are only logged, the list may be partial.
     */
    public static ArrayList<Long> removeMultipleComputers(Long[] computers, Boolean includes) {
        ArrayList<Long> removedComputers = new ArrayList<>();
        // includes is a Boolean, so a null value throws NullPointerException on unboxing here,
        // before the try block.
        if (computers.length == 0 && includes) {
            return removedComputers;
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
            Criteria criteria = null;
            if (computers.length > 0) {
                if (includes) {
                    criteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), computers, QueryConstants.IN);
                }
                else {
                    criteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), computers, QueryConstants.NOT_IN);
                }
            }
            selectQuery.addSelectColumn(Column.getColumn("EIManagedResource", "*"));
            // First pass: rows not at status 1 become status 3 with component 6. Second pass: rows
            // at status 1 become 11 with component 11. The order matters: run the other way round,
            // rows just set to 11 would match status ≠ 1 and be turned into 3. Example: ids [5, 7]
            // with 5 at 0 and 7 at 1 become 5 at 3/6 and 7 at 11/11, and [5, 7] is returned.
            Criteria installNotSuccessCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), 1, QueryConstants.NOT_EQUAL);
            if (criteria != null) {
                selectQuery.setCriteria(criteria.and(installNotSuccessCriteria));
            }
            else {
                selectQuery.setCriteria(installNotSuccessCriteria);
            }
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if ((dataObject != null) && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("EIManagedResource");
                while (iterator.hasNext()) {
                    Row managedRow = (Row) iterator.next();
                    Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                    // A row already at 3 or 11 also has status ≠ 1, so it is rewritten here,
                    // returned again, and an 11 becomes 3.
                    managedRow.set("STATUS", 3);
                    managedRow.set("COMPONENT_STATUS", 6);
                    managedRow.set("REMARKS", "--");
                    managedRow.set("REMARKS_ARGS", null);
                    managedRow.set("UPDATED_TIME", System.currentTimeMillis());
                    dataObject.updateRow(managedRow);
                    removedComputers.add(resourceId);
                }
                SyMUtil.getPersistence().update(dataObject);
            }
            // The same id filter is reused, and only the status half changes for the second pass.
            Criteria installSuccessCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), 1, QueryConstants.EQUAL);
            if (criteria != null) {
                selectQuery.setCriteria(criteria.and(installSuccessCriteria));
            }
            else {
                selectQuery.setCriteria(installSuccessCriteria);
            }
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if ((dataObject != null) && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("EIManagedResource");
                while (iterator.hasNext()) {
                    Row managedRow = (Row) iterator.next();
                    Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                    managedRow.set("STATUS", 11);
                    managedRow.set("COMPONENT_STATUS", 11);
                    managedRow.set("REMARKS", "--");
                    managedRow.set("REMARKS_ARGS", null);
                    managedRow.set("UPDATED_TIME", System.currentTimeMillis());
                    dataObject.updateRow(managedRow);
                    removedComputers.add(resourceId);
                }
                SyMUtil.getPersistence().update(dataObject);
            }
            // Logs the requested ids, not the ids actually changed, which are in the returned
            // list.
            AGENT_STATUS_LOGGER.log(Level.INFO, "Computers removed from management are: {0}", Arrays.asList(computers).toString());
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while removing multiple computers: ", e);
        }
        return removedComputers;
    }

    /**
     * Deletes every EIManagedResource row outright instead of marking them, then refreshes the SoM
     * message for the customer id that CustomerInfoUtil reports; failures are only logged.
     */
    public static void removeAllManagedComputers() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("EIManagedResource");
            SyMUtil.getPersistence().delete(deleteQuery);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            EICommonUtil.showOrHideSoMUndefinedMessage(customerId);
            AGENT_STATUS_LOGGER.log(Level.INFO, "All computers removed from management");
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while removing all computers: ", e);
        }
    }

    /**
     * -1 means no resource-type filter.
     */
    public static boolean isCustomerEnabledResource(Long resourceId) {
        return isCustomerEnabledResource(resourceId, -1);
    }

    /**
     * True when an EIEnabledResource row exists for the id and, if resourceType is not -1, the
     * joined Resource row has that type. The inner join makes an id with no Resource row return
     * false. Any exception is logged and returns false.
     */
    public static boolean isCustomerEnabledResource(Long resourceId, int resourceType) {
        boolean status = Boolean.FALSE;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIEnabledResource"));
            Join resourceTableJoin = new Join("EIEnabledResource", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);

            Criteria criteria = new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);

            if (resourceType != -1) {
                Criteria resIdCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL);
                criteria = criteria.and(resIdCriteria);
            }

            selectQuery.addJoin(resourceTableJoin);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("EIEnabledResource", "RESOURCE_ID"));

            DataObject resDO = SyMUtil.getPersistence().get(selectQuery);
            if ((resDO != null) && !resDO.isEmpty()) {
                Row row = resDO.getFirstRow("EIEnabledResource");
                if (row != null) {
                    status = Boolean.TRUE;
                }
                else {
                    status = Boolean.FALSE;
                }
            }
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while checking whether the resource is present in the EIEnabledResource table: ", e);
        }
        return status;
    }

    /**
     * Converts to an array; a null list throws NullPointerException before the try block.
     */
    public static ArrayList<Long> filterCustomerEnabledResource(ArrayList<Long> resourceList, boolean includes, int resourceType) {
        return filterCustomerEnabledResource(resourceList.toArray(new Long[resourceList.size()]), includes, resourceType);
    }

    /**
     * The first step keeps the given ids that have an EIEnabledResource row (includes true) or
     * lack one (includes false), optionally of one resource type. The second step, for types other
     * than 101, widens or narrows the result by membership in enabled groups. Example with type 1:
     * ids [5, 7, 9], 5 enabled directly, 7 a member of an enabled group; includes true gives [5,
     * 7]; includes false first gives [7, 9], then 7 is removed, leaving [9].
     */
    public static ArrayList<Long> filterCustomerEnabledResource(Long resourceList[], boolean includes, int resourceType) {
        ArrayList<Long> filteredResourceList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            // Left join so ids without an EIEnabledResource row still return, letting the null
            // test separate enabled from not enabled.
            Join eiEnabledTableJoin = new Join("Resource", "EIEnabledResource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN);
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceList, QueryConstants.IN);
            Criteria includeCriteria;
            if (includes) {
                includeCriteria = new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
            }
            else {
                includeCriteria = new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.EQUAL);
            }

            if (resourceType != -1) {
                Criteria resIdCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL);
                criteria = criteria.and(resIdCriteria);
            }
            criteria = criteria.and(includeCriteria);

            selectQuery.addJoin(eiEnabledTableJoin);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));

            DataObject resDO = SyMUtil.getPersistence().get(selectQuery);
            if ((resDO != null) && !resDO.isEmpty()) {
                Iterator iterator = resDO.getRows("Resource");
                while (iterator.hasNext()) {
                    Row resRow = (Row) iterator.next();
                    Long resourceId = (Long) resRow.get("RESOURCE_ID");
                    filteredResourceList.add(resourceId);
                }
            }

            // Custom group membership step. With includes, the given computers that are applicable
            // members of some enabled group are added; without it, such members are taken out.
            if (resourceType != 101) {
                SelectQuery cgQuery = new SelectQueryImpl(Table.getTable("EIEnabledResource"));
                cgQuery.addJoin(new Join("EIEnabledResource", "Resource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));

                Criteria cgTypeCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, QueryConstants.EQUAL);
                cgQuery.setCriteria(cgTypeCriteria);
                cgQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));

                // The group query has no customer filter, but getCGMembersList limits members to
                // the customer that CustomerInfoUtil reports.
                DataObject cgDO = SyMUtil.getPersistence().get(cgQuery);
                ArrayList<Long> cgList = new ArrayList<>();
                if ((cgDO != null) && !cgDO.isEmpty()) {
                    Iterator iterator = cgDO.getRows("Resource");
                    while (iterator.hasNext()) {
                        Row resRow = (Row) iterator.next();
                        Long resourceId = (Long) resRow.get("RESOURCE_ID");
                        cgList.add(resourceId);
                    }
                }

                // Members count only if they pass the eligibility tests in
                // getApplicableResourcesFromCG (managed status 61, platform 1, version prefix,
                // group category 1 or 5 and group type 1), so an ineligible member is treated as
                // outside every group.
                HashSet<Long> allCGComputerSet = ResourceUtil.getCGMembersList(cgList);

                if (includes) {
                    // Adds group members from the input in input order after the direct matches,
                    // skipping ones already present.
                    Arrays.stream(resourceList).filter(id -> allCGComputerSet.contains(id) && !filteredResourceList.contains(id)).forEach(filteredResourceList::add);
                }
                else {
                    filteredResourceList.removeAll(allCGComputerSet);
                }
            }
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while checking whether the resource is present in the EIEnabledResource table: ", e);
        }
        return filteredResourceList;
    }

    /**
     * Returns one LinkedHashMap per computer with keys resourceId, domain, resourceName,
     * resourceType, remoteOffice, osName and platform. Base filters are MANAGED_STATUS 61, the
     * customer, RESOURCE_TYPE 1, OS_PLATFORM 1 and the version prefixes. The inner joins drop
     * computers with no branch membership. Optional filters are added only when non-null and
     * non-empty. Errors are logged and whatever was built so far is returned.
     */
    public static List<Map<String, Object>> fetchComputersInfo(Long customerId, String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter, List<String> platform, int rangeIndex, int limit, String sortOrder, String isManagedStr) {
        List<Map<String, Object>> computerList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));

            selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID" }, new String[] {"BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));

            Criteria criteria = getDCManagedCriteria();
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));

            // null lists both enabled and not-enabled computers. Boolean.parseBoolean is true only
            // for "true" in any case, so any other string, such as "yes", lists only computers
            // without an EIEnabledResource row.
            if(isManagedStr == null) {
                selectQuery.addJoin(new Join("ManagedComputer", "EIEnabledResource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.LEFT_JOIN));
            } else {
                Boolean isManaged = Boolean.parseBoolean(isManagedStr);
                if(isManaged) {
                    selectQuery.addJoin(new Join("ManagedComputer", "EIEnabledResource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL));
                } else {
                    selectQuery.addJoin(new Join("ManagedComputer", "EIEnabledResource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.LEFT_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
                }
            }

            if (searchStr != null && !searchStr.isEmpty()) {
                // Case-insensitive substring match on the resource name.
                Criteria name = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, QueryConstants.CONTAINS, false);
                criteria = criteria.and(name);
            }

            if (remoteOffice != null && !remoteOffice.isEmpty()) {
                Criteria remoteOfficeCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice.toArray(), QueryConstants.IN);
                criteria = criteria.and(remoteOfficeCri);
            }

            if (osName != null && !osName.isEmpty()) {
                Criteria os = new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.toArray(), QueryConstants.IN, false);
                criteria = criteria.and(os);
            }

            if (domainFilter != null && !domainFilter.isEmpty()) {
                Criteria domain = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter.toArray(), QueryConstants.IN);
                criteria = criteria.and(domain);
            }
            // ANDed with the fixed OS_PLATFORM 1 test above, so a platform list that leaves out 1
            // returns no rows.
            if (platform != null && !platform.isEmpty()) {
                Criteria platformCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform.toArray(), QueryConstants.IN);
                criteria = criteria.and(platformCri);
            }

            // The version prefixes are applied after all optional filters; the order of and()
            // calls does not change which rows match.
            criteria = criteria.and(getApplicableOSVersionCriteria());

            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
            // Key columns of each joined table are selected, with aliases where RESOURCE_ID
            // repeats, so the DataObject holds BranchMemberResourceRel, BranchOfficeDetails and
            // Computer rows for the per-resource lookups below.
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID", "BR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BO_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID", "CR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
            boolean isAsc = true;
            // Only "desc" in any case sorts descending; null, empty or any other value sorts by
            // name ascending.
            if (sortOrder != null && !sortOrder.isEmpty()) {
                if (sortOrder.equalsIgnoreCase("desc")) {
                    isAsc = false;
                }
            }
            selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
            // Paging applies only when both values differ from -1; passing -1 for either returns
            // every match. Distinct is set only in the paged case.
            if (rangeIndex != -1 && limit != -1) {
                selectQuery.setRange(new Range(rangeIndex, limit));
                selectQuery.setDistinct(true);
            }

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // For each Resource row, values are looked up inside the same DataObject by
                // criteria rather than by new queries: the branch office id first, then that
                // office's name, then the OS name and platform.
                Iterator resourceRowIterator = dataObject.getRows("Resource");
                while (resourceRowIterator.hasNext()) {

                    Row resourceRow = (Row) resourceRowIterator.next();
                    Map<String, Object> computerInfo = new LinkedHashMap<>();
                    computerInfo.put("resourceId", resourceRow.get("RESOURCE_ID"));
                    computerInfo.put("domain", resourceRow.get("DOMAIN_NETBIOS_NAME"));
                    computerInfo.put("resourceName", resourceRow.get("NAME"));
                    computerInfo.put("resourceType", resourceRow.get("RESOURCE_TYPE"));

                    Long officeID = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID", new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                    computerInfo.put("remoteOffice", dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, QueryConstants.EQUAL)));

                    computerInfo.put("osName", dataObject.getValue("Computer", "OS_NAME", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL)));
                    computerInfo.put("platform", dataObject.getValue("Computer", "OS_PLATFORM", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL)));
                    computerList.add(computerInfo);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while get Computers Info: ", e);
        }
        return computerList;
    }

    /**
     * Lists the customer's custom groups with RESOURCE_TYPE 101, GROUP_CATEGORY 1 or 5 and
     * GROUP_TYPE 1, using the same search, isManagedStr, sort and paging rules as
     * fetchComputersInfo. Each map carries a members list holding only the eligible member
     * computers. Errors are logged and the partial list is returned.
     */
    public static List<Map<String, Object>> fetchCGsInfo(Long customerId, String searchStr, List<String> groupCategory, List<String> groupType, int rangeIndex, int limit, String sortOrder, String isManagedStr) {
        List<Map<String, Object>> cgList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] {1, 5}, QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL));

            if(isManagedStr == null) {
                selectQuery.addJoin(new Join("CustomGroup", "EIEnabledResource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.LEFT_JOIN));
            } else {
                Boolean isManaged = Boolean.parseBoolean(isManagedStr);
                if(isManaged) {
                    selectQuery.addJoin(new Join("CustomGroup", "EIEnabledResource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL));
                } else {
                    selectQuery.addJoin(new Join("CustomGroup", "EIEnabledResource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.LEFT_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
                }
            }

            if (searchStr != null && !searchStr.isEmpty()) {
                Criteria name = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, QueryConstants.CONTAINS, false);
                criteria = criteria.and(name);
            }

            if (groupCategory != null && !groupCategory.isEmpty()) {
                // ANDed with the fixed category test {1, 5}, so only categories 1 and 5 from this
                // list can match.
                Criteria groupCategoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), groupCategory.toArray(), QueryConstants.IN);
                criteria = criteria.and(groupCategoryCriteria);
            }

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CGR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));

            boolean isAsc = true;
            if (sortOrder != null && !sortOrder.isEmpty()) {
                if (sortOrder.equalsIgnoreCase("desc")) {
                    isAsc = false;
                }
            }
            selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
            if (rangeIndex != -1 && limit != -1) {
                selectQuery.setRange(new Range(rangeIndex, limit));
                selectQuery.setDistinct(true);
            }
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            DataObject memberDo = null;
            List<Long> cgIds = new ArrayList<>();
            // The first loop collects every listed group id so members of all groups come from one
            // query; memberDo stays null when no group matched.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> cgResourceRowIterator = dataObject.getRows("Resource");
                while (cgResourceRowIterator.hasNext()) {
                    Row cgResourceRow = cgResourceRowIterator.next();
                    cgIds.add((Long) cgResourceRow.get("RESOURCE_ID"));
                }
                memberDo = getApplicableResourcesFromCG(cgIds, customerId);
            }
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> cgResourceRowIterator = dataObject.getRows("Resource");
                while (cgResourceRowIterator.hasNext()) {
                    Row cgResourceRow = cgResourceRowIterator.next();
                    Map<String, Object> customGroupInfo = new LinkedHashMap<>();
                    customGroupInfo.put("resourceId", cgResourceRow.get("RESOURCE_ID"));
                    customGroupInfo.put("domain", cgResourceRow.get("DOMAIN_NETBIOS_NAME"));
                    customGroupInfo.put("resourceName", cgResourceRow.get("NAME"));
                    customGroupInfo.put("resourceType", cgResourceRow.get("RESOURCE_TYPE"));
                    Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgResourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL);
                    // The CustomGroup row is taken from the same DataObject; the inner join means
                    // each listed Resource has one.
                    Row cgRow = dataObject.getRow("CustomGroup", cgCriteria);
                    customGroupInfo.put("groupCategory", cgRow.get("GROUP_CATEGORY"));
                    customGroupInfo.put("groupType", cgRow.get("GROUP_TYPE"));
                    List<Long> computerIds = new ArrayList<>();
                    if (memberDo != null && !memberDo.isEmpty()) {
                        // Picks this group's rows out of the batched member result by
                        // GROUP_RESOURCE_ID; a computer in two listed groups appears in both
                        // members lists.
                        Criteria cdRelCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgResourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL);
                        Iterator memberIterator = memberDo.getRows("CustomGroupMemberRel", cdRelCriteria);
                        while (memberIterator.hasNext()) {
                            Row computerRow = (Row) memberIterator.next();
                            computerIds.add((Long) computerRow.get("MEMBER_RESOURCE_ID"));
                        }
                    }
                    customGroupInfo.put("members", computerIds);
                    cgList.add(customGroupInfo);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while get Custom Groups Info: ", e);
        }
        return cgList;
    }

    /**
     * Joins groups to members through CustomGroupMemberRel, then to ManagedComputer, Resource and
     * Computer. It keeps only member computers of the given customer that pass MANAGED_STATUS 61,
     * platform 1 and the version prefixes, in groups of category 1 or 5 and type 1. The result
     * holds CustomGroupMemberRel rows with GROUP_RESOURCE_ID and MEMBER_RESOURCE_ID.
     * DataAccessException goes to the caller.
     */
    private static DataObject getApplicableResourcesFromCG(List<Long> customGroupIds, Long customerId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        selectQuery.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[] {"RESOURCE_ID" }, new String[] {"GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[] {"MEMBER_RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID" }, new String[] {"RESOURCE_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));

        Criteria criteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(getDCManagedCriteria());
        criteria = criteria.and(new Criteria(new Column("CustomGroup", "RESOURCE_ID"), customGroupIds.toArray(), QueryConstants.IN));
        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));
        criteria = criteria.and(getApplicableOSVersionCriteria());
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] {1, 5}, QueryConstants.IN));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL));

        selectQuery.setCriteria(criteria);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Localized text for agent statuses 0, 1, 2 and 10 only; statuses written elsewhere in this
     * class, such as 3, 4 and 11, return null, so callers must handle null.
     */
    public static String getMeAgentStatusRemark(int status) {
        if (status == 0) {
            return I18N.getMsg("ei.agent.status.yet_to_enable");
        }
        else if (status == 1) {
            return I18N.getMsg("ei.agent.status.enabled");
        }
        else if (status == 2) {
            return I18N.getMsg("ei.agent.status.enable_failed");
        }
        else if (status == 10) {
            return I18N.getMsg("ei.agent.status.upgrade_failed");
        }
        else {
            return null;
        }
    }

    /**
     * Converts to an array; a null list throws NullPointerException before the try block.
     */
    public static void removeMultipleEnabledResources(ArrayList<Long> resources, boolean removeFromManagedResource) {
        removeMultipleEnabledResources(resources.toArray(new Long[resources.size()]), removeFromManagedResource);
    }

    /**
     * Deletes the EIEnabledResource rows for the ids and, when removeFromManagedResource is set,
     * marks the same ids removed in EIManagedResource. The insight score
     * message is shown only when some row was actually marked.
     */
    public static void removeMultipleEnabledResources(Long[] resources, boolean removeFromManagedResource) {
        try {
            Criteria resourceIdCriteria = new Criteria(new Column("EIEnabledResource", "RESOURCE_ID"), resources, QueryConstants.IN, Boolean.FALSE);
            SyMUtil.getPersistence().delete(resourceIdCriteria);
            if (removeFromManagedResource) {
                // Uses removeMultipleComputers with includes TRUE, so only these ids are marked,
                // following its 3-or-11 rule; an empty array marks nothing and shows no message.
                ArrayList<Long> removedResources = ResourceUtil.removeMultipleComputers(resources);
                if (!removedResources.isEmpty()) {
                    EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                }
            }
            AGENT_STATUS_LOGGER.log(Level.INFO, "Computers removed from enabled resources are: {0}", Arrays.asList(resources).toString());
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while removing multiple enabled resources: ", e);
        }
    }

    /**
     * Single-id form of removeMultipleEnabledResources.
     */
    public static void removeEnabledResource(Long resourceId, boolean removeFromManagedResource) {
        ResourceUtil.removeMultipleEnabledResources(new Long[] {resourceId}, removeFromManagedResource);
    }

    /**
     * Deletes every EIEnabledResource row and leaves EIManagedResource untouched; failures are
     * only logged.
     */
    public static void removeAllEnabledResources() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("EIEnabledResource");
            SyMUtil.getPersistence().delete(deleteQuery);
            AGENT_STATUS_LOGGER.log(Level.INFO, "All computers removed from enabled resources");
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while removing all enabled resources: ", e);
        }
    }

    /**
     * Finds EIManagedResource rows whose resource has no ManagedComputer row at all (left join
     * plus null test) and marks them through removeMultipleComputers, so rows at status 1 become
     * 11 and others become 3. The rows stay in the table. Rows whose ManagedComputer row still
     * exists, with any MANAGED_STATUS, are not caught here. The insight-score message is shown
     * only if something was marked.
     */
    public static void removeDCRemovedComputers() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
            Join managedResourceJoin = new Join("EIManagedResource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN);
            Criteria nullCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, QueryConstants.EQUAL);
            selectQuery.addSelectColumn(Column.getColumn("EIManagedResource", "RESOURCE_ID"));
            selectQuery.addJoin(managedResourceJoin);
            selectQuery.setCriteria(nullCriteria);
            ArrayList<Long> toRemoveResourceList = new ArrayList<>();
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("EIManagedResource");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long resourceId = (Long) row.get("RESOURCE_ID");
                    toRemoveResourceList.add(resourceId);
                }
            }
            if (!toRemoveResourceList.isEmpty()) {
                ArrayList<Long> removedComputers = ResourceUtil.removeMultipleComputers(toRemoveResourceList);
                if (!removedComputers.isEmpty()) {
                    EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                }
            }
            EA_LOGGER.log(Level.INFO, "DC removed computers removed from EA are {0}", toRemoveResourceList);
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while removing dc unmanaged computers from ", e);
        }
    }

    /**
     * Same three passes as addOrUpdateMultipleComputers but over every eligible computer instead
     * of an id list. removeDCRemovedComputers runs first, so rows left without a ManagedComputer
     * row are marked before the passes, which join from ManagedComputer and so cannot revive them.
     * Unlike the list version, exceptions are logged and not rethrown, and the ids gathered so far
     * are returned.
     */
    public static ArrayList<Long> addOrUpdateAllApplicableComputers() {
        ArrayList<Long> toInstallResources = new ArrayList<>();
        try {
            removeDCRemovedComputers();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join computerJoin = new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
            Join eiManagedResourceJoin = new Join("ManagedComputer", "EIManagedResource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN);
            Criteria criteria = getApplicableOSVersionCriteria();
            criteria = criteria.and(getDCManagedCriteria());
            Criteria nullCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), null, QueryConstants.EQUAL);
            Criteria uninstalledCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), 
                    new Integer[] {3, 4}, 
                    QueryConstants.IN);

            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "*"));
            selectQuery.addSelectColumn(Column.getColumn("EIManagedResource", "*"));
            selectQuery.addJoin(computerJoin);
            selectQuery.addJoin(eiManagedResourceJoin);
            // Reset pass: rows at 3 or 4 for eligible computers go back to initial values.
            selectQuery.setCriteria(criteria.and(uninstalledCriteria));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if ((dataObject != null) && !dataObject.isEmpty()) {
                Iterator managedRows = dataObject.getRows("EIManagedResource");
                while(managedRows.hasNext()) {
                    Row managedRow = (Row) managedRows.next();
                    Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                    managedRow.set("AGENT_VERSION", "0.0.0");
                    managedRow.set("PREV_AGENT_VERSION", "0.0.0");
                    managedRow.set("STATUS", 0);
                    managedRow.set("COMPONENT_STATUS", 0);
                    managedRow.set("REMARKS", "ei.agent.component_status.yet_to_enable");
                    managedRow.set("REMARKS_ARGS", null);
                    managedRow.set("INSTALLED_TIME", -1L);
                    managedRow.set("UPDATED_TIME", System.currentTimeMillis());
                    dataObject.updateRow(managedRow);
                    toInstallResources.add(resourceId);
                }   
                SyMUtil.getPersistence().update(dataObject);
            }

            Criteria removedCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), 11, QueryConstants.EQUAL);
            // Revive pass: rows at 11 for eligible computers return to status 1 and component 1,
            // keeping versions and INSTALLED_TIME.
            selectQuery.setCriteria(criteria.and(removedCriteria));
            DataObject removedDO = SyMUtil.getPersistence().get(selectQuery);
            if ((removedDO != null) && !removedDO.isEmpty()) {
                Iterator managedRows = removedDO.getRows("EIManagedResource");
                while (managedRows.hasNext()) {
                    Row managedRow = (Row) managedRows.next();
                    Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                    managedRow.set("STATUS", 1);
                    managedRow.set("COMPONENT_STATUS", 1);
                    managedRow.set("REMARKS", "ei.agent.component_status.enabled");
                    managedRow.set("REMARKS_ARGS", null);
                    managedRow.set("UPDATED_TIME", System.currentTimeMillis());
                    removedDO.updateRow(managedRow);
                    toInstallResources.add(resourceId);
                }
                SyMUtil.getPersistence().update(removedDO);
            }

            // Insert pass: eligible computers with no row get one; here REMARKS_ARGS is not set on
            // the new row.
            selectQuery.setCriteria(criteria.and(nullCriteria));

            dataObject = SyMUtil.getPersistence().get(selectQuery);
            DataObject insertionDO = SyMUtil.getPersistence().constructDataObject();
            if ((dataObject != null) && !dataObject.isEmpty()) {
                Iterator managedRows = dataObject.getRows("ManagedComputer");
                while(managedRows.hasNext()) {
                    Row managedRow = (Row) managedRows.next();
                    Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                    Row resourceRow = new Row("EIManagedResource");
                    resourceRow.set("RESOURCE_ID", resourceId);
                    resourceRow.set("AGENT_VERSION", "0.0.0");
                    resourceRow.set("PREV_AGENT_VERSION", "0.0.0");
                    resourceRow.set("STATUS", 0);
                    resourceRow.set("COMPONENT_STATUS", 0);
                    resourceRow.set("REMARKS", "ei.agent.component_status.yet_to_enable");
                    resourceRow.set("INSTALLED_TIME", -1L);
                    resourceRow.set("UPDATED_TIME", System.currentTimeMillis());
                    insertionDO.addRow(resourceRow);
                    toInstallResources.add(resourceId);
                }
                SyMUtil.getPersistence().add(insertionDO);
            }
            // Refreshes the SoM message for the customer that CustomerInfoUtil reports, after all
            // three passes.
            EICommonUtil.showOrHideSoMUndefinedMessage(CustomerInfoUtil.getInstance().getCustomerId());
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while adding or updating all applicable computers: ", e);
        }
        return toInstallResources;
    }

    /**
     * Single-group form; the result is a set of member computer ids.
     */
    public static HashSet<Long> getCGMembersList(Long customGroupId) throws Exception {
        return getCGMembersList(new ArrayList<Long>(Arrays.asList(new Long[] {customGroupId})));
    }

    /**
     * The customer comes from CustomerInfoUtil, not from a parameter. The HashSet removes
     * duplicates when a computer belongs to several groups, and members failing the eligibility
     * tests in getApplicableResourcesFromCG are left out.
     */
    public static HashSet<Long> getCGMembersList(ArrayList<Long> customGroupList) throws Exception {
        HashSet<Long> resourceIds = new HashSet<>();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        DataObject memberDo = getApplicableResourcesFromCG(customGroupList, customerId);
        if (memberDo != null && !memberDo.isEmpty()) {
            Iterator memberIterator = memberDo.getRows("CustomGroupMemberRel");
            while (memberIterator.hasNext()) {
                Row computerRow = (Row) memberIterator.next();
                resourceIds.add((Long) computerRow.get("MEMBER_RESOURCE_ID"));
            }
        }
        return resourceIds;
    }

    /**
     * Deletes rows at status 3 or 4 outright; rows at 11 stay. Exceptions go to the caller.
     */
    public static void deleteUninstalledComputers() throws Exception{
        DeleteQuery deleteQuery = new DeleteQueryImpl("EIManagedResource");
        deleteQuery.setCriteria(new Criteria(new Column("EIManagedResource", "STATUS"), 
                    new Integer[] {3, 4},
                    QueryConstants.IN));
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Deletes every EIEnabledResource row whose id is not in the set and returns true if the
     * delete count was above zero, which handleLimitedEnableResources treats as a change.
     */
    public static boolean removeUnselectedEnabledResources(HashSet<Long> allResourceSet) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("EIEnabledResource");
        deleteQuery.setCriteria(new Criteria(new Column("EIEnabledResource", "RESOURCE_ID"), allResourceSet.toArray(), 
                    QueryConstants.NOT_IN));
        int deletedCount = SyMUtil.getPersistence().delete(deleteQuery);
        if (deletedCount > 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Two passes over the given groups of category 1 or 5 and type 1. Groups that already have an
     * EIEnabledResource row get UPDATED_TIME refreshed; groups without one get a new row. Only
     * inserts set the return value. Example: [100, 200] with 100 already enabled refreshes 100,
     * inserts 200 and returns true; if both were enabled it returns false even though timestamps
     * moved.
     */
    public static boolean addOrUpdateNewlyEnabledCGResources(ArrayList<Long> customGroupList) throws Exception {
        boolean addStatus = Boolean.FALSE;
        SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("CustomGroup"));
        Join eiEnabledResourceJoin = new Join("CustomGroup", "EIEnabledResource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN);
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] {1, 5}, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupList.toArray(), QueryConstants.IN));
        Criteria resourceAvailableCriteria = new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
        
        selectQuery.addJoin(eiEnabledResourceJoin);
        selectQuery.setCriteria(criteria.and(resourceAvailableCriteria));

        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        // Selecting EIEnabledResource.* returns whole rows that can be updated in the first pass;
        // in the second pass those columns are null and only CustomGroup rows are read.
        selectQuery.addSelectColumn(Column.getColumn("EIEnabledResource", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator enabledRows = dataObject.getRows("EIEnabledResource");
            while (enabledRows.hasNext()) {
                Row enabledRow = (Row) enabledRows.next();
                enabledRow.set("UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(enabledRow);
            }
            SyMUtil.getPersistence().update(dataObject);
        }
        
        // The same query is reused with the null test to find groups that have no enabled row yet.
        Criteria resourceUnavailableCriteria = new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.EQUAL);
        
        selectQuery.setCriteria(criteria.and(resourceUnavailableCriteria));
        dataObject = SyMUtil.getPersistence().get(selectQuery);
        DataObject enabledRowsDO = SyMUtil.getPersistence().constructDataObject();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator cgRows = dataObject.getRows("CustomGroup");
            while (cgRows.hasNext()) {
                Row cgRow = (Row) cgRows.next();
                Row enabledRow = new Row("EIEnabledResource");
                Long resourceId = (Long) cgRow.get("RESOURCE_ID");
                enabledRow.set("RESOURCE_ID", resourceId);
                enabledRow.set("UPDATED_TIME", System.currentTimeMillis());
                enabledRowsDO.addRow(enabledRow);
                addStatus = Boolean.TRUE;
            }
            SyMUtil.getPersistence().add(enabledRowsDO);
        }
        return addStatus;
    }

    /**
     * Computer version of the group method: the given ids must pass the version and MANAGED_STATUS
     * 61 tests. Existing enabled rows get a new UPDATED_TIME, and missing ones are inserted. Only
     * inserts make it return true.
     */
    public static boolean addOrUpdateNewlyEnabledComputerResources(ArrayList<Long> computerList) throws Exception {
        boolean addStatus = Boolean.FALSE;
        SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("ManagedComputer"));
        Join computerJoin = new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
        Join eiEnabledResourceJoin = new Join("ManagedComputer", "EIEnabledResource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(computerJoin);
        selectQuery.addJoin(eiEnabledResourceJoin);

        Criteria criteria = getApplicableOSVersionCriteria();
        criteria = criteria.and(getDCManagedCriteria());
        criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), computerList.toArray(), QueryConstants.IN));
        Criteria resourceAvailableCriteria = new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
        
        selectQuery.setCriteria(criteria.and(resourceAvailableCriteria));

        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EIEnabledResource", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator enabledRows = dataObject.getRows("EIEnabledResource");
            while (enabledRows.hasNext()) {
                Row enabledRow = (Row) enabledRows.next();
                enabledRow.set("UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(enabledRow);
            }
            SyMUtil.getPersistence().update(dataObject);
        }
        
        // Left-join nulls mark computers with no enabled row; each gets a fresh row.
        Criteria resourceUnavailableCriteria = new Criteria(Column.getColumn("EIEnabledResource", "RESOURCE_ID"), null, QueryConstants.EQUAL);
        
        selectQuery.setCriteria(criteria.and(resourceUnavailableCriteria));
        dataObject = SyMUtil.getPersistence().get(selectQuery);
        DataObject enabledRowsDO = SyMUtil.getPersistence().constructDataObject();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator managedRows = dataObject.getRows("ManagedComputer");
            while (managedRows.hasNext()) {
                Row managedRow = (Row) managedRows.next();
                Row enabledRow = new Row("EIEnabledResource");
                Long resourceId = (Long) managedRow.get("RESOURCE_ID");
                enabledRow.set("RESOURCE_ID", resourceId);
                enabledRow.set("UPDATED_TIME", System.currentTimeMillis());
                enabledRowsDO.addRow(enabledRow);
                addStatus = Boolean.TRUE;
            }
            SyMUtil.getPersistence().add(enabledRowsDO);
        }
        return addStatus;
    }

    /**
     * Applies a new selection of groups and computers. It first rewrites EIEnabledResource: rows
     * outside the selection are deleted, then selected groups and then computers are refreshed or
     * inserted. With add-on status 2 and nothing deleted or inserted it throws APIException;
     * timestamp refreshes made before that are already written. It then marks every
     * EIManagedResource row outside the union of group members and direct computers, and adds or
     * revives those inside it. Exceptions are logged to the server logger and rethrown.
     */
    public static ArrayList<Long> handleLimitedEnableResources(ArrayList<Long> customGroupList, ArrayList<Long> computerList, int currentAddonStatus) throws Exception {
        ArrayList<Long> newlyEnabledResources = new ArrayList<>();
        ArrayList<Long> removedResources = new ArrayList<>();
        try {
            HashSet<Long> allResourcesSet = new HashSet<Long>(computerList);
            allResourcesSet.addAll(customGroupList);
            boolean didRemoveUnselectedEnabledResources = removeUnselectedEnabledResources(allResourcesSet);
            boolean didAddOrUpdateNewlyEnabledCGResources = addOrUpdateNewlyEnabledCGResources(customGroupList);
            boolean didAddOrUpdateNewlyEnabledComputerResources = addOrUpdateNewlyEnabledComputerResources(computerList);

            // Timestamp-only refreshes do not count as changes, so resubmitting an identical
            // selection at status 2 raises GENERIC0001.
            if (currentAddonStatus == 2 && !didRemoveUnselectedEnabledResources && !didAddOrUpdateNewlyEnabledCGResources && !didAddOrUpdateNewlyEnabledComputerResources) {
                throw new APIException("GENERIC0001", com.adventnet.i18n.I18N.getMsg("ei.addon.no_endpoints_or_groups_changes"));
            }

            // Group members pass the eligibility tests in getApplicableResourcesFromCG; direct
            // computers are added as given and are filtered later by the add and remove calls.
            HashSet<Long> allComputerSet = getCGMembersList(customGroupList);
            for (Long resourceId : computerList) {
                allComputerSet.add(resourceId);
            }
            // includes FALSE marks every EIManagedResource row whose id is outside the set; an
            // empty selection therefore marks every row in the table.
            removedResources = ResourceUtil.removeMultipleComputers(allComputerSet.toArray(new Long[0]), Boolean.FALSE);
            newlyEnabledResources = ResourceUtil.addOrUpdateMultipleComputers(new ArrayList<Long>(allComputerSet));
            // The insight-score message is shown only when the add-on status is not 0 and some
            // computer was added, revived or marked.
            if (currentAddonStatus != 0 && (!newlyEnabledResources.isEmpty() || !removedResources.isEmpty())) {
                EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
            }
            return newlyEnabledResources;
        }
        catch (Exception e) {
            EA_LOGGER.log(Level.SEVERE, "Exception while handling limited enabled resources: ", e);
            throw e;
        }
    }

    /**
     * Returns up to maxSize of the given resources whose ResourceLiveStatus.STATUS equals
     * LiveStatusConstants.resourceLive and whose branch office has HAS_MASTERAGENT false. Results
     * are sorted by STATUS_UPDATE_TIME descending, so the most recently updated come first.
     * Resources with no branch membership or no live-status row are dropped by the inner joins.
     * Exceptions are logged at WARNING and the list gathered so far is returned.
     */
    public static ArrayList<Long> processAgentBulkOndemandResources(ArrayList<Long> resourcesList, int maxSize){
		ArrayList<Long> filteredResourcesList = new ArrayList<Long>();
        try{
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
            Join memberRelJoin = new Join("BranchMemberResourceRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join branchDetailJoin = new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN);
            Join resourceLiveStatusJoin = new Join("BranchMemberResourceRel", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(memberRelJoin);
            selectQuery.addJoin(branchDetailJoin);
            selectQuery.addJoin(resourceLiveStatusJoin);
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME"));

            Column resourceColumn = Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID");
            Criteria criteria = new Criteria(resourceColumn, resourcesList.toArray(), QueryConstants.IN);

            Column liveStatusColumn = Column.getColumn("ResourceLiveStatus", "STATUS");
            Criteria liveStatusCriteria = new Criteria(liveStatusColumn, LiveStatusConstants.resourceLive, QueryConstants.EQUAL);

            Criteria dsCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.FALSE, QueryConstants.EQUAL);
            
            criteria = criteria.and(liveStatusCriteria).and(dsCriteria);

            selectQuery.setCriteria(criteria);

            SortColumn sortColumn = new SortColumn(Column.getColumn("ResourceLiveStatus", "STATUS_UPDATE_TIME"), Boolean.FALSE);
            selectQuery.addSortColumn(sortColumn);

            // Range(0, maxSize) caps the batch; for example 250 live candidates with maxSize 100
            // keep the 100 most recently updated.
            selectQuery.setRange(new Range(0, maxSize));

            DataObject resourceDO = SyMUtil.getPersistence().get(selectQuery);
            if (!resourceDO.isEmpty()) {
                Iterator iterator = resourceDO.getRows("BranchMemberResourceRel");
                while (iterator.hasNext()) {
                    Row branchRow = (Row)iterator.next();
                    Long resourceID = (Long)branchRow.get("RESOURCE_ID");
                    filteredResourcesList.add(resourceID);
                }
            }
        } catch (Exception e) {
        	EXCEPTION_LOGGER.log(Level.WARNING, "Exception while removing DS resources: ", e);
        }
		return filteredResourcesList;
	}

    /**
     * Sends nothing unless the send_ns_request property is absent or equals "true" in any case.
     * The batch cap defaults to 100 and is overridden by a non-empty property value; a non-numeric
     * value throws NumberFormatException to the caller, since no try block covers it. Resources
     * beyond the cap are not sent in this call.
     */
    public static void sendAgentInstallBulkRequest(ArrayList<Long> resourceList) {
		String sendNSRequest = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("ei.agent_install.send_ns_request");
		if(sendNSRequest == null || sendNSRequest.equalsIgnoreCase("true")) {
			String nsRequestMaxResourceCount = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("ei.agent_install.ns_request_max_resource_count");
            int maxResCount = 100;
			if (nsRequestMaxResourceCount != null && !nsRequestMaxResourceCount.isEmpty()){
				maxResCount = Integer.parseInt(nsRequestMaxResourceCount);
			}
			ArrayList<Long> filteredResourceList = processAgentBulkOndemandResources(resourceList, maxResCount);
            sendAgentInstallBulkNSRequest(filteredResourceList);
		}
	}
	
    /**
     * Schedules IntelligenceAddonNSTask to run asynchronously with the current customer id, the
     * filtered resource list and request command 1301; an empty list is still scheduled.
     * Scheduling errors are only logged.
     */
    private static void sendAgentInstallBulkNSRequest(ArrayList<Long> resourcesList) {
		try {
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			HashMap taskInfoMap = new HashMap();
			taskInfoMap.put("taskName", "IntelligenceAddonNSTask");
			taskInfoMap.put("schedulerTime", System.currentTimeMillis());
			Properties taskProp = new Properties();
			taskProp.put("customerId", customerId);
			taskProp.put("resourcesList", resourcesList);
			taskProp.put("requestCommand", 1301);
			ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(IntelligenceAddonNSTask.class.getCanonicalName(), taskInfoMap, taskProp, null);
		} catch (Exception ex) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while initiating SecurityAddonNSTask ", ex);
		}
	}
}
