/*
 * Reads per-feature settings from a table that the caller names, matching on its FEATURE_NAME
 * column and using the first matching row. One shared instance is created lazily by double-checked
 * locking, which relies on the volatile field. getFeatureFlag turns any failure into false, while
 * the additional-info getters let database errors reach the caller.
 */
package com.calvodex.dsp.framework.component.featureflags;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.logging.Logger;

public class FeatureFlagsManager {
    private static volatile FeatureFlagsManager instance = null;
    private static Logger logger = Logger.getLogger(FeatureFlagsManager.class.getName());

   public static FeatureFlagsManager getInstance() {
        if (instance == null) {
            synchronized (FeatureFlagsManager.class) {
                if (instance == null) {
                    instance = new FeatureFlagsManager();
                }
            }
        }
        return instance;
    }
   
    /**
     * Any exception while reading, including a bad table name or a non-Boolean IS_ENABLED value,
     * is caught, and false is returned.
     */
    public boolean getFeatureFlag(String tableName, String featureName){
        boolean isEnabled=false;
        try  
        {  
            Criteria cri = new Criteria(Column.getColumn(tableName, "FEATURE_NAME"), featureName, 0);
            DataObject dObj = CommonUtil.getPersistence().get(tableName, cri);
            Row row = dObj.getFirstRow(tableName);
            isEnabled = ((Boolean)row.get("IS_ENABLED"));  
        }  
        catch (Exception e)                                       
        {                                                                                                   
          e.printStackTrace();                                   
        } 
        return isEnabled;
    }
    
    /**
     * Same lookup as getFeatureFlag, but it returns the named column of the first matching row as
     * a String and lets DataAccessException propagate.
     */
    private String getAdditionalInfo(String tableName, String featureName, String columnName) throws DataAccessException{
        String info=null;
        Criteria cri = new Criteria(Column.getColumn(tableName, "FEATURE_NAME"), featureName, 0);
        DataObject dObj = CommonUtil.getPersistence().get(tableName, cri);
        Row row = dObj.getFirstRow(tableName);
        info = ((String)row.get(columnName));         
        return info;
    }
    
    public String getAdditionalInfo1(String tableName, String featureName) throws DataAccessException{
        return getAdditionalInfo(tableName, featureName, "ADDITIONAL_INFO_1"); 
    }
    
    public String getAdditionalInfo2(String tableName, String featureName) throws DataAccessException{
        return getAdditionalInfo(tableName, featureName, "ADDITIONAL_INFO_2");
    }
}
