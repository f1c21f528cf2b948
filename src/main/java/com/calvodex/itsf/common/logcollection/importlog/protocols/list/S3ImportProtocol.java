/*
 * Reads a log file from an Amazon S3 bucket using the AWS SDK v1 client. s3login builds the client
 * from an Oauth2Credentials key pair and the bucket region held in the S3ProtocolExtendedInfo,
 * which getExtendedInfo creates from request parameters. checkFileExistence normalizes the key and
 * tests for the object, and downloadFile runs that check itself before reading metadata, refusing
 * zip content and opening the object stream at the already-read offset. listFiles lists one level
 * under a prefix, returning objects as files and common prefixes as directories. S3 error codes
 * are mapped to specific BaseStatusCode values, and close aborts and closes the object and its
 * stream.
 */
package com.calvodex.itsf.common.logcollection.importlog.protocols.list;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileNameBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.filter.DynamicFileNameFilter;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.BaseProtocolHandler;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.logcollection.importlog.protocols.list.extendedinfo.ProtocolExtendedInfo;
import com.calvodex.itsf.common.logcollection.importlog.protocols.list.extendedinfo.S3ProtocolExtendedInfo;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class S3ImportProtocol extends BaseProtocolHandler
{
	private static final Logger LOGGER = Logger.getLogger(S3ImportProtocol.class.getName());
	private InputStream inputStream=null;
	private long fileSize = 0;
	/**
	 * Built anew by s3login before each check or listing, so it is null until one of them has run.
	 */
	private AmazonS3 s3Client ;
	/**
	 * Kept so close can abort the object's content stream.
	 */
	private S3Object s3Object = null;

	public S3ImportProtocol(String filePath,ImportProtocolBean importProtocolBean,DefaultImportLogProperties logProperties){

		super(filePath, importProtocolBean,logProperties);		
	}

	public void s3login() throws BaseStatusCode
	{
		try 
		{
			// The credential and extended info must be Oauth2Credentials and
			// S3ProtocolExtendedInfo; a different type fails these casts with an uncaught
			// ClassCastException.
			Oauth2Credentials credentials = (Oauth2Credentials) importProtocolBean.getCredential();
			S3ProtocolExtendedInfo extendedInfo = (S3ProtocolExtendedInfo) importProtocolBean.getExtendedInfo();
			s3Client = AWSAccountsUtil.getAWSClient(credentials.getClientKey(), credentials.getSecretKey(), extendedInfo.getBucketRegion());
		} 
		catch (AmazonS3Exception e) 
		{
			LOGGER.log(Level.SEVERE, "S3 client setup Exception ",e);
			throw BaseStatusCode.getBaseStatusCode(1030008);
		}
	}
	@Override
	public boolean checkFileExistence() throws BaseStatusCode {
		try 
		{				
			s3login() ;
			// S3 keys use forward slashes, so "logs\app.log" is looked up as "logs/app.log"; no
			// leading slash is added, because keys are relative to the bucket.
			filePath=filePath.replace('\\', '/');
			S3ProtocolExtendedInfo extendedInfo = (S3ProtocolExtendedInfo) importProtocolBean.getExtendedInfo();
			isFileExists =  s3Client.doesObjectExist(extendedInfo.getBucketName(), filePath);
		}

		catch (AmazonS3Exception e) 
		{
			// Mismatched signatures get their own status code; AccessDenied and InvalidAccessKeyId
			// share 7426, and any other S3 error is logged and reported as 1030008.
			if(e.getErrorCode().equals("SignatureDoesNotMatch")) //No I18N
			{
				throw BaseStatusCode.getBaseStatusCode(Long.valueOf(7175));
			}
			else if(e.getErrorCode().equals("AccessDenied")||e.getErrorCode().equals("InvalidAccessKeyId")) //No I18N
			{
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			LOGGER.log(Level.SEVERE, "S3 FileCheckException ",e);
			throw BaseStatusCode.getBaseStatusCode(1030008);
		}
		return isFileExists;
	}

	@Override
	public InputStream downloadFile(String location) throws IOException,BaseStatusCode {
		// Calling checkFileExistence here logs in again and refreshes isFileExists, so callers
		// need not call it first; a missing object returns null.
		if(checkFileExistence())
		{
			S3ProtocolExtendedInfo extendedInfo = (S3ProtocolExtendedInfo) importProtocolBean.getExtendedInfo();
			ObjectMetadata s3ObjectMetaData = s3Client.getObjectMetadata(new GetObjectMetadataRequest(extendedInfo.getBucketName(), filePath)); 
		   	this.fileSize=s3ObjectMetaData.getContentLength();
		   	// Objects whose content type is "application/zip" are refused. The message is built
		   	// from the I18N bundle entry for the status code, with the content type filled in, and
		   	// it falls back to the code's raw display text if that lookup fails.
		   	if(s3ObjectMetaData.getContentType().equals("application/zip")) {
		   		BaseStatusCode bse = BaseStatusCode.getBaseStatusCode(Long.valueOf(1200010L));
		   		String statusMessage=bse.getDisplayText();
		   		try {
		   			 statusMessage = MessageFormat.format(I18N.getInstance().getBundle().getString(bse.getDisplayText()), "application/zip");
		   		}catch(Exception ex) {
		   			LOGGER.log(Level.SEVERE, "Unable to get value for status message ",ex);
		   		}
		   		throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200010L),statusMessage);
		   	}
			 s3Object = s3Client.getObject(new GetObjectRequest(extendedInfo.getBucketName(), filePath)); 
			inputStream = s3Object.getObjectContent();
			// Skips the bytes read in an earlier run, so for example an already-read size of 500
			// starts the stream at byte 500.
			if(logProperties.getAlreadyReadSize()!=null && logProperties.getAlreadyReadSize()!=0){
				inputStream.skip(logProperties.getAlreadyReadSize());
				}
			if (isFileExists&&inputStream!=null) 
			{
				return inputStream;
			}
		}
		return null;
	}

	@Override
	public long getFileSize() {

		return this.fileSize;
	}

	/**
	 * Turns a listed key into a name relative to the listed folder: with location "logs/app/",
	 * "logs/app/a.log" becomes "a.log" and "logs/app/sub/" becomes "sub". A key equal to the
	 * folder itself becomes empty and is returned as null so callers can skip it.
	 */
	public String removeLocationPrefix(String file, String location)
	{
		if(location==null)
		{
			return file;
		}
		file = file.replace(location, "");//No I18N
		file = file.endsWith("/") ? file.substring(0, file.length()-1) : file;
		if(file.length() == 0)
		{
			return null;
		}
		return file;
	}
	@Override
	public  ArrayList<ImportFileNameBean> listFiles(String location, JSONObject returnObject, DynamicFileNameFilter dynamicFileNameFilter) throws Exception
	{
		s3login();
		ArrayList<ImportFileNameBean> fileList = new ArrayList<>();
		try
		{
			// A non-empty location gets a trailing separator before backslashes are converted, so
			// "logs\app" becomes "logs/app/"; an empty location lists the bucket root.
			if(location.length() > 0)
			{
				if(!location.endsWith("\\") && !location.endsWith("/"))//No I18N
				{
					location += "/";//No I18N
				}
				location = location.replace("\\", "/");//No I18N
			}

			S3ProtocolExtendedInfo extendedInfo = (S3ProtocolExtendedInfo) importProtocolBean.getExtendedInfo();
			// With "/" as delimiter S3 returns only the direct children of the prefix: objects
			// appear as summaries and deeper paths are collapsed into common prefixes.
			ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(extendedInfo.getBucketName()).withPrefix(location).withDelimiter("/");//No I18N
			// A single listObjectsV2 call is made and no continuation token is followed, so only
			// the first page of results is used.
			ListObjectsV2Result listing = s3Client.listObjectsV2(req);
			//Added files to the list
			for(S3ObjectSummary obj : listing.getObjectSummaries())
			{
				String fileName = obj.getKey();
				fileName = removeLocationPrefix(fileName, location);
				if(fileName != null && (dynamicFileNameFilter == null || dynamicFileNameFilter.accept(fileName))) {
					ImportFileNameBean importFileNameBean = new ImportFileNameBean(fileName, location, false);//No I18N
					importFileNameBean.setFileSize(obj.getSize());
					if(dynamicFileNameFilter!=null) {
						importFileNameBean.setPatternHandler(dynamicFileNameFilter.getPatternHandler());
						importFileNameBean.setDynamicPattern(dynamicFileNameFilter.getDynamicPattern());
					}
					fileList.add(importFileNameBean);
				}
			}
			//Added sub directories to the list
			for(String dirName : listing.getCommonPrefixes())
			{
				// Directories are not passed through dynamicFileNameFilter and get no size or
				// pattern details, unlike files.
				dirName = removeLocationPrefix(dirName, location);
				if(dirName != null)
				{
					fileList.add(new ImportFileNameBean(dirName, location, true));//No I18N
				}
			}
			// URL is the normalized prefix, ending in "/" unless it is empty for the bucket root.
			returnObject.put("URL", location);
		}
		catch (AmazonS3Exception e) 
		{
			// Here only AccessDenied maps to 7426; InvalidAccessKeyId falls through to the logged
			// 1030008 code.
			if(e.getErrorCode().equals("SignatureDoesNotMatch")) //No I18N
			{
				throw BaseStatusCode.getBaseStatusCode(Long.valueOf(7175));
			}
			else if(e.getErrorCode().equals("AccessDenied")) //No I18N
			{
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			LOGGER.log(Level.SEVERE, "Exception occurred", e); //No I18N
			throw BaseStatusCode.getBaseStatusCode(1030008);
		}
		//Sorting the file list
		Collections.sort(fileList);
		return fileList;
	}
	@Override
	public ProtocolExtendedInfo getExtendedInfo(JSONObject params, BaseCredential credential) throws JSONException,BaseStatusCode
	{
		S3ProtocolExtendedInfo extendedInfo = new S3ProtocolExtendedInfo();
		// Both values come from COMMON_PARAMS.CREDENTIAL_JSON; BUCKET_REGION is optional, while a
		// missing BUCKET_NAME makes getString throw JSONException.
		String bucketRegion = params.getJSONObject("COMMON_PARAMS").getJSONObject("CREDENTIAL_JSON").optString("BUCKET_REGION", null);//No I18N
		String bucketName = params.getJSONObject("COMMON_PARAMS").getJSONObject("CREDENTIAL_JSON").getString("BUCKET_NAME");//No I18N

		// get bucket region
		if(StringUtil.isNullOrEmpty(bucketRegion))
		{
			// With no region given, it is looked up from the bucket name using the configured AWS
			// proxy settings and the credential's key pair, which must be Oauth2Credentials.
			AWSProxySetup proxyObj = new AWSProxySetup() ;
			ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();
			Oauth2Credentials oauth2Credentials = (Oauth2Credentials) credential;
			AWSCredentials awsCredentials = new BasicAWSCredentials( oauth2Credentials.getClientKey(),  oauth2Credentials.getSecretKey());

			bucketRegion = AWSAccountsUtil.getBucketLocation(bucketName, false, false, awsCredentials, clientConfiguration);
		}

		extendedInfo.setBucketName(bucketName);
		extendedInfo.setBucketRegion(bucketRegion);
		return extendedInfo;
	}

	@Override
	public void close() throws BaseStatusCode, IOException {
		if(s3Object!=null) {
			// Aborting drops the unread rest of the object instead of reading it to the end, so
			// the connection is not drained before the object is closed.
			s3Object.getObjectContent().abort();
			s3Object.close();
		}
		if(inputStream!=null)
		{
			inputStream.close();
		}
	}
}
