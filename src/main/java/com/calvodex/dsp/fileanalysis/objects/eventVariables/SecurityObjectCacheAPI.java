/*
 * Caches security descriptors per server and key, loading misses first from the
 * SecurityPermissionCrunch table and then from a report view. A single instance is created lazily
 * with double-checked locking on a volatile field. It holds a two-level map from server id to
 * security unique key to descriptor. getSecurityDescriptor fills the map on every miss, using a
 * key-only descriptor when neither source finds anything, so later lookups for that key skip the
 * database. updateSdMap lets callers put a descriptor built from a row straight into the map,
 * replacing any entry with the same key.
 */
package com.calvodex.dsp.fileanalysis.objects.eventVariables;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.analysis.SecurityDescriptorReportView;
import com.calvodex.dsp.fileanalysis.objects.security.SecurityDescriptor;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityObjectCacheAPI {

    private static final String DE_DELETE_QUERY = "( SECURITY_UNIQUE_KEY:($(conditionValue)) )";
    /**
     * The report view id is resolved once in the constructor and used by every report-view lookup.
     */
    private Long viewId = null;
    private AnalysisReportView sdSearchView = null;

    private static Logger logger = Logger.getLogger("FileAnalysisLogger");
    private static volatile SecurityObjectCacheAPI instance = null;
    /**
     * The outer key is the server id and the inner key is the security unique key. Entries are
     * added or replaced, but nothing here removes them.
     */
    private HashMap<Long, HashMap<String, SecurityDescriptor>> securityDescriptorMap = new HashMap<>();

    private SecurityObjectCacheAPI() {
        viewId = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_52");
    }

    public static SecurityObjectCacheAPI getInstance() {
        if (instance == null) {
            synchronized (SecurityObjectCacheAPI.class) {
                if (instance == null) {
                    instance = new SecurityObjectCacheAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Example: the first call for key K on server 5 finds no map for 5. It loads K, or builds a
     * key-only descriptor, and creates server 5's inner map. A second call for K then returns the
     * cached object without any query.
     */
    public SecurityDescriptor getSecurityDescriptor(String securityUniqueKey, Long serverId) {
        SecurityDescriptor sd = null;
        if (securityDescriptorMap.containsKey(serverId)) {
            HashMap<String, SecurityDescriptor> sdMap = securityDescriptorMap.get(serverId);
            if (sdMap.containsKey(securityUniqueKey)) {
                sd = sdMap.get(securityUniqueKey);
            } else {
                sd = getSecurityDescriptorFromDB(securityUniqueKey, serverId);
                if (sd == null) {
                    sd = new SecurityDescriptor(securityUniqueKey);
                }
                updateSdInMap(sd, serverId);
            }
        } else {
            sd = getSecurityDescriptorFromDB(securityUniqueKey, serverId);
            if (sd == null) {
                sd = new SecurityDescriptor(securityUniqueKey);
            }
            updateSdInMap(sd, serverId);
        }
        return sd;
    }

    private void updateSdInMap(SecurityDescriptor sd, Long serverId) {
        if (securityDescriptorMap.containsKey(serverId)) {
            HashMap<String, SecurityDescriptor> sdMap = securityDescriptorMap.get(serverId);
            // The inner key is the descriptor's own securityUniqueKey, not the key the caller
            // asked for, so a later lookup hits the cache only when the two are equal.
            sdMap.put(sd.securityUniqueKey, sd);
        } else {
            HashMap<String, SecurityDescriptor> sdMap = new HashMap<>();
            sdMap.put(sd.securityUniqueKey, sd);
            securityDescriptorMap.put(serverId, sdMap);
        }
    }

    private SecurityDescriptor getSecurityDescriptorFromDB(String securityUniqueKey, Long serverId) {
        // The table is tried first. The report view is queried only when the table gives null,
        // which also happens when the table query failed.
        SecurityDescriptor sd = getSecurityDescriptorFromPG(securityUniqueKey, serverId);
        if (sd == null) {
            sd = getSecurityDescriptorFromDE(securityUniqueKey, serverId);
        }
        return sd;
    }

    private SecurityDescriptor getSecurityDescriptorFromPG(String securityUniqueKey, Long serverId) {
        SecurityDescriptor sd = null;
        try {
            // Both criteria are ANDed, so a key matches only within the given server. When several
            // rows match, only the first is used.
            Criteria sdCriteria = new Criteria(Column.getColumn("SecurityPermissionCrunch", "SECURITY_UNIQUE_KEY"), securityUniqueKey, QueryConstants.EQUAL);
            Criteria serverIdCriteria = new Criteria(Column.getColumn("SecurityPermissionCrunch", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("SecurityPermissionCrunch", sdCriteria.and(serverIdCriteria));
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("SecurityPermissionCrunch");
                sd = new SecurityDescriptor(row);
            }
        } catch (DataAccessException de) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sd;
    }

    private SecurityDescriptor getSecurityDescriptorFromDE(String securityUniqueKey, Long serverId) {
        SecurityDescriptor sd = null;
        try {
            JSONObject jsonData = new JSONObject();
            // The key reaches the view under the ${SECURITY_STRING_CRITERIA} entry of the request
            // JSON.
            jsonData.put("${SECURITY_STRING_CRITERIA}", securityUniqueKey);
            // The view is fetched anew on each call for the cached viewId and this server, and
            // stored in the shared sdSearchView field. A view of another type fails the cast and
            // ends in null through the outer catch.
            sdSearchView = (SecurityDescriptorReportView) AnalysisReportViewManager.getInstance().getReportView(viewId, serverId);
            JSONObject securityInformation = sdSearchView.getViewDataAsRawFormat(jsonData);
            Long totalCount = securityInformation.getLong("TotalCount");
            List<Object> reportList = ServerUtil.JsonObjectArrayToList((JSONArray) securityInformation.get("reportList"));
            // The first entry that converts into a descriptor is returned. An entry whose cast or
            // constructor throws is skipped and the next one is tried; an empty list gives null.
            for (Object fileMapObject : reportList) {
                try {
                    HashMap<String, Object> fileMap = (HashMap<String, Object>) fileMapObject;
                    sd = new SecurityDescriptor(fileMap);
                    if (sd != null) {
                        return sd;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sd;
    }

    public void updateSdMap(Row row) {
        // The server id comes from the row itself, not from the caller.
        SecurityDescriptor sd = new SecurityDescriptor(row);
        String uniqueKey = sd.securityUniqueKey;
        Long serverId = sd.serverId;
        updateSdInMap(sd, serverId);
    }

}
