/*
 * Keeps the extra folders of each endpoint as rows of DspEndpointFolders, reads them back as maps
 * from column name to value, and adds, edits, enables, disables or deletes them. Every call that
 * changes rows then passes the endpoints those rows belong to, with ConfigurationType.DEVICES, to
 * EndpointManager.updateConfigurationInEndpoint. A rejected input returns ERROR true before any
 * write or push. The class holds no state apart from its single lazily created instance, and the
 * private helpers build the id criteria and the row maps that the public methods share.
 */
package com.managenegine.datasecurityplus.endpoint.configuration.settings.folders;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The folders an endpoint's agent watches beyond the default ones (DspEndpointFolders:
 * FOLDER_PATH_ID, ENDPOINT_ID, FOLDER_PATH, IS_ENABLED). Answers carry ERROR and MESSAGE.
 */
public class EndpointFoldersHandler {

    private static final String TABLE = "DspEndpointFolders";
    /**
     * Volatile, so that with the double-checked creation in getInstance another thread sees only a
     * fully constructed instance.
     */
    private static volatile EndpointFoldersHandler instance;

    /**
     * The second null check inside the lock keeps two threads that both saw null from creating two
     * instances.
     */
    public static EndpointFoldersHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointFoldersHandler.class) {
                if (instance == null) {
                    instance = new EndpointFoldersHandler();
                }
            }
        }
        return instance;
    }

    /** True when the endpoint has folders of its own. */
    public boolean getCustomStatus(Long endpointId) throws Exception {
        // Any row with this ENDPOINT_ID makes the answer true, whether or not that folder is
        // enabled.
        return !CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL)).isEmpty();
    }

    public HashMap<String, Object> getFolderData(long folderId) throws Exception {
        // getRow gives the first matching row, or null when the id matches none; the null is
        // turned into an exception instead of an empty map.
        Row row = CommonUtil.getPersistence().get(TABLE, idCriteria(folderId)).getRow(TABLE);
        if (row == null) {
            throw new Exception("No folder " + folderId);
        }
        return toMap(row);
    }

    /** The endpoint's folders. */
    public ArrayList<HashMap<String, Object>> getObjects(Long endpointId) throws Exception {
        ArrayList<HashMap<String, Object>> folders = new ArrayList<HashMap<String, Object>>();
        // Disabled folders are included too; each row becomes a map keyed by column name, for
        // example FOLDER_PATH and IS_ENABLED.
        Iterator<?> rows = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL)).getRows(TABLE);
        while (rows.hasNext()) {
            folders.add(toMap((Row) rows.next()));
        }
        return folders;
    }

    /** Adds a folder (no FOLDER_PATH_ID) or changes one: FOLDER_PATH, ENDPOINT_ID, IS_ENABLED. */
    public JSONObject setUpdateFolderData(JSONObject folderData, HttpServletRequest request) throws Exception {
        JSONObject result = new JSONObject().put("ERROR", false).put("MESSAGE", "");
        // optString yields null when FOLDER_PATH is absent; a null or empty result is rejected
        // before ENDPOINT_ID is read or anything is written.
        String path = EndPointCommonUtil.trimAdvanced(folderData.optString("FOLDER_PATH", null));
        if (path == null || path.isEmpty()) {
            return result.put("ERROR", true).put("MESSAGE", "dsp.endpoint.folders.invalid_path");
        }
        Long endpointId = folderData.getLong("ENDPOINT_ID");
        DataObject dataObject;
        Row row;
        // The presence of FOLDER_PATH_ID alone decides between adding a row and changing the
        // stored one.
        boolean isNew = !folderData.has("FOLDER_PATH_ID");
        if (isNew) {
            dataObject = new WritableDataObject();
            row = new Row(TABLE);
            // ENDPOINT_ID is set only on new rows; on a change the stored row keeps its endpoint,
            // and the given ENDPOINT_ID is used only for the push.
            row.set("ENDPOINT_ID", endpointId);
        } else {
            dataObject = CommonUtil.getPersistence().get(TABLE, idCriteria(folderData.getLong("FOLDER_PATH_ID")));
            row = dataObject.getRow(TABLE);
        }
        row.set("FOLDER_PATH", path);
        // IS_ENABLED defaults to true when absent, on changes as well, so an edit that sends only
        // the path of a disabled folder enables it again.
        row.set("IS_ENABLED", folderData.optBoolean("IS_ENABLED", true));
        if (isNew) {
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        // Runs only after the add or update returns, so a failing write throws before any agent is
        // told.
        push(endpointId);
        // The id is read from the row after the write and returned to the caller.
        return result.put("FOLDER_PATH_ID", row.get("FOLDER_PATH_ID"));
    }

    /** Enables, disables or deletes the folders of the ids. */
    public JSONObject operateOnFolders(JSONArray folderIds, String action, HttpServletRequest request) throws Exception {
        JSONObject result = new JSONObject().put("ERROR", false).put("MESSAGE", "");
        List<Long> ids = EndPointCommonUtil.toLongList(folderIds);
        // One IN criteria selects the rows both for collecting their endpoints and for the delete
        // or update, so both steps act on the same folders.
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "FOLDER_PATH_ID"), ids.toArray(new Long[0]), QueryConstants.IN);
        // A set, so an endpoint that owns several of the listed folders is pushed only once.
        HashSet<Long> endpoints = new HashSet<Long>();
        // The endpoints are gathered before the change, since after a delete their rows can no
        // longer be read.
        Iterator<?> rows = CommonUtil.getPersistence().get(TABLE, criteria).getRows(TABLE);
        while (rows.hasNext()) {
            endpoints.add((Long) ((Row) rows.next()).get("ENDPOINT_ID"));
        }
        if ("delete".equalsIgnoreCase(action)) {
            CommonUtil.getPersistence().delete(criteria);
        } else if ("enable".equalsIgnoreCase(action) || "disable".equalsIgnoreCase(action)) {
            UpdateQuery update = new UpdateQueryImpl(TABLE);
            // True for enable and false for disable, compared without regard to case, and written
            // to every matched row in one query.
            update.setUpdateColumn("IS_ENABLED", "enable".equalsIgnoreCase(action));
            update.setCriteria(criteria);
            CommonUtil.getPersistence().update(update);
        } else {
            // An unknown action returns here, before any change or push.
            return result.put("ERROR", true).put("MESSAGE", "Unknown action " + action);
        }
        EndpointManager.getInstance().updateConfigurationInEndpoint(endpoints, ConfigurationType.DEVICES);
        return result;
    }

    private static void push(Long endpointId) {
        // Wraps the single id in a set because updateConfigurationInEndpoint takes a set of
        // endpoints.
        HashSet<Long> one = new HashSet<Long>();
        one.add(endpointId);
        EndpointManager.getInstance().updateConfigurationInEndpoint(one, ConfigurationType.DEVICES);
    }

    private static HashMap<String, Object> toMap(Row row) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Keys are the row's column names as given by getColumns, and values are as read from the
        // row.
        for (Object column : row.getColumns()) {
            map.put((String) column, row.get((String) column));
        }
        return map;
    }

    private static Criteria idCriteria(long folderId) {
        return new Criteria(Column.getColumn(TABLE, "FOLDER_PATH_ID"), folderId, QueryConstants.EQUAL);
    }
}
