/*
 * Formats each field of a search-result log for the search UI and caps result counts at a limit.
 * The constructor loads a host-id to display-name map once from the adapter registered as
 * DEVICE_TEXT_IMPL. modifyLogField sets hide, clickability and tag-exclusion flags from fixed key
 * lists, adds a dropdown component for analysis fields and HOSTNAME, and rewrites values for keys
 * such as time, log type and host id. The analysis mapping is loaded on the first field and reused
 * by later calls on the same instance.
 */
package com.calvodex.itsf.common.search.implementations;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.LogSearchFormattingAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.itsf.common.device.constants.DeviceSummaryConstants;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.search.DeviceTextAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation class for Search Formatting Adapter
 */
@SuppressWarnings (value = "unchecked")
public class SearchFormattingImpl implements LogSearchFormattingAdapter {
    private static final Logger LOGGER = Logger.getLogger(SearchFormattingImpl.class.getName());
    //-- List of fields to be excluded for any action(click on key or value)
    private static final ArrayList<String> CLICK_DISABLED_FIELDS = new ArrayList<>(Arrays.asList(
        "time", "hosttype", "displayname", "logtype", "HOSTDISPLAYNAME", "message", "hostid", "request_uri", "user_agent",
        "request_headers_user_agent_parsed", "upstream_response_time", "matching_reports_sa", "gpochanges", "policypathid",
        "targetlist", "targetstatuslist", "transactionid", "handleid", "operationid", "statement", "cookie", "matching_reports",
        "query", "description", "recommendation"));
    //-- List of fields to be excluded for click action on key
    private static final ArrayList<String> KEY_CLICK_DISABLED_FIELDS = new ArrayList<>(Arrays.asList(
        "requestparameters", "upload_size", "download_size", "total_size", "port_i", "size_i", "sent_bytes_i", "received_bytes_i", "request_processing_time",
        "backend_processing_time", "response_processing_time", "turnaroundtime", "timetaken_i", "modified_properties_gd", "target_object_gd", "gpochanges",
        "policypathid", "connection_time", "handshake_time", "event_details_gd", "spoolertime", "statement", "cookie", "matching_reports", "query"));
    //-- List of fields to be excluded from displaying in log panel
    private static final ArrayList<String> EXCLUDE_FIELDS = new ArrayList<>(Arrays.asList(
        "message", "formatid", "appid", "time_stamp", "source_id", "date", "uuid", "search type", "TAGS", "rowid", "rawlog", "Search Type", "imported_time", "time_string", "servertime", "typeseverity", "typefacility", "matching_reports"));
    //-- List of fields to be excluded from displaying in tag dropdown
    private static final ArrayList<String> TAG_EXCLUDED_FIELDS = new ArrayList<>(Arrays.asList(
        "time", "hosttype", "displayname", "HOSTDISPLAYNAME", "hostid", "requestparameters", "request_uri", "user_agent",
        "request_headers_user_agent_parsed", "upstream_response_time", "matching_reports_sa", "modified_properties_gd", "target_object_gd",
        "gpochanges", "policypathid", "event_details_gd", "recommendation", "description", "query"));

    // Stays null if the constructor lookup fails; the hostid case then throws inside its try block
    // and falls back to the raw value.
    private HashMap<Long,String> map;
    // Loaded on first use in modifyLogField and kept for the life of the instance.
    private DataObject fieldVsAnalysisDO;
    //-- Constructor used to load the host id to display name map
    public SearchFormattingImpl() {
        try {
            map = ((DeviceTextAdapter)ObjectFactory.getInstance().getImpl("DEVICE_TEXT_IMPL")).getHostIdToDisplayNameMap();
            LOGGER.log(Level.INFO,"Host id to DisplayName Map :: {0}",map);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception while getting host id display name map", ex);
        }
    }
    /**
     * Function to modify log field value and key
     * @param fieldValue key and value of field and its exclusion details
     */
    @Override
    public void modifyLogField(JSONObject fieldValue,SearchRequest searchRequest, Map logtypeServerVsClientValueMap, JSONObject log, Boolean isExportData) throws Exception
    {
        String key = fieldValue.getString("key");
        // pick analysis mapping
        if (fieldVsAnalysisDO == null) {
            fieldVsAnalysisDO = AnalysisFieldDropdownUtil.getAnalysisTypeVsFieldsDO();
        }
        // A key in this list loses both key and value clicks, while KEY_CLICK_DISABLED_FIELDS only
        // blocks the key: "port_i" gives isKeyClickable false and isValueClickable true.
        boolean isClickDisabledField = CLICK_DISABLED_FIELDS.contains(key);
        //-- Set default values
        fieldValue.put("hide", EXCLUDE_FIELDS.contains(key));
        fieldValue.put("isKeyClickable", !isClickDisabledField && !KEY_CLICK_DISABLED_FIELDS.contains(key));
        fieldValue.put("isValueClickable", !isClickDisabledField);
        fieldValue.put("isTagExcludedField", TAG_EXCLUDED_FIELDS.contains(key));
        //-- Include drop down, skipped for export
        if (!isExportData && (AnalysisFieldDropdownUtil.isFieldDropdownNeeded(key,fieldVsAnalysisDO) || key.equalsIgnoreCase("HOSTNAME"))) {
            JSONArray addDropdown = null;
            // Only HOSTNAME gets the device-summary dropdown as extra content; other keys pass
            // null.
            if (key.equalsIgnoreCase("HOSTNAME")) {
                addDropdown = new JSONArray();  // prepare drop down
                addDropdown.put(DeviceSummaryConstants.getDeviceSummaryDropdownContent());
            }
            // A value of "-" gets no component, so the field keeps its default flags.
            if (!fieldValue.getString("value").equals("-")) {
                JSONObject componentData = AnalysisFieldDropdownUtil.getComponentData(key, fieldValue.getString("value"),
                    false, false, true, "ads.common.text.search", "valueClickAction", addDropdown, fieldVsAnalysisDO);
                if (componentData != null) {
                    fieldValue.put("isComponent", true);
                    fieldValue.put("COMPONENT", componentData);
                }
            }
        }
        //-- Format the field based on its key
        switch (key) {
        case "time":
            // The value must be an epoch-millisecond string; a non-numeric value throws
            // NumberFormatException to the caller.
            fieldValue.put("value", TimeUtil.getMillisAsUserLocaleDateString(Long.parseLong(fieldValue.getString("value")),
                                                                             searchRequest.getDateTimeFormat(),
                                                                             searchRequest.getTimeZone()));
            break;

        case "hosttype":
            // Only the key is renamed; the host type value is kept as is.
            fieldValue.put("key", "logtype");
            break;
        case "formatid":
            fieldValue.put("key", "logtype");
            // A format id missing from the map yields null, and org.json removes the key when null
            // is put.
            fieldValue.put("value", logtypeServerVsClientValueMap.get(fieldValue.getString("value")));
            break;

        case "logtype":
            // The raw log's hosttype is preferred; otherwise formatid is translated through the
            // client value map, and with neither the value is left unchanged.
            if (log.has("hosttype")) {
                fieldValue.put("value", log.get("hosttype"));
            } else if (log.has("formatid")) {
                fieldValue.put("value", logtypeServerVsClientValueMap.get(log.get("formatid").toString()));
            }
            break;
        case "hostid":
            String hostName;
            try {
                LOGGER.log(Level.INFO,"Host id :: {0}",fieldValue.getString("value"));
                // For "12" found in the map the display name is used; an unknown id keeps "12",
                // and "abc" fails parsing and keeps "abc" through the catch.
                if (map.containsKey(Long.parseLong(fieldValue.getString("value")))) {
                    hostName = map.get(Long.parseLong(fieldValue.getString("value")));
                } else {
                    hostName = fieldValue.getString("value");
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"Exception in host Host id::", ex);
                hostName = fieldValue.getString("value");
            }
            fieldValue.put("value", hostName);
            break;
        case "gpochanges":
            String exisitingJsonValue = fieldValue.getString("value");
            fieldValue.put("value", ImplProvider.getGPOChangesAuditAdapterImpl().formatGPOChangeField(exisitingJsonValue));
            break;

        case "policypathid":
            String exisitingValue = fieldValue.getString("value");
            fieldValue.put("value", ImplProvider.getGPOChangesAuditAdapterImpl().formatPolicyPathID(exisitingValue, log));
            break;

        case "changes" :
			// Only for GPO change logs are the defaults set above overridden to make the field
			// unclickable and excluded from tags.
			if (ImplProvider.getGPOChangesAuditAdapterImpl().isGPOChangesLog(log)) {
                    fieldValue.put("isKeyClickable", Boolean.FALSE);
                    fieldValue.put("isValueClickable", Boolean.FALSE);
                    fieldValue.put("isTagExcludedField", Boolean.TRUE);
                }
            break;

        default:
            break;
        }
    }
    //-- Post processing for the final result take part in result set made out of max limit restrictions
    public void postProcessResponseResult(SearchRequest searchRequest, List<Object> valuesList) {
        //-- If the result set restricted its size
        if(searchRequest.getIsLimitRestricted())
        {
            // Walks from the end, summing counts at index 1: with limit 100 and counts [50, 40,
            // 30], it adds 30 and then 40 for a total of 70, then 50 + 70 exceeds 100, so the
            // first entry becomes 30 and the loop stops.
            long limit = searchRequest.getLimit();
            long count = 0L;
            int index = valuesList.size() - 1;
            //-- Loop thro values from the end and cap the count of the entry that crosses the limit
            for(; index >= 0; index--)
            {
                List<Object> currentValueObject = (List<Object>)valuesList.get(index);
                //-- break the processing if limit is reached
                if (((Long) currentValueObject.get(1) + count) > limit) {
                    currentValueObject.set(1, (limit - count));
                    // Writes the adjusted row back at the same index.
                    valuesList.set(index, currentValueObject);
                    count = limit;
                    break;
                }
                count += (Long) currentValueObject.get(1);
            }
        }
    }
}
