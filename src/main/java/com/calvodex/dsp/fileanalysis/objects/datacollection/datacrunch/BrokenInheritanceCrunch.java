/*
 * Rebuilds the SecurityPermissionCrunch rows for one server by merging three paged report views.
 * runCrunch first resolves the views mapped to this crunch ID and deletes the server's old rows.
 * It then pages the file-info view into a map keyed by upper-cased SECURITY_UNIQUE_KEY that holds
 * file, folder and size totals, and pages the stale-file view to add STALE_COUNT to keys already
 * in that map. Finally it pages the security-descriptor view, joins each descriptor with its map
 * entry and with owner data from the directory cache, and writes the rows one page at a time. A
 * caught failure sets the returned status to ERROR_OCCURRED without stopping the remaining rows of
 * that loop.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.eventVariables.SecurityObjectCacheAPI;
import com.calvodex.dsp.fileanalysis.objects.reports.analysis.FileInfoReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.analysis.SecurityDescriptorReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.cache.FAPObjectCacheAPI;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crunch whose output table prefix is SecurityPermissionCrunch; the descriptor view's
 * BLOCKED_INHERITANCE and IS_EXCESSIVE strings become the IS_INHERITANCE_BLOCKED and EXCESSIVE_SD
 * booleans on each row.
 */
public class BrokenInheritanceCrunch extends DataCruncher {

    /**
     * Day count read from the stale configuration; it is only sent as DAYS.VALUE in the
     * stale-files report input, while owner staleness in runCrunch uses its own 90-day cutoff.
     */
    private Long staleThreshold=0l;
    /**
     * Page size for both file-info views: pages start at offsets 1, 10001, 20001 and so on.
     */
    private static final Long OFFSET = 10000l;
    /**
     * Page size for the security-descriptor view, a tenth of OFFSET.
     */
    private static final Long OFFSET_SMALL = 1000l;
    public BrokenInheritanceCrunch(Long serverId,Row collectorRow, CrunchWrapper crunchWrapper) {
        super(serverId,collectorRow, crunchWrapper);
        // Configuration is read at construction, so a non-numeric or absent setting throws
        // NumberFormatException here rather than in runCrunch.
        staleThreshold = setThresholdValue();
        tablePrefix ="SecurityPermissionCrunch";
    }

    /**
     * Parses the STALE_CONFIG configuration string as a long; it is called once, from the
     * constructor.
     */
    private Long setThresholdValue() {
        return Long.parseLong((String)FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.STALE_CONFIG.reportNameId));
    }
    /**
     * Builds the query input for the file-info views. The drive-letter and security-ID filters are
     * added only when non-null, the group-by sum column is always added, and a PAGE_CRITERIA block
     * of OFFSET rows starting at offset is added whenever offset is non-zero. JSON errors are
     * printed, and the partly built object is still returned.
     */
    private JSONObject constructFileMetadataCriteria(Long offset, Long totalCount, String driveLetter, Long securityId) {
        JSONObject jObj = new JSONObject();
        try{
            if(driveLetter!=null) {
                jObj.put("DRIVE_LETTER_CRITERIA", driveLetter);
            }
            if(securityId!=null){
                jObj.put("SECURITY_ID_CRITERIA", securityId);
            }
            jObj.put("${SUM_REPLACE_CRITERIA}", getGroupBySumCol());
            JSONObject pageCriteria = new JSONObject();
            try {
                // runCrunch starts every offset at 1, so each call it makes carries PAGE_CRITERIA;
                // a zero offset leaves the block out.
                if(offset!=0) {
                    pageCriteria.put("rangeValue", OFFSET);
                    pageCriteria.put("startValue", offset);
                    // totalCount is the TotalCount from the previous page, or 0 on the first
                    // request.
                    pageCriteria.put("totalCount", totalCount);
                    jObj.put("PAGE_CRITERIA", pageCriteria);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }
    /**
     * Adds REPORT_INPUT {DAYS: {VALUE: staleThreshold}} on top of the file-metadata criteria, so
     * the stale view gets the same paging and filters plus the configured day count.
     */
    private JSONObject constructStaleFilesCriteria(Long offset, Long totalCount, String driveLetter, Long securityId) throws JSONException {
        JSONObject JObj = constructFileMetadataCriteria( offset, totalCount, driveLetter, securityId);
        JSONObject daysObject = new JSONObject();
        daysObject.put("VALUE",staleThreshold);
        JSONObject reportInput = new JSONObject();
        reportInput.put("DAYS",daysObject);
        JObj.put("REPORT_INPUT",reportInput);
        return JObj;
    }
    /**
     * Same paging shape as the file-info criteria, but with OFFSET_SMALL rows per page and no
     * filters.
     */
    private JSONObject constructSDCriteria(Long offset, Long totalCount){
        JSONObject jObj = new JSONObject();
        JSONObject pageCriteria = new JSONObject();
			try {
				if(offset!=0) {
					pageCriteria.put("rangeValue", OFFSET_SMALL);
					pageCriteria.put("startValue", offset);
					pageCriteria.put("totalCount", totalCount);
					jObj.put("PAGE_CRITERIA", pageCriteria);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
        return jObj;
    }
    private HashMap<String,Object> constructOpenAcessCriteria(){
        HashMap<String,Object> criteria=null;
        return criteria;
    }

    /**
     * Synchronized, so two calls on the same instance cannot interleave the delete and the
     * page-by-page inserts for this server. Returns SUCCESS unless some step caught an exception.
     */
    @Override
    public synchronized Long runCrunch() {
        Long status = CrunchConstants.CrunchStatus.SUCCESS;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Owner names that get the built-in department label when the directory cache holds no
        // department for them.
        Set<String> builtinAccounts = new HashSet<>(Arrays.asList("Local System", "Trusted Installer", "Administrators", "NT Authority Local Service", "NT Authority Network Service", "Guest", "Default Account"));
        logger.info("Running crunch for BrokenInheritance serverID " + serverID);
        // Only logs when the configured threshold is zero; the run still goes ahead.
        if (this.staleThreshold == 0) {
            logger.info("Stale  " + serverID);
        }
        // Cutoff in Unix seconds: now minus 90 days (7,776,000 s). Owners whose last logon
        // converts to an earlier time are flagged IS_STALE.
        Long staleThreshold = (System.currentTimeMillis() / 1000) - (90 * 24 * 3600);//90 days in seconds for stale
        SecurityDescriptorReportView sdView=null;
        FileInfoReportView sdFileInfoView=null;
        FileInfoReportView sdFileInfoStaleView=null;
        // Each CrunchViewMapping row for this crunch names one report view. The three recognised
        // names fill the three view variables, and other names are ignored. If a name is absent,
        // its view stays null and the first call on it throws into the outer catch, which ends the
        // run with ERROR_OCCURRED.
        Criteria criteria = new Criteria(Column.getColumn("CrunchViewMapping","CRUNCH_ID"), crunchID, QueryConstants.EQUAL);
        try {
            DataObject dObj = CommonUtil.getPersistence().get("CrunchViewMapping", criteria);
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("CrunchViewMapping");
                while(iter.hasNext()) {
                    Row row = iter.next();
                    Long viewId = (Long)row.get("REPORT_VIEW_ID");
                    if(row.get("REPORT_VIEW_NAME").equals("SecurityCrunchView")) {
                        sdView = (SecurityDescriptorReportView)  AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                    }else if(row.get("REPORT_VIEW_NAME").equals("SdFileInfoView")) {
                        sdFileInfoView = (FileInfoReportView)  AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                    }else if(row.get("REPORT_VIEW_NAME").equals("SdFileInfoStaleView")) {
                        sdFileInfoStaleView = (FileInfoReportView)  AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                    }
                }
            }
            JSONObject jsonData=new JSONObject();
            // Every page loop starts at offset 1 with a total of 0; after the first request, each
            // loop replaces the total with the view's TotalCount.
            Long totalCount = 0l, offset = 1l,totalMetadataCount=0l,metaDataOffset=1l;
            Criteria crunchCriteria = new Criteria(Column.getColumn("SecurityPermissionCrunch", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            // Clears this server's earlier crunch rows first, so the pages inserted below replace
            // the previous run's rows rather than adding to them.
            CommonUtil.getPersistenceLite().delete(crunchCriteria);
            WritableDataObject wDobj = new WritableDataObject();
            // Maps each upper-cased security key to its counts: IS_DIRECTORY, DIRECTORY_COUNT,
            // FILE_COUNT, FILE_SIZE, and later STALE_COUNT.
            HashMap<String,HashMap<String,Object>> metaDataMap = new HashMap<>();
            logger.info("FileMetadata for BrokenInheritance "+serverID);
            // Continues while TotalCount exceeds the next start offset. With 25,000 rows the pages
            // start at 1, 10001 and 20001, and the loop ends once the offset reaches 30001.
            do {
                JSONObject fileMetadataJOBj = constructFileMetadataCriteria(metaDataOffset, totalMetadataCount,null,null);
                JSONObject fileMetadata = sdFileInfoView.getViewDataAsRawFormat(fileMetadataJOBj, ReportViewConstants.ReturnType.TABLE_VIEW);
                totalMetadataCount = fileMetadata.getLong("TotalCount");
                logger.info("fileMetadataCount"+totalMetadataCount.toString());
                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileMetadata.get("reportList"));
                metaDataOffset = metaDataOffset + OFFSET;
                for (Object fileMapObject : reportList) {
                    HashMap<String, Object> fileMap = (HashMap<String, Object>) fileMapObject;
                    try{
                        HashMap<String,Object> innerMostMap = new HashMap<>();
                        Long count = Long.parseLong(fileMap.get("TOTAL_COUNT").toString());
                        String securityUniqueKey = (String) fileMap.get("SECURITY_UNIQUE_KEY");
                        // Keys are upper-cased so that lookups from the other two views match
                        // regardless of case.
                        securityUniqueKey = securityUniqueKey.toUpperCase();
                        boolean isDirectory = false;
                        // A report row carries either a directory total or a file total with size;
                        // a row without IS_DIRECTORY leaves isDirectory false and is treated as
                        // files.
                        if(fileMap.containsKey("IS_DIRECTORY")) {
                            isDirectory =Boolean.parseBoolean(fileMap.get("IS_DIRECTORY").toString());
                            innerMostMap.put("IS_DIRECTORY",isDirectory);
                            if(isDirectory) {
                                innerMostMap.put("DIRECTORY_COUNT", count);
                            } else {
                                innerMostMap.put("FILE_COUNT", count);
                                innerMostMap.put("FILE_SIZE", fileMap.get("FILE_SIZE"));
                            }
                        }
                        // A later row for a known key merges into the existing entry, so a
                        // directory row and a file row for the same key end up together. A
                        // repeated row of the same kind overwrites the earlier count rather than
                        // adding to it.
                        if(metaDataMap.containsKey(securityUniqueKey)){
                            HashMap<String, Object> securityUniqueKeyMap = metaDataMap.get(securityUniqueKey);
                            if(isDirectory) {
                                securityUniqueKeyMap.put("DIRECTORY_COUNT", count);
                            }else{
                                securityUniqueKeyMap.put("FILE_COUNT", count);
                                securityUniqueKeyMap.put("FILE_SIZE", fileMap.get("FILE_SIZE"));
                            }
                        }
                        else{
                            metaDataMap.put(securityUniqueKey,innerMostMap);
                        }
                    } catch (Exception e) {
                        // A bad row marks the run as failed, but the loop carries on with the next
                        // row.
                        status = CrunchConstants.CrunchStatus.ERROR_OCCURRED;
                        e.printStackTrace();
                    }
                }
            } while (totalMetadataCount > metaDataOffset);
            // Second pass, over the stale view, with the same paging as the first.
            Long totalStaleMetadataCount=0l,staleMetaDataOffset=1l;
            logger.info("FileMetadataStale for BrokenInheritance serverID "+serverID);
            do {
                JSONObject fileMetadataJOBj = constructStaleFilesCriteria(staleMetaDataOffset, totalStaleMetadataCount,null,null);
                JSONObject fileMetadata = sdFileInfoStaleView.getViewDataAsRawFormat(fileMetadataJOBj, ReportViewConstants.ReturnType.TABLE_VIEW);
                totalStaleMetadataCount = fileMetadata.getLong("TotalCount");
                logger.info("fileStaleMetadataCount"+totalStaleMetadataCount.toString());
                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) fileMetadata.get("reportList"));
                staleMetaDataOffset = staleMetaDataOffset + OFFSET;
                for (Object fileMapObject : reportList) {
                    HashMap<String, Object> fileMap = (HashMap<String, Object>) fileMapObject;
                    try{
                        Long count = Long.parseLong(fileMap.get("TOTAL_COUNT").toString());
                        String securityUniqueKey = (String) fileMap.get("SECURITY_UNIQUE_KEY");
                        securityUniqueKey = securityUniqueKey.toUpperCase();
                        // Stale counts are kept only for keys the file-info pass already saw;
                        // other keys are logged and dropped.
                        if(metaDataMap.containsKey(securityUniqueKey)){
                            HashMap<String, Object> securityUniqueKeyMap = metaDataMap.get(securityUniqueKey);
                            securityUniqueKeyMap.put("STALE_COUNT", count);
                        }
                        else{
                            logger.info("securityUniqueId "+securityUniqueKey+ "not present");
                        }
                    } catch (Exception e) {
                        status = CrunchConstants.CrunchStatus.ERROR_OCCURRED;
                        e.printStackTrace();
                    }
                }
            } while (totalStaleMetadataCount > staleMetaDataOffset);
            // Raw keys already written in this run. A key repeated in a later page is skipped, so
            // each raw key yields at most one row.
            List<String> securityUniqueKeyList = new ArrayList<>();
            do {
                // A fresh object for each page, so each page's rows are persisted by their own add
                // call at the end of the iteration.
                wDobj = new WritableDataObject();
                // Pages of OFFSET_SMALL rows: with 2,500 descriptors the pages start at 1, 1001
                // and 2001.
                jsonData = constructSDCriteria(offset, totalCount);
                JSONObject sdJObj = sdView.getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                totalCount = sdJObj.getLong("TotalCount");
                logger.info("BrokenInheritanceCrunchCount"+totalCount);
                List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) sdJObj.get("reportList"));
                offset = offset + OFFSET_SMALL;
                for (Object securityMapObject : reportList) {
                    HashMap<String, Object> securityMap = (HashMap<String, Object>) securityMapObject;
                    Row row = null;
                    try {
                        String securityUniqueKey = (String) securityMap.get("SECURITY_UNIQUE_KEY");
                        if(securityUniqueKeyList.contains(securityUniqueKey)){
                            continue;
                        }
                        securityUniqueKeyList.add(securityUniqueKey);
                        row = new Row("SecurityPermissionCrunch");
                        String ownerSid = (String) securityMap.get("OWNER_SID");
                        securityUniqueKey = securityUniqueKey.toUpperCase();
                        row.set("SERVER_ID", serverID);
                        row.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
                        row.set("DRIVE_LETTER", (String) securityMap.get("DRIVE_LETTER"));
                        row.set("SECURITY_ID", Long.valueOf(Long.parseLong(securityMap.get("SECURITY_ID").toString())));
                        row.set("OWNER_SID", ownerSid);
                        Long fileCount = 0l,folderCount=0l,fileSize=0l,staleCount=0l,activeFilesCount=0l;
                        // A key with no file-info entry keeps all five counts at zero.
                        if(metaDataMap.containsKey(securityUniqueKey)){
                            HashMap<String , Object> securityUniqueKeyMap = metaDataMap.get(securityUniqueKey);
                            if(securityUniqueKeyMap.containsKey("FILE_COUNT")){
                                fileCount = (Long)securityUniqueKeyMap.get("FILE_COUNT");
                            }
                            if(securityUniqueKeyMap.containsKey("DIRECTORY_COUNT")){
                                folderCount = (Long)securityUniqueKeyMap.get("DIRECTORY_COUNT");
                            }
                            if(securityUniqueKeyMap.containsKey("FILE_SIZE")){
                                fileSize = Long.parseLong(securityUniqueKeyMap.get("FILE_SIZE").toString());
                            }
                            if(securityUniqueKeyMap.containsKey("STALE_COUNT")){
                                staleCount = (Long)securityUniqueKeyMap.get("STALE_COUNT");
                            }
                            // Active files are file count minus stale count, floored at zero: 120
                            // files with 30 stale gives 90, and 120 files with 150 stale gives 0.
                            activeFilesCount = fileCount - staleCount;
                            if(activeFilesCount<0){
                                activeFilesCount=0l;
                            }
                            // Removing the entry means a later row whose key upper-cases to the
                            // same value gets zero counts, so the totals are not counted twice.
                            metaDataMap.remove(securityUniqueKey);
                        }
                        row.set("FILE_COUNT", fileCount);
                        row.set("FOLDER_COUNT",folderCount);
                        row.set("FILE_SIZE",fileSize);
                        row.set("STALE_COUNT",staleCount);
                        row.set("ACTIVE_COUNT",activeFilesCount);
                        FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
                        // Owner name and department come from the cache lookup by SID: index 0
                        // holds the name and index 3 the department.
                        if (cObj != null && (String)securityMap.get("OWNER_SID") != null) {
                            Object[] userObj = FAPObjectCacheAPI.getInstance().getObjectNameFromSID(cObj.getDomainID(), (String) securityMap.get("OWNER_SID"), null, false);
                            row.set("OWNER_NAME",userObj[0]);
                            // With no department, built-in accounts get the built-in label and all
                            // other owners get the unassigned label; a department of "-" is also
                            // treated as unassigned.
                            if (userObj[3] == null) {
                                if (builtinAccounts.contains(userObj[0])) {
                                    row.set("OWNER_DEPARTMENT", rb.getString("fap.reports.builtin_owner_department"));
                                } else {
                                    row.set("OWNER_DEPARTMENT", rb.getString("fap.reports.unassigned_owner_department"));
                                }
                            } else if (userObj[3].equals("-")) {
                                row.set("OWNER_DEPARTMENT", rb.getString("fap.reports.unassigned_owner_department"));
                            } else {
                                row.set("OWNER_DEPARTMENT", userObj[3]);
                            }
                        }
                        row.set("IS_INHERITANCE_BLOCKED", Boolean.valueOf((String) securityMap.get("BLOCKED_INHERITANCE")));
                        row.set("EXCESSIVE_SD",Boolean.valueOf((String) securityMap.get("IS_EXCESSIVE")));
                        row.set("SECURITY_UNIQUE_KEY",securityUniqueKey);
                        // Second cache lookup by owner SID. Every type other than WELLKNOWNSID
                        // records the object GUID, and only the USER type gets the stale, disabled
                        // and expiry flags.
                        HashMap<String, Object> userMap = FAPObjectCacheAPI.getInstance().getUserRowFromUserSID((String) securityMap.get("OWNER_SID"));
                        if (userMap != null) {
                            Row userRow = (Row) userMap.get("Row");
                            String type = (String) userMap.get("Type");
                            if (!type.equals("WELLKNOWNSID")) {
                                row.set("OWNER_GUID", userRow.get("OBJECT_GUID"));
                            }
                            if(type.equals("USER")) {
                                if (userRow.get("LAST_LOGON_TIME") != null) {
                                    // Stale only when the last logon time is positive and, once
                                    // converted from file time, falls before the 90-day cutoff; a
                                    // zero logon time is never stale.
                                    row.set("IS_STALE", ((Long) userRow.get("LAST_LOGON_TIME")) > 0 && ((TimeUtil.getUnixTimeFromFileTime((Long) userRow.get("LAST_LOGON_TIME"))) < staleThreshold));
                                }
                                if (userRow.get("ACCOUNT_STATUS") != null) {
                                    // Disabled whenever the status text contains "Disabled".
                                    row.set("IS_DISABLED", userRow.get("ACCOUNT_STATUS").toString().contains("Disabled"));
                                }
                                if (userRow.get("ACCOUNT_EXPIRY_DATE") != null) {
                                    long expiredUnixTime = TimeUtil.getUnixTimeFromFileTime((Long) userRow.get("ACCOUNT_EXPIRY_DATE"));
                                    // An expiry of 0 means the account is not expired; otherwise
                                    // it is expired when the converted time falls before now.
                                    row.set("IS_EXPIRED", ((Long) userRow.get("ACCOUNT_EXPIRY_DATE")) != 0 && (expiredUnixTime < (System.currentTimeMillis() / 1000)));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on this descriptor marks the run as failed; the row built so
                        // far may still be added below.
                        logger.log(Level.SEVERE,"Exception in brokenInheritanceCrunch");
                        status = CrunchConstants.CrunchStatus.ERROR_OCCURRED;
                        e.printStackTrace();
                    }
                    // A row is kept only once SERVER_ID and DRIVE_LETTER are set. A row that
                    // failed partway after those two steps is therefore still cached and saved,
                    // with whatever fields were set before the failure.
                    if (row != null && row.get("SERVER_ID") != null && row.get("DRIVE_LETTER")!=null) {
                        SecurityObjectCacheAPI.getInstance().updateSdMap(row);
                        wDobj.addRow(row);
                    }
                }
                // Persists this page's rows before the next page is requested, so a failure in a
                // later page leaves the earlier pages written.
                CommonUtil.getPersistence().add(wDobj);
            } while (totalCount > offset);
        } catch (Exception e) {
            // Failures outside the per-row handlers end the run here; rows from pages already
            // added stay in the table.
            status = CrunchConstants.CrunchStatus.ERROR_OCCURRED;
            e.printStackTrace();
        }
        return status;
    }

    /**
     * The prerequisite result is taken directly from CrunchUtil.checkDEAvailability.
     */
    @Override
    boolean checkCrunchPrerequisites() {
        return CrunchUtil.checkDEAvailability();
    }

    private Row getUserRow(String ownerName) {
        return null;
    }
}
