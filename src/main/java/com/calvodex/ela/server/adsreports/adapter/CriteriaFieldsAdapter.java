/*
 * Lists the fields a report's criteria builder can filter on, one JSON entry per table field that
 * is neither hidden nor in the criteria exclude list. Each entry carries the field key, a
 * localized title, the client type ids and value options looked up from a field-type DataObject
 * loaded once per call. Fields that ElasticUtils reports as text fields have both type ids set to
 * 108 before output.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaFieldsAdapter implements ReportsResponseAdapter
{

	@Override
	public JSONObject getModifiedResponse(JSONObject reqJSON, JSONObject resJSON) throws Exception
	{
		ADSResourceBundle i18n = I18N.getInstance().getBundle(reqJSON.optLong("USER_ID"));		
		Long reportId = reqJSON.getLong("REPORT_ID");
		DataObject dObj = PersistenceDBUtil.getPersistence().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
	    boolean isPredefined = (boolean) dObj.getFirstValue("FwReports", "IS_PREDEFINED");
		JSONArray availableFields = new JSONArray();
		List<String> textFields = ElasticUtils.getTextFields();
		List <? extends ReportsFieldInfo> allFields = FieldsUtil.getTableFields(reportId);
		DataObject adsFieldValueOptionsDO = LogtypeFieldUtil.getFieldTypeDataobject();
		// Copied into a HashSet so the membership test inside the loop is a hash lookup.
		HashSet<String> criteriaExcludeFields=new HashSet<String>(ReportsUtil.getCriteriaExcludeFields());
		for(ReportsFieldInfo fieldInfo : allFields)
		{
			if (criteriaExcludeFields.contains(fieldInfo.getFieldKey()) || fieldInfo.isHidden()) {
				continue;
			}
			if (textFields.contains(fieldInfo.getFieldKey()))
			{
				// Both type ids are set on the field object itself, so the change is made before
				// the entry is built from it.
				fieldInfo.setFieldTypeClientID(108);
				fieldInfo.setRunTimeTypeClientID(108);
			}
			JSONObject field = new JSONObject();
			// Both id and value carry the field key, not the numeric field id.
			field.put("id", fieldInfo.getFieldKey());
			field.put("value", fieldInfo.getFieldKey());
			field.put("title", i18n.getString(fieldInfo.getDisplayName()));
			field.put("type", fieldInfo.getFieldTypeClientID());
			field.put("runTimeType", fieldInfo.getRunTimeTypeClientID());
			// Options are looked up by field key in the DataObject loaded once before the loop.
			field.put("valueOptions", ELAReportsUtil.getFieldValue(fieldInfo.getFieldKey(), adsFieldValueOptionsDO));
			availableFields.put(field);
		}
		resJSON.put("AVAILABLE_FIELDS", availableFields);
		return resJSON;
	}

	@Override
	public JSONObject getModifiedResponse(JSONObject reqJSON, DataObject dataObject, JSONObject resJSON) throws Exception {
		// Returns null; only the two-argument form builds the criteria field list.
		return null;
	}
}
