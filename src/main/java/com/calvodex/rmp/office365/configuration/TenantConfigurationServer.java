/*
 * Keeps the tenant configuration rows in RMPO365AccountConfiguration and RMPExchangeConfiguration,
 * turns them into JSON or Properties views, and runs the add, update, refresh, enable/disable and
 * delete flows for Office 365 accounts (EXCHANGE_TYPE 1) and Exchange organizations (the other
 * readers, which label rows 2). Adding an Exchange organization runs addAccountDetails, then, for
 * server type 2, a server-selection round trip through refreshServersList and
 * confirmExchangeConfiguration. That round trip finds its cached ExchangeUtil by hash code. It
 * ends with addO365AccountEntry, addExchangeAccountEntry, registration with O365AccountManager and
 * a mailbox refresh. deleteAccount only marks IS_DELETED, which hides the account from the readers
 * here, while deleteTenantData stops its work and removes its data and row. Most methods log
 * failures and return an empty, partial or sentinel result instead of throwing.
 */
package com.calvodex.rmp.office365.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.RecipientEnumerator;
import com.calvodex.rmp.office365.backup.O365BackupScheduler;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.flowhandler.ExchangeServerManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so the public constructor only exists for
 * callers that instantiate it.
 */
public class TenantConfigurationServer {

    public TenantConfigurationServer() {

    }

    /**
     * Lists accounts without passwords or secrets, includes disabled accounts and skips the
     * errored-account filtering.
     */
    public static JSONObject getAccountsDetails() {
        return getAccountsDetails(false, true);
    }

    /**
     * Same as the no-argument form but lets the caller choose whether disabled accounts are
     * listed; secrets are still left out.
     */
    public static JSONObject getAccountsDetails(boolean getDisabledAccounts) {
        return getAccountsDetails(false, getDisabledAccounts);
    }

    public static JSONObject getAccountsDetails(boolean retrieveSensitiveInfo, boolean getDisabledAccounts) {
        return getAccountsDetails(retrieveSensitiveInfo, getDisabledAccounts, false);
    }

    /**
     * Builds one object holding O365_ACCOUNTS, ONPREM_ACCOUNTS, ACCOUNTS_EXIST and
     * IS_MBX_DISCOVERY_RUNNING from the two list readers below. When checkForError is set,
     * accounts whose stored error message contains a quoted "1" are dropped unless they still own
     * a backup schedule or an export operation. ACCOUNTS_EXIST and the discovery flag are computed
     * after that filtering, so a dropped account affects neither. If anything throws, the object
     * returned holds only the keys put before the failure, possibly none.
     */
    public static JSONObject getAccountsDetails(boolean retrieveSensitiveInfo, boolean getDisabledAccounts, boolean checkForError) {
        JSONObject allTenants = new JSONObject();

        try {
            // An account ID of -1 tells the reader to apply no account filter, so every
            // non-deleted Office 365 account is returned.
            JSONArray o365TenantList = getO365AccountsDetails(-1, retrieveSensitiveInfo, getDisabledAccounts);
            JSONArray onpremOrgList = new JSONArray();
            // When integrated with OMP, the on-premises list stays an empty array, so
            // ONPREM_ACCOUNTS is always present but empty in that mode.
            if(!GeneralUtil.isRMPIntegratedToOMP()) {
                onpremOrgList = getExchangeAccountsDetails(-1, retrieveSensitiveInfo, getDisabledAccounts);
            }

            allTenants.put("O365_ACCOUNTS", o365TenantList);
            allTenants.put("ONPREM_ACCOUNTS", onpremOrgList);

            // Drop errored accounts that have neither backups nor exports
            if (checkForError) {
                for (int index = 0; index < o365TenantList.length(); index++) {
                    JSONObject tenantJson = o365TenantList.getJSONObject(index);
                    // ERROR_MESSAGE is always filled by getO365AccountsDetails as a string, so
                    // getString does not fail here for rows it produced.
                    String errorMessage = tenantJson.getString("ERROR_MESSAGE");
                    if (!errorMessage.equals("") && errorMessage.contains("\"1\"")) {
                        // Any RMPO365BackupSchedule row for the account, deleted or not, counts as
                        // having a backup.
                        SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
                        query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
                        query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), tenantJson.getLong("O365_ACCOUNT_ID"), 0));
                        DataObject dObj = CommonUtil.getPersistence().get(query);
                        boolean hasBackup = !dObj.isEmpty();

                        query = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
                        query.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "*"));
                        query.setCriteria(new Criteria(Column.getColumn("RMPO365ExportOperation", "O365_ACCOUNT_ID"), tenantJson.getLong("O365_ACCOUNT_ID"), 0));
                        dObj = CommonUtil.getPersistence().get(query);
                        boolean hasExport = !dObj.isEmpty();

                        if (!hasBackup && !hasExport) {
                            // Removing shifts later entries down by one, so the index is stepped
                            // back to visit the entry that moved into this slot. For example, with
                            // 3 entries and index 0 removed, the old entry 1 becomes entry 0 and
                            // the loop checks it next.
                            o365TenantList.remove(index);
                            index--;
                        }

                    }
                }
            }

            // True when at least one Office 365 or on-premises account is left after the optional
            // error filter.
            allTenants.put("ACCOUNTS_EXIST", o365TenantList.length() > 0 || onpremOrgList.length() > 0);

            // Becomes true as soon as any account of either kind reports its discovery lock as
            // held; the second loop runs even when the first already found one, which is harmless.
            boolean isMbxDiscoveryRunningForTenant = false;
            for (int index = 0; index < o365TenantList.length(); index++) {
                JSONObject tenantJson = o365TenantList.getJSONObject(index);
                if (tenantJson.has("IS_MBX_DISCOVERY_RUNNING") && tenantJson.getBoolean("IS_MBX_DISCOVERY_RUNNING")) {
                    isMbxDiscoveryRunningForTenant = true;
                    break;
                }

            }

            for (int index = 0; index < onpremOrgList.length(); index++) {
                JSONObject tenantJson = onpremOrgList.getJSONObject(index);
                if (tenantJson.has("IS_MBX_DISCOVERY_RUNNING") && tenantJson.getBoolean("IS_MBX_DISCOVERY_RUNNING")) {
                    isMbxDiscoveryRunningForTenant = true;
                    break;
                }
            }

            allTenants.put("IS_MBX_DISCOVERY_RUNNING", isMbxDiscoveryRunningForTenant);


        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Account details : " + LogWriter.getStackTrace(ex));
        }
        return allTenants;
    }

    /**
     * Reads EXCHANGE_TYPE for the account first and then delegates to the three-argument form.
     * Returns null when that lookup or the detail read throws.
     */
    public static JSONObject getAccountDetails(long accountID, boolean retrieveSensitiveInfo) {
        try {
            return getAccountDetails(accountID, getExchangeType(accountID), retrieveSensitiveInfo);
        } catch (Exception e) {
            LogWriter.office365.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Picks the first licenseCount account IDs in ascending order and passes mailbox criteria
     * built from them to MailboxManagerServer.manageMailboxes with false. The criteria use the ID
     * list and the LICENSING_MAILBOXES types. The selection has no IS_DELETED or IS_ENABLED
     * filter, so every configuration row takes part in the ordering. With no rows, nothing is
     * passed on. The data set and connection are closed in the finally block whether or not the
     * query succeeds.
     */
    public static void reFrameMMPAddonLicenseForTenantBased(int licenseCount) {
        Connection connection = null;
        DataSet dataSet = null;
        Criteria criteria = null;
        JSONArray tenantIdsToBeLicensed = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
            selectQuery.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true));
            // Range starts at the first row and takes licenseCount rows. For example, with account
            // IDs 5, 7 and 9 and licenseCount 2, IDs 5 and 7 are selected.
            selectQuery.setRange(new Range(1, licenseCount));
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            tenantIdsToBeLicensed = new JSONArray();
            while(dataSet.next()) {
                tenantIdsToBeLicensed.put(dataSet.getAsLong(1));
            }

            if(tenantIdsToBeLicensed.length() > 0) {
                // The two criteria are joined with and, so a mailbox must meet both the account-ID
                // condition and the mailbox-type condition to be included.
                criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), JSONArrayUtil.toLongArray(tenantIdsToBeLicensed), 9);
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.LICENSING_MAILBOXES.toArray(), 9));
                MailboxManagerServer.manageMailboxes(criteria, false);
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in reFrameMMPAddonLicenseForTenantBased -> " + LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Type 1 goes to the Office 365 reader; every other value, not just 2, goes to the Exchange
     * reader.
     */
    public static JSONObject getAccountDetails(long accountID, int exchangeType, boolean retrieveSensitiveInfo) {
        if (exchangeType == 1) {
            return getO365AccountDetails(accountID, retrieveSensitiveInfo);
        } else {
            return getExchangeAccountDetails(accountID, retrieveSensitiveInfo);
        }
    }

    /**
     * Includes disabled accounts and returns the first element of the list. The list is empty when
     * the ID has no non-deleted type 1 row, or when the OMP delegation filter skips it, and
     * getJSONObject(0) then throws, so null is returned.
     */
    private static JSONObject getO365AccountDetails(long o365AccountId, boolean retrieveSensitiveInfo) {
        try {
            return getO365AccountsDetails(o365AccountId, retrieveSensitiveInfo, true).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads non-deleted EXCHANGE_TYPE 1 rows in ascending account-ID order and builds one JSON
     * object per row. Each object adds the stored mailbox count and whether the account's
     * discovery lock is held. In OMP mode with a logged-in user, rows absent from the
     * delegated-accounts map are skipped and kept rows get delegation details. Any exception stops
     * the loop; the rows built so far are still returned and the failure is logged at info level.
     */
    private static JSONArray getO365AccountsDetails(long o365AccountId, boolean retrieveSensitiveInfo, boolean getDisabledAccounts) {
        JSONArray retArr = new JSONArray();
        // Fetched once before the loop; it is an empty object when not integrated with OMP or when
        // no user credential is present.
        JSONObject result = getOMPDelegatedAccounts();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
            query.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), Boolean.valueOf(false), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), Integer.valueOf(1), 0));

            // Without this extra criterion disabled accounts are listed too, which is what the
            // default getAccountsDetails call asks for.
            if (!getDisabledAccounts)
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"), Boolean.valueOf(true), 0));

            // -1 is the sentinel for "all accounts"; any other value narrows the query to that
            // single ID.
            if (o365AccountId != -1) {
                Criteria accountIDCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), Long.valueOf(o365AccountId), 0);
                criteria = criteria.and(accountIDCrit);
            }
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("RMPO365AccountConfiguration");
            while (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                JSONObject accountInfo = new JSONObject();
                accountInfo.put("O365_ACCOUNT_ID", (Long) customAttrRow.get("O365_ACCOUNT_ID"));
                accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString());
                accountInfo.put("ACCOUNT_NAME", (customAttrRow.get("ACCOUNT_NAME") != null) ? customAttrRow.get("ACCOUNT_NAME").toString() : "");
                accountInfo.put("ACCOUNT_STATUS", customAttrRow.get("STATUS"));
                accountInfo.put("AZURE_ENVIRONMENT", (int) customAttrRow.get("AZURE_ENVIRONMENT"));
                accountInfo.put("IS_ENABLED", (Boolean) customAttrRow.get("IS_ENABLED"));

                // Password and client secret are only copied when the caller asks for them; the
                // default list calls leave them out.
                if (retrieveSensitiveInfo) {
                    accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString());
                    accountInfo.put("CLIENT_SECRET", customAttrRow.get("CLIENT_SECRET"));
                }

                // The delegated map is keyed by the account ID as a string, so the row's ID is
                // converted with toString before the lookup.
                if(GeneralUtil.isRMPIntegratedToOMP() && AuthUtil.getUserCredential() != null) {
                    if (!result.has(customAttrRow.get("O365_ACCOUNT_ID").toString())) {
                        continue;
                    }
                    else {
                        accountInfo.put("DELEGATED_VTENANTS", O365Util.getDelegatedVTenants(AuthUtil.getUserCredential().getUserId(), (Long) customAttrRow.get("O365_ACCOUNT_ID")));
                        // IS_DEFAULT_ACCOUNT is copied from the delegated map entry for this
                        // account, not from the configuration row.
                        accountInfo.put("IS_DEFAULT_ACCOUNT", result.getJSONObject(customAttrRow.get("O365_ACCOUNT_ID").toString()).get("IS_DEFAULT_ACCOUNT"));
                    }
                }
                accountInfo.put("IS_DELETED", (Boolean) customAttrRow.get("IS_DELETED"));
                // Reported as true only when integrated with OMP and the stored
                // GRANT_IMPERSONATION column is true; outside OMP it is always false.
                accountInfo.put("GRANT_IMPERSONATION", (GeneralUtil.isRMPIntegratedToOMP() && (Boolean) customAttrRow.get("GRANT_IMPERSONATION")));
                accountInfo.put("EXCHANGE_TYPE", 1);
                accountInfo.put("CLIENT_ID", (customAttrRow.get("CLIENT_ID")));
                // Read as a string here and filtered for a quoted "1" by getAccountsDetails when
                // checkForError is set.
                accountInfo.put("ERROR_MESSAGE", customAttrRow.get("ERROR_MESSAGE").toString());
                int mbxCount = MailboxManagerServer.getMailboxCount((Long) customAttrRow.get("O365_ACCOUNT_ID"), null, -1);
                accountInfo.put("MAILBOX_COUNT", mbxCount);

                O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject((Long) customAttrRow.get("O365_ACCOUNT_ID"));
                // A held lock on the registered account object is read as mailbox discovery being
                // in progress.
                boolean isEnumerationInProgress = o365Account.lock.isLocked();
                accountInfo.put("IS_MBX_DISCOVERY_RUNNING", isEnumerationInProgress);


                // When the stored count is zero or negative, the count comes from the account's
                // recipient enumerator instead, or 0 when there is none. In that case
                // MAILBOX_COUNT is replaced by a long value.
                if (mbxCount <= 0) {
                    long count = 0;
                    RecipientEnumerator siteEnumerator = O365AccountManager.getCollectionManager().getO365tAccountObject((Long) customAttrRow.get("O365_ACCOUNT_ID")).getRecipientEnumerator();
                    if (siteEnumerator != null)
                        count = siteEnumerator.getMbxCount();
                    accountInfo.put("MAILBOX_COUNT", count);
                }
                retArr.put(accountInfo);
            }

        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retArr;
    }

    /**
     * Returns the connection details for one tenant: account ID, client ID and secret, tenant
     * name, user name, password, environment and enabled flag. In OMP mode tenantId is matched
     * directly against O365_ACCOUNT_ID. Otherwise it is matched against
     * AzureTenantConfiguration.TENANT_ID through a join on O365_ACCOUNT_ID. If no row matches or a
     * read throws, the returned object holds only the keys put before that point.
     */
    public static JSONObject getAzureAdSecret(Long tenantId) {
        JSONObject retObj = new JSONObject();

        try {
            SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            if (GeneralUtil.isRMPIntegratedToOMP()) {
                Criteria criteria = new Criteria(
                        Column.getColumn("RMPO365AccountConfiguration",
                                "O365_ACCOUNT_ID"),
                        tenantId, 0);
                selectquery.setCriteria(criteria);
            } else {
                Join join1 = new Join("RMPO365AccountConfiguration", "AzureTenantConfiguration",
                        new String[]{
                                "O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"},
                        2);
                selectquery.addJoin(join1);
                Criteria criteria = new Criteria(
                        Column.getColumn("AzureTenantConfiguration", "TENANT_ID"),
                        tenantId, 0);
                selectquery.setCriteria(criteria);
            }
            selectquery.addSelectColumn(
                    Column.getColumn("RMPO365AccountConfiguration", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectquery);
            Row accRow = dataObject.getFirstRow("RMPO365AccountConfiguration");
            String tenantName = accRow.get("O365_ACCOUNT").toString();

            retObj.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
            // A missing client ID or secret is returned as an empty string so callers can test
            // length instead of null.
            retObj.put("CLIENT_ID", (accRow.get("CLIENT_ID")!=null) ? accRow.get("CLIENT_ID").toString() : "");
            retObj.put("CLIENT_SECRET", (accRow.get("CLIENT_SECRET") != null) ?accRow.get("CLIENT_SECRET").toString() : "");
            retObj.put("TENANT_NAME", tenantName);
            // The token endpoint is a fixed template; the ${CDS_NAME} placeholder is left for the
            // caller to resolve.
            retObj.put("OAUTHURL", "https://login.microsoftonline.com/${CDS_NAME}/oauth2/v2.0/token");
            retObj.put("USERNAME", accRow.get("ACCOUNT_NAME").toString());
            retObj.put("PASSWORD", accRow.get("PASSWORD").toString());
            retObj.put("AZURE_ENVIRONMENT", (int) accRow.get("AZURE_ENVIRONMENT"));
            retObj.put("IS_ENABLED", (boolean) accRow.get("IS_ENABLED"));

        } catch (Exception ex) {
        }

        return retObj;
    }

    /**
     * Maps an AzureTenantConfiguration TENANT_ID to its account row through the join and reports
     * whether CLIENT_ID is set. Any exception during the lookup also yields false.
     */
    public static boolean isClientIdConfigured(Long domainId) {
        try {
            SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            Join join1 = new Join("RMPO365AccountConfiguration", "AzureTenantConfiguration",
                    new String[]{
                            "O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"},
                    2);
            selectquery.addJoin(join1);
            selectquery.addSelectColumn(
                    Column.getColumn("RMPO365AccountConfiguration", "*"));

            Criteria criteria = new Criteria(
                    Column.getColumn("AzureTenantConfiguration", "TENANT_ID"),
                    domainId, 0);
            selectquery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectquery);
            Row accRow = dataObject.getFirstRow("RMPO365AccountConfiguration");
            if(accRow.get("CLIENT_ID") == null) return false;
            else return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Calls the static getDelegatedAccounts(Long, String) method, found by reflection, on the
     * class named by the RMP_INTEGRATION implementation. It passes the current user ID and
     * "EXCHANGE_BACKUP_LHS". getO365AccountsDetails expects the result to be keyed by account ID
     * strings, each entry carrying IS_DEFAULT_ACCOUNT. Outside OMP, without a credential, or when
     * the reflective call fails, an empty object comes back, so every account is then filtered out
     * in OMP mode.
     */
    private static JSONObject getOMPDelegatedAccounts() {
        if (!GeneralUtil.isRMPIntegratedToOMP()) {
            return new JSONObject();
        }
        if (AuthUtil.getUserCredential() == null) {
            return new JSONObject();
        }
        Long userId = AuthUtil.getUserCredential().getUserId();
        Class valueListenerClass = null;
        JSONObject value = new JSONObject();
        try {
            valueListenerClass = Class.forName(ObjectFactory.getImplClass("RMP_INTEGRATION"));
            Class[] argTypes = new Class[]{Long.class, String.class};
            Method getDelegatedAccounts = valueListenerClass.getMethod("getDelegatedAccounts", argTypes);

            // A null target is passed because the looked-up method is invoked as static.
            value = (JSONObject) getDelegatedAccounts.invoke(null, new Object[]{userId, "EXCHANGE_BACKUP_LHS"});
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Includes disabled organizations and returns the first match. It returns null when the list
     * is empty and getJSONObject(0) throws.
     */
    private static JSONObject getExchangeAccountDetails(long accountID, boolean retrieveSensitiveInfo) {
        try {
            return getExchangeAccountsDetails(accountID, retrieveSensitiveInfo, true).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins each RMPExchangeConfiguration row to its account configuration row and builds one JSON
     * object per organization. Each object holds server details, the server list, the mailbox
     * count and the discovery flag. The two row iterators are advanced together, so the code
     * relies on the data object returning the paired rows of both tables in the same order and
     * number. Any exception stops the loop and returns the entries built so far.
     */
    private static JSONArray getExchangeAccountsDetails(long accountID, boolean retrieveSensitiveInfo, boolean getDisabledAccounts) {
        JSONArray retArr = new JSONArray();
        try {

            SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RMPExchangeConfiguration"));

            selectquery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
            selectquery.addSelectColumn(Column.getColumn("RMPExchangeConfiguration", "*"));

            // The join condition pairs rows whose O365_ACCOUNT_ID values are equal in both tables.
            Criteria crit = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), 0);

            Join join = new Join("RMPExchangeConfiguration", "RMPO365AccountConfiguration", crit, 2);
            selectquery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), Boolean.valueOf(false), 0);

            // -1 again means no account filter; the ID is matched on the Exchange table's column.
            if (accountID != -1) {
                Criteria accountIDCrit = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"), accountID, 0);
                criteria = criteria.and(accountIDCrit);
            }

            if(!getDisabledAccounts)
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_ENABLED"), Boolean.valueOf(true), 0));
            selectquery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectquery);

            Iterator exchangeConfigRowIterator = dataObject.getRows("RMPExchangeConfiguration");
            Iterator o365AccountConfigIterator = dataObject.getRows("RMPO365AccountConfiguration");

            while (exchangeConfigRowIterator.hasNext()) {
                JSONObject retObj = new JSONObject();
                Row exchangeConfigRow = (Row) exchangeConfigRowIterator.next();
                Row o365AccountConfigRow = (Row) o365AccountConfigIterator.next();
                long organizationID = (long) exchangeConfigRow.get("ORGANIZATION_ID");

                retObj.put("ORGANIZATION_ID", organizationID);
                retObj.put("ORGANIZATION_GUID", exchangeConfigRow.get("ORGANIZATION_GUID").toString());
                retObj.put("O365_ACCOUNT", o365AccountConfigRow.get("O365_ACCOUNT").toString());
                String serverName = exchangeConfigRow.get("SERVER_NAME").toString();
                retObj.put("SERVER_NAME", serverName);
                retObj.put("USERNAME", o365AccountConfigRow.get("ACCOUNT_NAME").toString());
                if (retrieveSensitiveInfo) {
                    retObj.put("PASSWORD", o365AccountConfigRow.get("PASSWORD").toString());
                }
                // For organizations ACCOUNT_STATUS carries the stored ERROR_MESSAGE text, while
                // the Office 365 reader fills it from STATUS.
                retObj.put("ACCOUNT_STATUS", o365AccountConfigRow.get("ERROR_MESSAGE").toString());
                retObj.put("IS_ENABLED", (Boolean) o365AccountConfigRow.get("IS_ENABLED"));
                retObj.put("USE_SSL", (boolean) exchangeConfigRow.get("USE_SSL"));

                int serverType = (int) exchangeConfigRow.get("SERVER_TYPE");

                retObj.put("SERVER_TYPE", serverType);
                JSONArray exchangeServers;
                // Server type 2 keeps a stored list of servers from ExchangeServerManager. Any
                // other type gets a one-entry list built from SERVER_NAME and marked CHECKED, so
                // EXCH_SERVERS has the same shape either way.
                if (serverType == 2)
                    exchangeServers = ExchangeServerManager.getExchangeServers(organizationID);
                else
                    exchangeServers = new JSONArray().put(new JSONObject().put("SERVER_NAME", serverName).put("CHECKED", true));

                retObj.put("IS_DELETED", (Boolean) o365AccountConfigRow.get("IS_DELETED"));
                retObj.put("EXCHANGE_TYPE", 2);
                retObj.put("O365_ACCOUNT_ID", (Long) exchangeConfigRow.get("O365_ACCOUNT_ID"));
                // The server count is looked up by account ID, while the server list above is
                // looked up by organization ID.
                retObj.put("NO_OF_EXCH_SERVERS", ExchangeServerManager.getNumberOfExchangeServers((Long) exchangeConfigRow.get("O365_ACCOUNT_ID")));
                retObj.put("EXCH_SERVERS", exchangeServers);
                int mbxCount = MailboxManagerServer.getMailboxCount((Long) exchangeConfigRow.get("O365_ACCOUNT_ID"), null, -1);
                retObj.put("MAILBOX_COUNT", mbxCount);

                O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject((Long) exchangeConfigRow.get("O365_ACCOUNT_ID"));
                boolean isEnumerationInProgress = o365Account.lock.isLocked();
                retObj.put("IS_MBX_DISCOVERY_RUNNING", isEnumerationInProgress);

                // Same fallback as the Office 365 reader: a stored count of zero or less is
                // replaced by the enumerator's count, or 0 without an enumerator.
                if (mbxCount <= 0) {
                    long count = 0;
                    RecipientEnumerator recipientEnumerator = O365AccountManager.getCollectionManager().getO365tAccountObject((Long) exchangeConfigRow.get("O365_ACCOUNT_ID")).getRecipientEnumerator();
                    if (recipientEnumerator != null)
                        count = recipientEnumerator.getMbxCount();
                    retObj.put("MAILBOX_COUNT", count);
                }
                retArr.put(retObj);
            }
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retArr;
    }

    /**
     * Lists non-deleted type 1 accounts whose ACCOUNT_NAME equals the given name, or all of them
     * when the name is null, enabled or not. Unlike getO365AccountsDetails it applies no OMP
     * filter, adds no mailbox counts and always reports GRANT_IMPERSONATION as false.
     * ACCOUNT_STATUS comes from ERROR_MESSAGE. Failures are logged and the entries built so far
     * are returned.
     */
    public static JSONArray getO365AccountsDetailsbyName(String accountName, boolean retrieveSensitiveInfo) {
        JSONArray retArr = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
            query.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), Boolean.valueOf(false), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), Integer.valueOf(1), 0));

            if (accountName != null) {
                Criteria accountIDCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "ACCOUNT_NAME"), accountName, 0);
                criteria = criteria.and(accountIDCrit);
            }

            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("RMPO365AccountConfiguration");
            while (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                JSONObject accountInfo = new JSONObject();
                accountInfo.put("O365_ACCOUNT_ID", (Long) customAttrRow.get("O365_ACCOUNT_ID"));
                accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString());
                accountInfo.put("ACCOUNT_NAME", customAttrRow.get("ACCOUNT_NAME").toString());
                accountInfo.put("ACCOUNT_STATUS", customAttrRow.get("ERROR_MESSAGE").toString());
                accountInfo.put("AZURE_ENVIRONMENT", (int) customAttrRow.get("AZURE_ENVIRONMENT"));
                if (retrieveSensitiveInfo) {
                    accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString());
                    // A missing PFX password is returned as an empty string; it is only read when
                    // sensitive data is requested.
                    accountInfo.put("PFX_PASSWORD", (customAttrRow.get("PFX_PASSWORD")!=null) ? customAttrRow.get("PFX_PASSWORD").toString() : "");
                }
                accountInfo.put("IS_DELETED", (Boolean) customAttrRow.get("IS_DELETED"));
                accountInfo.put("GRANT_IMPERSONATION", false);
                accountInfo.put("EXCHANGE_TYPE", 1);
                retArr.put(accountInfo);
            }
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retArr;
    }

    /**
     * Same as the lookup by name, but it matches the O365_ACCOUNT column instead. It returns no
     * PFX password.
     */
    public static JSONArray getO365AccountsDetailsbyO365Account(String o365Account, boolean retrieveSensitiveInfo) {
        JSONArray retArr = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            query.addSelectColumn(new Column("RMPO365AccountConfiguration", "*"));
            query.addSortColumn(new SortColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID", true));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), Boolean.valueOf(false), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), Integer.valueOf(1), 0));

            if (o365Account != null) {
                Criteria accountIDCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), o365Account, 0);
                criteria = criteria.and(accountIDCrit);
            }

            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("RMPO365AccountConfiguration");
            while (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                JSONObject accountInfo = new JSONObject();
                accountInfo.put("O365_ACCOUNT_ID", (Long) customAttrRow.get("O365_ACCOUNT_ID"));
                accountInfo.put("O365_ACCOUNT", customAttrRow.get("O365_ACCOUNT").toString());
                accountInfo.put("ACCOUNT_NAME", customAttrRow.get("ACCOUNT_NAME").toString());
                accountInfo.put("ACCOUNT_STATUS", customAttrRow.get("ERROR_MESSAGE").toString());
                accountInfo.put("AZURE_ENVIRONMENT", (int) customAttrRow.get("AZURE_ENVIRONMENT"));

                if (retrieveSensitiveInfo) {
                    accountInfo.put("PASSWORD", customAttrRow.get("PASSWORD").toString());
                }
                accountInfo.put("IS_DELETED", (Boolean) customAttrRow.get("IS_DELETED"));
                accountInfo.put("GRANT_IMPERSONATION", false);
                accountInfo.put("EXCHANGE_TYPE", 1);
                retArr.put(accountInfo);
            }
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retArr;
    }


    /**
     * Returns the account's fields as string Properties, with EXCHANGE_TYPE converted to text. For
     * type 1 the account name doubles as the impersonation user and the backup mailbox SMTP
     * address. Other types get "-" for both. On failure the Properties filled so far are returned.
     */
    public static Properties getO365AccountProps(long o365AccountId) {
        Properties retObj = new Properties();
        try {
            DataObject dObj = getO365AccountDo(o365AccountId);
            Row accRow = dObj.getFirstRow("RMPO365AccountConfiguration");
            retObj.put("O365_ACCOUNT", accRow.get("O365_ACCOUNT").toString());
            retObj.put("ACCOUNT_NAME", accRow.get("ACCOUNT_NAME").toString());
            retObj.put("PASSWORD", accRow.get("PASSWORD").toString());
            retObj.put("AZURE_ENVIRONMENT", accRow.get("AZURE_ENVIRONMENT").toString());
            int exchangeType = (int) accRow.get("EXCHANGE_TYPE");
            retObj.put("EXCHANGE_TYPE", Integer.toString(exchangeType));
            if (exchangeType == 1) {
                retObj.put("IMPERSONATION_USERNAME", accRow.get("ACCOUNT_NAME").toString());
                retObj.put("BACKUP_MAILBOX_SMTP", accRow.get("ACCOUNT_NAME").toString());
            } else {
                retObj.put("IMPERSONATION_USERNAME", "-");
                retObj.put("BACKUP_MAILBOX_SMTP", "-");
            }
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retObj;
    }

    /**
     * Overwrites the server type, name and SSL flag of the organization row that belongs to the
     * account. The name is lower-cased the same way addExchangeAccountEntry stores it. Failures,
     * including a null serverName, are logged and not rethrown.
     */
    public static void updateExchangeAccountEntry(long o365AccountId, String serverName, int serverType,
                                                  boolean useSSL) {
        try {
            Criteria idCriteria = new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
            UpdateQuery query = new UpdateQueryImpl("RMPExchangeConfiguration");
            query.setUpdateColumn("SERVER_TYPE", serverType);
            query.setUpdateColumn("SERVER_NAME", serverName.toLowerCase());
            query.setUpdateColumn("USE_SSL", useSSL);
            query.setCriteria(idCriteria);
            CommonUtil.getPersistence().update(query);
        } catch (Exception ex) {
            LogWriter.office365.info("Exception in updateExchangeAccountEntry : " + ex.getMessage());
        }
    }

    /**
     * Updates only the columns whose argument is given. A null string leaves its column unchanged,
     * and an azureEnvironment of -1 leaves AZURE_ENVIRONMENT unchanged. For example,
     * refreshAccount passes null, null, a status and -1 to change only ERROR_MESSAGE. Failures,
     * including a missing row, are logged and not rethrown.
     */
    public static void updateO365AccountEntry(long o365AccountId, String accountName, String password,
                                              String accountStatus, int azureEnvironment) {
        try {
            DataObject dObj = getO365AccountDo(o365AccountId);
            Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
            if (accountName != null)
                row.set("ACCOUNT_NAME", accountName);
            if (password != null)
                row.set("PASSWORD", password);
            if (accountStatus != null)
                row.set("ERROR_MESSAGE", accountStatus);
            if(azureEnvironment != -1) {
                row.set("AZURE_ENVIRONMENT", azureEnvironment);
            }
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the data object for one account ID; it can be empty when no row matches. Query
     * failures are logged with their stack trace and rethrown as a plain Exception carrying only
     * the message.
     */
    public static DataObject getO365AccountDo(Long o365AccountId) throws Exception {
        try {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
            o365AccountQuery.setCriteria(accountIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
            return dObj;
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Maps an AzureTenantConfiguration TENANT_ID to its O365_ACCOUNT_ID. Any failure, including no
     * matching row, is logged and rethrown as a plain Exception with the original message.
     */
    public static Long getO365AccountId(Long tenantId) throws Exception {
        try {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("AzureTenantConfiguration"));
            o365AccountQuery.addSelectColumn(Column.getColumn("AzureTenantConfiguration", "*"));
            Criteria accountIdCriteria = new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), tenantId, 0);
            o365AccountQuery.setCriteria(accountIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
            Row row = dObj.getFirstRow("AzureTenantConfiguration");
            return (Long) row.get("O365_ACCOUNT_ID");
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting  getO365AccountId : " + LogWriter.getStackTrace(ex));
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Inserts a new account row and reads the O365_ACCOUNT_ID that the persistence layer assigns
     * on add. It then initialises the automation settings for it and, for type 1 only, stores the
     * connection URI for the given environment. Returns -1 when a DataAccessException occurs;
     * other exceptions propagate. It does not register the account object, which is why callers
     * here call registerO365Account after it.
     */
    public static long addO365AccountEntry(String o365Account, String accountName, String password,
                                           String accountStatus, int exchangeType, int azureEnvironment) {
        long o365AccountID = -1;
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("RMPO365AccountConfiguration");
            row.set("O365_ACCOUNT", o365Account);
            row.set("ACCOUNT_NAME", accountName);
            row.set("PASSWORD", password);
            row.set("ERROR_MESSAGE", accountStatus);
            row.set("EXCHANGE_TYPE", exchangeType);
            row.set("AZURE_ENVIRONMENT", azureEnvironment);
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
            o365AccountID = (long) row.get("O365_ACCOUNT_ID");

            O365BackupServer.getAutomationSettings(o365AccountID);

            if (exchangeType == 1) {
                O365Util.addConnectionUriToTable(o365AccountID, azureEnvironment);
            }
        } catch (DataAccessException e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }

        return o365AccountID;
    }

    /**
     * Same insert as addO365AccountEntry but with a caller-chosen account ID. It also registers
     * the account with O365AccountManager itself. Every exception is logged and swallowed, so the
     * caller gets no sign of failure.
     */
    public static void addO365AccountEntryForOMP(Long o365AccountId, String o365Account, String accountName, String password, String accountStatus, int exchangeType, int azureEnvironment) {
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("RMPO365AccountConfiguration");
            row.set("O365_ACCOUNT_ID", o365AccountId);
            row.set("O365_ACCOUNT", o365Account);
            row.set("ACCOUNT_NAME", accountName);
            row.set("PASSWORD", password);
            row.set("ERROR_MESSAGE", accountStatus);
            row.set("EXCHANGE_TYPE", exchangeType);
            row.set("AZURE_ENVIRONMENT", azureEnvironment);
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
            O365BackupServer.getAutomationSettings(o365AccountId);
            if (exchangeType == 1) {
                O365Util.addConnectionUriToTable(o365AccountId, azureEnvironment);
            }
            O365AccountManager.getCollectionManager().registerO365Account(o365AccountId);
        } catch (Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Inserts the organization row linked to an existing account ID and returns the generated
     * ORGANIZATION_ID. Returns -1 on a DataAccessException. The server name is stored lower-cased.
     */
    public static long addExchangeAccountEntry(String organizationGuid, int serverType, String serverName,
                                               boolean useSSL, long o365AccountID) {
        long organizationId = -1;
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("RMPExchangeConfiguration");
            row.set("ORGANIZATION_GUID", organizationGuid);
            row.set("SERVER_TYPE", serverType);
            row.set("SERVER_NAME", serverName.toLowerCase());
            row.set("USE_SSL", useSSL);
            row.set("O365_ACCOUNT_ID", o365AccountID);
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
            organizationId = (long) row.get("ORGANIZATION_ID");
        } catch (DataAccessException e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return organizationId;
    }

    /**
     * Validates and saves Exchange connection settings. backupConfigurationType 1 adds a new
     * organization, 2 updates the organization given by O365_ACCOUNT_ID, and 3 only re-grants
     * impersonation. Environment problems return early with envErrorMsg. Connection or validation
     * failures are returned as errorMsg, and success sets isSuccessful. For server type 2 in add
     * mode, or when an update switches to type 2, nothing is saved yet. The response instead
     * carries SERVERS_LIST and OBJECT_IDENTIFIER for the confirmExchangeConfiguration step.
     */
    public static JSONObject addAccountDetails(JSONObject tenantParams, int backupConfigurationType) {
        JSONObject connectionStatus = new JSONObject();
        try {
            int exchangeType = tenantParams.getInt("EXCHANGE_TYPE");

            if (backupConfigurationType == 1) {
                // When the license's product name equals the string here and add-on usage has
                // already reached the total, adding stops. The message is resolved from the
                // resource bundle; the environment checks below return bundle keys instead.
                if(LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus") && LicenseUtil.getCurrentOMPAddonUsage() >= LicenseUtil.getTotalOMPAddonLicenseCount()) {
                    connectionStatus.put("envErrorMsg", ResourceBundleMgr.getInstance().getBundle().getString("rmp.o365.configuration.addon_license_exceeded"));
                    return connectionStatus;
                }

                JSONObject envDetails = ServerManager.getEnvironmentDetails(exchangeType);
                // The three branches cover every combination where at least one of the two version
                // flags is false. For example, a PowerShell version that passes with a failing
                // .NET check yields requires_dotnet_version_4. Only both flags true gets past.
                if (envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_dotnet_version_4");
                    return connectionStatus;
                } else if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_ps_version_2");
                    return connectionStatus;
                } else if (!envDetails.getBoolean("HAS_REQUIRED_PSVERSION") && !envDetails.getBoolean("HAS_REQUIRED_DOTNETVERSION")) {
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.requires_ps_and_dotnet");
                    return connectionStatus;
                }
                // optBoolean treats a missing flag as false, so an Office 365 add is refused
                // unless the environment details report an internet connection.
                if (!envDetails.optBoolean("HAS_INTERNET_CONNECTION") && exchangeType == 1) {
                    connectionStatus.put("envErrorMsg", "rmp.o365.configuration.no_internet");
                    return connectionStatus;
                }
            }

            // These reads use the strict getters, so a missing key throws JSONException and ends
            // up as errorMsg in the generic handler.
            int serverType = tenantParams.getInt("SERVER_TYPE");
            String serverName = tenantParams.getString("SERVER_NAME");
            String password = tenantParams.getString("PASSWORD");
            String username = tenantParams.getString("USERNAME");
            boolean grantImpersonation = tenantParams.has("GRANT_IMPERSONATION") && tenantParams.getBoolean("GRANT_IMPERSONATION");
            boolean useSSL = tenantParams.getBoolean("USE_SSL");

            ExchangeUtil exchangeUtil;
            // Server type 2 uses the constructor without the SSL flag; every other type passes
            // useSSL through.
            if (serverType == 2) {
                exchangeUtil = new ExchangeUtil(serverName, username, password, grantImpersonation, tenantParams,
                        backupConfigurationType);
            } else {
                exchangeUtil = new ExchangeUtil(serverName, username, password, grantImpersonation, useSSL, tenantParams,
                        backupConfigurationType);
            }
            exchangeUtil.getOrganizationDetails(false);

            if (backupConfigurationType == 1) {
                // checkIfOrganizationExists returns true when no row has this GUID, so a false
                // result means the organization is already configured.
                if (!checkIfOrganizationExists(exchangeUtil.organization.getObjectGUID()))
                    throw new Exception(AccountStatus.DUPLICATE_ORGANIZATION.getMsg());
                if (serverType == 2) {
                    exchangeUtil.getServersList();
                    connectionStatus.put("SERVERS_LIST", exchangeUtil.organization.getServersJSON(null));
                    // The hash code identifies the cached ExchangeUtil instance that
                    // refreshServersList and confirmExchangeConfiguration look up later.
                    connectionStatus.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
                    connectionStatus.put("LOAD_SERVERS_POPUP", true);
                } else {
                    // A single-server organization is saved at once. The account row is created
                    // first because its generated ID is the foreign key of the Exchange row. The
                    // order is: servers registered, account registered, then an initial mailbox
                    // refresh.
                    exchangeUtil.grantImpersonationToUser();
                    connectionStatus.put("o365Account", exchangeUtil.organization.getCommonName());
                    // Stored with exchange type 2 and azureEnvironment -1, so addO365AccountEntry
                    // skips the connection-URI step.
                    long o365AccountID = addO365AccountEntry(exchangeUtil.organization.getCommonName(), exchangeUtil.username, exchangeUtil.password, AccountStatus.SUCCESS.getMsg(), 2, -1);
                    addExchangeAccountEntry(exchangeUtil.organization.getObjectGUID(), exchangeUtil.serverType, exchangeUtil.serverName, exchangeUtil.useSSL, o365AccountID);
                    ExchangeServerManager.registerExchangeServers();
                    O365AccountManager.getCollectionManager().registerO365Account(o365AccountID);
                    MailboxManagerServer.refreshMailboxes(o365AccountID, exchangeUtil.tenantParams, true, 2, false);
                }

            } else if (backupConfigurationType == 2) {
                // The existing organization must be found and must carry the same GUID as the
                // server now reports. Otherwise the update is refused before anything is written.
                Long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
                JSONObject accountDetails = getAccountDetails(o365AccountId, 2, false);
                long organizationID = accountDetails.getLong("ORGANIZATION_ID");
                int currentServerType = accountDetails.getInt("SERVER_TYPE");

                String existingOrganizationGuid = accountDetails.getString("ORGANIZATION_GUID");

                exchangeUtil.organization.setOrganizationID(organizationID);
                exchangeUtil.organization.setO365AccountId(o365AccountId);
                if (!exchangeUtil.organization.getObjectGUID().equalsIgnoreCase(existingOrganizationGuid))
                    throw new Exception(AccountStatus.ORGANIZATION_DETAILS_DIDNOT_MATCH.getMsg());

                boolean updateDBEntries = true, updateServerSelection = false;
                // Switching into type 2 defers all writes to the server-selection popup. Staying
                // on type 2 applies SELECTED_SERVERS on top of the stored EXCH_SERVERS. Switching
                // to any other type first deletes the stored server list.
                if (serverType == 2) {
                    if (currentServerType != serverType) {
                        exchangeUtil.getServersList();
                        connectionStatus.put("LOAD_SERVERS_POPUP", true);
                        connectionStatus.put("SERVERS_LIST", exchangeUtil.organization.getServersJSON(null));
                        connectionStatus.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
                        updateDBEntries = false;
                    } else {
                        updateServerSelection = true;
                        tenantParams.put("EXCH_SERVERS", accountDetails.getJSONArray("EXCH_SERVERS"));
                        exchangeUtil.setSelectedServersList(JSONArrayUtil.toArrayList(tenantParams.getJSONArray("SELECTED_SERVERS")));
                    }

                } else {
                    ExchangeUtil.deleteServers(organizationID);
                }
                // The connection is checked and impersonation granted before any row is changed,
                // so a failure there leaves the stored settings untouched. Mailboxes are
                // re-enumerated only when the server type changed.
                if (updateDBEntries) {
                    exchangeUtil.verifyEwsConnection();
                    exchangeUtil.grantImpersonationToUser();
                    if (updateServerSelection)
                        ExchangeUtil.updateServerSelection(organizationID, tenantParams.getJSONArray("SELECTED_SERVERS"));
                    updateO365AccountEntry(o365AccountId, username, password, AccountStatus.SUCCESS.getMsg(), -1);
                    updateExchangeAccountEntry(o365AccountId, serverName, serverType, useSSL);
                    ExchangeServerManager.registerExchangeServers();
                    if (currentServerType != serverType)
                        MailboxManagerServer.refreshMailboxes(o365AccountId, exchangeUtil.tenantParams, false, 2, false);
                }
            } else if (backupConfigurationType == 3) {
                exchangeUtil.grantImpersonationToUser();
            }

            // Also reached when the server-selection popup was deferred, so isSuccessful alone
            // does not mean rows were written; LOAD_SERVERS_POPUP tells the two apart.
            connectionStatus.put("isSuccessful", true);
        } catch (NativeException ex) {
            // NativeException failures report their user-friendly message; any other exception
            // reports its raw message under the same errorMsg key.
            LogWriter.office365.severe("Exception in adding organization details : " + ex.getMessage());
            try {
                connectionStatus.put("errorMsg", ex.getUserFriendlyErrorMsg());
            } catch (JSONException ex1) {
                LogWriter.office365.info(LogWriter.getStackTrace(ex1));
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in adding tenant details : " + ex.getMessage());
            try {
                connectionStatus.put("errorMsg", ex.getMessage());
            } catch (JSONException ex1) {
                LogWriter.office365.severe("Exception in adding Account details : " + ex.getMessage());
            }
        }
        return connectionStatus;
    }

    /**
     * Runs addAccountDetails in update mode. That method already turns exceptions into errorMsg,
     * so the accountStatus key here is only written if something escapes it.
     */
    public static JSONObject updateAccountDetails(JSONObject tenantParams) {
        JSONObject connectionStatus = new JSONObject();
        try {
            connectionStatus = addAccountDetails(tenantParams, 2);
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in updating tenant details : " + LogWriter.getStackTrace(ex));
            try {
                connectionStatus.put("accountStatus", ex.getMessage());
            } catch (JSONException ex1) {
                LogWriter.office365.severe("Exception in updating Account details : " + LogWriter.getStackTrace(ex));
            }
        }
        return connectionStatus;
    }

    /**
     * Soft-deletes the account by setting IS_DELETED, which hides it from the readers and
     * registration here. Returns its O365_ACCOUNT and EXCHANGE_TYPE. The object is empty when no
     * row matches or the update fails.
     */
    public static JSONObject deleteAccount(Long o365AccountId) {
        JSONObject status = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"),
                    o365AccountId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
                row.set("IS_DELETED", Boolean.valueOf(true));
                status.put("O365_ACCOUNT", row.get("O365_ACCOUNT").toString());
                status.put("EXCHANGE_TYPE", (int) row.get("EXCHANGE_TYPE"));
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in deleting o365 acccount : " + LogWriter.getStackTrace(ex));
        }
        return status;
    }

    /**
     * Removes an account's workload and data in a fixed order. It drops the account's queued
     * tasks, stops running backups, then deletes each backup schedule with its files. Then it
     * stops restores, resets the status of the account's export objects, and deletes the
     * certificate directory and the configuration row. Any exception stops the remaining steps; it
     * is logged at info level and not rethrown.
     */
    public static void deleteTenantData(long o365AccountId){
        LogWriter.office365.log(Level.FINE, "API Called: deleteTenantData");
        try{
            // Removing Runnable Tasks from Queue
            ExecutorService o365ThreadPoolExecutorService = O365ThreadPool.getInstance().getExecutorService();
            // The pool's executor is cast to ThreadPoolExecutor to reach its work queue and its
            // remove method.
            BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)o365ThreadPoolExecutorService).getQueue();
            Iterator<Runnable> iterator = queue.iterator();
            ArrayList<BackupCollector> toRemove = new ArrayList<>();
            while(iterator.hasNext()){
                // Every queued task is cast to BackupCollector, so the queue is expected to hold
                // only that type; any other type throws and the handler below ends the whole
                // deletion.
                BackupCollector task = (BackupCollector) iterator.next();
                if(task!=null && task.accountID == o365AccountId){
                    toRemove.add(task);
                }
            }
            // Matches are collected first and removed after the walk, so the queue is not changed
            // while its iterator is in use.
            for(Runnable task: toRemove){
                ((ThreadPoolExecutor)o365ThreadPoolExecutorService).remove(task);
            }

            // Stopping Backup Threads
            O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId).stopRunningBackups();

            // Schedule IDs are gathered before any deletion so the data object's rows are not
            // touched while they are being iterated.
            JSONArray backupSchedules = new JSONArray(); //to collect schedules to be deleted
            // Retrieving the account's backup schedules from DB
            SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "BACKUP_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "O365_ACCOUNT_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "SCHEDULE_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "BACKUP_ID"));
            Criteria backupAccCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, 0);

            backupQuery.setCriteria(backupAccCriteria);

            DataObject backupDobj = CommonUtil.getPersistence().get(backupQuery);
            Iterator rowIterator = backupDobj.getRows("RMPO365BackupSchedule");
            if(rowIterator!=null) {
                while (rowIterator.hasNext()) {

                    Row row = (Row) rowIterator.next();
                    Long scheduleId = (Long) row.get("SCHEDULE_ID");
                    Long backupId = (Long) row.get("BACKUP_ID");
                    JSONObject backupSchedule = new JSONObject()
                            .put("deleteBackupFiles", true)
                            .put("scheduleId", scheduleId)
                            .put("backupId", backupId);
                    backupSchedules.put(backupSchedule);
                }
            }

            // Deleting the collected schedules along with their backup files
            for(int index=0;index < backupSchedules.length();index++){
                // Each entry asks deleteSchedule to remove the backup files as well, because
                // deleteBackupFiles is true.
                O365BackupServer.deleteSchedule(backupSchedules.getJSONObject(index));
            }
            // Stopping Pending Restore Operations
            O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId).stopAllRestores(-1, "Target account has been deleted from RecoveryManager Plus.", true);

            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "CLIENT_ID"));

            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
            o365AccountQuery.setCriteria(accountIdCriteria);
            DataObject dObj1 = CommonUtil.getPersistence().get(o365AccountQuery);
            if (!dObj1.isEmpty()) {

                // Resetting the status of the export objects belonging to this account
                UpdateQuery uquery = new UpdateQueryImpl("RMPO365ExportObjects");
                uquery.setCriteria(accountIdCriteria);

                Criteria crit = new Criteria(Column.getColumn("RMPO365ExportObjects", "EXPORT_IDENTIFIER"), Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), 0);
                Join join = new Join("RMPO365ExportObjects", "RMPO365ExportOperation", crit, 2);
                uquery.addJoin(join);

                crit = new Criteria(Column.getColumn("RMPO365ExportOperation", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), 0);
                join = new Join("RMPO365ExportOperation", "RMPO365AccountConfiguration", crit, 2);
                uquery.addJoin(join);

                uquery.setUpdateColumn("STATUS", 0);

                CommonUtil.getPersistence().update(uquery);

                Row row = dObj1.getFirstRow("RMPO365AccountConfiguration");
                // The certificate directory is named by the client ID, so it is removed while the
                // row holding that ID is still loaded; accounts without a client ID have no
                // directory to remove.
                if(row.get("CLIENT_ID") != null) deleteCertificatePath(row.get("CLIENT_ID").toString());
                dObj1.deleteRow(row);
                CommonUtil.getPersistence().update(dObj1);

            }
        }
        catch (Exception ex){
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Recursively deletes the directory named by the client ID under the Azure app certificate
     * path. Any failure is logged and not rethrown.
     */
    public static void deleteCertificatePath(String clientId) {
        try {
            String certPath = ESSecurityUtil.AZUREAPP_CERT_PATH + File.separator+clientId;
            File dir = new File(certPath);
            FileUtils.deleteDirectory(dir);
        }
        catch (Exception exception){
            LogWriter.office365.info("Exception in TenantConfigurationServer.deleteCertificatePath: "+LogWriter.getStackTrace(exception));
        }

    }

    /**
     * Re-validates a stored account with its saved credentials by running addAccountDetails in
     * mode 3, which only grants impersonation. It then stores the outcome, SUCCESS or the errorMsg
     * text, as the account's ERROR_MESSAGE. The returned status also carries EXCHANGE_TYPE.
     * Exceptions from the lookups are rethrown to the caller.
     */
    public static JSONObject refreshAccount(Long o365AccountId) throws Exception {
        JSONObject connectionStatus = new JSONObject();
        try {

            int exchangeType = getExchangeType(o365AccountId);

            JSONObject tenantParams = getAccountDetails(o365AccountId, exchangeType, true);

            connectionStatus = addAccountDetails(tenantParams, 3);
            String accountStatus = (connectionStatus.has("isSuccessful")) ? AccountStatus.SUCCESS.getMsg() : connectionStatus.getString("errorMsg");
            updateO365AccountEntry(o365AccountId, null, null, accountStatus, -1);
            connectionStatus.put("EXCHANGE_TYPE", exchangeType);
        } catch (Exception ex) {
            throw ex;
        }
        return connectionStatus;
    }

    /**
     * Creates a fresh O365Account for every non-deleted account ID, enabled or not, and hands the
     * map to O365AccountManager.registerAll. Returns the map, or null when the query fails. When
     * the row iterator is null, nothing is registered and only a log entry is written.
     */
    public static HashMap registerAllO365AccountObjects() {
        LogWriter.office365.info("API called: O365BackupServer.registerAllBackupObjects()");
        HashMap o365AccountHash = null;
        try{
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), Boolean.valueOf(false), 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPO365AccountConfiguration", criteria);
            Iterator rowIterator = dataObject.getRows("RMPO365AccountConfiguration");
            if(rowIterator!=null) {
                o365AccountHash = new HashMap();
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    Long o365ACcountId = (Long) row.get("O365_ACCOUNT_ID");
                    o365AccountHash.put(o365ACcountId, new O365Account(o365ACcountId));
                }
            }
            if(o365AccountHash!=null){
                O365AccountManager.getCollectionManager().registerAll(o365AccountHash);
            }
            else{
                LogWriter.office365.severe("No office 365 accounts Registered");
            }

        }catch(Exception e){
            LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            return null;
        }
        return o365AccountHash;
    }



    /**
     * Reports true when the account has a backup schedule or a restore operation whose STATUS is
     * -1. Query failures are logged and reported as false.
     */
    public static boolean getRunningOperationStatus(Long o365AccountId) {
        try {
            SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "BACKUP_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "O365_ACCOUNT_ID"));
            backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "STATUS"));
            Criteria backupAccCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, 0);
            Criteria backupCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "STATUS"), Integer.valueOf(-1), 0);
            backupQuery.setCriteria(backupAccCriteria.and(backupCriteria));

            DataObject backupDobj = CommonUtil.getPersistence().get(backupQuery);

            SelectQuery restoreQuery = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
            restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
            restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "O365_ACCOUNT_ID"));
            restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "STATUS"));
            Criteria restoreAccCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), o365AccountId, 0);
            Criteria restoreCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), Integer.valueOf(-1), 0);
            restoreQuery.setCriteria(restoreAccCriteria.and(restoreCriteria));

            DataObject restoreDobj = CommonUtil.getPersistence().get(restoreQuery);

            return !backupDobj.isEmpty() || !restoreDobj.isEmpty();
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            return false;
        }
    }

    /**
     * Despite its name, returns true when no RMPExchangeConfiguration row has the GUID, so true
     * means the organization is not yet configured. Query failures are logged and rethrown as a
     * plain Exception.
     */
    public static boolean checkIfOrganizationExists(String organizationGUID) throws Exception {
        try {
            SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeConfiguration"));
            o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeConfiguration", "*"));
            Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPExchangeConfiguration", "ORGANIZATION_GUID"), organizationGUID, 0);
            o365AccountQuery.setCriteria(accountNameCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
            return (dObj.isEmpty());
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting o365 acccountDo : " + LogWriter.getStackTrace(ex));
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Rebuilds the server list for the selection popup. OBJECT_IDENTIFIER arrives as a string; -1
     * means no cached instance, so one is built from the stored account named by O365_ACCOUNT_ID.
     * IS_UPDATE also writes the server list through dumpServers. The returned identifier is the
     * hash code of the instance actually used, so after a -1 request the caller gets a new value
     * for the next step. Errors are returned under errorMsg.
     */
    public static JSONObject refreshServersList(JSONObject params) {
        JSONObject retObj = new JSONObject();
        try {
            JSONArray selectedServerIDsArray = params.getJSONArray("SELECTED_SERVERS");
            int hashCodeOfInstance = Integer.parseInt(params.getString("OBJECT_IDENTIFIER"));
            ExchangeUtil exchangeUtil;
            if (hashCodeOfInstance != -1)
                exchangeUtil = ExchangeUtil.getInstance(hashCodeOfInstance);
            else
                exchangeUtil = new ExchangeUtil(Long.valueOf(params.getLong("O365_ACCOUNT_ID")));
            exchangeUtil.getOrganizationDetails(true);
            if (params.getBoolean("IS_UPDATE")) {
                exchangeUtil.dumpServers();
            }
            retObj.put("SERVERS_LIST", exchangeUtil.organization.getServersJSON(JSONArrayUtil.toArrayList(selectedServerIDsArray)));
            retObj.put("OBJECT_IDENTIFIER", exchangeUtil.hashCode());
        } catch (NativeException ex) {
            LogWriter.office365.severe("Exception in refreshing servers list : " + ex.getMessage());
            try {
                retObj.put("errorMsg", ex.getUserFriendlyErrorMsg());
            } catch (JSONException ex1) {
                LogWriter.office365.info(LogWriter.getStackTrace(ex1));
            }
        } catch (Exception ex) {
            LogWriter.office365.severe("Exception in refreshing servers list : " + ex.getMessage());
            try {
                retObj.put("errorMsg", ex.getMessage());
            } catch (JSONException ex1) {
                LogWriter.office365.info(LogWriter.getStackTrace(ex1));
            }
        }
        return retObj;
    }

    /**
     * Second step of a type 2 setup, run after the user picks servers. It takes the cached
     * instance by hash code, applies the selection and verifies the connection. A
     * configurationType of 1 creates the account and organization rows; anything else updates the
     * rows the instance already points to. Servers are then stored and registered and mailboxes
     * refreshed, initially only for a new account. The cached instance is removed only after every
     * step succeeds, so a failed attempt can be retried with the same identifier. Success returns
     * an empty object.
     */
    public static JSONObject confirmExchangeConfiguration(int hashCodeOfInstance, JSONArray selectedServerIDsArray)
            throws JSONException {
        JSONObject retObj = new JSONObject();
        try {
            ExchangeUtil exchangeUtil = ExchangeUtil.getInstance(hashCodeOfInstance);
            exchangeUtil.setSelectedServersList(JSONArrayUtil.toArrayList(selectedServerIDsArray));
            exchangeUtil.verifyEwsConnection();
            exchangeUtil.grantImpersonationToUser();

            long o365AccountID;
            boolean isInitialEnumeration;
            if (exchangeUtil.configurationType == 1) {
                o365AccountID = addO365AccountEntry(exchangeUtil.organization.getCommonName(),
                        exchangeUtil.username, exchangeUtil.password, AccountStatus.SUCCESS.getMsg(), 2, -1);
                long organizationID = addExchangeAccountEntry(exchangeUtil.organization.getObjectGUID(),
                        exchangeUtil.serverType, exchangeUtil.serverName, exchangeUtil.useSSL, o365AccountID);

                // The new IDs are set on the organization before dumpServers and the mailbox
                // refresh run later in this method.
                exchangeUtil.organization.setO365AccountId(o365AccountID);
                exchangeUtil.organization.setOrganizationID(organizationID);

                O365AccountManager.getCollectionManager().registerO365Account(o365AccountID);
                isInitialEnumeration = true;
            } else {
                o365AccountID = exchangeUtil.organization.getO365AccountId();
                updateO365AccountEntry(exchangeUtil.organization.getO365AccountId(), exchangeUtil.username, exchangeUtil.password, AccountStatus.SUCCESS.getMsg(), -1);
                updateExchangeAccountEntry(exchangeUtil.organization.getO365AccountId(), exchangeUtil.serverName, exchangeUtil.serverType, exchangeUtil.useSSL);
                isInitialEnumeration = false;
            }

            exchangeUtil.dumpServers();
            ExchangeServerManager.registerExchangeServers();
            MailboxManagerServer.refreshMailboxes(o365AccountID, exchangeUtil.tenantParams, isInitialEnumeration, 2, false);
            ExchangeUtil.removeInstance(hashCodeOfInstance);
        } catch (Exception ex) {
            LogWriter.office365.info(ex.getMessage());
            retObj.put("errorMsg", ex.getMessage());
        }
        return retObj;
    }

    /**
     * Reads EXCHANGE_TYPE through its string form. Lookup failures propagate to the caller.
     */
    public static int getExchangeType(long accountID) throws Exception {
        DataObject dObj = getO365AccountDo(accountID);
        Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
        return Integer.parseInt(row.get("EXCHANGE_TYPE").toString());
    }

    /**
     * Collects failed Office 365 module activities with activity type 13 or 14 for usage tracking.
     * The list is limited to rows after METRACK_LAST_RUN_TIME unless that parameter is "0". Each
     * entry's EXCHANGE_TYPE holds the activity type ID, and ERR_MSG holds the Reason field from
     * the activity's audit parameters. Failures are logged and the entries gathered so far are
     * returned.
     */
    public static List<Properties> getFailedExchangeConfigData() {
        List<Properties> meTrackData = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPHDTActivityDetails"));
            query.addSelectColumn(Column.getColumn("RMPHDTActivityDetails", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "MODULE_ID"), RMPAuditHandler.OFFICE_365, 0);
            Criteria criteria1 = new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TYPE_ID"), 13, 0);
            criteria1 = criteria1.or(new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TYPE_ID"), 14, 0));
            // The type alternatives are held apart and added last, so the final condition reads
            // module and status and optional time and (type 13 or type 14).
            criteria = criteria.and(new Criteria(Column.getColumn("RMPHDTActivityDetails", "STATUS"), "Failed", 0));
            SelectQuery query1 = new SelectQueryImpl(Table.getTable("SystemParams"));
            query1.addSelectColumn(Column.getColumn("SystemParams", "*"));
            Criteria timeCriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "METRACK_LAST_RUN_TIME", 0);
            query1.setCriteria(timeCriteria);
            DataObject dataObject = DataAccess.get(query1);
            String object = dataObject.getFirstRow("SystemParams").get("PARAM_VALUE").toString();
            if (!object.equals("0")) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPHDTActivityDetails", "ACTIVITY_TIME"), DateUtil.timestampToDate(object), 5));
            }
            criteria = criteria.and(criteria1);
            query.setCriteria(criteria);
            DataObject backupOperationsDobj = DataAccess.get(query);
            if (!backupOperationsDobj.isEmpty()) {
                Iterator operationsitr = backupOperationsDobj.getRows("RMPHDTActivityDetails");
                while (operationsitr.hasNext()) {
                    Properties data = new Properties();
                    Row row = (Row) operationsitr.next();
                    // AUDIT_PARAMS is a JSON string whose NORMAL member is itself a JSON string,
                    // so it is parsed twice to reach Reason.
                    JSONObject jsonObject = new JSONObject(row.get("AUDIT_PARAMS").toString());
                    JSONObject jsonObject1 = new JSONObject(jsonObject.get("NORMAL").toString());
                    data.put("EXCHANGE_TYPE", row.get("ACTIVITY_TYPE_ID").toString());
                    data.put("ERR_MSG", jsonObject1.get("Reason"));
                    meTrackData.add(data);
                }
            }
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return meTrackData;
    }

    /**
     * Builds one usage record per tenant listed in the license details of getAccountsDetails. Each
     * record holds backup, restore and export totals taken from several queries on that tenant's
     * operation tables. Counts are stored as strings and durations and sizes as formatted text.
     * TENANT_NAME is always left blank. A failure stops the loop and returns the records finished
     * so far.
     */
    public static List<Properties> getMETrackData() {
        List<Properties> meTrackData = new ArrayList<>();
        try {
            JSONObject allAccounts = getAccountsDetails();
            JSONArray licenseDetails = MailboxManagerServer.getLicenseDetails(allAccounts).getJSONArray("TENANT_VS_LICENSEDETAILS");
            for (int index = 0; index < licenseDetails.length(); index++) {
                JSONObject tenantObj = licenseDetails.getJSONObject(index);
                Properties tenantData = new Properties();
                tenantData.put("EXCHANGE_TYPE", Integer.toString(tenantObj.getInt("EXCHANGE_TYPE")));
                tenantData.put("TENANT_NAME", "");
                tenantData.put("TOTAL_MAILBOXES_COUNT", Integer.toString(tenantObj.getInt("TOTAL_MAILBOXES")));
                long o365AccountID = tenantObj.getLong("O365_ACCOUNT_ID");

                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
                query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
                Criteria cri = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), 0);
                Join join = new Join("RMPO365BackupSchedule", "RMPO365BackupOperation", cri, 2);
                query.addJoin(join);
                Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountID, 0);
                query.setCriteria(criteria);

                DataObject backupOperationsDobj = DataAccess.get(query);
                // A size of -1 from the data object is reported as 0 here and in the counts below.
                Integer totalBackupOperationsCount = backupOperationsDobj.size("RMPO365BackupOperation");
                totalBackupOperationsCount = totalBackupOperationsCount == -1 ? 0 : totalBackupOperationsCount;
                // The same query is reused with an extra BACKUP_STATUS of 1, so the second count
                // is a subset of the first, taken from a second database read.
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), Integer.valueOf(1), 0));
                query.setCriteria(criteria);
                Integer totalSuccessfulBackupOperationsCount = DataAccess.get(query).size("RMPO365BackupOperation");
                totalSuccessfulBackupOperationsCount = totalSuccessfulBackupOperationsCount == -1 ? 0 : totalSuccessfulBackupOperationsCount;
                tenantData.put("BACKUP_OPERATIONS_COUNT", totalBackupOperationsCount.toString());
                tenantData.put("SUCCESSFUL_BACKUP_OPERATIONS_COUNT", totalSuccessfulBackupOperationsCount.toString());

                Long totalBackupsSize = 0L;
                Long totalBackupsDuration = 0L;
                Long totalBackedupItemsCount = 0L;
                if (!backupOperationsDobj.isEmpty()) {
                    Iterator operationsitr = backupOperationsDobj.getRows("RMPO365BackupOperation");
                    while (operationsitr.hasNext()) {
                        Row operationRow = (Row) operationsitr.next();
                        // Size, duration and item count are summed from getBackupInfo for every
                        // backup operation of the tenant, whatever its status.
                        JSONObject backupInfo = O365BackupUtil.getBackupInfo(operationRow, false);
                        totalBackupsSize += backupInfo.getLong("backupItemsSize");
                        totalBackupsDuration += backupInfo.getLong("BACKUP_DURATION_LONG");
                        totalBackedupItemsCount += backupInfo.getLong("backupItemsCount");
                    }
                }
                tenantData.put("TOTAL_BACKUP_SIZE", GeneralUtil.formatSize(totalBackupsSize));
                // A zero total is reported as "0" instead of being passed to the time formatter.
                tenantData.put("TOTAL_BACKUP_DURATION", (totalBackupsDuration == 0) ? "0" : GeneralUtil.formatTimeUnit(totalBackupsDuration));
                tenantData.put("TOTAL_BACKEDUP_ITEMS_COUNT", totalBackedupItemsCount.toString());

                SelectQuery query1 = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
                query1.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
                query1.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
                query1.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));
                Criteria cri1 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), 0);
                Join join1 = new Join("RMPO365BackupSchedule", "RMPO365BackupOperation", cri1, 2);
                Criteria backupIdentifierCrit = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), 0);
                Join backupIdentifierJoin = new Join("RMPO365BackupOperation", "RMPO365BackupSteps", backupIdentifierCrit, 2);
                query1.addJoin(join1);
                query1.addJoin(backupIdentifierJoin);
                Criteria criteria1 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountID, 0);
                // Counts RMPO365BackupSteps rows that meet all three conditions: the tenant, the
                // MAILBOX_ID condition and a step status in BACKUP_SUCCESS_STEPS. It counts rows,
                // so one mailbox counts once for each matching step row.
                criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), 0L, 1));
                criteria1 = criteria1.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_STEP_STATUS"), O365Constants.BACKUP_SUCCESS_STEPS.toArray(), 8));
                query1.setCriteria(criteria1);
                Integer totalSuccessfullyBackedupMailboxes = DataAccess.get(query1).size("RMPO365BackupSteps");
                totalSuccessfullyBackedupMailboxes = totalSuccessfullyBackedupMailboxes == -1 ? 0 : totalSuccessfullyBackedupMailboxes;
                tenantData.put("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT", totalSuccessfullyBackedupMailboxes.toString());

                SelectQuery query2 = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
                query2.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
                query2.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "*"));
                Criteria cri2 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), 0);
                Join join2 = new Join("RMPO365BackupSchedule", "RMPO365BackupObjects", cri2, 2);
                query2.addJoin(join2);
                Criteria criteria2 = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountID, 0);
                query2.setCriteria(criteria2);
                // Counts the backup object rows attached to any of the tenant's schedules.
                Integer totalMailboxesConfiguredForBackup = DataAccess.get(query2).size("RMPO365BackupObjects");
                totalMailboxesConfiguredForBackup = totalMailboxesConfiguredForBackup == -1 ? 0 : totalMailboxesConfiguredForBackup;
                tenantData.put("BACKUP_CONFIGURED_MAILBOXES_COUNT", totalMailboxesConfiguredForBackup.toString());

                Long totalRestoredItemsCount = 0L;
                Long totalSuccessfullyRestoredItemsCount = 0L;
                Long totalRestoreDuration = 0L;
                Long totalRestoreOperationsCount = 0L;
                SelectQuery query3 = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
                query3.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "*"));
                Criteria criteria3 = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), o365AccountID, 0);
                query3.setCriteria(criteria3);
                DataObject backupOperationsDobj1 = DataAccess.get(query3);
                if (!backupOperationsDobj1.isEmpty()) {
                    Iterator operationsitr = backupOperationsDobj1.getRows("RMPO365RestoreOperation");
                    while (operationsitr.hasNext()) {
                        Row operationRow = (Row) operationsitr.next();
                        totalRestoredItemsCount += (Long) operationRow.get("RESTORE_ITEMS_COUNT");
                        // Skipped items count as successfully restored; for example, 10 successes
                        // and 2 skips add 12.
                        totalSuccessfullyRestoredItemsCount += ((Long) operationRow.get("SUCCESS_COUNT") + (Long) operationRow.get("SKIPPED_COUNT"));
                        totalRestoreDuration += (Long) operationRow.get("RESTORE_DURATION");
                        totalRestoreOperationsCount++;
                    }
                }
                tenantData.put("TOTAL_RESTORED_ITEMS_COUNT", totalRestoredItemsCount.toString());
                tenantData.put("TOTAL_SUCCESSFULLY_RESTORED_ITEMS_COUNT", totalSuccessfullyRestoredItemsCount.toString());
                tenantData.put("TOTAL_RESTORE_DURATION", (totalRestoreDuration == 0) ? "0" : GeneralUtil.formatTimeUnit(totalRestoreDuration));
                tenantData.put("RESTORE_OPERATIONS_COUNT", totalRestoreOperationsCount.toString());

                Long totalMailboxesCount = 0L;
                Long successfulMailboxesCount = 0L;
                Long exportedItemsCount = 0L;
                SelectQuery query4 = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
                query4.addSelectColumn(Column.getColumn("RMPO365ExportOperation", "*"));
                Criteria criteria4 = new Criteria(Column.getColumn("RMPO365ExportOperation", "O365_ACCOUNT_ID"), o365AccountID, 0);
                query4.setCriteria(criteria4);
                DataObject exportOperationsDobj = DataAccess.get(query4);
                if (!exportOperationsDobj.isEmpty()) {
                    Iterator operationsitr = exportOperationsDobj.getRows("RMPO365ExportOperation");
                    while (operationsitr.hasNext()) {
                        Row operationRow = (Row) operationsitr.next();
                        // Export counters are parsed from their string form, so values of any
                        // numeric column type can be summed as long.
                        totalMailboxesCount += Long.parseLong(operationRow.get("MAILBOXES_COUNT").toString());
                        successfulMailboxesCount += Long.parseLong(operationRow.get("SUCCESSFUL_MAILBOXES_COUNT").toString());
                        exportedItemsCount += Long.parseLong(operationRow.get("SUCCESS_COUNT").toString());
                    }
                }
                tenantData.put("EXPORT_CONFIGURED_MAILBOXES_COUNT", totalMailboxesCount.toString());
                tenantData.put("SUCCESSFULLY_EXPORTED_MAILBOXES_COUNT", successfulMailboxesCount.toString());
                tenantData.put("EXPORTED_ITEMS_COUNT", exportedItemsCount.toString());
                meTrackData.add(tenantData);
            }
        } catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return meTrackData;
    }

    /**
     * Sets IS_ENABLED for the account, moves each of its non-deleted backup schedules to status 3
     * when enabling or 4 when disabling, and passes the flag to BackupSettingsUtil. Enabling is
     * refused with errorMsg when the product-name check matches, manageLicense is false, and
     * add-on usage has reached the total. Only JSON and data-access exceptions are caught; others
     * reach the caller. Success returns an empty object.
     */
    public static JSONObject enableDisableAccount(long o365AccountId, boolean isEnable, boolean manageLicense) {
        JSONObject result = new JSONObject();

        try {
            if(isEnable && LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus") && !manageLicense && LicenseUtil.getCurrentOMPAddonUsage() >= LicenseUtil.getTotalOMPAddonLicenseCount()) {
                result.put("errorMsg", ResourceBundleMgr.getInstance().getBundle().getString("rmp.o365.configuration.addon_license_exceeded"));
                return result;
            }

            UpdateQuery updateQuery = new UpdateQueryImpl("RMPO365AccountConfiguration");
            Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, 0);
            updateQuery.setCriteria(accountIdCriteria);
            updateQuery.setUpdateColumn("IS_ENABLED", isEnable);
            CommonUtil.getPersistenceLite().update(updateQuery);

            Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), Boolean.valueOf(false), 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
            selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
            accountIdCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountId, 0);
            selectQuery.setCriteria(accountIdCriteria.and(isDeletedCriteria));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator rows = dataObject.getRows("RMPO365BackupSchedule");
            while(rows.hasNext()) {
                Row row = (Row) rows.next();
                // Each schedule's status is set individually through O365BackupScheduler, not
                // through a bulk update of the table.
                O365BackupScheduler.setStatus((Long) row.get("SCHEDULE_ID"), isEnable ? 3 : 4);
            }
            BackupSettingsUtil.modifyTenantSettings(isEnable, o365AccountId);
        } catch (JSONException | DataAccessException e) {
            LogWriter.office365.severe("Exception in enableDisableAccount ->" + LogWriter.getStackTrace(e));
        }
        return result;
    }

}
