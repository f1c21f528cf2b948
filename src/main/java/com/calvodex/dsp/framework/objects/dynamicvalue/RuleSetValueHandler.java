/*
 * Translates values in both directions through the UVHValues table: a value is looked up only if,
 * ignoring case, it starts with one of three prefixes and holds the matching id name and a ":". A
 * looked-up value is matched exactly against PATTERN and replaced by that row's GENVALUES. Values
 * that do not qualify, or have no matching row, come back unchanged. Both conversion methods use
 * the same test and query, and any failure in the query becomes a DynamicValueHandlingException.
 */
package com.calvodex.dsp.framework.objects.dynamicvalue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;

import java.util.Properties;

public class RuleSetValueHandler implements DynamicValueHandler {
    
    /**
     * Prefixes and id names are lower case because the tests compare them with the lowercased
     * input.
     */
    private static String fileTypeStartsWith = "dspfiletype";
    private static String fileCategoryStartsWith = "dspfilecategory";
    private static String dropDownValueStartsWith = "dspdropdownvalues";
    private static String filetype_id = "filetype_id";
    private static String filecategory_id = "filecategory_id";
    private static String dropdownvalue_id = "drop_down_value_id";
    private static String semicolon = ":";
    
    public DataObject get() {
        return null;
    }
    
    public void set(Object object) {
        
    }
    
    public String getAttributeValue(String tableName, String columnName, Properties param, Object obj) throws DynamicValueHandlingException {
        
        if(obj == null){
            return null;
        }
        
        // Throws ClassCastException if obj is not a String.
        String result = (String)obj;
        
        // && binds tighter than ||, so this is three prefix-plus-id-plus-":" tests with any one
        // enough; "DSPFileType:filetype_id" passes, "dspfiletype_id" fails for lack of ":".
        boolean isValid = result.toLowerCase().startsWith(fileTypeStartsWith) && result.toLowerCase().contains(filetype_id) && result.toLowerCase().contains(semicolon) ||       
                result.toLowerCase().startsWith(fileCategoryStartsWith) && result.toLowerCase().contains(filecategory_id) && result.toLowerCase().contains(semicolon) ||
                result.toLowerCase().startsWith(dropDownValueStartsWith) && result.toLowerCase().contains(dropdownvalue_id) && result.toLowerCase().contains(semicolon);
        
        if(isValid) {
            String tbName = "UVHValues";
            String colName = "PATTERN";
            String returnColumnName = "GENVALUES";
            try{
                // 0: equality comparison
                Criteria criteria = new Criteria(new Column(tbName, colName), obj, 0);
                SelectQuery sq = new SelectQueryImpl(new Table(tbName));

                sq.addSelectColumn(new Column(null, "*"));
                sq.setCriteria(criteria);

                DataObject data = DataAccess.get(sq);
                // Takes the first UVHValues row in the result, or null when nothing matched.
                Row row = data.getRow(tbName);

                if(row != null) {
                    Object returnColumnValue = row.get(returnColumnName);
                    // A matching row whose GENVALUES is null yields null, not the input.
                    return returnColumnValue != null ? returnColumnValue.toString() : null; 
                }
                else {
                    return obj != null ? obj.toString() : null; 
                }

            }catch(Exception e){
                e.printStackTrace();
                throw new DynamicValueHandlingException("Exception occurred while getAttributeValue for " + tbName + " " + colName + 
                        " EQUAL " + returnColumnName, e);
            }
        }
        else{
            return result;
        }
    }
    
    public Object getColumnValue(String tableName, String columnName, Properties param, String attrValue) throws DynamicValueHandlingException {
        
        if(attrValue == null){
            return null;
        }
        
        String result = attrValue;
        
        // Same qualifying test as in getAttributeValue, applied to the attribute string.
        boolean isValid = result.toLowerCase().startsWith(fileTypeStartsWith) && result.toLowerCase().contains(filetype_id) && result.toLowerCase().contains(semicolon) ||       
                result.toLowerCase().startsWith(fileCategoryStartsWith) && result.toLowerCase().contains(filecategory_id) && result.toLowerCase().contains(semicolon) ||
                result.toLowerCase().startsWith(dropDownValueStartsWith) && result.toLowerCase().contains(dropdownvalue_id) && result.toLowerCase().contains(semicolon);
        
        if(isValid) {
            String tbName = "UVHValues";
            String colName = "PATTERN";
            String returnColumnName = "GENVALUES";
            try{

                // 0: equality comparison
                Criteria criteria = new Criteria(new Column(tbName, colName), attrValue, 0);
                SelectQuery sq = new SelectQueryImpl(new Table(tbName));

                sq.addSelectColumn(new Column(null, "*"));
                sq.setCriteria(criteria);

                DataObject data = DataAccess.get(sq);
                Row row = data.getRow(tbName);

                if(row == null){
                    // No matching row means the attribute is kept as the column value unchanged.
                    return attrValue;
                }
                Object returnColumnValue = row.get(returnColumnName);

                return returnColumnValue != null ? returnColumnValue.toString() : null; 

            }catch(Exception e){
                e.printStackTrace();
                throw new DynamicValueHandlingException("Exception occurred while getAttributeValue for " + tbName + " " + colName + 
                        " EQUAL " + returnColumnName, e);
            }
        }
        else{
            return result;
        }
    }
}
