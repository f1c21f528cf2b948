/*
 * Runs one export as a pool task. For each mailbox in the params it opens a zip named after the
 * UPN and export id. It fills that zip either from backup files found through an Elasticsearch
 * query, or from messages downloaded through the account's Graph calls, then records per-mailbox
 * counts and a step row. After the loop, or after an early failure, it writes the operation's
 * final status, counts and duration in one update and then sets completed. The stopped flag, set
 * by stop from another thread, is checked between mailboxes and between items.
 */
package com.calvodex.rmp.office365.flowhandler.export;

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
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.export.O365ExportServer;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One export: for each mailbox a zip of its messages as MIME (.eml) files, AES-encrypted when a
 * password is given, written to the export folder. Items come from a backup run (the items
 * selected, or all of a mailbox), or, for a backup task, straight from the mailbox through the
 * Graph API within the dates given.
 */
public class ExportCollector implements Runnable {

    /**
     * Keys both the operation row and the per-mailbox object rows that this run updates.
     */
    private final long exportIdentifier;
    private final JSONObject params;
    private final File exportFolder;
    /**
     * Both flags are volatile because stop and isCompleted are called from other threads while run
     * works in the pool.
     */
    private volatile boolean completed = false;
    private volatile boolean stopped = false;
    /**
     * Written before the volatile completed flag is set. A caller that sees isCompleted return
     * true is therefore guaranteed to see the final value.
     */
    private JSONArray errorMessage = null;

    public ExportCollector(long exportIdentifier, JSONObject params, File exportFolder) {
        this.exportIdentifier = exportIdentifier;
        this.params = params;
        this.exportFolder = exportFolder;
    }

    public long getExportIdentifier() {
        return this.exportIdentifier;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    /**
     * Null when every item was exported; ["rmp.exchange.export.failed_export"] when some were not;
     * otherwise the reason the export failed.
     */
    public JSONArray getErrorMessage() {
        return this.errorMessage;
    }

    public void stop() {
        this.stopped = true;
    }

    @Override
    public void run() {
        // These accumulate across mailboxes: items found, items exported, and mailboxes whose
        // found items were all exported.
        long start = System.currentTimeMillis();
        long success = 0;
        long total = 0;
        int successfulMailboxes = 0;
        boolean partial = false;
        int status;
        try {
            // An existing directory is reused. If it cannot be created, the whole export fails and
            // this key becomes its message.
            if (!this.exportFolder.isDirectory() && !this.exportFolder.mkdirs()) {
                throw new Exception("rmp.exchange.export.export_folder_not_reachable");
            }
            JSONArray mailboxIds = this.params.optJSONArray("MAILBOX_IDS") != null ? this.params.getJSONArray("MAILBOX_IDS") : this.params.optJSONArray("MAILBOXES");
            // Stop is checked before each mailbox, and mailboxes never reached keep the IN_QUEUE
            // status set when the export was recorded.
            for (int i = 0; mailboxIds != null && i < mailboxIds.length() && !this.stopped; i++) {
                long mailboxId = Long.parseLong(mailboxIds.get(i).toString());
                // counts[0] holds items found and counts[1] items added to the zip. The helpers
                // fill them in place, so a mailbox that fails midway still reports how far it got.
                long[] counts = new long[2];
                String upn = String.valueOf(O365ExportServer.getMailboxUpn(mailboxId));
                long stepStart = System.currentTimeMillis();
                try {
                    String zipName = upn.replaceAll("[^A-Za-z0-9@._-]", "_") + "_" + this.exportIdentifier + ".zip";
                    // With a PASSWORD the zip is opened with it, and zipParameters marks each
                    // entry for AES encryption to match.
                    ZipFile zip = new ZipFile(new File(this.exportFolder, zipName), this.params.has("PASSWORD") ? this.params.getString("PASSWORD").toCharArray() : null);
                    if (this.params.optBoolean("isBackupTask")) {
                        exportFromMailbox(mailboxId, zip, counts);
                    } else {
                        exportFromBackup(mailboxId, zip, counts);
                    }
                    total += counts[0];
                    success += counts[1];
                    // A mailbox is complete only when every found item was added, and 0 of 0 also
                    // counts as complete. After a stop, the counts reached so far decide the
                    // result.
                    boolean complete = counts[0] == counts[1];
                    partial |= !complete;
                    successfulMailboxes += complete ? 1 : 0;
                    updateObject(mailboxId, complete ? O365Constants.SUCCESSFUL : O365Constants.WARNING, zipName, counts);
                    // The step arguments are the message key, the UPN and the exported count.
                    O365ExportServer.addStep(this.exportIdentifier, mailboxId, new JSONArray().put("rmp.exchange.export.step_mailbox_exported").put(upn).put(String.valueOf(counts[1])),
                            complete ? O365Constants.SUCCESSFUL : O365Constants.WARNING, null, stepStart);
                } catch (Exception e) {
                    // A mailbox-level exception marks that mailbox FAILED and the export partial,
                    // and the loop moves on to the next mailbox. Counts gathered before the
                    // exception are written to the object row but are not added to the totals.
                    partial = true;
                    LogWriter.office365.severe("Export of mailbox " + upn + " failed: " + LogWriter.getStackTrace(e));
                    updateObject(mailboxId, O365Constants.FAILED, null, counts);
                    // The exception message becomes the step's ERROR_MESSAGE; for exceptions
                    // thrown in this class it is a resource key.
                    O365ExportServer.addStep(this.exportIdentifier, mailboxId, new JSONArray().put("rmp.exchange.export.step_mailbox_failed").put(upn), O365Constants.FAILED, e.getMessage(), stepStart);
                }
            }
            if (partial) {
                this.errorMessage = new JSONArray().put("rmp.exchange.export.failed_export");
            }
            // A stop wins and gives INTERRUPTED. Otherwise a partial run is WARNING if any item
            // was exported overall and FAILED if none was, and a clean run is SUCCESSFUL. For
            // example, one mailbox at 10 of 10 plus one failed mailbox gives WARNING.
            status = this.stopped ? O365Constants.INTERRUPTED : partial ? (success > 0 ? O365Constants.WARNING : O365Constants.FAILED) : O365Constants.SUCCESSFUL;
        } catch (Exception e) {
            LogWriter.office365.severe("Export " + this.exportIdentifier + " failed: " + LogWriter.getStackTrace(e));
            // Exceptions outside a mailbox's own try, such as the folder check or an unparsable
            // mailbox id, end the run as FAILED. Totals gathered so far are still written below.
            this.errorMessage = new JSONArray().put(String.valueOf(e.getMessage()));
            status = O365Constants.FAILED;
        }
        // The final update has its own try, so a recording failure still lets completed be set.
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPO365ExportOperation");
            query.setCriteria(new Criteria(Column.getColumn("RMPO365ExportOperation", "EXPORT_IDENTIFIER"), this.exportIdentifier, QueryConstants.EQUAL));
            query.setUpdateColumn("STATUS", status);
            // The duration is stored in milliseconds; toJSON later formats it for display.
            query.setUpdateColumn("EXPORT_DURATION", System.currentTimeMillis() - start);
            query.setUpdateColumn("SUCCESS_COUNT", success);
            // Replaces the TOTAL_COUNT seed with the number of items actually found.
            query.setUpdateColumn("EXPORT_ITEMS_COUNT", total);
            query.setUpdateColumn("SUCCESSFUL_MAILBOXES_COUNT", successfulMailboxes);
            query.setUpdateColumn("ERROR_MESSAGE", this.errorMessage == null ? null : this.errorMessage.toString());
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Export " + this.exportIdentifier + " not recorded: " + LogWriter.getStackTrace(e));
        }
        // Set last, after every row is written, so a poller that sees true reads the final state.
        this.completed = true;
    }

    private ZipParameters zipParameters(String fileName) {
        ZipParameters parameters = new ZipParameters();
        // Each entry gets its path inside the zip. Encryption is requested only when a PASSWORD
        // was given to the zip.
        parameters.setFileNameInZip(fileName);
        if (this.params.has("PASSWORD")) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
        }
        return parameters;
    }

    /**
     * The mailbox's items of the backup run: the selected ones, or all of them as the run held
     * them.
     */
    private void exportFromBackup(long mailboxId, ZipFile zip, long[] counts) throws Exception {
        // Either key missing throws here, which fails this mailbox rather than the whole export.
        long backupId = this.params.getLong("BACKUP_ID");
        long backupIdentifier = this.params.getLong("BACKUP_IDENTIFIER");
        BoolQueryBuilder query = new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
        JSONObject selected = this.params.optJSONObject("ADVANCED_SEARCH_ITEMS");
        List<String> ids = new ArrayList<String>();
        // The expected shape is {mailboxId: {folders: {folderKey: {selectedItems: [docId,
        // ...]}}}}, and only this mailbox's entry is read.
        if (selected != null && selected.has(String.valueOf(mailboxId))) {
            JSONObject folders = selected.getJSONObject(String.valueOf(mailboxId)).optJSONObject("folders");
            for (Iterator<String> keys = folders == null ? new ArrayList<String>().iterator() : folders.keys(); keys.hasNext();) {
                JSONArray items = folders.getJSONObject(keys.next()).optJSONArray("selectedItems");
                for (int i = 0; items != null && i < items.length(); i++) {
                    ids.add(items.getString(i));
                }
            }
        }
        // With selected ids, only those documents are fetched. Otherwise every document of the
        // mailbox with BACKUP_IDENTIFIER up to the chosen run is fetched, which includes items
        // from earlier runs.
        if (!ids.isEmpty()) {
            query.must(ESQueryUtil.getIdsQueryBuilder(ids.toArray(new String[ids.size()])));
        } else {
            query.must(QueryBuilders.rangeQuery("BACKUP_IDENTIFIER").lte(backupIdentifier));
        }
        // The wildcard suffix searches every content index belonging to this backup id.
        ESRetriever retriever = new ESRetriever(O365Constants.MAIL_BOX_CONTENT_PREFIX + backupId + "_*");
        retriever.setQuery(query);
        List<SearchHit> hits = retriever.executeAndRetrieveHits();
        // A failed search is an error rather than an empty result, so the mailbox is marked FAILED
        // instead of complete at 0 of 0.
        if (retriever.isFailed()) {
            throw new Exception("rmp.exchange.es.search_failed");
        }
        // Item files sit at repository root/exchangedata/backupId/mailbox
        // GUID/FOLDER_UNIQUE_ID/FILE_NAME, and the zip mirrors the last two parts with a forward
        // slash.
        File mailboxFolder = new File(RepositoryUtil.getRepositoryRoot(O365BackupServer.getRepositoryId(backupId)),
                "exchangedata" + File.separator + backupId + File.separator + O365ExportServer.getMailboxGuid(mailboxId));
        for (SearchHit hit : hits) {
            if (this.stopped) {
                break;
            }
            // Items are counted before the add, so a missing or unreadable file lowers only the
            // success count without failing the mailbox.
            counts[0]++;
            Map<String, Object> source = hit.getSourceAsMap();
            File file = new File(mailboxFolder, source.get("FOLDER_UNIQUE_ID") + File.separator + source.get("FILE_NAME"));
            try {
                zip.addFile(file, zipParameters(source.get("FOLDER_UNIQUE_ID") + "/" + source.get("FILE_NAME")));
                counts[1]++;
            } catch (Exception e) {
                LogWriter.office365.info("Item " + hit.getId() + " not exported: " + e.getMessage());
            }
        }
    }

    /**
     * The mailbox's messages read now from the cloud service, received within FROM_DATE and
     * TO_DATE (MM/dd/yyyy) unless EXPORT_ALL.
     */
    private void exportFromMailbox(long mailboxId, ZipFile zip, long[] counts) throws Exception {
        O365Account account = O365AccountManager.getCollectionManager().getO365tAccountObject(this.params.getLong("O365_ACCOUNT_ID"));
        // A missing account fails this mailbox, not the whole export.
        if (account == null) {
            throw new Exception("rmp.o365.configuration.account_not_found");
        }
        String guid = O365ExportServer.getMailboxGuid(mailboxId);
        // Pages carry up to 100 ids only; each message's content is fetched separately below.
        String url = "v1.0/users/" + guid + "/messages?$top=100&$select=id";
        // The filter applies only when both dates are present and EXPORT_ALL is false. FROM_DATE
        // becomes the start of its day and TO_DATE the end of its day, and both bounds are
        // inclusive.
        if (!this.params.optBoolean("EXPORT_ALL") && this.params.has("FROM_DATE") && this.params.has("TO_DATE")) {
            SimpleDateFormat input = new SimpleDateFormat("MM/dd/yyyy");
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'");
            String filter = "receivedDateTime ge " + iso.format(input.parse(this.params.getString("FROM_DATE")))
                    + " and receivedDateTime le " + iso.format(input.parse(this.params.getString("TO_DATE"))).replace("00:00:00", "23:59:59");
            // The filter text is URL-encoded because it travels as a query-string value.
            url += "&$filter=" + URLEncoder.encode(filter, "UTF-8");
        }
        // Each message passes through a temporary file because addFile takes a File. The directory
        // is removed in finally, even when an exception escapes.
        File temp = Files.createTempDirectory("o365export").toFile();
        try {
            String next = url;
            while (next != null && !this.stopped) {
                // An exception from a page request is not caught here, so it fails the whole
                // mailbox, unlike the per-message errors below.
                JSONObject page = account.graph("GET", next, null);
                JSONArray messages = page.optJSONArray("value");
                for (int i = 0; messages != null && i < messages.length() && !this.stopped; i++) {
                    counts[0]++;
                    String id = messages.getJSONObject(i).getString("id");
                    try {
                        // The file name combines the id's hash with the running count, so names
                        // stay unique even when two ids share a hash.
                        File file = new File(temp, Integer.toHexString(id.hashCode()) + "_" + counts[0] + ".eml");
                        Files.write(file.toPath(), account.graphContent("v1.0/users/" + guid + "/messages/" + id + "/$value"));
                        zip.addFile(file, zipParameters(file.getName()));
                        // Each file is deleted right after it is added, so the temporary directory
                        // holds at most one message at a time.
                        Files.delete(file.toPath());
                        counts[1]++;
                    } catch (Exception e) {
                        LogWriter.office365.info("Message " + id + " not exported: " + e.getMessage());
                    }
                }
                // Follows the next-page link until it is absent (null on the last page) or the run
                // is stopped.
                next = page.optString("@odata.nextLink", null);
            }
        } finally {
            FileUtils.deleteQuietly(temp);
        }
    }

    /**
     * Updates only the object row matching this export and mailbox. A null zipName on failure
     * leaves PST_NAME null, and errors here are only logged.
     */
    private void updateObject(long mailboxId, int status, String zipName, long[] counts) {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPO365ExportObjects");
            query.setCriteria(new Criteria(Column.getColumn("RMPO365ExportObjects", "EXPORT_IDENTIFIER"), this.exportIdentifier, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RMPO365ExportObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL)));
            query.setUpdateColumn("STATUS", status);
            query.setUpdateColumn("PST_NAME", zipName);
            query.setUpdateColumn("TOTAL_COUNT", counts[0]);
            query.setUpdateColumn("SUCCESS_COUNT", counts[1]);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Export object not recorded: " + LogWriter.getStackTrace(e));
        }
    }
}
