/*
 * Base class for reading log files from a remote source over a specific protocol. Each subclass
 * logs in using the device, credential and extended info in importProtocolBean, and is driven in
 * order: checkFileExistence, then downloadFile, then getFileSize, and finally close.
 * checkFileExistence sets isFileExists and the size, and the shown subclasses hand out a download
 * stream only once it is true. logProperties supplies the offset already read, so a download can
 * resume from that point. The three-argument listFiles does the protocol work, and the
 * two-argument form turns its result into JSON.
 */
package com.calvodex.itsf.common.logcollection.importlog.protocols;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileNameBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.filter.DynamicFileNameFilter;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.list.extendedinfo.ProtocolExtendedInfo;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportProtocolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProtocolHandler
{
	
	private static final Logger LOGGER = Logger.getLogger(BaseProtocolHandler.class.getName());
	
	/**
	 * Remote path of the single file to import; subclasses may rewrite its separators, so read it
	 * only after construction or checkFileExistence.
	 */
	protected String filePath ;
	protected ImportProtocolBean importProtocolBean;
	protected DefaultImportLogProperties logProperties;
	/**
	 * Stays false until checkFileExistence finds the file; the shown subclasses return null from
	 * downloadFile while it is false.
	 */
	protected boolean isFileExists = false;
	
	public BaseProtocolHandler(String filePath, ImportProtocolBean importProtocolBean,DefaultImportLogProperties logProperties)
	{
		this.filePath = filePath;
		this.importProtocolBean = importProtocolBean;
		this.logProperties=logProperties;
	}
	
	public abstract boolean checkFileExistence() throws BaseStatusCode,IOException; 
	
	public abstract InputStream downloadFile(String location) throws IOException,BaseStatusCode;
	
	/**
	 * skipSize is ignored here, and the call behaves exactly like downloadFile(location) unless a
	 * subclass overrides it.
	 */
	public InputStream downloadFile(String location, boolean skipSize) throws IOException, BaseStatusCode {
		return downloadFile(location);
	}
	
	public abstract long getFileSize();
	
	/**
	 * Lists without a name filter by passing null, then converts each bean to a JSON entry through
	 * ImportProtocolUtils, keeping the order the subclass produced.
	 */
	public ArrayList<JSONObject> listFiles(String location, JSONObject returnObject) throws Exception {
		ArrayList<JSONObject> fileNameObjects = new ArrayList<>();
		ArrayList<ImportFileNameBean> importFileNames =  listFiles(location, returnObject, null);
		importFileNames.stream().forEachOrdered(importFileNameBean -> {
			// An entry whose JSON conversion fails is logged and left out, so the result can be
			// shorter than the listing without any error reaching the caller.
			try {
				fileNameObjects.add(ImportProtocolUtils.getFileJSONObject(importFileNameBean.isDirectory(), 
						importFileNameBean.getParentDirectoryLocation(), importFileNameBean.getFileName(), importFileNameBean.getFileSize()));
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while listing files from remote", e);
			}
		});
		return fileNameObjects;
	}
	
	public abstract ArrayList<ImportFileNameBean> listFiles(String location, JSONObject returnObject, DynamicFileNameFilter dynamicFileNameFilter) throws Exception;
	
	public abstract void close() throws BaseStatusCode,IOException;
	
	/**
	 * Returning null means the protocol needs no extra connection details; S3ImportProtocol
	 * overrides this to resolve its bucket name and region.
	 */
	public ProtocolExtendedInfo getExtendedInfo(JSONObject params, BaseCredential credential) throws JSONException, BaseStatusCode, DataAccessException
	{
		// Default: no protocol specific details; subclasses override where needed.
		return null;
	}
}
