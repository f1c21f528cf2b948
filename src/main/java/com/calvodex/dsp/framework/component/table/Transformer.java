/*
 * Supplies named renderers that rewrite a table cell's column map for a status value. Each
 * constant removes is_data and sets display flags plus localized text looked up through rb.
 * DEFROST marks the cell as HTML with a LOADED link value, while the others set
 * is_severity_with_status, one severity flag and column_value. Only DEFAULT reads the row data
 * map.
 */
package com.calvodex.dsp.framework.component.table;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;

import java.util.Map;

/**
 * Framework provides some Render functions.
 *
 */
public enum Transformer implements TransformerHandler {
    DEFROST(){
    public void render(AdapterI18NBase rb, Map<String ,Object> heading, Map<String ,Object> data, Map<String ,Object> column){
        column.remove("is_data");
        // Unlike the other renderers, this one sets column_display_name and link_value instead of
        // column_value.
        column.put("is_html", Boolean.TRUE);
        column.put("column_display_name", rb.getString("fap.RestoreArchivedEventTable.Loaded"));
         column.put("link_value", "LOADED");
    }
    },
    FROZEN(){
     public void render(AdapterI18NBase rb, Map<String ,Object> heading, Map<String ,Object> data, Map<String ,Object> column){
        column.remove("is_data");
        column.put("is_severity_with_status", true);
        column.put("is_critical", true);
        column.put("column_value", rb.getString("fap.RestoreArchivedEventTable.Unloaded"));
    }
    },
    FROZEN__TO_DEFROST(){
     public void render(AdapterI18NBase rb, Map<String ,Object> heading, Map<String ,Object> data, Map<String ,Object> column){
        column.remove("is_data");
        column.put("is_severity_with_status", true);
        // Uses the attention flag, as DEFAULT does, where FROZEN and DISABLED use is_critical.
        column.put("is_attention", true);
        // Joins two localized labels with a slash; the char '/' is appended as text because the
        // left operand is already a String.
        column.put("column_value", rb.getString("fap.RestoreArchivedEventTable.Loading") + '/' + rb.getString("fap.RestoreArchivedEventTable.Unloading"));
    }
    },
    ENABLED(){
     public void render(AdapterI18NBase rb, Map<String ,Object> heading, Map<String ,Object> data, Map<String ,Object> column){
        column.remove("is_data");
        column.put("is_severity_with_status", true);
        column.put("is_normal", true);
        column.put("column_value", rb.getString("fap.common.text.filter_link.enabled"));
    }
    },
    DISABLED(){
     public void render(AdapterI18NBase rb, Map<String ,Object> heading, Map<String ,Object> data, Map<String ,Object> column){
        column.remove("is_data");
        column.put("is_severity_with_status", true);
        column.put("is_critical", true);
        column.put("column_value", rb.getString("fap.common.text.filter_link.disabled"));
    }
    },DEFAULT(){
     public void render(AdapterI18NBase rb, Map<String ,Object> heading, Map<String ,Object> data, Map<String ,Object> column){
        column.remove("is_data");
        column.put("is_severity_with_status", true);
        column.put("is_attention", true);
        String isDefault  = rb.getString("dsp.endpoint.configuration.default_folder");
            // Without IS_ENABLED, the cell shows only the default-folder label. When the key is
            // present, its value must be a non-null Boolean, because the cast unboxes it.
            if(data.containsKey("IS_ENABLED"))
            {
                // e.g. IS_ENABLED true gives the default label, a space, then the enabled label in
                // parentheses.
                if((Boolean)data.get("IS_ENABLED"))
                    isDefault += " ("+ rb.getString("fap.common.text.filter_link.enabled") +")";
                else
                    isDefault += " ("+ rb.getString("fap.common.text.filter_link.disabled") +")";
            }
        column.put("column_value", isDefault);
    }
    };
}
