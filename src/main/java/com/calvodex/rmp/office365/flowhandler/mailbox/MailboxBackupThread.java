/*
 * Backs up one mailbox for one run. run lists every folder through Graph, following each page's
 * next link and descending into child folders. For each folder that is not excluded, backupFolder
 * fetches the messages modified since the time stored for that folder. Each message is written to
 * a file as MIME bytes and gets a content document. After a folder is done, its tree document is
 * indexed and its start time is saved for the next run; the mailbox tree document comes after the
 * last folder. The item, byte and folder-total counters are kept by run and read back through the
 * getters, while updateFolderCounts later recounts the tree documents queued by
 * setFoldersToBeUpdated.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up one mailbox in a run: its folders and the messages changed since the last run, read
 * through the Graph API. Each message is kept as its MIME text in
 * &lt;backup data path&gt;/&lt;mailbox GUID&gt;/&lt;folder id&gt;/, described in the content index;
 * the mailbox and its folders are described in the tree index. The last time each folder was
 * backed up is kept in RMPO365MailboxFolders.
 */
public class MailboxBackupThread implements Runnable {

    /**
     * Rows in this table are keyed by mailbox id, backup id and the raw Graph folder id, and each
     * holds the start time of that folder's last completed pass.
     */
    private static final String FOLDERS = "RMPO365MailboxFolders";
    /**
     * The $select list for message pages. changeKey matters because the item file name hashes id
     * plus changeKey, so an edited message gets a new file and document. bodyPreview fills BODY.
     */
    private static final String MESSAGE_FIELDS = "id,subject,from,toRecipients,receivedDateTime,sentDateTime,lastModifiedDateTime,hasAttachments,importance,isRead,changeKey,bodyPreview";

    public final long mailboxId;
    /**
     * Used in every Graph URL and as the directory name under the backup data path.
     */
    public final String guid;
    private final String upn;
    /**
     * An ordinal of RecipientType that falls back to UserMailbox when MAILBOX_TYPE is absent; only
     * GroupMailbox changes the flow.
     */
    private final int mailboxType;
    private final BackupCollector collector;
    private final O365Account account;
    private final JSONArray excludedFolders;
    /**
     * BACKUP_SIZE from earlier runs, or 0 when absent; getTotalSize adds this run's bytes to it.
     */
    private final long previousSize;
    /**
     * Volatile so that a stop set from another thread is seen here. It is checked between folders,
     * pages and messages, so a Graph call already in flight still completes.
     */
    private volatile boolean stopped = false;
    /**
     * failed is set only when run hits an exception outside the per-folder handling. warnings is
     * set for a group mailbox and for each folder that throws.
     */
    private boolean failed = false;
    private boolean warnings = false;
    private long itemsCount = 0;
    private long backupSize = 0;
    /**
     * The sum of Graph totalItemCount over the folders whose messages were fully paged, not the
     * number of messages fetched in this run.
     */
    private long totalItems = 0;
    /** Tree documents whose TOTAL_COUNT is to be counted again: document id to folder id and run. */
    private final Map<String, Object[]> foldersToBeUpdated = new HashMap<String, Object[]>();

    /**
     * MAILBOX_ID is required, because getLong throws when it is absent; the other keys are
     * optional. excludedFolders must be non-null, since isExcluded reads its length.
     */
    public MailboxBackupThread(BackupCollector collector, O365Account account, JSONObject mailbox, JSONArray excludedFolders) {
        this.collector = collector;
        this.account = account;
        this.mailboxId = mailbox.getLong("MAILBOX_ID");
        this.guid = mailbox.optString("GUID");
        this.upn = mailbox.optString("UPN");
        this.mailboxType = mailbox.optInt("MAILBOX_TYPE", O365Constants.RecipientType.UserMailbox.ordinal());
        this.previousSize = mailbox.optLong("BACKUP_SIZE", 0);
        this.excludedFolders = excludedFolders;
    }

    public void stop() {
        this.stopped = true;
    }

    public boolean isFailed() {
        return this.failed;
    }

    public boolean hasWarnings() {
        return this.warnings;
    }

    /** Items backed up in this run. */
    public long getItemsCount() {
        return this.itemsCount;
    }

    /** Bytes backed up in this run. */
    public long getBackupSize() {
        return this.backupSize;
    }

    /** Items in the mailbox's backed up folders. */
    public long getTotalItems() {
        return this.totalItems;
    }

    /** Bytes of the mailbox held in the backup. */
    public long getTotalSize() {
        // For example, 5000 bytes from earlier runs plus 1200 bytes this run gives 6200.
        return this.previousSize + this.backupSize;
    }

    /**
     * Asks for the item count of a folder's tree document to be counted again after this run.
     */
    public synchronized void setFoldersToBeUpdated(String folderId, String documentId, long backupIdentifier) {
        // Keyed by document id, so a second request for the same document replaces the earlier
        // folder id and run. It is synchronized with updateFolderCounts so no request is added
        // while the map is iterated and cleared.
        this.foldersToBeUpdated.put(documentId, new Object[] {folderId, backupIdentifier});
    }

    @Override
    public void run() {
        // Step durations are whole seconds plus one: 2500 ms gives 2 + 1 = 3, and 0 ms gives 1.
        long start = System.currentTimeMillis();
        long bid = this.collector.backupIdentifier;
        // Creates the mailbox step with status -1; the returned id is passed to every later
        // updateSteps call of this run.
        Long stepId = O365BackupUtil.updateSteps(bid, new JSONArray().put("rmp.exchange.backup.step_backing_up_mailbox").put(this.upn), 0L, -1, null, this.mailboxId, 0L, start);
        try {
            // Group mailboxes get a WARNING step, and run returns before any folder is listed, so
            // no tree document is written and all counters stay 0.
            if (this.mailboxType == O365Constants.RecipientType.GroupMailbox.ordinal()) {
                this.warnings = true;
                O365BackupUtil.updateSteps(bid, new JSONArray().put("rmp.exchange.backup.step_group_mailbox_not_supported").put(this.upn),
                        (System.currentTimeMillis() - start) / 1000 + 1, O365Constants.WARNING, null, this.mailboxId, stepId, null);
                return;
            }
            // The storage path id of the collector's node, copied into each content document as
            // PATH_ID.
            String pathId = String.valueOf(OnPremStorageUtil.getServicePathDetails(this.collector.nodeDetails.getLong("NODE_ID")).getLong("PATH_ID"));
            // Read before listing; a folder with no stored time maps to null and is backed up in
            // full.
            Map<String, Long> lastBackupTimes = readFolderTimes();
            List<JSONObject> folders = new ArrayList<JSONObject>();
            // Top-level folders get "root" as their parent; child folders get the uvh of their
            // parent's id.
            listFolders("v1.0/users/" + this.guid + "/mailFolders?$top=100", "root", folders);
            for (JSONObject folder : folders) {
                if (this.stopped) {
                    break;
                }
                // Each folder in the flattened list is tested on its own, so a child of an
                // excluded folder is still backed up unless it matches too.
                if (isExcluded(folder)) {
                    continue;
                }
                try {
                    // The map is keyed by the raw Graph id, the same key that saveFolderTime
                    // writes.
                    backupFolder(folder, lastBackupTimes.get(folder.getString("id")), pathId);
                } catch (Exception e) {
                    // A failing folder only becomes a warning step and the loop goes on. Its time
                    // is not saved, so the next run starts again from its old time.
                    this.warnings = true;
                    O365BackupUtil.updateSteps(bid, new JSONArray().put("rmp.exchange.backup.step_folder_failed").put(folder.optString("displayName")),
                            0L, O365Constants.WARNING, e.getMessage(), this.mailboxId, stepId, null);
                }
            }
            Map<String, Object> mailbox = new HashMap<String, Object>();
            mailbox.put("TYPE", "mailbox");
            mailbox.put("MAILBOX_ID", this.mailboxId);
            mailbox.put("BACKUP_IDENTIFIER", bid);
            mailbox.put("UPN", this.upn);
            mailbox.put("GUID", this.guid);
            mailbox.put("TOTAL_COUNT", this.totalItems);
            // The document id ends with the run, so each run has its own mailbox document. Folders
            // that were excluded, or that threw before their total was added, are left out of
            // TOTAL_COUNT.
            this.collector.treeDataDumper.indexDocument(new ESIndexer.Document(this.collector.treeIndexName, "_doc", "mailbox_" + this.mailboxId + "_" + bid).setSource(mailbox));
            // A stop outranks warnings, and warnings outrank success.
            int status = this.stopped ? O365Constants.INTERRUPTED : this.warnings ? O365Constants.WARNING : O365Constants.SUCCESSFUL;
            O365BackupUtil.updateSteps(bid, new JSONArray().put("rmp.exchange.backup.step_mailbox_backed_up").put(this.upn).put(String.valueOf(this.itemsCount)),
                    (System.currentTimeMillis() - start) / 1000 + 1, status, null, this.mailboxId, stepId, null);
        } catch (Exception e) {
            // Reached when node path details, folder times, folder listing or mailbox indexing
            // throw.
            this.failed = true;
            LogWriter.office365.severe("Backup of mailbox " + this.upn + " failed: " + LogWriter.getStackTrace(e));
            O365BackupUtil.updateSteps(bid, new JSONArray().put("rmp.exchange.backup.step_mailbox_failed").put(this.upn),
                    (System.currentTimeMillis() - start) / 1000 + 1, O365Constants.FAILED, e.getMessage(), this.mailboxId, stepId, null);
        }
    }

    private boolean isExcluded(JSONObject folder) {
        for (int i = 0; i < this.excludedFolders.length(); i++) {
            String excluded = this.excludedFolders.get(i).toString();
            // The display name is matched ignoring case, while the id must match exactly.
            if (excluded.equalsIgnoreCase(folder.optString("displayName")) || excluded.equals(folder.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth first: a folder's children are added right after it, before the rest of its page.
     * Every page is followed until it has no next link or the run is stopped.
     */
    private void listFolders(String url, String parentId, List<JSONObject> folders) throws Exception {
        String next = url;
        while (next != null && !this.stopped) {
            JSONObject page = this.account.graph("GET", next, null);
            JSONArray values = page.optJSONArray("value");
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject folder = values.getJSONObject(i);
                folder.put("PARENT_FOLDER_UVH", parentId);
                folders.add(folder);
                // Children are listed only when the folder reports at least one, which saves a
                // call per leaf folder.
                if (folder.optInt("childFolderCount", 0) > 0) {
                    listFolders("v1.0/users/" + this.guid + "/mailFolders/" + folder.getString("id") + "/childFolders?$top=100", uvh(folder.getString("id")), folders);
                }
            }
            // With a null default, a missing next link returns null and ends the loop.
            next = page.optString("@odata.nextLink", null);
        }
    }

    private void backupFolder(JSONObject folder, Long lastBackupTime, String pathId) throws Exception {
        long bid = this.collector.backupIdentifier;
        // This 20-character id names the folder's directory and is used as the tree FOLDER_ID and
        // the content FOLDER_UNIQUE_ID.
        String folderUvh = uvh(folder.getString("id"));
        File folderPath = new File(this.collector.getBackupDataPath(), this.guid + File.separator + folderUvh);
        // An existing directory is reused, and only a failed creation throws.
        if (!folderPath.isDirectory() && !folderPath.mkdirs()) {
            throw new Exception("Folder " + folderPath + " cannot be created");
        }
        // Taken before the first page, so a message modified while the folder is being read has a
        // time at or after runStart and matches the next run's ge filter again.
        long runStart = System.currentTimeMillis();
        String url = "v1.0/users/" + this.guid + "/mailFolders/" + folder.getString("id") + "/messages?$top=100&$select=" + MESSAGE_FIELDS;
        // Instant.toString gives ISO-8601 in UTC ending in Z, which is the form the
        // lastModifiedDateTime comparison takes. Without a stored time there is no filter and
        // every message is read.
        if (lastBackupTime != null) {
            url += "&$filter=" + URLEncoder.encode("lastModifiedDateTime ge " + Instant.ofEpochMilli(lastBackupTime).toString(), "UTF-8");
        }
        String next = url;
        while (next != null && !this.stopped) {
            JSONObject page = this.account.graph("GET", next, null);
            JSONArray messages = page.optJSONArray("value");
            // The stop flag is also checked per message, so a stop can leave a page half done.
            for (int i = 0; messages != null && i < messages.length() && !this.stopped; i++) {
                backupMessage(messages.getJSONObject(i), folderUvh, folderPath, pathId);
            }
            next = page.optString("@odata.nextLink", null);
        }
        // totalItemCount comes from the folder listing and counts every message in the folder,
        // even when the filter fetched only a few.
        long total = folder.optLong("totalItemCount", 0);
        this.totalItems += total;
        Map<String, Object> tree = new HashMap<String, Object>();
        tree.put("TYPE", "folder");
        tree.put("MAILBOX_ID", this.mailboxId);
        tree.put("BACKUP_IDENTIFIER", bid);
        tree.put("FOLDER_ID", folderUvh);
        tree.put("PARENT_FOLDER_ID", folder.getString("PARENT_FOLDER_UVH"));
        tree.put("DISPLAY_NAME", folder.optString("displayName"));
        tree.put("TOTAL_COUNT", total);
        // The document id holds mailbox, folder uvh and run, so each run writes a separate folder
        // document. It is indexed even when the run was stopped.
        this.collector.treeDataDumper.indexDocument(new ESIndexer.Document(this.collector.treeIndexName, "_doc",
                "folder_" + this.mailboxId + "_" + folderUvh + "_" + bid).setSource(tree));
        // A stopped folder keeps its old time, so messages it did not reach are fetched next run.
        if (!this.stopped) {
            saveFolderTime(folder.getString("id"), folderUvh, folder.optString("displayName"), runStart);
        }
    }

    private void backupMessage(JSONObject message, String folderUvh, File folderPath, String pathId) throws Exception {
        long bid = this.collector.backupIdentifier;
        // $value returns the message's full MIME content, held in memory as one array.
        byte[] mime = this.account.graphContent("v1.0/users/" + this.guid + "/messages/" + message.getString("id") + "/$value");
        // Hashing id plus changeKey gives each version of a message its own file and document,
        // while the files of older versions stay in place.
        String itemUvh = uvh(message.getString("id") + message.optString("changeKey"));
        String fileName = itemUvh + ".eml";
        // The same id and changeKey fetched twice overwrites the same file.
        Files.write(new File(folderPath, fileName).toPath(), mime);
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("TYPE", "item");
        item.put("ITEM_TYPE", "Mail");
        item.put("MAILBOX_ID", this.mailboxId);
        item.put("BACKUP_IDENTIFIER", bid);
        item.put("ITEM_ID", message.getString("id"));
        item.put("CHANGE_KEY", message.optString("changeKey"));
        item.put("FOLDER_UNIQUE_ID", folderUvh);
        // Both fields hold the folder uvh. updateFolderCounts matches PARENT_FOLDER_ID against the
        // folder id queued for that folder.
        item.put("PARENT_FOLDER_ID", folderUvh);
        item.put("FILE_NAME", fileName);
        item.put("PATH_ID", pathId);
        item.put("ITEM_SIZE", mime.length);
        item.put("SUBJECT", message.optString("subject"));
        // An empty string when the message has no from object.
        item.put("FROM", message.optJSONObject("from") == null ? "" : message.getJSONObject("from").optJSONObject("emailAddress").optString("address"));
        item.put("TO", addresses(message.optJSONArray("toRecipients")));
        item.put("BODY", message.optString("bodyPreview"));
        item.put("Importance", message.optString("importance"));
        item.put("IS_READ", message.optBoolean("isRead"));
        item.put("HAS_ATTACHMENTS", message.optBoolean("hasAttachments"));
        // Epoch milliseconds, or null when Graph gave no value.
        item.put("Received Time", millis(message.optString("receivedDateTime", null)));
        item.put("Sent Time", millis(message.optString("sentDateTime", null)));
        item.put("LAST_MODIFICATION_TIME", millis(message.optString("lastModifiedDateTime", null)));
        // The counters change only after the file is written and the document is queued, so a
        // message that throws counts nothing and its exception fails the whole folder.
        this.collector.contentDataDumper.indexDocument(new ESIndexer.Document(this.collector.contentIndexName, "_doc", itemUvh + "_" + bid).setSource(item));
        this.itemsCount++;
        this.backupSize += mime.length;
    }

    /**
     * Joins the addresses with ";" and skips recipients without emailAddress: two recipients give
     * "a;b", and null gives "".
     */
    private static String addresses(JSONArray recipients) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; recipients != null && i < recipients.length(); i++) {
            JSONObject address = recipients.getJSONObject(i).optJSONObject("emailAddress");
            if (address != null) {
                text.append(text.length() > 0 ? ";" : "").append(address.optString("address"));
            }
        }
        return text.toString();
    }

    private static Long millis(String isoTime) {
        // Null or empty gives null. Any other text must be ISO-8601 with a zone, or Instant.parse
        // throws and the message fails.
        return isoTime == null || isoTime.isEmpty() ? null : Instant.parse(isoTime).toEpochMilli();
    }

    /**
     * A short stable id of a Graph id, usable in file and document names.
     */
    static String uvh(String id) throws Exception {
        // SHA-1 of the UTF-8 bytes. Only the first 10 of its 20 bytes are kept, each as two
        // lowercase hex digits, giving 20 characters; the same input always gives the same result.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(id.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    private Criteria folderCriteria() {
        // Matches this mailbox within the backup (collector.backupId), not within the run, so
        // stored times carry over from run to run.
        return new Criteria(Column.getColumn(FOLDERS, "MAILBOX_ID"), this.mailboxId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(FOLDERS, "BACKUP_ID"), this.collector.backupId, QueryConstants.EQUAL));
    }

    private Map<String, Long> readFolderTimes() throws Exception {
        Map<String, Long> times = new HashMap<String, Long>();
        DataObject dataObject = CommonUtil.getPersistence().get(FOLDERS, folderCriteria());
        for (Iterator<?> rows = dataObject.getRows(FOLDERS); rows.hasNext();) {
            Row row = (Row) rows.next();
            // Rows without a time are left out, so those folders are read in full.
            if (row.get("LAST_BACKUP_TIME") != null) {
                times.put(row.get("FOLDER_ID").toString(), ((Number) row.get("LAST_BACKUP_TIME")).longValue());
            }
        }
        return times;
    }

    private void saveFolderTime(String folderId, String folderUvh, String displayName, long time) throws Exception {
        // Reads the folder's row: when it is missing, a row is added with FOLDER_UNIQUE_ID;
        // otherwise the first row's name and time are updated, so a renamed folder keeps its time.
        DataObject dataObject = CommonUtil.getPersistence().get(FOLDERS, folderCriteria().and(new Criteria(Column.getColumn(FOLDERS, "FOLDER_ID"), folderId, QueryConstants.EQUAL)));
        if (dataObject.isEmpty()) {
            Row row = new Row(FOLDERS);
            row.set("MAILBOX_ID", this.mailboxId);
            row.set("BACKUP_ID", this.collector.backupId);
            row.set("FOLDER_ID", folderId);
            row.set("FOLDER_UNIQUE_ID", folderUvh);
            row.set("DISPLAY_NAME", displayName);
            row.set("LAST_BACKUP_TIME", time);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } else {
            Row row = dataObject.getFirstRow(FOLDERS);
            row.set("DISPLAY_NAME", displayName);
            row.set("LAST_BACKUP_TIME", time);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Counts again the items of the tree documents named by setFoldersToBeUpdated: the items of
     * the folder stored in that run or earlier.
     */
    public synchronized void updateFolderCounts() {
        // Waits for queued content documents and refreshes the indexes first, so the counts
        // include everything this run indexed.
        this.collector.contentDataDumper.waitForCompletion();
        // The wildcard covers every content index of this backup.
        ESIndexer.refreshIndexWithRetry(O365Constants.MAIL_BOX_CONTENT_PREFIX + this.collector.backupId + "_*");
        for (Map.Entry<String, Object[]> entry : this.foldersToBeUpdated.entrySet()) {
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", this.mailboxId));
            query.must(ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", entry.getValue()[0].toString()));
            // Every stored version of a message has its own document, so each version is counted.
            query.must(QueryBuilders.rangeQuery("BACKUP_IDENTIFIER").lte(entry.getValue()[1]));
            ESRetriever retriever = new ESRetriever(O365Constants.MAIL_BOX_CONTENT_PREFIX + this.collector.backupId + "_*");
            retriever.setQuery(query);
            // No source fields are fetched, since only the hit count is used.
            retriever.setIncludeAndExcludeFields(new String[0], new String[] {"*"});
            retriever.executeAndRetrieveHits();
            // A failed search leaves the indexed TOTAL_COUNT in place, but the request is still
            // dropped by clear.
            if (!retriever.isFailed()) {
                Map<String, Object> count = new HashMap<String, Object>();
                count.put("TOTAL_COUNT", retriever.getTotalHits());
                this.collector.treeDataDumper.updateDocument(new ESIndexer.Document(this.collector.treeIndexName, "_doc", entry.getKey()).setSource(count));
            }
        }
        // Cleared only after every entry; requests added after this go to the next call.
        this.foldersToBeUpdated.clear();
    }
}
