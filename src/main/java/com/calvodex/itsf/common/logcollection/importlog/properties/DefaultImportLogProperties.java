/*
 * Holds the settings and running state of one log import: the file to read, protocol, linked
 * device, encoding, time zone, credential, filters and progress values. It is filled either from
 * an ImportFile passed in directly or by init(sourceId). That method loads a source's
 * configuration rows in one query and builds the ImportFile, protocol bean and device links from
 * them. Progress values such as the line count, header row, parsed size and record marker live in
 * an ImportLogDetails object, which resetAuditDetails resets together with alreadyReadSize.
 * getJSON turns the settings back into a JSON object for a client, masking the access key of the
 * stored credential.
 */
package com.calvodex.itsf.common.logcollection.importlog.properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.common.properties.CommonLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.logcollection.importlog.details.ImportLogDetails;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFile;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileFetchAdapter;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternDetailsBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternUtils;
import com.calvodex.itsf.common.logcollection.importlog.filter.ImportFilterHandler;
import com.calvodex.itsf.common.logcollection.importlog.filter.ImportFilters;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportProtocolUtils;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultImportLogProperties extends CommonLogProperties
{

	private static final Logger LOGGER = Logger.getLogger(DefaultImportLogProperties.class.getName());
	private String windowsLogType = null;
	private boolean isFileRotated = false;
	private ImportFilters importFilter = null;
	private ArrayList<BufferedReader> bufferedReaderList;
	/**
	 * Backs the progress getters and setters below; it is replaced only when it is null during
	 * resetAuditDetails.
	 */
	protected ImportLogDetails importLogDetails = new ImportLogDetails();
	protected ImportProtocolBean importProtocolBean = null;
	private boolean isCustomFieldExtraction = false;
	private boolean isContinuousImport = false;
	private boolean isRepetitive = false;
	/**
	 * Stays an empty list unless an init sees a file name ending in .zip; the check is
	 * case-sensitive, so .ZIP keeps the empty list.
	 */
	private List skipExtensionList = new ArrayList();
	/**
	 * Null means no size has been recorded; resetAuditDetails sets it back to null.
	 */
	private Long alreadyReadSize = null;
	private boolean isFirstScan = false;
	/**
	 * Remains -1 until init(sourceId) finds a matching source row or setSourceId is called.
	 */
	private long sourceId = -1;
	private ImportFile importFile;
	private boolean isThrowAway = false;
	private boolean isLocalImport = false;
	private long totalFileSize = 0;
	private long importId;
	private String customStatusMsg = null;
	/**
	 * A LinkedHashSet keeps fields in insertion order and drops duplicates; setFieldsList adds to
	 * this set instead of replacing it.
	 */
	private Collection<String> fieldsList = new LinkedHashSet<String>();
	private JSONObject importParams = new JSONObject();
	/**
	 * Cached by getImportFileFetcher and rebuilt only on request or while it is still null.
	 */
	private ImportFileFetchAdapter importFileFetcher = null;
	
	public void init(final ImportFile importFile)throws BaseStatusCode{

		// A null file is rejected before any field changes, so the earlier file stays in place.
		if(importFile == null){
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		this.importFile = importFile;
		final String filename = this.importFile.getFilePath();
		if(filename.endsWith(".zip")){
			skipExtensionList = ImportConstants.EXTENSTION_SKIP_LIST_OF_ARCHIVES;
		}

	}

	/**
	 * Any exception while reading the rows is logged and not rethrown, so fields assigned before
	 * it stay set and the remaining fields keep their earlier values.
	 */
	@Override
	public void init(final Long sourceId)throws JSONException, DataAccessException{

		try{

			final SelectQuery selectQuery 	= 	LogSourceConfigUtil.getCommonSelectQuery();

			ImportUtils.includeSelectQueryConfigurationInput(selectQuery);

			final Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceId, 0);

			selectQuery.setCriteria(criteria);

			final DataObject dataObject 	= 	PersistenceHandler.getPersistence().get(selectQuery);

			// When no source matches, nothing below is assigned and all fields keep their current
			// values.
			if(!dataObject.isEmpty()){
				final Row importLogSourceRow 	= 	dataObject.getFirstRow("ITSImportSourceConfigurations");

				if(importLogSourceRow !=null) {
					// Rows are followed as links: source to file config to log config, and source
					// to configured collection, then from that collection to the remote node
					// mapping and the configured formats.
					final Row importFileConfigRow 	= 	dataObject.getRow("ITSImportFileConfigurations", importLogSourceRow);

					final Row importLogDetailsRow 	= 	dataObject.getRow("ITSImportLogConfigurations", importFileConfigRow);

					final Row configuredCollectionRow=	dataObject.getRow("ELAConfiguredLogCollection", importLogSourceRow);

					final Row importRemoteDeviceRow	=	dataObject.getRow("ITSCollectionVsRemoteNodeMapping", configuredCollectionRow);

					final Row configuredFormatsRow	=	dataObject.getRow("ELAConfiguredLogFormats", configuredCollectionRow);



					this.sourceId = sourceId;
					// String.valueOf turns a null column into "null", and NumberUtils.toLong
					// returns 0 for that or for any other non-numeric text instead of throwing.
					this.importId = NumberUtils.toLong(String.valueOf(importLogDetailsRow.get("IMPORT_ID")));
					this.logFormatId = NumberUtils.toLong(String.valueOf(importLogDetailsRow.get("PARSER_FORMAT_ID")));

					final String filename = (String)importFileConfigRow.get("FILE_NAME");
					final String filePath = (String)importFileConfigRow.get("FILE_DIRECTORY");
					final String importType = (String)importLogDetailsRow.get("IMPORT_TYPE");
					final DynamicPattern dynamicPattern = PatternUtils.getDynamicPattern(dataObject);

					// Rebuilt from the directory and import type, this replaces any file set
					// earlier through init(ImportFile) or setImportFile.
					final ImportFile importFile = new ImportFile(filePath, importType);
					importFile.setFilename(filename);
					importFile.setPatternDetailsBean(new PatternDetailsBean(dynamicPattern));
					this.importFile = importFile;


					importProtocolBean = ImportProtocolUtils.getImportProtocolBeanFromDb(sourceId);


					this.attachedDeviceId = NumberUtils.toLong(String.valueOf(configuredFormatsRow.get("DEVICE_ID")));
					setDeviceId(attachedDeviceId);

					final Long nodeInfoId 	= 	(Long)importRemoteDeviceRow.get("NODE_INFO_ID");
					final NetworkNodeInfo info 	= 	NodeCacheHandler.getNetworkNodeInfo(nodeInfoId);
					// Stays -1 when no Hosts row carries this node id.
					Long linkedDeviceId = -1L;
					final Criteria deviceCriteria 	= 	new Criteria( Column.getColumn("Hosts","NODE_INFO_ID"), nodeInfoId, 0);
					final DataObject deviceDO 		= 	DeviceUtil.getDeviceDetailsDO(deviceCriteria);
					if(deviceDO != null && !deviceDO.isEmpty()) {
						linkedDeviceId = (Long) deviceDO.getFirstValue("Hosts", "HOST_ID");
					}

					setLinkedDevice(linkedDeviceId, String.valueOf(info.getName()));
					// Falls back to the node name when the node has no display name.
					setLinkedDeviceDisplayName(info.getDisplayname() == null ? info.getName() : info.getDisplayname());
					this.setEncoding((String)importFileConfigRow.get("FILE_ENCODING"));

					if(filename.endsWith(".zip")){
						skipExtensionList = ImportConstants.EXTENSTION_SKIP_LIST_OF_ARCHIVES;
					}
					// The time zone and credential change only when the row holds a value;
					// otherwise the inherited values remain.
					if (configuredCollectionRow.get("TIME_ZONE") != null) {
						this.setTimeZone(TimeZone.getTimeZone((String)configuredCollectionRow.get("TIME_ZONE")));
					}
					if(configuredCollectionRow.get("AUTH_CREDENTIAL_ID") != null) {
						this.credential = CredentialHandler.getCredential((Long)configuredCollectionRow.get("AUTH_CREDENTIAL_ID"));
					}
				}
			}
		}
		catch(final Exception e){
			LOGGER.log(Level.SEVERE, "Exception while loading import properties :",e);
		}
		// Sits outside the try, so the filter is looked up for sourceId even when loading the rows
		// failed.
		importFilter = ImportFilterHandler.getHandlerClassInstanceFromId(sourceId);


	}

	//this method is used inorder to encode sensitive data while sending the the client for this import
	public JSONObject getJSON() throws Exception{
		// IMPORT_ID below is filled with sourceId, not with the importId field.
		final JSONObject returnObject = new JSONObject();

		returnObject.put("IMPORT_ID", this.getSourceId());//to identify the duplicate import
		returnObject.put("FILE_NAME", this.getFileName());
		returnObject.put("FORMAT_ID", this.getLogFormatId());
		returnObject.put("PROTOCOL_ID", this.getProtocolId());
		returnObject.put("PROTOCOL_USED", ImportProtocolUtils.getProtocolName(this.getProtocolId()));
		returnObject.put("LINKED_DEVICE_ID", this.getLinkedDeviceId());

		//dynamic pattern details to the client
		final String dynamicPatternString 	= this.getDynamicPattern();
		if(dynamicPatternString != null){
			returnObject.put("DYNAMIC_FILENAME", dynamicPatternString);
		}

		// The schedule is looked up by importId, the IMPORT_ID value read in init(sourceId),
		// together with the current time zone.
		returnObject.put("INTERVAL_JSON", ImportUtils.getScheduleDetails(this.importId, this.timeZone));//to store schedule in client side
		final String displayName = this.getLinkedDeviceDisplayName();
		returnObject.put("DEVICE_NAME", displayName);

		//credential of this import, with the access key masked

		if(this.credential!=null)
		{
			// The ACCESS_KEY is replaced by StringUtil.maskString with 3 as its argument; a
			// credential with no access key is sent as returned, and the flags tell the client to
			// reuse the stored credential.
			final JSONObject credentialJson 	= 	this.credential.credentialObject(true);
			final String accessKey = credentialJson.optString("ACCESS_KEY", null);
			if(accessKey != null) {
				credentialJson.put("ACCESS_KEY", StringUtil.maskString(accessKey, 3));
			}
			credentialJson.put("USE_DEFAULT_CREDENTIAL", false);
			credentialJson.put("USE_EXISTING_CREDENTIAL", true);
			returnObject.put("CREDENTIAL", credentialJson);
		}
		else {
			// When no credential is stored, the client is only told to use the default credential.
			returnObject.put("CREDENTIAL", new JSONObject().put("USE_DEFAULT_CREDENTIAL", true));
		}

		returnObject.put("FILE_ENCODING", this.getEncoding());
		// getID is called on the time zone directly, so a time zone must be set before getJSON.
		returnObject.put("TIME_ZONE", this.getTimeZone().getID());

		return returnObject;
	}

	public boolean isFirstScan() {
		return isFirstScan;
	}

	public void setFirstScan(final boolean isFirstScan) {
		this.isFirstScan = isFirstScan;
	}

	public String getCompleteFilePath(){
		if(this.importFile == null){
			return null;
		}
		// The parts are joined without a separator, so the directory must end with one: "/logs/"
		// and "sap.log" give "/logs/sap.log", while "/logs" gives "/logssap.log".
		return this.importFile.getFilePath()+this.importFile.getFilename();
	}

	public String getFileDirectory(){
		if(this.importFile == null){
			return null;
		}
		return this.importFile.getFilePath();
	}
	@Override
	public void setLinkedDeviceName(final String deviceName) throws BaseStatusCode {
		super.setLinkedDeviceName(deviceName);
		// Keeps the protocol bean's device name in step with the base property, but only once a
		// bean exists.
		if(importProtocolBean != null){
			importProtocolBean.setDeviceName(deviceName);
		}
	}

	public long getProtocolId(){
		// There is no null check, so a protocol bean must have been loaded or set first; getJSON
		// relies on this.
		return importProtocolBean.getProtocolId();
	}

	public void setProtocolId(final long protocol){
		// Creates the bean on first use so that later protocol changes update it in place.
		if(importProtocolBean == null){
			importProtocolBean = new ImportProtocolBean(protocol);
		}
		else{
			importProtocolBean.setProtocolId(protocol);
		}
	}

	public String getFileSourceType(){
		if(importFile == null){
			return null;
		}
		return importFile.getImportFileType();
	}

	public boolean isThrowAway() {
		return isThrowAway;
	}

	public void setThrowAway(final boolean isThrowAway) {
		this.isThrowAway = isThrowAway;
	}


	public long getSourceId() {
		return sourceId;
	}


	/**
	 * Sets sourceId, which getJSON sends as IMPORT_ID.
	 */
	public void setSourceId(final long importId) {
		this.sourceId = importId;
	}

	public String getFileName(){
		if(importFile == null){
			return null;
		}
		return importFile.getFilename();
	}

	public ImportProtocolBean getImportProtocolBean(){
		return importProtocolBean;
	}

	public void setImportProtocolBean(final ImportProtocolBean importProtocolBean){
		this.importProtocolBean = importProtocolBean;
	}

	public Double getTotalParsedSize() {
		return importLogDetails.getTotalParsedSize();
	}

	public void setTotalParsedSize(final Double totalParsedSize) {
		importLogDetails.setTotalParsedSize(totalParsedSize);
	}

	public PatternDetailsBean getDynamicPatternDetails() {
		if(importFile == null){
			return null;
		}
		return importFile.getPatternDetailsBean();
	}

	public String getDynamicPattern() {
		// Returns null when the file, its pattern bean or the pattern object is missing; getJSON
		// then leaves out DYNAMIC_FILENAME.
		if(importFile == null || importFile.getPatternDetailsBean() == null || importFile.getPatternDetailsBean().getDynamicPatternObject() == null){
			return null;
		}
		return importFile.getPatternDetailsBean().getDynamicPatternObject().getDynamicPattern();
	}

	public void setImportFile(final ImportFile importFile) {
		this.importFile = importFile;
	}

	public void setHeaderLine(final String line) {
		importLogDetails.setHeaderRow(line);

	}

	public String getHeaderLine(){
		return importLogDetails.getHeaderRow();
	}

	/**
	 * SAPLogBuilder.open multiplies this count by the record length to skip records already read,
	 * and treats null as zero.
	 */
	public Long getLineCount() {
		return importLogDetails.getLineCount();
	}

	public void setLineCount(final Long lineCount) {
		importLogDetails.setLineCount(lineCount);
	}

	public String getWindowsLogType() {
		return windowsLogType;
	}

	public void setWindowsLogType(final String windowsLogType) {
		this.windowsLogType = windowsLogType;
	}

	public String getRecordMarker() {
		return importLogDetails.getRecordMarker();
	}

	public void setRecordMarker(final String recordMarker) {
		importLogDetails.setRecordMarker(recordMarker);
	}

	public Long getAlreadyReadSize() {
		return alreadyReadSize;
	}

	public void setAlreadyReadSize(final Long alreadyReadSize) {
		this.alreadyReadSize = alreadyReadSize;
	}

	public void setFileRotated(final boolean isFileRotated) {
		this.isFileRotated = isFileRotated;
	}

	public boolean isFileRotated() {
		return isFileRotated;
	}

	public ImportFilters getImportFilters() {
		return importFilter;
	}

	public void setImportFilters(final ImportFilters importFilter) {
		this.importFilter = importFilter;
	}

	public void setBufferReaderList(final ArrayList<BufferedReader> bufferedReaderList) {
		this.bufferedReaderList = bufferedReaderList;
	}

	public ArrayList<BufferedReader> getBufferedReaderList() {
		return bufferedReaderList;
	}

	public void setIsCustomFieldExtraction(final boolean isCustomFieldExtraction) {
		this.isCustomFieldExtraction = isCustomFieldExtraction;
	}

	public boolean isCustomFieldExtraction(){
		return isCustomFieldExtraction;
	}

	public void setContinuousImport(final boolean isContinuousImport) {
		this.isContinuousImport = isContinuousImport;
	}

	public boolean isContinuousImport() {
		return isContinuousImport;
	}

	public boolean isRepetitiveImport() {
		return isRepetitive;
	}

	public void setRepetitiveImport(final boolean isRepetitive) {
		this.isRepetitive = isRepetitive;
	}

	public void setContinuousImportDetails(final JSONObject params){
		importLogDetails.setContinuousImportDetails(params);
	}

	public JSONObject getContinuousImportDetails() {
		return importLogDetails.getContinuousImportDetails();
	}

	@Override
	public void resetAuditDetails(){
		super.resetAuditDetails();
		// Resets the existing details object in place when there is one, so other holders of the
		// same object see the reset values.
		if(importLogDetails == null){
			importLogDetails = new ImportLogDetails();
		}else{
			importLogDetails.reset();
		}
		alreadyReadSize = null;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}

	public void setTotalFileSize(final long totalFileSize) {
		this.totalFileSize = totalFileSize;
	}

	public boolean isLocalImport() {
		return isLocalImport;
	}

	public void setLocalImport(final boolean isLocalImport) {
		this.isLocalImport = isLocalImport;
	}

	/**
	 * Returns the list itself, which after a .zip file is the constant archive skip list.
	 */
	public List getSkipExtensionList() {
		return skipExtensionList;
	}

	public Collection<String> getFieldsList() {
		return fieldsList;
	}

	public ImportFileFetchAdapter getImportFileFetcher(final boolean newInstanceNeeded)
	{
		// Whether the new fetcher is local depends on isLocalImport at the time of this call, so
		// setLocalImport must come before it.
		if(importFileFetcher == null || newInstanceNeeded)
		{
			importFileFetcher = ImportUtils.getFileFetchInstance(isLocalImport());
		}
		return importFileFetcher;
	}

	public void setFieldsList(final Collection<String> fieldsList) {
		// Repeated calls add up, duplicates are dropped, and a null argument is not accepted.
		this.fieldsList.addAll(fieldsList);
	}

	public String getCustomStatusMsg() {
		return customStatusMsg;
	}

	public void setCustomStatusMsg(final String customStatusMsg) {
		this.customStatusMsg = customStatusMsg;
	}

	public JSONObject getImportParams() {
		return importParams;
	}

	public void setImportParams(final JSONObject importParams) {
		this.importParams = importParams;
	}



}
