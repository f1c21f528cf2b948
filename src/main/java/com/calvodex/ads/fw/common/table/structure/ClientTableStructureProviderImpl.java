/*
 * Builds a UI table's JSON structure from one database read. retrieveStructure runs
 * getTableStructureQuery, then passes the same DataObject to processDataObject for the table
 * properties, to getColumnDefinition for the displayed columns and to getAllColumns for the list
 * of toggleable columns. Each protected step is a hook a subclass can override, and extra columns
 * are spliced in through customizeColumnDefinition at getCustomColumnInsertionIndex.
 * customizeColumns writes display types back and then asks ClientTableStructureHandler to remove
 * the identifier's cached structure. Persistence and JSON failures reach callers only as
 * BaseStatusCode values.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default structure provider: reads the table's ADSUITableDetails row and its
 * ADSUIColumnConfigurations rows. Subclasses adjust the output through the customize hooks and
 * the insertion index.
 */
public class ClientTableStructureProviderImpl {

    /**
     * These constants are taken from ClientTableStructureHandler, so this query and the handler's
     * own lookups address the same two tables.
     */
    private static final String TABLE_DETAILS = ClientTableStructureHandler.TABLE_DETAILS;
    private static final String COLUMN_CONFIGURATIONS = ClientTableStructureHandler.COLUMN_CONFIGURATIONS;

    /**
     * {"table_properties": {...}, "column_properties": {"COLUMNDEFINITION": [...],
     * "CUSTOMCOLUMNS": [...]}}. A table without a details row gives 7427, a database failure 7429.
     */
    public JSONObject retrieveStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        try {
            // One query fetches the details row and, through the join, its column rows. Every
            // later step reads this DataObject instead of querying again.
            DataObject dataObject = DBHandler.getPersistenceObject().get(getTableStructureQuery(tableIdentifier));
            // Because the join is a left join, a known table still yields its details row when it
            // has no column rows. An absent TABLE_DETAILS table therefore means the NAME criteria
            // matched nothing.
            if (!dataObject.containsTable(TABLE_DETAILS)) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            JSONObject tableDetails = new JSONObject();
            tableDetails.put(ClientTableStructureHandler.TABLE_PROPERTIES, processDataObject(tableIdentifier, dataObject));
            JSONObject columnProperties = new JSONObject();
            columnProperties.put(ClientTableStructureHandler.COLUMN_DEFINITION, getColumnDefinition(tableIdentifier, dataObject));
            columnProperties.put(ClientTableStructureHandler.CUSTOM_COLUMNS, getAllColumns(tableIdentifier, dataObject));
            tableDetails.put(ClientTableStructureHandler.COLUMN_PROPERTIES, columnProperties);
            return tableDetails;
        } catch (BaseStatusCode statusCode) {
            // This catch is kept separate so that a status code raised inside the try, including
            // one from a subclass hook, reaches the caller unchanged.
            throw statusCode;
        } catch (DataAccessException e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Changes the structure given for one request; by default it is returned as it is.
     */
    public JSONObject handleStructureModifications(TableUniqueIdentifier tableIdentifier, JSONObject structure) throws BaseStatusCode {
        return structure;
    }

    /**
     * This hook does nothing by default. It returns nothing, so an override has to add its data to
     * structure in place.
     */
    public void retrieveTableFilter(TableUniqueIdentifier tableIdentifier, JSONObject structure) throws BaseStatusCode {
    }

    /**
     * The table's details row joined to its column rows, sorted by INDEX.
     */
    protected SelectQuery getTableStructureQuery(TableUniqueIdentifier tableIdentifier) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE_DETAILS));
        // The left join keeps the details row for a table with no column configurations.
        // retrieveStructure relies on this to tell an empty table from an unknown one.
        query.addJoin(new Join(TABLE_DETAILS, COLUMN_CONFIGURATIONS, new String[] {"TABLEID"}, new String[] {"TABLEID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(TABLE_DETAILS, "*"));
        query.addSelectColumn(Column.getColumn(COLUMN_CONFIGURATIONS, "*"));
        query.setCriteria(new Criteria(Column.getColumn(TABLE_DETAILS, "NAME"), tableIdentifier.getTableName(), 0));
        // Ascending INDEX order is what lets getColumnDefinition place the custom columns by
        // comparing each row's INDEX with the insertion index in turn.
        query.addSortColumn(new SortColumn(Column.getColumn(COLUMN_CONFIGURATIONS, "INDEX"), true));
        return query;
    }

    protected JSONObject processDataObject(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws DataAccessException, JSONException {
        // Only the first details row is converted here. The joined column rows are left to the two
        // column methods.
        return JSONUtil.rowToJSON(dataObject.getFirstRow(TABLE_DETAILS));
    }

    /**
     * The VISIBLE and FIXED columns in INDEX order. The columns of customizeColumnDefinition go
     * in once, before the first column whose INDEX reaches the insertion index, or at the end.
     */
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws JSONException, DataAccessException, BaseStatusCode {
        JSONArray columnDefinition = new JSONArray();
        // HIDDEN rows are skipped here and appear only in the getAllColumns list.
        Criteria displayed = new Criteria(Column.getColumn(COLUMN_CONFIGURATIONS, "COLUMN_DISPLAY_TYPE"), new String[] {"VISIBLE", "FIXED"}, 8);
        Iterator<?> rows = dataObject.getRows(COLUMN_CONFIGURATIONS, displayed);
        boolean isInserted = false;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object index = row.get("INDEX");
            // Example: with an insertion index of 2.5 and rows of INDEX 1, 2 and 3, the custom
            // columns land between 2 and 3. With the default 0 they go before the first row whose
            // INDEX is non-negative. A null INDEX never triggers the insertion. INDEX is parsed
            // through toString, so a value that is not numeric throws NumberFormatException.
            if (!isInserted && index != null && Float.parseFloat(index.toString()) >= getCustomColumnInsertionIndex()) {
                // The isInserted flag makes the hook run at most once inside the loop, however
                // many later rows also pass the threshold.
                append(columnDefinition, customizeColumnDefinition(tableIdentifier, dataObject));
                isInserted = true;
            }
            columnDefinition.put(JSONUtil.rowToJSON(row));
        }
        // This is reached when no row met the threshold, including when there are no displayed
        // rows. Between the two branches, the hook's columns are added exactly once.
        if (!isInserted) {
            append(columnDefinition, customizeColumnDefinition(tableIdentifier, dataObject));
        }
        return columnDefinition;
    }

    /**
     * Copies the elements one by one after what target already holds. The null test in the loop
     * condition makes a null source add nothing.
     */
    private static void append(JSONArray target, JSONArray columns) {
        for (int index = 0; columns != null && index < columns.length(); index++) {
            target.put(columns.get(index));
        }
    }

    /**
     * The VISIBLE and HIDDEN columns that are no indicators, each as its display name in the
     * identifier's locale with its CONFIG_ID; the columns a user may show or hide.
     */
    protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws DataAccessException, BaseStatusCode, JSONException {
        Criteria criteria = new Criteria(Column.getColumn(COLUMN_CONFIGURATIONS, "COLUMN_DISPLAY_TYPE"), new String[] {"VISIBLE", "HIDDEN"}, 8);
        // The second criteria narrows the rows by ISINDICATOR. FIXED columns are not listed here,
        // unlike in getColumnDefinition.
        criteria = criteria.and(new Criteria(Column.getColumn(COLUMN_CONFIGURATIONS, "ISINDICATOR"), 0, 0));
        // One resource bundle, picked by the identifier's locale, serves the whole loop.
        ADSResourceBundle bundle = I18N.getInstance().getBundle(tableIdentifier.getLocale());
        JSONArray columns = new JSONArray();
        Iterator<?> rows = dataObject.getRows(COLUMN_CONFIGURATIONS, criteria);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String displayKey = (String) row.get("DISPLAY_KEY");
            JSONObject column = new JSONObject();
            // A row without DISPLAY_KEY puts null, and org.json's put removes the key for a null
            // value. Such an entry then carries only CONFIG_ID.
            column.put("DISPLAY_NAME", displayKey == null ? null : bundle.getString(displayKey));
            column.put("CONFIG_ID", row.get("CONFIG_ID"));
            columns.put(column);
        }
        return columns;
    }

    /**
     * Shows (VISIBLE) or hides (HIDDEN) the table's columns of the given display keys.
     */
    public void customizeColumns(TableUniqueIdentifier tableIdentifier, String[] columns, boolean makeVisible) throws BaseStatusCode {
        try {
            // Only TABLEID is needed from this row. A null row means the name is unknown and is
            // reported with the same 7427 as retrieveStructure.
            Row tableRow = ClientTableStructureHandler.getTableDetailsRow(tableIdentifier.getTableName());
            if (tableRow == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl(COLUMN_CONFIGURATIONS);
            Criteria criteria = new Criteria(Column.getColumn(COLUMN_CONFIGURATIONS, "TABLEID"), tableRow.get("TABLEID"), 0);
            // The TABLEID criteria leaves rows with the same DISPLAY_KEY in other tables
            // untouched. Display keys that match no row simply update nothing.
            updateQuery.setCriteria(criteria.and(new Criteria(Column.getColumn(COLUMN_CONFIGURATIONS, "DISPLAY_KEY"), columns, 8)));
            updateQuery.setUpdateColumn("COLUMN_DISPLAY_TYPE", makeVisible ? "VISIBLE" : "HIDDEN");
            DBHandler.getPersistenceObject().update(updateQuery);
            // This runs only after the update returns, so a failed update leaves the cached
            // structure in place.
            ClientTableStructureHandler.removeTableStructureFromCache(tableIdentifier);
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception e) {
            // Every other exception, runtime ones included, becomes 7429, the same code
            // retrieveStructure gives for a DataAccessException.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    protected JSONArray customizeFullColumnList(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        return null;
    }

    /**
     * Extra columns placed at the insertion index; null adds none.
     */
    protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        return null;
    }

    /**
     * The default of 0 places the custom columns before the first displayed column whose INDEX is
     * non-negative.
     */
    protected Float getCustomColumnInsertionIndex() {
        return 0f;
    }
}
