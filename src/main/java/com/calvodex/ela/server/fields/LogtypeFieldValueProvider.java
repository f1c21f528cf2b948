/*
 * Supplies log type options as a JSON object holding a logtype array built from the map
 * AlertProfileDataRetriever returns for the product resource bundle. Unlike the other providers,
 * the cached object can be replaced: onFormatUpdate rebuilds it, and getValueList returns
 * whichever object was built last.
 */
package com.calvodex.ela.server.fields;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;
import com.calvodex.ela.server.common.alerts.AlertProfileDataRetriever;

import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogtypeFieldValueProvider implements FieldValueProvider {

    private static final Logger LOGGER = Logger.getLogger(LogtypeFieldValueProvider.class.getName());
    
    private static JSONObject logTypeListObject = getLogTypeList();
            
    @Override
    public JSONObject getValueList(Long fieldId){
      
       return logTypeListObject;
    }
    
    /**
     * Call after log formats change; the new object replaces the reference, so callers holding the
     * old one keep the stale list, and a failed rebuild installs an empty object.
     */
    public static void onFormatUpdate() {
        logTypeListObject = getLogTypeList();
    }

    private static JSONObject getLogTypeList() {
    	
    	JSONObject logTypeObject = new JSONObject();
    	
    	try{
    		ResourceBundle bundle = ProductBundle.getInstance().getBundle();
    		Map logTypeDescVsTypeOrId = AlertProfileDataRetriever.getLogTypeMap(false, bundle);
    		Iterator<Map.Entry<String, String>> logTypeMapItr = logTypeDescVsTypeOrId.entrySet().iterator();
    		JSONArray logTypeArray = new JSONArray();
        	while(logTypeMapItr.hasNext()){
        		JSONObject crtFld = new JSONObject();
        		// The map key becomes title and the map value becomes value; entries carry no id,
        		// and their order follows the map's iteration order.
        		Map.Entry<String, String> entry = logTypeMapItr.next();
        		String logTypeI18NStr = entry.getKey();
        		String logTypeOrFormatId = entry.getValue();
        		crtFld.put("title", logTypeI18NStr);
        		crtFld.put("value", logTypeOrFormatId);
        		crtFld.put("selected", false);
        		logTypeArray.put(crtFld);
        	}
    		logTypeObject.put("logtype", logTypeArray);
    	}catch(Exception e){
    		LOGGER.log(Level.SEVERE, "Exception while getting logtype field options : ",e);
    	}
    	return logTypeObject;
    }
}
