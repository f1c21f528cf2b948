/*
 * Stores and reads an excessive-permissions configuration in database tables. Each entry is one
 * report row holding a permission and an access type, plus user, group and well-known SID mapping
 * rows that point back to it through PERMISSION_ID. setExcessivePermissions builds all rows for
 * the incoming JSON array in one DataObject, removes the stored configuration and adds the new
 * rows. getExcessivePermissions loads the report and its three mapping tables in one joined query
 * and rebuilds the same JSON shape; for agents, getUsersSID and getDetails replace the mapping IDs
 * with SID strings. settingObjectforDB reads a static name map that only getInstance fills.
 */
package com.calvodex.dsp.fileanalysis.config.excessivepermissionsconfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExcessivePermissionsConfigManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ExcessivePermissionsConfigManager instance = null;

    /**
     * Maps permission and access-type codes 1 to 7 to display names; it is shared by all instances
     * and filled only in getInstance.
     */
    private static HashMap<Long, String> permissionsKeyValue = new HashMap();

    /**
     * Writes the same seven entries on every call, so after the first call the map stays
     * unchanged.
     */
    public static ExcessivePermissionsConfigManager getInstance() {
        ExcessivePermissionsConfigManager.permissionsKeyValue.put(1L, "Full Control");
        ExcessivePermissionsConfigManager.permissionsKeyValue.put(2L, "Modify");
        ExcessivePermissionsConfigManager.permissionsKeyValue.put(3L, "Read");
        ExcessivePermissionsConfigManager.permissionsKeyValue.put(4L, "Any Control");
        ExcessivePermissionsConfigManager.permissionsKeyValue.put(5L, "Read and Execute");
        ExcessivePermissionsConfigManager.permissionsKeyValue.put(6L, "Write");
        ExcessivePermissionsConfigManager.permissionsKeyValue.put(7L, "Access");
        if (instance == null) {
            synchronized (ExcessivePermissionsConfigManager.class) {
                if (instance == null) {
                    instance = new ExcessivePermissionsConfigManager();
                }
            }
        }
        return instance;
    }

    public static boolean deleteOldConfiguration(){
        boolean deleteStatus = Boolean.FALSE;
        try{
            Persistence per = CommonUtil.getPersistence();
            // Uses the same criteria that getExcessivePermissions applies to select report rows,
            // so the rows removed are those the read path returns.
            Criteria criteria = new Criteria(new Column("DSPExcessivePermissionsReport", "UNIQUE_ID"), null, 1);
            per.delete(criteria);
            // Reached only if delete returns without throwing; any exception leaves false, which
            // setExcessivePermissions reports as not saved.
            deleteStatus = Boolean.TRUE;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return deleteStatus;
    }
    
    /**
     * Builds the stored form of a code, e.g. 3 gives OBJECT_ID 3 and OBJECT_NAME Read; a code not
     * in the map gets a null name, which org.json's put drops, leaving only OBJECT_ID.
     */
    public JSONObject settingObjectforDB(Long val)  throws JSONException{
        JSONObject json = new JSONObject();
        json.put("OBJECT_ID", val);
        json.put("OBJECT_NAME", ExcessivePermissionsConfigManager.permissionsKeyValue.get(val));
        return json;
    }
    
    /**
     * Builds one row per array element in the given mapping table, each linking an OBJECT_ID from
     * the array to the report row through the same unique value holder, so the keys resolve
     * together when the DataObject is added; an empty array gives an empty DataObject.
     */
    public DataObject setMappingId(String tableName, JSONArray arr, UniqueValueHolder unique_id) throws JSONException, DataAccessException {
        DataObject dObj = new WritableDataObject();
        for (int arr_i = 0; arr_i < arr.length(); arr_i++) {
            Row row = new Row(tableName);
            row.set("PERMISSION_ID", unique_id);
            row.set("OBJECT_ID", arr.getLong(arr_i));
            dObj.addRow(row);
        }
        return dObj;
    }

    public HashMap setExcessivePermissions(JSONArray arr) {
        HashMap returnListMap = new HashMap();
        try {
            DataObject dObj = new WritableDataObject();
            for (int arr_i = 0; arr_i < arr.length(); arr_i++) {
                JSONObject currentObject = arr.getJSONObject(arr_i);
                JSONObject users = currentObject.getJSONObject("users");
                Row row = new Row("DSPExcessivePermissionsReport");
                // Takes the placeholder key the new row already holds, so the mapping rows below
                // can reference it before the database assigns the real value.
                UniqueValueHolder uniqueMappingID = (UniqueValueHolder) row.get("UNIQUE_ID");
                row.set("UNIQUE_ID", uniqueMappingID);
                // Access type is always code 7, Access, whatever the input holds.
                row.set("ACCESS_TYPE", settingObjectforDB(7L));
                // selectedPermission may arrive as a number or a string; toString followed by
                // parseLong accepts both, e.g. "2" stores Modify.
                row.set("PERMISSION", settingObjectforDB(Long.parseLong(currentObject.get("selectedPermission").toString())));
                dObj.addRow(row);
                if(users.getJSONArray("userObject").length()>0){
                    dObj.append(setMappingId("DSPExcessivePermissionsUserMapping", users.getJSONArray("userObject"), uniqueMappingID));
                }
               
               if(users.getJSONArray("groupObject").length()>0){ 
                    dObj.append(setMappingId("DSPExcessivePermissionsGroupMapping", users.getJSONArray("groupObject"), uniqueMappingID));
               }
               
                if(users.getJSONArray("wellKnownSidObject").length()>0){
                    dObj.append(setMappingId("DSPExcessivePermissionsWellKnownSIDMapping", users.getJSONArray("wellKnownSidObject"), uniqueMappingID));
                }
                
                // Delete and add run inside the loop, so each entry deletes the stored
                // configuration and then adds dObj, which holds the rows built for all entries so
                // far; the returned status reflects the last entry, and an empty array returns an
                // empty map.
                boolean deleteStatus = deleteOldConfiguration();
                if(deleteStatus){
                    Persistence per = CommonUtil.getPersistence();
                    per.add(dObj);
                    returnListMap.put("success", 1);
                    returnListMap.put("success_msg", "dsp.config.saved");
                }else{
                    returnListMap.put("success", 0);
                    returnListMap.put("success_msg", "dsp.config.not_saved");
                } 
            }
        } catch (Exception ex) {
            // Any failure, including a missing users object or mapping key, reports not saved,
            // while rows added by earlier iterations stay in place.
            returnListMap.put("success", 0);
            returnListMap.put("success_msg", "dsp.config.not_saved");
            ex.printStackTrace();
        }
        return returnListMap;
        
        
    }
    
    
    /**
     * Fetches the rows of table whose column matches any of the given IDs and appends each row's
     * SID_STRING to userMap, returning the same array so the three lookups in getUsersSID
     * accumulate into one list.
     */
    private JSONArray getDetails(JSONArray userMap,List<Object> list,String table, String column) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn(table, column), list.toArray(), 8);
        DataObject dobj = CommonUtil.getPersistence().get(table,crit);
        Iterator<Row> iter = dobj.getRows(table);
        while(iter.hasNext()){
            Row row = iter.next();
            userMap.put(row.get("SID_STRING").toString());
        }      
        return userMap;
    }
    
    
    /**
     * Flattens user, group and well-known SID IDs into one array of SID strings; an empty list
     * skips its query, and an exception stops the lookups but still returns the strings gathered
     * so far.
     */
    private JSONArray getUsersSID(JSONObject userDetails) throws Exception{
        JSONArray userMap = new JSONArray();
        try{
            ArrayList<Object> userObjectList = ServerUtil.getInstance().jsonArrayToArrayList(userDetails.getJSONArray("userObject"));
            if(!userObjectList.isEmpty()){
              userMap = getDetails(userMap, userObjectList, "DspUserGeneralDetails", "USER_ID");
            }
            
            ArrayList<Object> groupObjectList = ServerUtil.getInstance().jsonArrayToArrayList(userDetails.getJSONArray("groupObject"));
            if(!groupObjectList.isEmpty()){
              userMap = getDetails(userMap, groupObjectList, "DspGroupGeneralDetails", "GROUP_ID");
            }
            
            ArrayList<Object> wellKnownSidObjectList = ServerUtil.getInstance().jsonArrayToArrayList(userDetails.getJSONArray("wellKnownSidObject"));
            if(!wellKnownSidObjectList.isEmpty()){
              userMap = getDetails(userMap, wellKnownSidObjectList, "DspWellKnownSIDDetails", "UNIQUE_ID");
            }
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return userMap;
    }
    
    /**
     * Collects the OBJECT_ID of each mapping row, giving the list of IDs for one report entry.
     */
    public ArrayList getMappingId(Iterator it) {
        ArrayList returnList = new ArrayList();
        while (it.hasNext()) {
            Row row = (Row) it.next();
            returnList.add(row.get("OBJECT_ID"));
        }
        return returnList;
        
    }

    public ArrayList getExcessivePermissions( boolean isAgent) {
        ArrayList responseArray = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DSPExcessivePermissionsReport"));
            // Same criteria as deleteOldConfiguration; the three joins link each mapping table's
            // PERMISSION_ID to the report's UNIQUE_ID, so a single query loads all the rows.
            Criteria c = new Criteria(new Column("DSPExcessivePermissionsReport", "UNIQUE_ID"), null, 1);
            Join join1 = new Join("DSPExcessivePermissionsReport", "DSPExcessivePermissionsUserMapping", new String[]{"UNIQUE_ID"}, new String[]{"PERMISSION_ID"}, 1);
            Join join2 = new Join("DSPExcessivePermissionsReport", "DSPExcessivePermissionsGroupMapping", new String[]{"UNIQUE_ID"}, new String[]{"PERMISSION_ID"}, 1);
            Join join3 = new Join("DSPExcessivePermissionsReport", "DSPExcessivePermissionsWellKnownSIDMapping", new String[]{"UNIQUE_ID"}, new String[]{"PERMISSION_ID"}, 1);
            sq.addJoin(join1);
            sq.addJoin(join2);
            sq.addJoin(join3);
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject d = CommonUtil.getPersistence().get(sq);
            Iterator it = d.getRows("DSPExcessivePermissionsReport");
            while (it.hasNext()) {
                Row reportsDetailRow = (Row) it.next();
                JSONObject scheduleDetails = new JSONObject();
                // ACCESS_TYPE and PERMISSION are returned as stored, i.e. the objects built by
                // settingObjectforDB.
                scheduleDetails.put("selectedAccess", reportsDetailRow.get("ACCESS_TYPE"));
                scheduleDetails.put("selectedPermission", reportsDetailRow.get("PERMISSION"));
                
                JSONObject users = new JSONObject();
                // Filters the mapping rows already loaded in d to those pointing at this report
                // row, so no further query runs per entry.
                users.put("userObject", getMappingId(d.getRows("DSPExcessivePermissionsUserMapping", new Criteria(new Column("DSPExcessivePermissionsUserMapping", "PERMISSION_ID"), reportsDetailRow.get("UNIQUE_ID"), 0))));
                users.put("groupObject", getMappingId(d.getRows("DSPExcessivePermissionsGroupMapping", new Criteria(new Column("DSPExcessivePermissionsGroupMapping", "PERMISSION_ID"), reportsDetailRow.get("UNIQUE_ID"), 0))));
                users.put("wellKnownSidObject", getMappingId(d.getRows("DSPExcessivePermissionsWellKnownSIDMapping", new Criteria(new Column("DSPExcessivePermissionsWellKnownSIDMapping", "PERMISSION_ID"), reportsDetailRow.get("UNIQUE_ID"), 0))));
                // Agents get users as a flat array of SID strings; other callers get the entry and
                // its users converted to maps.
                if(isAgent){ 
                    scheduleDetails.put("users",getUsersSID(users));
                    responseArray.add(scheduleDetails);
                }
                else{
                    scheduleDetails.put("users", (Object) ServerUtil.getInstance().jsonToMap(users));
                    responseArray.add(ServerUtil.getInstance().jsonToMap(scheduleDetails));
                }        
            }
        } catch (Exception ex) {
            // Errors are only printed, so a failure returns the entries built before it, possibly
            // none.
            ex.printStackTrace();
        }
        return responseArray;
    }
}
