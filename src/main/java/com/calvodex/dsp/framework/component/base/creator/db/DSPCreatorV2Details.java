/*
 * Reads the DSPCreatorV2Details table through the shared persistence layer and turns its rows into
 * JSON. getCreatorParams fetches one row by schedule ID, getCreatorReportList loads every row with
 * upper-cased keys, and convertRowToJSONObject copies a fixed set of columns from a row already
 * fetched. The class holds no state and its methods are static.
 */
package com.calvodex.dsp.framework.component.base.creator.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Zoho creator report details.
 */
public class DSPCreatorV2Details {
    /**
     * Private so the class is only used through its static methods.
     */
    private DSPCreatorV2Details() {
    }

    /**
     * Gets a row from DSPCreatorV2Details where SCHEDULE_ID=scheduleId
     *
     * @param scheduleId The schedule ID
     * @return the first matching row,
     * null if no rows are found
     * @throws DataAccessException
     */
    public static Row getCreatorParams(Long scheduleId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("DSPCreatorV2Details", "SCHEDULE_ID"), scheduleId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DSPCreatorV2Details", criteria);
        Row result = null;
        // An empty result means no row matched, so null is returned instead of calling getFirstRow
        // on an empty object.
        if (!dataObject.isEmpty()) {
            result = dataObject.getFirstRow("DSPCreatorV2Details");
        }
        return result;
    }

    public static ArrayList<JSONObject> getCreatorReportList() throws DataAccessException {
        ArrayList<JSONObject> reportList = new ArrayList<>();
        // A null criteria applies no filter, so every row of the table is fetched.
        DataObject dataObject = CommonUtil.getPersistence().get("DSPCreatorV2Details", (Criteria) null);
        if (!dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("DSPCreatorV2Details");
            rows.forEachRemaining(row -> {
                JSONObject rowData = row.getAsJSON();
                JSONObject data = new JSONObject();
                // Keys are copied upper-cased, e.g. form_or_report_id becomes FORM_OR_REPORT_ID,
                // so callers can read fixed upper-case names whatever case getAsJSON returns.
                rowData.keys().forEachRemaining(key -> data.put(key.toUpperCase(), rowData.get(key)));
                reportList.add(data);
            });
        }
        return reportList;
    }

    /**
     * Copies only seven named columns, reading FORM_OR_REPORT_ID as a long and the rest as
     * strings.
     */
    public static JSONObject convertRowToJSONObject(Row row) {
        JSONObject object = new JSONObject();
        object.put("APP_LINK_NAME", row.getString("APP_LINK_NAME"));
        object.put("OWNER_NAME", row.getString("OWNER_NAME"));
        object.put("PRIVATE_LINK", row.getString("PRIVATE_LINK"));
        object.put("TYPE", row.getString("TYPE"));
        object.put("DATA_REQUESTER_CLASS_NAME", row.getString("DATA_REQUESTER_CLASS_NAME"));
        object.put("FORM_OR_REPORT_NAME", row.getString("FORM_OR_REPORT_NAME"));
        object.put("FORM_OR_REPORT_ID", row.getLong("FORM_OR_REPORT_ID"));
        return object;
    }
}
