/*
 * Manages application control profiles and the executables each one lists. The profile row is
 * saved through EndPointCommonUtil, and its executables are stored in DspEndpointBlockExeApps
 * keyed by PROFILE_ID. On each save, the profile's executable rows are deleted and rewritten from
 * the request. The endpoints that use the profile are then pushed a new configuration. Bulk
 * operations remove a deleted profile's executables and record the action in the technician log.
 */
package com.managenegine.datasecurityplus.endpoint.configuration.settings.applicationcontrol;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.constants.CONFIG_TYPE;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application control: profiles of executables the endpoints block
 * (DspEndpointBlockExeProfiles) and the executables of each (DspEndpointBlockExeApps: APP_ID,
 * PROFILE_ID, EXE_NAME, MD5_HASH, SHA256_HASH, FILE_SIZE). A request gives profile_Id ("new" for
 * a new profile), PROFILE_NAME, DESCRIPTION and EXE_DETAILS_FOR_PROFILE, an array of
 * {EXE_NAME, MD5_HASH, SHA256_HASH, FILE_SIZE}.
 */
public class BlockExecutableDBHandler {

    private static final Logger LOGGER = Logger.getLogger(BlockExecutableDBHandler.class.getName());
    private static final String TABLE = "DspEndpointBlockExeProfiles";
    private static final String APPS = "DspEndpointBlockExeApps";
    /**
     * These columns are copied the same way in both directions, on read and on save, so a column
     * added here is handled by both.
     */
    private static final String[] APP_COLUMNS = {"EXE_NAME", "MD5_HASH", "SHA256_HASH", "FILE_SIZE"};
    private static volatile BlockExecutableDBHandler instance;

    public static BlockExecutableDBHandler getInstance() {
        if (instance == null) {
            synchronized (BlockExecutableDBHandler.class) {
                if (instance == null) {
                    instance = new BlockExecutableDBHandler();
                }
            }
        }
        return instance;
    }

    /** The profile's row with the rows of its executables. */
    public DataObject getDataObjectForBlockExeProfile(long profileId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        // The executable rows are merged into the profile's data object, so one object holds the
        // profile row and its executables.
        dataObject.merge(CommonUtil.getPersistence().get(APPS, new Criteria(Column.getColumn(APPS, "PROFILE_ID"), profileId, QueryConstants.EQUAL)));
        return dataObject;
    }

    public Row getBlockExeProfileRowForId(long profileId) throws Exception {
        Row row = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getRow(TABLE);
        if (row == null) {
            throw new Exception("No application control profile " + profileId);
        }
        return row;
    }

    /** The executables of the data object as {APP_ID, EXE_NAME, MD5_HASH, SHA256_HASH, FILE_SIZE}. */
    public JSONArray getApplicationRulesFromDataObject(DataObject dataObject, CONFIG_TYPE configType) throws Exception {
        JSONArray rules = new JSONArray();
        Iterator<?> rows = dataObject.getRows(APPS);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject rule = new JSONObject().put("APP_ID", row.get("APP_ID"));
            for (String column : APP_COLUMNS) {
                // A null column is stored as JSONObject.NULL, which keeps the key present.
                // JSONObject.put with a Java null would remove the key.
                rule.put(column, row.get(column) == null ? JSONObject.NULL : row.get(column));
            }
            rules.put(rule);
        }
        return rules;
    }

    /** "true", "false" or DUPLICATE (the name is taken). */
    public String saveBlockExeProfile(JSONObject request) {
        try {
            Object idValue = request.get("profile_Id");
            // profile_Id is either "new" or an id given as a number or a string. For example, 42
            // and "42" both become 42L.
            Long profileId = "new".equals(idValue) ? null : Long.valueOf(idValue.toString());
            Long saved = EndPointCommonUtil.saveProfile(TABLE, profileId, request.getString("PROFILE_NAME"), request.optString("DESCRIPTION", null), null, null);
            if (saved == null) {
                return EndPointCommonUtil.DUPLICATE;
            }
            // Runs for new profiles as well. The executables of the saved profile are replaced as
            // a whole by the request's list.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(APPS, "PROFILE_ID"), saved, QueryConstants.EQUAL));
            JSONArray apps = request.optJSONArray("EXE_DETAILS_FOR_PROFILE");
            DataObject appRows = new WritableDataObject();
            // A missing EXE_DETAILS_FOR_PROFILE is treated as an empty list, which leaves the
            // profile with no executables.
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                Row row = new Row(APPS);
                row.set("PROFILE_ID", saved);
                for (String column : APP_COLUMNS) {
                    if (app.has(column) && !app.isNull(column)) {
                        // FILE_SIZE is parsed to a Long, so both 2048 and "2048" give 2048L; the
                        // other columns are stored as strings. Keys that are missing or null are
                        // left unset.
                        row.set(column, "FILE_SIZE".equals(column) ? Long.valueOf(app.get(column).toString()) : app.get(column).toString());
                    }
                }
                appRows.addRow(row);
            }
            if (!appRows.isEmpty()) {
                CommonUtil.getPersistence().add(appRows);
            }
            HashSet<Long> one = new HashSet<Long>();
            one.add(saved);
            // Only the endpoints whose policy uses this profile as BLOCK_EXE are updated.
            EndpointManager.getInstance().updateConfigurationInEndpoint(EndPointCommonUtil.getEndpointsForProfiles("BLOCK_EXE", one), ConfigurationType.DEVICES);
            return "true";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: application control profile not saved", ex);
            return "false";
        }
    }

    /** Enables, disables or deletes the selected profiles (operation, selectionList); "true" or "false". */
    public String operateOnBlockExeProfiles(JSONObject request) {
        HashMap<String, Object> result = EndPointCommonUtil.operateOnProfiles(TABLE, "BLOCK_EXE", request);
        boolean success = "true".equals(result.get("status"));
        // The executable rows are removed only after a successful delete of the profiles, since a
        // failed delete leaves them in use.
        if (success && "delete".equalsIgnoreCase(request.optString("operation"))) {
            try {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(APPS, "PROFILE_ID"),
                        EndPointCommonUtil.toLongList(request.getJSONArray("selectionList")).toArray(new Long[0]), QueryConstants.IN));
            } catch (Exception ex) {
                // A failure here is only logged. The result still reports the profile delete as
                // successful.
                LOGGER.log(Level.SEVERE, "ENDPOINT :: executables of deleted profiles not removed", ex);
            }
        }
        @SuppressWarnings("unchecked")
        HashSet<Long> endpoints = (HashSet<Long>) result.get("endpointIDList");
        // Runs for every operation and outcome, using the endpoints collected by
        // operateOnProfiles.
        EndpointManager.getInstance().updateConfigurationInEndpoint(endpoints, ConfigurationType.DEVICES);
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.PROCESS_RESTRICTION, EndpointInternalAuditingUtil.getActionForOperation(request.optString("operation")),
                success, false, (HttpServletRequest) request.opt("HTTP_REQUEST"), request.getJSONArray("selectionList").join(","));
        return String.valueOf(success);
    }
}
