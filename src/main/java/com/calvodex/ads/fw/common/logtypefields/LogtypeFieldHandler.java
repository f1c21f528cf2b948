package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds, renames and deletes log types (ADSLogTypes) as the product's log formats change, and lists
 * all fields.
 */
public class LogtypeFieldHandler {

    private static final String LOGTYPES = LogtypeFieldUtil.LOGTYPES;

    /**
     * Adds the log type, or gives the one already stored with that server value.
     */
    public LogType addLogtype(String name, boolean isPredefined, String serverValue) throws Exception {
        DataObject existing = DBHandler.getPersistenceObject().get(LOGTYPES, new Criteria(Column.getColumn(LOGTYPES, "SERVER_VALUE"), serverValue, 0));
        if (!existing.isEmpty()) {
            return new LogType(existing.getFirstRow(LOGTYPES));
        }
        Row row = new Row(LOGTYPES);
        row.set("NAME", name);
        row.set("SERVER_VALUE", serverValue);
        row.set("IS_PREDEFINED", isPredefined);
        LogType logType = new LogType(LogtypeFieldUtil.add(row));
        LogtypeFieldUtil.updateCache();
        return logType;
    }

    /**
     * Deletes the log type of the name, or (name null) of the server value.
     */
    public void deleteLogtype(String name, String serverValue) throws Exception {
        DBHandler.getPersistenceObject().delete(getCriteria(name, serverValue));
        LogtypeFieldUtil.updateCache();
    }

    /**
     * Renames the log type of the name, or (name null) of the server value.
     */
    public void updateLogtype(String name, String serverValue, String newName) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(LOGTYPES);
        updateQuery.setCriteria(getCriteria(name, serverValue));
        updateQuery.setUpdateColumn("NAME", newName);
        DBHandler.getPersistenceObject().update(updateQuery);
        LogtypeFieldUtil.updateCache();
    }

    private static Criteria getCriteria(String name, String serverValue) {
        return name != null ? new Criteria(Column.getColumn(LOGTYPES, "NAME"), name, 0) : new Criteria(Column.getColumn(LOGTYPES, "SERVER_VALUE"), serverValue, 0);
    }

    /**
     * Every field, with its type and run time type.
     */
    public List<Field> getAllFieldDetails() throws Exception {
        List<Field> fields = new ArrayList<Field>();
        for (List<Field> logTypeFields : LogtypeFieldUtil.getLogTypeToFields(null).values()) {
            for (Field field : logTypeFields) {
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
