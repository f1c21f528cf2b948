/*
 * Rebuilds the AccessControlCrunch table for one server from the security-descriptor report view
 * mapped to this crunch. runCrunch finds that view, deletes the server's existing rows, then pages
 * through the view 100 records at a time, using constructSDCriteria to build each page request.
 * Each distinct descriptor's DACL is expanded into one row per access control entry, with SIDs
 * resolved to names, and rows are written in batches. The result is 3 when the page loop finishes
 * and 2 when an exception escapes it.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.reports.analysis.SecurityDescriptorReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.component.adobjects.cache.FAPObjectCacheAPI;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessControlCrunch extends DataCruncher {

    public AccessControlCrunch(Long serverId, Row collectorRow, CrunchWrapper crunchWrapper) {
        super(serverId, collectorRow, crunchWrapper);
    }

    /**
     * Builds the paging request for the view: startValue is the 1-based record offset, rangeValue
     * the page size of 100, and totalCount the count reported by the previous page.
     */
    private JSONObject constructSDCriteria(Long offset, Long totalCount) {
        JSONObject jObj = new JSONObject();
        JSONObject pageCriteria = new JSONObject();

        try {
            // Only a zero offset gives an empty object; runCrunch starts at 1, so each of its
            // calls carries page criteria, the first one with totalCount 0.
            if (offset != 0L) {
                pageCriteria.put("rangeValue", 100L);
                pageCriteria.put("startValue", offset);
                pageCriteria.put("totalCount", totalCount);
                jObj.put("PAGE_CRITERIA", pageCriteria);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    synchronized public Long runCrunch() {
        Long status = 3L;
        logger.info("Running crunch for AccessControlCrunch serverID " + serverID);

        SecurityDescriptorReportView sdView = null;
        Criteria criteria = new Criteria(Column.getColumn("CrunchViewMapping", "CRUNCH_ID"), crunchID, 0);

        try {
            DataObject dObj = CommonUtil.getPersistence().get("CrunchViewMapping", criteria);

            // If several mapped rows are named SdCrunchView, the last one wins; if none is, sdView
            // stays null and the first page fetch throws, which ends the run with status 2.
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("CrunchViewMapping");

                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long viewId = (Long) row.get("REPORT_VIEW_ID");
                    if (row.get("REPORT_VIEW_NAME").equals("SdCrunchView")) {
                        sdView = (SecurityDescriptorReportView) AnalysisReportViewManager
                                .getInstance()
                                .getReportView(viewId, serverID);
                    }
                }
            }

            // Clears every row previously produced for this server so a rerun replaces the data
            // rather than adding duplicates.
            Criteria crunchCriteria = new Criteria(Column.getColumn("AccessControlCrunch", "SERVER_ID"), serverID, 0);
            CommonUtil.getPersistenceLite().delete(crunchCriteria);
            JSONObject jsonData = new JSONObject(); // Holds PAGE_CRITERIA with startValue, rangeValue and totalCount
            JSONObject sdJObj = new JSONObject();
            Long totalCount = 0L; //to track the total count while fetching result
            Long offset = 1L;
            List<Object> reportList = new ArrayList<Object>();
            WritableDataObject wDobj = new WritableDataObject();
            List<String> securityUniqueKeyList = new ArrayList<String>();
            HashMap<String, Object> securityMap = new HashMap<String, Object>();
            JSONObject dacl = new JSONObject();
            HashMap<String, Object> daclMap = new HashMap<String, Object>();
            List aceMapList = new ArrayList();
            HashMap<String, Object> aceMap = new HashMap<String, Object>();
            FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);

            // Paging trace: with totalCount 250, pages start at 1, 101 and 201; after the third,
            // offset is 301 and the loop stops.
            do {
                wDobj = new WritableDataObject();
                jsonData = constructSDCriteria(offset, totalCount);
                sdJObj = sdView.getViewDataAsRawFormat(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
                // totalCount is refreshed from every page, so the loop bound follows the latest
                // count the view reports.
                totalCount = sdJObj.getLong("TotalCount");
                logger.log(Level.FINE, "AccessControlCrunchCount - " + totalCount);
                reportList = ServerUtil.JsonObjectArrayToList((JSONArray) sdJObj.get("reportList"));
                offset = offset + 100L;

                for (Object securityMapObject : reportList) {
                    securityMap = (HashMap<String, Object>) securityMapObject;

                    try {
                        String securityUniqueKey = (String) securityMap.get("SECURITY_UNIQUE_KEY");

                        // The same descriptor can appear on several pages; the key list spans all
                        // pages, so each descriptor is expanded only once.
                        if (securityUniqueKeyList.contains(securityUniqueKey)) {
                            continue;
                        }
                        securityUniqueKeyList.add(securityUniqueKey);

                        // The DACL arrives as JSON text and is parsed into nested maps whose
                        // ACE_MAP_LIST holds one map per entry.
                        dacl = new JSONObject(securityMap.get("DACL").toString());
                        daclMap = (HashMap) ServerUtil.jsonToMap(dacl);
                        aceMapList = (List) daclMap.get("ACE_MAP_LIST");

                        for (Object aceMapObject : aceMapList) {
                            aceMap = (HashMap<String, Object>) aceMapObject;

                            Row row = new Row("AccessControlCrunch");
                            row.set("SERVER_ID", serverID);
                            row.set("SERVERNAME", cObj.getServerName());
                            row.set("SOURCE_ID", cObj.getDomainID());
                            row.set("DRIVE_LETTER", (String) securityMap.get("DRIVE_LETTER"));
                            row.set("SECURITY_ID",Long.parseLong(securityMap.get("SECURITY_ID").toString()));
                            // Taken per row, so rows from one run can carry different generation
                            // values.
                            row.set("REPORT_GENERATION_ID", System.currentTimeMillis());

                            row.set("USER_SID", aceMap.get("SID"));
                            String userSid = (String) aceMap.get("SID");

                            // Entries without a SID are stored with no USER_NAME.
                            if (userSid != null) {
                                Object[] userObj = FAPObjectCacheAPI.getInstance().getObjectNameFromSID(cObj.getDomainID(), userSid, null, false);
                                row.set("USER_NAME", (String) userObj[0]);
                            }
                            row.set("ACCESS_MASK", aceMap.get("ACCESS_MASK"));
                            row.set("ACE_TYPE", aceMap.get("ACE_TYPES"));
                            row.set("ACE_FLAG", aceMap.get("ACE_FLAGS"));
                            row.set("SECURITY_UNIQUE_KEY", securityUniqueKey);
                            wDobj.addRow(row);
                        }
                        // The size check runs after a whole descriptor, so a batch can exceed 1000
                        // rows by up to that descriptor's entry count.
                        if (wDobj.size("AccessControlCrunch") >= 1000) {
                            CommonUtil.getPersistence().add(wDobj);
                            wDobj = new WritableDataObject();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Writes whatever remains for this page, which may be nothing, before the next
                // page is requested.
                CommonUtil.getPersistence().add(wDobj);

            } while (totalCount > offset);
        } catch (Exception e) {
            // Any failure outside the per-descriptor handler, including the delete or a page
            // fetch, stops the run; rows already written are kept.
            status = 2L;
            logger.info(e.toString());
        }
        logger.info("Completed crunch for AccessControlCrunch serverID " + serverID);
        return status;
    }

    @Override
    boolean checkCrunchPrerequisites() {
        // The crunch may run only when the check in CrunchUtil reports availability.
        return CrunchUtil.checkDEAvailability();
    }
}
