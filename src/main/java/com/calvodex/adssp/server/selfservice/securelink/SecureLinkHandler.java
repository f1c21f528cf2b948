package com.calvodex.adssp.server.selfservice.securelink;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible to set, get and clear the secure link parameter from the table <b> SSPSecureLinkParams </b> 
 *
 */

public class SecureLinkHandler
{

    public static final Logger LOGGER = Logger.getLogger(SecureLinkHandler.class.getName());
    
    /**
     * One row per login and operation holds the token, compressed params and expiry of a secure
     * link.
     */
    private static String tableName = "SSPSecureLinkParams";

    /**
     *
     * This method will set the secure link parameter into table, updating the existing row
     * for the same LOGIN_ID and OPERATION if there is one
     * @param data
     * {@link JSONObject} which contains LOGIN_ID, KEY (token), OPERATION, PARAMS, EXPIRY and EXPIRY_TIME
     */
    public static void setSecureLinkParams(JSONObject data)
    {
        // A second call for the same LOGIN_ID and OPERATION updates the existing row instead of
        // adding one, so issuing a new link for that pair replaces the stored KEY and the earlier
        // token stops matching.
        try
        {
            Row row = new Row(tableName);
            row.set("LOGIN_ID",data.get("LOGIN_ID"));
            row.set("KEY",data.get("KEY"));
            row.set("OPERATION",data.get("OPERATION"));
            String columnType = (String) row.getColumnType("PARAMS");
            // PARAMS must be a JSONObject; any other type throws here, and the catch below means
            // nothing is stored.
            JSONObject j = (JSONObject) data.get("PARAMS");
            // PARAMS is stored compressed; getSecureLinkParams decompresses it, so both sides must
            // keep the same StringUtil pair.
            Object columnValue = MetaDataUtil.convert(StringUtil.compress(j.toString()), columnType);
            row.set("PARAMS",columnValue);
            row.set("EXPIRY",data.get("EXPIRY"));
            row.set("EXPIRY_TIME",data.get("EXPIRY_TIME"));
            Criteria c= new Criteria(Column.getColumn(tableName,"LOGIN_ID"),data.get("LOGIN_ID"),0);
            c = c.and(new Criteria(Column.getColumn(tableName,"OPERATION"),data.get("OPERATION"),0));
            DataObject dataobject =  CommonUtil.getPersistence().get(tableName,c);
            if(!dataobject.isEmpty())
            {
                dataobject.updateRow(row);
                CommonUtil.getPersistence().update(dataobject);
            }
            else
            {
                dataobject.addRow(row);
                CommonUtil.getPersistence().add(dataobject);
            }
        }
        catch(Exception ex)
        {
          // Errors are printed and swallowed, so callers cannot tell whether the row was stored.
          ex.printStackTrace();
        }
    }

    /**
     *
     * This method will get the secure link parameters
     * @param  token key and operation(reset or unlock)
     * @return {@link JSONObject} with the stored column values
     */
    public static JSONObject getSecureLinkParams(String token,String operation)
    {
        // An empty object is returned when no row matches or the lookup fails; callers must treat
        // a missing key as "no such link".
        JSONObject params= new JSONObject();
        try 
        {
            Criteria c = new Criteria(Column.getColumn(tableName, "KEY"), token, 0);
            c = c.and(new Criteria(Column.getColumn(tableName, "OPERATION"), operation, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, c);
            if (!dataObject.isEmpty())
            {
                Row r;
                List columnNames;
                String columnName;
                Iterator it = dataObject.getRows(tableName);
                // If more than one row matches, later rows overwrite the keys of earlier ones.
                while (it.hasNext())
                {
                    r = (Row) it.next();
                    columnNames = r.getColumns();
                    for (int i = 0; i < columnNames.size(); i++)
                    {
                        columnName = (String) columnNames.get(i);
                        // PARAMS comes back as the decompressed JSON text, not a JSONObject; every
                        // other non-null column comes back as a string, so EXPIRY_TIME must be
                        // parsed by the reader, and null columns are left out.
                        if(columnName.equals("PARAMS")){
                        params.put(columnName, StringUtil.decompress(r.get(columnName).toString()));
                        }
                        else if(r.get(columnName) != null){
                        params.put(columnName, r.get(columnName).toString());
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        return params;
    }

    /**
     *
     * This method will clear the secure link parameters
     * @param props {@link JSONObject} which contains LOGIN_ID and operation
     */
    public static void clearSecureLink(JSONObject props)
    {
        try 
        {
            // getLong throws when LOGIN_ID is absent; the exception is logged below and nothing is
            // deleted.
            Criteria c = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), props.getLong("LOGIN_ID"), 0);
            c = c.and(new Criteria(Column.getColumn(tableName, "OPERATION"), props.optString("OPERATION", null), 0));
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, c);
            Row row;
            if (!dataObject.isEmpty())
            {
                Iterator it = dataObject.getRows(tableName);
                while (it.hasNext())
                {
                    row = (Row) it.next();
                    // Rows are only marked for deletion here; the single update below applies all
                    // of them.
                    dataObject.deleteRow(row);
                }
                CommonUtil.getPersistenceLite().update(dataObject);
                
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING, "Exception at clearSecureLink : ", ex);
        }
    }

    /**
     *
     * This method is to check whether token exists in table or not 
     * @param 
     * token key and operation(reset or unlock)
     * @return 
     * true : if token exists<br>
     * else: return false
     */
    public static boolean isTokenExists(String token,String operation)
    {
        // Only the presence of a row is checked; an expired link still returns true, and any
        // failure returns false.
        try 
        {
            Criteria c = new Criteria(Column.getColumn(tableName, "KEY"), token, 0);
            c = c.and(new Criteria(Column.getColumn(tableName, "OPERATION"), operation, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, c);
            if(dataObject.isEmpty()){
                   return false;
             }
            return true;
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        return false;
    }
    
     public static void constructFactorAuthToken(EnrollmentToken enrollmentToken, JSONObject mfaProps, JSONObject requestObject) throws Exception
    {
        MFAController.constructFactorAuthToken(enrollmentToken, mfaProps, requestObject);
        // getJSONArray throws if the controller call left no AUTH_FACTOR_TOKEN array, so this
        // method fails instead of continuing without one.
        JSONArray authTokenList = mfaProps.getJSONArray("AUTH_FACTOR_TOKEN");
        mfaProps.put("AUTH_FACTOR_TOKEN", authTokenList);
    }
}
