/*
 * Supplies platform options as a JSON object holding a platform array read from the FIM_Platforms
 * table. The table is queried once, at class initialization, and getValueList returns that same
 * shared object for any field id.
 */
package com.calvodex.ela.server.fields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformFieldValueProvider implements FieldValueProvider{
	
	private static final Logger LOGGER = Logger.getLogger(PlatformFieldValueProvider.class.getName());
	
	private static final JSONObject PLATFORM_LIST_OBJECT = getPlatformOptionsList();
			
	@Override
	public JSONObject getValueList(Long fieldId){
		
		return PLATFORM_LIST_OBJECT;
	}
	
	private static JSONObject getPlatformOptionsList() {
		
		JSONObject platformObject = new JSONObject();
		
		try {
			
			SelectQuery platformFieldsQuery = new SelectQueryImpl(new Table("FIM_Platforms"));
			platformFieldsQuery.addSelectColumn(Column.getColumn("FIM_Platforms", "*"));
			DataObject platformDO = PersistenceDBUtil.getPersistence().get(platformFieldsQuery);
			JSONArray clientplatformFormat = new JSONArray();
			Iterator<?> platformsIterator = platformDO.getRows("FIM_Platforms");
			while (platformsIterator.hasNext()) {
				// Each row gives id from ID and both value and title from NAME, unselected; if the
				// query throws, the cached object has no platform key for the life of the class.
				Row platformRow = (Row) platformsIterator.next();
				JSONObject platform = new JSONObject();
				platform.put("id", platformRow.get("ID"));
				platform.put("value", platformRow.get("NAME"));
				platform.put("title", platformRow.get("NAME"));
				platform.put("selected", false);
				clientplatformFormat.put(platform);
			}
			platformObject.put("platform", clientplatformFormat);
			
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting platform field options : ", e);
		}
		return platformObject;
	}

}
