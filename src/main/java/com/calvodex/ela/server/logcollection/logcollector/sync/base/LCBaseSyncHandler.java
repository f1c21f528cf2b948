/*
 * Records and reads configuration changes that log collectors need to sync, with each change
 * stored as a base LCSyncDataHolder row plus category-specific child rows that share its
 * MARKER_ID. getInstance hands a category to its concrete handler, and each handler implements
 * collectSyncData and addToDB on top of the protected helpers here. Writes go through
 * addOperation, which stages the base row and the matching child rows in a DataObject. Reads use
 * getDO, which applies caller-built criteria to one joined query over every child table. The
 * static getLatestMarkerId and deleteOldSyncInfo work on the marker sequence per collector rather
 * than per category.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.logcollection.logcollector.sync.addon.LCAddonSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.addon.LCAddonSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.app.LCAppSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.app.LCAppSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.device.LCDeviceSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.device.LCDeviceSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.filter.LCFilterSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.fim.LCFIMSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.logformat.LogFormatSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.logformat.LogFormatSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.port.LCPortSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.port.LCPortSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.remoteaddondevice.LCRemoteAddonDeviceSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.remoteaddondevice.LCRemoteAddonDeviceSyncHandler;
import com.calvodex.ela.server.logcollection.logcollector.sync.remoteappdevice.LCRemoteAppDeviceSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.remoteappdevice.LCRemoteAppDeviceSyncHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import org.json.JSONArray;

public abstract class LCBaseSyncHandler {

    /**
     * Maps a change category to its handler singleton, so adding a new category means adding a
     * case here as well as a handler.
     */
    public static LCBaseSyncHandler getInstance(LCModifiedCategory category){
        switch (category){
            case DEVICE:
                return LCDeviceSyncHandler.getInstance();
            case FILTER: return LCFilterSyncHandler.getInstance();
            case ADDON: return LCAddonSyncHandler.getInstance();
            case FIM: return LCFIMSyncHandler.getInstance();
            case APPLICATION: return LCAppSyncHandler.getInstance();
            case SYSLOG_PORTS: return LCPortSyncHandler.getInstance();
            case REMOTE_ADDON_DEVICE: return LCRemoteAddonDeviceSyncHandler.getInstance();
            case REMOTE_APP_DEVICE: return LCRemoteAppDeviceSyncHandler.getInstance();
            case LOG_FORMAT:return LogFormatSyncHandler.getInstance();
        }
        // Reached for any category without a case above, so callers get null rather than a
        // handler.
        return null;
    }

    public abstract JSONArray collectSyncData(Long collectorId,Long markerId);
    /**
     * Implementations are expected to build rows from the holder, and addOperation below is the
     * shared way to do that.
     */
    public abstract void addToDB(LCBaseSyncDataHolder dataHolder) throws DataAccessException;

    /**
     * Builds one query that returns a change together with whatever child row it has, so a handler
     * can read any category from a single DataObject.
     */
    protected SelectQuery getDefSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("LCSyncDataHolder"));
        // Every child table is joined on MARKER_ID, the key the base row and its children share.
        query.addJoin(new Join("LCSyncDataHolder", "LCPortSyncDataHolder", new String[]{"MARKER_ID"}, new String[]{"MARKER_ID"}, 1));
        query.addJoin(new Join("LCSyncDataHolder", "LCRemoteAddonDeviceSyncDataHolder", new String[]{"MARKER_ID"}, new String[]{"MARKER_ID"}, 1));
        query.addJoin(new Join("LCSyncDataHolder", "LCRemoteAppDeviceSyncDataHolder", new String[]{"MARKER_ID"}, new String[]{"MARKER_ID"}, 1));
        query.addJoin(new Join("LCSyncDataHolder", "LCExtendedSyncDataHolder", new String[]{"MARKER_ID"}, new String[]{"MARKER_ID"}, 1));
        query.addJoin(new Join("LCSyncDataHolder", "LCLogFormatSyncDataHolder", new String[]{"MARKER_ID"}, new String[]{"MARKER_ID"}, 1));
        // App and addon rows are joined through LCExtendedSyncDataHolder, not the base table,
        // matching how addOperation nests them under the extended row.
        query.addJoin(new Join("LCExtendedSyncDataHolder", "LCAppSyncDataHolder", new String[]{"MARKER_ID"}, new String[]{"MARKER_ID"}, 1));
        query.addJoin(new Join("LCExtendedSyncDataHolder", "LCAddonSyncDataHolder", new String[]{"MARKER_ID"}, new String[]{"MARKER_ID"}, 1));
        query.addSelectColumn(Column.getColumn("LCSyncDataHolder", "*"));
        query.addSelectColumn(Column.getColumn("LCExtendedSyncDataHolder", "*"));
        query.addSelectColumn(Column.getColumn("LCAppSyncDataHolder", "*"));
        query.addSelectColumn(Column.getColumn("LCAddonSyncDataHolder", "*"));
        query.addSelectColumn(Column.getColumn("LCPortSyncDataHolder", "*"));
        query.addSelectColumn(Column.getColumn("LCRemoteAddonDeviceSyncDataHolder", "*"));
        query.addSelectColumn(Column.getColumn("LCRemoteAppDeviceSyncDataHolder", "*"));
        query.addSelectColumn(Column.getColumn("LCLogFormatSyncDataHolder", "*"));
        // Ascending marker order returns changes in the order they were recorded.
        query.addSortColumn(new SortColumn("LCSyncDataHolder", "MARKER_ID", true));
        return query;
    }

    /**
     * Filters on DEVICE_ID in LCExtendedSyncDataHolder, so it constrains the joined extended row,
     * and it is combined with the collector filter on the base row.
     */
    protected Criteria getBaseCriteria(Long collectorId,Long deviceId){
        return getDeviceCriteria(deviceId).and(getCollectorCriteria(collectorId));
    }

    /**
     * Loads base rows plus all joined child rows that match c, sorted by marker, in one
     * persistence call.
     */
    protected DataObject getDO(Criteria c) throws DataAccessException {
        SelectQuery selectQuery = getDefSelectQuery();
        selectQuery.setCriteria(c);
        return PersistenceDBUtil.getPersistence().get(selectQuery);
    }

    /**
     * Compares against category.getName(), the same string addOperation stores in CATEGORY.
     */
    protected Criteria getCategoryCriteria(LCModifiedCategory category){
        return new Criteria(Column.getColumn("LCSyncDataHolder","CATEGORY"),category.getName(),0);
    }
    protected Criteria getDeviceCriteria(Long deviceId){
        return new Criteria(Column.getColumn("LCExtendedSyncDataHolder","DEVICE_ID"),deviceId,0);
    }

    protected Criteria getCollectorCriteria(Long collectorId){
        return new Criteria(Column.getColumn("LCSyncDataHolder","COLLECTOR_ID"),collectorId,0);
    }
    /**
     * The flag selects between two comparison codes on MARKER_ID; deleteOldSyncInfo uses the same
     * code as the false case.
     */
    protected Criteria getMarkerCriteria(Long latestMarkerId,boolean isGreaterEqual){
        return new Criteria(Column.getColumn("LCSyncDataHolder","MARKER_ID"),latestMarkerId,isGreaterEqual?4:7);
    }

    /**
     * Returns the next marker to use: the highest stored MARKER_ID plus one. For example, if the
     * largest stored marker is 41, this returns 42.
     */
    public static Long getLatestMarkerId(Long latestMarkerId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("LCSyncDataHolder"));
        query.addSelectColumn(Column.getColumn("LCSyncDataHolder", "*"));
        query.addSortColumn(new SortColumn("LCSyncDataHolder", "MARKER_ID", false));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        // The table is absent from the result when LCSyncDataHolder has no rows, so getFirstValue
        // is only reached when a highest marker exists.
        if(dataObject.containsTable("LCSyncDataHolder")){
            return ((Long)dataObject.getFirstValue("LCSyncDataHolder","MARKER_ID"))+1;
        }
        // With no stored rows, the caller's value is reused, and 1 is the start when that is null
        // too.
        return (latestMarkerId!=null)?latestMarkerId:1L;
    }

    /**
     * Uses the same join set as getDefSelectQuery, so criteria built by the helpers above,
     * including ones on child columns such as DEVICE_ID, can drive the delete as well as the read.
     */
    protected void deleteOperation(DataObject dataObject,Criteria c) throws DataAccessException {
        DeleteQuery query = new DeleteQueryImpl("LCSyncDataHolder");
        query.addJoin(new Join("LCSyncDataHolder","LCPortSyncDataHolder",new String[]{"MARKER_ID"},new String[]{"MARKER_ID"},1));
        query.addJoin(new Join("LCSyncDataHolder","LCRemoteAddonDeviceSyncDataHolder",new String[]{"MARKER_ID"},new String[]{"MARKER_ID"},1));
        query.addJoin(new Join("LCSyncDataHolder","LCRemoteAppDeviceSyncDataHolder",new String[]{"MARKER_ID"},new String[]{"MARKER_ID"},1));
        query.addJoin(new Join("LCSyncDataHolder","LCExtendedSyncDataHolder",new String[]{"MARKER_ID"},new String[]{"MARKER_ID"},1));
        query.addJoin(new Join("LCSyncDataHolder","LCLogFormatSyncDataHolder",new String[]{"MARKER_ID"},new String[]{"MARKER_ID"},1));
        query.addJoin(new Join("LCExtendedSyncDataHolder","LCAppSyncDataHolder",new String[]{"MARKER_ID"},new String[]{"MARKER_ID"},1));
        query.addJoin(new Join("LCExtendedSyncDataHolder","LCAddonSyncDataHolder",new String[]{"MARKER_ID"},new String[]{"MARKER_ID"},1));
        query.setCriteria(c);
        PersistenceDBUtil.getPersistence().delete(query);
    }

    /**
     * Removes a collector's change rows from LCSyncDataHolder, bounded by marker when minMarkerId
     * is given.
     */
    public static void deleteOldSyncInfo(Long minMarkerId,Long collectorId){
        Criteria c = new Criteria(Column.getColumn("LCSyncDataHolder","COLLECTOR_ID"),collectorId,0);
        // When minMarkerId is null, every row for the collector matches.
        if(minMarkerId!=null){
            c = c.and(new Criteria(Column.getColumn("LCSyncDataHolder","MARKER_ID"),minMarkerId,7));
        }
        // The criteria name only base-table columns, so unlike deleteOperation no joins are
        // needed.
        ITSFDBUtil.deleteExistingRows("LCSyncDataHolder",c);
    }

    /**
     * Only stages rows in the given DataObject; nothing here writes them to the database, so the
     * caller must persist dataObject afterwards. MARKER_ID is not set on the base row, and it is
     * read back from that row for each child.
     */
    protected void addOperation(DataObject dataObject, LCBaseSyncDataHolder dataHolder) throws DataAccessException {
        Row baseTable = new Row("LCSyncDataHolder");
        baseTable.set("COLLECTOR_ID",dataHolder.getCollectorId());
        baseTable.set("CATEGORY",dataHolder.getCategory().getName());
        baseTable.set("OPERATION",dataHolder.getOperation().getName());
        dataObject.addRow(baseTable);
        // Child rows share the marker id generated for the base row
        if(dataHolder instanceof LCPortSyncDataHolder){
            Row table = new Row("LCPortSyncDataHolder");
            table.set("PORT_ID",((LCPortSyncDataHolder) dataHolder).getPortId());
            table.set("MARKER_ID",baseTable.get("MARKER_ID"));
            dataObject.addRow(table);
        } else if(dataHolder instanceof LCRemoteAddonDeviceSyncDataHolder){
            Row table = new Row("LCRemoteAddonDeviceSyncDataHolder");
            table.set("MARKER_ID",baseTable.get("MARKER_ID"));
            table.set("DEVICE_ID",((LCRemoteAddonDeviceSyncDataHolder) dataHolder).getDeviceId());
            table.set("SECURITY_ID",((LCRemoteAddonDeviceSyncDataHolder) dataHolder).getSecurityId());
            dataObject.addRow(table);
        } else if(dataHolder instanceof LCRemoteAppDeviceSyncDataHolder){
            Row table = new Row("LCRemoteAppDeviceSyncDataHolder");
            table.set("MARKER_ID",baseTable.get("MARKER_ID"));
            table.set("DEVICE_ID",((LCRemoteAppDeviceSyncDataHolder) dataHolder).getDeviceId());
            table.set("FORMAT_ID",((LCRemoteAppDeviceSyncDataHolder) dataHolder).getFormatId());
            dataObject.addRow(table);
        } else if(dataHolder instanceof LogFormatSyncDataHolder){
            Row table = new Row("LCLogFormatSyncDataHolder");
            table.set("LOG_FORMAT_ID",((LogFormatSyncDataHolder) dataHolder).getLogFormatId());
            table.set("MARKER_ID",baseTable.get("MARKER_ID"));
            dataObject.addRow(table);
        } else {
            // Every other holder is cast to LCDeviceSyncDataHolder, so a holder of another type
            // fails here with ClassCastException. Each one gets an LCExtendedSyncDataHolder row
            // carrying its device id.
            Row table = new Row("LCExtendedSyncDataHolder");
            table.set("DEVICE_ID",((LCDeviceSyncDataHolder)dataHolder).getDeviceId());
            table.set("MARKER_ID",baseTable.get("MARKER_ID"));
            dataObject.addRow(table);
            // App and addon holders add a second child row keyed to the same marker, which is how
            // getDefSelectQuery's chained joins find FORMAT_ID and SECURITY_ID.
            if(dataHolder instanceof LCAppSyncDataHolder){
                table = new Row("LCAppSyncDataHolder");
                table.set("MARKER_ID",baseTable.get("MARKER_ID"));
                table.set("FORMAT_ID",((LCAppSyncDataHolder)dataHolder).getFormatId());
                dataObject.addRow(table);
            } else if(dataHolder instanceof LCAddonSyncDataHolder){
                table = new Row("LCAddonSyncDataHolder");
                table.set("MARKER_ID",baseTable.get("MARKER_ID"));
                table.set("SECURITY_ID",((LCAddonSyncDataHolder)dataHolder).getSecurityId());
                dataObject.addRow(table);
            }
        }
    }
}
