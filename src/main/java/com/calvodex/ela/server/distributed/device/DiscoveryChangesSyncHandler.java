/*
 * Copies pending rows from the DiscoveryChanges table into the object table that
 * DistributedSystemUtil.AdminServerUtil names for each object type, then deletes the processed
 * change rows. syncChanges loads the domain mapping once, then for each object type runs either
 * the domain path (loadLastSyncTime then handleDomainChanges) or the workgroup path. Both paths
 * page through changes one change type at a time in batches of BATCH_SIZE, gather the GUIDs or
 * workgroup IDs of each batch, and pass the batch to applyChanges, which loads the matching
 * existing rows and writes the change JSON into them. Rows with no existing match collect in the
 * shared addobj field until flushed, and the domain path also records the latest sync time per
 * domain in ADSyncInfo.
 */
package com.calvodex.ela.server.distributed.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryChangesSyncHandler {
    /**
     * Page size for reading DiscoveryChanges and the threshold at which pending rows in addobj are
     * written out; a page shorter than this ends paging.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Collector whose ID is written into CID and added to the lookup criteria for object types 9
     * and 11.
     */
    private Long collectorID;
    /**
     * Filled by loadDomainDetails from ASCollectorDomainMapping: maps the DOMAIN_ID found in
     * change rows to its DOMAIN_NAME.
     */
    private HashMap<Long, String> domainIDVsDomainName;
    /**
     * DOMAIN_NAME to SYNCED_DOMAIN_ID; applyChanges writes this value into the DOMAIN_ID column in
     * place of the ID carried by the change.
     */
    private HashMap<String, Long> domainNamevsSyncedDomainID;
    /**
     * ADSyncInfo SYNC_TIME per domain name for the object type being processed; rebuilt by
     * loadLastSyncTime before each domain pass.
     */
    private HashMap<String, Long> domaiNamevsLastSyncTime;
    /**
     * Rows waiting to be added, shared across applyChanges calls and replaced with a fresh
     * WritableDataObject after every flush so the same rows are not added twice.
     */
    private DataObject addobj;

    /**
     * Change kinds stored in the CHANGES_TYPE column; values() yields Delete, Insert, Update in
     * declaration order, which is the order both handlers process them in.
     */
    public enum changeType {
        Delete(1), Insert(2), Update(3);

        private int value;

        changeType(int value) {this.value = value;}

        private int getValue() { return this.value;}
    }

    /**
     * Only addobj is set here; the domain maps are built by syncChanges, so the handlers rely on
     * syncChanges having called loadDomainDetails first.
     */
    public DiscoveryChangesSyncHandler(long cid) {
        this.collectorID = cid;
        this.addobj = new WritableDataObject();
    }

    /**
     * Object types are handled in list order, and loadDomainDetails runs before any of them
     * because applyChanges reads its maps for the domain types.
     */
    public void syncChanges() {
        List<Integer> objectTypes = new ArrayList<Integer>();
        objectTypes.add(5);
        objectTypes.add(7);
        objectTypes.add(3);
        objectTypes.add(7);
        loadDomainDetails();
        for (Integer objectType : objectTypes) {
            DistributedSystemProperties.LOGGER.log(Level.INFO,"Started Sync for the Object Type : " + objectType + " of collector : " + this.collectorID);
            // Object types 3, 5 and 7 are domain based; everything else is handled per workgroup
            if (objectType != 3 && objectType != 5 && objectType != 7) {
                handleWorkGroupChanges(objectType);
            } else {
                // Last sync times are stored per object type, so they are reloaded before each
                // domain pass.
                loadLastSyncTime(objectType);
                handleDomainChanges(objectType);
            }
        }
    }

    /**
     * Fetches one page of DiscoveryChanges rows for a single object type and change type; start is
     * the offset given to Range and BATCH_SIZE the page length, and sorting by ascending ID keeps
     * the offset-based pages in a stable order.
     */
    private DataObject loadDiscoveryChangesDo(int start,int objectType,int changeType) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DiscoveryChanges"));
        selectQuery.addSelectColumn(Column.getColumn("DiscoveryChanges", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("DiscoveryChanges", "OBJECT_TYPE"), objectType, 0).and(Column.getColumn("DiscoveryChanges", "CHANGES_TYPE"),changeType,0));
        selectQuery.setRange(new Range(start,BATCH_SIZE));
        selectQuery.addSortColumn(new SortColumn("DiscoveryChanges", "ID", true));
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Runs every change type for one domain-based object type, then removes all DiscoveryChanges
     * rows of that type regardless of change type. Any exception ends the whole pass and is only
     * logged, so the final delete is skipped and the changes remain for a later run.
     */
    private void handleDomainChanges(int objectType){
        try{
            for (DiscoveryChangesSyncHandler.changeType change : DiscoveryChangesSyncHandler.changeType.values()) {
                int changeTypeValue = change.getValue();
                int start = 1;
                DistributedSystemProperties.LOGGER.log(Level.INFO, "Processing : " + change + " queries ");
                HashMap<String, Long> tempLastSyncMap;
                while(true)
                {
                    DataObject changesTableDo=loadDiscoveryChangesDo(start,objectType,changeTypeValue);
                    Iterator changesTableDoRows=changesTableDo.getRows("DiscoveryChanges");
                    // The set removes duplicates, so a GUID changed several times in one batch
                    // appears once in the lookup criteria; a change without object_guid adds null.
                    Set<String> guidSet=new HashSet<>();
                    Set<Long> domainIDs=new HashSet<>();
                    while (changesTableDoRows.hasNext())
                    {
                        Row row = (Row) changesTableDoRows.next();
                        // The CHANGES column holds a JSON object keyed by lower-case column names,
                        // which is why every lookup lower-cases the name.
                        JSONObject changesRow = new JSONObject(row.get("CHANGES").toString());
                        guidSet.add(changesRow.optString(("OBJECT_GUID").toLowerCase(), null));
                        domainIDs.add(changesRow.getLong(("DOMAIN_ID").toLowerCase()));
                    }
                    String[] guidArray=new String[guidSet.size()];
                    guidSet.toArray(guidArray);
                    // The loop above used up the first iterator, so a fresh one is taken for
                    // applyChanges.
                    changesTableDoRows = changesTableDo.getRows("DiscoveryChanges");
                    tempLastSyncMap=applyChanges(changesTableDoRows,changeTypeValue,guidArray,objectType);
                    // Example: with 1200 pending rows the pages hold 500, 500 and 200 rows, and
                    // the 200-row page is below BATCH_SIZE and ends the loop; an exact multiple of
                    // 500 costs one more query that returns an empty page.
                    int size=changesTableDo.size("DiscoveryChanges");
                    start=start+BATCH_SIZE;
                    if(size < BATCH_SIZE){
                        break;
                    }
                }
                // Saves to ADSyncInfo the per-domain sync times returned by applyChanges, then
                // flushes any rows still held in addobj before the next change type.
                updateSyncTimeForObj(objectType, tempLastSyncMap);
                if(!addobj.isEmpty()){
                    PersistenceDBUtil.getPersistence().add(addobj);
                    addobj=new WritableDataObject();
                }
            }

            // Runs only after all three change types have been applied without an exception.
            Criteria deleteCriteria = new Criteria(Column.getColumn("DiscoveryChanges", "OBJECT_TYPE"), objectType, 0);
            CommonUtil.getPersistence().delete(deleteCriteria);
        } catch(Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * Applies one batch of change rows to the object table for objectType and returns, for domain
     * types, the SYNC_TIME of the last change seen per domain name. criteriaColumn holds the
     * batch's GUIDs, or workgroup IDs for types 9 and 11, and selects the existing rows that are
     * loaded into oldobj with a single query.
     */
    private HashMap<String,Long> applyChanges(Iterator changesTableDoRows,int changeType,String[] criteriaColumn,int objectType) throws JSONException, DataAccessException {
        Long domainID=0L;
        Long lastSyncTime=0L;
        String domainName=null;
        HashMap<String, Long> tempLastSyncMap=new HashMap<>();
        String objectTable=DistributedSystemUtil.AdminServerUtil.getTableForObjectType(objectType);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(objectTable));
        selectQuery.addSelectColumn(Column.getColumn(objectTable, "*"));
        DistributedSystemProperties.LOGGER.log(Level.INFO,"Applying changes for : " + criteriaColumn.length + " objects in " + objectTable);
        Criteria uniqueCriteria;
        // For types 9 and 11 the lookup is also limited to rows carrying this collector's CID.
        if(objectType == 9||objectType==11){
            uniqueCriteria = new Criteria(Column.getColumn(objectTable, "CID"),collectorID,0).and(Column.getColumn(objectTable,"WORKGROUP_ID"), criteriaColumn, 8);
        }else{
            uniqueCriteria = new Criteria(Column.getColumn(objectTable, "OBJECT_GUID"), criteriaColumn, 8);
        }
        selectQuery.setCriteria(uniqueCriteria);
        DataObject oldobj=CommonUtil.getPersistence().get(selectQuery);
        while (changesTableDoRows.hasNext()) {
            Row changesRow= ( Row) changesTableDoRows.next();
            JSONObject syncRow = new JSONObject(changesRow.get("CHANGES").toString());
            // Translates the change's DOMAIN_ID to a domain name and then to the synced domain ID;
            // both the written ID and the last sync time come from the maps, so an unmapped ID
            // yields nulls.
            if(objectType==7 || objectType==3||objectType==5){
                domainID=syncRow.getLong(("DOMAIN_ID").toLowerCase());
                domainName=domainIDVsDomainName.get(domainID);
                domainID=domainNamevsSyncedDomainID.get(domainName);
                lastSyncTime = domaiNamevsLastSyncTime.get(domainName);
            }
            Long syncTime=(Long)changesRow.get("SYNC_TIME");
            Row objRow=new Row(objectTable);
            // Only changes newer than the stored sync time are applied, and a null stored time, as
            // for a domain with no ADSyncInfo row, lets every change through. Example: stored time
            // 1000 skips a change with SYNC_TIME 1000 and applies one with 1001.
            if((lastSyncTime == null) || (lastSyncTime < syncTime)){
                if(objectType == 9 || objectType == 11){
                    objRow.set("CID",collectorID);
                }
                // Copies each column of the target table that the JSON carries, substituting the
                // synced ID for DOMAIN_ID; columns absent from the JSON stay unset in objRow.
                for (Object colobj : objRow.getColumns()) {
                    String colname=colobj.toString();
                    if (syncRow.has( colname.toLowerCase())) {
                        if(colname.toLowerCase().equals(("DOMAIN_ID").toLowerCase())){
                            objRow.set(colname,domainID);
                        }else{
                            objRow.set(colname, syncRow.get(colname.toLowerCase()));
                        }
                    }
                }
                // The operation is picked by the numeric change type; findRow matches objRow
                // against the existing rows loaded into oldobj for this batch.
                if(changeType==DiscoveryChangesSyncHandler.changeType.Delete.getValue()){
                    Row row=oldobj.findRow(objRow);
                    if(row==null){
                        addobj.addRow(objRow);
                    }else{
                        oldobj.updateRow(objRow);
                    }
                }else if(changeType==DiscoveryChangesSyncHandler.changeType.Insert.getValue()){
                    oldobj.updateRow(objRow);
                }else if(changeType==DiscoveryChangesSyncHandler.changeType.Update.getValue()){
                    PersistenceDBUtil.getPersistence().delete(objRow);
                }
            }
            // Recorded even when the change was skipped; the last change in iteration order for a
            // domain decides the returned time.
            if(domainName != null){
                tempLastSyncMap.put(domainName,syncTime);
            }
        }
        // Flushes pending additions once this table's share reaches BATCH_SIZE so addobj does not
        // keep growing across batches; smaller remainders are flushed by the caller.
        if(addobj.size(objectTable) >= BATCH_SIZE){
            PersistenceDBUtil.getPersistence().add(addobj);
            addobj=new WritableDataObject();
        }
        // Writes back oldobj with the rows changed in this batch.
        if(oldobj.size(objectTable)>-1){
            PersistenceDBUtil.getPersistence().update(oldobj);
        }
        return tempLastSyncMap;
    }

    /**
     * Workgroup counterpart of handleDomainChanges: batches are keyed by WORKGROUP_ID, no
     * ADSyncInfo times are read or written, and all DiscoveryChanges rows of the type are deleted
     * at the end unless an exception was logged first.
     */
    private void handleWorkGroupChanges(int objectType){
        try{
            for (DiscoveryChangesSyncHandler.changeType change : DiscoveryChangesSyncHandler.changeType.values()) {
                int changeTypeValue = change.getValue();
                int start=1;
                DistributedSystemProperties.LOGGER.log(Level.INFO, "Processing : " + change + " queries");
                while(true)
                {
                    DataObject discoveryChangesDo=loadDiscoveryChangesDo(start,objectType,changeTypeValue);
                    Iterator discoveryChangesDoRows=discoveryChangesDo.getRows("DiscoveryChanges");
                    Set<String> WorkgroupIDSet=new HashSet<>();
                    while (discoveryChangesDoRows.hasNext()) {
                        Row row = (Row) discoveryChangesDoRows.next();
                        JSONObject changesRow = new JSONObject(row.get("CHANGES").toString());
                        // A change without workgroup_id adds null to the lookup set.
                        WorkgroupIDSet.add(changesRow.optString(("WORKGROUP_ID").toLowerCase(), null));
                    }
                    String[] workgroupID=new String[WorkgroupIDSet.size()];
                    WorkgroupIDSet.toArray(workgroupID);
                    discoveryChangesDoRows=discoveryChangesDo.getRows("DiscoveryChanges");
                    applyChanges(discoveryChangesDoRows,changeTypeValue,workgroupID,objectType);
                    int size=discoveryChangesDo.size("DiscoveryChanges");
                    start=start+BATCH_SIZE;
                    if(size < BATCH_SIZE){
                        break;
                    }
                }
                if(!addobj.isEmpty()){
                    PersistenceDBUtil.getPersistence().add(addobj);
                    addobj=new WritableDataObject();
                }
            }
            Criteria deleteCriteria = new Criteria(Column.getColumn("DiscoveryChanges", "OBJECT_TYPE"), objectType,0);
            CommonUtil.getPersistence().delete(deleteCriteria);
        }catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * Builds both domain maps from every ASCollectorDomainMapping row; a DOMAIN_NAME repeated
     * across rows keeps the synced ID of the last row read. On a read failure the error is logged
     * and the maps keep only the rows read so far.
     */
    private void loadDomainDetails() {
        domainIDVsDomainName = new HashMap<>();
        domainNamevsSyncedDomainID = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ASCollectorDomainMapping"));
            query.addSelectColumn(Column.getColumn("ASCollectorDomainMapping", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator collectorRow=dataObject.getRows("ASCollectorDomainMapping");
            while (collectorRow.hasNext()) {
                Row row = (Row) collectorRow.next();
                Long domainID = (Long)row.get("DOMAIN_ID");
                String domainName = (String) row.get("DOMAIN_NAME");
                Long syncedDomainId = (Long) row.get("SYNCED_DOMAIN_ID");
                domainNamevsSyncedDomainID.put(domainName, syncedDomainId);
                domainIDVsDomainName.put(domainID, domainName);
                DistributedSystemProperties.LOGGER.info("Domain_id : " + domainID + " domain_name : " + domainName + " synced_domain_id : " + syncedDomainId);
            }
        }catch (DataAccessException e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * Reads the ADSyncInfo rows of one object type into a fresh map; on failure the error is
     * logged and the map holds only the rows read before it.
     */
    private void loadLastSyncTime(int objectType) {
        domaiNamevsLastSyncTime = new HashMap<>();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSyncInfo", "OBJECT_TYPE"), objectType,0);
            DataObject dataObject = DataAccess.get("ADSyncInfo", crit);
            Iterator objectRow = dataObject.getRows("ADSyncInfo");
            while (objectRow.hasNext()) {
                Row row = (Row) objectRow.next();
                String domainName = (String)row.get("DOMAIN_NAME");
                Long lastSyncTime = (Long) row.get("SYNC_TIME");
                DistributedSystemProperties.LOGGER.info(" domain_name : " + domainName + " last_sync_time : " + new Date(lastSyncTime));
                domaiNamevsLastSyncTime.put(domainName, lastSyncTime);
            }
        } catch(Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * Upserts one ADSyncInfo row per domain name for the object type: an existing row gets the new
     * SYNC_TIME, otherwise a new row is added. An empty map writes nothing, and a failure stops
     * the remaining domains and is only logged.
     */
    private static void updateSyncTimeForObj(int objectType, HashMap<String, Long> domainNameVSLastSyncTime) {
        try {
            for (Map.Entry mapElement : domainNameVSLastSyncTime.entrySet()) {
                String domainName = mapElement.getKey().toString();
                long syncTime = (long) domainNameVSLastSyncTime.get(domainName);
                Criteria crit = new Criteria(Column.getColumn("ADSyncInfo", "DOMAIN_NAME"), domainName,0).and(Column.getColumn("ADSyncInfo", "OBJECT_TYPE"), objectType,0);
                // Looked up by DOMAIN_NAME and OBJECT_TYPE, the same key that loadLastSyncTime
                // reads back by object type.
                DataObject obj = PersistenceDBUtil.getPersistenceLite().get("ADSyncInfo", crit);
                if(!obj.isEmpty()){
                    Row row = obj.getRow("ADSyncInfo");
                    row.set("SYNC_TIME", syncTime);
                    obj.updateRow(row);
                    PersistenceDBUtil.getPersistence().update(obj);
                }else{
                    Row row = new Row("ADSyncInfo");
                    row.set("DOMAIN_NAME", domainName);
                    row.set("OBJECT_TYPE", objectType);
                    row.set("SYNC_TIME", syncTime);
                    obj.addRow(row);
                    PersistenceDBUtil.getPersistence().add(obj);
                }
            }
        }catch (Exception e){
            DistributedSystemUtil.log(e);
        }
    }
}
