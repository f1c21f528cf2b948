/*
 * run registers the enumerator on its account and reads either Graph users and groups or the
 * Exchange recipient list. It then hands that list to synchronize with onlyUsers false.
 * startUserEnumeration reads mailbox-less users and passes them with onlyUsers true. synchronize
 * splits the account's rows by whether MAILBOX_TYPE is User, so each pass only marks rows of its
 * own kind as deleted. The counters grow while pages are read and can be polled from other
 * threads; connectionStatus is set at the end of run.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.configuration.ExchangeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovers the recipients of an organization and keeps RMPO365Mailboxes in step: new ones are
 * added (and, per the account's automation settings, added to a backup schedule), known ones
 * updated, and those no longer found marked deleted. Mailboxes and groups are read in run();
 * users without a mailbox in startUserEnumeration(). An Office 365 organization is read through
 * the Graph API, an Exchange organization through its remote PowerShell.
 */
public class RecipientEnumerator implements Runnable {

    private static final String TABLE = "RMPO365Mailboxes";

    /**
     * run accepts null here and then skips registering itself on the account.
     */
    private final O365Account o365Account;
    private final long accountId;
    private final JSONObject tenantParams;
    /**
     * When true, newly found mailboxes are not added to backup schedules by synchronize.
     */
    private final boolean isInitialEnumeration;
    private final int exchangeType;
    /**
     * startUserEnumeration does nothing unless this is true and the organization is Exchange
     * Online.
     */
    private final boolean userEnumeration;
    /**
     * Incremented only in recipient(), for every type but User; volatile so a thread polling
     * getMbxCount sees the latest value.
     */
    private volatile long mbxCount = 0;
    /** Recipients read so far, of every type. */
    public volatile long allMailboxesCount = 0;

    /** {"isSuccessful": true}, or {"errorMsg": ...} when the organization could not be read. */
    public JSONObject connectionStatus = new JSONObject();

    public RecipientEnumerator(O365Account o365Account, long accountId, JSONObject tenantParams, boolean isInitialEnumeration, int exchangeType, boolean userEnumeration) {
        this.o365Account = o365Account;
        this.accountId = accountId;
        this.tenantParams = tenantParams;
        this.isInitialEnumeration = isInitialEnumeration;
        this.exchangeType = exchangeType;
        this.userEnumeration = userEnumeration;
    }

    /** The number of mailboxes read so far. */
    public long getMbxCount() {
        return this.mbxCount;
    }

    @Override
    public void run() {
        if (this.o365Account != null) {
            // Registers before reading, so getRecipientEnumerator on the account returns this
            // enumerator while it is still running.
            this.o365Account.setRecipientEnumerator(this);
        }
        try {
            // EXCHANGE_ONLINE is read through Graph; any other exchange type goes through
            // ExchangeUtil.
            List<JSONObject> recipients = this.exchangeType == O365Constants.EXCHANGE_ONLINE ? readCloudMailboxes()
                    : new ExchangeUtil(this.accountId).getRecipients();
            synchronize(recipients, false);
            // Reached only when both reading and storing succeeded.
            MailboxManagerServer.setMailboxRefreshSuccessful(this.accountId);
            this.connectionStatus.put("isSuccessful", true);
        } catch (Exception e) {
            LogWriter.office365.severe("Mailbox enumeration of account " + this.accountId + " failed: " + LogWriter.getStackTrace(e));
            // String.valueOf turns a null message into the text "null", so the key is still set.
            this.connectionStatus.put("errorMsg", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Reads the organization's users that have no mailbox (MAILBOX_TYPE User), which group
     * memberships refer to.
     */
    public void startUserEnumeration() {
        if (!this.userEnumeration || this.exchangeType != O365Constants.EXCHANGE_ONLINE) {
            return;
        }
        try {
            List<JSONObject> users = new ArrayList<JSONObject>();
            for (JSONObject user : readPages("v1.0/users?$select=id,displayName,userPrincipalName,mail&$top=999")) {
                // Only users without a mail address are kept; those with one are already stored by
                // run as UserMailbox or GuestMailUser.
                if (user.isNull("mail")) {
                    users.add(recipient(user.getString("id"), user.optString("displayName"), user.optString("userPrincipalName"), O365Constants.RecipientType.User));
                }
            }
            synchronize(users, true);
        } catch (Exception e) {
            LogWriter.office365.severe("User enumeration of account " + this.accountId + " failed: " + LogWriter.getStackTrace(e));
        }
    }

    private List<JSONObject> readCloudMailboxes() throws Exception {
        List<JSONObject> recipients = new ArrayList<JSONObject>();
        for (JSONObject user : readPages("v1.0/users?$select=id,displayName,mail,userType&$top=999")) {
            if (!user.isNull("mail")) {
                // A userType of Guest gives GuestMailUser; any other or missing value gives
                // UserMailbox.
                O365Constants.RecipientType type = "Guest".equalsIgnoreCase(user.optString("userType")) ? O365Constants.RecipientType.GuestMailUser : O365Constants.RecipientType.UserMailbox;
                recipients.add(recipient(user.getString("id"), user.optString("displayName"), user.getString("mail"), type));
            }
        }
        for (JSONObject group : readPages("v1.0/groups?$select=id,displayName,mail,groupTypes,mailEnabled,securityEnabled&$top=999")) {
            // Groups without a mail address are skipped, so they never get a row.
            if (group.isNull("mail")) {
                continue;
            }
            JSONArray groupTypes = group.optJSONArray("groupTypes");
            O365Constants.RecipientType type;
            // Unified takes precedence over securityEnabled. A Unified group is GroupMailbox even
            // if it is security-enabled. Any other security-enabled group is
            // MailUniversalSecurityGroup, and the rest are distribution groups.
            if (groupTypes != null && groupTypes.toList().contains("Unified")) {
                type = O365Constants.RecipientType.GroupMailbox;
            } else if (group.optBoolean("securityEnabled")) {
                type = O365Constants.RecipientType.MailUniversalSecurityGroup;
            } else {
                type = O365Constants.RecipientType.MailUniversalDistributionGroup;
            }
            recipients.add(recipient(group.getString("id"), group.optString("displayName"), group.getString("mail"), type));
        }
        return recipients;
    }

    private List<JSONObject> readPages(String url) throws Exception {
        List<JSONObject> items = new ArrayList<JSONObject>();
        String next = url;
        while (next != null) {
            JSONObject page = this.o365Account.graph("GET", next, null);
            JSONArray values = page.optJSONArray("value");
            for (int i = 0; values != null && i < values.length(); i++) {
                items.add(values.getJSONObject(i));
                // Counts every item of every page, including users later dropped for lacking or
                // having mail, and keeps counting across run and startUserEnumeration.
                this.allMailboxesCount++;
            }
            next = page.optString("@odata.nextLink", null);
        }
        return items;
    }

    private JSONObject recipient(String guid, String displayName, String smtp, O365Constants.RecipientType type) {
        if (type != O365Constants.RecipientType.User) {
            this.mbxCount++;
        }
        // MAILBOX_TYPE holds the RecipientType ordinal; synchronize and GroupLinkEnumerator
        // compare against that same encoding.
        return new JSONObject().put("GUID", guid).put("DISPLAY_NAME", displayName).put("PRIMARY_SMTP_ADDRESS", smtp).put("MAILBOX_TYPE", type.ordinal());
    }

    /**
     * Stores the recipients read. Rows of the account (of the user type when onlyUsers, of the
     * other types otherwise) that were not read are marked deleted.
     */
    private void synchronize(List<JSONObject> recipients, boolean onlyUsers) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL);
        Criteria userType = new Criteria(Column.getColumn(TABLE, "MAILBOX_TYPE"), O365Constants.RecipientType.User.ordinal(), QueryConstants.EQUAL);
        // The negated side takes all non-User rows, including rows already marked deleted. A
        // recipient found again by GUID is then updated rather than added twice.
        criteria = criteria.and(onlyUsers ? userType : userType.negate());
        DataObject existing = CommonUtil.getPersistence().get(TABLE, criteria);
        Map<String, Row> byGuid = new HashMap<String, Row>();
        for (Iterator<?> rows = existing.getRows(TABLE); rows.hasNext();) {
            Row row = (Row) rows.next();
            if (row.get("GUID") != null) {
                byGuid.put(row.get("GUID").toString(), row);
            }
        }
        DataObject added = CommonUtil.getPersistence().constructDataObject();
        List<Row> newRows = new ArrayList<Row>();
        for (JSONObject recipient : recipients) {
            // Each matched row is removed from the map, so after the loop the map holds exactly
            // the stored rows that were not read this time.
            Row row = byGuid.remove(recipient.getString("GUID"));
            if (row == null) {
                row = new Row(TABLE);
                row.set("O365_ACCOUNT_ID", this.accountId);
                row.set("GUID", recipient.getString("GUID"));
                setValues(row, recipient);
                added.addRow(row);
                newRows.add(row);
            } else {
                setValues(row, recipient);
                existing.updateRow(row);
            }
        }
        List<Long> deleted = new ArrayList<Long>();
        for (Row row : byGuid.values()) {
            // Rows already marked deleted are not reported again. For example, with 10 stored rows
            // of which 8 are read, and one of the 2 left already deleted, the list holds 1 id.
            if (!Boolean.TRUE.equals(row.get("IS_DELETED"))) {
                deleted.add((Long) row.get("MAILBOX_ID"));
            }
        }
        CommonUtil.getPersistence().update(existing);
        // The add is skipped when no new recipient was found.
        if (!newRows.isEmpty()) {
            CommonUtil.getPersistence().add(added);
        }
        MailboxManagerServer.updateDeletedMailboxStatus(this.accountId, deleted);
        // The user pass stops here; only mailbox and group passes touch schedules and jobs.
        if (!onlyUsers) {
            JSONArray newIds = new JSONArray();
            for (Row row : newRows) {
                // MAILBOX_ID is read from the rows after they were added.
                newIds.put(row.get("MAILBOX_ID"));
            }
            // On the initial enumeration new mailboxes stay out of schedules, while deleted ones
            // are still removed from jobs below.
            if (!this.isInitialEnumeration) {
                O365BackupServer.addAutoDiscoveredMailboxesToSchedule(this.accountId, newIds);
            }
            O365BackupServer.removeMailboxesFromJobs(this.accountId, deleted);
        }
        LogWriter.office365.info("Account " + this.accountId + ": " + recipients.size() + " recipients read, " + newRows.size() + " new, " + deleted.size() + " deleted");
    }

    private static void setValues(Row row, JSONObject recipient) {
        row.set("DISPLAY_NAME", recipient.optString("DISPLAY_NAME"));
        row.set("PRIMARY_SMTP_ADDRESS", recipient.optString("PRIMARY_SMTP_ADDRESS"));
        row.set("MAILBOX_TYPE", recipient.getInt("MAILBOX_TYPE"));
        // Reset on every write, which revives a row that was marked deleted once its recipient is
        // read again.
        row.set("IS_DELETED", Boolean.FALSE);
    }
}
