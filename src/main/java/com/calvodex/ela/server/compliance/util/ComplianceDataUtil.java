/*
 * Static helpers read hit counts and graph data out of report response JSON, look up report IDs,
 * and build a picker list of collector hosts. They share no state. Each one catches its own
 * failures and falls back to a default: 0, null, an unchanged output object or a partly filled
 * result.
 */
package com.calvodex.ela.server.compliance.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceDataUtil {
    
    private static final Logger LOGGER = Logger.getLogger(ComplianceDataUtil.class.getName());

    /**
     * Reads HITS under the response object; a missing HITS gives 0 through optLong, and a missing
     * response object is caught and also gives 0.
     */
    public static Long getResultCountForReportUnderGroup(JSONObject responseJSON)
    {
        try
        {
            JSONObject dataJSON=responseJSON.getJSONObject("response");
            return dataJSON.optLong("HITS");
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return 0L;
    }
    
    
    /**
     * Returns null when the report lookup throws, so callers must handle a null ID.
     */
    public static Long getReportId(String reportName)
    {
        try
        {
            return ReportsUtil.getReportID(reportName);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Writes into the caller's returnJSON rather than returning a value; if any level of
     * response.VIEWDATA.DATA is absent, returnJSON is left untouched.
     */
    public static void getDeviceSpecificCount(JSONObject responseJSON,JSONObject returnJSON)
    {
        try
        {
            JSONObject dataJSON=responseJSON.getJSONObject("response").getJSONObject("VIEWDATA").getJSONObject("DATA");
            returnJSON.put("GRAPH_DATA", dataJSON);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }    
    
    
    /**
     * Example: with includeAll true and two collectors, ELEMENTS holds three entries, the first
     * with SERVER_VALUE -1, and SELECTED_COMPONENT is -1; with includeAll false it holds two, and
     * SELECTED_COMPONENT is the first collector's CID.
     */
    public static JSONObject getChildComponents(boolean includeAll, ADSResourceBundle rb)
	{
		JSONObject retJson = new JSONObject();
		JSONArray jarr = new JSONArray();

		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collectors"));
			selectQuery.addSelectColumn(Column.getColumn("Collectors", "*"));
			DataObject dao = CommonUtil.getPersistenceLite().get(selectQuery);

			if (!dao.isEmpty())
			{
				// The select-all entry is added only when at least one collector exists, so an
				// empty table still leaves ELEMENTS empty and triggers the error below.
				if (includeAll)
				{
					JSONObject json = new JSONObject();
					json.put("CLIENT_VALUE", rb.getString("ListHosts.SelectAll"));
					json.put("SERVER_VALUE", -1l);
					jarr.put(json);
				}

				Iterator<Row> iter = dao.getRows("Collectors");
				while (iter.hasNext())
				{
					Row row = iter.next();
					JSONObject json = new JSONObject();
					json.put("CLIENT_VALUE", row.get("HOSTNAME"));
					json.put("SERVER_VALUE", row.get("CID"));
					json.put("ELEMENT_ID", row.get("CID"));
					jarr.put(json);
				}
			}

			retJson.put("ELEMENTS", jarr);

			if (jarr.length() == 0)
			{
				JSONObject error = new JSONObject();
				error.put("ERROR_CODE", 8);
				error.put("STATUS_MESSAGE", rb.getString("ela.deviceManagement.statusmsg.no_managed_server_added"));
				error.put("SHOW_TROUBLESHOOTING_TIPS", true);
				error.put("SEVERITY", "ERROR");
				error.put("I18N_RESOLVED", true);
				retJson.put("ERROR", error);
			}

			if ((!includeAll) && jarr.length() > 0)
			{
				retJson.put("SELECTED_COMPONENT", jarr.getJSONObject(0).get("SERVER_VALUE"));
			}
			else
			{
				retJson.put("SELECTED_COMPONENT", -1l);
			}
		}
		catch (Exception e) {
			LOGGER.warning("Exception occurred while getting child components details. Exception - "+e.getMessage());
		}
		return retJson;
	}
    
        
}
