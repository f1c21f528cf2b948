/*
 * Adds choice lists to the MODULE, ACTION and STATUS columns of the technician audit table, on top
 * of the column definitions the superclass builds. getColumnDefinition runs one query for the
 * actions joined to their modules. It then reads every table it needs from that single result.
 * getValues collects the distinct non-null values of one column in sorted order. fillOptions turns
 * those values into preselected options with localized labels, written into the column's
 * CUSTOMEXPRESSION JSON string. A column whose expression or labels cannot be built is logged and
 * keeps what the superclass gave it.
 */
package com.calvodex.ads.fw.common.technicianaudit.table;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;

import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The columns of the technician audit table: the shown columns, with the choices of the MODULE,
 * ACTION and STATUS filters read from the audit modules, their action types and statuses.
 */
public class TechnicianAuditTableStructure extends ClientTableStructureProviderImpl {

    private static final Logger LOGGER = Logger.getLogger(TechnicianAuditTableStructure.class.getName());

    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws JSONException, DataAccessException, BaseStatusCode {
        // Only the three choice columns below are changed, in place, and this same array is
        // returned.
        JSONArray columns = super.getColumnDefinition(tableIdentifier, dataObject);
        SelectQueryImpl query = TechnicianAuditHandler.getActionSelectQuery();
        // The inner join keeps only module-vs-action rows that have a matching module, and it
        // brings the module rows into the result so that getValues can read
        // ADSTechnicianAuditModules from the same DataObject.
        query.addJoin(new Join("ADSTechnicianAuditModuleVsActions", "ADSTechnicianAuditModules", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, Join.INNER_JOIN));
        DataObject auditDO = DBHandler.getPersistenceObject().get(query);
        // Labels are resolved in the locale of the table request, not the server default.
        ADSResourceBundle bundle = I18N.getInstance().getBundle(tableIdentifier.getLocale());
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            // optString gives an empty string when COLUMNNAME is absent, so such a column matches
            // none of the branches.
            String columnName = column.optString("COLUMNNAME");
            if ("MODULE".equals(columnName)) {
                // Example: a module named "User Management" is looked up under the key
                // ads.technician_audit.module.user_management.
                fillOptions(column, getValues(auditDO, "ADSTechnicianAuditModules", "MODULE_NAME"), "ads.technician_audit.module.", bundle);
            } else if ("ACTION".equals(columnName)) {
                fillOptions(column, getValues(auditDO, "ADSActionTypes", "TYPE_NAME"), "ads.technician_audit.action.", bundle);
            } else if ("STATUS".equals(columnName)) {
                fillOptions(column, getValues(auditDO, "ADSTechnicianAuditActionStatus", "STATUS"), "ads.technician_audit.status.", bundle);
            }
        }
        return columns;
    }

    private static Set<String> getValues(DataObject dataObject, String tableName, String columnName) throws DataAccessException {
        // The TreeSet drops duplicate values and orders the choices by their raw string value.
        Set<String> values = new TreeSet<String>();
        for (Iterator<?> rows = dataObject.getRows(tableName); rows.hasNext();) {
            Object value = ((Row) rows.next()).get(columnName);
            // Null values are skipped, and the others are kept by their toString form, so a
            // numeric value 2 becomes "2".
            if (value != null) {
                values.add(value.toString());
            }
        }
        return values;
    }

    /**
     * Puts the values, all selected, as the SELECT_OPTIONS of the column's search (in its
     * CUSTOMEXPRESSION); each is shown as the text of the prefix and its lower-case name.
     */
    private static void fillOptions(JSONObject column, Set<String> values, String keyPrefix, ADSResourceBundle bundle) {
        try {
            // CUSTOMEXPRESSION is stored as a JSON string, so it is parsed here and written back
            // as a string at the end; a column without it throws JSONException and is only logged.
            JSONObject customExpression = new JSONObject(column.getString("CUSTOMEXPRESSION"));
            JSONArray options = new JSONArray();
            for (String value : values) {
                // A missing key throws MissingResourceException, which abandons the whole column,
                // not just this option.
                options.put(new JSONObject().put("SERVER_VALUE", value).put("CLIENT_VALUE", bundle.getString(keyPrefix + value.toLowerCase().replace(" ", "_"))).put("selected", true));
            }
            // SEARCH must already exist in the expression; INITIAL_SELECT_VALUE gets the whole
            // set, matching the selected flag given to each option.
            customExpression.getJSONObject("SEARCH").put("SELECT_OPTIONS", options).put("INITIAL_SELECT_VALUE", values);
            column.put("CUSTOMEXPRESSION", customExpression.toString());
        } catch (JSONException | MissingResourceException e) {
            // Logged at INFO and swallowed so that one column cannot fail the whole table
            // definition; the column keeps its old CUSTOMEXPRESSION because the write-back was not
            // reached.
            LOGGER.log(Level.INFO, "Choices of column " + column.optString("COLUMNNAME") + " could not be filled", e);
        }
    }
}
