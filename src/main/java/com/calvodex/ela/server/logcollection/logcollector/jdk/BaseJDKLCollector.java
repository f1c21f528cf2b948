/*
 * Base for scheduled collectors run by the task engine. executeTask keeps the schedule ID from the
 * task context, asks the subclass whether the request is valid and, if so, hands this collector to
 * the JDKLCollectionScheduler singleton. Subclasses supply begin, stop and isValid, and report
 * completion through collectionstatus. getBaseQuery reads scheduleID, so it filters on a real
 * schedule only after executeTask has stored it.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.logcollection.logcollector.jdk.worker.JDKLCollectionScheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseJDKLCollector implements JDKCommonCollector, Task {
    
    /**
     * Stays false until a subclass sets it; isCompleted returns it unchanged.
     */
    protected boolean collectionstatus = false;
    /**
     * Null until executeTask runs; getBaseQuery filters on it.
     */
    protected Long scheduleID = null;
    
    private static final Logger LOGGER = Logger.getLogger(BaseJDKLCollector.class.getName());

    @Override
    public boolean isCompleted() {
        return collectionstatus;
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        try {
            stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void executeTask(TaskContext tskCxt) throws TaskExecutionException {
        try {
            // Stored before isValid so that the subclass check, and any query it builds, sees this
            // run's schedule.
            scheduleID = tskCxt.getScheduleID();
            if(isValid()) {
                JDKLCollectionScheduler.getInstence().add(this);
            }else {
                LOGGER.info("Invalid request recived from shedule"); //No I18N
            }
        }catch(Exception exp) {
            LOGGER.info("Unable to process logcollection for schedule "+ tskCxt.getScheduleID() +" Reason : "+exp.getMessage()); //No I18N
            LOGGER.log(Level.FINER,"Exception info {0} ",exp);
        }
    }
    
    // Comparator 0 is EQUAL; join type 2 is inner, 1 is left outer
    protected SelectQuery getBaseQuery() {
        // Selects every column of seven tables, so one row carries the store config together with
        // its collection, format, host and node data, plus optional domain and workgroup data.
        SelectQueryImpl  query= new SelectQueryImpl(Table.getTable("ELACommonJDKAPIstoreConfig")); //No I18N
        query.addSelectColumn(Column.getColumn("ELACommonJDKAPIstoreConfig", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("Hosts", "*")); //No I18N
        query.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "*")); //No I18N
        query.addSelectColumn(Column.getColumn("ELAWorkgroupConfiguration", "*")); //No I18N
        Criteria criteria=new Criteria(Column.getColumn("ELACommonJDKAPIstoreConfig", "SCHEDULE_ID"), scheduleID,0); //No I18N
        query.setCriteria(criteria);
        // Inner-join chain: store config to collection (STORE_ID = COLLECTION_CONFIG_ID), then to
        // format, then to host (DEVICE_ID = HOST_ID), then to node info. A store missing any link
        // in this chain yields no row.
        query.addJoin(new Join("ELACommonJDKAPIstoreConfig", "ELAConfiguredLogCollection", new String[]{"STORE_ID"},new String[]{"COLLECTION_CONFIG_ID"}, 2)); //No I18N
        query.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"},new String[]{"FORMAT_CONFIG_ID"}, 2)); //No I18N
        query.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"},new String[]{"HOST_ID"}, 2)); //No I18N
        query.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"},new String[]{"NODE_INFO_ID"}, 2)); //No I18N
        // Left outer joins keep a node that has no domain or workgroup, with null values in those
        // tables' columns.
        query.addJoin(new Join("ELANetworkNodeInfo", ADSDomainHandler.tableName, new String[]{"DOMAIN_ID"},new String[]{"DOMAIN_ID"}, 1)); //No I18N
        query.addJoin(new Join("ELANetworkNodeInfo", "ELAWorkgroupConfiguration", new String[]{"WORKGROUP_ID"},new String[]{"WORKGROUP_ID"}, 1)); //No I18N
        return query;
    }
}
