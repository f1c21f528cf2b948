package com.calvodex.ela.server.correlation.common.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Value lists of correlation condition fields. The methods are named by the DATA_HANDLER_METHOD
 * column of the condition fields and return JSON array text.
 */
public final class FieldConstants {

    private static final Logger LOGGER = Logger.getLogger(FieldConstants.class.getName());
    private static final FieldConstants INSTANCE = new FieldConstants();

    private static final String PORT_RANGE = "[{'min':'0','max':'65535'}]";
    private static final String PRIVILEGE_RANGE = "[{'min':'1','max':'15'}]";

    /**
     * Names of the log formats; built on first use and dropped when the formats change.
     */
    private volatile String logTypes = null;

    private FieldConstants() {
    }

    public static FieldConstants getInstence() {
        return INSTANCE;
    }

    public String getPortRange() {
        return PORT_RANGE;
    }

    public String getPrivilegeRange() {
        return PRIVILEGE_RANGE;
    }

    /**
     * The identities of the log formats, sorted.
     */
    public String getLogTypes() {
        String types = logTypes;
        if (types == null) {
            TreeSet<String> names = new TreeSet<>();
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ELALogFormatDetails"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
                Iterator<?> rows = dobj.getRows("ELALogFormatDetails");
                while (rows.hasNext()) {
                    Object name = ((Row) rows.next()).get("FORMAT_IDENTITY");
                    if (name != null) {
                        names.add(name.toString());
                    }
                }
            } catch (DataAccessException exp) {
                LOGGER.log(Level.WARNING, "Unable to read the log formats", exp);
                return new JSONArray().toString();
            }
            types = new JSONArray(names).toString();
            logTypes = types;
        }
        return types;
    }

    /**
     * Called when a log format is added, changed or deleted.
     */
    public void onFormatUpdate() {
        logTypes = null;
    }
}
