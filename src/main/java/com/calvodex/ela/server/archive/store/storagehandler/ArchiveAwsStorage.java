/*
 * Stores archive zip files in an Amazon S3 bucket and brings them back. Zips built in a local
 * temporary folder are uploaded and recorded as SysArchivedFiles rows; those files can later be
 * downloaded, checked against their stored checksum or signature, handed to the archive loader,
 * checked for existence, or deleted. Uploads take the bucket and cloud account from the current
 * configuration, while the other operations take them from the
 * AWSStorageArchiveConfigurationHistory row named by the file's CONFIG_HISTORY_ID. Each operation
 * looks up the bucket's region and builds a fresh client. The static unaccessbileBuckets set is
 * shared by all instances: NoSuchBucket errors add a bucket, and later uploads, downloads or
 * existence checks remove it once their client is built.
 */
package com.calvodex.ela.server.archive.store.storagehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.model.StorageClass;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveAwsStorageDetails;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.integrity.notifier.ArchiveEmailNotifier;
import com.calvodex.ela.server.archive.load.ArchiveLoadExecutor;
import com.calvodex.ela.server.archive.load.ArchiveLoadManager;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Handler bound to one archive configuration ID. Only uploads read that configuration's live
 * storage details. Loads, deletes and checks use the history row stored with each file, so a file
 * uploaded under an earlier configuration still resolves to its own bucket and account.
 */
public class ArchiveAwsStorage extends AbstractArchiveStorageStoreHandler {
	private static final Logger LOGGER = Logger.getLogger(ArchiveAwsStorage.class.getName());
	/**
	 * Read only by uploadFile, through Container.getConfigFromID.
	 */
	private Long configID;
	/**
	 * Bucket names last seen answering NoSuchBucket. This is a static set, so every instance and
	 * getUnaccessbileBuckets see the same set.
	 */
	public static Set<String> unaccessbileBuckets = new HashSet<>();
	/**
	 * Read from the SystemConfigurations conf table once per instance and used as both the request
	 * and socket timeout, in milliseconds, for uploads and downloads; deletes and existence checks
	 * keep the proxy defaults. A missing or non-numeric value makes Integer.parseInt throw, so the
	 * constructor fails.
	 */
	private int customTimeout = Integer.parseInt((String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "ARCHIVE_AWS_ZIP_UPLOAD_TIMEOUT"));

	/**
	 * Returns the shared set itself, not a copy, so callers see later changes and can change it.
	 */
	public static Set<String> getUnaccessbileBuckets() {
		return unaccessbileBuckets;
	}

	public ArchiveAwsStorage(Long configID) {
		this.configID = configID;
	}

	/**
	 * Turns a stored path into an object key by finding the first "bucket/" and returning
	 * everything after it. For example, with bucket "logs", the path "x/logs/h1/a.gz" gives
	 * "h1/a.gz". If the bucket name does not appear, the path comes back unchanged. The bucket
	 * name is used as a regular expression as it stands, so a dot in it matches any character.
	 */
	public static String convertToS3URI(String fileName, String bucketName) {
		String regex = "(" + bucketName + ")\\/(.+)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(fileName);
		if (matcher.find()) {
			return matcher.group(2);
		}
		return fileName;
	}

	@Override
	public Long getConfigHistoryId(Long configID) {
		Long id = null;
		try {
			DataObject dataObject = ArchiveUtil.getActiveStatus("AWSStorageArchiveConfigurationHistory",
					configID, true);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("AWSStorageArchiveConfigurationHistory");
				id = (Long) row.get("ID");
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception in accessing AWSStorageArchiveConfigurationHistory table", exception);
		}
		return id;
	}

	@Override
	public String getTempLocation(String archiveZipDirectory) {
		String location = System.getProperty("server.dir") + File.separator + "archive"
				+ File.separator + "archiveZipFiles" + File.separator
				+ "tempCloudLocation";
		LOGGER.log(Level.INFO, "Zip Stored locally in TempCloudLocation : {0} Yet to be uploaded to {1}",
				new Object[] { location, archiveZipDirectory });
		return location;
	}

	@Override
	public String getCustomMessage() {
		// This is the same bundle key that addEntryToDB passes to the upload-failure notification.
		return ProductBundle.getInstance().getString("ela.settings.archive.email.uploadfailed.cloud");
	}

	@Override
	public Long getServerId(Long configHistoryId, String location) {
		Long serverId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(
					new Table("AWSStorageArchiveConfigurationHistory"));
			sql.addSelectColumn(new Column("AWSStorageArchiveConfigurationHistory", "*"));
			sql.addSelectColumn(new Column("ITSCloudAccounts", "*"));
			Criteria criteria = new Criteria(new Column("AWSStorageArchiveConfigurationHistory", "ID"),
					configHistoryId, 0);
			sql.setCriteria(criteria);
			sql.addJoin(new Join("AWSStorageArchiveConfigurationHistory",
					"ITSCloudAccounts", new String[] { "CLOUD_ACCOUNT_ID" }, new String[] { "UID" },
					2));
			DataObject dataObject = DataAccess.get(sql);
			if (!dataObject.isEmpty()) {
				Row itsRow = dataObject.getFirstRow("ITSCloudAccounts");
				String cloudServerName = (String) itsRow.get("ACCOUNT_NAME");
				// The name is lowercased before both the lookup and the get, so it matches only
				// lowercase keys in the map.
				if (ArchiveConfigurationManager.getArchiveServerStatusMap()
						.containsKey(cloudServerName.toLowerCase())) {
					serverId = (Long) ArchiveConfigurationManager.getArchiveServerStatusMap()
							.get(cloudServerName.toLowerCase());
				}
			}
		} catch (DataAccessException dataAccessException) {
			LOGGER.log(Level.SEVERE, "Exception in accessing Server table", dataAccessException);
		}
		return serverId;
	}

	@Override
	public void addEntryToDB(Long zipStartTime, Long zipEndTime, Long hostId, Long locationType, Long configId,
			boolean dummyEntryForMissingFile, String hostName, String formatName, DataObject sysArchiveDO,
			Date timeOfZip, Long status, String zipFileName, Long uncompressedSize, String archiveZipDirectory) { 
		boolean isUploaded = false;
		String localAbsolutePath = null;
		// Dummy entries for missing source files have no local zip, so no upload is tried and
		// isUploaded stays false.
		if (!dummyEntryForMissingFile) {
			localAbsolutePath = getTempLocation(archiveZipDirectory) + File.separator + zipFileName;
			isUploaded = uploadFile(localAbsolutePath, archiveZipDirectory, zipFileName);
		}
		// FILE_NAME is stored as directory plus "/" plus name; load, delete and isFileExists later
		// strip this back to the key with convertToS3URI.
		String zipAbsoluteFileName = archiveZipDirectory + "/" + zipFileName;
		// A start time of Long.MAX_VALUE is treated as a failed zip, as the else-branch log says.
		// In that case no row is built and the local file is removed instead.
		if (zipStartTime < Long.MAX_VALUE) {
			LOGGER.fine("After create zip: ");
			Row archiveRow = new Row("SysArchivedFiles");
			archiveRow.set("HOST_ID", hostId);
			archiveRow.set("FILE_NAME", zipAbsoluteFileName);
			archiveRow.set("START_TIME", zipStartTime);
			archiveRow.set("END_TIME", zipEndTime);
			// An uploaded file gets ARCHIVE_UNLOADED with FILE_STATUS 0. A failed upload gets
			// YET_TO_UPLOAD with FILE_STATUS 5, and deleteFile later removes only the local temp
			// copy for that status.
			if (isUploaded) {
				archiveRow.set("STATUS", ArchiveConstants.ARCHIVE_UNLOADED);
				archiveRow.set("FILE_STATUS", 0);
			} else {
				archiveRow.set("STATUS", ArchiveConstants.YET_TO_UPLOAD);
				archiveRow.set("FILE_STATUS", 5);
			}
			archiveRow.set("LOCATION_TYPE", locationType);
			// The history ID has to be resolved first, because getServerId finds the account
			// through that history row.
			Long uniqueId = getConfigHistoryId(configId);
			archiveRow.set("CONFIG_HISTORY_ID", uniqueId);
			Long serverId = getServerId(uniqueId, null);
			archiveRow.set("SERVER_ID", serverId);
			// This overwrites the STATUS and FILE_STATUS set above. FILE_STATUS 6 makes load skip
			// the row, and SIZE 0 with ARCHIVED_TIME equal to the zip start stands in for file
			// data.
			if (dummyEntryForMissingFile) {
				// File missing in the datasource
				archiveRow.set("STATUS", ArchiveConstants.ARCHIVE_UNLOADED);
				archiveRow.set("ARCHIVED_TIME", (new Long(zipStartTime)));
				archiveRow.set("SIZE", 0l);
				archiveRow.set("FILE_STATUS", 6);
				if (ArchiveUtil.isArchiveNotifierEnabled()) {
					ArchiveEmailNotifier.notifyMissingArchiveFiles(hostName, formatName,
							DateFormatUtil.convertTimeStampToDate(zipStartTime, DateFormatUtil.getDisplayDateformat()),
							DateFormatUtil.convertTimeStampToDate(zipEndTime, DateFormatUtil.getDisplayDateformat()));
				} else {
					LOGGER.info("Integrity is disabled for notifying missing archive files");
				}
			} else {
				// Size and checksum are read from the local temp copy, so this must run before the
				// deleteFile call below removes it.
				archiveRow.set("ARCHIVED_TIME", timeOfZip.getTime());
				archiveRow.set("SIZE", (new File(localAbsolutePath).length()));
				archiveRow.set("CHECKSUM", ArchiveUtil.getCheckSum(localAbsolutePath, "SHA256"));
				archiveRow.set("CHECKSUM_MODE", "SHA256");
				archiveRow.set("UNCOMPRESSED_SIZE", uncompressedSize);
				// When the caller passes status 3, FILE_STATUS 4 is stored. load uses the same
				// value for files that fail the checksum or signature check.
				if (status == 3) {
					archiveRow.set("FILE_STATUS", 4);
					if (ArchiveUtil.isArchiveNotifierEnabled()) {
						ArchiveEmailNotifier.notifyTamperedArchiveFile(zipFileName, 1);
					} else {
						LOGGER.info("Integrity is disabled for notifying tampered archive files");
					}
				}
			}
			// The name comes from the current millisecond, so two rows built in the same
			// millisecond get the same TABLE_NAME.
			archiveRow.set("TABLE_NAME", "ArchivedTable_" + System.currentTimeMillis());
			archiveRow.set("TYPE", formatName);

			// The local copy is kept when the upload fails, so it can be found again in the temp
			// folder. Dummy entries also reach the failure branch, because no upload was tried for
			// them.
			if (isUploaded) {
				deleteFile(localAbsolutePath);
			} else {
				if (ArchiveUtil.isArchiveNotifierEnabled()) {
					ArchiveEmailNotifier.notifyFailureZipUploads(zipAbsoluteFileName, archiveZipDirectory,
							ProductBundle.getInstance().getString("ela.settings.archive.email.uploadfailed.cloud"));
				} else {
					LOGGER.info("Integrity is disabled for notifying failure uploads");
				}
			}

			try {
				// The row is only added to the caller's DataObject here; a DataAccessException is
				// logged, and the row is then lost.
				sysArchiveDO.addRow(archiveRow);
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE, "Exception in accessing Server table", e);
			}
		} else {
			LOGGER.log(Level.INFO, "create zip failed for: {0}", zipAbsoluteFileName);
			try {
				SecurityFileUtil.deleteFile(new File(localAbsolutePath));
			} catch (Exception exception) {
				LOGGER.log(Level.INFO, "Can't delete the file : {0}", localAbsolutePath);
			}
		}
	}

	/**
	 * Adds KMS parameters and a server-side encryption header for the two KMS types. Both use the
	 * same key and differ only in the header value. Any other type leaves the request as given,
	 * with only the AES-256 metadata set by uploadFile. A null type makes the string switch throw
	 * a NullPointerException.
	 */
	public PutObjectRequest getPutObjectRequest(String encryptionType, PutObjectRequest putObjectRequest,
			String kmsKey) {
		switch (encryptionType) {
		case "AWS_KMS_Key":
			putObjectRequest.withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsKey));
			putObjectRequest.putCustomRequestHeader("x-amz-server-side-encryption", "aws:kms");
			break;

		case "AWS_DSSE_KMS_Key":
			putObjectRequest.withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsKey));
			putObjectRequest.putCustomRequestHeader("x-amz-server-side-encryption", "aws:kms:dsse");
			break;
		}
		return putObjectRequest;

	}

	@Override
	public boolean uploadFile(String relativeFilePath, String zipFileName, String fileName) {
		String bucketName = null;
		try {
			// Storage details are read from the live configuration for this instance's configID,
			// not from a history row.
			ArchiveAwsStorageDetails archiveAwsStorageDetails = (ArchiveAwsStorageDetails) Container
					.getConfigFromID(configID).getStorageDetails();
			String cloudAccountId = archiveAwsStorageDetails.getCloudAccountId().toString();
			bucketName = archiveAwsStorageDetails.getBucketName();
			String storageType = archiveAwsStorageDetails.getStorageType();

			String forwardFilePath = zipFileName + File.separator + fileName;
			forwardFilePath = forwardFilePath.replaceAll("\\\\", "/");
			forwardFilePath = convertToS3URI(forwardFilePath, bucketName);

			AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
			AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
			// Proxy settings are extended with the configured timeout so that large zip uploads
			// are not cut off by the default limits.
			ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings()
					.withRequestTimeout(customTimeout).withSocketTimeout(customTimeout);

			// The bucket's region is looked up first, because the client must target the region
			// that holds the bucket.
			String region = AWSAccountsUtil.getBucketLocation(bucketName, awsCredentialsManager.isGovCloud(),
					awsCredentialsManager.isChinaCloud(), awsCredentials, clientConfiguration);
			AmazonS3ClientBuilder awsS3clientBuilder = AmazonS3ClientBuilder.standard().withRegion(region)
					.withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

			if (clientConfiguration != null) {
				awsS3clientBuilder.withClientConfiguration(clientConfiguration);
			}

			AmazonS3 s3client = awsS3clientBuilder.build();

			// The mark is cleared once a client is built, before the upload is tried; a
			// NoSuchBucket answer during putObject adds it back.
			if (unaccessbileBuckets.contains(bucketName)) {
				unaccessbileBuckets.remove(bucketName);
			}
			LOGGER.log(Level.INFO, "Uploading to S3 initiated for the file {0} ", relativeFilePath);

			ObjectMetadata metadata = new ObjectMetadata();
			// StorageClass.valueOf throws IllegalArgumentException unless storageType is exactly
			// an enum constant name; the generic catch then makes the upload return false.
			metadata.setHeader("x-amz-storage-class", StorageClass.valueOf(storageType));
			// AES-256 is the default encryption; getPutObjectRequest adds KMS settings on top for
			// the KMS types.
			metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
			metadata.setContentType("application/x-gzip");
			File file = new File(relativeFilePath);
			long befVal = file.length();
			// Giving the length up front lets the SDK stream the file instead of buffering the
			// whole stream in memory.
			metadata.setContentLength(befVal);
			InputStream stream = new FileInputStream(file);
			PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, forwardFilePath, stream, metadata);

			putObjectRequest = getPutObjectRequest(archiveAwsStorageDetails.getEncryptionType(), putObjectRequest,
					archiveAwsStorageDetails.getKmsKey());

			s3client.putObject(putObjectRequest);
			LOGGER.log(Level.INFO, "Uploading to S3 successfully completed for the file {0}", forwardFilePath);
			return true;
		} catch (AmazonS3Exception amazonS3Exception) {
			// A missing bucket is marked and, if the notifier is enabled, reported by email. Other
			// S3 errors only log or fall through to return false.
			if (amazonS3Exception.getErrorCode().equals("NoSuchBucket")) {
				unaccessbileBuckets.add(bucketName);
				if (ArchiveUtil.isArchiveNotifierEnabled()) {
					ArchiveEmailNotifier.notifyDeletedBucket(bucketName);
				}
			}
			if (amazonS3Exception.getErrorCode()
					.equals("InvalidAccessKeyId")) {
				LOGGER.log(Level.SEVERE, "The Access Key you provided doesn't have sufficient permissions");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in uploading file to cloud ", e);
		}
		return false;
	}

	/**
	 * Returns the absolute path of server.dir/archive/tempLoadFiles/loadS3Archives and creates it
	 * if needed. If mkdirs fails, the failure is logged and the path is still returned, so the
	 * download that follows fails when it opens its output file.
	 */
	private String getLoadLocation() {
		String location = null;
		File file;
		try {
			boolean ioException = false;
			location = System.getProperty("server.dir") + File.separator + "archive"
					+ File.separator + "tempLoadFiles" + File.separator
					+ "loadS3Archives";
			file = new File(location);
			location = file.getAbsolutePath();
			if (!file.exists()) {
				LOGGER.log(Level.INFO, "Making archive directory: {0}", location);
				if (!file.mkdirs()) {
					LOGGER.log(Level.INFO, "Can't create archive directory: {0}", location);
					ioException = true;
					throw new IOException();
				}
			}
		} catch (IOException exception) {
			LOGGER.log(Level.SEVERE, "Exception in creating directories", exception);
		}
		return location;
	}

	/**
	 * Downloads the object for one archived row into the load folder and returns true only when it
	 * is fully written. On failure it records the cause on the row: FILE_STATUS 5 plus
	 * notFoundFilesList for a missing key or bucket, and FILE_STATUS 9 plus connectivityFailedList
	 * for non-service errors. Other service errors, or a missing history row, return false without
	 * touching FILE_STATUS.
	 */
	private boolean loadFromS3Bucket(Row sysArchivedRow, List<String> notFoundFilesList,
			List<String> connectivityFailedList) {
		try {
			Long configHistoryId = (Long) sysArchivedRow.get("CONFIG_HISTORY_ID");
			DataObject dataObject = ArchiveUtil.getDOForTableWithRespectToID(
					"AWSStorageArchiveConfigurationHistory", "ID", configHistoryId);
			String cloudAccountId = null;
			String bucketName = null;
			if (dataObject.isEmpty()) {
				return false;
			}

			Row row = dataObject.getFirstRow("AWSStorageArchiveConfigurationHistory");
			cloudAccountId = row.get("CLOUD_ACCOUNT_ID").toString();
			bucketName = (String) row.get("BUCKET_NAME");

			String s3FilePath = (String) sysArchivedRow.get("FILE_NAME");
			s3FilePath = s3FilePath.replaceAll("\\\\", "/");
			String fileName = s3FilePath;
			// The local file takes only the last path segment; load builds the same local path
			// from the same FILE_NAME to find the download.
			String rawFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
			String key = convertToS3URI(s3FilePath, bucketName);

			OutputStream fileOut = null;
			S3Object fullObject = null, objectPortion = null, headerOverrideObject = null;
			try {
				AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
				AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();

				ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings()
						.withRequestTimeout(customTimeout).withSocketTimeout(customTimeout);

				String region = AWSAccountsUtil.getBucketLocation(bucketName, awsCredentialsManager.isGovCloud(),
						awsCredentialsManager.isChinaCloud(), awsCredentials, clientConfiguration);

				AmazonS3ClientBuilder awsS3clientBuilder = AmazonS3ClientBuilder.standard().withRegion(region)
						.withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

				if (clientConfiguration != null) {
					awsS3clientBuilder.withClientConfiguration(clientConfiguration);
				}

				AmazonS3 s3Client = awsS3clientBuilder.build();

				if (unaccessbileBuckets.contains(bucketName)) {
					unaccessbileBuckets.remove(bucketName);
				}

				LOGGER.log(Level.INFO, "Downloading from S3 successfully started for the file {0} ", s3FilePath);

				fullObject = s3Client.getObject(new GetObjectRequest(bucketName, key));

				byte[] buffer = new byte[8192];
				int bytesRead;
				// Downloads go to one shared folder, and FileOutputStream truncates any existing
				// file of the same name.
				String destination = getLoadLocation() + File.separator + rawFileName;
				fileOut = new FileOutputStream(destination);

				InputStream objectContent = fullObject.getObjectContent();
				// Copies the object stream to disk in 8 KB chunks until read returns -1.
				while ((bytesRead = objectContent.read(buffer)) != -1) {
					fileOut.write(buffer, 0, bytesRead);
				}

				fullObject.getObjectContent().close();

				LOGGER.log(Level.INFO, "Downloading from S3 successfully completed for the file {0} ", s3FilePath);
				return true;
			} catch (AmazonServiceException e) {
				String errorCode = e.getErrorCode();
				if (errorCode.equals("NoSuchKey")) {
					LOGGER.log(Level.INFO, "{0} file doesn't exist in your bucket", rawFileName);
					sysArchivedRow.set("FILE_STATUS", 5);
					notFoundFilesList.add(s3FilePath);
					return false;
				} else if (errorCode.equals("NoSuchBucket")) {
					unaccessbileBuckets.add(bucketName);
					sysArchivedRow.set("FILE_STATUS", 5);
					notFoundFilesList.add(s3FilePath);
					if (ArchiveUtil.isArchiveNotifierEnabled()) {
						ArchiveEmailNotifier.notifyDeletedBucket(bucketName);
					} else {
						LOGGER.info("Integrity is disabled for notifying failed loading files");
					}
				}
				if (errorCode.equals("InvalidAccessKeyId")) {
					LOGGER.log(Level.SEVERE, "The Access Key you provided doesn't have sufficient permissions");
				}
				LOGGER.log(Level.SEVERE, "AmazonServiceException", e);
				return false;
			} catch (Exception e) {
				sysArchivedRow.set("FILE_STATUS", 9);
				connectivityFailedList.add(s3FilePath);
				if (ArchiveUtil.isArchiveNotifierEnabled()) {
					ArchiveEmailNotifier.notifyInternetDisconnection(s3FilePath);
				} else {
					LOGGER.info("Integrity is disabled for notifying failed loading files");
				}
				LOGGER.log(Level.SEVERE, "Exception in loading S3 files", e);
				return false;
			} finally {
				if (fileOut != null) {
					fileOut.close();
				}
				if (fullObject != null) {
					fullObject.close();
				}
				if (objectPortion != null) {
					objectPortion.close();
				}
				if (headerOverrideObject != null) {
					headerOverrideObject.close();
				}
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception in loading S3 files", exception);
		}
		return false;
	}

	@Override
	public void load(DataObject archiveDO, Row archiveRow, Boolean isRebuildIndex, List<String> tamperedFilesList,
			List<String> notFoundFilesList, List<String> accessDeniedList, List<String> connectivityFailedList) {
		try {
			// Admin servers load into the database; other servers load into the index. The same
			// choice is used for the duplicate check and LOAD_TYPE below.
			Long archiveLoadType = ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX;
			if (ServerDetailsBean.getInstance().isAdminServer()) {
				archiveLoadType = ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE;
			}

			String filename = (String) archiveRow.get("FILE_NAME");
			filename = filename.replaceAll("\\\\", "/");
			String tempFileName = filename.substring(filename.lastIndexOf("/") + 1);
			// This must equal the destination that loadFromS3Bucket writes to, which is the load
			// folder plus the last path segment.
			String filePath = new File(getLoadLocation() + File.separator + tempFileName).getAbsolutePath();
			Long af_id = (Long) archiveRow.get("AFID");
			Long hostid = (Long) archiveRow.get("HOST_ID");
			Long status = (Long) archiveRow.get("STATUS");
			Integer fileStatus = (Integer) archiveRow.get("FILE_STATUS");
			Long archived_time = (Long) archiveRow.get("ARCHIVED_TIME");
			Long startTime = (Long) archiveRow.get("START_TIME");
			Long endTime = (Long) archiveRow.get("END_TIME");
			String checkSum = (String) archiveRow.get("CHECKSUM");
			String checkSumMode = (String) archiveRow.get("CHECKSUM_MODE");
			String archiveType = (String) archiveRow.get("TYPE");

			// A row left at 9 by an earlier connectivity failure is reset before the retry. The
			// local fileStatus still holds 9, so such a file skips the integrity branch below.
			if (fileStatus == 9) {
				archiveRow.set("FILE_STATUS", 0);
			}

			// FILE_STATUS 6 rows are the dummy entries for missing source files; they have nothing
			// to download.
			if (fileStatus == 6) {
				return;
			}

			// Skips rows with STATUS 2, rows whose AFID already has a load started for this load
			// type, and rows with STATUS 0 on an admin server.
			if (status == 2L
					|| ArchiveLoadExecutor.loadingStartedOrNot(af_id, archiveLoadType) || (status == 0L
					&& ServerDetailsBean.getInstance().isAdminServer())) {
				return;
			}

			// When ArchiveUtil.getArchiveStatus gives 3 on a non-admin server outside an index
			// rebuild, the row is only set to STATUS 0 and saved, with no download.
			if ((ArchiveUtil.getArchiveStatus(startTime, endTime, archived_time)) == 3
					&& !ServerDetailsBean.getInstance().isAdminServer() && !isRebuildIndex) {
				archiveRow.set("STATUS", 0);
				archiveDO.updateRow(archiveRow);
				return;
			}

			// Besides the boolean, this may already have set FILE_STATUS on archiveRow and added
			// the file to notFoundFilesList or connectivityFailedList.
			boolean isLoaded = loadFromS3Bucket(archiveRow, notFoundFilesList, connectivityFailedList);

			if (isLoaded) {
				Hashtable hash = new Hashtable();
				File file = new File(filePath);

				if (file.exists()) {
					// A file at 7 is moved to 4 without a checksum check.
					if (fileStatus == 7) {
						archiveRow.set("FILE_STATUS", 4);
					}
					// Files at 0 or 5 are set to 0 and then verified. Rows without a stored
					// checksum fall back to signature verification, and rows with one are rehashed
					// with their CHECKSUM_MODE. A mismatch adds the file to the tampered list and
					// sets 4, but loading still goes ahead.
					if (fileStatus == 0 || fileStatus == 5) {
						archiveRow.set("FILE_STATUS", 0);

						// Check integrity for the gz file
						if (checkSum == null) {
							// No checksum stored: fall back to signature verification
							int signStatus = ArchiveUtil.verifySignature(file, archived_time, fileStatus);
							if (signStatus > 0) {
								tamperedFilesList.add(file.getName());
								archiveRow.set("FILE_STATUS", 4);
							}
						} else if(!checkSum.equals(ArchiveUtil.getCheckSum(filePath, checkSumMode))) { 
							tamperedFilesList.add(file.getName());
							archiveRow.set("FILE_STATUS", 4);
						} 
					}

					hash.put("REF_ID", af_id);
					hash.put("HOST_ID", hostid);
					hash.put("FILE_NAME", filePath);

					DeviceCategory logSource = DeviceCache.getInstance().getDeviceProperties(hostid)
							.getDeviceCategory();

					// Rows typed "ARCHIVE" get a format from the device category: win_archive for
					// WINDOWS, ibm_as400 for AS400, and sys_archive for anything else. Other types
					// pass their TYPE through unchanged.
					if ("ARCHIVE".equalsIgnoreCase(archiveType)) {
						hash.put("FORMAT_TYPE", "sys_archive");
						if (DeviceCategory.WINDOWS.equals(logSource)) {
							hash.put("FORMAT_TYPE", "win_archive");
						} else if (DeviceCategory.AS400.equals(logSource)) {
							hash.put("FORMAT_TYPE", "ibm_as400");
						}
					} else {
						hash.put("FORMAT_TYPE", archiveType);
					}

					if (ServerDetailsBean.getInstance().isAdminServer()) {
						hash.put("LOAD_TYPE", ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE);
					} else {
						hash.put("LOAD_TYPE", ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX);
					}
					// A loader failure is logged and passed to handleLoadArchiveError, and the row
					// is still saved afterwards.
					try {
						ArchiveLoadManager.get_instance().loadArchive(hash, isRebuildIndex, startTime, endTime);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception in loading", e);
						handleLoadArchiveError(archiveRow);
					}
					archiveDO.updateRow(archiveRow);
				} else {
					archiveRow.set("FILE_STATUS", 5);
					if (fileStatus == 7) {
						archiveRow.set("FILE_STATUS", 7);
					}
					archiveRow.set("STATUS", 0);
					if (ServerDetailsBean.getInstance().isAdminServer()) {
						archiveRow.set("STATUS", 10);
					}

					archiveDO.updateRow(archiveRow);
					notFoundFilesList.add(filename);
				}
			} else {
				// A failed download saves STATUS 0, together with any FILE_STATUS that
				// loadFromS3Bucket set on the row.
				LOGGER.log(Level.INFO, "loadTempArchives Failed FileName: {0}", filename);
				archiveRow.set("STATUS", 0);
				archiveDO.updateRow(archiveRow);
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception in accessing the file: ", e);
		}
	}

	@Override
	public void delete(String s3FilePath, List<Row> deleteRowList, List<Row> deleteFailedRowList,
			List<String> deletedFileList, Row archiveRow) {
		if (deleteFile(s3FilePath, archiveRow)) {
			deleteRowList.add(archiveRow);
			deletedFileList.add(s3FilePath);
		} else {
			deleteFailedRowList.add(archiveRow);
		}
	}

	@Override
	public boolean deleteFile(String s3FilePath, Row sysArchivedRow) {
		boolean isDeleted = false;
		try {
			Long configHistoryId = (Long) sysArchivedRow.get("CONFIG_HISTORY_ID");
			Long status = (Long) sysArchivedRow.get("STATUS");
			if (status.equals(ArchiveConstants.YET_TO_UPLOAD)) {
				String filename = s3FilePath.substring(s3FilePath.lastIndexOf("/") + 1);
				// getTempLocation ignores its argument, so this is always the fixed
				// tempCloudLocation folder plus the last path segment.
				File deleteFile = new File(getTempLocation(s3FilePath) + File.separator + filename);
				if ((deleteFile.exists()) && (deleteFile.exists()) && (!deleteFile.delete())) {
					return false;
				} else {
					isDeleted = true;
					return true;
				}
			}
			DataObject dataObject = ArchiveUtil.getDOForTableWithRespectToID(
					"AWSStorageArchiveConfigurationHistory", "ID", configHistoryId);
			// With no history row, isDeleted stays false, and the finally block logs the failure.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("AWSStorageArchiveConfigurationHistory");
				String cloudAccountId = row.get("CLOUD_ACCOUNT_ID").toString();
				String bucketName = (String) row.get("BUCKET_NAME");
				s3FilePath = s3FilePath.replaceAll("\\\\", "/");
				String key = convertToS3URI(s3FilePath, bucketName);;

				AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
				AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
				// Deletes use the proxy settings without the custom upload timeout.
				ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();
				String region = AWSAccountsUtil.getBucketLocation(bucketName, awsCredentialsManager.isGovCloud(),
						awsCredentialsManager.isChinaCloud(), awsCredentials, clientConfiguration);

				AmazonS3ClientBuilder awsS3clientBuilder = AmazonS3ClientBuilder.standard().withRegion(region)
						.withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

				if (clientConfiguration != null) {
					awsS3clientBuilder.withClientConfiguration(clientConfiguration);
				}
				AmazonS3 s3Client = awsS3clientBuilder.build();
				// A key that is not there is logged as a warning but still reported as deleted, so
				// the caller drops its row.
				if (s3Client.doesObjectExist(bucketName, key)) {
					s3Client.deleteObject(new DeleteObjectRequest(bucketName, key));
					isDeleted = true;
					LOGGER.info("Archive Deleted Successfully : " + s3FilePath);
				} else {
					LOGGER.log(Level.WARNING, "{0} Key doesn't exist", key);
					isDeleted = true;
				}
			}
		} catch (AmazonServiceException e) {
			if (e.getErrorCode().equals("InvalidAccessKeyId")) {
				LOGGER.log(Level.SEVERE, "The Access Key you provided doesn't have sufficient permissions");
			}
			LOGGER.log(Level.SEVERE, "AmazonServiceException", e);
		} catch (SdkClientException e) {
			LOGGER.log(Level.SEVERE, "SdkClientException", e);
		} catch (DataAccessException dataAccessException) {
			LOGGER.log(Level.SEVERE, "Exception in deleting the file ", dataAccessException);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in deleting file", e);
		} finally {
			if (!isDeleted) {
				LOGGER.severe("Archive File not Deleted for : " + s3FilePath);
			}
		}
		return isDeleted;
	}

	/**
	 * Checks whether the archived row's object exists in S3. It returns false on any failure, and
	 * on an SdkClientException it also sets CONNECTIVITY_FAILED in the caller's jsonObject, so
	 * callers can tell an unreachable service from a missing file. The dataObject must already
	 * hold the history row related to sysArchivedRow.
	 */
	public static boolean isFileExists(DataObject dataObject, Row sysArchivedRow, JSONObject jsonObject) {
		String bucketName = null;
		try {
			String s3FilePath = (String) sysArchivedRow.get("FILE_NAME");
			Row awsRow = dataObject.getRow("AWSStorageArchiveConfigurationHistory", sysArchivedRow);
			String cloudAccountId = awsRow.get("CLOUD_ACCOUNT_ID").toString();
			bucketName = (String) awsRow.get("BUCKET_NAME");
			s3FilePath = s3FilePath.replaceAll("\\\\", "/");
			String key = ArchiveAwsStorage.convertToS3URI(s3FilePath, bucketName);
			AmazonS3 amazonS3 = getS3Client(cloudAccountId, bucketName);
			// The mark is cleared after the client is built and before the existence call, which
			// can add it back on NoSuchBucket.
			if (unaccessbileBuckets.contains(bucketName)) {
				unaccessbileBuckets.remove(bucketName);
			}
			if (amazonS3 == null) {
				return false;
			}
			return amazonS3.doesObjectExist(bucketName, key);
		} catch (AmazonS3Exception amazonS3Exception) {
			if (amazonS3Exception.getErrorCode().equals("NoSuchBucket")) {
				unaccessbileBuckets.add(bucketName);
				if (ArchiveUtil.isArchiveNotifierEnabled()) {
					ArchiveEmailNotifier.notifyDeletedBucket(bucketName);
				}
			}
			if (amazonS3Exception.getErrorCode()
					.equals("InvalidAccessKeyId")) {
				LOGGER.log(Level.SEVERE, "The Access Key you provided doesn't have sufficient permissions");
			}
			return false;
		} catch (DataAccessException dataAccessException) {
			LOGGER.log(Level.SEVERE, "Exception while accessing the data", dataAccessException);
		} catch (SdkClientException sdkClientException) {
			// Only client-side SDK failures, such as network errors, set this flag; service errors
			// return false without it.
			jsonObject.put("CONNECTIVITY_FAILED", true);
			LOGGER.log(Level.SEVERE, "SdkClientException", sdkClientException);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while checking file exist", exception);
		}
		return false;
	}

	/**
	 * Builds a client in the bucket's region with the account's static credentials and the default
	 * proxy settings. Any failure while reading credentials or looking up the region is thrown to
	 * the caller.
	 */
	public static AmazonS3 getS3Client(String cloudAccountId, String bucketName) throws Exception {
		AmazonS3ClientBuilder awsS3clientBuilder = null;
		AmazonS3 amazonS3 = null;
		AWSCredentialsManager awsCredentialsManager = new AWSCredentialsManager(cloudAccountId);
		AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();

		ClientConfiguration clientConfiguration = new AWSProxySetup().awsProxySettings();

		String region = AWSAccountsUtil.getBucketLocation(bucketName, awsCredentialsManager.isGovCloud(),
				awsCredentialsManager.isChinaCloud(), awsCredentials, clientConfiguration);

		awsS3clientBuilder = AmazonS3ClientBuilder.standard().withRegion(region)
				.withCredentials(new AWSStaticCredentialsProvider(awsCredentials));

		if (clientConfiguration != null) {
			awsS3clientBuilder.withClientConfiguration(clientConfiguration);
		}

		amazonS3 = awsS3clientBuilder.build();
		return amazonS3;

	}

	@Override
	public void checkFileIntegrityStatus(DataObject sysArchDO, Row sysArchivedRow, List<String> notFoundArchiveList,
			List<String> tamperedFileNameList, List<String> accessDeniedList) {
		String fileName = (String) sysArchivedRow.get("FILE_NAME");
		int fileStatus = (int) sysArchivedRow.get("FILE_STATUS");
		JSONObject jsonObject = new JSONObject();
		boolean isFileExists = isFileExists(sysArchDO, sysArchivedRow, jsonObject);
		if (!isFileExists) {
			if (jsonObject.has("CONNECTIVITY_FAILED") && fileStatus != 5) {
				sysArchivedRow.set("FILE_STATUS", 9);
			} else {
				sysArchivedRow.set("FILE_STATUS", 5);
				notFoundArchiveList.add(fileName);
			}
		} else {
			if (fileStatus == 5 || fileStatus == 7
					|| fileStatus == 9) {
				sysArchivedRow.set("FILE_STATUS", 0);
			}
		}

	}

	@Override
	public void changeStatusOfArchives(DataObject sysArchiveDO, Row row, JSONObject jsonObject) {
		int verifiedcount = 0, deletedcount = 0;
		try {
			String s3FilePath = (String) row.get("FILE_NAME");
			int fileStatus = (int) row.get("FILE_STATUS");
			JSONObject connectionCheck = new JSONObject();
			if (!isFileExists(sysArchiveDO, row, connectionCheck)) {
				deletedcount = deletedcount + 1;
				row.set("FILE_STATUS", 5);
				sysArchiveDO.updateRow(row);
				LOGGER.log(Level.INFO, "File Not Found : {0}", s3FilePath);
			} else {
				if (fileStatus == 5 || fileStatus == 7
						|| fileStatus == 9) {
					LOGGER.log(Level.INFO, "File found - status changed to verified : {0}", s3FilePath);
					verifiedcount = verifiedcount + 1;
					row.set("FILE_STATUS", 0);
					sysArchiveDO.updateRow(row);
				} else {
					// A found file at another status is set to 9 only when the caller's jsonObject
					// already carries CONNECTIVITY_FAILED.
					if (jsonObject.has("CONNECTIVITY_FAILED")
							&& fileStatus != 5) {
						row.set("FILE_STATUS", 9);
						sysArchiveDO.updateRow(row);
					}
				}
			}
			// Both keys must already hold ints in jsonObject; otherwise getInt throws a
			// JSONException, which this method does not catch.
			jsonObject.put("verified", (jsonObject.getInt("verified") + verifiedcount));
			jsonObject.put("deleted", (jsonObject.getInt("deleted") + deletedcount));
		} catch (DataAccessException dataAccessException) {
			LOGGER.log(Level.SEVERE, "Exception while accessing the data", dataAccessException);
		}
	}

}
