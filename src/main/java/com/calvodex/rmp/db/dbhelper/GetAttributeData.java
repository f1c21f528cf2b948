/*
 * Reads rows of RMPAttributeDetails in ascending ATTRIBUTE_ID and groups them by OBJECT_TYPE into
 * JSON. Each public method picks the rows by one filter: all rows, multi-valued attributes, Azure
 * attributes, or the built-in or custom attributes of group policy containers. All of them share
 * getAttributes, which logs errors instead of throwing.
 */
package com.calvodex.rmp.db.dbhelper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The directory attributes the backup pages show (RMPAttributeDetails), grouped by object type:
 * { objectType: [ {ATTRIBUTE_NAME, DISPLAY_NAME}, ... ] }.
 */
public class GetAttributeData {

    private static final String TABLE = "RMPAttributeDetails";

    public static JSONObject getAttributeDetails() {
        // No criteria is set, so every row is included.
        return getAttributes(null);
    }

    public static JSONObject getMultiValueDetails() {
        return getAttributes(new Criteria(Column.getColumn(TABLE, "IS_MULTI_VALUED"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    public static JSONObject getADAzureAttributeDetails() {
        return getAttributes(new Criteria(Column.getColumn(TABLE, "IS_AZURE_ATTRIBUTE"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    public static JSONObject getGpoData() {
        // Built-in and custom group policy attributes are split by IS_CUSTOM false and IS_CUSTOM
        // true.
        return getAttributes(new Criteria(Column.getColumn(TABLE, "OBJECT_TYPE"), "groupPolicyContainer", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "IS_CUSTOM"), Boolean.FALSE, QueryConstants.EQUAL)));
    }

    public static JSONObject getCustomGpo() {
        return getAttributes(new Criteria(Column.getColumn(TABLE, "OBJECT_TYPE"), "groupPolicyContainer", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "IS_CUSTOM"), Boolean.TRUE, QueryConstants.EQUAL)));
    }

    private static JSONObject getAttributes(Criteria criteria) {
        JSONObject attributes = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
            query.addSelectColumn(Column.getColumn(TABLE, "*"));
            // The sort fixes the order of entries inside each object type's array.
            query.addSortColumn(new SortColumn(Column.getColumn(TABLE, "ATTRIBUTE_ID"), true));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            for (Iterator<?> rows = dataObject.getRows(TABLE); rows.hasNext();) {
                Row row = (Row) rows.next();
                // A null OBJECT_TYPE is grouped under the key "null".
                String objectType = String.valueOf(row.get("OBJECT_TYPE"));
                // The first row of a type creates its array; later rows of that type append to it.
                if (!attributes.has(objectType)) {
                    attributes.put(objectType, new JSONArray());
                }
                // putOpt omits DISPLAY_NAME when the column is null, keeping only ATTRIBUTE_NAME.
                attributes.getJSONArray(objectType).put(new JSONObject()
                        .put("ATTRIBUTE_NAME", row.get("ATTRIBUTE_NAME"))
                        .putOpt("DISPLAY_NAME", row.get("DISPLAY_NAME")));
            }
        } catch (Exception e) {
            // On failure the error is logged and the groups filled before it are returned, which
            // may be an empty object.
            LogWriter.general.severe("Exception in GetAttributeData: " + LogWriter.getStackTrace(e));
        }
        return attributes;
    }
}
