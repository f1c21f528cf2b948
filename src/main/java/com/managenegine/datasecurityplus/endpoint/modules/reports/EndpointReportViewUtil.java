/*
 * Finds the audit profiles that an endpoint report can be narrowed to. The profile type comes from
 * the request or, failing that, from the first entry of the cached profile-type list, and the
 * profiles of that type are read from DspEndpointAuditProfiles and returned as id-and-name pairs.
 */
package com.managenegine.datasecurityplus.endpoint.modules.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.cache.EndpointCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The audit profiles a report of the endpoints can be narrowed to: those of the report's profile
 * type.
 */
public class EndpointReportViewUtil {

    private static volatile EndpointReportViewUtil instance;

    public static EndpointReportViewUtil getInstance() {
        if (instance == null) {
            synchronized (EndpointReportViewUtil.class) {
                if (instance == null) {
                    instance = new EndpointReportViewUtil();
                }
            }
        }
        return instance;
    }

    /** ProfileTypeId of the request, or the first endpoint profile type. */
    public Long getProfileTypeIdFromJson(JSONObject jsonData) throws Exception {
        // An explicit ProfileTypeId in the request always wins over the cache.
        if (jsonData.has("ProfileTypeId")) {
            return jsonData.getLong("ProfileTypeId");
        }
        ArrayList<HashMap<String, Object>> types = EndpointCacheHandler.getProfileTypesList();
        // Null when the cache has no profile types; the caller then gets profiles of every type.
        return types.isEmpty() ? null : (Long) types.get(0).get("ProfileTypeId");
    }

    /** [{OBJECT_ID, OBJECT_NAME}] of the audit profiles of the request's profile type. */
    public ArrayList<HashMap<String, Object>> getProfilesBasedOnReportId(JSONObject jsonData, JSONObject reportDetails) throws Exception {
        ArrayList<HashMap<String, Object>> profiles = new ArrayList<HashMap<String, Object>>();
        Long profileTypeId = getProfileTypeIdFromJson(jsonData);
        // A null criteria reads the whole table, as in listProfiles, so no type filter is applied.
        Criteria criteria = profileTypeId == null ? null : new Criteria(Column.getColumn("DspEndpointAuditProfiles", "PROFILE_TYPE_ID"), profileTypeId, QueryConstants.EQUAL);
        // Each row becomes an OBJECT_ID and OBJECT_NAME pair, in the order the persistence returns
        // them.
        Iterator<?> rows = CommonUtil.getPersistence().get("DspEndpointAuditProfiles", criteria).getRows("DspEndpointAuditProfiles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap<String, Object> profile = new HashMap<String, Object>();
            profile.put("OBJECT_ID", row.get("PROFILE_ID"));
            profile.put("OBJECT_NAME", row.get("PROFILE_NAME"));
            profiles.add(profile);
        }
        return profiles;
    }
}
