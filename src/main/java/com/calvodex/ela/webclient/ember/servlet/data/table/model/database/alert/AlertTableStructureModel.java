/*
 * Builds the JSON column definitions that the web client uses for an alert table.
 * getColumnDefinition converts the VISIBLE and FIXED rows of ADSUIColumnConfigurations in the
 * supplied DataObject, then appends the columns returned by customizeColumnDefinition. When the
 * user named in the custom-structure request has rows in UserBasedAlertFields, the
 * REMOVABLE_COLUMN entries are dropped and the user's fields are added in ascending ORDER. Each
 * added column is completed with defaults by setAdditionColumn, and a hidden INDNAMEREF column is
 * added after them. Rendering data for each field comes from getCustomExp and getDataFromDB:
 * multi-value and dropdown fields get fixed values, and other fields are read from the Table035
 * column configuration.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.itsf.common.device.constants.DeviceSummaryConstants;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertTableStructureModel extends ClientTableStructureProviderImpl {
    private static final Logger LOGGER = Logger.getLogger(AlertTableStructureModel.class.getName());
    /**
     * Column names that getColumnDefinition skips when the user has at least one
     * UserBasedAlertFields row. This is a public, mutable static list, so a change to it affects
     * every later request.
     */
    public static final ArrayList<String> REMOVABLE_COLUMN = new ArrayList<>(Arrays.asList("NF_ID", "SOURCE", "ASSIGNED_TO_NAME", "ASSIGNED_TO", "STATE", "NF_NAME", "EXECUTION_ID"));

    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode
    {
        JSONArray columnDefinitionArray = new JSONArray();
        // Stays false, so no column is removed, when there is no custom-structure request and a
        // NullPointerException results. A missing USER_ID key throws JSONException instead, which
        // this method declares and does not catch.
        boolean hasCustomColumn=false;
        try {
            Long userId = tableIdentifier.getCustomStructureRequest().getLong("USER_ID");
            hasCustomColumn = hasCustomColumn(userId);
        }
        catch (NullPointerException e){
            LOGGER.log(Level.INFO,"no user id retrived from customstructure");
        }
        // Only configuration rows whose display type is VISIBLE or FIXED become columns; rows with
        // any other display type are left out.
        Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"),
                new String[]{"VISIBLE", "FIXED"}, QueryConstants.IN);
        Iterator<?> rowIterator = dobj.getRows("ADSUIColumnConfigurations", child);
        while (rowIterator.hasNext())
        {
            Row row = (Row) rowIterator.next();
            String columnName = row.get("COLUMNNAME").toString();
            if(hasCustomColumn && REMOVABLE_COLUMN.contains(columnName)){
                continue;
            }
            // Sets the value on the row in the caller's DataObject before the row is converted, so
            // the JSON and the shared DataObject both carry AlertTable as the table name.
            row.set("COLUMN_TABLENAME", "AlertTable");
            JSONObject rowJSON = JSONUtil.rowToJSON(row);
            // Merges HEADER_INNER_CLASS into the row's CUSTOMEXPRESSION JSON text and keeps the
            // keys already there.
            addToCustomExpression(rowJSON, "HEADER_INNER_CLASS", "fw-mb-m5");
            columnDefinitionArray.put(rowJSON);
        }
        // The extra columns are appended after the configured ones, so the user's fields and
        // INDNAMEREF always end up at the end of the array.
        JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
        if(additionalCols!=null){
            for(int i = 0; i < additionalCols.length(); i++){
                columnDefinitionArray.put(additionalCols.get(i));
            }
        }
        return columnDefinitionArray;
    }

    protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        JSONArray additionalCol = new JSONArray();
        boolean hasCustomColumn=false;
        // The default of 1 is never used in a query, because hasCustomColumn stays false unless
        // USER_ID was read from the request.
        Long userId=1L;
        try {
            userId = tableIdentifier.getCustomStructureRequest().getLong("USER_ID");
            hasCustomColumn = hasCustomColumn(userId);
        }
        catch (NullPointerException e){
            LOGGER.log(Level.INFO,"no user id retrived from customstructure");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(hasCustomColumn){
            // Reads the user's fields again, this time keeping the rows, sorted by ORDER ascending
            // so that the columns follow the user's chosen sequence.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserBasedAlertFields"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("UserBasedAlertFields", "USER_ID"), userId, QueryConstants.EQUAL));
            selectQuery.addSortColumn(new SortColumn("UserBasedAlertFields", "ORDER", true));
            DataObject dObj = null;
            try {
                Map<String, String> customADSFieldsNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(tableIdentifier.getLocale());
                dObj = PersistenceDBUtil.getPersistence().get(selectQuery);
                Iterator it = dObj.getRows("UserBasedAlertFields");
                while (it.hasNext()){
                    Row row = (Row)it.next();
                    JSONObject temp = new JSONObject();
                    String fieldName = row.get("FIELD_NAME").toString();
                    temp.put("COLUMNNAME", fieldName);
                    // If a custom field is known, its display name is used; otherwise the stored
                    // DISPLAY_NAME is treated as a resource-bundle key. The bundle lookup runs
                    // before getOrDefault is called, so it happens for custom fields as well.
                    temp.put("DISPLAY_NAME", customADSFieldsNameMap.getOrDefault(fieldName, resourceBundle.getString(row.get("DISPLAY_NAME").toString())));
                    temp.put("CUSTOMEXPRESSION", getCustomExp(tableIdentifier, fieldName));
                    // A null result removes the key from the JSON, as org.json does for null
                    // values, and setAdditionColumn then sets ISHTML to 0.
                    temp.put("ISHTML", getDataFromDB(tableIdentifier, fieldName,"ISHTML"));
                    Long transId = getDataFromDB(tableIdentifier, fieldName,"TRANSFORM_ID");
                    // Only a column that has a configured TRANSFORM_ID gets a random CONFIG_ID;
                    // every other column later receives the default of -1.
                    if(transId!=null){
                        temp.put("TRANSFORM_ID",transId);
                        temp.put("CONFIG_ID",new SecureRandom().nextLong());
                    }
                    setAdditionColumn(temp, additionalCol);
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try{
            // INDNAMEREF is marked hidden and not exportable; all of its other attributes come
            // from the defaults in setAdditionColumn.
            JSONObject column = new JSONObject();
            column.put("COLUMNNAME", "INDNAMEREF");
            column.put("CLASS", "hidden");
            column.put("IS_EXPORTABLE", false);
            setAdditionColumn(column, additionalCol);
        }catch (Exception e){
            e.printStackTrace();
        }
        return additionalCol;
    }

    /**
     * Returns true when the user has at least one UserBasedAlertFields row. A DataAccessException
     * counts as having no custom columns, and the sort order has no effect on the result.
     */
    private boolean hasCustomColumn(Long userId) {
        boolean result=false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserBasedAlertFields"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("UserBasedAlertFields", "USER_ID"), userId, QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn("UserBasedAlertFields", "ORDER", true));
        DataObject dObj;
        try {
            dObj = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator it = dObj.getRows("UserBasedAlertFields");
            if(it.hasNext()){
                result=true;
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills in each missing attribute with a default and never overwrites a value that is already
     * set. For example, a column that carries only COLUMNNAME gets TABLEID 35, WIDTH "200" and
     * MINWIDTH "100".
     */
    private void setAdditionColumn(JSONObject column, JSONArray additionalCol){
        try{
            if(!column.has("CUSTOMEXPRESSION") ){
                column.put("CUSTOMEXPRESSION","{\"SEARCH\":{\"IS_SEARCHABLE\":true},\"TOOLTIP_TRUNCATE\":\"25\"}");
            }
            if(!column.has("COLUMN_TABLENAME")){
                column.put("COLUMN_TABLENAME", "AlertTable");
            }
            if(!column.has("ISINDICATOR")){
                column.put("ISINDICATOR",0);
            }
            if(!column.has("DISPLAY_NAME")) {
                column.put("DISPLAY_NAME", "");
            }
            if(!column.has("ISHTML")) {
                column.put("ISHTML", 0);
            }
            if(!column.has("COLUMN_DISPLAY_TYPE")) {
                column.put("COLUMN_DISPLAY_TYPE", "FIXED");
            }
            if(!column.has("TABLEID")) {
                column.put("TABLEID", 35);
            }
            if(!column.has("ISSORTABLE")) {
                column.put("ISSORTABLE", 0);
            }
            if(!column.has("IS_PSEUDO")) {
                column.put("IS_PSEUDO", false);
            }
            if(!column.has("IS_EXPORTABLE")){
                column.put("IS_EXPORTABLE",true);
            }
            if(!column.has("INDEX")) {
                column.put("INDEX", -1.0);
            }
            if(!column.has("WEIGHT")) {
                column.put("WEIGHT", 0.0);
            }
            if(!column.has("CONFIG_ID")) {
                column.put("CONFIG_ID", -1);
            }
            // The width defaults are applied only when IS_COLUMN_RESIZABLE is absent, so a column
            // that sets that flag itself gets no default WIDTH or MINWIDTH.
            if (!column.has("IS_COLUMN_RESIZABLE")) {
                column.put("IS_COLUMN_RESIZABLE", true);
                if(!column.has("WIDTH")){
                    column.put("WIDTH","200");
                }
                if(!column.has("MINWIDTH")){
                    column.put("MINWIDTH","100");
                }
            }
            addToCustomExpression(column, "HEADER_INNER_CLASS", "fw-mb-m5");
        }catch (Exception e){
            e.printStackTrace();
        }
        // The column is appended even if filling in the defaults failed, so it can arrive with
        // only some of its attributes.
        additionalCol.put(column);
    }

    /**
     * Returns a numeric attribute of a column, or null. For THREAT_CATEGORIES, HOSTNAME and
     * dropdown fields only ISHTML has a value (3), so TRANSFORM_ID for HOSTNAME is null. Other
     * fields read checkField from the first configuration row for that column name in the table
     * named Table035.
     */
    private Long getDataFromDB(TableUniqueIdentifier tableIdentifier, String columnName, String checkField) {
        Long dataValue=null;
        if("THREAT_CATEGORIES".equalsIgnoreCase(columnName)||"HOSTNAME".equalsIgnoreCase(columnName)){
            if("ISHTML".equalsIgnoreCase(checkField)){
                dataValue = 3L;
            }
        }else if(AnalysisFieldDropdownUtil.isFieldDropdownNeeded(columnName)){
            if("ISHTML".equalsIgnoreCase(checkField)){
                dataValue = 3L;
            }
        }else{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[]{"TABLEID"}, new String[] { "TABLEID" }, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("ADSUIColumnConfigurations","COLUMNNAME"),columnName,QueryConstants.EQUAL);
            selectQuery.setCriteria(crit.and(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), "Table035", QueryConstants.EQUAL)));
            try {
                DataObject dBdObj = PersistenceDBUtil.getPersistence().get(selectQuery);
                Object value = dBdObj.getFirstRow("ADSUIColumnConfigurations").get(checkField);
                // A missing row, a null value or a value that is not a number all leave the result
                // null, because the exceptions are caught below.
                if(value!=null){
                  dataValue = Long.parseLong(value.toString());
                }
            }catch (Exception e){
                // missing or non-numeric configuration leaves the value unset
            }
        }
        return dataValue;
    }

    private String getCustomExp(TableUniqueIdentifier tableIdentifier, String columnName) {
        // The default expression only makes the column searchable. Other keys are added to it
        // later by addToCustomExpression.
        String customExpression = "{\"SEARCH\":{\"IS_SEARCHABLE\":true}}";
        if("THREAT_CATEGORIES".equalsIgnoreCase(columnName)) {
            // Removes the default's opening brace and puts the component entry in front, giving
            // {"COMPONENT":{"NAME":"fw-multi-value-field"},"SEARCH":{"IS_SEARCHABLE":true}}.
            customExpression = "{\"COMPONENT\":{\"NAME\":\"fw-multi-value-field\"}," + customExpression.substring(1);
        }else if(AnalysisFieldDropdownUtil.isFieldDropdownNeeded(columnName)||"HOSTNAME".equals(columnName)){
            JSONArray addDropdown =null;
            // HOSTNAME is the only column that gets the device-summary dropdown content; other
            // dropdown fields pass null here. This check is case-sensitive, unlike the one in
            // getDataFromDB.
            if("HOSTNAME".equals(columnName)){
                addDropdown =new JSONArray();
                addDropdown.put(DeviceSummaryConstants.getDeviceSummaryDropdownContent());
            }
            // The component id is AlertTable_ followed by the column name, for example
            // AlertTable_HOSTNAME, and the alerts-home page selector is passed for two arguments.
            customExpression = AnalysisFieldDropdownUtil.getCustomExpression(AnalysisFieldDropdownUtil.getComponentData(columnName,"AlertTable_"+columnName,true,".fw [data-page-id=\"alerts-tab\"][data-tab-id=\"alerts-home\"]",".fw [data-page-id=\"alerts-tab\"][data-tab-id=\"alerts-home\"]",addDropdown,true),true).toString();
        }
        else{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[]{"TABLEID"}, new String[] { "TABLEID" }, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("ADSUIColumnConfigurations","COLUMNNAME"),columnName,QueryConstants.EQUAL);
            selectQuery.setCriteria(crit.and(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), "Table035", QueryConstants.EQUAL)));
            try {
                DataObject dBdObj = PersistenceDBUtil.getPersistence().get(selectQuery);
                Object customExp = dBdObj.getFirstRow("ADSUIColumnConfigurations").get("CUSTOMEXPRESSION");
                // A stored expression is returned unchanged. A missing row makes getFirstRow fail,
                // and that case, like a null value, falls back to the searchable default.
                if(customExp == null) {
                    return customExpression;
                }
                return customExp.toString();
            }catch (Exception e){
                return customExpression;
            }
        }
        return customExpression;
    }

    /**
     * Parses the column's CUSTOMEXPRESSION text, using {} when the key is absent, sets the key and
     * stores the result back as a string. An existing value for the key is overwritten, and text
     * that is not JSON throws a JSONException.
     */
    public static void addToCustomExpression(JSONObject column, String key, Object value){
        JSONObject customExpression = new JSONObject(column.optString("CUSTOMEXPRESSION", "{}"));
        customExpression.put(key, value);
        column.put("CUSTOMEXPRESSION", customExpression.toString());
    }
}
