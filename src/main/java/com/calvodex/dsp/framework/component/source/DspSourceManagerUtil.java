/*
 * Reads every row of the workgroup and domain configuration tables, since a null Criteria fetches
 * all rows, and turns each row into a map from column name to value. DspSourceManager then takes
 * WORKGROUP_ID or DOMAIN_ID and SOURCE_ID from these maps and casts them to Long. An empty table
 * yields an empty list.
 */
package com.calvodex.dsp.framework.component.source;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class DspSourceManagerUtil {
	
	public static ArrayList<HashMap<String, Object>> getWorkgroupIds() throws Exception{
		ArrayList<HashMap<String, Object>> workgroupList = new ArrayList<HashMap<String, Object>>();
		DataObject dObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", (Criteria)null);
		if(!dObj.isEmpty()) {
			Iterator<Row> iter = dObj.getRows("DspWorkgroupConfiguration");
			while(iter.hasNext()) {
				Row row = iter.next();
				HashMap<String, Object> configMap = new HashMap<String, Object>();
				// Every column of the row is copied, so the map keys are exactly the names that
				// getColumns returns, and the manager's lookups depend on those names.
				List columns = row.getColumns();
				for(int index=0; index < columns.size(); index++) {
					String column = (String) columns.get(index);
					configMap.put(column, row.get(column));
				}
				workgroupList.add(configMap);
			}
		}
		return workgroupList;
	}
	
	
	public static ArrayList<HashMap<String, Object>> getDomainIds() throws Exception{
		ArrayList<HashMap<String, Object>> domainList = new ArrayList<HashMap<String, Object>>();
		DataObject dObj = CommonUtil.getPersistence().get("DspDomainConfiguration", (Criteria)null);
		if(!dObj.isEmpty()) {
			Iterator<Row> iter = dObj.getRows("DspDomainConfiguration");
			while(iter.hasNext()) {
				Row row = iter.next();
				HashMap<String, Object> configMap = new HashMap<String, Object>();
				// Same copying as for workgroups; the manager reads DOMAIN_ID and SOURCE_ID from
				// the resulting map.
				List columns = row.getColumns();
				for(int index=0; index < columns.size(); index++) {
					String column = (String) columns.get(index);
					configMap.put(column, row.get(column));
				}
				domainList.add(configMap);
			}
		}
		return domainList;
	}
}
