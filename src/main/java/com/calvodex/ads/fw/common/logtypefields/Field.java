/*
 * Holds one log field, either built from a stored ADSFields row or made in memory before it is
 * stored. A row-built field gets only its id, names, predefined flag and ES type; LogtypeFieldUtil
 * fills the data type and run time type through the package-private setters, and sets the id once
 * a new field is stored. Identity is the name alone, so sets and contains checks merge the fields
 * of the same name that several log types carry.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A log field of ADSFields. Two fields are the same when their names are.
 */
public class Field {

    private Long fieldId = null;
    private String name = null;
    private String displayName = null;
    private boolean isPredefined = false;
    private String dataType = null;
    private String runTimeType = null;
    private String esType = null;
    /**
     * Starts as an empty array, so getOptions never gives null even when setOptions is never
     * called.
     */
    private JSONArray options = new JSONArray();

    /**
     * A field of an ADSFields row.
     */
    public Field(Row fieldRow) {
        this.fieldId = (Long) fieldRow.get("FIELD_ID");
        this.name = (String) fieldRow.get("NAME");
        this.displayName = (String) fieldRow.get("DISPLAY_NAME");
        // Any value but Boolean.TRUE, null included, counts as not predefined.
        this.isPredefined = Boolean.TRUE.equals(fieldRow.get("IS_PREDEFINED"));
        this.esType = (String) fieldRow.get("ES_TYPE");
    }

    /**
     * A field not stored yet, of the data type (ADSFieldTypes.FIELD_TYPE) and run time type
     * (ADSFieldRunTimeTypes.RUN_TIME_TYPE).
     */
    public Field(String name, boolean isPredefined, String dataType, String runTimeType) {
        this.name = name;
        // A new field shows its name until setDisplayName changes it.
        this.displayName = name;
        this.isPredefined = isPredefined;
        this.dataType = dataType;
        this.runTimeType = runTimeType;
        // The ES type of a new field is its data type; getEsType applies the same fallback to a
        // row-built field whose ES_TYPE is null.
        this.esType = dataType;
    }

    public Long getFieldId() {
        return fieldId;
    }

    /**
     * Called by LogtypeFieldUtil once it has found or stored the field's row.
     */
    void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isPredefinedField() {
        return isPredefined;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Row-built fields leave this null until toField sets it from the joined type table.
     */
    void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getRunTimeType() {
        return runTimeType;
    }

    void setRunTimeType(String runTimeType) {
        this.runTimeType = runTimeType;
    }

    public String getEsType() {
        // For example, a row with ES_TYPE null and a joined FIELD_TYPE of "long" reports "long".
        return esType != null ? esType : dataType;
    }

    /**
     * The field's value options, {title: VIEW_VALUE, value: INDEX_VALUE}.
     */
    public JSONArray getOptions() {
        // Returns the held array itself, so changes made to it by a caller show in this field.
        return options;
    }

    /**
     * Takes the options of ADSLogTypeFieldValueOptions rows.
     */
    public void setOptions(Iterator<?> optionRows) {
        // Uses up the iterator and replaces the options rather than adding to them, so an empty
        // iterator clears them.
        JSONArray valueOptions = new JSONArray();
        while (optionRows.hasNext()) {
            Row row = (Row) optionRows.next();
            valueOptions.put(new JSONObject().put("title", row.get("VIEW_VALUE")).put("value", row.get("INDEX_VALUE")));
        }
        this.options = valueOptions;
    }

    @Override
    public boolean equals(Object obj) {
        // String.valueOf makes two fields with null names equal to each other.
        return obj instanceof Field && String.valueOf(name).equals(String.valueOf(((Field) obj).name));
    }

    @Override
    public int hashCode() {
        // Hashes the same text equals compares, so equal fields land in the same hash bucket.
        return String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        // Gives null for a field whose name is null.
        return name;
    }
}
