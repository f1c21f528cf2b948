/*
 * Serves Active Directory attribute data for the IAM apps layer: a fixed default SAML attribute
 * map, plus read, add, update and delete operations on the IDMFAttributes table. Each persistence
 * method builds a Criteria on ATTRIBUTE_ID or ATTRIBUTE_NAME, fetches a DataObject through
 * CommonUtil.getPersistence(), and reads or writes rows of that one table. The methods share no
 * state besides the logger, so they can be called in any order. Errors never propagate: each one
 * is logged and becomes an empty or partial JSON object, a null, or a silent no-op.
 */
package com.calvodex.idmf.fw.directory.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMAbstractAppAttributeImpl;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IDMADAppAttributesImpl extends IDMAbstractAppAttributeImpl {

    /**
     * Shared by the methods here; failures are logged at SEVERE with the stack trace instead of
     * being rethrown.
     */
    private static Logger logger = Logger.getLogger(IDMADAppAttributesImpl.class.getName());

    public static final String TAG_NAME = "ActiveDirectory";

    @Override
    public String getDirectoryTagName() {
        return TAG_NAME;
    }

    @Override
    public JSONObject getDefReqSAMLRespAttributes() {
        // Keys are app-side field names and values are AD attribute names, for example first_name
        // maps to givenName; the Azure class uses the reverse orientation.
        JSONObject defaultADAttributeList = new JSONObject();
        try {
            defaultADAttributeList.put("last_name", "sn");
            defaultADAttributeList.put("first_name", "givenName");
            defaultADAttributeList.put("mail", "mail");
        } 
        catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
        return defaultADAttributeList;
    }
    
    @Override
    public JSONObject getAttributesList() {
        JSONObject attribList = new JSONObject();
        try {
            // Fetches IDMFAttributes with no criteria; an empty result leaves the returned object
            // empty.
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFAttributes", (Criteria) null);
            if ( ! dataObj.isEmpty() ) {
                Iterator<Row> rowIterator = dataObj.getRows("IDMFAttributes");
                Row row;
                while( rowIterator.hasNext() ) {
                    row = rowIterator.next();
                    // Each name maps to itself, so rows with duplicate names collapse into one
                    // key; an exception partway through returns the entries gathered so far.
                    attribList.put((String) row.get("ATTRIBUTE_NAME"), (String) row.get("ATTRIBUTE_NAME"));
                }
            }
        } 
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
        return attribList;
    }

    @Override
    public JSONObject getAttributeProps(Long attrId) {
        try {
            Criteria c = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFAttributes", c);
            // Returns null both when no row has this id and on any exception, so callers cannot
            // tell the two cases apart.
            if ( dataObj.isEmpty() ) {
                return null;
            }
            // Converts the matching row's columns to a JSON object through JSONUtil.rowToJSON.
            Row row = dataObj.getRow("IDMFAttributes");
            return JSONUtil.rowToJSON(row);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception :: ", e);
            return null;
        }
    }

    @Override
    public Long getAttributeId(String attrName) {
        try {
            Criteria c = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_NAME"), attrName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFAttributes", c);
            if ( dataObj.isEmpty() ) {
                return null;
            }
            Row row = dataObj.getRow("IDMFAttributes");
            // The lookup is by ATTRIBUTE_NAME; if several rows share a name, only one row's id is
            // returned.
            return (Long) row.get("ATTRIBUTE_ID");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception :: ", e);
            return null;
        }
    }

    @Override
    public Object getAttributeProperty(Long attrId, String property) {
        try {
            Criteria c = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFAttributes", c);
            if ( dataObj.isEmpty() ) {
                return null;
            }
            Row row = dataObj.getRow("IDMFAttributes");
            // The property argument is a column name of IDMFAttributes, for example DATA_TYPE; the
            // raw column value is returned without a cast.
            return row.get(property);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception :: ", e);
            return null;
        }
    }

    @Override
    public void addAttribute(JSONObject attrProps) {
        try {
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("IDMFAttributes");
            // getString and getLong throw JSONException when a key is missing or cannot be
            // converted, so all five keys are required; such a failure happens before add, so
            // nothing is written.
            r.set("DISPLAY_NAME", attrProps.getString("DISPLAY_NAME"));
            r.set("DIRECTORY_TYPE_ID", attrProps.getLong("DIRECTORY_TYPE_ID"));
            r.set("ATTRIBUTE_NAME", attrProps.getString("ATTRIBUTE_NAME"));
            r.set("DATA_TYPE", attrProps.getString("DATA_TYPE"));
            r.set("OBJECT_TYPE", attrProps.getString("OBJECT_TYPE"));
            dObj.addRow(r);
            CommonUtil.getPersistence().add(dObj);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
    }

    @Override
    public void updateAttribute(Long attrId, JSONObject attrProps) {
        try {
            Criteria c = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("IDMFAttributes", c);
            // An unknown id makes the update a silent no-op.
            if ( ! obj.isEmpty() ) {
                Row r = obj.getFirstRow("IDMFAttributes");
                // Only DISPLAY_NAME, ATTRIBUTE_NAME and DATA_TYPE change, so DIRECTORY_TYPE_ID and
                // OBJECT_TYPE keep their stored values; a missing key aborts before update writes
                // anything.
                r.set("DISPLAY_NAME", attrProps.getString("DISPLAY_NAME"));
                r.set("ATTRIBUTE_NAME", attrProps.getString("ATTRIBUTE_NAME"));
                r.set("DATA_TYPE", attrProps.getString("DATA_TYPE"));
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception :: ", ex);
        }
    }

    @Override
    public void deleteAttribute(Long attrId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
            // Deletes every row that matches the id, without checking first that one exists.
            CommonUtil.getPersistence().delete(crit);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception :: ",e);
        }
    }

}
