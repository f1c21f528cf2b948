/*
 * Lists log types as id/description pairs, with each description localised where the resource
 * bundle has an entry.
 */
package com.calvodex.itsf.common.rest.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;

import java.util.Iterator;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestLogTypesUtils {


    public static JSONArray getLogTypes() throws Exception{
        JSONArray logTypes = new JSONArray();
        /*
         * Query to get the list of log types
         */
        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(true, null);

        if (!dataObject.isEmpty()){
            Iterator rows = dataObject.getRows("ADSLogTypes");
            // The bundle is fetched once, and only when there are rows to describe.
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            while (rows.hasNext()){
                Row row = (Row) rows.next();
                JSONObject json = new JSONObject();
                json.put("id", row.get("SERVER_VALUE"));
                // The NAME column is used as the bundle key; when the bundle has no entry for it,
                // the raw name becomes the description.
                try {
                    json.put("description", rb.getString((String) row.get("NAME")));
                }catch (MissingResourceException e){
                    json.put("description", row.get("NAME"));
                }
                logTypes.put(json);
            }
        }

        // Empty when the data object has no rows.
        return logTypes;
    }
}
