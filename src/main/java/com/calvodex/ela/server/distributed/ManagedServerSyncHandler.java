/*
 * Writes a managed server's pending changes to an output stream as four marked sections: deletes,
 * inserts, updates, then AD changes, each between its own Start and Completed lines. For inserts,
 * most tables are read past a per-table pointer kept in a static map, which is filled from
 * ASTableSyncInfo when the class loads. The host tables are selected instead by the ISSYNCED flag
 * in HostDetails. sync only records what it sent in the instance fields.
 * updateStatesOnSyncSuccess, called afterwards on the same instance, saves the new pointers, marks
 * the hosts synced and clears the sent queue entries.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

public class ManagedServerSyncHandler
{
    /**
     * Maps table name to the last synced key value. getCruncherPointer adds 0 for any table not
     * yet present.
     */
    private static HashMap<String,Long> cruncherPointerInMemory;
    /**
     * Static and reset at the start of each sync, so every instance shares it. It holds the
     * pointers sent in the current run until they are committed.
     */
    private static HashMap<String,Long> cruncherPointerToBeUpdated;
    /**
     * Each section ORs its own result into this flag, so one section with data makes the whole run
     * report changes.
     */
    private boolean changesAvailable;
    /**
     * These are the HostDetails rows set to ISSYNCED 1 in memory only, and they are saved to the
     * database only on success.
     */
    private DataObject syncedHostDetailsDO;
    /**
     * These are the highest queue IDs written in this run. A value of 0 means nothing was sent,
     * and the success step skips clearing that queue.
     */
    private long deleteMaxID,updateMaxID,adChangeMaxID;
    /**
     * Maps each host-keyed table to its host-ID column, which is "HOSTID" in HostGroupMapping but
     * "HOST_ID" in the other two.
     */
    private static HashMap<String,String> specialTables=new HashMap<>();
    private DistributedSystemSyncUtil distributedSystemSyncUtil=new DistributedSystemSyncUtil();
    static
    {
        specialTables.put("Hosts", "HOST_ID");
        specialTables.put("HostDetails", "HOST_ID");
        specialTables.put("HostGroupMapping", "HOSTID");

        // This comes after specialTables is filled, within the same static initializer.
        initializeCruncherPointerInMemory();
    }


    /**
     * A DataAccessException is only logged and leaves the map empty or partly filled. Missing
     * tables then start from 0.
     */
    private static void initializeCruncherPointerInMemory()
    {
        cruncherPointerInMemory=new HashMap<>();
        SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("ASTableSyncInfo"));
        selectQuery.addSelectColumn(Column.getColumn("ASTableSyncInfo", "*"));
        try
        {
            DataObject dataObject=DataAccess.get(selectQuery);
            Iterator rows = dataObject.getRows("ASTableSyncInfo");
            while (rows.hasNext())
            {
                Row row=(Row)rows.next();
                cruncherPointerInMemory.put(row.get("TABLE_NAME").toString(), (Long)row.get("CRUNCHER_POINTER"));
            }
        }
        catch (DataAccessException dae) 
        {
            DistributedSystemUtil.log(dae);
        }
    }

    /**
     * Nothing is reread from ASTableSyncInfo here. Each table's next getCruncherPointer returns 0,
     * so its rows are streamed again from the start.
     */
    static void resetCruncherPointerInMemory()
    {
        cruncherPointerInMemory=new HashMap<>();
    }

    static HashMap<String,Long> getCruncherPointerInMemory()
    {
        return cruncherPointerInMemory;
    }
    
    /**
     * The per-run fields are reset first so values from an earlier run never reach
     * updateStatesOnSyncSuccess. Any exception is logged and the method returns false, even though
     * part of the stream may already be written and some max IDs set.
     */
    boolean sync(OutputStream outputStream)
    {
        cruncherPointerToBeUpdated=new HashMap<>();
        changesAvailable=false;
        syncedHostDetailsDO=null;
        deleteMaxID=0;
        updateMaxID=0;
        adChangeMaxID=0;
        
        try
        {
            // The receiver gets the sections in this order, each framed by its marker lines.
            syncDeletes(outputStream);
            syncInserts(outputStream);
            syncUpdates(outputStream);
            syncADChanges(outputStream);
            
        }
        catch(Exception ioe)
        {
            DistributedSystemUtil.log(ioe);
            changesAvailable=false;
        }
        
        return changesAvailable;
        
    }

    private void syncDeletes(OutputStream outputStream) throws IOException,DataAccessException
    {
        outputStream.write("deleteSQLsProcessing=Start\n".getBytes());
        // Queue type 2 means deletes and 1 means updates. updateStatesOnSyncSuccess passes the
        // same codes to clearDeleteUpdateQueries.
        deleteMaxID=DistributedSystemUtil.ManagedServerUtil.loadQueryToStream(2, outputStream);
        changesAvailable |= (deleteMaxID>0);
        outputStream.write("deleteSQLsProcessing=Completed\n".getBytes());
    }

    private void syncADChanges(OutputStream outputStream) throws IOException, DataAccessException
    {
        // Without Log360 integration the whole section is left out, markers included, and
        // adChangeMaxID stays 0.
        if (!AdminServerProperties.getAdminServerProperties().isIntegratedToLog360())
        {
            DistributedSystemProperties.LOGGER.log(Level.INFO,"AD changes are skipped from being synced as Admin Server has no integration with Log360");
            return;
        }
        outputStream.write("ADChangesProcessing=Start\n".getBytes());
        adChangeMaxID=DistributedSystemUtil.ManagedServerUtil.loadADChangesToStream(outputStream);
        changesAvailable |= (adChangeMaxID>0);
        outputStream.write("ADChangesProcessing=Completed\n".getBytes());
    }

    private void syncUpdates(OutputStream outputStream) throws IOException,DataAccessException
    {
        outputStream.write("updateSQLsProcessing=Start\n".getBytes());
        updateMaxID=DistributedSystemUtil.ManagedServerUtil.loadQueryToStream(1, outputStream);
        changesAvailable |= (updateMaxID>0);
        outputStream.write("updateSQLsProcessing=Completed\n".getBytes());
    }
    
    private void syncInserts(OutputStream outputStream) throws IOException, DataAccessException, MetaDataException, QueryConstructionException, SQLException
    {
        outputStream.write("insertSQLsProcessing=Start\n".getBytes());
        
        // Being a LinkedHashMap, it streams tables in the configured order. Each value is the key
        // column compared with the table's pointer.
        LinkedHashMap<String,String> tablesToSyncMap=DistributedSystemProperties.getInstance().getTablesToSyncMap();
        DistributedSystemProperties.LOGGER.log(Level.FINE,"ManagedServerSyncHandler.syncInserts() : tablesToSyncMap() : {0}",tablesToSyncMap);
        
        for(String tableName:tablesToSyncMap.keySet())
        {
            // getCruncherPointer runs even for special tables, so they also get a 0 entry in the
            // in-memory map.
            syncTables(outputStream,tableName, tablesToSyncMap.get(tableName), getCruncherPointer(tableName));
        }
        
        outputStream.write("insertSQLsProcessing=Completed\n".getBytes());
        
        outputStream.flush();
    }

    private void syncTables(OutputStream outputStream,String tableName, String pColumn,long cruncherPointer) throws DataAccessException, IOException, MetaDataException, QueryConstructionException, SQLException 
    {
        /*sync special tables using HostID*/
        if(specialTables.containsKey(tableName))
        {
            // Of the three special tables only HostDetails starts a copy, and that copy writes all
            // three. The Hosts and HostGroupMapping keys do nothing here, so each host table is
            // written once per run.
            if ("HostDetails".equalsIgnoreCase(tableName))
            {
                syncTablesWithISSYNCED(outputStream);
            }
        }
        /*sync tables with cruncherpointer*/
        else
        {
            syncTablesWithUVH(outputStream,tableName, pColumn,cruncherPointer);
        }
        
        DistributedSystemProperties.LOGGER.log(Level.FINE,"ManagedServerSyncHandler.syncTables() : cruncherPointerToBeUpdated : {0}",cruncherPointerToBeUpdated);
    }

    //sync the special tables for hosts whose ISSYNCED column in HostDetails is 0
    private void syncTablesWithISSYNCED(OutputStream outputStream) throws DataAccessException, IOException, MetaDataException, QueryConstructionException, SQLException
    {
        Criteria criteria=new Criteria(Column.getColumn("HostDetails", "ISSYNCED"), 0, 0);
        // The rows are held in a field so that the same rows can be marked synced and saved later.
        syncedHostDetailsDO=PersistenceDBUtil.getPersistenceLite().get("HostDetails", criteria);
        
        // With no unsynced hosts, one NoDataFor line is written for each of the three tables and
        // changesAvailable is left unchanged.
        if(syncedHostDetailsDO.size("HostDetails")<1)
        {
            for(String tablename:specialTables.keySet())
            {
                pushNoDataMsg(outputStream,tablename);
            }
            return;
        }
        
        Iterator iterator=syncedHostDetailsDO.getRows("HostDetails");
        
        while(iterator.hasNext())
        {
            Row row=(Row)iterator.next();
            // The flag changes only in the DataObject. The database still holds 0, so the copy
            // below still selects these hosts by ISSYNCED "0".
            row.set("ISSYNCED", 1);
            syncedHostDetailsDO.updateRow(row);
        }

        // The value stored for the special tables is the total HostDetails row count, not a
        // maximum ID. For example, 40 hosts give each of the three tables the value 40.
        long totalRows = DBUtil.getCount("HostDetails", "HOST_ID");//totalHost

        for(String tableName:specialTables.keySet())
        {
            distributedSystemSyncUtil.copyDataToOutputStream(tableName,specialTables.get(tableName),"HostDetails","HOST_ID","ISSYNCED", "0",outputStream);
            cruncherPointerToBeUpdated.put(tableName, totalRows);
        }
        
        changesAvailable=true;
    }

    //sync other tables using cruncher pointer
    private void syncTablesWithUVH(OutputStream outputStream,String tableName,String pColumn,long cruncherPointer) throws DataAccessException, IOException, MetaDataException, QueryConstructionException, SQLException 
    {
        long maxID = DBUtil.getMaxAsLong(tableName, pColumn,cruncherPointer);
        
        // The code treats -1 as having no rows beyond the pointer.
        if (maxID == -1)
        {
            pushNoDataMsg(outputStream,tableName);
            return;
        }

        // For example, pointer 1000 and maxID 1250 copy that range. The pointer becomes 1250 only
        // when the run is committed.
        long[] range = new long[] {cruncherPointer, maxID};
        distributedSystemSyncUtil.copyDataToOutputStream(tableName, pColumn, range, outputStream);

        cruncherPointerToBeUpdated.put(tableName, maxID);
        changesAvailable = true;
    }
    
    private long getCruncherPointer(String tableName) 
    {
        // This adds the table to the shared map as a side effect.
        cruncherPointerInMemory.putIfAbsent(tableName, 0L);
        return cruncherPointerInMemory.get(tableName);
    }

    /**
     * Call this only after the receiver has accepted the stream from this instance's sync.
     * updateCruncherPointers catches its own errors, so the later steps run even if the pointers
     * were not saved. An exception in a later step leaves the earlier steps already committed.
     */
    void updateStatesOnSyncSuccess() throws DataAccessException, DistributedSystemException.InvalidCaseException
    {
        updateCruncherPointers(cruncherPointerToBeUpdated);

        if (syncedHostDetailsDO!=null && syncedHostDetailsDO.size("HostDetails")>0)
        {
            PersistenceDBUtil.getPersistenceLite().update(syncedHostDetailsDO);
            // Clearing the field keeps a repeated call from saving these rows again.
            syncedHostDetailsDO=null;
        }
        
        if(deleteMaxID>0)
        {
            DistributedSystemUtil.ManagedServerUtil.clearDeleteUpdateQueries(2, deleteMaxID);
        }

        if(updateMaxID>0)
        {
            DistributedSystemUtil.ManagedServerUtil.clearDeleteUpdateQueries(1, updateMaxID);
        }

        if(adChangeMaxID>0)
        {
            DistributedSystemUtil.ManagedServerUtil.clearAdChanges(adChangeMaxID);
        }
    }
    
    /**
     * This only updates rows that already exist in ASTableSyncInfo. A table without a row there
     * gets neither a database row nor a new in-memory pointer, so its data is sent again from the
     * old pointer.
     */
    private void updateCruncherPointers(Map<String,Long> cruncherPointerToBeUpdated)
    {
        try
        {
            if(cruncherPointerToBeUpdated==null || cruncherPointerToBeUpdated.isEmpty())
            {
                DistributedSystemProperties.LOGGER.log(Level.INFO," updateCruncherPointers() : cruncherPointerToBeUpdated is empty");
                return;
            }
            SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("ASTableSyncInfo"));
            selectQuery.addSelectColumn(new Column("ASTableSyncInfo","*"));

            DataObject dataObject=DataAccess.get(selectQuery);

            Iterator rows = dataObject.getRows("ASTableSyncInfo");

            while(rows.hasNext())
            {
                Row row=(Row)rows.next();
                String tableName=row.get("TABLE_NAME").toString();

                if(cruncherPointerToBeUpdated.containsKey(tableName))
                {
                    row.set("CRUNCHER_POINTER", cruncherPointerToBeUpdated.get(tableName));
                    dataObject.updateRow(row);
                    cruncherPointerInMemory.put(tableName, cruncherPointerToBeUpdated.get(tableName));
                }
            }
            
            PersistenceDBUtil.getPersistenceLite().update(dataObject);
        }
        catch(Exception e)
        {
            DistributedSystemUtil.log(e);
        }
    }


    /**
     * This writes one "NoDataFor=<table>" line and flushes after each one.
     */
    private void pushNoDataMsg(OutputStream outputStream,String tableName) throws IOException
    {
        outputStream.write(("NoDataFor="+tableName+"\n").getBytes());
        outputStream.flush();
    }
}
