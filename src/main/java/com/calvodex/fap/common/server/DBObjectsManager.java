/*
 * Resolves lists of object ids to display names using DspObjectIDConverter, whose rows name the
 * table, id column and value column that hold the names for each object alias. getInstance builds
 * a new instance and reloads those rows into a static list on each call. The static
 * getObjectsIDName reads that list, so getInstance must be called first or the list is null.
 * getSAMAccountDetails separately reads one chosen column of DspUserGeneralDetails for a set of
 * user ids.
 */
package com.calvodex.fap.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBObjectsManager {
    private volatile static DBObjectsManager instance = null;
    /**
     * Holds one Hashtable per converter row, shared by all instances and replaced as a whole by
     * initializeMap.
     */
    private static ArrayList<Hashtable<String,Object>> objectIDMapArray;
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(DBObjectsManager.class.getName());

    // Creates a fresh instance and reloads the converter map on every call
    public static DBObjectsManager getInstance() {
        instance = null;
        if (instance == null) {
            synchronized (DBObjectsManager.class) {
                if (instance == null) {
                    instance = new DBObjectsManager();
                    instance.initializeMap();
                }
            }
        }
        return instance;
    }

    private DBObjectsManager()
    {
    }

    public void initializeMap()
    {
        // The list is replaced before querying. A failure prints its stack trace and leaves only
        // the entries read before it.
        objectIDMapArray = new ArrayList<Hashtable<String,Object>>();
        Hashtable<String,Object> objectIDMap = null;
        Row r = null;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("DspObjectIDConverter", "DSPOBJECTIDCONVERTER_ALIAS"), "", 1);
            DataObject obj = CommonUtil.getPersistence().get("DspObjectIDConverter", crit);
            Iterator it = obj.getRows("DspObjectIDConverter");
            while (it.hasNext()) {
                r = (Row) it.next();

                objectIDMap = new Hashtable<String,Object>();

                objectIDMap.put("DSPOBJECTIDCONVERTER_ALIAS",(String)r.get("DSPOBJECTIDCONVERTER_ALIAS"));
                objectIDMap.put("TABLE_NAME",(String)r.get("TABLE_NAME"));
                objectIDMap.put("ID_COLUMN_NAME",(String)r.get("ID_COLUMN_NAME"));
                objectIDMap.put("VALUE_COLUMN_NAME",(String)r.get("VALUE_COLUMN_NAME"));
                // Hashtable rejects null values, so the optional column is stored only when
                // present. A null in any of the other four columns would throw and end the load at
                // that row.
                if(r.get("ADDITIONAL_COLUMN_NAME") !=null ) {
                    objectIDMap.put("ADDITIONAL_COLUMN_NAME",(String)r.get("ADDITIONAL_COLUMN_NAME"));
                }

                objectIDMapArray.add(objectIDMap);

            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns one string per matching user row. The string is SID_STRING when columnName is
     * SAMACCOUNT_ID and SAM_ACCOUNT_NAME when it is SAMACCOUNT_NAME. Any query or conversion
     * failure is logged, and the strings gathered so far are returned.
     */
    public ArrayList<String> getSAMAccountDetails(String[] idList,String columnName) 
    {
        ArrayList<String>userList=new ArrayList<String>();
        Table baseTable = Table.getTable("DspUserGeneralDetails");
        String TableColumn = ""; 

        if(columnName.equals("SAMACCOUNT_ID"))
        {
            TableColumn = "SID_STRING";
        }
        else if(columnName.equals("SAMACCOUNT_NAME"))
        {
            TableColumn = "SAM_ACCOUNT_NAME";
        }
        try
        {
            SelectQuery userSQ = new SelectQueryImpl(baseTable);
            Criteria user_criteria = new Criteria(Column.getColumn("DspUserGeneralDetails", "USER_ID"), idList, 8);
            userSQ.setCriteria(user_criteria);
            userSQ.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(userSQ);
            if ( !dataObj.isEmpty() ) 
            {
                Iterator<Row> iterator = dataObj.getRows("DspUserGeneralDetails");
                while (iterator.hasNext()) 
                {
                    Row userRow = iterator.next();
                    // A null in the chosen column makes toString throw, which lands in the catch
                    // and ends the loop.
                    userList.add(userRow.get(TableColumn).toString());
                }
            }

        }
        catch(Exception e) 
        {
            logger.log(Level.SEVERE, "sam account details from GUID", e);
        }

        return userList;
    }

    /**
     * Returns one map per row of the aliased table whose id column matches a value in objectArray.
     * Each map holds OBJECT_ID, OBJECT_NAME localized through the resource bundle, OBJECT_CLASS
     * set to objectAlias as passed, and ADDITIONAL_OBJECT when the converter names an extra
     * column. An unknown alias gives an empty list. A known alias with no matching rows gives a
     * single map with only an "error" key.
     */
    public static ArrayList<HashMap<String,Object>> getObjectsIDName(List objectArray,String objectAlias)
    {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String,Object>> objectList = new ArrayList<HashMap<String,Object>>();
        try
        {

            String tableName = "";
            String idcolumnName = "";
            String valuecolumnName = "";
            String additionalColumnName = null;
            // Takes the first converter entry whose alias matches ignoring case, so "user" finds
            // an entry stored as "User". Later entries with the same alias are ignored.
            for(Hashtable<String,Object> objectIDMap:objectIDMapArray)
            {
                if(!objectIDMap.get("DSPOBJECTIDCONVERTER_ALIAS").toString().equalsIgnoreCase(objectAlias)) 
                {
                    continue;
                }
                tableName = objectIDMap.get("TABLE_NAME").toString();
                idcolumnName = objectIDMap.get("ID_COLUMN_NAME").toString();
                valuecolumnName = objectIDMap.get("VALUE_COLUMN_NAME").toString();
                if(objectIDMap.get("ADDITIONAL_COLUMN_NAME") != null)
                {
                    additionalColumnName = objectIDMap.get("ADDITIONAL_COLUMN_NAME").toString();
                }

                break;
            }

            // All three names stay empty when no alias matched, which skips the query.
            if(tableName.length() > 0  && valuecolumnName.length()>0 && idcolumnName.length()>0)
            {
                Table objectTable =new Table(tableName);
                SelectQuery objectTableQuery = new SelectQueryImpl(objectTable);
                Criteria objectCriteria = new Criteria(Column.getColumn(tableName, idcolumnName), objectArray.toArray(), 8);
                objectTableQuery.setCriteria(objectCriteria);
                objectTableQuery.addSelectColumn(Column.getColumn(tableName, idcolumnName));
                objectTableQuery.addSelectColumn(Column.getColumn(tableName, valuecolumnName));
                if(additionalColumnName!=null)
                {
                    objectTableQuery.addSelectColumn(Column.getColumn(tableName, additionalColumnName));
                }

                DataObject dataObj = CommonUtil.getPersistence().get(objectTableQuery);
                if (!dataObj.isEmpty()) 
                {
                    Iterator<Row> iterator = dataObj.getRows(tableName);
                    while (iterator.hasNext()) 
                    {
                        Row objectConverterRow = iterator.next();
                        HashMap<String,Object> objectMap = new HashMap<String,Object>();
                        objectMap.put("OBJECT_ID", objectConverterRow.get(idcolumnName));
                        if(additionalColumnName !=null)
                        {
                            objectMap.put("ADDITIONAL_OBJECT", objectConverterRow.get(additionalColumnName));
                        }
                        // The value column is cast to String before localization, so it must hold
                        // text.
                        objectMap.put("OBJECT_NAME", RB.getString((String)objectConverterRow.get(valuecolumnName)) );
                        objectMap.put("OBJECT_CLASS", objectAlias);
                        objectList.add(objectMap);
                    }

                }
                else
                {
                    HashMap<String,Object> objectMap = new HashMap<String,Object>();
                    objectMap.put("error", "Could Not Find associated Objects Values");
                    objectList.add(objectMap);
                }
            }

            return objectList;
        }
        catch(Exception ex)
        {
            // Failures print the stack trace and return whatever maps were added before the error.
            ex.printStackTrace();
        }
        return objectList;
    }

}
