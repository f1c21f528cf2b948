/*
 * For one account, loads its non-deleted rows of RMPO365Mailboxes and maps each GUID to its
 * MAILBOX_ID. Then, for every group mailbox among them, it pages through the Graph owners and
 * members lists and turns each returned id into a link row. A group's links are replaced as a
 * whole: its old rows are deleted and the newly collected ones added. Ids that match no stored
 * mailbox of the account are dropped, so links only join rows already stored. An exception ends
 * the whole run and is logged, and groups handled before it keep their new links.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the owners and members of the account's Office 365 groups and stores them as links
 * (RMPO365GroupLinks: MAILBOX_ID the group, LINK_ID the owner's or member's mailbox, LINK_TYPE).
 */
public class GroupLinkEnumerator implements Runnable {

    private static final String MAILBOXES = "RMPO365Mailboxes";
    private static final String LINKS = "RMPO365GroupLinks";

    /**
     * Selects both the account object that makes the Graph calls and the mailbox rows that are
     * read.
     */
    private final long accountId;

    public GroupLinkEnumerator(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public void run() {
        O365Account account = O365AccountManager.getCollectionManager().getO365tAccountObject(this.accountId);
        // Without an account object there is nothing to call Graph with; the run ends silently.
        if (account == null) {
            return;
        }
        try {
            DataObject mailboxes = CommonUtil.getPersistence().get(MAILBOXES,
                    new Criteria(Column.getColumn(MAILBOXES, "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn(MAILBOXES, "IS_DELETED"), false, QueryConstants.EQUAL)));
            // Covers every non-deleted recipient of the account, of any type, so an owner or
            // member is matched whatever kind of mailbox it is. Rows without a GUID are left out.
            Map<String, Long> idByGuid = new HashMap<String, Long>();
            for (Iterator<?> rows = mailboxes.getRows(MAILBOXES); rows.hasNext();) {
                Row row = (Row) rows.next();
                if (row.get("GUID") != null) {
                    idByGuid.put(row.get("GUID").toString(), (Long) row.get("MAILBOX_ID"));
                }
            }
            // Second pass over the same rows. Only group mailboxes are handled, matched by
            // comparing MAILBOX_TYPE with the ordinal of RecipientType.GroupMailbox.
            for (Iterator<?> rows = mailboxes.getRows(MAILBOXES); rows.hasNext();) {
                Row group = (Row) rows.next();
                if (((Number) group.get("MAILBOX_TYPE")).intValue() != O365Constants.RecipientType.GroupMailbox.ordinal()) {
                    continue;
                }
                Long groupId = (Long) group.get("MAILBOX_ID");
                // Owners and members of one group are both collected before anything is written. A
                // Graph failure while reading the members therefore leaves the group's stored
                // links as they were.
                DataObject links = CommonUtil.getPersistence().constructDataObject();
                addLinks(account, links, groupId, "v1.0/groups/" + group.get("GUID") + "/owners?$select=id", O365Constants.GroupLinkType.OWNER, idByGuid);
                addLinks(account, links, groupId, "v1.0/groups/" + group.get("GUID") + "/members?$select=id", O365Constants.GroupLinkType.MEMBER, idByGuid);
                // The delete matches MAILBOX_ID alone, so it removes owner and member links of the
                // group together before the fresh set is added. A group whose owners and members
                // are all unknown ends with no links.
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(LINKS, "MAILBOX_ID"), groupId, QueryConstants.EQUAL));
                CommonUtil.getPersistence().add(links);
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Group link enumeration of account " + this.accountId + " failed: " + LogWriter.getStackTrace(e));
        }
    }

    private static void addLinks(O365Account account, DataObject links, Long groupId, String url, O365Constants.GroupLinkType type, Map<String, Long> idByGuid) throws Exception {
        String next = url;
        // Follows @odata.nextLink until a page carries none. For example, if the service returns
        // 100 entries per page, 250 members take three requests.
        while (next != null) {
            JSONObject page = account.graph("GET", next, null);
            JSONArray values = page.optJSONArray("value");
            for (int i = 0; values != null && i < values.length(); i++) {
                // An id that is not among the account's stored GUIDs gives null, and that entry is
                // skipped.
                Long linkId = idByGuid.get(values.getJSONObject(i).optString("id"));
                if (linkId != null) {
                    Row row = new Row(LINKS);
                    row.set("MAILBOX_ID", groupId);
                    row.set("LINK_ID", linkId);
                    // Stores the link type's identifier, not its ordinal.
                    row.set("LINK_TYPE", type.getIdentifier());
                    links.addRow(row);
                }
            }
            next = page.optString("@odata.nextLink", null);
        }
    }
}
