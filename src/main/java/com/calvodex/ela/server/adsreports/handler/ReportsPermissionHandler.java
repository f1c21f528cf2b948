package com.calvodex.ela.server.adsreports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The functionality of this class is to handle all data access related journey.
 */
public class ReportsPermissionHandler {

    /**
     * The method is used to initialize and assign access for all the report entities to exisiting users.
     */
    public static void initialize() {
        // Runs on its own thread so startup is not blocked. Failures are only printed, and if the
        // first step throws, the second one is skipped.
        new Thread(() -> {
            try {
                // Initial access is assigned to every user before the report user data is
                // migrated.
                assignInitialAccess(getAllUsers().toArray(new Long[0]));
                ADSReportMigrationHandler.migrateReportsUserData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The method is used to assign initial access for all the report entities to user.
     *
     * @param userIds now user ids
     * @throws DataAccessException exception while adding new records to database
     */
    public static void assignInitialAccess(Long... userIds) throws DataAccessException {

        // The catalogue is read once and reused for every user. Left joins keep categories with no
        // groups and groups with no reports.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReportsCategories", "FwReportsGroups", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsGroups", "FwReports", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

        // Fetched once, outside the user loop, because the role check only needs membership.
        List<Long> adminUsers = getAllAdminUsers();

        for (Long userId : userIds) {
            //To get all records.
            query = new SelectQueryImpl(Table.getTable("FwReportsCategoriesVsUsers"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Left joins keep a category grant even when the user has no group or report grants
            // under it.
            query.addJoin(new Join("FwReportsCategoriesVsUsers", "FwReportsGroupsVsUsers", new String[]{"UNIQUE_ID"}, new String[]{"REFERENCE_UNIQUE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwReportsGroupsVsUsers", "FwReportsVsUsers", new String[]{"UNIQUE_ID"}, new String[]{"REFERENCE_UNIQUE_ID"}, Join.LEFT_JOIN));

            //Get current access permissions
            Criteria crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
            // Only the category-level USER_ID is filtered. Group and report grants arrive through
            // the joins on REFERENCE_UNIQUE_ID, so they must hang off this user's category rows to
            // be seen.
            query.setCriteria(crit);
            DataObject permissionDO = PersistenceDBUtil.getPersistence().get(query);

            //Find which reports user doesn't have access to
            ArrayList<Long> accessReports = new ArrayList<>();
            Iterator<?> itAccessReports = permissionDO.getRows("FwReportsVsUsers");
            while (itAccessReports.hasNext()) {
                // Collects the report ids the user already has, which feeds the NOT_IN filter
                // below.
                Row row = (Row) itAccessReports.next();
                accessReports.add((Long) row.get("REPORT_ID"));
            }

            // Restricts the catalogue reports to those the user has no FwReportsVsUsers row for
            // yet, so existing grants are never duplicated or overwritten.
            Criteria noAccessReportsCrit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), accessReports.toArray(), QueryConstants.NOT_IN);
            DataObject newPermissionDO = new WritableDataObject();
            //Category Iterator.
            Iterator<?> catIT = dObj.getRows("FwReportsCategories");
            while (catIT.hasNext()) {
                Row catRow = (Row) catIT.next();
                long catId = (long) catRow.get("CATEGORY_ID");

                //If a new access needed, add it into this dataobject
                crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                // An existing category grant is reused. A new one copies priority and enabled
                // state from the catalogue row.
                Row catVsUsrRow = permissionDO.getRow("FwReportsCategoriesVsUsers", crit);
                if (catVsUsrRow == null) {
                    catVsUsrRow = new Row("FwReportsCategoriesVsUsers");
                    catVsUsrRow.set("USER_ID", userId);
                    catVsUsrRow.set("CATEGORY_ID", catId);
                    catVsUsrRow.set("PRIORITY", catRow.get("PRIORITY"));
                    catVsUsrRow.set("IS_ENABLED", catRow.get("IS_ENABLED"));
                    newPermissionDO.addRow(catVsUsrRow);
                }

                // Only groups of the current category are walked, taken from the catalogue loaded
                // once above.
                Iterator<?> grpIT = dObj.getRows("FwReportsGroups", new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), catId, QueryConstants.EQUAL));
                while (grpIT.hasNext()) {
                    Row grpRow = (Row) grpIT.next();
                    long grpId = (long) grpRow.get("GROUP_ID");
                    // The group grant points at the category grant's UNIQUE_ID, whether that row
                    // was just loaded or just created in newPermissionDO.
                    Object catUniqueId = catVsUsrRow.get("UNIQUE_ID");

                    //If a new access needed, add it into this dataobject
                    crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), grpId, QueryConstants.EQUAL);
                    // Looks up the existing group grant. A new one copies its priority and enabled
                    // state from the catalogue group.
                    Row grpVsUsrRow = permissionDO.getRow("FwReportsGroupsVsUsers", crit);
                    if (grpVsUsrRow == null) {
                        grpVsUsrRow = new Row("FwReportsGroupsVsUsers");
                        grpVsUsrRow.set("USER_ID", userId);
                        grpVsUsrRow.set("REFERENCE_UNIQUE_ID", catUniqueId);
                        grpVsUsrRow.set("GROUP_ID", grpId);
                        grpVsUsrRow.set("PRIORITY", grpRow.get("PRIORITY"));
                        grpVsUsrRow.set("IS_ENABLED", grpRow.get("IS_ENABLED"));
                        newPermissionDO.addRow(grpVsUsrRow);
                    }

                    //Report Iterator.
                    Iterator<?> repIT = dObj.getRows("FwReports", noAccessReportsCrit.and(new Criteria(Column.getColumn("FwReports", "GROUP_ID"), grpId, QueryConstants.EQUAL)));
                    while (repIT.hasNext()) {
                        Row repRow = (Row) repIT.next();
                        long repId = (long) repRow.get("REPORT_ID");
                        // IS_PREDEFINED and SHARED_TO_ALL are unboxed here, so a null in either
                        // column throws NullPointerException and stops the whole run.
                        boolean isPredefined = (boolean) repRow.get("IS_PREDEFINED");
                        boolean sharedToAll = (boolean) repRow.get("SHARED_TO_ALL");
                        Object grpUniqueId = grpVsUsrRow.get("UNIQUE_ID");

                        // A user is granted a missing report only if it is shared to all, is
                        // predefined, or the user holds the administrator role. Other reports are
                        // left without a user row.
                        if (!(sharedToAll || adminUsers.contains(userId) || isPredefined)) {
                            continue;
                        }

                        //If a new access needed, add it into this dataobject
                        crit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), repId, QueryConstants.EQUAL);
                        // An existing report grant is kept as is. Otherwise a new row is linked to
                        // this group's grant.
                        Row repVsUsrRow = permissionDO.getRow("FwReportsVsUsers", crit);
                        if (repVsUsrRow == null) {
                            repVsUsrRow = new Row("FwReportsVsUsers");
                            repVsUsrRow.set("USER_ID", userId);
                            repVsUsrRow.set("REFERENCE_UNIQUE_ID", grpUniqueId);
                            repVsUsrRow.set("REPORT_ID", repId);
                            repVsUsrRow.set("PRIORITY", repRow.get("PRIORITY"));
                            repVsUsrRow.set("IS_ENABLED", repRow.get("IS_ENABLED"));
                            newPermissionDO.addRow(repVsUsrRow);
                        }
                    }
                }
            }
            //Add new DO into db
            PersistenceDBUtil.getPersistence().update(newPermissionDO);
        }
    }

    /**
     * The method is used to assign access for category entity to user.
     *
     * @param categoryId category id
     * @param userIds    now user ids
     * @throws DataAccessException exception while adding new records to database
     */
    public static void assignCategoryAccess(Long categoryId, Long... userIds) throws DataAccessException {
        //To get all records by action before modification.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The left join brings in the category together with every user's existing grant for it.
        // Rows are added to this object in place, and the update below writes them.
        query.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));

        //To get current action data object.
        Criteria crit = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        query.setCriteria(crit);
        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

        assignCategoryAccess(dObj, categoryId, userIds);
        PersistenceDBUtil.getPersistence().update(dObj);
    }

    /**
     * The method is used to assign access for group entity to user.
     *
     * @param groupId group id
     * @param userIds now user ids
     * @throws DataAccessException exception while adding new records to database
     */
    public static void assignGroupAccess(Long groupId, Long... userIds) throws DataAccessException {
        //To get all records by action before modification.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The inner join ties the group to its category. The left joins load the grants that
        // already exist at both levels, so they are not duplicated.
        query.addJoin(new Join("FwReportsCategories", "FwReportsGroups", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));

        //To get current action data object.
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), groupId, QueryConstants.EQUAL);
        query.setCriteria(crit);
        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

        assignGroupAccess(dObj, groupId, userIds);
        PersistenceDBUtil.getPersistence().update(dObj);
    }

    /**
     * The method is used to assign access for report entity to user.
     *
     * @param reportId report id
     * @param userIds  array of user ids
     * @throws DataAccessException data access exception
     */
    public static void assignReportAccess(Long reportId, Long ownerUserId, Long... userIds) throws DataAccessException {
        //To get all records by action before modification.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The inner joins load the report's full chain, and the left joins its existing grants at
        // each level.
        query.addJoin(new Join("FwReportsCategories", "FwReportsGroups", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FwReportsGroups", "FwReports", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

        //To get current action data object.
        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        query.setCriteria(crit);
        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

        assignReportAccess(dObj, reportId, ownerUserId, userIds);
        PersistenceDBUtil.getPersistence().update(dObj);
    }

    /**
     * The method is used to assign access for category entity to user.
     *
     * @param dObj       DataObject
     * @param categoryId category id
     * @param userIds    now user ids
     * @throws DataAccessException exception while adding new records to database
     */
    public static void assignCategoryAccess(DataObject dObj, Long categoryId, Long... userIds) throws DataAccessException {
        // Takes the priority from the first category row, so dObj is expected to hold exactly the
        // one category being granted.
        Object categoryPriority = dObj.getFirstValue("FwReportsCategories", "PRIORITY");
        for (Long userId : userIds) {
            Criteria crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
            // Matches on USER_ID alone. This is correct only because dObj holds a single category
            // and its grants.
            Row catVsUserRow = dObj.getRow("FwReportsCategoriesVsUsers", crit);
            // The row is added only when the user has no grant, so calling this again with the
            // same user changes nothing.
            if (catVsUserRow == null) {
                //If the record does not available, create new row and set the values.
                catVsUserRow = new Row("FwReportsCategoriesVsUsers");
                catVsUserRow.set("CATEGORY_ID", categoryId);
                catVsUserRow.set("USER_ID", userId);
                catVsUserRow.set("IS_ENABLED", Boolean.TRUE);
                catVsUserRow.set("PRIORITY", categoryPriority);

                dObj.addRow(catVsUserRow);
            }
        }
    }

    /**
     * The method is used to assign access for group entity to user.
     *
     * @param dObj    DataObject
     * @param groupId group id
     * @param userIds now user ids
     * @throws DataAccessException exception while adding new records to database
     */
    public static void assignGroupAccess(DataObject dObj, Long groupId, Long... userIds) throws DataAccessException {
        //Set group vs user properties.
        Row groupRow = dObj.getFirstRow("FwReportsGroups");
        // The group must be present in dObj. The new grants inherit its category and priority.
        Long categoryId = (Long) groupRow.get("CATEGORY_ID");
        Object groupPriority = groupRow.get("PRIORITY");

        //Create new row for each user, if the record is  not available.
        for (Long userId : userIds) {
            Criteria crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
            Row grpVsUserRow = dObj.getRow("FwReportsGroupsVsUsers", crit);
            if (grpVsUserRow == null) {
                //If the record does not have access to category level, provide initial access to category level also
                crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
                Row catVsUserRow = dObj.getRow("FwReportsCategoriesVsUsers", crit);
                if (catVsUserRow == null) {
                    // A user without a category grant gets one first, so the group row has a
                    // parent to reference.
                    assignCategoryAccess(dObj, categoryId, userId);
                }

                //Now add new row for group vs user and set its values
                grpVsUserRow = new Row("FwReportsGroupsVsUsers");
                grpVsUserRow.set("REFERENCE_UNIQUE_ID", dObj.getValue("FwReportsCategoriesVsUsers", "UNIQUE_ID", crit));
                grpVsUserRow.set("GROUP_ID", groupId);
                grpVsUserRow.set("USER_ID", userId);
                grpVsUserRow.set("IS_ENABLED", Boolean.TRUE);
                grpVsUserRow.set("PRIORITY", groupPriority);

                dObj.addRow(grpVsUserRow);
            }
        }
    }

    /**
     * The method is used to assign access for report entity to user.
     *
     * @param dObj     DataObject
     * @param reportId report id
     * @param userIds  array of user ids
     * @throws DataAccessException data access exception
     */
    public static void assignReportAccess(DataObject dObj, Long reportId, Long ownerUserId, Long... userIds) throws DataAccessException {
        //Set report vs user properties.
        Row reportRow = dObj.getFirstRow("FwReports");
        // The report must be present in dObj. Its group is used to cascade a missing group grant,
        // and through it a missing category grant.
        Long groupId = (Long) reportRow.get("GROUP_ID");
        Object reportPriority = reportRow.get("PRIORITY");

        //Create new row for each user, if the record is  not available.
        for (Long userId : userIds) {
            Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
            Row repVsUserRow = dObj.getRow("FwReportsVsUsers", crit);
            if (repVsUserRow == null) {
                //If the record does not have access to group level, provide initial access to group level also
                crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
                Row grpVsUserRow = dObj.getRow("FwReportsGroupsVsUsers", crit);
                if (grpVsUserRow == null) {
                    // Grants the group, and the category if it is also missing, before the report
                    // row is built.
                    assignGroupAccess(dObj, groupId, userId);
                }

                //Now add new row for report vs user and set its values
                repVsUserRow = new Row("FwReportsVsUsers");
                repVsUserRow.set("REFERENCE_UNIQUE_ID", dObj.getValue("FwReportsGroupsVsUsers", "UNIQUE_ID", crit));
                repVsUserRow.set("REPORT_ID", reportId);
                repVsUserRow.set("USER_ID", userId);
                repVsUserRow.set("IS_ENABLED", Boolean.TRUE);
                repVsUserRow.set("PRIORITY", reportPriority);
                // Only the user matching ownerUserId is marked owner. With a null owner, every new
                // row gets false.
                repVsUserRow.set("IS_OWNER", userId.equals(ownerUserId));

                dObj.addRow(repVsUserRow);
            }
        }
    }

    /**
     * The method is used to remove category access for user.
     *
     * @param categoryId category id
     * @param userIds    now user ids
     * @throws DataAccessException exception while updating records to database
     */
    public static void removeCategoryAccess(Long categoryId, Long... userIds) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        // Deletes only the category-level rows of the given users. Other categories and other
        // users are untouched.
        crit = crit.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userIds, QueryConstants.IN));
        PersistenceDBUtil.getPersistence().delete(crit);
    }

    /**
     * The method is used to remove group access for user.
     *
     * @param groupId group id
     * @param userIds now user ids
     * @throws DataAccessException exception while updating records to database
     */
    public static void removeGroupAccess(Long groupId, Long... userIds) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), groupId, QueryConstants.EQUAL);
        // Deletes only the group-level rows of the given users for this group.
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userIds, QueryConstants.IN));
        PersistenceDBUtil.getPersistence().delete(crit);
    }


    /**
     * The method is used to remove report access for user.
     *
     * @param reportId report id
     * @param userIds  now user ids
     * @throws DataAccessException exception while updating records to database
     */
    public static void removeReportAccess(Long reportId, Long... userIds) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        // Deletes only the report-level rows of the given users for this report.
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userIds, QueryConstants.IN));
        PersistenceDBUtil.getPersistence().delete(crit);
    }

    /**
     * Get all users list from the database.
     *
     * @return all users' list
     * @throws DataAccessException exception while fetching records from database
     */
    public static ArrayList<Long> getAllUsers() throws DataAccessException {
        ArrayList<Long> users = new ArrayList<>();
        // A null criteria fetches every AaaUser row.
        DataObject dObj = PersistenceDBUtil.getPersistence().get("AaaUser", (Criteria) null);
        Iterator<?> usersIt = dObj.getRows("AaaUser");
        while (usersIt.hasNext()) {
            Row userRow = (Row) usersIt.next();
            users.add((Long) userRow.get("USER_ID"));
        }
        return users;
    }

    /**
     * Get all the users who have admin role from database.
     *
     * @return all admin users list
     * @throws DataAccessException exception while fetching records from database
     */
    public static ArrayList<Long> getAllAdminUsers() throws DataAccessException {
        ArrayList<Long> users = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        String[] roleIdKey = {"ROLE_ID"};
        String[] userIdKey = {"USER_ID"};

        // The inner joins keep only users who have a delegated role row. The criteria below
        // narrows these to the administrator role.
        query.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", userIdKey, userIdKey, Join.INNER_JOIN));
        query.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", roleIdKey, roleIdKey, Join.INNER_JOIN));

        //Administrator role.
        query.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), RoleInfoUtil.getAdministratorRoleId(), QueryConstants.EQUAL));

        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
        Iterator<?> usersIt = dObj.getRows("AaaUser");
        while (usersIt.hasNext()) {
            Row userRow = (Row) usersIt.next();
            users.add((Long) userRow.get("USER_ID"));
        }
        return users;
    }

    /**
     * This method is used to remove user access from db
     *
     * @param userId user ids
     * @throws DataAccessException exception while deleting records from database
     */
    public static void removeAllAccess(Long... userId) throws DataAccessException {
        // Deletes category-level rows for the given users across all categories.
        Criteria criteria = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, QueryConstants.IN);
        PersistenceDBUtil.getPersistence().delete(criteria);
    }
}
