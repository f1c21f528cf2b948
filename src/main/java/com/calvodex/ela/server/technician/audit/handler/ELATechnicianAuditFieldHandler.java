/*
 * Stores and reads each user's chosen columns for the technician audit table. Candidate columns
 * come from the column configs linked to ADSTechnicianAuditTable. saveFields keeps only known
 * column names and writes them as one comma-joined string per user. getFields returns selected
 * columns first, then the rest, each with a localized title. Both calls share static state, and
 * getFields must set the resource bundle before any field entry is built.
 */
package com.calvodex.ela.server.technician.audit.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELATechnicianAuditFieldHandler 
{
	/**
	 * Shared by all callers. getFields sets it for the requesting user, and addFieldToArray reads
	 * it, so concurrent calls for users with different bundles can swap titles.
	 */
	private static ADSResourceBundle adsResourceBundle = null;
    /**
     * Filled once on the first saveFields and not refreshed here afterwards, so column configs
     * added later are rejected until restart.
     */
    private static ArrayList<String> tableFields = null;

    public static void saveFields(Long userId, JSONArray fields) throws DataAccessException, BaseStatusCode 
    {
    	// A null array leaves the stored selection and the cache untouched.
    	if(fields != null)
    	{
    		if(tableFields == null)
    			tableFields = getAllTableColumns(getTableColumnsDO());

            LinkedHashSet<String> selectedFields = new LinkedHashSet<>();
            int length = fields.length();
            
            for(int index = 0; index < length; index++)
            {
                // Each element must be an object with a "field" string. Unknown names are dropped
                // silently, and the LinkedHashSet keeps first-seen order without repeats.
                String fieldName = fields.getJSONObject(index).getString("field");
                if(tableFields.contains(fieldName))
                	selectedFields.add(fieldName);
            }
            
            Criteria userCriteria = new Criteria(Column.getColumn("ADSTechnicianAuditUserVsFields", "USER_ID"), userId, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianAuditUserVsFields"));
            selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianAuditUserVsFields", "*"));
            selectQuery.setCriteria(userCriteria);

            DataObject dataObject = DBHandler.getPersistence().get(selectQuery);

            Row row;
            // One row per user: it is inserted when none exists and updated otherwise.
            if(dataObject.isEmpty())
            {
                row = new Row("ADSTechnicianAuditUserVsFields");
                row.set("USER_ID", userId);
                dataObject.addRow(row);
            }
            else
                row = dataObject.getFirstRow("ADSTechnicianAuditUserVsFields");
            
            // Example: MODULE, ACTION, MODULE, BOGUS is stored as "MODULE,ACTION". If no names
            // survive, an empty string is stored.
            row.set("SELECTED_FIELDS", String.join(",", selectedFields));
            dataObject.updateRow(row);
            DBHandler.getPersistence().update(dataObject);
            
            // Evicts the cached table structure so the next render picks up the new column choice.
            ClientTableStructureHandler.removeTableStructureFromCache("ADSTechnicianAuditTable");
    	}
    }

    public static JSONObject getFields(Long userId) throws Exception 
    {
    	JSONObject fieldsDetails = new JSONObject();
    	JSONArray availableFields = new JSONArray();
        JSONArray selectedFields = new JSONArray();

        // Must come before fillSelectedFields, because addFieldToArray builds titles from this
        // bundle.
        adsResourceBundle = I18N.getInstance().getBundle(userId);

        DataObject fieldsDataObject = getTableColumnsDO();
        Iterator<Row> rows = fieldsDataObject.getRows("ADSUIColumnConfigurations");
        
        // Selected columns go into both arrays first, marked selected, so available fields list
        // them at the top in stored order.
        List<String> selectedFieldsKeys = fillSelectedFields(userId, fieldsDataObject, availableFields, selectedFields);

        while(rows.hasNext())
        {
            Row row = rows.next();
            // Columns already added as selected are skipped, which keeps each column once in
            // availableFields.
            if(!selectedFieldsKeys.contains(row.get("COLUMNNAME")))
                addFieldToArray(row, availableFields, false);
        }

        fieldsDetails.put("AVAILABLE_FIELDS", availableFields);
        fieldsDetails.put("SELECTED_FIELDS", selectedFields);

        return fieldsDetails;
    }

    private static List<String> fillSelectedFields(Long userId, DataObject fieldsDataObject, JSONArray availableFields, JSONArray selectedFields) throws DataAccessException
    {
        // Default selection for a user with no saved row.
        String[] fields = {"USERNAME", "MODULE", "RESOURCE_NAME", "ACTION", "MESSAGE", "STATUS", "IPADDRESS", "COUNTRY", "PROCESSTIME", "USER_AGENT"};

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianAuditUserVsFields"));
        selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianAuditUserVsFields", "*"));

        Criteria userCriteria = new Criteria(Column.getColumn("ADSTechnicianAuditUserVsFields", "USER_ID"), userId, 0);
        selectQuery.setCriteria(userCriteria);
        
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        if(!dataObject.isEmpty())
        {
            Row row = dataObject.getFirstRow("ADSTechnicianAuditUserVsFields");
            // The stored comma-joined string is split back into names in the order the user saved
            // them.
            fields =  ((String)row.get("SELECTED_FIELDS")).split(",");
        }

        for(String field: fields) 
        {
            // The column config is looked up in the already-fetched data object by name, with no
            // extra query.
            Row columnConfig = fieldsDataObject.getRow("ADSUIColumnConfigurations",
            new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMNNAME"), field, 0));
            
            addFieldToArray(columnConfig, selectedFields, true);
            addFieldToArray(columnConfig, availableFields, true);
        }

        // The result is a fixed-size view of the array, used only for contains checks.
        return Arrays.asList(fields);
    }

    /**
     * Collects only the column names of the given configs, in row order.
     */
    private static ArrayList<String> getAllTableColumns(DataObject fieldsDataObject) throws DataAccessException 
    {
        Iterator<Row> rows = fieldsDataObject.getRows("ADSUIColumnConfigurations");
        ArrayList<String> columns = new ArrayList<>();

        while(rows.hasNext()) 
        {
            Row row = rows.next();
            columns.add(row.get("COLUMNNAME").toString());
        }

        return columns;
    }

    /**
     * Selects the column configs of ADSTechnicianAuditTable, joined on TABLEID and filtered on the
     * FIXED and EXPORT_ONLY display types.
     */
    private static DataObject getTableColumnsDO() throws DataAccessException
    {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
        selectQuery.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations", "*"));

        selectQuery.addJoin(new Join(Table.getTable("ADSUIColumnConfigurations"), Table.getTable("ADSUITableDetails"), 
        new String[] {"TABLEID"}, new String[] {"TABLEID"}, 2));

        Criteria tableCriteria = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), "ADSTechnicianAuditTable", 0);
        Criteria columnDisplayTypeCriteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[]{"FIXED", "EXPORT_ONLY"}, 9);

        selectQuery.setCriteria(tableCriteria.and(columnDisplayTypeCriteria));
        
        return DBHandler.getPersistenceObject().get(selectQuery);
    }

    /**
     * The title is the display key resolved through the shared bundle, so that bundle must already
     * be set.
     */
    private static void addFieldToArray(Row columnConfig, JSONArray resultArray, boolean isSelected)
    {
        JSONObject field = new JSONObject();
        
        field.put("id", columnConfig.get("CONFIG_ID"));
        field.put("title", adsResourceBundle.getString(columnConfig.get("DISPLAY_KEY").toString()));
        field.put("field", columnConfig.get("COLUMNNAME").toString());
        field.put("selected", isSelected);
        
        resultArray.put(field);
    }
}
