/*
 * Adds, updates, deletes and looks up external data sources kept in three tables linked by DSID,
 * and builds the JDBC URL stored in DBAdapter from the connector settings. addDataSource stores
 * the DataSource row first so its DSID can be copied into the other two rows. fill decides by
 * table name which columns to set. deleteDataSource removes the dependent rows before the parent,
 * and getConnectionObject turns a data source name into a DBManagerObject holding the URL and
 * account.
 */
package com.adventnet.sym.adsm.common.server.mysql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Locale;

/**
 * External databases the product reads data from (auto enrollment): a DataSource row (DSID,
 * DSNAME) with its DBConnector (server type, host, port, database, domain) and DBAdapter (JDBC
 * URL and account) rows.
 */
public class DBManager {

    /** The JDBC URL for the server type (MSSQL, MYSQL, POSTGRES) of the settings. */
    public static String getURL(Hashtable props) {
        // String.valueOf turns a missing key into the text "null" instead of failing. The English
        // locale keeps upper-casing independent of the server's language.
        String server = String.valueOf(props.get("DBSERVER")).toUpperCase(Locale.ENGLISH);
        String host = String.valueOf(props.get("HOSTNAME"));
        String port = String.valueOf(props.get("PORT"));
        String db = String.valueOf(props.get("DBNAME"));
        boolean ssl = "true".equalsIgnoreCase(String.valueOf(props.get("SSL_CONNECTION")));
        if (server.contains("MYSQL")) {
            return "jdbc:mysql://" + host + ":" + port + "/" + db + (ssl ? "?useSSL=true" : "");
        }
        if (server.contains("POSTGRES") || server.contains("PGSQL")) {
            return "jdbc:postgresql://" + host + ":" + port + "/" + db + (ssl ? "?ssl=true" : "");
        }
        String domain = props.get("DOMAINNAME") == null ? "" : props.get("DOMAINNAME").toString();
        return "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + db + (domain.isEmpty() ? "" : ";integratedSecurity=true") + (ssl ? ";encrypt=true" : "");
    }

    static Criteria byId(String table, Object dsId) {
        // dsId may be any object whose text parses as a long; any other text throws
        // NumberFormatException.
        return new Criteria(Column.getColumn(table, "DSID"), Long.valueOf(dsId.toString()), QueryConstants.EQUAL);
    }

    public static void addDataSource(Hashtable props) throws Exception {
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        Row ds = new Row("DataSource");
        ds.set("DSNAME", props.get("DSNAME"));
        dobj.addRow(ds);
        // This add runs on its own because the DSID copied into the child rows is read back from
        // the DataSource row only after the row has been stored.
        CommonUtil.getPersistence().add(dobj);
        Object dsId = ds.get("DSID");
        dobj = CommonUtil.getPersistence().constructDataObject();
        // Both child rows are stored together in one add, each carrying the DSID just obtained.
        dobj.addRow(fill(new Row("DBConnector"), dsId, props));
        dobj.addRow(fill(new Row("DBAdapter"), dsId, props));
        CommonUtil.getPersistence().add(dobj);
    }

    static Row fill(Row r, Object dsId, Hashtable props) {
        r.set("DSID", dsId);
        // Any table other than DBConnector is filled as a DBAdapter row.
        if ("DBConnector".equals(r.getTableName())) {
            for (String c : new String[]{"DBSERVER", "HOSTNAME", "PORT", "DBNAME", "DOMAINNAME"}) {
                r.set(c, props.get(c));
            }
        } else {
            r.set("USERNAME", props.get("USERNAME"));
            r.set("PASSWORD", props.get("PASSWORD"));
            // The URL is rebuilt from props, so an update must carry the connector keys as well,
            // or the stored URL gets the text "null" in its parts.
            r.set("URL", getURL(props));
        }
        return r;
    }

    public static void updateDataSource(Hashtable props) throws Exception {
        Object dsId = props.get("DSID");
        for (String table : new String[]{"DataSource", "DBConnector", "DBAdapter"}) {
            // Each table is read and updated on its own. A table with no row for the id is
            // skipped, not created.
            DataObject dobj = CommonUtil.getPersistence().get(table, byId(table, dsId));
            if (dobj.isEmpty()) {
                continue;
            }
            Row r = dobj.getFirstRow(table);
            if ("DataSource".equals(table)) {
                r.set("DSNAME", props.get("DSNAME"));
            } else {
                // The row's own DSID is passed back in, so the link between the tables stays
                // unchanged.
                fill(r, r.get("DSID"), props);
            }
            dobj.updateRow(r);
            CommonUtil.getPersistence().update(dobj);
        }
    }

    public static void deleteDataSource(String dsId) throws Exception {
        // Child rows are deleted first and the DataSource row last.
        for (String table : new String[]{"DBAdapter", "DBConnector", "DataSource"}) {
            CommonUtil.getPersistence().delete(byId(table, dsId));
        }
    }

    /** True when another data source than dsId already has the name. */
    public static boolean isDataSourceNameExists(String name, long dsId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("DataSource", "DSNAME"), name, QueryConstants.EQUAL, false);
        // Excluding dsId lets an edited data source keep its own name; an id that no row has makes
        // every existing name count.
        c = c.and(new Criteria(Column.getColumn("DataSource", "DSID"), Long.valueOf(dsId), QueryConstants.NOT_EQUAL));
        return !CommonUtil.getPersistence().get("DataSource", c).isEmpty();
    }

    /** The value of a column of the data source whose key column has the value. */
    public static String getDSProp(String value, String keyColumn, String column) throws Exception {
        // A DSID value is parsed to a Long to match the column's type; values for other key
        // columns are compared as text.
        Object key = "DSID".equals(keyColumn) ? (Object) Long.valueOf(value) : value;
        DataObject dobj = CommonUtil.getPersistence().get("DataSource", new Criteria(Column.getColumn("DataSource", keyColumn), key, QueryConstants.EQUAL));
        // Returns null when no row matches, while a null column value comes back as the text
        // "null".
        return dobj.isEmpty() ? null : String.valueOf(dobj.getFirstValue("DataSource", column));
    }

    /** The connection settings of the data source with the name. */
    public static DBManagerObject getConnectionObject(String dsName) throws Exception {
        DataObject ds = CommonUtil.getPersistence().get("DataSource", new Criteria(Column.getColumn("DataSource", "DSNAME"), dsName, QueryConstants.EQUAL));
        if (ds.isEmpty()) {
            throw new Exception("No data source " + dsName);
        }
        Object dsId = ds.getFirstValue("DataSource", "DSID");
        Row adapter = CommonUtil.getPersistence().get("DBAdapter", byId("DBAdapter", dsId)).getFirstRow("DBAdapter");
        return new DBManagerObject((String) adapter.get("URL"), (String) adapter.get("USERNAME"), (String) adapter.get("PASSWORD"));
    }
}
