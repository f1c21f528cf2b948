package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.RowHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that query cloud accounts, their hosts and their log collections, and remove an
 * account's collection schedules.
 */
public class CommonFunctions {

    private static final Logger LOGGER = Logger.getLogger(CommonFunctions.class.getName());

    /**
     * To check the whether any cloud account configured for any log source configuration
     *
     * @return . the status of the configuration.
     */
    public static boolean isCloudAccountConfigured() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSCloudAccountsVsHosts"));
        selectQuery.addJoin(new Join("ITSCloudAccountsVsHosts", "ELAConfiguredLogFormats",
                new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccountsVsHosts", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));

        // The inner join counts only cloud-account hosts that also have a configured log format,
        // so an account with no log format configured yields false.
        return DBUtilHandler.getTotalCount(selectQuery) > 0;
    }

    /**
     * To get the JSONArray of all cloud account DisplayName and ID.
     *
     * @param type : Use this param if you need the cloud accounts based on the platform.
     * @param criteria additional filter criteria
     * @return JSONArray
     * @throws BaseStatusCode, JSONException
     */

    public static JSONArray getCloudAccountList(String type, Criteria criteria)
            throws BaseStatusCode, JSONException {

        try {

            // The platform filter always applies, and any extra criteria are ANDed onto it, so
            // they can narrow the result but never widen it.
            Criteria deviceDetailsCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), type, QueryConstants.EQUAL);

            if(criteria != null) {
                deviceDetailsCriteria = deviceDetailsCriteria.and(criteria);
            }
            DataObject dataSourcesDO = DBHandler.getPersistenceObject().get(Arrays.asList("Hosts", "HostDetails"), deviceDetailsCriteria);
            // No matching host is reported as status 1030000 rather than as an empty array, so
            // callers must treat that status as "no accounts".
            if (dataSourcesDO.isEmpty()) {

                throw BaseStatusCode.getBaseStatusCode(1030000);
            }
            // Only Hosts rows are read; HostDetails is fetched so that the TYPE filter can apply.
            Iterator iterator = dataSourcesDO.getRows("Hosts");
            JSONArray accounts = new JSONArray();
            Row row;
            String userId;
            String uid;
            JSONObject account;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                userId = (String) row.get("DISPLAY_NAME");
                // HOST_ID is returned as a string under the key "UID", paired with the host's
                // DISPLAY_NAME.
                uid = String.valueOf(row.get("HOST_ID"));
                account = new JSONObject();
                account.put("UID", uid);
                account.put("DISPLAY_NAME", userId);
                accounts.put(account);

            }
            return accounts;
        } catch (DataAccessException dae) {

            LOGGER.log(Level.SEVERE, "Error in fetching cloud accounts", dae);
            // A database failure maps to 1030001, which is distinct from the empty-result status
            // above.
            throw BaseStatusCode.getBaseStatusCode(1030001);
        }
    }

    /**
     * To get dataSource count from ELAConfiguredLogCollection specific combination
     * of filter criteria.
     *
     * @param criteria additional filter criteria
     * @return long
     */
    public static long getDataSourceCount ( Criteria  criteria)
    {
        // Returns 0 on a database error, so a caller cannot tell a failed query from a host with
        // no data sources.
        DataObject dataObject;
        long count = 0;
        SelectQuery query;
        try {
            query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
            query.addJoin(
                new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]
                    { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
            // Only the two joined tables' columns are selected, so the DataObject holds the
            // collection rows to count. The other joined tables serve only as filters that
            // criteria may reference, such as Hosts.HOST_ID or
            // ELALogFormatDetails.FORMAT_IDENTITY.
            query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
            query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
            // Inner joins drop any collection whose format lacks a details row or whose device has
            // no Hosts row.
            query.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails",
                new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] { "DEVICE_ID" },
                new String[] { "HOST_ID" }, Join.INNER_JOIN));

            query.setCriteria(criteria);
            dataObject = DBHandler.getPersistenceObject().get(query);
            count = dataObject.size("ELAConfiguredLogCollection");
        }
        catch (DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Error in fetching data source count", e);
        }
        // This keeps the result at 0 or above.
        return count > 0 ? count : 0;
    }

    /**
     * To get the data source count of the hostId and corresponding status.
     *
     * @param hostId : Pass the host ID
     * @param status : Pass the status
     * @return long
     */
    public static long getDataSourceCount(Long hostId, Integer[] status) {
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"),
            hostId, QueryConstants.EQUAL);
        // A null status array counts data sources in every collection status.
        if (status != null) {
            criteria = criteria.and(new Criteria(
                Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"), status,
                QueryConstants.IN));
        }
        return getDataSourceCount(criteria);
    }

    /**
     * Get cloud source filter criteria which removes unsupported device type from queries.
     * @param isSupported set whether supported or not
     * @return criteria
     */
    public static Criteria getCloudSourceFilterCriteria(boolean isSupported) {
        // Returns null when the platform list is not configured, so callers must accept a null
        // criteria. getCloudAccountList does.
        String cloudSourcesList = PropertyHandler.getInstance().getSupportedCloudPlatforms();
        if(null == cloudSourcesList){
            return null;
        }
        // Entries are split on a bare comma with no trimming. For "aws,azure" the values are "aws"
        // and "azure", but for "aws, azure" the second value is " azure".
        String[] cloudSources = cloudSourcesList.split(",");
        // If isSupported is true, the criteria keeps only listed platforms; if false, it keeps
        // only unlisted ones.
        return new Criteria(Column.getColumn("HostDetails", "TYPE"), cloudSources, isSupported?QueryConstants.IN:QueryConstants.NOT_IN);
    }

    /**
     * Get auth credential ID for passed cloud account ID.
     * @param cloudAccountId cloud account ID
     * @return ID of auth credential
     * @throws DataAccessException data access exception
     */
    public static Long getAuthCredentialId(String cloudAccountId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ITSCloudAccounts", "UID"),
                cloudAccountId, QueryConstants.EQUAL);
        DataObject dObj = DBHandler.getPersistenceObject().get("ITSCloudAccounts", criteria);
        // Returns null when no account matches. If several rows match, only the first row's
        // credential is used.
        return !dObj.isEmpty() ? (Long) dObj.getFirstRow("ITSCloudAccounts").get("AUTH_CREDENTIAL_UID") : null;
    }

    /**
     * Get cloud Account name for the passed cloud account ID.
     * @param cloudAccountId cloudAccountID
     * @return cloud account name
     * @throws DataAccessException data access exception
     */
    public static String getCloudAccountName(String cloudAccountId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ITSCloudAccountsVsHosts", "CLOUD_ACCOUNT_UID"),
                cloudAccountId, QueryConstants.EQUAL);
        // The filter is on the account-to-host mapping column, but the name comes from the first
        // matching Hosts row.
        return DBHandler.getPersistenceObject().get("Hosts", criteria).getFirstValue("Hosts", "DISPLAY_NAME").toString();
    }

    /**
     * Get data source count based on format identity and disabled status.
     * @param formatIdentity log format identity
     * @param excludeDisabled should exclude disabled data sources
     * @return count of data source for specific format identities
     * @throws DataAccessException data access exception
     */
    public static long getDataSourceCount(String[] formatIdentity, boolean excludeDisabled) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails",
            "FORMAT_IDENTITY"), formatIdentity, QueryConstants.IN);
        // When excludeDisabled is set, collections whose STATUS_CODE equals the DISABLED status
        // are dropped from the count.
        if (excludeDisabled) {
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "STATUS_CODE"),
                LogCollectionStatus.DISABLED.getStatus(), QueryConstants.NOT_EQUAL));
        }
        return getDataSourceCount(criteria);
    }

    // This will give the account id for the specific host id passed.
    public static String getCloudAccountId(String hostId) throws DataAccessException
    {

        Criteria criteria = new Criteria(
            Column.getColumn("ITSCloudAccountsVsHosts", "HOST_ID"), hostId,
            QueryConstants.EQUAL);
        DataObject obj = DBHandler.getPersistenceObject().get("ITSCloudAccountsVsHosts",
            criteria);
        // Returns null when the host has no mapping. If several accounts map to the host, only the
        // first row counts.
        if (!obj.isEmpty())
        {
            RowHelper rowHelper = new RowHelper(obj.getFirstRow("ITSCloudAccountsVsHosts"));
            return rowHelper.getString("CLOUD_ACCOUNT_UID");
        }
        return null;

    }

    // This will give the host id for the specific account id passed.
    public static String getHostId(String accountId) throws DataAccessException
    {

        Criteria criteria = new Criteria(
            Column.getColumn("ITSCloudAccountsVsHosts", "CLOUD_ACCOUNT_UID"), accountId,
            QueryConstants.EQUAL);
        DataObject obj = DBHandler.getPersistenceObject().get("ITSCloudAccountsVsHosts",
            criteria);
        // Returns null when the account has no mapping. If the account maps to several hosts, only
        // the first row's host is returned.
        if (!obj.isEmpty())
        {
            RowHelper rowHelper = new RowHelper(obj.getFirstRow("ITSCloudAccountsVsHosts"));
            return rowHelper.getString("HOST_ID");
        }
        return null;

    }

    /**
     * Delete Schedules for the Cloud Account
     *
     * @param hostId
     *            Cloud Account HostId
     * @throws BaseStatusCode
     */
    public static void deleteSchedulesForCloudAccount(String hostId) throws BaseStatusCode {
        // Collects the host's distinct schedule IDs, removes them from the scheduler, and then
        // deletes their mapping rows. Any failure in these steps becomes status 1030038.
        try {
            DataObject getDataSources = LogCollectorHandler.getLogCollectionDO(new Criteria(
                    Column.getColumn("Hosts", "HOST_ID"), hostId, QueryConstants.EQUAL));
            Iterator<?> itr = getDataSources.getRows("ITSConfiguredLogCollectionSchedules");
            Row row;
            JSONArray scheduleIds = new JSONArray();
            Set<Long> uniqueSchedules = new HashSet<>();

            while (itr.hasNext()) {
                row = (Row) itr.next();
                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                // Several collections can share one schedule, so the set keeps each ID from
                // entering the array more than once.
                if (!uniqueSchedules.contains(scheduleId)) {
                    scheduleIds.put(row.get("SCHEDULE_ID"));
                    uniqueSchedules.add(scheduleId);
                }
            }
            // With no schedules, neither the scheduler nor the table is touched.
            if (uniqueSchedules.size() > 0) {
                // The scheduler is cleared before the rows are deleted, so a scheduler failure
                // leaves the mapping rows in place.
                ScheduleManager.deleteSchedule(scheduleIds);
                DeleteQuery deleteQuery = new DeleteQueryImpl("ITSConfiguredLogCollectionSchedules");
                deleteQuery.setCriteria(new Criteria(
                        Column.getColumn("ITSConfiguredLogCollectionSchedules", "SCHEDULE_ID"),
                        JSONUtil.toLongArray(scheduleIds), QueryConstants.IN));
                DBHandler.getPersistenceObject().delete(deleteQuery);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while deleting the schedules for account : ", e);
            throw BaseStatusCode.getBaseStatusCode(1030038);
        }
    }

    /**
     * To Get the formatted Date
     *
     * @param starttime time in milliseconds
     * @return UTC date in the form yyyy-MM-dd'T'HH:mm:ss'Z'
     */

    public static String getFormatedDate(Long starttime)
    {
        // A null starttime fails on unboxing.
        Date date = new Date(starttime);
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateFormatted = formatter.format(date);
        // The first 19 characters keep only the date and time, and the milliseconds and offset are
        // replaced by "Z". For 0 the formatter gives "1970-01-01T00:00:00.000+0000", so this
        // returns "1970-01-01T00:00:00Z".
        return dateFormatted.substring(0, 19) + "Z";

    }

}
