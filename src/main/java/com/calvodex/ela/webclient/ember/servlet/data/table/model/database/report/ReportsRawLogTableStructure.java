/*
 * Builds the column definitions for a report's raw-log table from the fields configured for that
 * report. It reads the field list for the report ID and makes sure a HOSTTYPE field is present,
 * creating and caching its field info when the cache holds none. It then turns every enabled or
 * always-fetched field into a JSON column object. Request flags decide highlighting, whether
 * header menus are stripped, and whether a dropdown component is attached to the column's custom
 * expression. Any failure is logged and reported as status code 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.report;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.itsf.common.device.constants.DeviceSummaryConstants;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsRawLogTableStructure extends ClientTableStructureProviderImpl {

    private static final Logger LOGGER = Logger.getLogger(ReportsRawLogTableStructure.class.getName());

    protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        try {
            JSONArray columns = new JSONArray();
            ArrayList<String> highLightFields = new ArrayList<>();
            JSONObject tableRequest = tableIdentifier.getRequest();
            // The report ID comes from the custom structure request, while CRITERIA and the flags
            // used below come from the table request.
            long reportId = tableIdentifier.getCustomStructureRequest().getLong("REPORT_ID");
            tableIdentifier.getRequest();
            String criteria = tableIdentifier.getRequest().optString("CRITERIA",null);
            if(criteria!=null){
                // Fields named in the criteria string are marked HIGHLIGHT later and passed on to
                // the dropdown component.
                highLightFields = ELAReportsUtil.getHighlightFields(criteria);
            }

            // Fields listed in this comma-separated property keep their column but are never
            // marked clickable.
            List<String> tableFilterExcludeFields = Arrays.asList(ReportsUtil.getPropertyValue("TABLE_FILTER_EXCLUDE_FIELDS", "").toString().split(","));

            List<ReportsFieldInfo> fieldInfos = FieldsUtil.getTableFields(reportId);
            ReportsFieldInfo fieldInfo;
            boolean isHostTypeAlreadyExists = false;

            // HOSTTYPE counts as already present only if it is also enabled, so a disabled
            // HOSTTYPE entry still leads to another one being appended.
            for(ReportsFieldInfo field : fieldInfos) {
                if(field.getFieldKey().equals("HOSTTYPE") && field.isEnabled()) {
                    isHostTypeAlreadyExists = true;
                }
            }
            // HOSTTYPE is added explicitly when the report does not already include it as an enabled field.
            if(!isHostTypeAlreadyExists){
                String fieldName = "HOSTTYPE";
                // FIELD_INFO_CACHE is a shared map keyed by field name. It is filled and stored
                // only when absent, so later calls take HOSTTYPE from the cached map rather than
                // the database.
                HashMap fieldInfoMap = (HashMap) CacheHandler.get("FIELD_INFO_CACHE");
                if (fieldInfoMap == null) {
                    fieldInfoMap = new HashMap<>();
                    // The field info is built from the ADSFields row for HOSTTYPE and its linked
                    // type and run-time-type rows. It is marked enabled so the loop below emits a
                    // column for it, which is then hidden.
                    fieldInfo = (ReportsFieldInfo) DataFetchUtil.getHandlerClass("REPORTS_FIELD_INFO").newInstance();
                    DataObject dobj = LogtypeFieldUtil.getFieldsDO(fieldName);
                    Row row = dobj.getFirstRow("ADSFields");
                    Row adsFieldTypesRow = dobj.getRow("ADSFieldTypes", row);
                    Row adsFieldRunTimeTypesRow = dobj.getRow("ADSFieldRunTimeTypes", row);
                    fieldInfo.setFieldId((Long) row.get("FIELD_ID"));
                    fieldInfo.setFieldKey((String) row.get("NAME"));
                    fieldInfo.setPredefined((Boolean)row.get("IS_PREDEFINED"));
                    fieldInfo.setFieldTypeClientID((Integer) adsFieldTypesRow.get("FIELD_TYPE_CLIENT_ID"));
                    fieldInfo.setRunTimeTypeClientID((Integer) adsFieldRunTimeTypesRow.get("RUN_TIME_TYPE_CLIENT_ID"));
                    fieldInfo.setEnabled(true);
                    fieldInfoMap.put(fieldName, fieldInfo);
                    CacheHandler.put("FIELD_INFO_CACHE", fieldInfoMap);
                }
                // The appended HOSTTYPE is last in the list, so its INDEX is the highest.
                fieldInfos.add((ReportsFieldInfo) fieldInfoMap.get(fieldName));
            }

            // index counts every field, including skipped ones, so INDEX values can have gaps.
            // With an insertion index of 2.0, the field at position 3 gets 5.0 even if position 2
            // was skipped.
            for (int index = 0; index < fieldInfos.size(); index++) {
                fieldInfo = fieldInfos.get(index);
                JSONObject column = new JSONObject();

                // Always-fetched fields that are disabled still get a column so their data is
                // loaded, but they are hidden below.
                if (fieldInfo.isEnabled() || fieldInfo.isDataBeFetchedAlways()) {
                    long fieldId = fieldInfo.getFieldId();
                    boolean isDashboardRequest = false;
                    boolean isDrillDownRequest = false;
                    boolean isLoadedExternally = false;
                    boolean isClickable = fieldInfo.isClickable();
                    // Sorting and filtering both require the field to be clickable, and filtering
                    // also requires the key to be absent from the exclude list.
                    boolean isSortable = isClickable && fieldInfo.isSortable();
                    boolean isFilterable = isClickable && fieldInfo.isFilterable() && !tableFilterExcludeFields.contains(fieldInfo.getFieldKey());

                    // populate the columnDefinition
                    column.put("FIELD_ID", fieldId);
                    column.put("COLUMNNAME", (Object) ELAReportsUtil.getFieldName(fieldInfo.getFieldKey()));
                    column.put("DISPLAY_NAME", (Object) ProductBundle.getInstance().getString(tableIdentifier.getLocale(),fieldInfo.getDisplayName()));
                    // IS_CLICKABLE carries the filterable flag, not the raw clickable flag.
                    column.put("IS_CLICKABLE", isFilterable);
                    column.put("CONFIG_ID", 0L);
                    column.put("COLUMN_DISPLAY_TYPE", (Object) "Fixed");
                    column.put("COLUMN_TABLENAME", (Object) "ReportsRawLogsTable");
                    column.put("CUSTOMEXPRESSION", fieldInfo.getCustomExpression());
                    column.put("INDEX", this.getCustomColumnInsertionIndex().floatValue() + index);
                    column.put("ISHTML", 3);
                    column.put("ISINDICATOR", 0);
                    column.put("ISSORTABLE", isSortable ? 1 : 0);
                    column.put("IS_PSEUDO", false);
                    column.put("IS_EXPORTABLE", false);

                    // Three kinds of column are hidden: the appended HOSTTYPE, fields flagged
                    // hidden, and always-fetched fields that are disabled. Every other column gets
                    // the word-breaking class.
                    if((fieldInfo.getFieldKey().equals("HOSTTYPE") && !isHostTypeAlreadyExists) || fieldInfo.isHidden() || (fieldInfo.isDataBeFetchedAlways() && !fieldInfo.isEnabled())){
                        column.put("CLASS", "hidden");
                    }
                    else {
                        column.put("CLASS", "fw-break-all");
                    }

                    // The key is matched case-insensitively, so RAWLOG_NS and rawlog_ns both pin
                    // the column.
                    if (fieldInfo.getFieldKey().toLowerCase().equals("rawlog_ns")) {
                        column.put("IS_COLUMN_FIXED", true);
                    }
                    if (highLightFields.contains(fieldInfo.getFieldKey())) {
                        column.put("HIGHLIGHT", true);
                    }

                    if (fieldInfo.isSearchable()) {
                        column.put("SEARCH", new JSONObject().put("IS_SEARCHABLE", true));
                    }

                    // CUSTOMEXPRESSION must parse as a JSON object here. Its dropdown options and
                    // search entries are removed, and the column is made non-clickable and
                    // non-sortable.
                    if (tableIdentifier.getRequest().optBoolean("HIDE_HEADER_MENUS")) {
                        JSONObject customExpression = new JSONObject(column.getString("CUSTOMEXPRESSION"));
                        customExpression.remove("COLUMN_DROPDOWN_OPTIONS");
                        customExpression.remove("SEARCH");
                        column.put("CUSTOMEXPRESSION", customExpression.toString());
                        column.put("IS_CLICKABLE", false);
                        column.put("ISSORTABLE", false);
                    }

                    isDashboardRequest = tableRequest.optBoolean("IS_DASHBOARD_REQUEST");
                    isDrillDownRequest = tableRequest.optBoolean("IS_DRILL_DOWN_REQUEST");
                    isLoadedExternally = tableRequest.optBoolean("IS_LOADED_EXTERNALLY");
                    String fieldName = column.getString("COLUMNNAME");
                    // Dropdown components are added only for standalone report views, not for
                    // dashboard, drill-down or externally loaded tables. They go only to fields
                    // that AnalysisFieldDropdownUtil selects, plus HOSTNAME.
                    if(!isDashboardRequest && !isDrillDownRequest && !isLoadedExternally && (AnalysisFieldDropdownUtil.isFieldDropdownNeeded(fieldName) || fieldName.equals("HOSTNAME"))){
                        JSONArray addDropdown = null;
                        // Only HOSTNAME gets the device summary entry as an extra dropdown item;
                        // other fields pass null.
                        if(fieldName.equals("HOSTNAME")){
                            addDropdown = new JSONArray();
                            addDropdown.put(DeviceSummaryConstants.getDeviceSummaryDropdownContent());
                        }
                        JSONObject customExpression = new JSONObject(column.getString("CUSTOMEXPRESSION"));
                        // The component's id joins the table name to the field name, e.g.
                        // ReportsRawLogsTable_HOSTNAME, and its highlight flag follows the
                        // HIGHLIGHT key set above.
                        customExpression.put("COMPONENT",
                                AnalysisFieldDropdownUtil.getComponentData(
                                        fieldName,
                                        column.getString("COLUMN_TABLENAME")+"_"+fieldName,
                                        true,
                                        column.has("HIGHLIGHT"),
                                        ".EventlogReportsDiv .ADSReportsInnerFrame",
                                        null,
                                        null,
                                        null,
                                        column.getString("COLUMNNAME"),
                                        column.getString("DISPLAY_NAME"),
                                        null,
                                        true,
                                        "its.common.text.go_to_filter",
                                        "wdTableValueClickAction",
                                        addDropdown,
                                        true
                                )
                        );

                        column.put("CUSTOMEXPRESSION", customExpression.toString());
                    }
                    // Only columns that passed the enabled-or-always-fetched check are added.
                    columns.put(column);
                }
            }
            return columns;
        } catch (Exception e) {
            // Any exception is logged and converted to status code 7427. This includes a failed
            // cast, a missing row or a JSON parse failure above.
            LOGGER.log(Level.INFO, "", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
