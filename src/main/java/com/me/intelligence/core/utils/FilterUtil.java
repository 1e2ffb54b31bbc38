/*
 * Builds the option lists behind search and filter pickers, plus column metadata for filters.
 * Remote offices, custom groups and computers are read from the database, while computer types and
 * agent statuses come from in-memory maps. Every list method takes either an explicit list of
 * values or a free-text filter, pages by the given Range, and returns maps keyed "searchValue" and
 * "displayValue". The query methods limit rows to what the login may see: getUserMappedCGList
 * relies on getCompTechnicianScopeCriteria, which in turn calls getUserIDsForAAARoleName. Failures
 * are logged and an empty or partly filled result is returned instead of thrown.
 */
package com.me.intelligence.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.constants.ComputerTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FilterUtil {

    /**
     * Receives the FINEST trace of the generated role-lookup SQL; caught exceptions go to
     * EXCEPTION_LOGGER instead.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    /**
     * Set on the first getInstance call and handed back on every later call; the class keeps no
     * other state.
     */
    private static FilterUtil filterUtil;

    /**
     * Private so that instances come only from getInstance.
     */
    private FilterUtil(){

    }

    public static FilterUtil getInstance() {
        if (filterUtil == null) {
            filterUtil = new FilterUtil();
        }
        return filterUtil;
    }

    /**
     * Returns the remote offices visible to loginID, sorted by name and cut to range, with the
     * office name used as both searchValue and displayValue. A non-empty customSearchValuesList
     * wins over filter, and filter is then ignored. On failure the list is returned as filled so
     * far, which is empty when the query itself fails.
     */
    public List getUserMappedROList(Long loginID, Range range, String filter, List customSearchValuesList) {
        List roSearchValues = new ArrayList<>();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            // Users who manage all computers get no mapping join and no criteria, so every office
            // is eligible for them.
            if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
                Join join = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2);
                sq.addJoin(join);
                sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
                // Given its own alias so it stays apart from the BranchOfficeDetails
                // BRANCH_OFFICE_ID selected below.
                sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID", "USERRO_BRANCH_OFFICE_ID"));
                Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, 0);
                sq.setCriteria(criteria);
            }
            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BRANCH_OFFICE_ID"));
            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            // Still null for users who manage all computers, which is why both branches below
            // check for null before calling and().
            Criteria criteria = sq.getCriteria();
            if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
                // Explicit values are compared with the office name, matching what this method
                // puts in searchValue.
                Criteria customSearchCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), customSearchValuesList.toArray(), 8, false);
                criteria = criteria != null ? criteria.and(customSearchCriteria) : customSearchCriteria;
                sq.setCriteria(criteria);
            } else if (filter != null && !filter.isEmpty()) {
                // Checking the filter value satisfies the user entered search.
                Criteria filterCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), filter, 12, false);
                criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
                sq.setCriteria(criteria);
            }
            // Sorting by name together with the range gives pages in name order.
            sq.addSortColumn(new SortColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), true));
            sq.setRange(range); // For Pagination
            DataObject branOffDo = SyMUtil.getPersistence().get(sq);
            // Rows are read only when the result actually holds BranchOfficeDetails rows;
            // otherwise the empty list is returned.
            if (!branOffDo.isEmpty() && branOffDo.containsTable("BranchOfficeDetails")) {
                Iterator iterator = branOffDo.getRows("BranchOfficeDetails");
                while (iterator.hasNext()) {
                    HashMap searchData = new HashMap<>();
                    Row row = (Row) iterator.next();
                    String remoteOfficeName = (String) row.get("BRANCH_OFFICE_NAME");
                    searchData.put("searchValue", remoteOfficeName);
                    searchData.put("displayValue", remoteOfficeName);
                    roSearchValues.add(searchData);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Error in getting the RO list of user IDs", e);
        }
        return roSearchValues;
    }

    /**
     * Returns custom groups as Resource rows joined to CustomGroup, limited to GROUP_TYPE 1 and
     * GROUP_CATEGORY 1 or 5, sorted by name and paged by range. Unlike the office and computer
     * lists, searchValue here is the group's RESOURCE_ID as a string and displayValue is its name.
     * Because of that, customSearchValuesList is matched against RESOURCE_ID, not against names.
     */
    public List getUserMappedCGList(Long loginId, Range range, String filter, List customSearchValuesList) {
        List cgSearchValue = new ArrayList<>();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Resource"));
            Join join = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
            Criteria cri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1), Integer.valueOf(5)}, 8);
            criteria = criteria.and(cri);
            sq.addJoin(join);
            if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
                Criteria customSearchCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customSearchValuesList.toArray(), 8, false);
                criteria = criteria.and(customSearchCriteria);
            } else if (filter != null && !filter.isEmpty()) {
                // Checking the filter value satisfies the user entered search.
                Criteria filterCriteria = new Criteria(Column.getColumn("Resource", "NAME"), filter, 12, false);
                criteria = criteria.and(filterCriteria);
            }
            // Users in the admin role or holding CA_Write skip this block and see every group that
            // passes the type, category and search criteria.
            if (!DMUserHandler.isUserInAdminRole(loginId) && !DMUserHandler.isUserInRole(loginId, "CA_Write")) {
                // Uses the current customer context and falls back to the customer of the
                // logged-in user when none is set.
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerId == null) {
                    customerId = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
                }
                Criteria otherTechCGCriteria = null;
                Map<String, Boolean> shareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(customerId);
                // Shared-technician visibility is built only when at least one share setting is
                // true; an empty or all-false map leaves otherTechCGCriteria null.
                if (!shareSettings.isEmpty() && shareSettings.values().stream().anyMatch(Boolean::booleanValue)) {
                    List<Long> allowedSet = new ArrayList<>();
                    // Collects the IDs of technicians whose groups this login may see, then adds
                    // the login's own user ID, so groups it owns also match OWNED_BY.
                    CustomGroupCoreUtil.addCGSharingTechUserIds(allowedSet, loginId, customerId);
                    allowedSet.add(DMUserHandler.getUserID(loginId));
                    otherTechCGCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), allowedSet.toArray(), 8);
                    otherTechCGCriteria = otherTechCGCriteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(1), 0));
                    otherTechCGCriteria = otherTechCGCriteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0));
                }
                // CustomGroupExtn is joined only for restricted users, because only the CREATED_BY
                // and OWNED_BY criteria below need it.
                sq.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
                Criteria adminCGShareCriteria = getCompTechnicianScopeCriteria(customerId);
                Criteria currentUserCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginId), 0);
                // When both the admin scope and the shared-technician criteria are null, the user
                // sees only the groups they created among those that the type, category and search
                // criteria allow.
                if (otherTechCGCriteria != null && adminCGShareCriteria != null) {
                    // A group passes if this user created it, if an admin-scope user created it,
                    // or if a sharing technician owns it with category 1 and type 1.
                    criteria = criteria.and(currentUserCriteria.or(adminCGShareCriteria).or(otherTechCGCriteria));
                } else if (adminCGShareCriteria != null) {
                    criteria = criteria.and(currentUserCriteria.or(adminCGShareCriteria));
                } else if (otherTechCGCriteria != null) {
                    criteria = criteria.and(currentUserCriteria.or(otherTechCGCriteria));
                } else {
                    criteria = criteria.and(currentUserCriteria);
                }
            }
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("Resource", "NAME"));
            SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            sq.addSortColumn(sortCol, 0);
            sq.setRange(range); // For Pagination
            DataObject cgResDo = SyMUtil.getPersistence().get(sq);
            if (!cgResDo.isEmpty() && cgResDo.containsTable("Resource")) {
                Iterator iterator = cgResDo.getRows("Resource");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long customGroupId = (Long) row.get("RESOURCE_ID");
                    String customGroupName = (String) row.get("NAME");
                    HashMap cgSearchData = new HashMap<>();
                    // The ID is concatenated into a String, so a RESOURCE_ID of 1234 gives
                    // searchValue "1234".
                    cgSearchData.put("searchValue", "" + customGroupId);
                    cgSearchData.put("displayValue", customGroupName);
                    cgSearchValue.add(cgSearchData);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Error in getting the CG list of user IDs", e);
        }
        return cgSearchValue;
    }

    /**
     * Returns null unless the SyM parameter isCompCGShareSettingsEnabled parses as true.
     * Boolean.parseBoolean treats a missing value, or anything but "true" in any case, as false.
     * When the setting is on, the criteria match CREATED_BY against the user IDs of Common_Write
     * and CA_Write holders for the customer, plus the DC system user and a null value. Any
     * exception is logged and null is returned, so getUserMappedCGList then builds its visibility
     * rule without admin scope.
     */
    private Criteria getCompTechnicianScopeCriteria(Long customerId) {
        Criteria adminUsersUserIdCriteria = null;
        try {
            boolean isCompCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
            if (isCompCGShareSettingsEnabled) {
                List<String> roleNameList = Arrays.asList("Common_Write", "CA_Write");
                List<Long> adminUsersUserIdList = getUserIDsForAAARoleName(roleNameList, customerId);
                // The list comes back as a new ArrayList from getUserIDsForAAARoleName, so these
                // two add calls are allowed.
                adminUsersUserIdList.add(DMUserHandler.getUserID(EventConstant.DC_SYSTEM_USER));
                adminUsersUserIdList.add(null);
                adminUsersUserIdCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), adminUsersUserIdList.toArray(), 8);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception in setTechnicianScopeCriteria ", e);
        }
        return adminUsersUserIdCriteria;
    }

    /**
     * Finds the users holding any of the given role names by joining AaaRole to AaaAuthorizedRole,
     * then AaaAccount, then AaaLogin, and reads USER_ID from the AaaLogin rows. The IDs go through
     * a HashSet, so a user holding several of the roles appears once, and the returned order is
     * not fixed. customerID is used only in MSP mode; otherwise users of every customer are
     * returned. On failure it returns whatever IDs were collected, often none.
     */
    public ArrayList getUserIDsForAAARoleName(List<String> aaaRoleNames, Long customerID) {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        HashSet<Long> userIds = new HashSet<>();
        try {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
                Join aaaAuthorizedRoleJoin = new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2);
                Join aaaAccountJoin = new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2);
                sq.addJoin(aaaAuthorizedRoleJoin);
                sq.addJoin(aaaAccountJoin);
                sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
                sq.addSelectColumn(new Column("AaaLogin", "*"));
                Criteria aaaRoleNameCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), aaaRoleNames.toArray(), 8,false);
                if (isMSP) {
                    // In MSP mode each login is tied to customers through
                    // LoginUserCustomerMapping, and only logins mapped to customerID are kept.
                    sq.addJoin(new Join("AaaLogin","LoginUserCustomerMapping", new String[]{"USER_ID"}, new String[]{"DC_USER_ID"},2));
                    aaaRoleNameCrit = aaaRoleNameCrit.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerID , 0, false));
                }
                sq.setCriteria(aaaRoleNameCrit);
                EA_LOGGER.log(Level.FINEST, "getUserIDsForAAARoleName with customer id query : " + RelationalAPI.getInstance().getSelectSQL(sq));            
            DataObject adminDO = SyMUtil.getPersistence().get(sq);
            if (!adminDO.isEmpty()) {
                Iterator aaaAccountRows = adminDO.getRows("AaaLogin");
                while (aaaAccountRows.hasNext()) {
                    final Row aaaAccountRow = (Row) aaaAccountRows.next();
                    Long userId = (Long) aaaAccountRow.get("USER_ID");
                    userIds.add(userId);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception in getUserIDsForAAARoleName ", e);
        }
        return new ArrayList<>(userIds);
    }

    /**
     * Returns the names of managed computers the login may see, used as both searchValue and
     * displayValue, sorted by name and paged by range. The base filter comes from
     * ResourceUtil.getIntelligenceManagedCriteria. Logins whose scope is not ALL_MGD_USER are
     * further restricted through UserResourceMapping. A non-empty customSearchValuesList takes
     * precedence over filter.
     */
    public List getUserMappedComputerList(Long loginId, Range range, String filter, List customSearchValuesList) {
        List computerList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
        Join resourceJoin = new Join("EIManagedResource", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        Join userJoin = new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        try {
            selectQuery.addJoin(resourceJoin);
            Long userScope = DMUserHandler.getLoginScope(loginId);
            Criteria managedCompCrit = ResourceUtil.getIntelligenceManagedCriteria();
            // Only users whose scope covers all managed computers skip the per-login resource
            // mapping.
            if (!userScope.equals(DCUserConstants.ALL_MGD_USER)) {
                selectQuery.addJoin(userJoin);
                Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                managedCompCrit = managedCompCrit.and(userCriteria);
            }
            selectQuery.setCriteria(managedCompCrit);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
                Criteria customSearchCriteria = new Criteria(Column.getColumn("Resource", "NAME"), customSearchValuesList.toArray(), 8, false);
                // Adds to the criteria set just above, so the explicit names narrow the visibility
                // rule and do not replace it.
                selectQuery.setCriteria(selectQuery.getCriteria().and(customSearchCriteria));
            } else if (filter != null && !filter.isEmpty()) {
                Criteria filterCriteria = new Criteria(Column.getColumn("Resource", "NAME"), filter, 12, false);
                selectQuery.setCriteria(selectQuery.getCriteria().and(filterCriteria));
            }
            // The range and sort are both applied when the query runs, so the order of these two
            // calls does not change the page returned.
            selectQuery.setRange(range); // For Pagination
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"),true));
            DataObject compResDO = SyMUtil.getPersistence().get(selectQuery);
            if(!compResDO.isEmpty() && compResDO.containsTable("Resource")){
                Iterator iterator = compResDO.getRows("Resource");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    String computerName = (String) row.get("NAME");
                    HashMap compSearchData  = new HashMap<>();
                    compSearchData.put("searchValue",computerName);
                    compSearchData.put("displayValue",computerName);
                    computerList.add(compSearchData);
                }
            }
        }catch (Exception e){
            EXCEPTION_LOGGER.log(Level.WARNING, "Error in getting the Computer list for user ID", e);
        }
        return computerList;
    }

    /**
     * Pages the in-memory COMPUTER_TYPE_MAP instead of querying, counting entries from 1 in
     * iteration order. Entries whose counter is below startIndex are skipped, and the walk stops
     * once the counter reaches startIndex plus numberOfObjects. With start 1 and count 10,
     * counters 1 to 10 are examined; with start 0 and count 10, only counters 1 to 9 are examined.
     * Paging happens before matching, so a page can hold fewer entries than numberOfObjects. A
     * startIndex above the map size gives an empty list.
     */
    public List getComputerTypeList(Long loginId, Range range, String filter, List customSearchValuesList) {
        List computerTypeList = new ArrayList();
        try {
            int totalMapSize = ComputerTypes.COMPUTER_TYPE_MAP.size();
            int startObjectCount = range.getStartIndex();
            int maxObjectCount = range.getStartIndex() + range.getNumberOfObjects();
            if (startObjectCount <= totalMapSize) {
                int valueCounter = 0;
                for (Map.Entry<Integer, String> computerType : ComputerTypes.COMPUTER_TYPE_MAP.entrySet()) {
                    ++valueCounter;
                    if (valueCounter < startObjectCount) {
                        continue;
                    }
                    if (valueCounter >= maxObjectCount) {
                        return computerTypeList;
                    }
                    String computerTypeVal = computerType.getValue();
                    Boolean isValidData = Boolean.FALSE;
                    // The explicit list is checked with List.contains, an exact and case-sensitive
                    // match, while the filter below ignores case.
                    if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
                        if (customSearchValuesList.contains(computerTypeVal)) {
                            isValidData = Boolean.TRUE;
                        }
                    } else if (filter != null && !filter.isEmpty()) {
                        // Case-insensitive contains check, like the query based filters
                        if (computerTypeVal != null && computerTypeVal.toLowerCase().contains(filter.toLowerCase())) {
                            isValidData = Boolean.TRUE;
                        }
                    } else {
                        isValidData = Boolean.TRUE;
                    }
                    if (isValidData) {
                        HashMap computerTypeSearchData = new HashMap();
                        computerTypeSearchData.put("searchValue", computerTypeVal);
                        computerTypeSearchData.put("displayValue", computerTypeVal);
                        computerTypeList.add(computerTypeSearchData);
                    }
                }
                return computerTypeList;
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Error in getting the computer type list: ", e);
        }
        return computerTypeList;
    }

    /**
     * Uses the same counter-based paging and matching as getComputerTypeList, over four agent
     * statuses rebuilt on every call with localized text. searchValue is the Integer status code
     * and displayValue is the localized text. customSearchValuesList and filter are compared with
     * the localized text, not with the code. With four entries, any startIndex above 4 returns an
     * empty list.
     */
    public List getMEAgentStatusList(Long loginId, Range range, String filter, List customSearchValuesList) {
        List statusList = new ArrayList();
        try {

            Map<Integer, String> statusMap = new HashMap();
            statusMap.put(0, I18N.getMsg("ei.agent.status.yet_to_enable"));
            statusMap.put(1, I18N.getMsg("ei.agent.status.enabled"));
            statusMap.put(2, I18N.getMsg("ei.agent.status.enable_failed"));
            statusMap.put(10, I18N.getMsg("ei.agent.status.upgrade_failed"));
            int totalMapSize = statusMap.size();
            int startObjectCount = range.getStartIndex();
            int maxObjectCount = range.getStartIndex() + range.getNumberOfObjects();
            if (startObjectCount <= totalMapSize) {
                int valueCounter = 0;
                for (Map.Entry<Integer, String> statusEntry : statusMap.entrySet()) {
                    ++valueCounter;
                    if (valueCounter < startObjectCount) {
                        continue;
                    }
                    if (valueCounter >= maxObjectCount) {
                        return statusList;
                    }
                    String statusVal = statusEntry.getValue();
                    Boolean isValidData = Boolean.FALSE;
                    if (customSearchValuesList != null && !customSearchValuesList.isEmpty()) {
                        if (customSearchValuesList.contains(statusVal)) {
                            isValidData = Boolean.TRUE;
                        }
                    } else if (filter != null && !filter.isEmpty()) {
                        // Case-insensitive contains check, like the query based filters
                        if (statusVal != null && statusVal.toLowerCase().contains(filter.toLowerCase())) {
                            isValidData = Boolean.TRUE;
                        }
                    } else {
                        isValidData = Boolean.TRUE;
                    }
                    if (isValidData) {
                        HashMap statusSearchData = new HashMap();
                        // The key stays an Integer, so callers get a numeric code here but text
                        // from the other list methods.
                        statusSearchData.put("searchValue", statusEntry.getKey());
                        statusSearchData.put("displayValue", statusVal);
                        statusList.add(statusSearchData);
                    }
                }
                return statusList;
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Error in getting the status list: ", e);
        }
        return statusList;
    }

    /**
     * Turns a comparator word and a value into the IDs of computer types whose names match, using
     * case-sensitive String methods. "not empty" adds every type regardless of value, and an
     * unrecognised comparator yields an empty list. For example, "like" with "ab" picks every type
     * whose name contains "ab", and "not like" picks the rest. comparator must be non-null, since
     * equals is called on it and nothing here catches the exception.
     */
    public ArrayList<Integer> getComputerTypeIdList(String comparator, String value) {
        ArrayList<Integer> computerTypeIdList = new ArrayList<>();
        for (Map.Entry<Integer, String> computerType : ComputerTypes.COMPUTER_TYPE_MAP.entrySet()) {
            String computerTypeVal = computerType.getValue();
            if (comparator.equals("equal") && computerTypeVal.equals(value)) {
                computerTypeIdList.add(computerType.getKey());
            }else if(comparator.equals("not equal") && !computerTypeVal.equals(value)){
                computerTypeIdList.add(computerType.getKey());
            }else if(comparator.equals("not empty")){
                computerTypeIdList.add(computerType.getKey());
            }else if(comparator.equals("starts with") && computerTypeVal.startsWith(value)){
                computerTypeIdList.add(computerType.getKey());
            }else if(comparator.equals("ends with") && computerTypeVal.endsWith(value)){
                computerTypeIdList.add(computerType.getKey());
            }else if(comparator.equals("like") && computerTypeVal.contains(value)){
                computerTypeIdList.add(computerType.getKey());
            }else if(comparator.equals("not like") && !computerTypeVal.contains(value)){
                computerTypeIdList.add(computerType.getKey());
            }
        }
        return computerTypeIdList;
    }
    /**
     * Looks up COLUMN_NAME for one CRColumns row by COLUMN_ID and reads only the first row
     * returned. It returns null when no row matches or when the lookup throws DataAccessException.
     */
    public String getCRColumnName(Long columnId){
        String columnName = null;
        Criteria criteria = new Criteria(Column.getColumn("CRColumns","COLUMN_ID"),columnId, 0);
        try{
            DataObject dataObject = SyMUtil.getPersistence().get("CRColumns",criteria);
            if(dataObject != null && !dataObject.isEmpty()){
                Row crcolumnRow = dataObject.getFirstRow("CRColumns");
                columnName =  (String) crcolumnRow.get("COLUMN_NAME");
            }
        }catch (DataAccessException e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Error in getting the Column Name", e);
        }
        return columnName;
    }
    /**
     * Builds a JSON object with tableName, columnName and dataType from the alias columns of the
     * CRColumns row for columnID. The object is empty when columnID is null or no row matches. A
     * non-numeric columnID makes Long.valueOf throw, and the catch below leaves the object empty.
     * In org.json, put with a null value removes the key, so a null alias leaves that key absent.
     */
    public JSONObject getFilterColumnDetails(String columnID) {
        JSONObject columnDetails = new JSONObject();
        try {
            if(columnID != null) {
                SelectQuery Query = new SelectQueryImpl(Table.getTable("CRColumns"));
                Query.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_ID"));
                Query.addSelectColumn(Column.getColumn("CRColumns", "TABLE_NAME_ALIAS"));
                Query.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_NAME_ALIAS"));
                Query.addSelectColumn(Column.getColumn("CRColumns", "DATA_TYPE"));
                Query.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), Long.valueOf(columnID), 0));
                DataObject dataObject = SyMUtil.getPersistence().get(Query);
                if (!dataObject.isEmpty()) {
                    Row R = dataObject.getFirstRow("CRColumns");
                    if (R != null) {
                        columnDetails.put("tableName", (String) R.get("TABLE_NAME_ALIAS"));
                        columnDetails.put("columnName", (String) R.get("COLUMN_NAME_ALIAS"));
                        columnDetails.put("dataType", (String) R.get("DATA_TYPE"));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return columnDetails;
    }
    /**
     * Joins the two aliases from getFilterColumnDetails into "table.column", so
     * {"tableName":"T","columnName":"C"} gives "T.C". An empty string is returned when either key
     * is missing or JSON null, for example when the lookup found no row.
     */
    public String getFilterColumnName(JSONObject columnDetails){
        String columnAlias = "";
        try{
            if(!columnDetails.isNull("tableName") && !columnDetails.isNull("columnName")){
                columnAlias = columnDetails.get("tableName").toString()+"."+columnDetails.get("columnName").toString();
            }
        }catch (Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting filter column name: ",e);
        }
        return columnAlias;
    }
}
