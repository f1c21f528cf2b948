/*
 * Runs one restore to its end. For each mailbox of the Restore that is not fully unselected, it
 * finds or creates the target folder, searches the content index for the items to restore, and
 * posts each stored MIME file to that folder. Along the way it counts restored, failed and skipped
 * items. Each mailbox's result becomes a step. The status, duration, counts and error are then
 * written to RMPO365RestoreOperation, the audit record is updated when auditPK is positive, and
 * the restore is removed from RestoreCollectionManager. A stop on the Restore is polled between
 * mailboxes and between items.
 */
package com.calvodex.rmp.office365.flowhandler.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.export.O365ExportServer;
import com.calvodex.rmp.office365.restore.O365RestoreUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One restore: the selected items of a backup run are written back, through the Graph API, to
 * their mailbox or to a target mailbox (TARGET_OPTIONS TARGET_MAILBOX_ID), into the folder
 * TARGET_OPTIONS TARGET_FOLDER (by default "Restored Items" with the date), created when missing.
 */
public class RestoreCollector implements Runnable {

    private final long accountId;
    private final Restore restore;
    private final long restoreId;
    private final long backupId;
    /**
     * The run whose state is restored when no single items are selected; documents from that run
     * or earlier qualify.
     */
    private final long backupIdentifier;
    private final JSONObject restoreParams;
    private final JSONObject targetOptions;
    private final JSONObject restoreOptions;
    private final JSONObject advancedSearchInfo;
    private final String initiator;
    private final JSONObject selectionDetails;
    private final long auditPK;
    private final String restoreJobName;

    public RestoreCollector(Long accountId, Restore restore, Long restoreId, Long backupId, Long backupIdentifier, JSONObject restoreParams,
            JSONObject targetOptions, JSONObject restoreOptions, JSONObject advancedSearchInfo, String initiator, JSONObject selectionDetails,
            long auditPK, String restoreJobName) {
        this.accountId = accountId;
        this.restore = restore;
        this.restoreId = restoreId;
        this.backupId = backupId;
        this.backupIdentifier = backupIdentifier;
        this.restoreParams = restoreParams;
        this.targetOptions = targetOptions;
        this.restoreOptions = restoreOptions;
        this.advancedSearchInfo = advancedSearchInfo;
        this.initiator = initiator;
        this.selectionDetails = selectionDetails;
        this.auditPK = auditPK;
        this.restoreJobName = restoreJobName;
        // Set here so that stopRestoresOfAccount can match this restore from the moment the
        // collector exists.
        restore.setAccountId(accountId);
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        long success = 0;
        long failure = 0;
        long skipped = 0;
        int status;
        String errorMessage = null;
        // RUNNING is set before the account lookup; any later exception still reaches the final
        // update below.
        O365RestoreUtil.setStatus(this.restoreId, O365Constants.RUNNING, null);
        try {
            O365Account account = O365AccountManager.getCollectionManager().getO365tAccountObject(this.accountId);
            if (account == null) {
                // A missing account fails the whole restore, with this key as the error message
                // and every count at 0.
                throw new Exception("rmp.o365.configuration.account_not_found");
            }
            JSONArray mailboxIds = this.restore.getMailboxIds();
            for (int i = 0; i < mailboxIds.length() && !this.restore.isStopped(); i++) {
                long mailboxId = Long.parseLong(mailboxIds.get(i).toString());
                JSONObject selection = this.selectionDetails == null ? null : this.selectionDetails.optJSONObject(String.valueOf(mailboxId));
                // Only the key's presence matters, not its value. A skipped mailbox adds no step
                // and no counts.
                if (selection != null && selection.has("isFullyUnselected")) {
                    continue;
                }
                long stepStart = System.currentTimeMillis();
                // String.valueOf turns a null UPN into "null" instead of throwing.
                String upn = String.valueOf(O365ExplorerServer.getMailboxUpn(mailboxId));
                long[] counts = new long[3];
                try {
                    restoreMailbox(account, mailboxId, counts);
                    O365RestoreUtil.addStep(this.restoreId, mailboxId, new JSONArray().put("rmp.exchange.restore.step_mailbox_restored").put(upn).put(String.valueOf(counts[0])),
                            counts[1] == 0 ? O365Constants.SUCCESSFUL : O365Constants.WARNING, null, stepStart);
                } catch (Exception e) {
                    LogWriter.office365.severe("Restore of mailbox " + upn + " failed: " + LogWriter.getStackTrace(e));
                    O365RestoreUtil.addStep(this.restoreId, mailboxId, new JSONArray().put("rmp.exchange.restore.step_mailbox_failed").put(upn), O365Constants.FAILED, e.getMessage(), stepStart);
                    // Exceptions that reach here come from the folder lookup or the search, since
                    // restoreMailbox catches item errors itself; one failure is added so the
                    // restore cannot end SUCCESSFUL.
                    counts[1]++;
                }
                success += counts[0];
                failure += counts[1];
                skipped += counts[2];
            }
            // For example, success 5 and failure 1 gives WARNING, and success 0 with failure 2
            // gives FAILED. With no failures the result is SUCCESSFUL, even when every item was
            // skipped.
            status = this.restore.isStopped() ? O365Constants.INTERRUPTED : failure == 0 ? O365Constants.SUCCESSFUL : success > 0 ? O365Constants.WARNING : O365Constants.FAILED;
        } catch (Exception e) {
            LogWriter.office365.severe("Restore " + this.restoreId + " failed: " + LogWriter.getStackTrace(e));
            errorMessage = e.getMessage();
            status = O365Constants.FAILED;
        }
        // A separate try, so a failed database update still lets the audit update and the removal
        // happen.
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPO365RestoreOperation");
            query.setCriteria(new Criteria(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"), this.restoreId, QueryConstants.EQUAL));
            query.setUpdateColumn("STATUS", status);
            // The duration is in milliseconds.
            query.setUpdateColumn("RESTORE_DURATION", System.currentTimeMillis() - start);
            query.setUpdateColumn("SUCCESS_COUNT", success);
            query.setUpdateColumn("FAILURE_COUNT", failure);
            query.setUpdateColumn("SKIPPED_COUNT", skipped);
            query.setUpdateColumn("ERROR_MESSAGE", errorMessage);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Restore " + this.restoreId + " not recorded: " + LogWriter.getStackTrace(e));
        }
        if (this.auditPK > 0) {
            // INTERRUPTED is neither SUCCESSFUL nor WARNING, so it is audited as "Failed".
            RMPAuditHandler.updateAuditDetails(this.auditPK, status == O365Constants.SUCCESSFUL ? "Success" : status == O365Constants.WARNING ? "Partially Completed" : "Failed",
                    new JSONObject().put("Restored", success).put("Failed", failure).put("Skipped", skipped));
        }
        // After this, getRestoreObject returns null for this id and stop requests no longer reach
        // it.
        RestoreCollectionManager.getCollectionManager().removeRestore(this.restoreId);
        LogWriter.office365.info("Restore " + this.restoreJobName + " (" + this.restoreId + ") by " + this.initiator + " ended with status " + status);
    }

    /**
     * counts: [restored, failed, skipped].
     */
    private void restoreMailbox(O365Account account, long mailboxId, long[] counts) throws Exception {
        // -1 means the items go back to their own mailbox.
        long targetMailboxId = this.targetOptions.optLong("TARGET_MAILBOX_ID", -1L);
        String targetGuid = O365ExportServer.getMailboxGuid(targetMailboxId == -1L ? mailboxId : targetMailboxId);
        String folderName = this.targetOptions.optString("TARGET_FOLDER", "");
        if (folderName.isEmpty()) {
            // The default name has minute precision, so restores in the same minute find and share
            // one folder through getOrCreateFolder.
            folderName = "Restored Items " + new SimpleDateFormat("yyyy-MM-dd HH-mm").format(new Date());
        }
        String folderId = getOrCreateFolder(account, targetGuid, folderName);
        // A null restoreOptions means existing items are not skipped.
        boolean skipExisting = this.restoreOptions != null && this.restoreOptions.optBoolean("SKIP_EXISTING_ITEMS", false);
        for (SearchHit hit : getItems(mailboxId)) {
            if (this.restore.isStopped()) {
                break;
            }
            // The hit's stored fields, used by getItemFile to find the .eml file and by itemExists
            // for SUBJECT.
            JSONObject item = new JSONObject(hit.getSourceAsMap());
            try {
                if (skipExisting && itemExists(account, targetGuid, folderId, item)) {
                    counts[2]++;
                    continue;
                }
                byte[] mime = Files.readAllBytes(O365ExplorerServer.getItemFile(this.backupId, item).toPath());
                // The whole file is read into memory and sent base64-encoded with text/plain, the
                // form Graph takes for creating a message from MIME.
                account.graphPostContent("v1.0/users/" + targetGuid + "/mailFolders/" + folderId + "/messages", Base64.getEncoder().encodeToString(mime), "text/plain");
                counts[0]++;
            } catch (Exception e) {
                // The item's failure is counted and logged, and the loop goes on to the next item.
                counts[1]++;
                LogWriter.office365.info("Item " + hit.getId() + " not restored: " + e.getMessage());
            }
        }
    }

    private boolean itemExists(O365Account account, String guid, String folderId, JSONObject item) throws Exception {
        // Doubling single quotes keeps the OData string literal intact: It's becomes It''s. Any
        // message in the folder with the same subject counts as existing.
        String subject = item.optString("SUBJECT", "").replace("'", "''");
        JSONObject found = account.graph("GET", "v1.0/users/" + guid + "/mailFolders/" + folderId + "/messages?$top=1&$select=id&$filter="
                + URLEncoder.encode("subject eq '" + subject + "'", "UTF-8"), null);
        return found.optJSONArray("value") != null && found.getJSONArray("value").length() > 0;
    }

    private static String getOrCreateFolder(O365Account account, String guid, String folderName) throws Exception {
        // The filter runs on the mailFolders collection, so only top-level folders are matched,
        // and the first match is used.
        String filter = URLEncoder.encode("displayName eq '" + folderName.replace("'", "''") + "'", "UTF-8");
        JSONObject existing = account.graph("GET", "v1.0/users/" + guid + "/mailFolders?$filter=" + filter, null);
        JSONArray folders = existing.optJSONArray("value");
        if (folders != null && folders.length() > 0) {
            return folders.getJSONObject(0).getString("id");
        }
        // Created as a top-level folder; the id from Graph's response is returned.
        return account.graph("POST", "v1.0/users/" + guid + "/mailFolders", new JSONObject().put("displayName", folderName)).getString("id");
    }

    /**
     * The selected items of the mailbox, or all of them as the run held them.
     */
    private List<SearchHit> getItems(long mailboxId) throws Exception {
        BoolQueryBuilder query = new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
        List<String> ids = new ArrayList<String>();
        // Selections come from restoreParams for the mailbox when it has folders; otherwise they
        // come from the advanced search entry for the mailbox id.
        JSONObject mailbox = this.restoreParams.optJSONObject(String.valueOf(mailboxId));
        JSONObject advanced = this.advancedSearchInfo == null ? null : this.advancedSearchInfo.optJSONObject("advancedSearchItems");
        JSONObject folders = mailbox != null && mailbox.has("folders") ? mailbox.getJSONObject("folders")
                : advanced != null && advanced.has(String.valueOf(mailboxId)) ? advanced.getJSONObject(String.valueOf(mailboxId)).optJSONObject("folders") : null;
        // isFullySelected outweighs any folder selections and restores the whole mailbox.
        boolean fullySelected = mailbox != null && mailbox.optBoolean("isFullySelected");
        if (!fullySelected && folders != null) {
            for (Iterator<String> keys = folders.keys(); keys.hasNext();) {
                // The selected ids of every folder are pooled and matched as content document ids.
                JSONArray selected = folders.getJSONObject(keys.next()).optJSONArray("selectedItems");
                for (int i = 0; selected != null && i < selected.length(); i++) {
                    ids.add(selected.getString(i));
                }
            }
            if (ids.isEmpty()) {
                // Folders were given but none had selected items, so no search is run and nothing
                // is restored.
                return new ArrayList<SearchHit>();
            }
            query.must(ESQueryUtil.getIdsQueryBuilder(ids.toArray(new String[ids.size()])));
        } else {
            // Every document up to the run is included, so several stored versions of one message
            // can all be restored.
            query.must(QueryBuilders.rangeQuery("BACKUP_IDENTIFIER").lte(this.backupIdentifier));
        }
        ESRetriever retriever = new ESRetriever(O365Constants.MAIL_BOX_CONTENT_PREFIX + this.backupId + "_*");
        retriever.setQuery(query);
        List<SearchHit> hits = retriever.executeAndRetrieveHits();
        if (retriever.isFailed()) {
            // The thrown exception passes through restoreMailbox, so run marks the mailbox failed.
            throw new Exception("rmp.exchange.es.search_failed");
        }
        return hits;
    }
}
