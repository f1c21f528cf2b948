/*
 * Supplies the selectable change-type options as a JSON object holding a changetype array built
 * from the FIM_ChangeType table. The table is read once, when the class initializes, and
 * getValueList hands back that same object for every field id. Later table changes are therefore
 * not seen, and all callers share one mutable instance.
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

public class ChangeTypeFieldValueProvider implements FieldValueProvider{
	
	private static final Logger LOGGER = Logger.getLogger(ChangeTypeFieldValueProvider.class.getName());
	
	private static final JSONObject CHANGE_TYPE_LIST_OBJECT = getChangeTypeList();
			
	@Override
	public JSONObject getValueList(Long fieldId){
		
		return CHANGE_TYPE_LIST_OBJECT;
	}
	
	/**
	 * Each row becomes an option with id from CHANGETYPE_NUMBER, value and title both from
	 * CHANGETYPE_NAME, and selected false; if the query fails, the object is returned without a
	 * changetype key.
	 */
	private static JSONObject getChangeTypeList() {
		
		JSONObject changetypeObject = new JSONObject();
		
		try {
			
			SelectQuery changeTypeFieldsQuery = new SelectQueryImpl(new Table("FIM_ChangeType"));
			changeTypeFieldsQuery.addSelectColumn(Column.getColumn("FIM_ChangeType", "*"));
			DataObject changeTypeDO = PersistenceDBUtil.getPersistence().get(changeTypeFieldsQuery);
			JSONArray clientchangeTypeFormat = new JSONArray();
			Iterator<?> changeTypesIterator = changeTypeDO.getRows("FIM_ChangeType");
			while (changeTypesIterator.hasNext()) {
				Row changeTypeRow = (Row) changeTypesIterator.next();
				JSONObject changeType = new JSONObject();
				changeType.put("id", changeTypeRow.get("CHANGETYPE_NUMBER"));
				changeType.put("value", changeTypeRow.get("CHANGETYPE_NAME"));
				changeType.put("title", changeTypeRow.get("CHANGETYPE_NAME"));
				changeType.put("selected", false);
				clientchangeTypeFormat.put(changeType);
			}
			changetypeObject.put("changetype", clientchangeTypeFormat);
			
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting changeType field options : ", e);
		}
		return changetypeObject;
	}

}
