/*
 * Applies retention to one mailbox of an Office 365 backup schedule. It finds mailbox content
 * items in Elasticsearch whose LAST_MODIFICATION_TIME is before a cutoff computed once in the
 * constructor, archives them first when archiving is configured, then deletes their index
 * documents and stored files, and finally clears cached TOTAL_COUNT values in the mailbox tree
 * index. deleteOldMailboxItems is the entry point: it guards on the backup details and the cutoff
 * before calling getOldMailboxItems, which calls updateFolderCountToNull for each affected folder.
 * Node, repository, path and tree-dumper state come from the shared BackupCollector.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.explorer.MailboxExplorerConstants;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxBackupThread;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class RetentionTask {
	Long backupId = null;
	JSONObject backupDetails = null;
	Date retentionStartTime = null;
	BackupCollector backupCollector;
	/**
	 * Only getOldMailboxItems sets this to true, and only when the archive run fails.
	 */
	boolean failed = false;
	/**
	 * Retention cutoff; items modified before this instant are removed. If it is null, no
	 * retention is applied.
	 */
	Date dateToCheck = null;

	public RetentionTask(Long backupId, JSONObject backupDetails, Date backupStartTime, BackupCollector backupCollector) {
		this.backupId = backupId;
		this.backupDetails = backupDetails;
		this.retentionStartTime = backupStartTime;
		this.backupCollector = backupCollector;
		// Computed once per task, so every mailbox handled by this instance uses the same cutoff.
		dateToCheck = O365BackupUtil.getRetentionDate(backupDetails, retentionStartTime);
		LogWriter.office365.info("Retention date to check for backupId : " + backupId + " is = " + dateToCheck);
	}

	/**
	 * Swallows all exceptions and discards the result of getOldMailboxItems, so a failure in one
	 * mailbox is only logged and does not stop the caller.
	 */
	public void deleteOldMailboxItems(Long mailboxId, String guid, MailboxBackupThread mailboxBackupThread) {
		if (backupDetails != null) {
			try {
				if (dateToCheck != null) {
					getOldMailboxItems(mailboxId, guid, mailboxBackupThread);
				}
			} catch (Exception ex) {
				LogWriter.office365.severe("RetentionTask.deleteOldMailboxItems: Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			}
		}
	}

	/**
	 * Returns ITEMS_COUNT and BATCH_SIZE (the summed ITEM_SIZE) only after archiving, index
	 * deletion, file deletion and count clearing all complete. It returns null when no content
	 * index exists, nothing matched, archiving failed, or an exception was caught.
	 */
	private JSONObject getOldMailboxItems(Long mailboxId, String guid, MailboxBackupThread mailboxBackupThread) {
		String indexName = "";
		JSONObject deletedItemsInfo = null;
		Long itemsDeleted = 0L, batchSizeDeleted = 0L;
		try {
			// The wildcard pattern is used only if at least one matching index exists; otherwise
			// indexName stays empty and the whole retention block is skipped.
			if (ESIndexer.getIndicesWithRetry("o365mailboxcontent_" + this.backupId + "_*").size() > 0) {
				indexName += "o365mailboxcontent_" + this.backupId + "_*";
			}
			HashMap<Long, HashSet<String>> foldersToBeUpdated = new HashMap<Long, HashSet<String>>();

			// Default storage path for items whose index document carries no PATH_ID of its own.
			String pathId = String.valueOf(OnPremStorageUtil.getServicePathDetails(backupCollector.nodeDetails.getLong("NODE_ID")).getLong("PATH_ID"));
			if (!indexName.isEmpty()) {
				boolean isArchivingEnabled = false;
				// Archiving is detected differently per deployment mode: by a non-null
				// ARCHIVE_PATH when integrated, or by an ARCHIVE_REPOSITORY_ID that is present and
				// not -1 otherwise.
				if (GeneralUtil.isRMPIntegratedToOMP()) {
					isArchivingEnabled = !this.backupDetails.isNull("ARCHIVE_PATH");
				} else {
					isArchivingEnabled = !this.backupDetails.isNull("ARCHIVE_REPOSITORY_ID") && this.backupDetails.getLong("ARCHIVE_REPOSITORY_ID") != -1;
				}

				ESRetriever retriever = new ESRetriever(indexName);
				// Only the fields read in the loop below are fetched, which keeps large hit lists
				// light.
				retriever.setIncludeAndExcludeFields(new String[] { "BACKUP_IDENTIFIER", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID", "ITEM_SIZE", "FILE_NAME", "PATH_ID" }, new String[] {});
				BoolQueryBuilder boolquery = new BoolQueryBuilder();
				boolquery.must(ESQueryUtil.getLessThanRangeQueryBuilder("LAST_MODIFICATION_TIME", dateToCheck.getTime()));
				boolquery.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));
				boolquery.must(ESQueryUtil.getTermsQueryBuilder("ITEM_TYPE", MailboxExplorerConstants.retentionAppliedMsgTypes));
				retriever.setQuery(boolquery);
				ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
				JSONObject paramsForArchiveTask = new JSONObject();
				String mailboxIdString = mailboxId.toString();
				HashMap<String, ArrayList<String>> filesToDelete = new HashMap<String, ArrayList<String>>();
				ArrayList<String> pathIds = new ArrayList<String>();
				for (SearchHit searchHit : searchHits) {
					Map<String, Object> source = searchHit.getSourceAsMap();
					String fileName = source.get("FILE_NAME").toString();
					long backupIdentifier = Long.parseLong(source.get("BACKUP_IDENTIFIER").toString());
					String folderUvh = source.get("FOLDER_UNIQUE_ID").toString();
					// Combines the folder's unique id with the collector's current backup
					// identifier, not the hit's own; for example, folder "abc" with identifier 7
					// gives "abc_7".
					String folderIdString = folderUvh + '_' + backupCollector.backupIdentifier;
					// Parent folder ids are grouped by the backup identifier each hit came from,
					// so their counts can later be cleared per backup.
					if (!foldersToBeUpdated.containsKey(backupIdentifier)) {
						foldersToBeUpdated.put(backupIdentifier, new HashSet());
					}
					foldersToBeUpdated.get(backupIdentifier).add(source.get("PARENT_FOLDER_ID").toString());
					if (searchHit.getIndex().startsWith("o365mailboxcontent_")) {
						itemsDeleted += 1;
						batchSizeDeleted += Long.parseLong(source.get("ITEM_SIZE").toString());
						// With a stored PATH_ID the bare FILE_NAME is kept. Without one, the name
						// is expanded to dataPath/guid/folderUniqueId/fileName.
						if (source.containsKey("PATH_ID")) {
							pathId = source.get("PATH_ID").toString();
						} else {
							/* No PATH_ID stored for the item: build the full file path from the backup data path */
							fileName = backupCollector.getBackupDataPath() + File.separator + guid + File.separator + folderUvh + File.separator + fileName;
						}
						// Files are grouped per path id, and pathIds records each id once in
						// first-seen order. For example, hits on paths 3, 3, 5 give {3:[a,b],
						// 5:[c]} and pathIds [3, 5].
						if (filesToDelete.containsKey(pathId)) {
							filesToDelete.get(pathId).add(fileName);
						} else {
							pathIds.add(pathId);
							filesToDelete.put(pathId, new ArrayList<String>(Arrays.asList(fileName)));
						}
						// Builds {mailboxId: {folders: {folderId: {selectedItems: [document
						// ids]}}}} as the input to ArchiveTask.
						if (isArchivingEnabled) {
							if (!paramsForArchiveTask.has(mailboxIdString)) {
								paramsForArchiveTask.put(mailboxIdString, (new JSONObject()).put("folders", new JSONObject()));
							}
							if (!paramsForArchiveTask.getJSONObject(mailboxIdString).getJSONObject("folders").has(folderIdString)) {
								paramsForArchiveTask.getJSONObject(mailboxIdString).getJSONObject("folders").put(folderIdString, (new JSONObject()).put("selectedItems", new JSONArray()));
							}
							paramsForArchiveTask.getJSONObject(mailboxIdString).getJSONObject("folders").getJSONObject(folderIdString).getJSONArray("selectedItems").put(searchHit.getId());
						}
					}
				}
				// Checked after the loop, so an empty search returns null before any archiving or
				// deletion happens.
				if (retriever.getTotalHits() == 0) {
					LogWriter.office365.info("RetentionTask: Nothing to delete in mailbox [" + mailboxId + "] in schedule [" + backupId + "]");
					return deletedItemsInfo;
				}
				// Archiving runs before anything is deleted. If it fails, the method returns early
				// and the old items stay in both the index and storage.
				if (paramsForArchiveTask.length() > 0) {
					LogWriter.office365.info("ArchiveTask for mailbox[" + mailboxIdString + "] backupIdentifier[" + backupCollector.backupIdentifier + "] started running");
					Date tempDate = new Date();
					ArchiveTask archiveTask;
					if (GeneralUtil.isRMPIntegratedToOMP()) {
						archiveTask = new ArchiveTask(this.backupCollector.accountID, this.backupId, this.backupCollector.backupIdentifier, paramsForArchiveTask, this.backupDetails.getString("ARCHIVE_PATH"), this.backupDetails.isNull("ARCHIVE_PASSWORD") ? null : this.backupDetails.getString("ARCHIVE_PASSWORD"), backupDetails.getString("SCHEDULE_NAME"));
					} else {
						archiveTask = new ArchiveTask(this.backupCollector.accountID, this.backupId, this.backupCollector.backupIdentifier, paramsForArchiveTask, this.backupDetails.getLong("ARCHIVE_REPOSITORY_ID"), this.backupDetails.isNull("ARCHIVE_PASSWORD") ? null : this.backupDetails.getString("ARCHIVE_PASSWORD"), backupDetails.getString("SCHEDULE_NAME"));
					}
					if (!archiveTask.run()) {
						this.failed = true;
						String mailboxUpn = O365ExplorerServer.getMailboxUpn(mailboxId);
						LogWriter.office365.severe("ArchiveTask for mailbox[" + mailboxIdString + "] backupIdentifier[" + backupCollector.backupIdentifier + "] failed(" + archiveTask.getErrorMessage() + ") and hence not applying retention");
						// Records a started step at tempDate, then a failed step linked to it by
						// stepId. The failed step's duration is whole seconds plus one, so 2500 ms
						// is reported as 3.
						Long stepId = O365BackupUtil.updateSteps(backupCollector.backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_archiving_mailbox").put(mailboxUpn), 0L, -1, null, 0L, 0L, tempDate.getTime());
						O365BackupUtil.updateSteps(backupCollector.backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_archiving_mailbox_failed").put(mailboxUpn), (new Date().getTime() - tempDate.getTime()) / 1000 + 1, 0, archiveTask.getErrorMessage(), 0L, stepId, null);
						return deletedItemsInfo;
					} else {
						LogWriter.office365.info("ArchiveTask for mailbox[" + mailboxIdString + "] backupIdentifier[" + backupCollector.backupIdentifier + "] finished running");
					}
				}
				// Repeats the search's three conditions so the delete targets the same set of
				// documents that was just retrieved and archived.
				BoolQueryBuilder deleteQuery = new BoolQueryBuilder();
				deleteQuery.must(ESQueryUtil.getLessThanRangeQueryBuilder("LAST_MODIFICATION_TIME", dateToCheck.getTime()));
				deleteQuery.must(ESQueryUtil.getTermsQueryBuilder("ITEM_TYPE", MailboxExplorerConstants.retentionAppliedMsgTypes));
				deleteQuery.must(ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId));

				ESIndexer.deleteByQueryWithRetry(deleteQuery, indexName);

				// The ordered path list travels to the native delete under the reserved PATH_IDS
				// key, next to the per-path file lists. connectToPath is called with the same ids
				// before the delete.
				filesToDelete.put("PATH_IDS", pathIds);
				this.backupCollector.connectToPath(pathIds);
				StorageManagedNative.deleteData(this.backupCollector.repositoryId, filesToDelete);
				// Walks every backup identifier of the schedule but acts only on those that had
				// expired items.
				ArrayList<Long> backupIdentifiers = O365BackupUtil.getAllBackupIdentifiers(backupId);
				for (long backupIdentifier : backupIdentifiers) {
					if (!foldersToBeUpdated.containsKey(backupIdentifier)) {
						continue;
					}
					for (String folderId : foldersToBeUpdated.get(backupIdentifier)) {
						updateFolderCountToNull(mailboxId, backupId, backupIdentifier, folderId, mailboxBackupThread);
					}
					// Besides the folder documents, the mailbox-level tree document for that
					// backup identifier also has its TOTAL_COUNT cleared.
					Map<String, Object> source = new HashMap();
					source.put("TOTAL_COUNT", null);
					this.backupCollector.treeDataDumper.updateDocument(new ESIndexer.Document(O365ExplorerServer.getIndexNameFromBid("o365mailboxtree_" + backupId + "_*", backupIdentifier), "_doc", "mailbox_" + mailboxId + "_" + backupIdentifier).setSource((HashMap) source));
				}
				LogWriter.office365.info("RetentionTask: deleted items from mailbox [" + mailboxId + "] in schedule [" + backupId + "]. Indices: " + indexName + ".");
				// The result is built only here, after every earlier step has finished without
				// throwing.
				deletedItemsInfo = new JSONObject().put("ITEMS_COUNT", itemsDeleted).put("BATCH_SIZE", batchSizeDeleted);
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("RetentionTask.getOldMailboxItems mailbox [" + mailboxId + "] in schedule [" + backupId + "]. Indices: " + indexName + ": Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return deletedItemsInfo;
	}

	/**
	 * Clears TOTAL_COUNT on every tree folder document of this mailbox and folder whose
	 * BACKUP_IDENTIFIER is at or after the given one. Each document is reported to the backup
	 * thread so its count can be recomputed. Errors are logged and swallowed.
	 */
	private void updateFolderCountToNull(long mailboxId, long backupId, long backupIdentifier, String folderId, MailboxBackupThread mailboxBackupThread) {
		try {
			String indexName = "o365mailboxtree_" + backupId + "_*";
			ESRetriever retriever = new ESRetriever(indexName);

			BoolQueryBuilder query = new BoolQueryBuilder();
			TermQueryBuilder mailboxIdQuery = ESQueryUtil.getTermQueryBuilder("MAILBOX_ID", mailboxId);
			TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "folder");
			query.must(mailboxIdQuery);
			query.must(typeQuery);

			// Greater-or-equal, because later backups' copies of the folder also included the
			// deleted items in their counts.
			RangeQueryBuilder backupIdentifierQuery = ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier);
			query.must(backupIdentifierQuery);

			TermQueryBuilder folderIdQuery = ESQueryUtil.getTermQueryBuilder("FOLDER_ID", folderId);
			query.must(folderIdQuery);

			retriever.setQuery(query);
			retriever.setIncludeAndExcludeFields(new String[] { "BACKUP_IDENTIFIER" }, new String[] {});

			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

			for (SearchHit searchHit : searchHits) {
				HashMap<String, Object> source = new HashMap<String, Object>();
				source.put("TOTAL_COUNT", null);
				this.backupCollector.treeDataDumper.updateDocument(new ESIndexer.Document(searchHit.getIndex(), "_doc", searchHit.getId()).setSource(source));
				// Passes the folder id, the tree document id, and that document's own backup
				// identifier, which may be later than the one queried.
				mailboxBackupThread.setFoldersToBeUpdated(folderId, searchHit.getId(), Long.parseLong(searchHit.getSourceAsMap().get("BACKUP_IDENTIFIER").toString()));
			}
		} catch (Exception e) {
			LogWriter.office365.severe("RetentionTask.updateFolderCountToNull: Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
}
