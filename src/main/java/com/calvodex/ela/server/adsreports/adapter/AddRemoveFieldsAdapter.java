/*
 * Builds the add/remove columns response for a report: AVAILABLE_FIELDS lists the fields a user
 * may choose and SELECTED_FIELDS those currently shown. For predefined reports both lists come
 * from the report's own table fields. For other reports the response also lists all log types,
 * picks one, offers that log type's fields, and takes the selection from the report's enabled
 * fields. Predefined names are localized through the requesting user's bundle, while custom names
 * are shown as stored.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRemoveFieldsAdapter implements ReportsResponseAdapter
{

	@Override
	public JSONObject getModifiedResponse(JSONObject reqJSON, JSONObject resJSON) throws Exception
	{
		// optLong yields 0 when USER_ID is absent, and that value is still passed to the bundle
		// lookup.
		ADSResourceBundle i18n = I18N.getInstance().getBundle(reqJSON.optLong("USER_ID"));
		Long reportId = reqJSON.getLong("REPORT_ID");
		DataObject dObj = PersistenceDBUtil.getPersistence().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
	    // The report's IS_PREDEFINED value chooses which of the two branches builds the lists.
	    boolean isPredefined = (boolean) dObj.getFirstValue("FwReports", "IS_PREDEFINED");
		JSONArray availableFields = new JSONArray();
		JSONArray selectedFields = new JSONArray();
		if(isPredefined)
		{
			List <? extends ReportsFieldInfo> allFields = FieldsUtil.getTableFields(reportId);
			JSONObject field;
			for(ReportsFieldInfo fieldInfo : allFields)
			{
				field = new JSONObject();
				// Hidden fields appear in neither list; enabled visible fields go into both, as
				// the same JSONObject.
				if (!fieldInfo.isHidden())
				{
					field.put("id", fieldInfo.getFieldId());
					field.put("field", fieldInfo.getFieldKey());
					field.put("title", i18n.getString(fieldInfo.getDisplayName()));
					availableFields.put(field);
				}
				if(fieldInfo.isEnabled() && !fieldInfo.isHidden())
				{
					selectedFields.put(field);
				}
			}
		}
		else
		{
			JSONObject field;
			// Defaults to 0 when FIELD_TYPE_ID is absent; the default is replaced by the first
			// listed log type.
			Long selectedLogTypeID = reqJSON.optLong("FIELD_TYPE_ID");	
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLogTypes"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, 2));
			query.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
			// With this sort, predefined log types are listed first and custom ones after, each
			// group in PRIORITY order.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSLogTypes", "PRIORITY"), true));
			dObj = PersistenceDBUtil.getPersistence().get(query);
			JSONArray logTypes = new JSONArray();
			Iterator it = dObj.getRows("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "IS_PREDEFINED"), true, 0));
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				JSONObject logType = new JSONObject();
				logType.put("id", row.get("LOGTYPE_ID"));
				logType.put("title", i18n.getString((String) row.get("NAME")));
				logTypes.put(logType);
			}
			Iterator customLogTypeItet = dObj.getRows("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "IS_PREDEFINED"), false, 0));
			while(customLogTypeItet.hasNext())
			{
				Row row = (Row) customLogTypeItet.next();
				JSONObject logType = new JSONObject();
				logType.put("id", row.get("LOGTYPE_ID"));
				logType.put("title", i18n.getString((String) row.get("NAME")));
				logTypes.put(logType);
			}
			resJSON.put("FIELDTYPES", logTypes);
			if (logTypes.length() > 0) 
			{
				// For example, a request without FIELD_TYPE_ID and log types with ids 5 then 9
				// selects log type 5.
				selectedLogTypeID = selectedLogTypeID != 0 ? selectedLogTypeID: logTypes.getJSONObject(0).getLong("id");
			}
			Row selectedLogTypeRow = dObj.getRow("ADSLogTypes", (selectedLogTypeID == null) ? null: new Criteria(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), selectedLogTypeID, 0));
			resJSON.put("SELECTED_FIELD_TYPE", selectedLogTypeRow.get("NAME"));
			// Narrows the DataObject to rows linked to the selected log type, so ADSFields then
			// holds only its fields.
			dObj = dObj.getDataObject(Arrays.asList("ADSLogTypes", "ADSLogTypeVsFields", "ADSFields"), selectedLogTypeRow);
			it = dObj.getRows("ADSFields");
			List<String> excludeFields = Arrays.asList(((String) ReportsUtil.getPropertyValue("TABLE_EXCLUDE_FIELDS", "")).split(","));
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				// Names listed in the comma-separated TABLE_EXCLUDE_FIELDS property are skipped,
				// matched exactly.
				if(excludeFields.contains(row.get("NAME").toString())) continue;
				boolean isPredefinedField = (boolean) row.get("IS_PREDEFINED");
				field = new JSONObject();
				field.put("id", row.get("FIELD_ID"));
				field.put("field", row.get("NAME"));
				// Predefined fields store bundle keys as display names; custom fields store the
				// text to show.
				if (isPredefinedField) 
				{
					field.put("title", i18n.getString((String) row.get("DISPLAY_NAME")));
				} 
				else 
				{
					field.put("title", row.get("DISPLAY_NAME"));
				}
				// FIELD_ID and DISPLAY_NAME repeat the id and the unlocalized display name
				// alongside the generic keys.
				field.put("FIELD_ID", row.get("FIELD_ID"));
				field.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
				
				availableFields.put(field);
			}
			// The selection is the report's enabled fields, whether or not they belong to the
			// selected log type, and no hidden check is made here.
			List <? extends ReportsFieldInfo> allFields = FieldsUtil.getTableFields(reportId);
			for (ReportsFieldInfo fieldInfo : allFields)
			{
				if (fieldInfo.isEnabled()) 
				{
					field = new JSONObject();
					boolean isPredefinedField = fieldInfo.isPredefined();
					field.put("id", fieldInfo.getFieldId());
					field.put("field", fieldInfo.getFieldKey());
					if (isPredefinedField) 
					{
						field.put("title", i18n.getString(fieldInfo.getDisplayName()));
					} 
					else 
					{
						field.put("title", fieldInfo.getDisplayName());
					}
					field.put("FIELD_ID", fieldInfo.getFieldId());
					field.put("DISPLAY_NAME", fieldInfo.getDisplayName());
					selectedFields.put(field);
				}
			}
		}
		resJSON.put("AVAILABLE_FIELDS", availableFields);
		resJSON.put("SELECTED_FIELDS", selectedFields);	
		return resJSON;
	}

	@Override
	public JSONObject getModifiedResponse(JSONObject reqJSON, DataObject dataObject, JSONObject resJSON) throws Exception {
		// Returns null; only the two-argument form builds a response.
		return null;
	}
}
