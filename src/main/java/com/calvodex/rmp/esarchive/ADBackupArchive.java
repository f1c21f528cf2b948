/*
 * Moves the Active Directory backup data of a domain between live Elasticsearch indexes and zipped
 * snapshot archives in an archive repository, and reports on those archives. Each full backup has
 * three indexes, named rangedattr_, versioninfo_ and gplinkattr_ followed by the domain id and
 * backup id, paired by position with three zip names. Archiving takes a snapshot of each index,
 * zips it and moves the zip to the repository. Restoring moves each zip back, unzips it and
 * restores the snapshot. The snapshot folder is either the local ES archive directory or a shared
 * path configured for a remote node, and this choice decides which of the paired local and remote
 * methods runs. The static path fields and the running size total are shared by every instance,
 * and the retention, move and reporting code reads and updates RMPFullBackupInfo, RMPOperationInfo
 * and RMPBackupArchiveInfo, where backup states are flag ids combined with OR and XOR.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.ArchiveConstants.ArchiveModule;
import com.calvodex.rmp.constants.ArchiveConstants.FullbackupStatus;
import com.calvodex.rmp.constants.ArchiveConstants.Status;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.patch.DataMigration;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.zoho.framework.utils.archive.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on a thread through run(), which archives for the domain given to the constructor. The
 * no-argument constructor leaves domainId at 0, so instance methods that read it need it set
 * first, as moveBackupTolive does for each row.
 */
public class ADBackupArchive extends BackupArchive implements Runnable
{
	/**
	 * Domain whose backups the instance methods archive, restore and clean up. moveBackupTolive
	 * overwrites it for each row it restores.
	 */
	private long domainId ;
	/**
	 * Folder where Elasticsearch snapshot files are written and read. Each archive or restore run
	 * sets it to the local ES archive directory or to the shared snapshot path. Because it is
	 * static, a run on one instance changes it for all instances.
	 */
	private static String esRepoPath;
	/**
	 * Folder inside the archive repository that holds the AD zip files: the repository path with
	 * any trailing separator dropped, then RMPArchiveFiles and Active_Directory. The restore paths
	 * read it after archiveRestore sets it.
	 */
	private static String archivePath;
	/**
	 * Running total of the bytes moved into the archive repository during the current archive run.
	 * Each moved zip adds to it, and the total is stored with the archive record.
	 */
	private static long archiveFileSize;
	
	public ADBackupArchive()
	{
	}
	
	public ADBackupArchive(Long domainId)
	{
		this.domainId = domainId ;
	}
	
	public void run()
	{
		startArchive();
	}
	
	/**
	 * Resets the shared total. doArchive also zeroes it when it starts and again when a snapshot
	 * fails.
	 */
	public void clearArchiveFileSize(){
		archiveFileSize = 0;
	}
	
	/**
	 * Archives the second newest usable full or initial backup of the domain, then applies live
	 * retention and then archive retention. Exceptions are logged and not rethrown.
	 */
	public void startArchive()
	{
		SelectQuery sQuery;
		DataObject dataObject;
		logger.info("AD startArchive() called for domain : " + domainId);

		// No archive starts while the archive data migration status is Running; the method returns
		// before any query.
		if (DataMigration.archiveMigrationStatus == ArchiveConstants.DataMigrationStatus.Running.ordinal()) {
			return;
		}
		
		String fullBackupTable = "RMPFullBackupInfo";
		String opInfoTable = "RMPOperationInfo";
		
		sQuery = new SelectQueryImpl(Table.getTable(fullBackupTable));
		Join join = new Join(fullBackupTable, opInfoTable, new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID"},Join.INNER_JOIN);
		sQuery.addJoin(join);
		
		Criteria doaminCriteria = new Criteria(Column.getColumn(fullBackupTable, "DOMAIN_ID"), this.domainId, QueryConstants.EQUAL);
		// Only Fullbackup and InitBackup rows are candidates. Other backup types are never
		// archived by this method.
		Criteria backupTypeCriteria = new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL)
				.or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL);
		// A backup is usable if its operation Completed or PartiallyCompleted, or if it is an
		// InitBackup whose operation was Interrupted.
		Criteria statusCriteria = new Criteria(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.Completed.ordinal(), QueryConstants.EQUAL)
				.or(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.PartiallyCompleted.ordinal(),QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.Interrupted.ordinal(),QueryConstants.EQUAL).and(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(),QueryConstants.EQUAL));

		// Descending FULLBACKUP_ID puts the newest usable backup first.
		sQuery.addSortColumn(new SortColumn(fullBackupTable, "FULLBACKUP_ID", false));
		sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
		sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
		sQuery.setCriteria(doaminCriteria.and(backupTypeCriteria).and(statusCriteria));

		try {
			dataObject = DataAccess.get(sQuery);
			Long fullBackupId;
			Row backupRow;
			
			Iterator backupIter = dataObject.getRows(fullBackupTable);
			// The first row, which is the newest usable backup, is passed over so that it stays
			// live; only the row after it is archived.
			backupIter.next();
			
			// With just one usable backup, this branch is skipped and nothing is archived or
			// handled by retention.
			if (backupIter.hasNext()) {
				backupRow = (Row) backupIter.next();
				fullBackupId = (Long) backupRow.get("FULLBACKUP_ID");
				doArchive(fullBackupId);
				LogWriter.backup.info("this is full backup... going for retention handling");
				// Retention runs only after an archive attempt: first on live backup data, then on
				// archive files.
				liveRetentionHandler(domainId);
				archiveRetentionHandler(domainId);
			} else {
				logger.info("Less then 2 successfull backups only available, so archive not gonna happen");
			}
		} catch (Exception ex) {
			logger.severe("Exception in ADBackupArchive.startArchive() , Exception : " + LogWriter.getStackTrace(ex));;
		}

	}

	/**
	 * Takes a snapshot of each of one full backup's three indexes, zips it, moves it into the
	 * archive repository, and then writes one archive record with the outcome. The whole run holds
	 * ARCHIVE_LOCK, so it never overlaps a restore or another archive that takes the same lock
	 * while they share the snapshot folder and static fields.
	 */
	public void doArchive(Long fullBackupId)
	{
		synchronized(ARCHIVE_LOCK) {
			try {
				// Starts true so the first index is attempted. After that it carries each step's
				// result, and a false value ends the loop.
				boolean snapshotStatus = true ;
				// Stays 0 unless all snapshots succeed, so a failed run records a backup status of
				// 0.
				int backupStatus = 0;
				logger.info("Archiving started for fullBackupId : " + fullBackupId);
				archiveFileSize = 0;
				// The two arrays are paired by position: the snapshot of indexName[i] is zipped as
				// archiveFileName[i]. For domain 5 and backup 900, the first pair is
				// rangedattr_5_900 and ad_archive_rgt_5_900.zip.
				String [] indexName = new String [] {"rangedattr_"+ domainId+"_"+fullBackupId, "versioninfo_"+domainId+"_"+fullBackupId, "gplinkattr_"+domainId+"_"+fullBackupId};
				String [] archiveFileName =new String[] {"ad_archive_rgt_" +domainId +"_"+ fullBackupId + ".zip","ad_archive_vi_"+domainId +"_"+fullBackupId + ".zip","ad_archive_gpl_"+domainId +"_"+fullBackupId + ".zip"};
				
				Long archiveRepositoryId = BackupSettings.getBackupSettings(domainId).archiveRepositoryId;
				String archiveName = "ad_archive_" + domainId + "_" + fullBackupId ;
				
				Hashtable archiveRepoDetails = RevertUtil.getRepositoryDetails(archiveRepositoryId);
				
				String archiveRepoPath;
				// A repository flagged as ES storage takes its path from the first data path
				// entry; any other repository uses REPOSITORY_PATH directly.
				if((boolean) archiveRepoDetails.get("IS_ES_STORAGE")){
					JSONObject repoDetails = OnPremStorageUtil.getDataPathsDetails(archiveRepositoryId).getJSONObject(0);
					archiveRepoPath = repoDetails.getString("DATA_PATH");
				}
				else{
					archiveRepoPath = archiveRepoDetails.get("REPOSITORY_PATH").toString();
				}
				
				// Dropping a trailing separator keeps the path built below from having a doubled
				// separator.
				if (archiveRepoPath.endsWith(File.separator))
					archiveRepoPath = archiveRepoPath.substring(0, archiveRepoPath.length() - 1);
				
				archivePath = archiveRepoPath + File.separator + "RMPArchiveFiles" + File.separator + "Active_Directory";
				
				// The local ES archive directory is used when the product is integrated with ADMP
				// or when no remote node is configured. Otherwise the shared path of the remote
				// method is used.
				if (GeneralUtil.isRMPIntegratedToADMP() || !Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) { 	// LOCAL-REPO
					esRepoPath = RmpPaths.ES_ARCHIVE_DIR;
					File repoPathFolder = new File(esRepoPath);
					// Timeout passed to ESUtil when getting the client; every snapshot and restore
					// path in this class passes 300.
					int timeout = 300;
					RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(timeout, false);
					
					for(int i = 0; indexName.length > i ; i++)
					{
						if(snapshotStatus == true)	{
							logger.info("Taking snapshot of index : " + indexName[i]);
							// The snapshot goes into the RMPArchiveRepository snapshot repository,
							// whose files land in esRepoPath, so the zip step reads them from
							// there.
							snapshotStatus =  createSnapshot(restHighLevelClient, indexName[i], "RMPArchiveRepository", 0);
							if (snapshotStatus==true) {
								// Snapshot files are zipped into the same folder, then the zip is
								// moved to archivePath and its size is added to the total.
								zipSnapshot(archiveFileName[i], esRepoPath, esRepoPath);
								archiveFileSize += BackupArchiveUtil.moveFileToArchiveRepository(archiveFileName[i], esRepoPath, archivePath, archiveRepoDetails, false);
								// The cleanup result becomes the loop status. If deleting snapshot
								// files fails, the remaining indexes are skipped and the run is
								// recorded as ESSnapshotFailed.
								snapshotStatus = deleteSnapshotFiles(repoPathFolder, false,domainId);
							} else {
								// On a snapshot failure, leftover snapshot files are removed,
								// every zip name of this backup is deleted from archivePath, and
								// the total is zeroed, so no partial set of zips is kept.
								logger.info("Es Archive Snapshot failed for index : " + indexName[i]);
								deleteSnapshotFiles(repoPathFolder, false,domainId);
								BackupArchiveUtil.deleteArchivedFiles(archivePath, archiveFileName);
								archiveFileSize =0;
								break;
							}
						} else {
							break;
						}
					}
				} else { 	// REMOTE-REPO
					logger.info("Remote Repository configured !!");
					// The remote method adds to the shared size total itself and returns the
					// overall result.
					snapshotStatus = doArchiveForRemoteRepo(indexName, archiveFileName, archiveRepositoryId);
				}
				
				// Elasticsearch _stats path covering the three indexes of this backup, comma
				// separated. getEsIndexSize measures them, and that value is stored in the archive
				// record next to the archive file size.
				String endPoint = "rangedattr_" + domainId + "_" + fullBackupId + "," +
						 "versioninfo_" + domainId + "_" + fullBackupId + "," +
						 "gplinkattr_" + domainId + "_" + fullBackupId + "/_stats";
				
				int archiveStatus;
				if(snapshotStatus)
				{
					archiveStatus = Status.Success.ordinal() ;
					// The Archived flag is ORed into the backup's current status, so any flags
					// already set are kept.
					backupStatus = getBackupLiveStatus(fullBackupId, false) | FullbackupStatus.Archived.getId();
					logger.info("Archiving Success for FullBackup Id : " + fullBackupId);
				}
				else
				{
					archiveStatus = Status.ESSnapshotFailed.ordinal() ;
					NotificationAPI.notifyArchive(domainId, false, Status.ESSnapshotFailed, null);
					logger.info("Archiving Failed !!!  for for FullBackup Id : " + fullBackupId);
				}
				// One archive record is written whether the run succeeded or failed. archiveName
				// has no .zip suffix because it names the three zips as a group.
				updateArchiveInfo(ArchiveModule.ActiveDirectory.ordinal(), domainId, fullBackupId, archiveName, OperationType.BackupArchive.ordinal(), backupStatus, archiveStatus,
						  archiveFileSize, getEsIndexSize(endPoint));
			} catch (Exception ex) {
				// An exception sends an ExceptionCaught notification, and no archive record is
				// written in this case.
				NotificationAPI.notifyArchive(domainId, false, Status.ExceptionCaught, null);
				logger.severe("Exception while Archiving in ADBackupArchive.doArchive() , Exception : " + LogWriter.getStackTrace(ex));
			}
		}
	}

	/**
	 * Restores an archived backup to live by bringing its three zips back into the snapshot
	 * folder, unzipping them and restoring each index. Returns 0 when all three are restored, 1
	 * when a snapshot restore falls short, 2 when an archive file is missing, and 3 for any other
	 * exception. Audit entries are added for success and for exceptions.
	 */
	public synchronized int archiveRestore(String initiator, Long fullBackupId)
	{
		// Holds both the instance monitor and ARCHIVE_LOCK, so it also waits for any archive or
		// remote run that holds the lock.
		synchronized(ARCHIVE_LOCK) {
		boolean restoreStatus = true;
		logger.info("AD Archive Restore started for FullBackup Id: " + fullBackupId);
		
		Long archiveRepositoryId = BackupSettings.getBackupSettings(domainId).archiveRepositoryId;
		Hashtable repositoryDetails = RevertUtil.getRepositoryDetails(archiveRepositoryId);
		
		String archiveRepoPath;
		if((boolean) repositoryDetails.get("IS_ES_STORAGE")){
			JSONObject repoDetails = OnPremStorageUtil.getDataPathsDetails(archiveRepositoryId).getJSONObject(0);
			archiveRepoPath = repoDetails.getString("DATA_PATH");
		}
		else{
			archiveRepoPath = repositoryDetails.get("REPOSITORY_PATH").toString();
		}
		
		if (archiveRepoPath.endsWith(File.separator))
			archiveRepoPath = archiveRepoPath.substring(0, archiveRepoPath.length() - 1);
		
		// Writes the static archivePath, which archiveRestoreForRemoteRepo reads when it moves
		// zips back.
		archivePath = archiveRepoPath + File.separator + "RMPArchiveFiles" + File.separator + "Active_Directory";

		String[] indexName = new String[] { "rangedattr_" + domainId + "_" + fullBackupId, "versioninfo_" + domainId + "_" + fullBackupId, "gplinkattr_" + domainId + "_" + fullBackupId };
		String[] archiveFileName = new String[] { "ad_archive_rgt_" + domainId + "_" + fullBackupId + ".zip","ad_archive_vi_" + domainId + "_" + fullBackupId + ".zip", "ad_archive_gpl_" + domainId + "_" + fullBackupId + ".zip" };
		JSONArray successFullRestores = new JSONArray();

		File repoPathFolder = null;

		try {
			 // LOCAL-REPO
			if (GeneralUtil.isRMPIntegratedToADMP() || !Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {
				esRepoPath = RmpPaths.ES_ARCHIVE_DIR;
				repoPathFolder = new File(esRepoPath);
				// Files left by an earlier run are removed first, so the restore reads only this
				// backup's snapshot.
				if (repoPathFolder.list().length > 0) { // clearing folder for new snapshot
					deleteSnapshotFiles(repoPathFolder, false, domainId);
				}
				int timeout = 300;
				RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(timeout, false);

				// The loop stops as soon as a restore or a cleanup returns false.
				for (int i = 0; indexName.length > i && restoreStatus; i++) {
					// Passing true moves the zip in the opposite direction to archiving: from
					// archivePath into the snapshot folder.
					BackupArchiveUtil.moveFileToArchiveRepository(archiveFileName[i], archivePath, esRepoPath, repositoryDetails, true);
					logger.info("Unzipping the file : " + archiveFileName[i]);
					ZipUtils.unZip(esRepoPath + File.separator + archiveFileName[i], esRepoPath);
					long fileSize = new File(esRepoPath + File.separator + archiveFileName[i]).length();
					// Converts bytes to whole megabytes by integer division; for example,
					// 5,767,168 bytes is logged as 5.
					fileSize/=1048576L;
					logger.info("unzipping completed, Unzipped File size  : " + fileSize +" mb)");
					logger.info("Restoring snapshot of index : " + indexName[i]);
					// Each zip holds the snapshot of one index, so restore runs once per index
					// against RMPArchiveRepository.
					restoreStatus = restoreEsSnapshot(restHighLevelClient, "RMPArchiveRepository", indexName[i]);
					if (restoreStatus) {
						successFullRestores.put(indexName[i]);
					} else {
						logger.info("AD Es Archive snapshot Restore failed while restoring index : " + indexName[i]);
						restoreStatus = deleteSnapshotFiles(repoPathFolder, false,domainId);
						break;
					}
					// Snapshot files are removed after each index so the next zip unpacks into an
					// empty folder, and the cleanup result decides whether the loop continues.
					restoreStatus = deleteSnapshotFiles(repoPathFolder, false,domainId);
				}
			} else { 	// REMOTE-REPO
				logger.info("Remote Repository configured !!");
				successFullRestores  = archiveRestoreForRemoteRepo(indexName, archiveFileName, archiveRepositoryId);
			}
			
			// Fewer successes than indexes means a partial restore. The indexes that were restored
			// are deleted again so the backup is not left partly live, and the record is marked
			// ESSnapshotFailed with backup status 0.
			if(successFullRestores.length()< indexName.length)
			{
				for (Object index : successFullRestores) {
					logger.info("Deleting unsuccessfully restored index : " + index);
					ESIndexer.deleteIndex(index.toString());
				}
				updateArchiveInfo(ArchiveModule.ActiveDirectory.ordinal(), domainId, fullBackupId, null, OperationType.IndexArchive.ordinal(), 0, Status.ESSnapshotFailed.ordinal(), 0, 0);
				return 1;
			}
			else
			{
				logger.info("AD Archived snapshots restored successfully.");
				// The Live flag is ORed into the current status, which leaves the Archived flag in
				// place.
				int backupStatus = getBackupLiveStatus(fullBackupId, false) | FullbackupStatus.Live.getId();
				updateArchiveInfo(ArchiveModule.ActiveDirectory.ordinal(), domainId, fullBackupId, null, OperationType.IndexArchive.ordinal(), backupStatus, Status.Success.ordinal(), 0, 0);
				JSONObject auditParams = new JSONObject();
				auditParams.put("Archive name", "ad_archive_" + domainId + "_" + fullBackupId);
				// The same code, 106, is passed for both the success and the failure audit of this
				// restore.
				addArchiveAuditDetails(initiator, false, 106, domainId,"Success", auditParams);
				return 0;
			}
		} catch (Exception e) {
			logger.severe("Exception in ADBackupArchive.archiveRestore(), Exception : " + LogWriter.getStackTrace(e));
			try
			{
				// The snapshot folder is emptied only if the local path was reached before the
				// exception.
				if (repoPathFolder != null) {
					FileUtils.cleanDirectory(repoPathFolder);
				}
			}
			catch(IOException ex)
			{
				logger.severe(ex.getMessage());
			}
			updateArchiveInfo(ArchiveModule.ActiveDirectory.ordinal(),domainId, fullBackupId, null, OperationType.IndexArchive.ordinal(), 0,Status.ExceptionCaught.ordinal(), 0, 0);
			JSONObject auditParams = new JSONObject();
			auditParams.put("Archive name", "ad_archive_" + domainId + "_" + fullBackupId);
			int reason;
			// The reason is chosen from the exception text. NoSuchFileException or
			// FileNotFoundException gives 2 with an archive-not-found reason; any other exception
			// gives 3.
			if((e.toString()).contains("NoSuchFileException") || (e.toString()).contains("FileNotFoundException"))
			{
				reason = 2;
				auditParams.put("Reason","Archive file cannot be found in selected archive repository");
			}
			else
			{
				reason =3;
				auditParams.put("Reason","Archive Restore Failed");
			}
			addArchiveAuditDetails(initiator, false, 106, domainId,"Failed", auditParams);
			return reason;
		}
	  }
	}
	
	/**
	 * Remote-node version of the archive loop. Snapshots go to a shared repository named
	 * RMPArchiveRepository followed by the shared repository id, and zips are moved with the
	 * remote move helper. Returns true only when every index is captured, moved and cleaned up.
	 */
	public boolean doArchiveForRemoteRepo(String[] backupIndexes, String [] archiveFileName, Long archiveRepositoryId)
	{
		synchronized(ARCHIVE_LOCK) {
			boolean snapshotStatus = true ;
			try{
				String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
				// Without the SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT parameter there is no shared
				// snapshot location, so a NoSharedRepo notification is sent and false is returned.
				if(snapshotRepoId != null ){
					esRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
					String snapshotRepo = "RMPArchiveRepository"+snapshotRepoId;
					File repoPathFolder = new File(esRepoPath);
					int timeout = 300;
					RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(timeout, false);

					// Unlike the local loop, a snapshot failure returns false right after cleanup,
					// without deleting zips already moved for earlier indexes.
					for(int i = 0; backupIndexes.length > i && snapshotStatus; i++) {
							logger.info("Taking snapshot of index : " + backupIndexes[i]);
							snapshotStatus =  createSnapshot(restHighLevelClient, backupIndexes[i], snapshotRepo, 0);
							if (snapshotStatus == true) {
								zipSnapshot(archiveFileName[i], esRepoPath, esRepoPath);
							} else {
								logger.info("Es Archive Snapshot failed for index : " + backupIndexes[i]);
								snapshotStatus = deleteSnapshotFiles(repoPathFolder, false,domainId);
								return false;
							}
							// Arguments here are the snapshot repository id, then the archive
							// repository id, then false. The restore call swaps the two ids and
							// passes true.
							archiveFileSize += BackupArchiveUtil.moveFileToArchiveRepoForRemote(archiveFileName[i], esRepoPath, archivePath, Long.parseLong(snapshotRepoId),archiveRepositoryId, false);
							snapshotStatus = deleteSnapshotFiles(repoPathFolder, false,domainId);
					}
					return snapshotStatus;
				} else{
					NotificationAPI.notifyArchive(domainId, false, Status.NoSharedRepo, null);
					logger.info("No Shared repository found for doing backup archive");
					return false;
				}
			}catch(Exception ex){
				logger.severe("Exception while Archiving for remote repo, ADBackupArchive.doArchiveForRemoteRepo() , Exception : " + LogWriter.getStackTrace(ex));
				return false;
			}
		}
	}
	
	/**
	 * Remote-node version of the restore loop. Returns the names of the indexes restored so far,
	 * which the caller compares against the full list. Returns null when no shared repository is
	 * configured.
	 */
	public JSONArray archiveRestoreForRemoteRepo(String[] backupIndexes, String [] archiveFileName, Long archiveRepositoryId)
	{
		synchronized(ARCHIVE_LOCK) {
			JSONArray successFullRestores = new JSONArray();
		boolean restoreStatus = true;
			try{
				String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
				if(snapshotRepoId != null )	{
					esRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
					String snapshotRepo = "RMPArchiveRepository"+snapshotRepoId;
					File repoPathFolder = new File(esRepoPath);
					// The shared folder is cleared of earlier snapshot files before restoring.
					if (repoPathFolder.list().length > 0) { // clearing folder for new snapshot
						deleteSnapshotFiles(repoPathFolder, false,domainId);
					}
					 
					int timeout = 300;
					RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(timeout, false);

					 for(int i = 0; backupIndexes.length > i && restoreStatus ; i++) {
						BackupArchiveUtil.moveFileToArchiveRepoForRemote(archiveFileName[i], archivePath, esRepoPath, archiveRepositoryId, Long.parseLong(snapshotRepoId), true);
						 logger.info("Unzipping the file : " + archiveFileName[i]);
						 long start = System.currentTimeMillis();
						 ZipUtils.unZip(esRepoPath + File.separator + archiveFileName[i], esRepoPath);
						 long finish = System.currentTimeMillis();
						 // Unzip time in milliseconds, logged as whole seconds; for example, 4,500
						 // ms is logged as 4.
						 long timeElapsed = finish - start;
						 long fileSize = new File(esRepoPath + File.separator + archiveFileName[i]).length();
						 fileSize/=1048576L;
						 logger.info("unzipping completed, Unzipping time : " + timeElapsed/1000 + " seconds, for File name  : " + archiveFileName[i] +"("+fileSize+" mb)");
						 logger.info("Restoring snapshot of index : " + backupIndexes[i]);
						 restoreStatus = restoreEsSnapshot(restHighLevelClient, snapshotRepo, backupIndexes[i]);
						 if(restoreStatus)
						 {
							 successFullRestores.put(backupIndexes[i]);
						 }
						 else
						 { 
							logger.info("AD Es Archive snapshot Restore failed while restoring index : " + backupIndexes[i]);
							restoreStatus = deleteSnapshotFiles(repoPathFolder, false,domainId);
							// After a failed restore, the list of indexes restored so far is
							// returned so the caller can delete them.
							return successFullRestores;
						 } 
						 restoreStatus = deleteSnapshotFiles(repoPathFolder, false,domainId);
						}
						return successFullRestores;
				} else{
					NotificationAPI.notifyArchive(domainId, false, Status.NoSharedRepo, null);
					logger.info("No Shared repository found for doing backup restore");
					return null;
				}
			} catch (Exception e) {
				logger.info("Exception in ADBackupArchive.archiveRestoreForRemoteRepo() , E : " + LogWriter.getStackTrace(e));
				// On an exception the list collected so far is returned, and the caller deletes
				// those indexes when the list is shorter than the index array.
				return successFullRestores;
			}
		}
	}

	/**
	 * Deletes the live data of the domain's full and initial backups whose operation started on or
	 * before the live retention cutoff and that still hold a Live state. Completed backups are
	 * deleted only when they have been archived; other operation statuses are deleted without that
	 * check.
	 */
	public void liveRetentionHandler(Long domainId)
	{
		logger.info("Checking AD Live Backup Retention for domain id : " + domainId);
		boolean backupDeleted = false ;
		Calendar calendar = Calendar.getInstance();
		
		String opInfoTable = "RMPOperationInfo";
		String fullBackupTable = "RMPFullBackupInfo";
		try
		{
			JSONObject jObj = getArchiveRetention(ArchiveModule.ActiveDirectory.ordinal());
			int retention = jObj.getInt("liveRetention");
			// The cutoff is the current time minus liveRetention months. With a value of 3, a
			// backup started four months ago is past retention and one started two months ago is
			// not.
			calendar.add(Calendar.MONTH, -retention);
			String lastRetentionDate = DateUtil.DateToTimestamp(calendar.getTime());
			
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opInfoTable));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
					
			Join join = new Join(opInfoTable, fullBackupTable, new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);
			
			sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", false));
			sQuery.addSortColumn(new SortColumn(fullBackupTable, "FULLBACKUP_ID", false));
			Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "DOMAIN_ID"), domainId, QueryConstants.EQUAL).
					and(Column.getColumn(opInfoTable, "START_TIME"), lastRetentionDate, QueryConstants.LESS_EQUAL);
			
			criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL));
			// Only backups whose status still includes a Live state are considered.
			criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));
			
			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Iterator  fullBackupIterator = dObj.getRows(fullBackupTable);
				// The two iterators are advanced in step, relying on both tables coming back in
				// the same sorted order so each full backup row meets its own operation row.
				Iterator opInfoIterator = dObj.getRows(opInfoTable);
				while (fullBackupIterator.hasNext()) {
					Row fullBackupInfoRow = (Row) fullBackupIterator.next();
					Row opInfoRow = (Row) opInfoIterator.next();
					long fullBackupId = (long) fullBackupInfoRow.get("FULLBACKUP_ID");
					int backupStatus = (Integer) opInfoRow.get("STATUS");
					int liveStatus = getBackupLiveStatus(fullBackupId, false);
					backupDeleted = true;
					logger.info("Backup found under Live Backup Retention, fullbackup id : " + fullBackupId);
					if (backupStatus == OperationStatus.Completed.ordinal() || backupStatus == OperationStatus.PartiallyCompleted.ordinal()){
						// A status of only Live or Live_And_ReadOnly means no archive copy exists,
						// so that backup's live data is kept.
						if(liveStatus != ArchiveConstants.FullbackupStatus.Live.getId() && liveStatus != ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId()) {
							deleteLiveBackup(domainId, fullBackupId, ArchiveModule.ActiveDirectory.ordinal());
						} else {
							logger.info("This backup is not archived, so not deleting this backup.");
							backupDeleted = false;
						}
					} else {
						// Other operation statuses, such as interrupted backups, are deleted
						// without checking for an archive.
						deleteLiveBackup(domainId, fullBackupId, ArchiveModule.ActiveDirectory.ordinal());
						logger.info("Failed Backup deleted in Retention, fullbackup id : " + fullBackupId);
					}
				}
			}
			// The flag is overwritten for each row, so this message reflects only the last row
			// examined.
			if (backupDeleted == false) {
				logger.info("No backups deleted in AD Live Backup Retention");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception in ADBackupArchive.liveRetentionHandler(): " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Removes AD archives of the domain whose operation started on or before the archive retention
	 * cutoff. For each one it deletes the zip files, the live data if the status is exactly Live,
	 * and the database rows, then updates the backup statistics once.
	 */
	public static void archiveRetentionHandler(Long domainId)
	{
		logger.info("Checking AD Archive Retention... for domain : "+domainId);
		Calendar calendar = Calendar.getInstance();
		try
		{
			JSONObject jObj = getArchiveRetention(ArchiveModule.ActiveDirectory.ordinal());
			int retention = jObj.getInt("archiveRetention");
			// The cutoff is the current time minus archiveRetention months; a value of 12 keeps
			// archives from the last year.
			calendar.add(Calendar.MONTH, -retention);
			String lastRetentionDate = DateUtil.DateToTimestamp(calendar.getTime());
			
			String opInfoTable = "RMPOperationInfo";
			String archiveTable = "RMPBackupArchiveInfo";
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			// FULLBACKUP_ID of the archive table is joined to the operation id, so the operation's
			// START_TIME dates the archive.
			Join join = new Join(archiveTable, opInfoTable, new String[] { "FULLBACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			// Ascending order processes the oldest archives first, so the final oldestFullBackupId
			// comes from the newest archive removed.
			sQuery.addSortColumn(new SortColumn(opInfoTable,"OPERATION_ID", true));
			sQuery.addSortColumn(new SortColumn(archiveTable,"FULLBACKUP_ID", true));
			Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "DOMAIN_ID"), domainId, QueryConstants.EQUAL).
					and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL).
					and(Column.getColumn(opInfoTable, "START_TIME"), lastRetentionDate, QueryConstants.LESS_EQUAL);
			
			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows(archiveTable);
				int backupRowsCountTobeDeleted = 0;
				long oldestFullBackupId = 0;
				Long archiveRepositoryId = BackupSettings.getBackupSettings(domainId).archiveRepositoryId;

				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					long archiveId = (long) row.get("ARCHIVE_ID");
					long fullBackupId = (long) row.get("FULLBACKUP_ID");
					
					String[] archiveFileName = {"ad_archive_rgt_" + domainId + "_" + fullBackupId + ".zip","ad_archive_vi_" + domainId + "_" + fullBackupId + ".zip", "ad_archive_gpl_" + domainId + "_" + fullBackupId + ".zip"};
					String pathSuffix = "RMPArchiveFiles" + File.separator + "Active_Directory";
					
					BackupArchiveUtil.deleteArchiveFiles(archiveFileName, pathSuffix, archiveRepositoryId);
					BackupArchiveUtil.disconnectAllRepositories();
										
					// Each archive's statistics come from the backups after it. Counts are summed
					// across archives, while the oldest full backup id is replaced on every row.
					JSONObject backupStat = getBackupStat(fullBackupId, domainId);
					oldestFullBackupId = backupStat.getLong("oldFullBackupId"); 
					backupRowsCountTobeDeleted += backupStat.getInt("totBackups");
					
					// Live data is deleted here only when the status is exactly Live; other live
					// states are left alone.
					if(getBackupLiveStatus(fullBackupId, false) == ArchiveConstants.FullbackupStatus.Live.getId()){
						deleteLiveBackup(domainId, fullBackupId, ArchiveModule.ActiveDirectory.ordinal());
					}
					deleteDBRows(domainId, archiveId, fullBackupId, ArchiveModule.ActiveDirectory.ordinal() );
					logger.info("Archive : ad_archive_" + domainId + "_" + fullBackupId + " deleted in retention");
				}
				// A single update after the loop passes the last oldFullBackupId and the summed
				// count.
				BackupInitiator.updateBackupStatInDB(domainId, oldestFullBackupId, backupRowsCountTobeDeleted);
			} else {
				logger.info("No archive's deleted in Archive Retention");
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.severe("Exception in ADBackupArchive.archiveRetentionHandler() ex : "+LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Counts the backup operations that follow fullBackupId in the domain, up to the next
	 * Fullbackup. For example, later operations 101 with COUNTS 5, 102 with COUNTS 0 and 103 of
	 * type Fullbackup give totBackups 2 and oldFullBackupId 103.
	 */
	private static JSONObject getBackupStat(Long fullBackupId, Long domainId){
		JSONObject backupStat = new JSONObject();
		try{
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			sQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
			sQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
			
			sQuery.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", true));
			
			Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);
			
			// Operation ids greater than fullBackupId select backup operations that came after it
			// in the same domain.
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), fullBackupId, QueryConstants.GREATER_THAN).and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),				
					 OperationType.Backup.ordinal(), QueryConstants.EQUAL	).and(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			
			sQuery.setCriteria(criteria); 
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);

			// Starts at 1 to count the backup at fullBackupId itself. If no later row is found,
			// oldFullBackupId stays 0.
			int totBackups = 1 ;
			Long oldFullBackupId = 0L ;
			
			if(!dObj.isEmpty()){
				Iterator opInfoIterator = dObj.getRows("RMPOperationInfo");
				Iterator fullBackupIterator = dObj.getRows("RMPFullBackupInfo");
				
				while (opInfoIterator.hasNext() && fullBackupIterator.hasNext()) {
					Row opInfoRow = (Row) opInfoIterator.next();
					Row fullBackupRow = (Row) fullBackupIterator.next();
						
					// The first later Fullbackup ends the scan and becomes oldFullBackupId; rows
					// after it are not counted.
					if((int)fullBackupRow.get("BACKUP_TYPE") == BackupType.Fullbackup.ordinal()){
						oldFullBackupId = (Long) fullBackupRow.get("FULLBACKUP_ID");
						break;
					}
						
					// Only operations with COUNTS above 0 add to the total.
					if((int)opInfoRow.get("COUNTS") > 0 )
						totBackups++;
				}
			}
			backupStat.put("totBackups", totBackups);
			backupStat.put("oldFullBackupId", oldFullBackupId);
		} catch(Exception e){
			logger.severe("Exception in ADBackupArchive.getBackupStat() ex : "+ e);
			e.printStackTrace();
		}
		return backupStat;
	}

	/**
	 * Brings back to live the archived backups that fall inside a new live duration. It selects AD
	 * archives with Success status whose operation started on or after the current time minus
	 * newLiveDuration months, and whose backup holds no Live state, and restores each through
	 * archiveRestore.
	 */
	public void moveBackupTolive(int newLiveDuration)
	{
		logger.info("ADBackupArchive.moveBackupTolive() called...");
		Calendar calender = Calendar.getInstance();
		calender.add(Calendar.MONTH, -newLiveDuration);
		Date lastArchiveDate = calender.getTime();	
		
		try {
			String opInfoTable = "RMPOperationInfo";
			String fullBackupTable = "RMPFullBackupInfo";
			String archiveTable = "RMPBackupArchiveInfo";
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			
			Criteria fullBackupCriteria = new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL).or(
					Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL);
			
			Join join = new Join(archiveTable, opInfoTable, new String[] {"FULLBACKUP_ID"}, new String[] {"OPERATION_ID"}, Join.INNER_JOIN);
			Join join2 = new Join(archiveTable, fullBackupTable, new String[] {"FULLBACKUP_ID"}, new String[] {"FULLBACKUP_ID"}, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addJoin(join2);
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			sQuery.addSortColumn(new SortColumn(fullBackupTable, "OPERATION_ID", true));
			sQuery.addSortColumn(new SortColumn(fullBackupTable, "FULLBACKUP_ID", true));
			
			// With a newLiveDuration of 6, backups started within the last six months are
			// selected.
			Criteria mainCriteria = new Criteria(Column.getColumn(opInfoTable, "START_TIME"), lastArchiveDate, QueryConstants.GREATER_EQUAL).and(
										Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL).and(
										Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL).and(
										new Criteria(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live.getId(), QueryConstants.NOT_EQUAL).
										and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived.getId(), QueryConstants.NOT_EQUAL).
										and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL).
										and(Column.getColumn(fullBackupTable, "STATUS"), FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL));
			
			mainCriteria = mainCriteria.and(fullBackupCriteria);
			sQuery.setCriteria(mainCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				logger.info("Moving backups Archive To Live");
				Iterator iterator = dObj.getRows(archiveTable);
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					logger.info("Moving backup from Archive to live Fullbackup id : " + row.get("FULLBACKUP_ID"));
					// archiveRestore reads this.domainId for the repository settings, so the field
					// is set from each row before the call. After the loop it holds the last row's
					// domain.
					domainId = (long) row.get("DOMAIN_ID");
					archiveRestore("Scheduler", (long) row.get("FULLBACKUP_ID"));
				}
			}
		} catch (Exception e) {
			logger.severe("Exception ADBackupArchive.moveBackupTolive() : " + LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
	}

	/**
	 * Drops the live indexes of archived backups that are older than a new live duration, across
	 * all domains. Matching backups completed, started on or before the cutoff, and are not in a
	 * purely Archived, Archived_And_ReadOnly or ReadOnly state.
	 */
	public void moveBackupToArchive(int newLiveDuration)
	{
		logger.info("ADBackupArchive.moveBackupToArchive() called....");
		Calendar calender = Calendar.getInstance();
		calender.add(Calendar.MONTH, -newLiveDuration);
		Date lastLiveBackupDate = calender.getTime();
		try {
			String opInfoTable = "RMPOperationInfo";
			String fullBackupTable = "RMPFullBackupInfo";
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opInfoTable));
			
			// With a newLiveDuration of 2, only backups started two or more months ago qualify.
			Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "START_TIME"), lastLiveBackupDate, QueryConstants.LESS_EQUAL).and(
					new Criteria(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.Completed.ordinal(), QueryConstants.EQUAL).
					or(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.PartiallyCompleted.ordinal(),QueryConstants.EQUAL));
			
			criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable,"BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable,"BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(), QueryConstants.NOT_EQUAL)
					.and(Column.getColumn(fullBackupTable, "STATUS"),ArchiveConstants.FullbackupStatus.Archived.getId(), QueryConstants.NOT_EQUAL)
					.and(Column.getColumn(fullBackupTable, "STATUS"),ArchiveConstants.FullbackupStatus.ReadOnly.getId(), QueryConstants.NOT_EQUAL));
			
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			Join join = new Join(opInfoTable, fullBackupTable, new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", true));
			sQuery.addSortColumn(new SortColumn(fullBackupTable, "OPERATION_ID", true));
			sQuery.setCriteria(criteria);
			
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);

			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows(fullBackupTable);
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long fullBackupId = (Long) row.get("FULLBACKUP_ID");
					logger.info("Moving live backup To Archive fullbackup id : " + fullBackupId);
					int status = (int) row.get("STATUS");
					// The domain comes from each row because the query is not limited to one
					// domain.
					Long domainId = (Long) row.get("DOMAIN_ID");
					// A status of only Live or Live_And_ReadOnly has no archive copy, so its
					// indexes are kept.
					if(status != ArchiveConstants.FullbackupStatus.Live.getId() && status != ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId() ) {
						// The three indexes are deleted before the status changes; afterwards
						// their data exists only in the archive zips.
						ESIndexer.deleteIndex("rangedattr_" + domainId + "_" + fullBackupId);
						ESIndexer.deleteIndex("versioninfo_" + domainId + "_" + fullBackupId);
						ESIndexer.deleteIndex("gplinkattr_"  + domainId + "_" + fullBackupId);
					
					logger.info("Backup indices are deleted, fullbackup id : " + fullBackupId);
						status = status ^ ArchiveConstants.FullbackupStatus.Live.getId(); // removing LIVE status bit
						UpdateQuery updateQuery = new UpdateQueryImpl(fullBackupTable);
						updateQuery.setUpdateColumn("STATUS", status);
						Criteria crit = new Criteria(Column.getColumn(fullBackupTable,"FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL);
						updateQuery.setCriteria(crit);
						CommonUtil.getPersistence().update(updateQuery);
					} else {
						logger.info("This backup is not archived, so not moving this backup to archive.");
					}
				}
			} else {
				logger.info("Nothing Moved in AD live To Archive");
			}
		} catch (Exception e) {
			logger.severe("Exception ADBackupArchive.moveBackupToArchive() : " + LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
	}

	/**
	 * Builds dashboard totals for AD archives in the delegated domains: the number and total size
	 * of successful archives, the number of usable full or initial backups still holding a Live
	 * state, and the index size reported by Elasticsearch.
	 */
	public static JSONObject getArchiveStats(JSONObject params)
	{
		JSONObject jObj = new JSONObject();
		JSONArray domainIds = params.getJSONArray("delegatedDomains");
		Long[] delegatedDomains = JSONArrayUtil.toLongArray(domainIds);
		
		Long archiveSize = 0L ;
		try
		{
			String archiveTable = "RMPBackupArchiveInfo";
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(archiveTable));
			query.addSelectColumn(Column.getColumn(archiveTable, "*"));
			Criteria archiveCriteria = new Criteria(Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL).
											and(Column.getColumn(archiveTable, "DOMAIN_ID"), delegatedDomains, QueryConstants.IN).
											and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL);
			query.setCriteria(archiveCriteria);

			DataObject dObj = CommonUtil.getPersistence().get(query);
			Row archiveInfoRow;
			Iterator archiveInfoIter = dObj.getRows(archiveTable);
			while (archiveInfoIter.hasNext()) {
				archiveInfoRow = (Row) archiveInfoIter.next();
				// ARCHIVED_SIZE is summed over every successful AD archive row, and noOfArchives
				// is the row count of that same result.
				archiveSize += (long)archiveInfoRow.get("ARCHIVED_SIZE");
			}
			
			jObj.put("noOfArchives", dObj.size(archiveTable));
			jObj.put("totArchiveSize", archiveSize);
			
			String fullBackupTable = "RMPFullBackupInfo";
			String opInfoTable = "RMPOperationInfo";
			SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable(fullBackupTable));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			Join join = new Join(fullBackupTable, opInfoTable, new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			// The join to ADSDomainConfiguration lets the count be limited to domains whose
			// ADMIN_STATUS is 1.
			Join domainJoin = new Join(fullBackupTable, "ADSDomainConfiguration", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addJoin(domainJoin);
			
			Criteria backupCriteria = new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL).or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL);
			backupCriteria = backupCriteria.and(new Criteria(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.Completed.ordinal(), QueryConstants.EQUAL)
					.or(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.PartiallyCompleted.ordinal(),QueryConstants.EQUAL))
					.or(new Criteria(Column.getColumn(opInfoTable, "STATUS"), OperationStatus.Interrupted.ordinal(),QueryConstants.EQUAL)
					.and(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(),QueryConstants.EQUAL));
			
			backupCriteria = backupCriteria.and(new Criteria(Column.getColumn(fullBackupTable, "STATUS"),FullbackupStatus.Live.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"),FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"),FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.EQUAL)
					.or(Column.getColumn(fullBackupTable, "STATUS"),FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));
			
			backupCriteria = backupCriteria.and(new Criteria(Column.getColumn(fullBackupTable, "DOMAIN_ID"), delegatedDomains, QueryConstants.IN));
			Criteria domainDisabledCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), 1, QueryConstants.EQUAL);
			sQuery.setCriteria(backupCriteria.and(domainDisabledCriteria));
			
			// Only the size of the result is used, so the rows themselves are discarded.
			jObj.put("noOfIndexedArchives", CommonUtil.getPersistence().get(sQuery).size(fullBackupTable));
			
			// The wildcards match every index with these prefixes, so this size is not limited to
			// the delegated domains.
			String endPoint = "rangedattr_*," + "versioninfo_*," + "gplinkattr_*/_stats";
			jObj.put("indexedArchiveSize", getEsIndexSize(endPoint));
			return jObj;
		} 
		catch (Exception ex) 
		{
			// On an exception, whatever keys were put before it are returned.
			logger.severe("Exception in ADBackupArchive.getArchiveStats() , Exception : " + LogWriter.getStackTrace(ex));
		}
		return jObj;
	}
	
	/**
	 * Returns one page of successful AD archives for enabled domains in the given list, sorted by
	 * operation START_TIME. Each row is enriched with the domain name, backup dates, current
	 * backup status and a retention flag.
	 */
	public static JSONObject getArchiveTableData(JSONObject params)
	{
		int pageNo = params.getInt("pageNo");
		int tableLimit = params.getInt("tableLimit");
		boolean isAscending = params.getBoolean("isAscending");
		
		JSONArray domainIds = params.getJSONArray("domainIds");
		Long [] domainIdArray = JSONArrayUtil.toLongArray(domainIds);
		
		JSONArray tableDataList = new JSONArray();
		JSONObject archiveData = new JSONObject();

		try {
			String archiveTable = "RMPBackupArchiveInfo";
			String backupStatusTable = "RMPFullBackupInfo";
			String operationInfoTable = "RMPOperationInfo";
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			
			Join join = new Join(archiveTable, backupStatusTable, new String[] { "FULLBACKUP_ID" }, new String[] { "FULLBACKUP_ID" }, Join.INNER_JOIN);
			Join join2 = new Join(archiveTable, operationInfoTable, new String[] { "FULLBACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			Join join3 = new Join(archiveTable, "ADSDomainConfiguration", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN);

			sQuery.addJoin(join);
			sQuery.addJoin(join2);
			sQuery.addJoin(join3);

			sQuery.addSelectColumn(Column.getColumn(archiveTable, "DOMAIN_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "FULLBACKUP_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_NAME"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVED_SIZE"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "LIVE_SIZE"));
			sQuery.addSelectColumn(Column.getColumn(backupStatusTable, "STATUS"));
			
			sQuery.addSortColumn(new SortColumn(operationInfoTable,"START_TIME", isAscending));
			
			Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), 1, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(archiveTable, "DOMAIN_ID"), domainIdArray, QueryConstants.IN)).and(
					Column.getColumn(archiveTable, "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL).and(
					Column.getColumn(archiveTable, "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL).and(
					new Criteria(Column.getColumn(backupStatusTable, "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), QueryConstants.EQUAL).or(
									Column.getColumn(backupStatusTable, "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), QueryConstants.EQUAL));
			sQuery.setCriteria(criteria);
			
			// The start index is pageNo times tableLimit plus one; for example, pageNo 2 with
			// tableLimit 10 asks for 10 rows starting at row 21.
			sQuery.setRange(new Range((pageNo*tableLimit)+1, tableLimit));
			CustomViewRequest cvRequest = new CustomViewRequest(sQuery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = (ViewData) cvManager.getData(cvRequest);
			CVTableModel model =(CVTableModel) viewData.getModel();
			int rowcount =model.getRowCount();
			for(int eachRow =0; eachRow < rowcount; eachRow++){
				// Model columns are read by position, matching the order of the addSelectColumn
				// calls above, so changing that order changes which value lands in each key.
				long domainId = Long.parseLong(model.getValueAt(eachRow,0).toString());
				long fullBackupId = Long.parseLong(model.getValueAt(eachRow, 1).toString());
				JSONObject jsonObj = new JSONObject();

				jsonObj.put("ARCHIVE_NAME",model.getValueAt(eachRow, 2).toString());
				jsonObj.put("ARCHIVE_ID",Long.parseLong(model.getValueAt(eachRow, 3).toString()));
				jsonObj.put("DOMAIN_ID",domainId);
				
				// The domain name is looked up once per row.
				jsonObj.put("DOMAIN_NAME",RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
				jsonObj.put("FULLBACKUP_ID",fullBackupId);
				jsonObj.put("ARCHIVED_SIZE",Long.parseLong(model.getValueAt(eachRow, 4).toString()));
				jsonObj.put("LIVE_SIZE",Long.parseLong(model.getValueAt(eachRow, 5).toString()));
				JSONObject backupDate =  getBackupDate(fullBackupId, false);
				jsonObj.put("FROM_BACKUP_DATE",backupDate.get("FROM_BACKUP_DATE"));
				jsonObj.put("TO_BACKUP_DATE",backupDate.get("TO_BACKUP_DATE"));
			  	jsonObj.put("BACKUP_STATUS",Integer.parseInt(model.getValueAt(eachRow, 6).toString()));
			  	// UNDER_RETENTION comes from checkBackupDateForDeIndex for this backup.
			  	jsonObj.put("UNDER_RETENTION", checkBackupDateForDeIndex(fullBackupId, false));
			  	tableDataList.put(jsonObj);
			}
			archiveData.put("data", tableDataList);
			// The count comes from getTotRecords rather than from this page, so it describes the
			// whole table for paging.
			archiveData.put("count", getTotRecords(false));
			return archiveData;
		} catch (Exception ex){
			logger.severe("Exception in  ADBackupArchive.getArchiveTableData(),  Exception : " + LogWriter.getStackTrace(ex));
		}
		return archiveData;
	}
	
	
	/**
	 * Returns every successful AD archive of enabled domains that matches the optional backupDate
	 * range, domainIds list and status filter, with no paging. The count is the number of rows
	 * returned.
	 */
	public static JSONObject getArchiveFilteredData(JSONObject params)
	{
		JSONArray tableDataList = new JSONArray();
		JSONObject archiveData = new JSONObject();
		boolean isAscending = params.getBoolean("isAscending");
		try {
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
			Join join = new Join("RMPBackupArchiveInfo", "RMPOperationInfo", new String[] { "FULLBACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			Join join2 = new Join("RMPBackupArchiveInfo", "RMPFullBackupInfo", new String[] { "FULLBACKUP_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN);
			Join join3 = new Join("RMPBackupArchiveInfo", "ADSDomainConfiguration", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN);

			sQuery.addJoin(join);
			sQuery.addJoin(join2);
			sQuery.addJoin(join3);

			// A null table with * selects the columns of all joined tables, which the row lookups
			// below rely on.
			sQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			sQuery.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", isAscending)); // ascending/descending
			
			Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "ADMIN_STATUS"), 1, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPBackupArchiveInfo", "STATUS"), Status.Success.ordinal(), QueryConstants.EQUAL).
						and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL);

			if(params.has("backupDate")){ 
				String backupDate = params.getString("backupDate");
				// The first 16 characters hold the start in yyyy-MM-dd HH:mm form. The text from
				// index 19 to the end is the end, so the three characters between them act as a
				// separator.
				String fromDate = backupDate.substring(0, 16);
				String toDate = backupDate.substring(19);
				
				fromDate = fromDate.replace("-", "/");
				toDate =  toDate.replace("-", "/");

				// Dashes become slashes so the text fits the yyyy/MM/dd HH:mm pattern, and both
				// ends are then converted to the timestamp form used for START_TIME. Both bounds
				// are inclusive.
				Date fDate =(new SimpleDateFormat("yyyy/MM/dd HH:mm")).parse(fromDate);
				Date tDate = (new SimpleDateFormat("yyyy/MM/dd HH:mm")).parse(toDate);
				
				fromDate = DateUtil.DateToTimestamp(fDate);
				toDate = DateUtil.DateToTimestamp(tDate);
			
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "START_TIME"), fromDate, QueryConstants.GREATER_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "START_TIME"), toDate, QueryConstants.LESS_EQUAL));
			}
			
			if (params.has("domainIds")) {
				JSONArray domainIds = params.getJSONArray("domainIds");
				Long[] domainIdArray = JSONArrayUtil.toLongArray(domainIds);
				criteria = criteria.and(new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), domainIdArray, QueryConstants.IN));
			}
			
			if(params.has("status")) {
				// Status 0 keeps only states without Live, status 1 keeps any Live state, and any
				// other value applies no status filter.
				if(params.getInt("status") == 0) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Archived.getId(), QueryConstants.EQUAL).
							or(Column.getColumn("RMPFullBackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(), QueryConstants.EQUAL).
							or(Column.getColumn("RMPFullBackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.ReadOnly.getId(), QueryConstants.EQUAL));
				} else if(params.getInt("status") == 1) {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Live.getId(), QueryConstants.EQUAL).
							or(Column.getColumn("RMPFullBackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId(), QueryConstants.EQUAL).
							or(Column.getColumn("RMPFullBackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived.getId(), QueryConstants.EQUAL).
							or(Column.getColumn("RMPFullBackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), QueryConstants.EQUAL));
				}
			}
			
			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			
			if (!dObj.isEmpty()) {
				Iterator archiveIter = dObj.getRows("RMPBackupArchiveInfo");
				Iterator backupInfoIter = dObj.getRows("RMPFullBackupInfo");
				
				// Archive and full backup rows are paired by advancing both iterators together,
				// and pairing stops when either runs out.
				while (archiveIter.hasNext() && backupInfoIter.hasNext()) {
					JSONObject jsonObj = new JSONObject();
					Row archiveRow = (Row) archiveIter.next();
					Row backupInfoRow = (Row) backupInfoIter.next();
					long domainId = (Long)archiveRow.get("DOMAIN_ID");

					jsonObj.put("ARCHIVE_NAME",archiveRow.get("ARCHIVE_NAME"));
					jsonObj.put("ARCHIVE_ID",archiveRow.get("ARCHIVE_ID"));
					jsonObj.put("DOMAIN_ID",domainId);
					jsonObj.put("DOMAIN_NAME",RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
					jsonObj.put("FULLBACKUP_ID",archiveRow.get("FULLBACKUP_ID"));
					jsonObj.put("ARCHIVED_SIZE",archiveRow.get("ARCHIVED_SIZE"));
					jsonObj.put("LIVE_SIZE", archiveRow.get("LIVE_SIZE"));
					
					JSONObject backupDate =  getBackupDate((Long) archiveRow.get("FULLBACKUP_ID"), false);
					jsonObj.put("FROM_BACKUP_DATE",backupDate.get("FROM_BACKUP_DATE"));
					jsonObj.put("TO_BACKUP_DATE",backupDate.get("TO_BACKUP_DATE"));
				  	jsonObj.put("BACKUP_STATUS",backupInfoRow.get("STATUS"));
				  	tableDataList.put(jsonObj);
				}
			}
			archiveData.put("data", tableDataList);
			archiveData.put("count", tableDataList.length());
			return archiveData;
		} catch (Exception ex) {
			logger.severe("Exception in ADBackupArchive.getArchiveFilteredData() ,  Exception : " + LogWriter.getStackTrace(ex));
			// An ERROR status key tells the caller the query failed; any data gathered before the
			// failure is not added.
			archiveData.put("STATUS", "ERROR"); 
			ex.printStackTrace();
		}
		return archiveData;
	}
	
	
	/**
	 * Deletes every AD archive of the domain: the three zip files in the archive repository, then
	 * the archive row itself. Repositories are disconnected once after all archives are processed.
	 */
	public static void deleteArchives(Long domainId)	{
		logger.info("Starting deleting Archives for domain id : " + domainId);
		try	{
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
			sQuery.addSelectColumn(Column.getColumn("RMPBackupArchiveInfo", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
										.and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"),  ArchiveModule.ActiveDirectory.ordinal(), QueryConstants.EQUAL);
			sQuery.setCriteria(criteria);

			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("RMPBackupArchiveInfo");
				Long archiveRepositoryId = BackupSettings.getBackupSettings(domainId).archiveRepositoryId;

				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// The backup id is read as text because it is used only to build the zip
					// names.
					String fullBackupId = row.get("FULLBACKUP_ID").toString();
					
					String[] archiveFileName = new String[] {"ad_archive_rgt_" + domainId + "_" + fullBackupId + ".zip","ad_archive_vi_" + domainId + "_" + fullBackupId + ".zip", "ad_archive_gpl_" + domainId + "_" + fullBackupId + ".zip" };
					String pathSuffix = "RMPArchiveFiles" + File.separator + "Active_Directory";
					
					BackupArchiveUtil.deleteArchiveFiles(archiveFileName, pathSuffix, archiveRepositoryId);
					// The row is deleted after its files, so a failed file delete that throws
					// leaves the row in place and ends the loop in the handler.
					CommonUtil.getPersistence().delete(row);
					logger.info("Archive deleted : ad_archive_" + domainId + "_" + fullBackupId +	".zip");
				}
				BackupArchiveUtil.disconnectAllRepositories();
				logger.info("Archive's in this domain are deleted");
			} else {
				logger.info("No Archive's found in this domain");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception ADBackupArchive.deleteArchives() , Archive Deleting Failed ! , ex : " + e);
		}
	}
}
