/*
 * Buffers discovered IIS sites as database rows, writes them in batches, and copies changed
 * discovered log settings onto sites that are already configured. Callers hand over one site at a
 * time through addRow or addSite. addRow fills in default settings, and addSite adds a site row
 * and a linked file-settings row to the pending DataObject, flushing it after every 100 sites.
 * addDiscoveredSites writes whatever remains, so it has to follow the last site.
 * updateConfiguredSite does not use the buffer: it queries the configured and discovered sites of
 * one webserver and rewrites patterns, file names and IISLogFileInfo where they differ.
 */
package com.calvodex.ela.server.application.webserver.iis.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.webserver.iis.IISFormatUtil;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Collects discovered IIS sites and adds them to the database in batches.
 **/

public class IISDiscoveryListener implements IISDiscoveryListenerInterface {
	
	/**
	 * One persistence handle shared by all listeners, used both to build empty DataObjects and to
	 * add them to the database.
	 */
	private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
	
	/**
	 * Rows waiting to be written; replaced with a fresh object after each flush, and whenever the
	 * server's discovery status is 16130.
	 */
	private DataObject dataObject;
	private static final int COUNT_THRESHOLD = 100;
	/**
	 * Number of sites in the current dataObject; it runs from 0 to COUNT_THRESHOLD and drives the
	 * flush in addSite.
	 */
	private int count = 0;
	
	public IISDiscoveryListener() throws DataAccessException {
		dataObject = PERSISTENCELITE.constructDataObject();
	}
	
	/**
	 * Reports a failed registration as false instead of throwing.
	 */
	@Override
	public boolean addDiscoveredServer(String deviceName) {
		try {
			IISUtil.addDiscoveredIISServer(deviceName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void addRow(Properties adProperties) {
		// Missing settings get defaults: Daily rotation, W3C format and File destination, with
		// ANSI encoding unless IS_UTF8 is exactly "true".
		adProperties.setProperty("ROTATION_INTERVAL", adProperties.containsKey("ROTATION_INTERVAL")?adProperties.getProperty("ROTATION_INTERVAL"):"Daily");//No I18N
		boolean isUtf8 = adProperties.containsKey("IS_UTF8") && adProperties.get("IS_UTF8").equals("true");//No I18N
		String encoding = isUtf8?"UTF-8":"ANSI";//No I18N
		adProperties.setProperty("ENCODING", encoding);
		// SITE_TYPE must be present, since it is compared directly. The directory is the given
		// base, or c:\inetpub\logs\LogFiles, plus W3SVC for HTTP (FTPSVC otherwise) and the
		// identity: HTTP site 1 with no base gives c:\inetpub\logs\LogFiles\W3SVC1.
		String logFileDirectory = adProperties.containsKey("LOG_FILE_DIRECTORY")?adProperties.getProperty("LOG_FILE_DIRECTORY")+"\\"+(adProperties.getProperty("SITE_TYPE").equals("HTTP")?"W3SVC":"FTPSVC")+adProperties.getProperty("SITE_IDENTITY"):"c:\\inetpub\\logs\\LogFiles\\"+(adProperties.getProperty("SITE_TYPE").equals("HTTP")?"W3SVC":"FTPSVC")+adProperties.getProperty("SITE_IDENTITY");//No I18N
		adProperties.setProperty("LOG_FILE_DIRECTORY", logFileDirectory);//No I18N
		// The server ID is looked up by SERVER_NAME for each site rather than passed in by the
		// caller.
		Long serverID = IISUtil.getServerID((String)adProperties.get("SERVER_NAME"));
		String formatName = adProperties.containsKey("FORMAT_NAME")?adProperties.getProperty("FORMAT_NAME"):"W3C";//No I18N
		adProperties.setProperty("FORMAT_NAME", formatName);//No I18N
		adProperties.setProperty("LOG_DESTINATION", adProperties.containsKey("LOG_DESTINATION")?adProperties.getProperty("LOG_DESTINATION"):"File");//No I18N
		addSite(adProperties,serverID);
	}
	
	/**
	 * Exceptions are printed and swallowed, so a failing site is skipped without the caller being
	 * told.
	 */
	public void addSite(Properties adProperties,Long serverId) {
		try {
			// Status 16130 discards the whole pending batch, including sites buffered earlier, and
			// adds nothing.
			if(IISUtil.getDiscoveryStatus(adProperties.getProperty("SERVER_NAME")) != 16130L) {
				// %SystemDrive% is replaced with the SystemDrive environment variable of this
				// process, not of the discovered device.
				adProperties.setProperty("LOG_FILE_DIRECTORY", adProperties.getProperty("LOG_FILE_DIRECTORY").replaceAll("%SystemDrive%", System.getenv("SystemDrive")));//No I18N
				// Sites 1 to 100 are only buffered; site 101 flushes those 100 sites (200 rows),
				// starts a new buffer containing itself and leaves count at 1.
				if(count<COUNT_THRESHOLD) {
					updateDataObject(adProperties, serverId);
					count++;
				}else if(count==COUNT_THRESHOLD){
					count=0;
					PERSISTENCELITE.add(dataObject);
					dataObject = PERSISTENCELITE.constructDataObject();
					updateDataObject(adProperties, serverId);
					count++;
				}
			}else {
				dataObject = PERSISTENCELITE.constructDataObject();
			}
		}catch (Exception e) {
			e.printStackTrace();
		};
	}
	
	/**
	 * Must follow the last addSite, because up to 100 buffered sites are written only here.
	 * Resetting count keeps the next batch at full size.
	 */
	@Override
	public boolean addDiscoveredSites() {
		try {
			if(!dataObject.isEmpty()) {
				PERSISTENCELITE.add(dataObject);
				dataObject = PERSISTENCELITE.constructDataObject();
			}
			count = 0;
		} catch (DataAccessException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Always false; nothing in this class marks discovery as finished.
	 */
	@Override
	public boolean isCompleted() {
		return false;
	}
	
	/**
	 * Always returns a new empty list.
	 */
	public ArrayList<String> getOUToTriggerFullSync(){
		return new ArrayList<String>();
	}
	
	/**
	 * Adds an IISDiscoveredSites row and an IISDiscoveredFilesInfo row for the given site to the pending data object.
	 * 
	 * @param site
	 * 
	 * **/

	private void updateDataObject(Properties site,Long serverId) {
		// Both rows go into the same dataObject; the file row's SITE_ID is copied from the new
		// site row so that the two stay linked when the batch is added.
		Row iisSiteRow = new Row("IISDiscoveredSites");
		Row iisFilesRow = new Row("IISDiscoveredFilesInfo");
		
		iisSiteRow.set("SERVER_ID", serverId);
		iisSiteRow.set("SITE_NAME", site.get("SITE_NAME"));
		iisSiteRow.set("SITE_TYPE", site.get("SITE_TYPE"));
		iisSiteRow.set("SITE_IDENTITY", site.get("SITE_IDENTITY"));
		
		iisFilesRow.set("SITE_ID", iisSiteRow.get("SITE_ID"));
		iisFilesRow.set("DIRECTORY", site.get("LOG_FILE_DIRECTORY"));
		iisFilesRow.set("ENCODING", site.get("ENCODING"));
		iisFilesRow.set("ROLL_OVER", site.get("ROTATION_INTERVAL"));
		iisFilesRow.set("FORMAT_NAME", site.get("FORMAT_NAME"));
		iisFilesRow.set("LOG_DESTINATION", site.get("LOG_DESTINATION"));
		// FILE_SIZE is stored only when given; NumberUtils.toLong turns a non-numeric value into
		// 0.
		if(site.containsKey("FILE_SIZE")) {
			iisFilesRow.set("FILE_SIZE", NumberUtils.toLong(site.getProperty("FILE_SIZE")));
		}
		// Both flags are true only for the exact string "true", and they are always written, as
		// false when absent.
		final boolean isLocalTime = site.containsKey("IS_LOCAL_TIME") && site.getProperty("IS_LOCAL_TIME").equals("true");//No I18N
		final boolean isHttpCustomFields = site.containsKey("IS_HTTP_CUSTOM_FIELDS") && site.getProperty("IS_HTTP_CUSTOM_FIELDS").equals("true");//No I18N
		iisFilesRow.set("USE_LOCAL_TIME",isLocalTime);
		iisFilesRow.set("IS_HTTP_CUSTOM_FIELDS",isHttpCustomFields);
		try {
			// A failing addRow is only printed, and addSite still counts the site toward the
			// batch.
			dataObject.addRow(iisSiteRow);
			dataObject.addRow(iisFilesRow);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the configured sites whose discovered log file settings differ from the configured ones.
	 * @param deviceName - Name of the current webserver (as in WebServerConfiguration table)
	 * */
	public void updateConfiguredSite(String deviceName) throws DataAccessException, BaseStatusCode {
		
		// The query joins each configured site of this webserver to the discovered site with the
		// same name, together with both sites' file settings.
		Long webServerId = IISUtil.getWebserverIdFromDeviceName(deviceName);
		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("IISApplicationInfo"));									// No I18N
		sql1.addSelectColumn(Column.getColumn("IISDiscoveredFilesInfo", "*"));												// No I18N
		sql1.addSelectColumn(Column.getColumn("IISLogFileInfo", "*"));														// No I18N
		sql1.addSelectColumn(Column.getColumn("IISDiscoveredSites", "SITE_ID"));											// No I18N
		sql1.addSelectColumn(Column.getColumn("IISDiscoveredSites", "SITE_NAME"));											// No I18N
		sql1.addSelectColumn(Column.getColumn("IISConfiguredSites", "SITE_ID"));											// No I18N
		sql1.addSelectColumn(Column.getColumn("IISConfiguredSites", "SITE_NAME"));											// No I18N
		sql1.addJoin(new Join("IISApplicationInfo", "IISConfiguredSites", new String[] {"UNIQUE_ID"}, new String[]{"APPID"}, Join.INNER_JOIN));// No I18N
		sql1.addJoin(new Join("IISConfiguredSites", "IISDiscoveredSites", new String[] {"SITE_NAME"}, new String[] {"SITE_NAME"}, Join.INNER_JOIN));// No I18N
		sql1.addJoin(new Join("IISConfiguredSites", "IISLogFileInfo", new String[] {"SITE_ID"}, new String[] {"SITE_ID"}, Join.INNER_JOIN));// No I18N
		sql1.addJoin(new Join("IISDiscoveredSites", "IISDiscoveredFilesInfo", new String[] {"SITE_ID"}, new String[] {"SITE_ID"}, Join.INNER_JOIN));// No I18N
		// As built, the criteria are the webserver match, the name match and a directory
		// difference; differences in roll-over, encoding, format, custom-field flag and log
		// destination are each added with or.
		sql1.setCriteria(new Criteria(Column.getColumn("IISApplicationInfo", "WEBSERVER_ID"), webServerId, QueryConstants.EQUAL).//No I18N
						and(new Criteria(Column.getColumn("IISDiscoveredSites", "SITE_NAME"), Column.getColumn("IISConfiguredSites", "SITE_NAME"), QueryConstants.EQUAL)).//No I18N
						and(new Criteria(Column.getColumn("IISDiscoveredFilesInfo", "DIRECTORY"), Column.getColumn("IISLogFileInfo", "DIRECTORY"), QueryConstants.NOT_EQUAL))//No I18N
						.or(new Criteria(Column.getColumn("IISDiscoveredFilesInfo", "ROLL_OVER"), Column.getColumn("IISLogFileInfo", "ROLL_OVER"), QueryConstants.NOT_EQUAL))
						.or(new Criteria(Column.getColumn("IISDiscoveredFilesInfo", "ENCODING"), Column.getColumn("IISLogFileInfo", "ENCODING"), QueryConstants.NOT_EQUAL))
						.or(new Criteria(Column.getColumn("IISDiscoveredFilesInfo", "FORMAT_NAME"), Column.getColumn("IISLogFileInfo", "FORMAT_NAME"), QueryConstants.NOT_EQUAL))
						.or(new Criteria(Column.getColumn("IISDiscoveredFilesInfo", "IS_HTTP_CUSTOM_FIELDS"), Column.getColumn("IISLogFileInfo", "IS_HTTP_CUSTOM_FIELDS"), QueryConstants.NOT_EQUAL))
						.or(new Criteria(Column.getColumn("IISDiscoveredFilesInfo", "LOG_DESTINATION"), Column.getColumn("IISLogFileInfo", "LOG_DESTINATION"), QueryConstants.NOT_EQUAL))
						);
		
		DataObject dataObject = DataAccess.get(sql1);
		if(!dataObject.isEmpty()) {
			Iterator<Row> discoveredSiteInfoRows = dataObject.getRows("IISDiscoveredFilesInfo");
			Iterator<Row> configuredSiteInfoRows = dataObject.getRows("IISLogFileInfo");
			Iterator<Row> discoveredSiteRows = dataObject.getRows("IISDiscoveredSites");
			Iterator<Row> configuredSiteRows = dataObject.getRows("IISConfiguredSites");
			// All four iterators advance together, one row each per pass, and the discovered-file
			// rows decide how many passes run; only a pass whose two site rows carry the same name
			// changes anything.
			while (discoveredSiteInfoRows.hasNext()){
				Row discoveredSite = discoveredSiteRows.next();
				Row discoveredSiteInfo = discoveredSiteInfoRows.next();
				Row configuredSite = configuredSiteRows.next();
				Row configuredSiteInfo = configuredSiteInfoRows.next();
				if(discoveredSite.get("SITE_NAME").equals(configuredSite.get("SITE_NAME"))){
					
					String directory = (String) discoveredSiteInfo.get("DIRECTORY");
					String rollOver = (String) discoveredSiteInfo.get("ROLL_OVER");
					String encoding = (String) discoveredSiteInfo.get("ENCODING");
					String format = (String) discoveredSiteInfo.get("FORMAT_NAME");
					// IS_HTTP_CUSTOM_FIELDS here and USE_LOCAL_TIME below are unboxed, so both
					// columns must be non-null.
					boolean isHttpCustomFields = (Boolean) discoveredSiteInfo.get("IS_HTTP_CUSTOM_FIELDS");
					String logDestination = (String) discoveredSiteInfo.get("LOG_DESTINATION");
					final Criteria delCrit = new Criteria(Column.getColumn("IISLogAuditDetails","FILE_ID"), configuredSiteInfo.get("FILE_ID"), QueryConstants.EQUAL);
					DataObject auditDobj = DataAccess.get("IISLogAuditDetails", delCrit);
					Row auditRow = auditDobj.getRow("IISLogAuditDetails");
					// Sites set to use local time get the webserver's time zone from IISUtil, and
					// all others use UTC; the zone only matters for rotation type 1.
					String timeZone = (Boolean)configuredSiteInfo.get("USE_LOCAL_TIME")?IISUtil.getTimeZone(webServerId):"UTC";
					
					// The rotation type comes from the discovered ROLL_OVER text and decides how
					// the new file name is found.
					Long rotationType = (long) IISUtil.getRotationType(rollOver);
					String dynamicPattern, fileName;
					// Type 1 builds the name from the pattern and time zone. Other types ask
					// IISUtil for a name based on the directory, and fall back to a default
					// size-rollover name when that returns null.
					if(rotationType == 1L){
						dynamicPattern = IISFormatUtil.getFilePattern(encoding, rotationType, format, isHttpCustomFields, logDestination,rollOver);
						fileName = IISUtil.generateNewFileName(dynamicPattern,timeZone);
					}else{
						dynamicPattern = IISFormatUtil.getFilePattern(encoding, rotationType, format, isHttpCustomFields, logDestination,rollOver);
						fileName = IISUtil.getFileNameForMaxSize(directory, encoding, rotationType, format, isHttpCustomFields, logDestination,deviceName,webServerId);
						if(fileName == null){
							fileName = IISFormatUtil.getDefaultFileNameForFileSizeRollover(encoding,rotationType,format,isHttpCustomFields,logDestination);
						}
					}
					
					//Updation of the Dynamic Pattern of ELADynamicPatterns Table.
					
					final Long patternId = (Long) configuredSiteInfo.get("PATTERN_ID");
					// The configured site's ELADynamicPatterns row takes the new pattern and a
					// resolver ID derived from it.
					final Criteria patternCriteria = new Criteria(Column.getColumn("ELADynamicPatterns", "PATTERN_ID"), patternId, QueryConstants.EQUAL);
					DataObject patternDobj = DataAccess.get("ELADynamicPatterns", patternCriteria);
					Row patternRow = patternDobj.getRow("ELADynamicPatterns");
					patternRow.set("DYNAMIC_PATTERN", dynamicPattern);
					patternRow.set("RESOLVER_ID", PatternUtils.getDynamicPatternResolverId(dynamicPattern));
					patternDobj.updateRow(patternRow);
					DataAccess.update(patternDobj);
					
					// Updation of the Given FileName in IISLogAuditDetails Table
					
					auditRow.set("FILE_NAME", fileName);
					// The IISLogAuditDetails row for the configured FILE_ID takes the same file
					// name that IISLogFileInfo gets below.
					auditDobj.updateRow(auditRow);
					DataAccess.update(auditDobj);
					
					// Updation of the Site Information in IISLogFileInfo Table
					
					configuredSiteInfo.set("DIRECTORY", directory);
					configuredSiteInfo.set("ROLL_OVER", rollOver);
					configuredSiteInfo.set("ENCODING", encoding);
					configuredSiteInfo.set("FORMAT_NAME", format);
					configuredSiteInfo.set("IS_HTTP_CUSTOM_FIELDS", isHttpCustomFields);
					configuredSiteInfo.set("LOG_DESTINATION", logDestination);
					configuredSiteInfo.set("FILE_NAME", fileName);
					// The changed IISLogFileInfo row is written through the query's own
					// DataObject, which is updated once for each changed site.
					dataObject.updateRow(configuredSiteInfo);
					DataAccess.update(dataObject);
				}
			}
		}
	}	
}
