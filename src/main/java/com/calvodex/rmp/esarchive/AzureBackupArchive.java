/*
 * Moves an Azure AD tenant's completed full backups between live Elasticsearch indices and zipped
 * archive files in a repository, and answers archive listing and statistics queries. startArchive,
 * which is also the body of run(), picks a completed full backup and calls doArchive. doArchive
 * snapshots the backup's object and relations indices, zips them, moves the zips to the archive
 * repository, and then applies live and archive retention. archiveRestore reverses this: it moves
 * the zips back, unzips them and restores the snapshots into indices. Both paths switch to the
 * shared-repository helpers when a remote node is configured, and all four hold ARCHIVE_LOCK. The
 * static esRepoPath, archivePath and archiveFileSize are shared by every instance and by those
 * static helpers, so doArchive or archiveRestore must set archivePath before a helper runs.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.patch.DataMigration;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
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
 * This class has the archive operations like doArchive, archive restore etc..., that are related to Azure_AD module......
 * 
 * <code>AzureBackupArchive </code> class has methods that provides ability to Archive Azure AD Backups that are present in ES index into compressed file(zip)....
 * <br/>
 * (or)
 * <br/>
 * Reverses the backed up objects from Zipped Archive file to ES Index......
 * 
 **/
public class AzureBackupArchive extends BackupArchive implements Runnable{
	
	/**
	 * Tenant whose backups this instance archives or restores. Every index name, zip name and
	 * repository lookup is built from it, and moveBackupToLive overwrites it row by row before
	 * each restore.
	 */
	private long tenantId;
	/**
	 * Folder that the snapshot repository writes to, and where zips are built and unpacked. It is
	 * RmpPaths.ES_ARCHIVE_DIR on the local route, or the shared path from system params on the
	 * remote route.
	 */
	private static String esRepoPath;
	/**
	 * Set to the archive repository path plus RMPArchiveFiles/Azure_AD. Because it is static, the
	 * remote helpers read whatever value the most recent doArchive or archiveRestore call left
	 * here.
	 */
	private static String archivePath;
	/**
	 * Running total of bytes moved into the archive repository during the current doArchive. Each
	 * moved zip adds to it, and the total is written to the archive info row. It is reset to 0 at
	 * the start of doArchive and again when a local snapshot fails.
	 */
	private static long archiveFileSize;
	
	public AzureBackupArchive() {
		
	}
	
	/**
	 * The Long is unboxed into the primitive field, so passing null throws NullPointerException
	 * here.
	 */
	public AzureBackupArchive(Long tenantId){
		this.tenantId = tenantId;
	}
	
	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run(){
		// Lets the archive flow run on its own thread. Nothing is returned; startArchive only logs
		// its failures.
		startArchive();
	}
	
	/*
	 * Resets the accumulated archive file size.
	 */
	public void clearArchiveFileSize(){
		// The field is static, so this resets the total for every instance, including one that is
		// archiving on another thread.
		archiveFileSize = 0;
	}
	
	/**
	  * <code> AzureBackupArchive.startArchive() </code>
	  * 
	  * Fetches the Archive related details and starts Archive flow for Azure AD.
	  */
	public void startArchive(){
		logger.info("Azure startArchive() called for tenant : "+tenantId);
		
		// While archive data migration is running, the whole flow is skipped, including both
		// retention handlers.
		if(DataMigration.archiveMigrationStatus == ArchiveConstants.DataMigrationStatus.Running.ordinal()) {
			return;
		}
		
		String backupTable = "AzureFullbackupInfo";
		String operationsTable = "AzureOperations";
		
		SelectQuery query = new SelectQueryImpl(Table.getTable(backupTable));
		// Joins each full backup row to its operation row on OPERATION_ID, so the operation STATUS
		// can be filtered below.
		Join join = new Join(backupTable, operationsTable, new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, 2);
		query.addJoin(join);
		
		Criteria tenantCriteria = new Criteria(Column.getColumn(backupTable, "DOMAIN_ID"), tenantId, 0);
		// Only initial and full backups are candidates. The operation must have completed,
		// completed with warnings, or completed for rollback.
		Criteria backupTypeCriteria =  (new Criteria(Column.getColumn(backupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), 0)).
				or((Column.getColumn(backupTable, "BACKUP_TYPE")), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), 0);
		
		Criteria statusCriteria = (new Criteria(Column.getColumn(operationsTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), 0)
									.or(Column.getColumn(operationsTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), 0))
									.or(Column.getColumn(operationsTable, "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), 0);
		
		// The ascending flag is false, so FULLBACKUP_ID runs newest first. This order decides
		// which backup the lines below pick.
		query.addSortColumn(new SortColumn(backupTable, "FULLBACKUP_ID", false));
		query.addSelectColumn(Column.getColumn(backupTable, "*"));
		query.setCriteria(tenantCriteria.and(backupTypeCriteria).and(statusCriteria));
		
		DataObject dataObject;
		try {
			dataObject = DataAccess.get(query);
			Iterator backupIter = dataObject.getRows(backupTable);
			// Skips the newest qualifying backup so it stays live, and archives the second row if
			// there is one. Example: if ids 50, 42 and 30 qualify, 50 is skipped and 42 is
			// archived. With only one row, hasNext() is false and nothing is archived.
			backupIter.next();	
			if(backupIter.hasNext()) {
				Row backupRow = (Row) backupIter.next();
				Long fullBackupId = (Long) backupRow.get("FULLBACKUP_ID");
				
				// doArchive catches its own exceptions, so the retention handlers below run
				// whether or not archiving succeeded.
				doArchive(fullBackupId);
				
				LogWriter.azure.info("this is full backup... going for retention handling");
				// Live retention runs first and prunes live indices; archive retention then
				// removes archives past their own limit.
				liveRetentionHandler(tenantId);
				archiveRetentionHandler(tenantId);
			} else {
				logger.info("Less then 2 successfull backups only available, so archive not gonna happen");
			}
		} catch (Exception ex) {
			logger.severe("Exception in AzureBackupArchive.startArchive(), Exception : "+ex);
		}
		
	}
	
	/**
	 * Archiving process of Azure AD backups from ES Index to  archive repository.
	 * 
	 * @param fullBackupId -- Fullbackup Id
	 */
	public void doArchive(Long fullBackupId){
		// ARCHIVE_LOCK serialises this with restores and the remote helpers, which also rewrite
		// the shared static paths and size.
		synchronized (ARCHIVE_LOCK) {
			try {
				boolean snapshotStatus = true;
				// Stays 0 when snapshotting fails, and that 0 is what updateArchiveInfo then
				// records as the backup status.
				int backupStatus = 0;
				
				logger.info("Archiving started with fullBackupId : "+fullBackupId);
				archiveFileSize = 0;
				
				
				
				// Each full backup has two indices, object data and relations, paired by position
				// with their zip names. Example: tenant 7 and backup 42 give
				// azureobjbackupdata_7_42 paired with azure_archive_obj_7_42.zip.
				String[] indexName = new String[] {"azureobjbackupdata_"+tenantId+"_"+fullBackupId,"azurerelationsbackupdata_"+tenantId+"_"+fullBackupId};
				String[] archiveFileName = new String[] {"azure_archive_obj_"+tenantId+"_"+fullBackupId+".zip","azure_archive_rtn_"+tenantId+"_"+fullBackupId+".zip"};
				// Comes from the tenant's repository settings. If the key is missing, getLong
				// throws and the catch below handles it.
				Long archiveRepositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("ARCHIVE_REPOSITORY_ID");
				String archiveName = "azure_archive_"+tenantId+"_"+fullBackupId;
				
				
				
				
				// For ES-backed storage the first data path of the repository is used; otherwise
				// its REPOSITORY_PATH is used.
				Hashtable archiveRepoDetails = RevertUtil.getRepositoryDetails(archiveRepositoryId);
				String archiveRepoPath;
				if((Boolean)archiveRepoDetails.get("IS_ES_STORAGE")) {
					JSONObject repoDetails = OnPremStorageUtil.getDataPathsDetails(archiveRepositoryId).getJSONObject(0);
					archiveRepoPath = repoDetails.getString("DATA_PATH");
				}else {
					archiveRepoPath = (archiveRepoDetails.get("REPOSITORY_PATH")).toString();
				}      
	            // Drops one trailing separator so the join below does not double it. On a system
	            // using / as separator, "/repo/" becomes "/repo", giving
	            // "/repo/RMPArchiveFiles/Azure_AD".
	            if(archiveRepoPath.endsWith(File.separator)) {
	                archiveRepoPath = archiveRepoPath.substring(0, archiveRepoPath.length() - 1);
	            }		
	            archivePath = archiveRepoPath + File.separator + "RMPArchiveFiles" + File.separator + "Azure_AD";         
	            // The local snapshot folder is used when integrated with ADMP or when no remote
	            // node is configured. Otherwise the shared snapshot repository route is taken.
	            if(GeneralUtil.isRMPIntegratedToADMP() || !Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {
	                esRepoPath = RmpPaths.ES_ARCHIVE_DIR;
	    			File repoPathFolder = new File(esRepoPath);
	    			// One client, built with a 300 timeout value, serves both indices.
	    			RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
	    			// The loop ends early once snapshotStatus is false. A failed cleanup can cause
	    			// that, not only a failed snapshot.
	    			for (int i = 0; indexName.length > i && snapshotStatus ; i++){
	    				logger.info("Taking snapshot of index : "+indexName[i]);
	    				snapshotStatus = createSnapshot(restHighLevelClient, indexName[i], "RMPArchiveRepository", 0);
	    				
	    				if (snapshotStatus){
	    					// Zips the snapshot folder into the archive file inside that same
	    					// folder, then moves the zip into the archive repository. The size
	    					// returned by the move adds to the running total.
	    					zipSnapshot(archiveFileName[i], esRepoPath, esRepoPath);
	    					archiveFileSize += BackupArchiveUtil.moveFileToArchiveRepository(archiveFileName[i], esRepoPath, archivePath, archiveRepoDetails, false);
	    					// Clears the snapshot files after each index, so the next index's
	    					// snapshot starts from an empty folder. The cleanup result becomes the
	    					// loop status.
	    					snapshotStatus = deleteSnapshotFiles(repoPathFolder, true, tenantId);
	    				} else {
	    					// On failure, zips already moved for this backup are removed and the
	    					// size is reset, so a half archive is neither kept nor counted.
	    					logger.info("Es Archive Snapshot failed for index : "+indexName[i]);
	    					deleteSnapshotFiles(repoPathFolder, true, tenantId);
	    					BackupArchiveUtil.deleteArchivedFiles(archivePath,archiveFileName);
	    					archiveFileSize = 0;
	    					break;
	    				}
	    				
	    			}
	            } else {
	            	logger.info("Remote Repository configured !!");
	                snapshotStatus =  doArchiveForRemoteRepo(tenantId, indexName, archiveFileName, archiveRepositoryId);
	            		
	            }            
	            // Stats endpoint over both indices of this backup. Its size is recorded as the
	            // live size next to the archived size.
	            String endPoint = "azureobjbackupdata_"+tenantId+"_"+fullBackupId+",azurerelationsbackupdata_"+tenantId+"_"+fullBackupId+"/_stats";
	            int archiveStatus;
                if(snapshotStatus) {
                    archiveStatus = ArchiveConstants.Status.Success.ordinal();
                    // ORs the Archived flag into the current live status, so the backup is marked
                    // archived without losing its existing flags.
                    backupStatus = (getBackupLiveStatus(fullBackupId, true) | ArchiveConstants.FullbackupStatus.Archived.getId());
                    logger.info("Archiving Success for FullBackup Id : " + fullBackupId);
                } else {
                    archiveStatus = ArchiveConstants.Status.ESSnapshotFailed.ordinal();
                    // A failure sends a notification but still writes an archive info row, with
                    // ESSnapshotFailed and backup status 0.
                    NotificationAPI.notifyArchive(tenantId, true, ArchiveConstants.Status.ESSnapshotFailed, null); 
                    logger.info("Archiving Failed !!!  for for FullBackup Id : " + fullBackupId);
                } 
                updateArchiveInfo(ArchiveConstants.ArchiveModule.AzureAD.ordinal(),tenantId,fullBackupId,archiveName,
					            OperationType.BackupArchive.ordinal(),backupStatus,archiveStatus,archiveFileSize,getEsIndexSize(endPoint));
	        }catch (Exception ex) {
				// An exception skips updateArchiveInfo entirely; only the notification and the log
				// record it.
				NotificationAPI.notifyArchive(tenantId, true, ArchiveConstants.Status.ExceptionCaught, null); 
	        	logger.severe("Exception while Archiving in AzureBackupArchive.doArchive() , Exception : "+LogWriter.getStackTrace(ex));
			}
		}
	}
	
	/**
	 * Archive restore process of Azure AD backups from Archive repository to ES Indices.
	 * 
	 * @param initiator -- Operation Initiator
	 * @param fullBackupId -- Fullbackup Id
	 * @return -- operation status as integer
	 */
	public synchronized int archiveRestore(String initiator, Long fullBackupId) {
		// The method is synchronized on the instance and also takes ARCHIVE_LOCK, so it waits for
		// any archive or remote helper running on any instance.
		synchronized (ARCHIVE_LOCK) {
			boolean restoreStatus = true;
			logger.info("Azure Archive Restore started for FullBackup Id : "+fullBackupId);
			Long archiveRepositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("ARCHIVE_REPOSITORY_ID");
			
			Hashtable repositoryDetails=RevertUtil.getRepositoryDetails(archiveRepositoryId);
			String archiveRepoPath;
			// Uses the same repository path resolution as doArchive, so the restore reads zips
			// from where archiving wrote them.
			if((Boolean)repositoryDetails.get("IS_ES_STORAGE")) {
				JSONObject repoDetails = OnPremStorageUtil.getDataPathsDetails(archiveRepositoryId).getJSONObject(0);
				archiveRepoPath = repoDetails.getString("DATA_PATH");
			}else {
				archiveRepoPath = (repositoryDetails.get("REPOSITORY_PATH")).toString();
			}
	        if(archiveRepoPath.endsWith(File.separator)) {
	            archiveRepoPath = archiveRepoPath.substring(0, archiveRepoPath.length() - 1);
	            
	        }
	        archivePath = archiveRepoPath + File.separator + "RMPArchiveFiles" + File.separator + "Azure_AD";					
			String[] backupIndexes = new String[] {"azureobjbackupdata_"+tenantId+"_"+fullBackupId,"azurerelationsbackupdata_"+tenantId+"_"+fullBackupId};
			String[] archiveFileName = new String[] {"azure_archive_obj_"+tenantId+"_"+fullBackupId+".zip","azure_archive_rtn_"+tenantId+"_"+fullBackupId+".zip"};
			JSONArray successFullRestores = new JSONArray();
			// Stays null on the remote route. The catch uses that to decide whether a local folder
			// needs cleaning.
			File repoPathFolder = null;
			int errorCode;
			try {
			    if(GeneralUtil.isRMPIntegratedToADMP() || !Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {
	                esRepoPath = RmpPaths.ES_ARCHIVE_DIR;
	                repoPathFolder = new File(esRepoPath);
	                // Clears leftover snapshot files first, so the restore sees only this backup's
	                // snapshot. File.list() returns null if the folder does not exist, and the
	                // length call then throws into the catch.
	                if(repoPathFolder.list().length > 0) {            
	                    deleteSnapshotFiles(repoPathFolder,true,tenantId);
	                }
	                RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
	                for (int i = 0; backupIndexes.length > i && restoreStatus; i++) {
	                    // The final true argument selects the reverse direction: the zip is copied
	                    // from the archive folder into the snapshot folder.
	                    BackupArchiveUtil.moveFileToArchiveRepository(archiveFileName[i], archivePath, esRepoPath,repositoryDetails,true);
	                    logger.info("Unzipping the file : " + archiveFileName[i]);
	                    ZipUtils.unZip(esRepoPath + File.separator + archiveFileName[i], esRepoPath); 
	                    // This is the size of the zip file in whole megabytes, by integer
	                    // division; for example, 5,000,000 bytes gives 4.
	                    long fileSize = (new File(esRepoPath + File.separator + archiveFileName[i])).length();
	                    fileSize = fileSize / (1024 * 1024);
	                    logger.info("unzipping completed, Unzipped File size  : " + fileSize + " mb)");                            
	                    logger.info("Restoring snapshot of index : " + backupIndexes[i]);
	                    restoreStatus = restoreEsSnapshot(restHighLevelClient, "RMPArchiveRepository", backupIndexes[i]);                
	                    // A failed restore stops the loop before the index is added. The list then
	                    // ends shorter than backupIndexes, which sends the flow to the
	                    // incomplete-restore branch below.
	                    if (!restoreStatus) {
	                        logger.info("Azure Es Archive snapshot Restore failed while restoring index : " + backupIndexes[i]);
	                        deleteSnapshotFiles(repoPathFolder,false,tenantId);
	                        break;
	                    } else
	                        successFullRestores.put(backupIndexes[i]);
	                    // A failed cleanup also stops the loop, leaving later indices unrestored.
	                    restoreStatus = deleteSnapshotFiles(repoPathFolder, false, tenantId);
	                }
                } else {
                    logger.info("Remote Repository configured !!");
                    successFullRestores = archiveRestoreForRemoteRepo(tenantId, backupIndexes, archiveFileName,archiveRepositoryId);
			    }
			    // Fewer restored indices than expected means an incomplete pair. The indices that
			    // did restore are deleted so no half backup stays live, the row is marked
			    // ESSnapshotFailed, and 1 is returned. If the remote helper returned null,
			    // length() throws and the catch returns 3.
			    if(successFullRestores.length() < backupIndexes.length) {
			        for(Object index : successFullRestores) {
                        logger.info("Deleting unsuccessfully restored index : " + index);
                        ESIndexer.deleteIndex(index.toString());
                    }
			        updateArchiveInfo(ArchiveConstants.ArchiveModule.AzureAD.ordinal(), tenantId, fullBackupId, null, 
		                    OperationType.IndexArchive.ordinal(), 0, ArchiveConstants.Status.ESSnapshotFailed.ordinal(), 0, 0);
			        
			        return 1;
			    }
			    logger.info("Azure Archived snapshots restored successfully.");        
			    // ORs the Live flag into the status, the counterpart of the Archived flag that
			    // doArchive sets.
			    int backupStatus = (getBackupLiveStatus(fullBackupId, true) | ArchiveConstants.FullbackupStatus.Live.getId());
			    updateArchiveInfo(ArchiveConstants.ArchiveModule.AzureAD.ordinal(), tenantId, fullBackupId, null, 
			            OperationType.IndexArchive.ordinal(), backupStatus, ArchiveConstants.Status.Success.ordinal(),0,0);			
			    JSONObject auditParams = new JSONObject();
			    auditParams.put("Archive name", "azure_archive_"+tenantId+"_"+fullBackupId);
			    addArchiveAuditDetails(initiator,true,106,tenantId,"Success",auditParams);
			    // Return codes are 0 for success, 1 for an incomplete snapshot restore, 2 for a
			    // missing archive file, and 3 for any other failure.
			    errorCode = 0;
			} catch(Exception e) {
				logger.severe("Exception in AzureBackupArchive.archiveRestore(), Exception : "+LogWriter.getStackTrace(e));
				// the local snapshot folder is only set when no remote repository is used
				if (repoPathFolder != null) {
					try {
						FileUtils.cleanDirectory( repoPathFolder );
					} catch (IOException ex) {
						logger.severe(ex.getMessage());
					}
				}
				
				updateArchiveInfo(ArchiveConstants.ArchiveModule.AzureAD.ordinal(), tenantId, fullBackupId, null,
						OperationType.IndexArchive.ordinal(), 0, ArchiveConstants.Status.ExceptionCaught.ordinal(),0,0);
				JSONObject auditParams = new JSONObject();
				auditParams.put("Archive name", "azure_archive_"+tenantId+"_"+fullBackupId);
				// The missing-file case is detected from the exception text, not its type. A
				// wrapping exception whose text names NoSuchFileException or FileNotFoundException
				// therefore still maps to code 2.
				if(e.toString().contains("NoSuchFileException") || e.toString().contains("FileNotFoundException")) {
					errorCode = 2;
					auditParams.put("Reason", "Archive file cannot be found in selected archive repository");
				} else {
					errorCode = 3;
					auditParams.put("Reason", "Archive Restore Failed");
				}
				addArchiveAuditDetails(initiator,true,106,tenantId,"Failed",auditParams);
			}
			return errorCode;
		}
	}
	
	/**
	 * Archiving process of Azure AD backups from ES Index to respository , configured to be used as shared.
	 * 
	 * @param domainId -- tenant Id
	 * @param backupIndexes -- Indices Names of backups
	 * @param archiveFileName -- Archive file names
	 * @param archiveRepositoryId -- Archive repository Id
	 * @return true if all indices were snapshotted and moved to the archive repository
	 */
	public static boolean doArchiveForRemoteRepo(Long domainId, String[] backupIndexes, String[] archiveFileName, Long archiveRepositoryId) {
		synchronized (ARCHIVE_LOCK) {
			boolean snapshotStatus = true;
			try {
	            // The shared repository id comes from system params. Without it nothing is
	            // archived: NoSharedRepo is notified and false is returned.
	            String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
	            if(snapshotRepoId != null) {
	            	esRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
	            	// The snapshot repository name is the base name plus the id; for example, id 3
	            	// gives RMPArchiveRepository3.
	            	String snapshotRepo = "RMPArchiveRepository" + snapshotRepoId;
	        		File repoPathFolder = new File(esRepoPath);
	                RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
	                for (int i = 0; backupIndexes.length > i && snapshotStatus ; i++){
	                	logger.info("Taking snapshot of index : "+backupIndexes[i]);
	                    
	                    snapshotStatus = createSnapshot(restHighLevelClient, backupIndexes[i], snapshotRepo, 0);
	                    if(snapshotStatus) {	                    	
	                    	zipSnapshot(archiveFileName[i], esRepoPath, esRepoPath);
	                    	// Writes into the static archivePath, so doArchive must have set it
	                    	// before calling here. Bytes moved add to the shared archiveFileSize.
	                    	archiveFileSize += BackupArchiveUtil.moveFileToArchiveRepoForRemote(archiveFileName[i], esRepoPath, archivePath, Long.parseLong(snapshotRepoId), archiveRepositoryId, false);	
	                    } else {
	                        logger.info("Es Archive Snapshot failed for index : "+backupIndexes[i]);
	                        // Clears the snapshot files and returns false at once, ending the loop
	                        // for any remaining index.
	                        deleteSnapshotFiles(repoPathFolder, true, domainId);
	                        return false;
	                    }
	                    // The cleanup result decides whether the next index is processed.
	                    snapshotStatus = deleteSnapshotFiles(repoPathFolder, true, domainId);
	                }                                  
	            } else {
	                NotificationAPI.notifyArchive(domainId, true, ArchiveConstants.Status.NoSharedRepo, null); 
	                logger.info("No Shared repository found for doing backup archive");
	                return false;
	            }        	            
		} catch (Exception ex) {
			logger.severe("Exception while Archiving for remote repo, AzureBackupArchive.doArchiveForRemoteRepo() , Exception : "+LogWriter.getStackTrace(ex));
			// Any exception returns false, which doArchive records as ESSnapshotFailed.
			return false;
		}    	
		return snapshotStatus;
		}
	}
	
	/**
	 * Archive restore process of Azure AD backups from Archive repository to repository, which is configured as shared storage for ES snapshots.
	 * 
	 * @param domainId -- tenant Id
	 * @param backupIndexes -- Indices Names of backups
	 * @param archiveFileName -- Archive file names
	 * @param archiveRepositoryId -- Archive repository Id
	 * @return Successfull index snapshot availability in repository 
	 */
	public static JSONArray archiveRestoreForRemoteRepo(Long domainId, String[] backupIndexes, String[] archiveFileName, Long archiveRepositoryId){
		synchronized (ARCHIVE_LOCK) {
			JSONArray successFullRestores = new JSONArray();
			boolean restoreStatus = true;
			try{
				String snapshotRepoId = GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT");
				if (snapshotRepoId != null) {
		        	esRepoPath = GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
		        	String snapshotRepo = "RMPArchiveRepository" + snapshotRepoId;
		    		File repoPathFolder = new File(esRepoPath);
		    		// Clears leftover snapshot files before unpacking, as on the local route; a
		    		// missing folder makes list() return null and the length call throw.
		    		if(repoPathFolder.list().length > 0) {	        		
	                	deleteSnapshotFiles(repoPathFolder,true,domainId);
	        		}
		            RestHighLevelClient restHighLevelClient = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
		            for (int i = 0; backupIndexes.length > i && restoreStatus; i++) {		            	
		            	// Copies the zip from the archive repository into the shared snapshot
		            	// path. The two repository ids are passed in the reverse order from
		            	// doArchiveForRemoteRepo, matching the reverse direction.
		            	BackupArchiveUtil.moveFileToArchiveRepoForRemote(archiveFileName[i],archivePath,esRepoPath, archiveRepositoryId, Long.parseLong(snapshotRepoId), true);
		            	
		                logger.info("Unzipping the file : "+archiveFileName[i]);
		                long start = System.currentTimeMillis();
		                ZipUtils.unZip(esRepoPath + File.separator + archiveFileName[i], esRepoPath);
		                long finish = System.currentTimeMillis();
		                // Elapsed milliseconds, logged below in whole seconds by integer division;
		                // for example, 2,500 ms logs as 2.
		                long timeElapsed = finish - start;
		                long fileSize = (new File(esRepoPath + File.separator + archiveFileName[i])).length();
		                fileSize = fileSize/(1024*1024);
		                logger.info("unzipping completed, Unzipping time : "+(timeElapsed/1000)+" seconds, for File name  : "+archiveFileName[i]+"("+fileSize+" mb)");    	                
		                logger.info("Restoring snapshot of index : "+backupIndexes[i]);		            	
		            	restoreStatus = restoreEsSnapshot(restHighLevelClient,snapshotRepo, backupIndexes[i]);            	
		                // Returns the indices restored so far. archiveRestore treats a list
		                // shorter than backupIndexes as an incomplete restore.
		                if(!restoreStatus) {
		                    logger.info("AD Es Archive snapshot Restore failed while restoring index : "+backupIndexes[i]);
			                deleteSnapshotFiles(repoPathFolder,true,domainId);
		                    return successFullRestores;	                   
		                }
		                else
		                    successFullRestores.put(backupIndexes[i]);				            
		                restoreStatus = deleteSnapshotFiles(repoPathFolder,true,domainId);
		            }
		        }
				else {
					NotificationAPI.notifyArchive(domainId, true, ArchiveConstants.Status.NoSharedRepo, null); 
	                logger.info("No Shared repository found for doing backup restore");
	                // Returns null, not an empty array, when no shared repository is set.
	                return null;
				}
			} catch (Exception e) {
				// The exception is logged, and the indices restored before it are returned so the
				// caller can remove them.
				logger.info("Exception in AzureBackupArchive.archiveRestoreForRemoteRepo() , E : "+LogWriter.getStackTrace(e));
			}	
		return successFullRestores;
		}
	}	
	
	/**
	 * Removes the live backup of backups older than the live retention duration, if they are archived or failed....
	 * 
	 * @param tenantId
	 */
	
	public void liveRetentionHandler(Long tenantId) {
		logger.info("Checking Azure Live Backup Retention for tenant Id : "+tenantId);
		Calendar cal = Calendar.getInstance();
		String opInfoTable = "AzureOperations";
		String fullBackupTable = "AzureFullbackupInfo";
		boolean backupDeleted = false;
		
		try {
			JSONObject jObj = getArchiveRetention(ArchiveConstants.ArchiveModule.AzureAD.ordinal());
			// The cutoff is now minus liveRetention months; a retention of 6 moves the calendar
			// back six months. It is formatted as a timestamp string for the START_TIME
			// comparison.
			int retention = jObj.getInt("liveRetention");
			cal.add(Calendar.MONTH, -retention);
			String lastRetentionDate = DateUtil.DateToTimestamp(cal.getTime());
			
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opInfoTable));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			
			Join join = new Join(opInfoTable, fullBackupTable, new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, 2);
			
			sQuery.addJoin(join);
			// Both sorts are descending, so the operation rows and full backup rows come out in
			// matching order and can be walked in step below.
			sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", false));
			sQuery.addSortColumn(new SortColumn(fullBackupTable, "FULLBACKUP_ID", false));
			
			Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "TENANT_ID"), tenantId, 0)
										.and(Column.getColumn(opInfoTable, "START_TIME"), lastRetentionDate, 6)
										.and(new Criteria(Column.getColumn(opInfoTable, "OPERATION_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), 0)
											.or(Column.getColumn(opInfoTable, "OPERATION_TYPE"),AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), 0));

			// Only backups whose status still includes a live state are considered, since only
			// those have indices to delete.
			criteria = criteria.and((new Criteria(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live.getId(), 0)
									.or(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived.getId(), 0)
									.or(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), 0)));

			sQuery.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (! dObj.isEmpty()) {
				Iterator fullBackupIterator = dObj.getRows(fullBackupTable);
				Iterator opInfoIterator = dObj.getRows(opInfoTable);
				
				while (fullBackupIterator.hasNext()) {
					Row fullBackupInfoRow = (Row) fullBackupIterator.next();
					// Pairs the n-th operation row with the n-th full backup row. This holds while
					// each full backup joins exactly one operation and both sorts line up.
					Row opInfoRow = (Row) opInfoIterator.next();
					
					Long fullBackupId = (Long) fullBackupInfoRow.get("FULLBACKUP_ID");
					int backupStatus = (int) opInfoRow.get("STATUS");
					int liveStatus = getBackupLiveStatus(fullBackupId, true);
					
					backupDeleted = true;
					logger.info("Backup found under Live Backup Retention, fullbackup id : "+fullBackupId);
					
					// A backup whose operation did not complete is removed from live whether or
					// not it was archived.
					if((backupStatus != AzureConstants.AzureOperationStatus.COMPLETED.ordinal()) &&
							backupStatus != AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal() &&
									backupStatus != AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal()) {
						
						deleteLiveBackup(tenantId, fullBackupId, ArchiveConstants.ArchiveModule.AzureAD.ordinal());
						logger.info("Failed Backup deleted in Retention, fullbackup id : "+fullBackupId);
						continue;
					}
					
					// Live or Live_And_ReadOnly means no archive copy exists, so the indices are
					// kept. Any other live state has an archive copy and is deleted from live.
					if ((liveStatus != ArchiveConstants.FullbackupStatus.Live.getId()) 
							&& (liveStatus != ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId())) {
						deleteLiveBackup(tenantId, fullBackupId, ArchiveConstants.ArchiveModule.AzureAD.ordinal());
					} else {
						logger.info("This backup is not archived, so not deleting this backup.");
						// backupDeleted is overwritten for every row, so the log after the loop
						// reflects only the last row checked.
						backupDeleted = false;
					}
				}
			}
			if(!backupDeleted){
				logger.info("No backups deleted in Azure Live Backup Retention");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception in AzureBackupArchive.liveRetentionHandler(): "+LogWriter.getStackTrace(e));
		} 
			
	}
	
	/**
	 * Removes the archives under archive retention...
	 * 
	 * @param tenantId -- tenant id
	 */
	public static void archiveRetentionHandler(Long tenantId) {
		logger.info("Checking Azure Archive Retention... for tenant "+tenantId);
		Calendar cal = Calendar.getInstance();
		try {
			JSONObject jObj = getArchiveRetention(ArchiveConstants.ArchiveModule.AzureAD.ordinal());
			// Uses the separate archiveRetention setting, which ages archive files independently
			// of live indices.
			int retention = jObj.getInt("archiveRetention");
			cal.add(Calendar.MONTH, -retention);
			String lastRetentionDate = DateUtil.DateToTimestamp(cal.getTime()); 
			
			String opInfoTable = "AzureOperations";
			String archiveTable = "RMPBackupArchiveInfo";
			
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			// Joins archive rows to operations on FULLBACKUP_ID = OPERATION_ID, so archives are
			// aged by the operation START_TIME.
			Join join = new Join(archiveTable, opInfoTable, new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, 2);
			
			sQuery.addJoin(join);
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "*"));		
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSortColumn(new SortColumn(opInfoTable, "OPERATION_ID", true));
			sQuery.addSortColumn(new SortColumn(archiveTable, "FULLBACKUP_ID", true));
			
			Criteria criteria = new Criteria(Column.getColumn(opInfoTable, "TENANT_ID"), tenantId, 0)
										.and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), 0)
										.and(Column.getColumn(opInfoTable, "START_TIME"), lastRetentionDate, 6);

			sQuery.setCriteria(criteria);
			
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (! dObj.isEmpty()) {
				Iterator iterator = dObj.getRows(archiveTable);
				
				// The repository id is read once, so every archive in the loop is deleted from
				// this tenant's current archive repository.
				Long archiveRepositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("ARCHIVE_REPOSITORY_ID");
				
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long archiveId = (Long) row.get("ARCHIVE_ID");
					Long fullBackupId = (Long) row.get("FULLBACKUP_ID");
					
					String[] archiveFileName = new String[] {"azure_archive_obj_"+tenantId+"_"+fullBackupId+".zip","azure_archive_rtn_"+tenantId+"_"+fullBackupId+".zip"};
					String pathSuffix = "RMPArchiveFiles"+File.separator+"Azure_AD"+File.separator;

					// Deletes both zip files, then drops the repository connections after each
					// archive.
					BackupArchiveUtil.deleteArchiveFiles(archiveFileName, pathSuffix, archiveRepositoryId);
					BackupArchiveUtil.disconnectAllRepositories();
					
					// Only an exact Live status deletes the live indices here; any other status
					// leaves them in place.
					if(getBackupLiveStatus(fullBackupId, true) == ArchiveConstants.FullbackupStatus.Live.getId()) {
						deleteLiveBackup(tenantId, fullBackupId, ArchiveConstants.ArchiveModule.AzureAD.ordinal());
					}
					
					// Row removal comes last. If file deletion throws, the DB still lists that
					// archive and the catch ends the loop for all remaining archives.
					deleteDBRows(tenantId, archiveId, fullBackupId, ArchiveConstants.ArchiveModule.AzureAD.ordinal());
					
					logger.info("Archive : "+"azure_archive_"+tenantId+"_"+fullBackupId+" deleted in retention ");
				}
			} else {
				logger.info("No archive's deleted in Archive Retention");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception in AzureBackupArchive.archiveRetentionHandler() ex : "+LogWriter.getStackTrace(e));
		}
	
	}
	
	/**
	 * Moves all the necessary backups to live, if anything from archive repository which can be in live...
	 * 	
	 * @param newLiveDuration -- live duration in months; archived backups started within it are restored to live.
	 */
	public void moveBackupToLive(int newLiveDuration) {
		logger.info("AzureBackupArchive.moveBackupToLive() called...");
		Calendar calender = Calendar.getInstance();
		// The cutoff is now minus newLiveDuration months. It is compared to START_TIME as a Date
		// object, not as the timestamp string the retention handlers use.
		calender.add(Calendar.MONTH, -newLiveDuration);
		Date lastArchiveDate = calender.getTime();
		
		try{
			String opInfoTable = "AzureOperations";
			String fullBackupTable = "AzureFullbackupInfo";
			String archiveTable = "RMPBackupArchiveInfo";
		
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			Criteria fullBackupCriteria = new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), 0)
											.or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), 0);
			
			Join join = new Join(archiveTable, opInfoTable, new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, 2);
			Join join2 = new Join(archiveTable, fullBackupTable, new String[]{"FULLBACKUP_ID"}, new String[]{"FULLBACKUP_ID"}, 2);
			sQuery.addJoin(join);
			sQuery.addJoin(join2);
		
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));

			sQuery.addSortColumn(new SortColumn(fullBackupTable, "OPERATION_ID", true));
		
			// Only successful AzureAD archives qualify. The full backup STATUS is tested with
			// operator 1 against all four live-state ids, combined with and.
			Criteria mainCriteria = (new Criteria(Column.getColumn(opInfoTable, "START_TIME"), lastArchiveDate, 4))
									.and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), 0)
									.and(Column.getColumn(archiveTable, "STATUS"), ArchiveConstants.Status.Success.ordinal(), 0)
									.and((new Criteria(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live.getId(), 1)
											.and(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived.getId(), 1)
											.and(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), 1)
											.and(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId(), 1)));
		
			mainCriteria = mainCriteria.and(fullBackupCriteria);
			
			sQuery.setCriteria(mainCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
		
			if (!dObj.isEmpty()) {
				logger.info("Moving backups Archive To Live");
				Iterator iterator = dObj.getRows(archiveTable);
				
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					logger.info("Moving backup from Archive to live Fullbackup id : "+row.get("FULLBACKUP_ID"));
					// Overwrites this instance's tenantId so archiveRestore builds names and
					// repository lookups for this row's tenant. The field keeps the last row's
					// tenant afterwards.
					tenantId = (Long) row.get("DOMAIN_ID");
					// The return code is ignored here; archiveRestore records its own outcome in
					// the archive info row and the audit.
					archiveRestore("Scheduler", (Long) row.get("FULLBACKUP_ID"));
				}
			}
		}catch (Exception e) {
			logger.severe("Exception AzureBackupArchive.moveBackupToLive() : "+LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves all the necessary backups to archive, if any from Live repository which can be in archive...
	 * 	
	 * @param newLiveDuration -- live duration in months; archived backups started before it are removed from live.
	 */
	public void moveBackupToArchive(int newLiveDuration) {
		logger.info("AzureBackupArchive.moveBackupToArchive() called....");
		Calendar calender = Calendar.getInstance();
		calender.add(Calendar.MONTH, -newLiveDuration);
		Date lastLiveBackupDate = calender.getTime();
		
		try{
			String opInfoTable = "AzureOperations";
			String fullBackupTable = "AzureFullbackupInfo";
		
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(opInfoTable));
	
			// Keeps completed operations only, comparing START_TIME against the cutoff with
			// operator 6.
			Criteria criteria = (new Criteria(Column.getColumn(opInfoTable, "START_TIME"), lastLiveBackupDate, 6))
									.and((new Criteria(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), 0)
											.or(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), 0)
											.or(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), 0)));

			criteria = criteria.and((new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), 0)
										.or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), 0)));
			
			// The full backup STATUS is tested with operator 1 against the Archived,
			// Archived_And_ReadOnly and ReadOnly ids, combined with and.
			criteria = criteria.and((new Criteria(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(), 1)
									.and(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Archived.getId(), 1)
									.and(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.ReadOnly.getId(), 1)));
			
			sQuery.addSelectColumn(Column.getColumn(opInfoTable, "*"));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
			
			Join join = new Join(opInfoTable, fullBackupTable, new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, 2);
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
					logger.info("Moving live backup To Archive fullbackup id : "+fullBackupId);
					
					int status = (int) row.get("STATUS");
					Long tenantId = (Long) row.get("DOMAIN_ID");
					
					// Skips statuses with no archive copy, so their only copy is not deleted.
					if (status == ArchiveConstants.FullbackupStatus.Live.getId() || status == ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId()) {
						logger.info("This backup is not archived, so not moving this backup to archive.");
						continue;
					}
					
					//delete live backup data
					String relation_index_name = "azurerelationsbackupdata_"+tenantId+"_"+fullBackupId;
					String backup_Table_name = "azureobjbackupdata_" +tenantId+"_"+fullBackupId;
					// Indices are deleted before the status update. If the update throws, the
					// catch ends the loop with these indices already gone.
					ESIndexer.deleteIndex(relation_index_name);
					ESIndexer.deleteIndex(backup_Table_name);
					logger.info("Backup indices are deleted, fullbackup id : "+fullBackupId);
					// db update
					status ^= ArchiveConstants.FullbackupStatus.Live.getId(); 
					
					// Stores status after XOR with the Live id, which flips exactly the bits of
					// that id in the stored value.
					UpdateQuery updateQuery = new UpdateQueryImpl(fullBackupTable);
					updateQuery.setUpdateColumn("STATUS", status);
					Criteria crit = new Criteria(Column.getColumn(fullBackupTable, "FULLBACKUP_ID"), fullBackupId, 0);
					updateQuery.setCriteria(crit);
					CommonUtil.getPersistence().update(updateQuery);
				}
			} else {
				logger.info("Nothing Moved in Azure live To Archive");
			}
		} catch (Exception e) {
			logger.severe("Exception AzureBackupArchive.moveBackupToArchive()) : "+LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
	}
	
	/**
	 * Get Azure Backup archives stats...
	 * 
	 * @return Returns no of Azure backup archives and total archive size and  no of archived indices and total archived indices size ...
	 */
	public static JSONObject getArchiveStats() {
		JSONObject jObj = new JSONObject();
		Long archiveSize = 0L;
		try { 
			String archiveTable = "RMPBackupArchiveInfo";
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(archiveTable));
			query.addSelectColumn(Column.getColumn(archiveTable, "*"));
		
			Criteria archiveCriteria = new Criteria(Column.getColumn(archiveTable, "STATUS"), ArchiveConstants.Status.Success.ordinal(), 0)
											.and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), 0);

			query.setCriteria(archiveCriteria);
		
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator archiveInfoIter = dObj.getRows(archiveTable);
			
			while(archiveInfoIter.hasNext()) {
				Row archiveInfoRow = (Row) archiveInfoIter.next();
				// Sums ARCHIVED_SIZE over every successful AzureAD archive of all tenants; with no
				// rows the total stays 0.
				archiveSize += (Long) archiveInfoRow.get("ARCHIVED_SIZE");
			}
			// The archive count is the number of rows in the same result.
			jObj.put("noOfArchives", dObj.size(archiveTable));
			jObj.put("totArchiveSize", archiveSize);
		
			String fullBackupTable = "AzureFullbackupInfo";
			String opInfoTable = "AzureOperations";
			
			SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable(fullBackupTable));
			sQuery.addSelectColumn(Column.getColumn(fullBackupTable, "*"));
		
			Join join = new Join(fullBackupTable,opInfoTable,new String[]{"OPERATION_ID"},new String[]{"OPERATION_ID"},2);
			sQuery.addJoin(join);
		
			Criteria backupCriteria = (new Criteria(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), 0)
										.or(Column.getColumn(fullBackupTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), 0));
			backupCriteria = backupCriteria.and( new Criteria(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), 0)
													.or(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), 0)
													.or(Column.getColumn(opInfoTable, "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), 0));
			// Counts full backups still in any live state, which are the ones with indices in
			// Elasticsearch.
			backupCriteria = backupCriteria.and(new Criteria( Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live.getId(), 0)
										.or(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived.getId(), 0)
										.or(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId(), 0)  
										.or(Column.getColumn(fullBackupTable, "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), 0));
			
			sQuery.setCriteria(backupCriteria);
			jObj.put("noOfIndexedArchives",CommonUtil.getPersistence().get(sQuery).size(fullBackupTable));
			// Wildcard stats cover every tenant's object and relations indices, including live
			// backups that were never archived.
			String endPoint = "azureobjbackupdata_*,azurerelationsbackupdata_*/_stats";
			jObj.put("indexedArchiveSize", getEsIndexSize(endPoint));
			return jObj;
		}catch (Exception ex) {
			logger.severe("Exception in AzureBackupArchive.getArchiveStats() , Exception : "+LogWriter.getStackTrace(ex));
		}
		return jObj;
	}
	
	/**
	 * Get Azure Backup archive table data....
	 * 
	 * @param params -- filter input params of the archive.
	 * @return It has the filtered archive data and total no of records...
	 */
	public static JSONObject getArchiveTableData(JSONObject params) {
		
		int pageNo = params.getInt("pageNo");
		int tableLimit = params.getInt("tableLimit");
		boolean isAscending = params.getBoolean("isAscending");
		JSONArray tenantIds = params.getJSONArray("tenantIds");
		// tenantIds becomes a Long array that the DOMAIN_ID criteria below matches against.
		Long[] tenantIdArray = JSONArrayUtil.toLongArray(tenantIds);
		
		JSONArray tableDataList = new JSONArray();
		JSONObject archiveData = new JSONObject();
		
		try {
			String archiveTable = "RMPBackupArchiveInfo";
			String backupStatusTable = "AzureFullbackupInfo";
			String operationInfoTable = "AzureOperations";
			
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			Join join = new Join(archiveTable, backupStatusTable, new String[]{"FULLBACKUP_ID"}, new String[]{"FULLBACKUP_ID"}, 2);
			Join join2 = new Join(archiveTable, operationInfoTable, new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, 2);
			
			sQuery.addJoin(join);
			sQuery.addJoin(join2);
			// The select order fixes the model column indexes read below: 0 DOMAIN_ID, 1
			// FULLBACKUP_ID, 2 ARCHIVE_NAME, 3 ARCHIVE_ID, 4 ARCHIVED_SIZE, 5 LIVE_SIZE, 6 STATUS.
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "DOMAIN_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "FULLBACKUP_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_NAME"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_ID"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVED_SIZE"));
			sQuery.addSelectColumn(Column.getColumn(archiveTable, "LIVE_SIZE"));
			sQuery.addSelectColumn(Column.getColumn(backupStatusTable, "STATUS"));
			sQuery.addSortColumn(new SortColumn(operationInfoTable, "START_TIME", isAscending));
			
			Criteria criteria = new Criteria(Column.getColumn(archiveTable, "STATUS"), ArchiveConstants.Status.Success.ordinal(), 0)
									.and(new Criteria(Column.getColumn(archiveTable, "DOMAIN_ID"), tenantIdArray, 8))
									.and(Column.getColumn(archiveTable, "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), 0)
									.and(new Criteria(Column.getColumn(backupStatusTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), 0)
												.or(Column.getColumn(backupStatusTable, "BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), 0));
					
			sQuery.setCriteria(criteria);
			// pageNo is zero-based: with pageNo 2 and tableLimit 10, the range starts at row 21
			// and takes 10 rows.
			sQuery.setRange(new Range((pageNo * tableLimit) + 1, tableLimit));
					
			// Runs the query through the TableViewManager bean, which returns a table model of the
			// selected columns in select order.
			CustomViewRequest cvRequest = new CustomViewRequest(sQuery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			
			int rowcount = model.getRowCount();
			for (int eachRow = 0; eachRow < rowcount; eachRow++) {
				long tenantId = Long.parseLong(model.getValueAt(eachRow, 0).toString());
				long fullBackupId = Long.parseLong(model.getValueAt(eachRow, 1).toString());
		
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("ARCHIVE_NAME", model.getValueAt(eachRow, 2).toString());
				jsonObj.put("ARCHIVE_ID", Long.parseLong(model.getValueAt(eachRow, 3).toString()));
				jsonObj.put("DOMAIN_ID", tenantId);
				// Looks up the tenant name from the tenant configuration, once per row.
				jsonObj.put("DOMAIN_NAME", TenantConfigurationServer.getAzureAdSecret(tenantId).getString("TENANT_NAME"));
				jsonObj.put("FULLBACKUP_ID", fullBackupId);
				jsonObj.put("ARCHIVED_SIZE", Long.parseLong(model.getValueAt(eachRow, 4).toString()));
				jsonObj.put("LIVE_SIZE", Long.parseLong(model.getValueAt(eachRow, 5).toString()));
		
				JSONObject backupDate = getBackupDate(fullBackupId,true);
				jsonObj.put("FROM_BACKUP_DATE",backupDate.get("FROM_BACKUP_DATE"));
				jsonObj.put("TO_BACKUP_DATE", backupDate.get("TO_BACKUP_DATE"));
				jsonObj.put("BACKUP_STATUS", Integer.parseInt(model.getValueAt(eachRow, 6).toString()));
				jsonObj.put("UNDER_RETENTION", checkBackupDateForDeIndex(fullBackupId, true));
				tableDataList.put(jsonObj);
			}
			archiveData.put("data", tableDataList);
		
			// count comes from getTotRecords(true), not from the rows on this page.
			archiveData.put("count", getTotRecords(true));
		
		}catch(Exception ex) {
			logger.severe("Exception in  AzureBackupArchive.getArchiveTableData(),  Exception : "+LogWriter.getStackTrace(ex));
		}
		return archiveData;
	}
	
	/**
	 * Get Azure Backup archive data based on the filter input...
	 * 
	 * @param params -- filter input params of the archive.
	 * @return Returns  filtered archive data... 
	 */
	public static JSONObject getArchiveFilteredData(JSONObject params) {
		JSONArray tableDataList = new JSONArray();
		JSONObject archiveData = new JSONObject();
		String backupDate;
		String fromDate;
		String toDate;
		Date fDate;
		Date tDate;
		boolean isAscending = params.getBoolean("isAscending");
		try {
			
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
			Join join = new Join("RMPBackupArchiveInfo", "AzureOperations", new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, 2);
			// Unlike getArchiveTableData, the full backup table is joined here on its
			// OPERATION_ID.
			Join join2 = new Join("RMPBackupArchiveInfo", "AzureFullbackupInfo", new String[]{"FULLBACKUP_ID"}, new String[]{"OPERATION_ID"}, 2);
			
			sQuery.addJoin(join);
			sQuery.addJoin(join2);
			// Selects every column of all joined tables.
			sQuery.addSelectColumn(Column.getColumn(null, "*"));
			sQuery.addSortColumn(new SortColumn("AzureOperations", "START_TIME", isAscending));
		
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "STATUS"), ArchiveConstants.Status.Success.ordinal(), 0)
									.and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), 0);
			
			if (params.has("backupDate")) {
				backupDate = params.getString("backupDate");
				// backupDate holds two values: the first 16 characters are the start, and
				// everything from index 19 on is the end, so the three characters between are
				// skipped. After dashes become slashes, each part must parse as yyyy/MM/dd HH:mm,
				// or ParseException goes to the catch.
				fromDate = backupDate.substring(0, 16);
				toDate = backupDate.substring(19);
            
				fromDate = fromDate.replace("-", "/");
				toDate = toDate.replace("-", "/");
				fDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(fromDate);
				tDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(toDate);
				fromDate = DateUtil.DateToTimestamp(fDate);
				toDate = DateUtil.DateToTimestamp(tDate);			
            
				// The START_TIME range uses operators 4 and 6 with the from and to timestamps.
				criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "START_TIME"), fromDate, 4))
										.and(Column.getColumn("AzureOperations", "START_TIME"), toDate, 6);
			}
		
			if (params.has("tenantIds")) {
				JSONArray tenantIds = params.getJSONArray("tenantIds");
				Long[] tenantIdArray = JSONArrayUtil.toLongArray(tenantIds);
			
				criteria = criteria.and(new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), tenantIdArray, 8));
			}
		
			// A status of 0 keeps archive-only and read-only states, 1 keeps any live state, and
			// any other value adds no status filter.
			if (params.has("status")) {
				if (params.getInt("status") == 0) {
					criteria = criteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Archived.getId(), 0)
											.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(), 0)
											.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.ReadOnly.getId(), 0));
				} else if (params.getInt("status") == 1) {
					criteria = criteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Live.getId(), 0)
											.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId(), 0)
											.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived.getId(), 0)
											.or(Column.getColumn("AzureFullbackupInfo", "STATUS"), ArchiveConstants.FullbackupStatus.Live_And_Archived_And_ReadOnly.getId(), 0));
				}
			}
		
			sQuery.setCriteria(criteria);
	
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
		
			if (!dObj.isEmpty()) {
				Iterator archiveIter = dObj.getRows("RMPBackupArchiveInfo");
				Iterator backupInfoIter = dObj.getRows("AzureFullbackupInfo");
		
				// Walks archive rows and full backup rows in step, stopping when either runs out.
				// The pairing depends on both row sets coming back in corresponding order.
				while (archiveIter.hasNext() && backupInfoIter.hasNext()) {
					JSONObject jsonObj = new JSONObject();
					Row archiveRow = (Row) archiveIter.next();
					Row backupInfoRow = (Row) backupInfoIter.next();
					long tenantId = (Long) archiveRow.get("DOMAIN_ID");
					// Drops rows of tenants whose Azure AD configuration is disabled, so count can
					// be smaller than the number of matched rows.
					if (! TenantConfigurationServer.getAzureAdSecret(tenantId).getBoolean("IS_ENABLED")) {
						continue;
					}
					jsonObj.put("ARCHIVE_NAME", (archiveRow.get("ARCHIVE_NAME")));
					jsonObj.put("ARCHIVE_ID", (archiveRow.get("ARCHIVE_ID")));
					jsonObj.put("DOMAIN_ID", tenantId);
					jsonObj.put("DOMAIN_NAME", TenantConfigurationServer.getAzureAdSecret(tenantId).getString("TENANT_NAME"));
					jsonObj.put("FULLBACKUP_ID", (archiveRow.get("FULLBACKUP_ID")));
					jsonObj.put("ARCHIVED_SIZE", (archiveRow.get("ARCHIVED_SIZE")));
					jsonObj.put("LIVE_SIZE", (archiveRow.get("LIVE_SIZE")));
		
					JSONObject backupDateObj = getBackupDate((Long) archiveRow.get("FULLBACKUP_ID"),true);
					jsonObj.put("FROM_BACKUP_DATE",backupDateObj.get("FROM_BACKUP_DATE"));
					jsonObj.put("TO_BACKUP_DATE", backupDateObj.get("TO_BACKUP_DATE"));
					jsonObj.put("BACKUP_STATUS", (backupInfoRow.get("STATUS")));
					tableDataList.put(jsonObj);
				}
			}
		
			archiveData.put("data", tableDataList);
			// count is the number of rows returned, unlike the total that getArchiveTableData
			// reports; there is no paging here.
			archiveData.put("count", tableDataList.length());
			return archiveData;
			
		} catch (Exception ex) {
			logger.severe("Exception in AzureBackupArchive.getArchiveFilteredData() ,  Exception : "+LogWriter.getStackTrace(ex));
			// On error the result carries STATUS ERROR and no data key, because data is only put
			// after the query succeeds.
			archiveData.put("STATUS", "ERROR");
			ex.printStackTrace();
		}
		return archiveData;
	}	
	
	/**
	 * Deletes Azure archives of a particular tenant passed as argument
	 * 
	 * @param tenantId -- tenant Id 
	 */
	public static void deleteArchives(Long tenantId) {
		logger.info("Starting deleting Archives for tenant id : "+tenantId);
		try {
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
			sQuery.addSelectColumn(Column.getColumn("RMPBackupArchiveInfo", "*"));
			
			// Matches every AzureAD archive row of the tenant, whatever its status.
			Criteria criteria = (new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), tenantId, 0))
										.and(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), ArchiveConstants.ArchiveModule.AzureAD.ordinal(), 0);

			sQuery.setCriteria(criteria);
	
			DataObject dObj = CommonUtil.getPersistence().get(sQuery);
			if (!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("RMPBackupArchiveInfo");
				Long archiveRepositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("ARCHIVE_REPOSITORY_ID");
				
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					
					String fullBackupId = row.get("FULLBACKUP_ID").toString();
					String[] archiveFileName = new String[] {"azure_archive_obj_"+tenantId+"_"+fullBackupId+".zip","azure_archive_rtn_"+tenantId+"_"+fullBackupId+".zip"};
					String pathSuffix = "RMPArchiveFiles"+File.separator+"Azure_AD"+File.separator;

					// Deletes both zips and then the DB row for each archive. Live indices and
					// full backup rows are left untouched.
					BackupArchiveUtil.deleteArchiveFiles(archiveFileName, pathSuffix, archiveRepositoryId);
					
					CommonUtil.getPersistence().delete(row);
					logger.info("Archive deleted : "+"azure_archive_"+tenantId+"_"+fullBackupId +".zip");
				}
				
	            // Drops repository connections once after the loop, whereas
	            // archiveRetentionHandler drops them after each archive.
	            BackupArchiveUtil.disconnectAllRepositories();
				logger.info("Archive's in this tenant are deleted");
			} else {
				logger.info("No Archive's found in this tenant");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Exception AzureBackupArchive.deleteArchives() , Archive Deleting Failed ! , ex : "+e);
		}
	}
	
}
