/*
 * Serves a backup explorer from two kinds of search index and from the backup files on disk. Tree
 * indices, named per backup, list the mailboxes and folders recorded for each run; content indices
 * hold one document per backed up item, and a folder's view in a run takes every item with a run
 * identifier up to that run. A content document's fields locate its MIME file in the backup's
 * repository, which is parsed to give the message text, the attachment list, or one attachment
 * copied under the web application's folder until deleteAttachments removes it. Mailbox GUIDs,
 * primary addresses, step outcomes and restore records come from database tables.
 */
package com.calvodex.rmp.office365.explorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browsing a backup run: its mailboxes and folders (tree index), the items of a folder as they
 * stood in that run (content index, the items stored in that run or earlier) and an item's
 * content, read from its MIME file in the backup's repository.
 */
public class O365ExplorerServer {

    /**
     * First segment of every path handed to the web client; deleteAttachments acts only on paths
     * that start with it followed by '/'.
     */
    private static final String ATTACHMENTS_FOLDER = "o365attachments";

    /**
     * Every index query in this class goes through here; a null sortField leaves the order to the
     * search engine's scoring, and size 0 fetches only the hit count.
     */
    private static SearchResponse search(String indices, QueryBuilder query, int from, int size, String sortField, boolean ascending) throws Exception {
        SearchSourceBuilder source = new SearchSourceBuilder().query(query).from(from).size(size);
        if (sortField != null) {
            source.sort(sortField, ascending ? SortOrder.ASC : SortOrder.DESC);
        }
        // The indices string may be a comma separated list or wildcard patterns; the lenient
        // options let a pattern that matches no open index return no hits instead of failing.
        SearchRequest request = new SearchRequest(indices.split(",")).source(source).indicesOptions(IndicesOptions.lenientExpandOpen());
        return ESUtil.getRestHighLevelClientUsingTimeout(300, false).search(request);
    }

    /**
     * The index of the pattern that holds the documents of the run; the newest matching index
     * when none does.
     */
    public static String getIndexNameFromBid(String indexPattern, long backupIdentifier) {
        // Names are sorted so the scan runs in name order and the fallback below picks the last
        // name in that order.
        List<String> indices = ESIndexer.getIndicesWithRetry(indexPattern);
        Collections.sort(indices);
        for (String index : indices) {
            try {
                // Size 0 asks only for the count of documents of the run, so each index is probed
                // without fetching documents.
                if (search(index, ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier), 0, 0, null, true).getHits().getTotalHits() > 0) {
                    return index;
                }
            } catch (Exception e) {
                // A failing index is logged and skipped so the scan goes on with the next name.
                LogWriter.office365.severe("Index " + index + " not searched: " + e.getMessage());
            }
        }
        // With no index at all, the pattern itself is returned with each '*' turned into "0".
        return indices.isEmpty() ? indexPattern.replace("*", "0") : indices.get(indices.size() - 1);
    }

    /**
     * With mailboxId, the mailbox's folders in the run: {"mailBoxFolders": [{id, folderId,
     * parentId, name, totalItems}]}; without, a page (pageNo, tableLimit) of the run's mailboxes,
     * only those of mbxIds when given: {"mailBoxFolders": [{id, upn, totalItems, backupIdentifier,
     * errorMsg}], "count"}.
     */
    public static JSONObject getMailBoxFolders(JSONObject params) throws Exception {
        // backupId picks the index names, backupIdentifier picks one run of that backup inside
        // them.
        long backupId = params.getLong("backupId");
        long backupIdentifier = params.getLong("backupIdentifier");
        // The trailing wildcard covers every tree index created for this backup.
        String treeIndices = O365Constants.MAIL_BOX_TREE_PREFIX + backupId + "_*";
        BoolQueryBuilder query = new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier));
        JSONArray result = new JSONArray();
        if (params.has("mailboxId")) {
            // Folder listing: documents of type folder belonging to the one mailbox, sorted by
            // display name.
            query.must(ESQueryUtil.getTermQueryBuilder("TYPE", "folder")).must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", params.getLong("mailboxId")));
            SearchResponse response = search(treeIndices, query, 0, 10000, "DISPLAY_NAME", true);
            for (SearchHit hit : response.getHits().getHits()) {
                Map<String, Object> source = hit.getSourceAsMap();
                // The id joins the folder id and the run, e.g. folder "AB12" in run 1700 gives
                // "AB12_1700"; getMailboxItems strips the part from the first '_'.
                result.put(new JSONObject().put("id", source.get("FOLDER_ID") + "_" + backupIdentifier).put("folderId", source.get("FOLDER_ID"))
                        .put("parentId", source.get("PARENT_FOLDER_ID")).put("name", source.get("DISPLAY_NAME")).put("totalItems", source.get("TOTAL_COUNT")));
            }
            // Here count is the number of folders returned, at most the 10000 fetched, not a total
            // from the index.
            return new JSONObject().put("mailBoxFolders", result).put("count", result.length());
        }
        query.must(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
        JSONArray mbxIds = params.optJSONArray("mbxIds");
        if (mbxIds != null && mbxIds.length() > 0 && params.optBoolean("mustQuery", true)) {
            // The filter is applied only when mustQuery is absent or true and the list is not
            // empty; otherwise every mailbox of the run is paged.
            query.must(QueryBuilders.termsQuery("MAILBOX_ID", mbxIds.toList()));
        }
        int limit = params.optInt("tableLimit", 25);
        // Paging by page number: pageNo 2 with tableLimit 25 starts at hit 50 and returns hits 50
        // to 74 in UPN order.
        SearchResponse response = search(treeIndices, query, params.optInt("pageNo", 0) * limit, limit, "UPN", true);
        for (SearchHit hit : response.getHits().getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            JSONObject mailbox = new JSONObject().put("id", source.get("MAILBOX_ID")).put("upn", source.get("UPN"))
                    .put("totalItems", source.get("TOTAL_COUNT") == null ? 0 : source.get("TOTAL_COUNT")).put("backupIdentifier", backupIdentifier);
            if (source.get("ERROR_MSG") != null) {
                mailbox.put("errorMsg", source.get("ERROR_MSG"));
            }
            result.put(mailbox);
        }
        // Unlike the folder branch, count is the total number of matching mailboxes, so the client
        // can page beyond this batch.
        return new JSONObject().put("mailBoxFolders", result).put("count", response.getHits().getTotalHits());
    }

    /**
     * The outcome of each mailbox in the run (params backupIdentifier): {mailboxId: status}.
     */
    public static JSONObject getMailBoxStatus(JSONObject params) throws Exception {
        JSONObject statuses = new JSONObject();
        // Only steps tied to a mailbox (MAILBOX_ID above 0) and having a parent step are read,
        // which leaves out steps not tied to one mailbox.
        Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), params.getLong("backupIdentifier"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), 0L, QueryConstants.GREATER_THAN))
                .and(new Criteria(Column.getColumn("RMPO365BackupSteps", "PARENT_STEP_ID"), 0L, QueryConstants.GREATER_THAN));
        DataObject steps = CommonUtil.getPersistence().get("RMPO365BackupSteps", criteria);
        for (Iterator<?> rows = steps.getRows("RMPO365BackupSteps"); rows.hasNext();) {
            Row row = (Row) rows.next();
            // Keys are the mailbox ids as text; if several steps share a mailbox, the row read
            // last decides its status.
            statuses.put(row.get("MAILBOX_ID").toString(), O365Constants.getStatus(((Number) row.get("BACKUP_STEP_STATUS")).intValue()));
        }
        return statuses;
    }

    /**
     * A page (pageNo, tableLimit) of the items of a folder (params folderId) of a mailbox as they
     * stood in the run: {"items": [...], "count"}.
     */
    public static Object getMailboxItems(JSONObject params) throws Exception {
        long backupId = params.getLong("backupId");
        String folderId = params.getString("folderId");
        // Accepts both the plain folder id and the "folderId_backupIdentifier" form built by
        // getMailBoxFolders.
        if (folderId.contains("_")) {
            folderId = folderId.substring(0, folderId.indexOf('_'));
        }
        BoolQueryBuilder query = new BoolQueryBuilder()
                .must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", params.getLong("mailboxId")))
                .must(ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", folderId))
                .must(QueryBuilders.rangeQuery("BACKUP_IDENTIFIER").lte(params.getLong("backupIdentifier")));
        if (params.has("searchQuery") && !params.getString("searchQuery").isEmpty()) {
            // Free text search, when given and not empty, must also match at least one of subject,
            // sender, recipients or body.
            query.must(QueryBuilders.multiMatchQuery(params.getString("searchQuery"), "SUBJECT", "FROM", "TO", "BODY"));
        }
        int limit = params.optInt("tableLimit", 25);
        // Newest items first, by the Received Time field, over every content index of the backup.
        SearchResponse response = search(O365Constants.MAIL_BOX_CONTENT_PREFIX + backupId + "_*", query, params.optInt("pageNo", 0) * limit, limit, "Received Time", false);
        JSONArray items = new JSONArray();
        for (SearchHit hit : response.getHits().getHits()) {
            JSONObject item = new JSONObject(hit.getSourceAsMap());
            // docId and index go back to the client so later calls can fetch this exact document
            // by id.
            item.put("docId", hit.getId());
            item.put("index", hit.getIndex());
            items.put(item);
        }
        return new JSONObject().put("items", items).put("count", response.getHits().getTotalHits());
    }

    /**
     * The restores made from the backup that included the mailbox (params backupId, mailboxId).
     */
    public static JSONObject getMailboxItemsRestoreHistory(JSONObject params) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "BACKUP_ID"), params.getLong("backupId"), QueryConstants.EQUAL);
        DataObject restores = CommonUtil.getPersistence().get("RMPO365RestoreOperation", criteria);
        JSONArray history = new JSONArray();
        // Without a mailboxId every restore of the backup is returned.
        String mailboxId = params.has("mailboxId") ? params.get("mailboxId").toString() : null;
        for (Iterator<?> rows = restores.getRows("RMPO365RestoreOperation"); rows.hasNext();) {
            Row row = (Row) rows.next();
            // MAILBOX_IDS holds a JSON array as text; a null column counts as an empty list, which
            // only passes when no mailboxId is given.
            JSONArray mailboxes = new JSONArray(row.get("MAILBOX_IDS") == null ? "[]" : row.get("MAILBOX_IDS").toString());
            // The test looks for the id inside the text form of the parsed list, not by comparing
            // elements one by one.
            if (mailboxId == null || mailboxes.toList().toString().contains(mailboxId)) {
                history.put(new JSONObject().put("RESTORE_IDENTIFIER", row.get("RESTORE_IDENTIFIER")).put("STATUS", row.get("STATUS"))
                        .put("RESTORE_TIME", String.valueOf(row.get("RESTORE_TIME"))).put("INITIATOR", String.valueOf(row.get("INITIATOR"))));
            }
        }
        return new JSONObject().put("history", history);
    }

    /**
     * The item's fields (the document matching the query) with its message text and attachment
     * names, read from its file.
     */
    public static JSONObject getItemProperties(JSONObject params, BoolQueryBuilder query, boolean isSearchResult) throws Exception {
        // Only the first hit is used; callers pass an ids query, so at most one document matches.
        SearchResponse response = search(O365Constants.MAIL_BOX_CONTENT_PREFIX + params.getLong("backupId") + "_*", query, 0, 1, null, true);
        if (response.getHits().getHits().length == 0) {
            // An empty object is the not found signal that checkAndSaveAttachment tests by its
            // length.
            return new JSONObject();
        }
        SearchHit hit = response.getHits().getHits()[0];
        JSONObject item = new JSONObject(hit.getSourceAsMap());
        item.put("docId", hit.getId());
        // Reading the file throws when it is missing or the mailbox is unknown, so a found
        // document with no file fails the call.
        MimeMessage message = readMessage(params.getLong("backupId"), item);
        // BODY from the index is replaced by the text parsed from the file, which may be null when
        // no text part exists.
        item.put("BODY", getText(message));
        JSONArray attachments = new JSONArray();
        collectAttachments(message, attachments);
        item.put("AttachmentList", attachments);
        return item;
    }

    /**
     * The MIME file of a backed up item (its content document's fields).
     */
    public static File getItemFile(long backupId, JSONObject item) throws Exception {
        // The file path is rooted at the repository the backup writes to.
        Long repositoryId = O365BackupServer.getRepositoryId(backupId);
        String guid = getMailboxGuid(item.getLong("MAILBOX_ID"));
        // Layout under the root: exchangedata, backup id, mailbox GUID, folder unique id, then the
        // item's file name.
        return new File(RepositoryUtil.getRepositoryRoot(repositoryId), "exchangedata" + File.separator + backupId + File.separator + guid
                + File.separator + item.getString("FOLDER_UNIQUE_ID") + File.separator + item.getString("FILE_NAME"));
    }

    private static MimeMessage readMessage(long backupId, JSONObject item) throws Exception {
        // The MimeMessage constructor reads the whole stream, so the message stays usable after
        // the file is closed here.
        try (InputStream in = new FileInputStream(getItemFile(backupId, item))) {
            return new MimeMessage(Session.getInstance(new Properties()), in);
        }
    }

    /**
     * Returns null for parts that are neither text nor multipart, such as images.
     */
    private static String getText(Part part) throws Exception {
        if (part.isMimeType("text/html") || part.isMimeType("text/plain")) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            String text = null;
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart body = multipart.getBodyPart(i);
                // Parts marked as attachments are never taken as the message text.
                if (Part.ATTACHMENT.equalsIgnoreCase(body.getDisposition())) {
                    continue;
                }
                String bodyText = getText(body);
                // The first text found is kept unless an HTML part comes later: plain then HTML
                // gives the HTML, HTML then plain keeps the HTML; a nested multipart's text is
                // taken only when nothing was found before it.
                if (bodyText != null && (text == null || body.isMimeType("text/html"))) {
                    text = bodyText;
                }
            }
            return text;
        }
        return null;
    }

    /**
     * Walks the whole tree depth first; any leaf part with a file name counts, inline ones
     * included.
     */
    private static void collectAttachments(Part part, JSONArray attachments) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectAttachments(multipart.getBodyPart(i), attachments);
            }
        } else if (part.getFileName() != null) {
            // getSize gives -1 when JavaMail cannot tell the size.
            attachments.put(new JSONObject().put("name", part.getFileName()).put("size", part.getSize()));
        }
    }

    /**
     * Depth first search by exact file name; with duplicate names the first one in part order is
     * returned.
     */
    private static Part findAttachment(Part part, String name) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part found = findAttachment(multipart.getBodyPart(i), name);
                if (found != null) {
                    return found;
                }
            }
        } else if (name.equals(part.getFileName())) {
            return part;
        }
        return null;
    }

    /**
     * Saves the attachment (params attachmentName) of the item (params docId) where the web
     * client can fetch it: {"path": relative path} or {"error": key}.
     */
    public static JSONObject checkAndSaveAttachment(JSONObject params) throws Exception {
        // Looks up the document by its id and parses its file, then parses the file again below to
        // reach the attachment's part.
        JSONObject item = getItemProperties(params, new BoolQueryBuilder().must(ESQueryUtil.getIdsQueryBuilder(new String[] {params.getString("docId")})), false);
        if (item.length() == 0) {
            return new JSONObject().put("error", "rmp.exchange.backup.explorer.item_not_found");
        }
        Part attachment = findAttachment(readMessage(params.getLong("backupId"), item), params.getString("attachmentName"));
        if (attachment == null) {
            return new JSONObject().put("error", "rmp.exchange.backup.explorer.attachment_not_found");
        }
        // A fresh random folder per save keeps two saves of the same name apart, and only the last
        // path element of the attachment's file name is used.
        String relative = ATTACHMENTS_FOLDER + "/" + UUID.randomUUID() + "/" + new File(attachment.getFileName()).getName();
        // Drops the leading folder name because getAttachmentsRoot already ends in that folder.
        File target = new File(getAttachmentsRoot(), relative.substring(ATTACHMENTS_FOLDER.length() + 1));
        // Creates the random folder and any missing parents before writing.
        target.getParentFile().mkdirs();
        try (InputStream in = attachment.getInputStream()) {
            // The whole attachment is read into memory and then written, replacing any file at
            // that path.
            Files.write(target.toPath(), IOUtils.toByteArray(in));
        }
        return new JSONObject().put("path", relative);
    }

    private static File getAttachmentsRoot() {
        return new File(RmpPaths.RMP_ROOT_DIR, "webapps" + File.separator + "event" + File.separator + ATTACHMENTS_FOLDER);
    }

    /**
     * Removes saved attachments, given by the paths checkAndSaveAttachment returned.
     */
    public static void deleteAttachments(JSONArray attachmentList) throws Exception {
        // Canonical forms are compared so that ".." segments or links in a path cannot point
        // outside the root.
        File root = getAttachmentsRoot().getCanonicalFile();
        for (int i = 0; i < attachmentList.length(); i++) {
            String path = attachmentList.getString(i);
            if (path.startsWith(ATTACHMENTS_FOLDER + "/")) {
                // A path "o365attachments/<uuid>/a.pdf" maps to root/<uuid>/a.pdf, the reverse of
                // checkAndSaveAttachment.
                File file = new File(root, path.substring(ATTACHMENTS_FOLDER.length() + 1)).getCanonicalFile();
                if (file.toPath().startsWith(root.toPath())) {
                    Files.deleteIfExists(file.toPath());
                    File folder = file.getParentFile();
                    String[] left = folder.list();
                    // The random folder is removed once its last file is gone; list gives null on
                    // failure, so that folder is kept then.
                    if (left != null && left.length == 0) {
                        Files.deleteIfExists(folder.toPath());
                    }
                }
            }
        }
    }

    /**
     * The text of the item (params docId), HTML when it has one.
     */
    public static String getEmbeddedRtfBody(JSONObject params) throws Exception {
        JSONObject item = getItemProperties(params, new BoolQueryBuilder().must(ESQueryUtil.getIdsQueryBuilder(new String[] {params.getString("docId")})), false);
        // Empty text when the document is not found or no text part was parsed.
        return item.optString("BODY", "");
    }

    private static String getMailboxGuid(long mailboxId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("RMPO365Mailboxes", new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            // A mailbox missing from the table stops the file lookup, as its GUID is part of the
            // path.
            throw new Exception("No mailbox " + mailboxId);
        }
        return String.valueOf(dataObject.getFirstRow("RMPO365Mailboxes").get("GUID"));
    }

    public static String getMailboxUpn(long mailboxId) {
        HashMap<Long, String> upns = getMailboxUpn(Collections.singletonList(mailboxId));
        // Null when the mailbox is not in the table or the lookup failed.
        return upns.get(mailboxId);
    }

    public static String getMailboxUpn(Long mailboxId) {
        // Unboxes and uses the long overload.
        return getMailboxUpn(mailboxId.longValue());
    }

    public static HashMap<Long, String> getMailboxUpn(List<Long> mailboxIds) {
        HashMap<Long, String> upns = new HashMap<Long, String>();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("RMPO365Mailboxes",
                    new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxIds.toArray(new Long[mailboxIds.size()]), QueryConstants.IN));
            for (Iterator<?> rows = dataObject.getRows("RMPO365Mailboxes"); rows.hasNext();) {
                Row row = (Row) rows.next();
                upns.put((Long) row.get("MAILBOX_ID"), String.valueOf(row.get("PRIMARY_SMTP_ADDRESS")));
            }
        } catch (Exception e) {
            // Failures are logged and the entries read so far are returned, never an exception.
            LogWriter.office365.severe("Exception in getMailboxUpn: " + LogWriter.getStackTrace(e));
        }
        return upns;
    }
}
