/*
 * Turns rows from archive-related table views into display values. Every public method takes the
 * same three arguments: a first object that is never read, a row map keyed by Column, and an
 * extra-argument map. Each method reads columns from an ArchiveConfigurations, Hosts or
 * ArchiveConfiguredServers row and returns a string, a count or a status JSON. Size methods build
 * a Criteria from the row, sum SysArchivedFiles.SIZE through DBUtil and format the total with
 * SizeDisplayConverter. Status methods fill a ResponseBuilder with an icon key, a message key and
 * other keys, then resolve the message for the Locale stored under "conversionLocale".
 */
package com.calvodex.ela.server.archive.client.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.webclient.CheckAvailability;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.aws.AWSUtils;
import com.calvodex.ela.server.common.data.conversion.ConversionConstants;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.ela.server.log.converters.SizeDisplayConverter;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransformMethodHandler {

    private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());

    /**
     * Looks up the configuration ID that Container holds for the host, passing true as its second
     * argument, then fetches that configuration. Used by the Hosts-row methods, which all act on
     * the host's own configuration rather than on a row of ArchiveConfigurations.
     */
    private ArchiveConfiguration getConfig(Long hostID){
        return Container.getConfigFromID(Container.getConfigIDForHost(hostID, true));
    }

    /**
     * ArchiveUtil expands the stored ARCHIVE_ZIPFILES_LOCATION value before it is shown, so the
     * stored value may be shorter than what is displayed.
     */
    public String getLocation(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
        String loc = (String) row.get(Column.getColumn("ArchiveConfigurations", "ARCHIVE_ZIPFILES_LOCATION"));
        return ArchiveUtil.getFullArchiveLocation(loc);
    }
    
    /**
     * The default configuration gets a fixed label without any lookup. For any other
     * configuration, the names come from both its configured group IDs and its configured host
     * IDs.
     */
    public String getDeviceList(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
        Long confID = (Long) row.get(Column.getColumn("ArchiveConfigurations", "ID"));
        if(Container.ifDefaultConfig(confID)) {
            return "All Device(s)";
        }
        JSONArray displayText = ArchiveUtil.getHostNameFromHostIdAndGroupId(Container.getConfigFromID(confID).groupIDsConfigured(), Container.getConfigFromID(confID).hostIDsConfigured());
        String displayTextToReturn = "";
        try {
        	// Any exception from building or joining the names is caught below, so the column
        	// shows "-" instead of failing the whole table.
        	displayTextToReturn = displayText.join(",");
    	    // Joined text of up to 200 characters is returned unchanged. For example, a
    	    // 250-character list keeps characters 0 to 199 and then gets the localized "and more"
    	    // suffix.
    	    if(displayTextToReturn.length() <= 200) {
    		return displayTextToReturn;
            }
    	    displayTextToReturn = displayTextToReturn.substring(0, 200) + ProductBundle.getInstance().getString("pdfHome_and_more");
            
        }catch(Exception e) {
    	    displayTextToReturn =  "-";
    	    LOGGER.log(Level.INFO, "Exception occurred while getting deviceList - {0}", e.toString());
        }
        return displayTextToReturn;
    }

    /**
     * Works out the archive folder of the configuration and sums the sizes of archived files that
     * match the criteria ArchiveUtil builds for that folder. Cloud locations use "/" as the
     * separator. Other locations are first expanded to the full path, get the platform separator
     * appended and are passed through queryLoc, and the separator itself goes through queryLoc
     * too.
     */
    public String getSize(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
        Long locationType = (Long) row.get(Column.getColumn("ArchiveConfigurations", "LOCATION_TYPE"));
        String loc = (String) row.get(Column.getColumn("ArchiveConfigurations", "ARCHIVE_ZIPFILES_LOCATION"));
        Criteria negatedCriteria;
        if (locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
            loc = loc + "/";
            negatedCriteria = ArchiveUtil.getOmittedCriteriaForLocation(loc, "/");
        } else {
            loc = ArchiveUtil.queryLoc(ArchiveUtil.getFullArchiveLocation(loc) + File.separator);
            negatedCriteria = ArchiveUtil.getOmittedCriteriaForLocation(loc, ArchiveUtil.queryLoc(File.separator));
        }
        // The sum is taken as a long and turned into a string before SizeDisplayConverter formats
        // it, and its result is cast back to String.
        return (String) SizeDisplayConverter.convert(Long.toString(DBUtil.getSumForColumn("SysArchivedFiles", "SIZE", "SIZE", negatedCriteria).longValue()));
    }
    
    /**
     * Retention is stored as two columns, a number and a mode, and ArchiveUtil merges them into
     * one display value.
     */
    public String getRetention(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
        Long retentionTime = (Long) row.get(Column.getColumn("ArchiveConfigurations", "ARCHIVE_STORE_RETENTION_TIME"));
        String retentionMode = (String) row.get(Column.getColumn("ArchiveConfigurations", "ARCHIVE_STORE_RETENTION_MODE"));
        return ArchiveUtil.getNormalizedRetention(retentionTime, retentionMode);
    }
    
    public String getConfigName(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
    	String configName = (String) row.get(Column.getColumn("ArchiveConfigurations", "CONFIG_NAME"));
    	return configName;
    }

    /**
     * Branch order matters: the archiving-disabled check comes first, so a disabled configuration
     * shows as disabled even when its failure handler would allow archiving. Both non-success
     * branches use the failure handler's reason key as the tooltip, resolved through
     * ProductBundle.
     */
    public Object getStatus(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) throws JSONException {
        ResponseBuilder builder = new ResponseBuilder();
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Long confID =  (Long) row.get(Column.getColumn("ArchiveConfigurations", "ID"));
        ArchiveConfiguration config =  Container.getConfigFromID(confID);
        if(!config.isArchivingEnabled()) { 
          builder.addKeyPair("ICON","icn-error-danger");
          builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.archiving.disabled");
          builder.addKeyPair("TOOL_TIP", ProductBundle.getInstance().getString(config.getFailureHandling().getReasonForArchiveFailure()));
        } else if (config.getFailureHandling().canArchive()) {
          builder.addKeyPair("ICON","icn-status-success");
          builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.success");
          builder.addKeyPair("TOOL_TIP", ProductBundle.getInstance().getString("archiving_successfully"));
        }
        else {
          builder.addKeyPair("ICON","icn-error-danger");
          builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.failed");
          builder.addKeyPair("TOOL_TIP",ProductBundle.getInstance().getString(config.getFailureHandling().getReasonForArchiveFailure()));
        }
        // Builds the DATA-ORIGINAL_TITLE text, which names the devices of this configuration that
        // have archiving turned off.
        if(Container.getArchivingDisabledDevices().size() > 0) {
        	// The set is copied into a new HashSet so that retainAll narrows only the copy. For
        	// example, disabled devices {1,2,5} and config devices {2,3} leave {2}, and only the
        	// host name for device 2 is listed.
        	Set<Long> archiveDisabledDevices = new HashSet<>(Container.getArchivingDisabledDevices());
        	archiveDisabledDevices.retainAll(config.getDeviceIDs());
        	Set<String> disabledDevice = DeviceCache.getInstance().getHostNameFromId(archiveDisabledDevices);
        	// If no host names come back for the overlapping devices, the title falls back to the
        	// same all-devices-enabled text used when no device is disabled at all.
        	if(disabledDevice.size() != 0) {
        		builder.addKeyPair("DATA-ORIGINAL_TITLE", ProductBundle.getInstance().getString("ArchiveConfig.Disabled") + " " + disabledDevice);
        	}else {
        		builder.addKeyPair("DATA-ORIGINAL_TITLE", ProductBundle.getInstance().getString("ArchiveConfig.Enabled.Alldevices"));
        	}
        }else {
        	builder.addKeyPair("DATA-ORIGINAL_TITLE", ProductBundle.getInstance().getString("ArchiveConfig.Enabled.Alldevices"));
        }
        return builder.resolveStatusMsg(locale).getResponseJson();
   }
    
    /**
     * Sums the sizes of every archived file of the host, whatever location it was written to,
     * unlike getHostSizeInConfig.
     */
    public String getHostTotalSize(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
    	Long hostID = (Long) row.get(Column.getColumn("Hosts", "HOST_ID"));

        Criteria hostCriteria = new Criteria(Column.getColumn("SysArchivedFiles","HOST_ID"), hostID, QueryConstants.EQUAL);
        
        return (String) SizeDisplayConverter.convert(Long.toString(DBUtil.getSumForColumn("SysArchivedFiles", "SIZE", "SIZE", hostCriteria).longValue()));
    }
    
    /**
     * Applies the same location criteria as getSize, but takes the folder and type from the host's
     * current configuration rather than from the row.
     */
    public String getHostSizeInConfig(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
    	Long hostID = (Long) row.get(Column.getColumn("Hosts", "HOST_ID"));
    	ArchiveConfiguration config = getConfig(hostID);
    	String configLoc = config.getArchiveZipFilesLocation();
    	
    	Criteria negatedCriteria;
        if (config.getLocationType().equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
        	configLoc = configLoc + "/";
            negatedCriteria = ArchiveUtil.getOmittedCriteriaForLocation(configLoc, "/");
        } else {
        	configLoc = ArchiveUtil.queryLoc(ArchiveUtil.getFullArchiveLocation(configLoc) + File.separator);
            negatedCriteria = ArchiveUtil.getOmittedCriteriaForLocation(configLoc, ArchiveUtil.queryLoc(File.separator));
        }
        Criteria hostCriteria = new Criteria(Column.getColumn("SysArchivedFiles","HOST_ID"), hostID, QueryConstants.EQUAL);
        // ANDing the two criteria limits the sum to this host's files that match the location
        // criteria of its configuration.
        hostCriteria = hostCriteria.and(negatedCriteria);
        
        return (String) SizeDisplayConverter.convert(Long.toString(DBUtil.getSumForColumn("SysArchivedFiles", "SIZE", "SIZE", hostCriteria).longValue()));
    }
    
    public String getHostConfig(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
    	Long hostID = (Long) row.get(Column.getColumn("Hosts", "HOST_ID"));
    	ArchiveConfiguration config = getConfig(hostID);
    	return config.getName();
    }
    
    public String getHostLocation(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
    	Long hostID = (Long) row.get(Column.getColumn("Hosts", "HOST_ID"));
    	ArchiveConfiguration config = getConfig(hostID);
    	return config.getArchiveZipFilesLocation();
    }

    /**
     * The server ID column is not fixed here: it is the first Column in the DEFAULT_ARGS array
     * from the extra arguments. Counts this server's archived-file rows by AFID, leaving out those
     * whose status is YET_TO_UPLOAD.
     */
    public Object getTotalArchives(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long serverId = (Long) row.get(defaultArgs[0]);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
        selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "AFID").count());
        Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "SERVER_ID"), serverId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), ArchiveConstants.YET_TO_UPLOAD, QueryConstants.NOT_EQUAL ));
        selectQuery.setCriteria(criteria);
        Long total = DBUtil.getTotalCount(selectQuery);
        return total;
    }

    /**
     * Uses the same server and YET_TO_UPLOAD filter as getTotalArchives, so the count and the size
     * describe the same set of files.
     */
    public String getSizeofArchives(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long serverId = (Long) row.get(defaultArgs[0]);
        Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "SERVER_ID"), serverId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), ArchiveConstants.YET_TO_UPLOAD, QueryConstants.NOT_EQUAL ));
        return (String) SizeDisplayConverter.convert(Long.toString(DBUtil.getSumForColumn("SysArchivedFiles", "SIZE", "SIZE", criteria).longValue()));
    }

    /**
     * Remote servers are checked by pinging SERVER_NAME, and cloud servers through AWSUtils using
     * the row's cloud account UID. Any other location type goes straight to success. A failed
     * check returns early with the danger icon. An exception gives the connectivity-failed
     * message, is logged at SEVERE, and falls through to the final return.
     */
    public Object getArchiveServerStatus(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
    	ResponseBuilder builder = new ResponseBuilder();
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        String serverName = (String) row.get(Column.getColumn("ArchiveConfiguredServers", "SERVER_NAME"));
        Long locationType = (Long) row.get(Column.getColumn("ArchiveConfiguredServers", "LOCATION_TYPE"));
        try {
            if (locationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())) {
                if (!CheckAvailability.pingMachine(serverName)) {
                    builder.addKeyPair("STATUS_ICON", "danger");
                    builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.access_denied");
                    return builder.resolveStatusMsg(locale).getResponseJson();
                }
            } 
            else if (locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
                Long cloudAccountId = (Long) row.get(Column.getColumn("ITSCloudAccounts", "UID"));
                JSONObject jsonObject = new JSONObject();
                jsonObject = AWSUtils.isCloudServerReachable(cloudAccountId.toString(), jsonObject);
                boolean isCloudServerReachable = jsonObject.getBoolean("IS_SERVER_REACHABLE");
                if (!isCloudServerReachable) {
                    builder.addKeyPair("STATUS_ICON", "danger");
                    // An ERROR_MESSAGE in the reachability result is reported as access denied,
                    // with the IS_ACCESS_DENIED flag set. An unreachable result without that key
                    // is reported as a plain connectivity failure.
                    if (jsonObject.has("ERROR_MESSAGE")) {
                	builder.addKeyPair("IS_ACCESS_DENIED", true);
                	builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.access_denied");
                    } else {
                	builder.setCustomStatusMsg("ela.settings.archive.cloud.connectivity.failed");
                    }
                    return builder.resolveStatusMsg(locale).getResponseJson();
                }
            }
            builder.addKeyPair("STATUS_ICON", "success");
            builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.success");
        } catch (Exception exception) {
            builder.addKeyPair("STATUS_ICON", "danger");
            builder.setCustomStatusMsg("ela.settings.archive.cloud.connectivity.failed");
            LOGGER.log(Level.SEVERE, "Exception occured in fetching server status: {0} ", exception.toString());
        }
        return builder.resolveStatusMsg(locale).getResponseJson();
    }

    /**
     * Selects HOST_ID for the server's archived files and passes the table, the column and true to
     * DBUtil.getTotalCount. Unlike the archive count and size, this method does not filter out
     * rows with YET_TO_UPLOAD status.
     */
    public Object getTotalHosts(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long serverId = (Long) row.get(defaultArgs[0]);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
        selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "HOST_ID"));
        Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "SERVER_ID"), serverId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        return DBUtil.getTotalCount(selectQuery,"SysArchivedFiles", "HOST_ID",  true);
    }

    /**
     * LAST_MODIFIED_TIME is held as epoch milliseconds. It is wrapped in a Date and formatted by
     * DateFormatUtil with null as the format argument.
     */
    public Object getLastModifiedTime(Object obj, Map<Column,Object> row, Map<Object,Object> additionalArgs) throws ParseException {
        Long date = (Long) row.get(Column.getColumn("ArchiveConfiguredServers", "LAST_MODIFIED_TIME"));
        return DateFormatUtil.covertDateToFormat(new Date(date), null);
    }
}
