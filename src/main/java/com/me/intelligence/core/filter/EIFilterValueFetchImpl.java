/*
 * Builds the option lists for three UI filters: branch offices, custom groups and application
 * versions. Each option is a LiteFilterValue that pairs an ID key with a display name.
 * fetchValuesForFilter picks one of three query methods by filter name, wraps its list in a
 * LiteFilter, and returns null for any other name. Each query method builds a SelectQuery with
 * joins and criteria, runs it and turns result rows into values. The branch and group queries are
 * narrowed by the user's login and roles, while the version query is driven by an insightId
 * request parameter.
 */
package com.me.intelligence.core.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCUserConstants;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.model.LiteFilterGroup;
import com.me.ems.framework.common.api.v1.model.LiteFilterValue;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.intelligence.core.constants.EIConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class EIFilterValueFetchImpl implements LiteFilterFetchValue {

    /**
     * Shared by all methods; every caught exception is logged here and is never rethrown to the
     * caller.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");

    /**
     * Returns null for an unknown name, for a null name (the switch throws and the catch logs it)
     * and for any exception while the filter is built, so callers must handle null.
     */
    @Override
    public LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap multivaluedMap) {
        // The branch case calls through this new instance while the other cases call on this; both
        // reach the same methods, which keep no instance state.
        EIFilterValueFetchImpl eiFilterValueFetchImpl = new EIFilterValueFetchImpl();
        try {
            switch (filterName) {
                // The branch and group cases build the filter the same way: a single group whose
                // ID equals the filter name, with a localized display name and the fetched values.
                case "branchOffice": {
                    List<LiteFilterValue> branchFilterValue = eiFilterValueFetchImpl.fetchUserMappedBranchOfficeValue(user);
                    LiteFilter dcLiteFilter = new LiteFilter(filterName);
                    LiteFilterGroup branchGroup = new LiteFilterGroup("branchOffice");
                    List<LiteFilterGroup> filterGroupList = new ArrayList<>();
                    branchGroup.setDisplayName(I18N.getMsg("dc.common.REMOTE_OFFICE"));
                    branchGroup.setValues(branchFilterValue);
                    filterGroupList.add(branchGroup);
                    dcLiteFilter.setFilterGroups(filterGroupList);
                    return dcLiteFilter;
                }
                case "cgFilter": {
                    List<LiteFilterValue> customGroups = fetchUserMappedCustomGroups(user);
                    LiteFilter dcLiteFilter = new LiteFilter(filterName);
                    LiteFilterGroup customGroup = new LiteFilterGroup("cgFilter");
                    List<LiteFilterGroup> filterGroupList = new ArrayList<>();
                    customGroup.setDisplayName(I18N.getMsg("dc.admin.cg.CG"));
                    customGroup.setValues(customGroups);
                    filterGroupList.add(customGroup);
                    dcLiteFilter.setFilterGroups(filterGroupList);
                    return dcLiteFilter;
                }
                // The multivalued request parameters are passed on as a plain Map, and the
                // four-argument LiteFilter constructor is used instead of an explicit group.
                case "appVersion": {
                    List<LiteFilterValue> appVersionVal = fetchAppVersion(multivaluedMap);
                    return new LiteFilter(filterName, filterName, I18N.getMsg("ei.common.application_version"), appVersionVal);
                }
                default:
                    break;
            }
        } catch (Exception exception) {
            EA_LOGGER.log(Level.SEVERE, "Exception occurred in EIFilterValueFetchImpl ", exception);
        }
        return null;
    }

    /**
     * Picks offices by login scope. A remote-office-mapped user gets offices linked to the login
     * in UserRemoteOfficeMapping, and a custom-group-mapped user gets offices containing a
     * resource mapped to the login. Any other scope adds no join or criteria, so every
     * BranchOfficeDetails row is returned. A null scope or a failed query is logged and gives an
     * empty list.
     */
    public List<LiteFilterValue> fetchUserMappedBranchOfficeValue(User user) {
        List<LiteFilterValue> branchIDList = new ArrayList<>();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            Long loginID = user.getLoginID();
            Long userScope = DMUserHandler.getLoginScope(loginID);
            if (userScope.equals(DCUserConstants.RO_MAPPED_USER)) {
                Join join = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2);
                sq.addJoin(join);
                sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
                Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, 0);
                sq.setCriteria(criteria);
            } else if (userScope.equals(DCUserConstants.CG_MAPPED_USER)) {
                // The two joins go from office to member resources to the user's resources, so one
                // office can match through several resources; for that reason the query is marked
                // distinct.
                Join join = new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2);
                Join branchMemberJoin = new Join("BranchMemberResourceRel", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                sq.addJoin(join);
                sq.addJoin(branchMemberJoin);
                sq.addSelectColumn(Column.getColumn("UserResourceMapping", "LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID"));
                sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
                sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
                Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0);
                sq.setCriteria(criteria);
                sq.setDistinct(Boolean.valueOf(true));
            }
            // Added for every scope after any scope-specific columns, so the office ID and name
            // are always selected.
            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            DataObject branOffDo = SyMUtil.getPersistenceLite().get(sq);
            // An empty result, or one without the office table, returns the empty list before
            // getRows is reached; rows of the joined mapping tables are never turned into values.
            if (branOffDo.isEmpty() || !branOffDo.containsTable("BranchOfficeDetails")) {
                return branchIDList;
            }
            for (Iterator iterator = branOffDo.getRows("BranchOfficeDetails"); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                Long branchID = (Long) row.get("BRANCH_OFFICE_ID");
                String branchOfficeName = (String) row.get("BRANCH_OFFICE_NAME");
                LiteFilterValue<Long, String> dcLiteFilterValue = new LiteFilterValue<>();
                dcLiteFilterValue.setKey(branchID);
                dcLiteFilterValue.setDisplayName(branchOfficeName);
                branchIDList.add(dcLiteFilterValue);
            }
            return branchIDList;
        } catch (Exception e) {
            EA_LOGGER.log(Level.WARNING, "Error in getting the RO list of user IDs", e);
            return branchIDList;
        }
    }

    /**
     * Returns (resource ID, name) pairs sorted by name in ascending order. For a user in the admin
     * role or the CA_Write role, the base GROUP_TYPE and GROUP_CATEGORY criteria is the only
     * filter. Any failure is logged, and the list built so far is returned.
     */
    public List<LiteFilterValue> fetchUserMappedCustomGroups(User user) {
        List<LiteFilterValue> customGroupList = new ArrayList<>();
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Join join = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
            Criteria grpCtgryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1), Integer.valueOf(5)}, 8);
            criteria = criteria.and(grpCtgryCriteria);
            selectQuery.addJoin(join);
            Long loginID = user.getLoginID();
            // The role test reads the passed user's login ID, while everything inside this branch
            // uses the login ID from DMUserHandler.getLoginId().
            if (!DMUserHandler.isUserInAdminRole(loginID) && !DMUserHandler.isUserInRole(loginID, "CA_Write")) {
                Long currentUserLoginId = DMUserHandler.getLoginId();
                boolean isCompCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
                // These joins supply the CREATED_BY and OWNED_BY columns and the per-login mapping
                // that the criteria below test.
                Join customGroupExtnJoin = new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
                Join userCGMapJoin = new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1);
                selectQuery.addJoin(customGroupExtnJoin);
                selectQuery.addJoin(userCGMapJoin);
                Criteria compGroupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
                Criteria userIDCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(currentUserLoginId), 0);
                // Narrows the base set to groups created by the current user. Each later step
                // widens the set with OR, and every widening branch carries its own GROUP_TYPE
                // condition instead of relying on the base GROUP_CATEGORY condition.
                criteria = criteria.and(compGroupTypeCriteria).and(userIDCriteria);
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // When getCustomerId() yields null, the customer of the logged-in user is used for
                // the share lookups below.
                if (customerId == null) {
                    customerId = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
                }
                // With the share setting on, groups created by users holding Common_Write or
                // CA_Write in this customer are added, subject to a GROUP_CATEGORY condition on
                // value 2. A null entry is appended to the ID list before it becomes the criteria
                // value.
                if (isCompCGShareSettingsEnabled) {
                    List<String> roleNameList = Arrays.asList(new String[]{"Common_Write", "CA_Write"});
                    List<Long> adminUsersUserIdList = SoMCustomGroupCoreUtil.getUserIDsForAAARoleName(roleNameList, customerId);
                    adminUsersUserIdList.add(null);
                    Criteria adminUsersUserIdCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), adminUsersUserIdList.toArray(), 8);
                    Criteria exceptDynamicCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), 1);
                    criteria = criteria.or(adminUsersUserIdCriteria.and(compGroupTypeCriteria).and(exceptDynamicCriteria));
                }
                Map<String, Boolean> shareSettings = SoMCustomGroupCoreUtil.getStaticCGShareSettings(customerId);
                // Runs only if at least one static share setting is true; for example {a=false,
                // b=true} enables it, while an empty or all-false map skips it. The allowed owners
                // are the IDs added by addCGSharingTechUserIds plus the current user.
                if (!shareSettings.isEmpty() && shareSettings.values().stream().anyMatch(Boolean::booleanValue)) {
                    List<Long> allowedSet = new ArrayList<>();
                    SoMCustomGroupCoreUtil.addCGSharingTechUserIds(allowedSet, currentUserLoginId, customerId);
                    allowedSet.add(DMUserHandler.getUserID(currentUserLoginId));
                    Criteria otherTechCGCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), allowedSet.toArray(), 8);
                    otherTechCGCriteria = otherTechCGCriteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(1), 0));
                    otherTechCGCriteria = otherTechCGCriteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0));
                    criteria = criteria.or(otherTechCGCriteria);
                }
                // Groups mapped directly to the current login in UserCustomGroupMapping are always
                // added for users outside those two roles, limited only by GROUP_TYPE.
                Criteria userCGMapCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), currentUserLoginId, 0);
                criteria = criteria.or(userCGMapCriteria.and(compGroupTypeCriteria));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            SortColumn nameSortColumn = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            selectQuery.addSortColumn(nameSortColumn, 0);
            // This query uses getPersistence(), whereas the branch query uses
            // getPersistenceLite().
            DataObject cgResDo = SyMUtil.getPersistence().get(selectQuery);
            if (!cgResDo.isEmpty() && cgResDo.containsTable("Resource")) {
                for (Iterator iterator = cgResDo.getRows("Resource"); iterator.hasNext(); ) {
                    Row row = (Row) iterator.next();
                    Long customGroupId = (Long) row.get("RESOURCE_ID");
                    String customGroupName = (String) row.get("NAME");
                    LiteFilterValue<Long, String> dcLiteFilterValue = new LiteFilterValue<>();
                    dcLiteFilterValue.setKey(customGroupId);
                    dcLiteFilterValue.setDisplayName(customGroupName);
                    customGroupList.add(dcLiteFilterValue);
                }
            }
        } catch (Exception e) {
            EA_LOGGER.log(Level.WARNING, "Error in getting the CG list of user IDs", e);
        }
        return customGroupList;
    }

    /**
     * The first element of the "insightId" collection selects the insight. A missing key fails in
     * addAll, and like any failure before the "ALL" entry is added, this yields an empty list.
     */
    public List<LiteFilterValue> fetchAppVersion(Map paramMap) {
        List<LiteFilterValue> appVersionList = new ArrayList<>();
        try {
            List paramList = new ArrayList();
            paramList.addAll((Collection) paramMap.get("insightId"));
            String insightId = String.valueOf(paramList.get(0));
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("InsightParam"));
            selectQuery.addSelectColumn(Column.getColumn("InsightParam", "MAPPED_PARAM"));
            selectQuery.addSelectColumn(Column.getColumn("InsightParamComputed", "PARAM_VALUE"));
            Join join = new Join("InsightParam", "InsightParamComputed", new String[]{"INSIGHT_PARAM_ID"}, new String[]{"INSIGHT_PARAM_ID"}, 2);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(new Column("InsightParam", "INSIGHT_ID"), insightId, 0);
            selectQuery.setCriteria(criteria);
            // The sort on INSIGHT_PARAM_ID in ascending order, together with a range starting at
            // 0, fixes which parameter row is read. The loop keeps the last row it reads. If no
            // row matches, paramValue stays null and the next query's criteria compares against
            // null.
            SortColumn sortColumn = new SortColumn(Column.getColumn("InsightParam", "INSIGHT_PARAM_ID"), true);
            selectQuery.addSortColumn(sortColumn);
            Range range = new Range(0, 1);
            selectQuery.setRange(range);
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            String paramKey = null;
            String paramValue = null;
            while (dmDataSetWrapper.next()) {
                paramKey = String.valueOf(dmDataSetWrapper.getValue("MAPPED_PARAM"));
                paramValue = String.valueOf(dmDataSetWrapper.getValue("PARAM_VALUE"));
            }
            SelectQuery applicationExeVersionSelectQuery = new SelectQueryImpl(Table.getTable("EIApplicationExeToVersionMapping"));
            applicationExeVersionSelectQuery.addSelectColumn(new Column("EIApplicationExeToVersionMapping", "FILE_VERSION"));
            applicationExeVersionSelectQuery.addSelectColumn(new Column("EIApplicationExeToVersionMapping", "APPLICATION_EXE_VERSION_ID"));
            // The computed parameter value of the insight is used as the application executable
            // ID.
            Criteria applicationIdCriteria = new Criteria(new Column("EIApplicationExeToVersionMapping", "APPLICATION_EXE_ID"), paramValue, 0);
            Join appeventTableJoin = new Join("EIApplicationExeToVersionMapping", "AppEvent", new String[]{"APPLICATION_EXE_VERSION_ID"}, new String[]{"APPLICATION_EXE_VERSION_ID"}, 2);
            applicationExeVersionSelectQuery.addJoin(appeventTableJoin);
            // Keeps only versions that have an AppEvent whose COLLECTED_TIME is tested against a
            // cutoff of EIConstants.ONE_DAY_IN_MILLIS before the current time.
            Criteria durationCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), Long.valueOf(System.currentTimeMillis() - EIConstants.ONE_DAY_IN_MILLIS), 4);
            applicationExeVersionSelectQuery.setCriteria(applicationIdCriteria.and(durationCriteria));
            ArrayList groupByColumnList = new ArrayList();
            groupByColumnList.add(new Column("EIApplicationExeToVersionMapping", "FILE_VERSION"));
            groupByColumnList.add(new Column("EIApplicationExeToVersionMapping", "APPLICATION_EXE_VERSION_ID"));
            // Grouping by both selected columns collapses the many AppEvent rows of one version
            // into a single result row, so each version is listed once.
            GroupByClause groupBy = new GroupByClause(groupByColumnList);
            applicationExeVersionSelectQuery.setGroupByClause(groupBy);
            dmDataSetWrapper = DMDataSetWrapper.executeQuery(applicationExeVersionSelectQuery);
            LiteFilterValue<String, String> dcLiteFilterValue = new LiteFilterValue<>();
            // "ALL" is always the first entry and is added even when no version matches, so a call
            // that reaches this point returns at least one value.
            dcLiteFilterValue.setKey("ALL");
            dcLiteFilterValue.setDisplayName(I18N.getMsg("ei.view.filters.all"));
            appVersionList.add(dcLiteFilterValue);
            while (dmDataSetWrapper.next()) {
                // Keys are version IDs as strings, and display names are FILE_VERSION text;
                // String.valueOf turns a null value into "null".
                String fileVersion = String.valueOf(dmDataSetWrapper.getValue("FILE_VERSION"));
                String applicationVersionExeId = String.valueOf(dmDataSetWrapper.getValue("APPLICATION_EXE_VERSION_ID"));
                dcLiteFilterValue = new LiteFilterValue<>();
                dcLiteFilterValue.setKey(applicationVersionExeId);
                dcLiteFilterValue.setDisplayName(fileVersion);
                appVersionList.add(dcLiteFilterValue);
            }
        } catch (Exception e) {
            EA_LOGGER.log(Level.WARNING, "Error in getting the AppVersion list", e);
        }
        return appVersionList;
    }
}
