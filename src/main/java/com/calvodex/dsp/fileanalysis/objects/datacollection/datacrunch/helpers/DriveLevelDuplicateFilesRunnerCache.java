package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.helpers;

import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Walks the duplicate-files view for one drive one page (5000 rows) at a time and keeps only the
 * current page's paths in memory. The cache only moves forward, so callers must ask in ascending
 * sortable-path order, ignoring case.
 */
public class DriveLevelDuplicateFilesRunnerCache {

    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");
    private static final long MAX_ROW_COUNT = 5000L;
    private Long totalCount = 0L;
    private Long currentOffset = 1L; //Setting offset to one, since the cache is advanced as soon as the instance is created
    private String lastSortablePath;
    private HashSet<String> duplicate_cache;
    private String searchAfter = null;
    AnalysisReportView duplicateFilesRunnerView;
    private final String volumeName;

    public DriveLevelDuplicateFilesRunnerCache(Long serverId, String volumeName) {
        long duplicateFilesRunnerViewId = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_79_b");
        this.volumeName = volumeName;
        duplicateFilesRunnerView = AnalysisReportViewManager.getInstance().getReportView(duplicateFilesRunnerViewId, serverId);
        duplicate_cache = new HashSet<>();
        // If this fails, totalCount stays 0 and every isDuplicate call returns false.
        try {
            advanceCache();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to instantiate initial cache for DuplicateFilesRunnerCache", ex);
        }
    }

    private void advanceCache() throws Exception {

        JSONObject criteria = constructCriteria();
        // Each page continues from searchAfter, not from an offset.
        JSONObject duplicateFilesRunnerViewResult = duplicateFilesRunnerView.getViewDataAsRawFormat(criteria, ReportViewConstants.ReturnType.TABLE_VIEW);

        try {
            dumpViewResultToCache(duplicateFilesRunnerViewResult);
        } catch (Exception ex) {
            // Even if the dump fails, the counters below still advance, so that page's paths are
            // skipped.
            logger.log(Level.SEVERE, "Failed to dump result to duplicateFilesRunnerCache. View result-" + duplicateFilesRunnerViewResult.toString());
        }

        //Update totalCount && other such parameters
        this.totalCount = duplicateFilesRunnerViewResult.getLong("TotalCount");
        this.searchAfter = duplicateFilesRunnerViewResult.get("searchAfter").toString();
        // Counts rows requested plus one. After two pages it is 10001, and the end is reached once
        // this exceeds TotalCount.
        this.currentOffset = currentOffset + MAX_ROW_COUNT;
    }

    /**
     * Checks the local in-memory cache if it contains the file sortable path
     * specified. If the cache doesn't, it will query and update cache if needed
     *
     * @param sortableLocalPath - The local path of the file that needs to be
     * looked at
     * @return TRUE/FALSE depending on the file being a duplicate or not
     * @throws Exception
     */
    public boolean isDuplicate(String sortableLocalPath) throws Exception {
        boolean isDuplicate = false;

        //Edge case no.1: View has no results
        if (totalCount > 0) {
            if (duplicate_cache.contains(sortableLocalPath)) {
                isDuplicate = true;
            } else if (sortableLocalPath.compareToIgnoreCase(lastSortablePath) > 0) { //Advance cache if it's not yet the end
                if (!endOfCache()) {
                    advanceCache();
                    // Recurses once for every further page fetched.
                    isDuplicate = isDuplicate(sortableLocalPath); //Recursive call on the next page
                }
            }
        }
        return isDuplicate;
    }

    private boolean endOfCache() {
        return this.currentOffset > this.totalCount;
    }

    private void dumpViewResultToCache(JSONObject duplicateFilesRunnerViewResult) throws Exception {
        // Replaces the previous page's set rather than adding to it.
        duplicate_cache = new HashSet<>();
        List<Object> duplicateFilesRunnerViewResultList = ServerUtil.JsonObjectArrayToList((JSONArray) duplicateFilesRunnerViewResult.get("reportList"));
        HashMap<?, ?> duplicateFileObjectMap;
        String sortableLocalPath;

        for (Object duplicateFileObject : duplicateFilesRunnerViewResultList) {
            duplicateFileObjectMap = (HashMap<?, ?>) duplicateFileObject;

            //Filter and store file paths
            sortableLocalPath = duplicateFileObjectMap.get("SORTABLE_LOCAL_PATH").toString();
            duplicate_cache.add(sortableLocalPath);
        }

        int lastIndex = duplicateFilesRunnerViewResultList.size() - 1;
        // An empty page keeps the previous lastSortablePath.
        if (lastIndex >= 0) {
            duplicateFileObjectMap = (HashMap<?, ?>) duplicateFilesRunnerViewResultList.get(lastIndex);
            lastSortablePath = duplicateFileObjectMap.get("SORTABLE_LOCAL_PATH").toString();
        }
    }

    // Construct the criteria for the view
    private JSONObject constructCriteria() {
        JSONObject criteriaJSON = new JSONObject();
        JSONObject pageCriteria = new JSONObject();
        pageCriteria.put("rangeValue", MAX_ROW_COUNT);
        // Stays 1 because SEARCH_AFTER moves the window.
        pageCriteria.put("startValue", 1);
        pageCriteria.put("totalCount", totalCount);
        criteriaJSON.put("PAGE_CRITERIA", pageCriteria);

        if (searchAfter != null) {
            criteriaJSON.put("SEARCH_AFTER", searchAfter);
        }

        criteriaJSON.put("DRIVE_LETTER", volumeName);

        return criteriaJSON;
    }
}
