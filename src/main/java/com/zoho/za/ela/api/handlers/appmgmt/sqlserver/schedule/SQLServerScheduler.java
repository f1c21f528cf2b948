/*
 * Runs as a scheduled task that finds every SQL Server entry with both IS_ENABLED and
 * IS_AUDITING_ENABLED set to true, and passes each SERVER_ID to the SQL Server reports handler
 * singleton. It does this only on a server that is not the admin server. Errors raised inside the
 * query or loop are printed rather than rethrown.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.reports.SQLServerReportsHandler;

import java.util.Iterator;

public class SQLServerScheduler implements Task {

    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // On the admin server the method returns at once, without touching the database.
        if (!ServerDetailsBean.getInstance().isAdminServer()) {
            try {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
                sq.addSelectColumn(Column.getColumn("SQLServerDetails", "*"));
                // comparator 0: equality
                Criteria crit = new Criteria(Column.getColumn("SQLServerDetails", "IS_ENABLED"), Boolean.valueOf(true), 0);
                Criteria crit1 =  new Criteria(Column.getColumn("SQLServerDetails", "IS_AUDITING_ENABLED"), Boolean.valueOf(true), 0);
                // Both flags must be true, so an enabled server without auditing is skipped.
                sq.setCriteria(crit.and(crit1));

                // If no rows match, the iterator is empty and the handler is never called.
                DataObject dob = PERSISTENCELITE.get(sq);
                Iterator<?> it = dob.getRows("SQLServerDetails");

                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long id = (Long) r.get("SERVER_ID");
                    SQLServerReportsHandler.getInstance().add(id);
                }
            } catch (Exception e) {
                // IDs passed to the handler before a failure are not undone.
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing is held between runs, so stopping needs no cleanup.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }

}
