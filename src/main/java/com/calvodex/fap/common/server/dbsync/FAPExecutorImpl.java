/*
 * Applies incoming sync rows on the receiving side. Rows for the DomainConfiguration module become
 * a domain source that DspSourceManager adds or updates; every other module goes to the inherited
 * ExecutorImpl handling. getDomainDetails flattens the COLUMNS array into name/value properties,
 * and getDomainJSON reshapes them into the domain JSON.
 */
package com.calvodex.fap.common.server.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspSourceType;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to sync many domain data to fap.
 */
public class FAPExecutorImpl extends ExecutorImpl
{
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    @Override
    public String execute(JSONObject jsonRow)
    {
        String result = "success";
        try {
            String moduleName = jsonRow.get("MODULE_NAME").toString();
            // Modules the base class refuses are reported as success with no change made.
            if(!super.canExecute(moduleName)) {
                return result;
            }
            if (moduleName.equals("DomainConfiguration")) {
                Properties domainProperties = getDomainDetails(jsonRow);
                // Operation 1 adds the domain source and 2 updates it; any other operation value
                // changes nothing and still returns success.
                int operation = jsonRow.getInt("OPERATION");
                if (operation == 1) {
                    JSONObject domainJSON = getDomainJSON(domainProperties);
                    DspSourceManager.getInstance().addSource(domainJSON, DspSourceType.DOMAIN);
                }
                if (operation == 2) {
                    JSONObject domainJSON = getDomainJSON(domainProperties);
                    DspSourceManager.getInstance().updateSource(domainJSON, DspSourceType.DOMAIN);
                }
                return result;
            } else {
                return super.execute(jsonRow);
            }
        }
        catch(Exception e){
            // The message is preferred, with toString as fallback when it is null, so the returned
            // text is never null.
            result = e.getMessage() != null ? e.getMessage() : e.toString();
            out.log(Level.INFO, "Unable to Execute Module : "+jsonRow.optString("MODULE_NAME"));
            out.log(Level.FINE, "Unable to Execute Row - Reason : "+result);
        }
        return result;
    }

    private Properties getDomainDetails(JSONObject row) throws Exception{
        Properties properties = new Properties();
        JSONArray columns = row.getJSONArray("COLUMNS");
        for(int i=0;i<columns.length();i++){
            JSONObject column = columns.getJSONObject(i);
            // A later column with the same NAME overwrites an earlier one; both name and value are
            // stored as text.
            properties.put(column.get("NAME").toString(),column.get("VALUE").toString());
        }
        return properties;
    }

    private JSONObject getDomainJSON(Properties domainProperty) throws JSONException {
        JSONObject jObj = new JSONObject();
        String domainName = domainProperty.get("DomainName").toString();
        jObj.put("DOMAIN_ID", DomainHandler.getDomainIdFromName(domainName));
        jObj.put("DOMAIN_NAME", domainName);
        jObj.put("USER_DISTINGUISHED_NAME", domainProperty.get("UserName"));
        jObj.put("PASSWORD", domainProperty.get("Password"));
        // Boolean.valueOf gives true only for the text true in any letter case; a missing key or
        // any other text gives false.
        jObj.put("IS_AUTHENTICATION_REQUIRED", Boolean.valueOf((String) domainProperty.get("IsAuthRequired")));
        // DCList arrives as one comma-joined string built by the publisher's getDCList; for
        // example dc1,dc2 becomes the array [dc1, dc2].
        String[] dcs = domainProperty.getProperty("DCList").split(",");
        JSONArray jArray = new JSONArray();
        for (String dcItem : dcs) {
            jArray.put(dcItem);
        }
        jObj.put("DCLIST", jArray);
        return jObj;
    }
}
