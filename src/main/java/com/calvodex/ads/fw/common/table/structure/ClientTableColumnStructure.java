/*
 * Builds the JSON entry for one column. Each setter puts its value under a fixed key of a single
 * JSONObject, and getJSONObject hands out that same object, so setters called afterwards still
 * change what the caller holds.
 */
package com.calvodex.ads.fw.common.table.structure;

import org.json.JSONObject;

/**
 * One column of a table's column definition, in the keys of an ADSUIColumnConfigurations row.
 */
public class ClientTableColumnStructure {

    /**
     * Created with the instance and never replaced; setting the same key again overwrites the
     * earlier value.
     */
    private final JSONObject column = new JSONObject();

    public void setColumnName(String columnName) {
        column.put("COLUMNNAME", columnName);
    }

    public String getColumnName() {
        // Null when the name was never set.
        return column.optString("COLUMNNAME", null);
    }

    public void setColumnTableName(String columnTableName) {
        column.put("COLUMN_TABLENAME", columnTableName);
    }

    public String getColumnTableName() {
        return column.optString("COLUMN_TABLENAME", null);
    }

    public void setColumnDisplayType(String displayType) {
        column.put("COLUMN_DISPLAY_TYPE", displayType);
    }

    /**
     * Passing a null id removes CONFIG_ID, as JSONObject.put does with a null value.
     */
    public void setConfigId(Long configId) {
        column.put("CONFIG_ID", configId);
    }

    public void setCustomExpression(String customExpression) {
        column.put("CUSTOMEXPRESSION", customExpression);
    }

    public void setDisplayName(String displayName) {
        column.put("DISPLAY_NAME", displayName);
    }

    public void setIndex(float index) {
        column.put("INDEX", index);
    }

    public void setIsExportable(Boolean isExportable) {
        column.put("IS_EXPORTABLE", isExportable);
    }

    public void setIsHtml(int isHtml) {
        column.put("ISHTML", isHtml);
    }

    public void setIsIndicator(int isIndicator) {
        column.put("ISINDICATOR", isIndicator);
    }

    public void setIsPseudo(Boolean isPseudo) {
        column.put("IS_PSEUDO", isPseudo);
    }

    public void setIsSortable(int isSortable) {
        column.put("ISSORTABLE", isSortable);
    }

    public JSONObject getJSONObject() {
        return column;
    }
}
