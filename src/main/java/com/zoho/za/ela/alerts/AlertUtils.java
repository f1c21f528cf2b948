package com.zoho.za.ela.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

/**
 * Columns and texts of the alert views.
 */
public class AlertUtils {

    private static final String COLUMN_TABLE = "ADSUIColumnConfigurations";

    /** The value list of a criteria entry, e.g. "value":"a&comma;b,c", in a criteria's JSON text. */
    public static final Pattern alertSpecialCriteriaEncryptionPattern = Pattern.compile("\"value\":\"(.*?)\"");

    /**
     * The alert table's columns shown unless the user chose others (rows with COLUMNNAME and
     * DISPLAY_KEY).
     */
    public static Iterator<?> getDefaultColumn() throws DataAccessException {
        return getColumns("VISIBLE");
    }

    /**
     * The alert table's columns that are always shown.
     */
    public static Iterator<?> getFixedColumn() throws DataAccessException {
        return getColumns("FIXED");
    }

    private static Iterator<?> getColumns(String displayType) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(COLUMN_TABLE));
        query.addSelectColumn(Column.getColumn(COLUMN_TABLE, "*"));
        query.addJoin(new Join(Table.getTable(COLUMN_TABLE), Table.getTable("ADSUITableDetails"), new String[]{"TABLEID"}, new String[]{"TABLEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), "AlertTable", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(COLUMN_TABLE, "COLUMN_DISPLAY_TYPE"), displayType, QueryConstants.EQUAL)));
        query.addSortColumn(new SortColumn(COLUMN_TABLE, "INDEX", true));
        DataObject columns = PersistenceDBUtil.getPersistence().get(query);
        return columns.isEmpty() ? Collections.emptyIterator() : columns.getRows(COLUMN_TABLE);
    }

    /**
     * The text of a message key, or the key itself when it has none.
     */
    public static String getAlertProfileErrorMsg(String key) {
        try {
            return ProductBundle.getInstance().getBundle().getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
