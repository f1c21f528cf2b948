/*
 * Turns technician-audit filter and search input into criteria on an ES data adapter. Selected
 * user IDs become an IN filter on USERID, and each search entry becomes an IN, EQUAL or
 * regex-match criterion, chosen by its field.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.model.technician.audit;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAuditTableHandler {
    private static final Logger LOGGER = Logger.getLogger(TechnicianAuditTableHandler.class.getName());

    public static void addFilterCriteria(JSONObject filterCriteria, JSONObject searchValues, ClientTableESDataAdapter esDataAdapter) {
        JSONArray selectedTechnicians = filterCriteria != null ? filterCriteria.optJSONArray("selectedUserIds") : null;

        if (selectedTechnicians != null && !selectedTechnicians.isEmpty()) {
            addSelectedTechniciansCriteria(selectedTechnicians, esDataAdapter);
        }

        // Search entries come from searchValues' SEARCH_DATA whenever searchValues is non-null,
        // even if that key is absent; filterCriteria's searchData is read only when searchValues
        // is null.
        JSONArray searchData = null;
        if (searchValues != null) {
            searchData = searchValues.optJSONArray("SEARCH_DATA");
        } else if (filterCriteria != null) {
            searchData = filterCriteria.optJSONArray("searchData");
        }

        if (searchData != null) {
            addSearchCriteria(searchData, esDataAdapter);
        }
    }

    public static void addSelectedTechniciansCriteria(JSONArray selectedTechnicians, ClientTableESDataAdapter esDataAdapter) {
        esDataAdapter.addCriteria("USERID", selectedTechnicians.toList(), ClientTableIndexDataAdapter.SearchCondition.IN);
    }

    public static void addSearchCriteria(JSONArray searchData, ClientTableESDataAdapter esDataAdapter) {
        for (int i = 0; i < searchData.length(); i++) {
            JSONObject searchField = searchData.getJSONObject(i);
            // The ID loses its TECHNICIAN_AUDIT_ prefix and becomes the field name, so
            // TECHNICIAN_AUDIT_ACTION becomes ACTION.
            String key = searchField.optString("ID").replace("TECHNICIAN_AUDIT_", "");
            String value = searchField.optString("VALUE");
            if (key.equalsIgnoreCase("MODULE") || key.equalsIgnoreCase("ACTION") || key.equalsIgnoreCase("STATUS")) {
                // For MODULE, ACTION and STATUS the VALUE is JSON array text: ["A","B"] gives an
                // IN criterion on two values, while an empty string makes the JSONArray
                // constructor throw.
                JSONArray values = new JSONArray(value);
                if (!values.isEmpty()) {
                    esDataAdapter.addCriteria(key, JSONUtil.convertJSONArrayToList(values), ClientTableIndexDataAdapter.SearchCondition.IN);
                }
            } else if (key.equalsIgnoreCase("processtime") && !value.isEmpty()) {
                esDataAdapter.addCriteria(key, value, ClientTableIndexDataAdapter.SearchCondition.EQUAL);
            } else if (!value.isEmpty()) {
                esDataAdapter.addCriteria(key, value, ClientTableIndexDataAdapter.SearchCondition.EQUALS_REGEX);
            }
        }
    }
}
