package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.db.ColumnDataType;

import org.json.JSONObject;

/**
 * A parameter of a task's operation: its name, kind of value, the value configured for it (with
 * the text shown for that value) and whether it is left out of the request.
 */
public class Parameter {

    private final String name;
    private final ColumnDataType dataType;
    private final Object defaultValue;
    private final String valueDisplayName;
    private boolean ignored = false;

    /**
     * From {NAME, DATA_TYPE, DEFAULT_VALUE, VALUE_DISPLAY_NAME}.
     */
    public Parameter(JSONObject definition) {
        this.name = definition.getString("NAME");
        this.dataType = ColumnDataType.valueOf(definition.optString("DATA_TYPE", ColumnDataType.STRING.name()));
        this.defaultValue = definition.opt("DEFAULT_VALUE");
        this.valueDisplayName = definition.optString("VALUE_DISPLAY_NAME", null);
    }

    public String getName() {
        return this.name;
    }

    public ColumnDataType getDataType() {
        return this.dataType;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public String getDefaultValueAsString() {
        return this.defaultValue == null ? null : this.defaultValue.toString();
    }

    public String getValueDisplayName() {
        return this.valueDisplayName;
    }

    public boolean isIgnored() {
        return this.ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }
}
