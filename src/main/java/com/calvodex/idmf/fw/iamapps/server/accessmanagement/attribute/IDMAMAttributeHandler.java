/*
 * Converts between JSON data and entity rows using the attribute definitions loaded by
 * IDMAMAttributeBuilder. Each definition links an attribute name, an app attribute name, a table,
 * a column and datatype codes. getEntityData builds a payload from input properties,
 * getRowsFromResults turns result JSON into new Rows, and getDataFromDatabase renders stored rows
 * back to JSON. Values pass through getCustomizedValues, with the type looked up from an integer
 * code.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMAMAttributeHandler {

    private static Row getEntityRow(Long appId, String entityName) throws Exception {
        Criteria entityCriteria = new Criteria(Column.getColumn("APPFwAMAppEntities", "APP_ID"), appId, QueryConstants.EQUAL);
        entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("APPFwAMAppEntities", "ENTITY_NAME"), entityName, QueryConstants.EQUAL));
        return DBUtil.getRowFromTable("APPFwAMAppEntities", entityCriteria);
    }

    /**
     * Matches only definitions flagged IS_USED_FOR_LINKING. It can be given to
     * IDMAMAttributeBuilder's two-argument constructor to restrict build() to those rows.
     */
    public static Criteria getPrimaryAttributeCriteria() {
        return new Criteria(Column.getColumn("APPFwBuildInAttributesProps", "IS_USED_FOR_LINKING"), true, QueryConstants.EQUAL);
    }

    /**
     * Builds at most one Row per result object. Each key is matched to a definition by
     * ATTRIBUTE_NAME, and keys without one are ignored. A result with no known key adds nothing,
     * so the list can be shorter than results.
     */
    public static ArrayList<Row> getRowsFromResults(IDMAMAttributeBuilder attributeBuilder, JSONArray results) throws Exception {
        ArrayList<Row> entityRows = new ArrayList<Row>();
        DataObject attributesDO = attributeBuilder.getAttributesDO();
        JSONObject result;

        for (int i = 0; i < results.length(); i++) {
            result = results.getJSONObject(i);
            Row entityRow = null;

            for (Iterator<String> keysItr = result.keys(); keysItr.hasNext(); ) {
                String key = keysItr.next();
                Row attributeRow = attributesDO.getRow("APPFwBuildInAttributesProps", new Criteria(Column.getColumn("APPFwBuildInAttributesProps", "ATTRIBUTE_NAME"), key, QueryConstants.EQUAL, false));

                if (attributeRow != null) {
                    // The table comes from the first matched key only; later keys set their
                    // columns on this same Row.
                    entityRow = (entityRow == null) ? new Row((String) attributeRow.get("TABLE_NAME")) : entityRow;
                    // This conversion uses APP_ATTRIBUTE_DATATYPE, while the other conversions
                    // here use DB_COLUMN_DATATYPE.
                    entityRow.set((String) attributeRow.get("COLUMN_NAME"), getCustomizedValues(result.get(key), IDMAttributeDataType.getDataType((Integer) attributeRow.get("APP_ATTRIBUTE_DATATYPE"))));
                }
            }
            if (entityRow != null) {
                entityRows.add(entityRow);
            }
        }
        return entityRows;
    }

    /**
     * A definition with HAS_APP_DEFAULT_VALUE puts its APP_DEFAULT_VALUE under ATTRIBUTE_NAME
     * whatever the input holds. Otherwise the input is read by COLUMN_NAME, not by attribute name,
     * and skipped when absent. For example, column "FIRST_NAME" with attribute "givenName" turns
     * {"FIRST_NAME":"a"} into {"givenName":"a"}.
     */
    public static JSONObject getEntityData(IDMAMAttributeBuilder attributeBuilder, JSONObject inputValues) throws Exception {
        JSONObject entityData = new JSONObject();

        DataObject attributesDO = attributeBuilder.getAttributesDO();

        for (Iterator<Row> attributesItr = attributesDO.getRows("APPFwBuildInAttributesProps"); attributesItr.hasNext(); ) {
            Row attributeRow = attributesItr.next();
            String columnName = (String) attributeRow.get("COLUMN_NAME");

            if ((Boolean) attributeRow.get("HAS_APP_DEFAULT_VALUE")) {
                entityData.put((String) attributeRow.get("ATTRIBUTE_NAME"), attributeRow.get("APP_DEFAULT_VALUE"));
            } else {
                if (inputValues.has(columnName)) {
                    entityData.put((String) attributeRow.get("ATTRIBUTE_NAME"), getCustomizedValues(inputValues.get(columnName), IDMAttributeDataType.getDataType((Integer) attributeRow.get("DB_COLUMN_DATATYPE"))));
                }
            }
        }
        return entityData;
    }

    public static JSONObject getDataFromDatabase(IDMAMAttributeBuilder attributeBuilder, DataObject entityAttributesDO) throws Exception {
        JSONObject data = new JSONObject();
        DataObject attributesDO = attributeBuilder.getAttributesDO();
        // Only the first definition's TABLE_NAME and ENTITY_NAME are read, so rows are taken from
        // that single table.
        JSONObject entity = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(attributesDO.getFirstRow("APPFwBuildInAttributesProps"));
        Iterator<Row> entityAttributesItr;

        JSONArray entityAttributesArray = new JSONArray();

        // Each stored row of that table becomes one JSON object, and the result has the shape
        // {entityName: [ {...}, ... ]}.
        for (entityAttributesItr = entityAttributesDO.getRows(entity.getString("TABLE_NAME")); entityAttributesItr.hasNext(); ) {
            Row entityAttributesRow = entityAttributesItr.next();
            entityAttributesArray.put(getResultFromRow(attributesDO, entityAttributesRow));
        }
        data.put(entity.getString("ENTITY_NAME"), entityAttributesArray);
        return data;
    }

    /**
     * Maps each column to its definition by COLUMN_NAME and keys the value by APP_ATTRIBUTE_NAME.
     * A column with no definition leaves attributeRow null, which throws NullPointerException.
     */
    private static JSONObject getResultFromRow(DataObject attributesDO, Row entityAttributesRow) throws Exception {
        JSONObject entityAttributes = new JSONObject();

        for (Object column : entityAttributesRow.getColumns()) {
            String columnName = (String) column;
            Row attributeRow = attributesDO.getRow("APPFwBuildInAttributesProps", new Criteria(Column.getColumn("APPFwBuildInAttributesProps", "COLUMN_NAME"), columnName, QueryConstants.EQUAL, false));
            entityAttributes.put((String) attributeRow.get("APP_ATTRIBUTE_NAME"), getCustomizedValues(entityAttributesRow.get(columnName), IDMAttributeDataType.getDataType((Integer) attributeRow.get("DB_COLUMN_DATATYPE"))));
        }
        return entityAttributes;
    }

    /**
     * Null input gives null for every type. BIGINT passes the value through, and CHAR turns it
     * into its string form, so 42 becomes "42". BOOLEAN keeps a Boolean or parses a String, so
     * "TRUE" gives true and "yes" gives false. An unknown code yields a null dataType, and the
     * switch then throws NullPointerException.
     */
    private static Object getCustomizedValues(Object dataValue, IDMAttributeDataType dataType) {
        Object data = null;

        if (dataValue != null) {
            switch (dataType) {
                case BIGINT:
                    data = dataValue;
                    break;
                case CHAR:
                    data = String.valueOf(dataValue);
                    break;
                case BOOLEAN:
                    data = (dataValue instanceof Boolean) ? dataValue : Boolean.parseBoolean((String) dataValue);
                    break;
                default:
                    data = dataValue;
            }
        }
        return data;
    }

}
