/*
 * Adds data to device table rows. resolveReportID collects every row's HOST_ID, gets or creates a
 * summary report ID for each device and writes it into the row. It then marks each row clickable
 * when its device type equals the name of a dashboard report group. The two passes have separate
 * try blocks, so a failure in the report pass still lets the clickable pass run.
 */
package com.calvodex.ela.server.common.ember.impl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.logsource.device.config.ExtendedDeviceActions;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.DeviceBasedTableDataAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBasedTableDataImpl implements DeviceBasedTableDataAdapter {

	@Override
	public Criteria getCustomDeviceFilterCriteria(Criteria criteria) {
		return criteria;
	}
	
	@Override
	public JSONArray resolveReportID(JSONArray resultJsonArray) {
		int length=resultJsonArray.length();
		// All IDs are gathered first so that checkAndCreateSummaryReport is called once for the
		// whole page rather than once per row.
		List<Long> allDeviceID=new ArrayList<Long>(length);
        try{
            for(int index=0;index<length;index++){
            	JSONObject object=resultJsonArray.getJSONObject(index);
            	allDeviceID.add(object.getLong("HostDetails_HOST_ID"));
                
            }
            Map<Long, Long> deviceVsReportID=ExtendedDeviceActions.checkAndCreateSummaryReport(allDeviceID);
            for(int index=0;index<length;index++){
            	JSONObject object=resultJsonArray.getJSONObject(index);
            	// A device missing from the map gives null, and org.json's put with a null value
            	// removes the key, so that row ends up with no report ID.
            	object.put("Hosts2ReportConfig_REPORTID",deviceVsReportID.get(object.getLong("HostDetails_HOST_ID")));
            }
        }catch(Exception exp){
        	exp.printStackTrace();
        }
        
        try{
            // The report groups are loaded once. A new iterator is taken for each row because the
            // inner loop uses it up.
            DataObject doo=DataAccess.get("DashboardFwReportGroups", (Criteria)null);
            for(int index=0;index<length;index++){
                Iterator<?> itr=doo.getRows("DashboardReportGroups");
                JSONObject object=resultJsonArray.getJSONObject(index);
                String type=object.optString("HostDetails_TYPE", null);
                while(itr.hasNext()){
                	Row row=(Row)itr.next();
        			String graphType = (String)row.get("GROUP_NAME");
        			// The match is exact and case-sensitive. A row without HostDetails_TYPE gives
        			// a null type, which never matches.
        			if (graphType.equals(type)){
        				object.put("HostDetails_CLICKABLE", "true");
        				break;
        			}
                }
                // Rows with no matching group get "false". A row that already arrived with
                // HostDetails_CLICKABLE keeps its value.
                if(!object.has("HostDetails_CLICKABLE")){
                	object.put("HostDetails_CLICKABLE", "false");
                }
            }
        }catch(Exception exp){
        	exp.printStackTrace();
        }
		return resultJsonArray;
	}


}
