/*
 * Saves and reads the alert view columns each user picks, and lists the columns they could pick.
 * saveViewFields replaces a user's rows in ITSAlertViewFieldsVsUserMapping with the posted list,
 * in the posted order. getViewFields reads those rows back from the DataObject built by
 * getADSFieldsDataObj and falls back to getDefaultViewFields when the user has none. It then calls
 * getAllFields, which appends the other report fields and the custom log-type fields as choices.
 * Titles come from the locale's resource bundle, keyed by the upper-cased field name.
 */
package com.calvodex.itsf.common.alert.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.alert.adapter.AlertAdapter;
import com.calvodex.itsf.common.alert.data.provider.AlertInformationDataRetriever;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertFieldHandler {
	private static final Logger LOGGER = Logger.getLogger(AlertFieldHandler.class.getName());

	/**
	 * Deletes every mapping row for the user, then inserts one row per posted entry. Returns false
	 * on any exception, which is logged at INFO level. An empty list leaves the user with no rows,
	 * so getViewFields will then return the defaults.
	 */
	public static boolean saveViewFields(Long userId,JSONArray fieldsList,Locale locale) {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("ITSAlertViewFieldsVsUserMapping");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("ITSAlertViewFieldsVsUserMapping", "USER_ID"), userId,QueryConstants.EQUAL));
			DBHandler.getPersistenceObject().delete(deleteQuery);

			DataObject addFieldObj = DBHandler.getPersistenceObject().constructDataObject();
			// Loaded once, before the loop, so the NF_NAME and HOSTNAME lookups below can read
			// from it.
			DataObject adsFieldsObj = getADSFieldsDataObj();

			for (int i = 0; i < fieldsList.length(); i++) {
				JSONObject fieldObj = fieldsList.getJSONObject(i);
				Long fieldId = fieldObj.getLong("id");
				String fieldName = fieldObj.getString("field").toUpperCase();
				// For these two names the posted id is replaced by the ADSFields FIELD_ID, found
				// by the lower-cased name. For example, "hostname" becomes "HOSTNAME" and is then
				// looked up as "hostname". Entries built by getDefaultViewFields carry a CONFIG_ID
				// as their id, not a FIELD_ID.
				if(fieldName.equalsIgnoreCase("NF_NAME") || fieldName.equalsIgnoreCase("HOSTNAME")) {
			         Object fieldIdObj = adsFieldsObj.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName.toLowerCase(),
			                        QueryConstants.EQUAL)).get("FIELD_ID");
			        fieldId = (Long)fieldIdObj;
			    }
				
				Row row = new Row("ITSAlertViewFieldsVsUserMapping");
				row.set("VIEW_FIELD_ID", fieldId);
				row.set("USER_ID", userId);
				// Order is 1-based: the first posted entry gets FIELD_ORDER 1.
				row.set("FIELD_ORDER", i + 1);
				addFieldObj.addRow(row);
			}
			// One update writes all the new rows together.
			DBHandler.getPersistenceObject().update(addFieldObj);
			return Boolean.TRUE;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "unable to save view fields : ", e);
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Returns SELECTED_FIELDS and AVAILABLE_FIELDS. It throws status 1001000 if the locale bundle
	 * cannot be loaded, and status 65535 on a JSON error.
	 */
	public static JSONObject getViewFields(Long userId,Locale locale) throws DataAccessException, BaseStatusCode {
		ADSResourceBundle adsResourceBundle;
		try {
			adsResourceBundle = I18N.getInstance().getBundle(locale);
		} catch (Exception e) {
			throw  BaseStatusCode.getBaseStatusCode(1001000);
		}
		JSONObject resultObj = new JSONObject();
		JSONArray allFields = new JSONArray();
		try {
			DataObject adsFieldsObj = getADSFieldsDataObj();
			// The DataObject holds mapping rows for every user. This filter keeps only the
			// ADSFields rows joined to this user's mapping rows. They come back in FIELD_ORDER
			// order because of the sort in getADSFieldsDataObj.
			Criteria criteria = new Criteria(Column.getColumn("ITSAlertViewFieldsVsUserMapping", "USER_ID"),userId, QueryConstants.EQUAL);
			Iterator selIt = adsFieldsObj.getRows("ADSFields", criteria);
			JSONArray selectedFields = new JSONArray();
			ArrayList<String> selectedFieldsList = new ArrayList<>();
			while (selIt.hasNext()) {
				JSONObject tempObj = new JSONObject();
				Row row = (Row) selIt.next();
				String key = row.get("NAME").toString().toUpperCase();
				tempObj.put("id", row.get("FIELD_ID"));
				tempObj.put("title",adsResourceBundle.getString(key.toUpperCase()));
				tempObj.put("field", key);
				tempObj.put("selected", true);
				selectedFields.put(tempObj);
				// The same object goes into both arrays, so AVAILABLE_FIELDS begins with the
				// selected fields in their saved order.
				allFields.put(tempObj);
				// These names are collected so that getAllFields can skip fields that are already
				// listed.
				selectedFieldsList.add(row.get("NAME").toString().toUpperCase());
			}
			
			// The defaults are always queried, but they are used only when the user has no saved
			// selection.
			JSONArray defaultFields = getDefaultViewFields(locale);
			if(selectedFields.length() < 1) {
				for(int i=0;i<defaultFields.length();i++) {
					JSONObject temp = defaultFields.getJSONObject(i);
					selectedFields.put(temp); 
					allFields.put(temp);
					selectedFieldsList.add(temp.getString("field"));
				}
			}
			resultObj.put("SELECTED_FIELDS", selectedFields);
			
			// Appends to allFields in place; nothing is returned.
			getAllFields(allFields,selectedFieldsList,adsFieldsObj,locale);
			resultObj.put("AVAILABLE_FIELDS", allFields);
			return resultObj;
		} catch (JSONException e) {
			LOGGER.log(Level.INFO, "Exception while getting view fields ", e);
			throw  BaseStatusCode.getBaseStatusCode(65535,"itsf.alert.error_while_getting_report_fields");
		}
		
	}
	
	/**
	 * Appends to allFields every ADSFields row whose name is not in the ignore list and not in
	 * selectedFields. It then appends every custom log-type field. A null selectedFields means
	 * nothing is skipped.
	 */
	public static void getAllFields(JSONArray allFields,ArrayList<String> selectedFields,DataObject adsFieldsObj,Locale locale) throws DataAccessException, BaseStatusCode {
		String defaultIgnoreFields[] = new String[] {"message","time","msgfield","rawlog_ns","iename_formatted"};
		// Joins the fixed names with the names returned by AlertInformationDataRetriever into a
		// single NOT_IN filter.
		String ignoreFields[] = (String[]) ArrayUtils.addAll(defaultIgnoreFields, AlertInformationDataRetriever.getAlertIgnoredFields());
		ADSResourceBundle adsResourceBundle;
		try {
			adsResourceBundle = I18N.getInstance().getBundle(locale);
		} catch (Exception e) {
			throw  BaseStatusCode.getBaseStatusCode(1001000);
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSFields", "NAME"),
                ignoreFields, QueryConstants.NOT_IN);
		Iterator allFieldsIt = adsFieldsObj.getRows("ADSFields", criteria);
		try {
			while (allFieldsIt.hasNext()) {
				Row row = (Row) allFieldsIt.next();
				String key = row.get("NAME").toString().toUpperCase();
				// Names are compared in upper case. For example, if "HOSTNAME" is selected, the
				// ADSFields row "hostname" turns into "HOSTNAME" here and is skipped.
				if(selectedFields != null && selectedFields.contains(key)) {
				    continue;
				}
				String title = adsResourceBundle.getString(key);
				JSONObject tempObj = new JSONObject();
				tempObj.put("id", row.get("FIELD_ID"));
				tempObj.put("title", title);
				tempObj.put("field", key);
				allFields.put(tempObj);
			}
			// Custom fields are added without the ignore-list and selection checks used above, and
			// their names are not upper-cased.
			List<Field> fields = LogtypeFieldUtil.getCustomFields();
            fields.forEach(field -> {
                try {
                    JSONObject fieldObj = new JSONObject();
                    fieldObj.put("id", field.getFieldId());
                    fieldObj.put("title", field.getDisplayName());
                    fieldObj.put("field", field.getName());
                    allFields.put(fieldObj);
                } catch (JSONException e) {
                    LOGGER.log(Level.SEVERE, "Exception while getting custom fields : ", e);
                }
            });
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting all fields from adsfields ", e);
			throw  BaseStatusCode.getBaseStatusCode(65535,"itsf.alert.error_while_getting_report_fields");
		}
	}
	
	/**
	 * Reads the default alert columns: ADSUIColumnConfigurations rows for the ALERTS_DATA table
	 * with WEIGHT 1. Each entry is marked selected and uses CONFIG_ID as its id. No sort column is
	 * set, so the order is whatever the query returns.
	 */
	public static JSONArray getDefaultViewFields(Locale locale) throws DataAccessException, BaseStatusCode {
	    ADSResourceBundle adsResourceBundle;
        try {
            adsResourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            throw  BaseStatusCode.getBaseStatusCode(1001000);
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
        selectQuery.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations", "*"));
        selectQuery.addJoin(new Join(Table.getTable("ADSUIColumnConfigurations"), Table.getTable("ADSUITableDetails"), new String[]{"TABLEID"}, new String[]{"TABLEID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"),"ALERTS_DATA", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "WEIGHT"), 1L, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        Iterator it  = DBHandler.getPersistenceObject().get(selectQuery).getRows("ADSUIColumnConfigurations");
        JSONArray resultArr = new JSONArray();
        try {
            while(it.hasNext()) {
                Row row = (Row)it.next();
                String key = row.get("COLUMNNAME").toString().toUpperCase();
                JSONObject tempObj = new JSONObject();
                tempObj.put("id", row.get("CONFIG_ID"));
                // The title is looked up with the upper-cased column name as the bundle key.
                tempObj.put("title", adsResourceBundle.getString(key));
                tempObj.put("field", key);
                tempObj.put("selected", true);
                resultArr.put(tempObj);
            }
            
            return resultArr;
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting default fields ", e);
            throw  BaseStatusCode.getBaseStatusCode(65535,"itsf.alert.error_while_getting_report_fields");
        }
	}
	
	/**
	 * Builds one DataObject that the other methods filter in memory. It starts from ADSFields and
	 * left-joins the user mapping table and the report tables. Its rows include mapping rows for
	 * all users, not just one.
	 */
	public static DataObject getADSFieldsDataObj() throws DataAccessException {
		// After the left join, FIELD_ID here is non-null only for ADSFields rows that are linked
		// to a report.
		Criteria fieldIdCriteria = new Criteria(Column.getColumn("FwReportsVsADSFields", "FIELD_ID"), null, QueryConstants.NOT_EQUAL);
		// nf_name is kept even when it is not linked to any report.
		Criteria includeAlertCriteria = new Criteria(Column.getColumn("ADSFields", "NAME"), "nf_name", QueryConstants.EQUAL);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ITSAlertViewFieldsVsUserMapping", "*"));
		selectQuery.addJoin(new Join(Table.getTable("ADSFields"),Table.getTable("ITSAlertViewFieldsVsUserMapping"), new String[] {"FIELD_ID" }, new String[] { "VIEW_FIELD_ID" },Join.LEFT_JOIN));
		selectQuery.addJoin(new Join(Table.getTable("ADSFields"), Table.getTable("FwReportsVsADSFields"), new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" },Join.LEFT_JOIN));
		selectQuery.addJoin(new Join(Table.getTable("FwReportsVsADSFields"), Table.getTable("FwReports"), new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" },Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("FwReports"), Table.getTable("FwReportsGroups"), new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" },Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("FwReportsGroups"), Table.getTable("FwReportsCategories"), new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" },Join.LEFT_JOIN));
       
		// Sorting on FIELD_ORDER first, then NAME, gives getViewFields the saved order.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ITSAlertViewFieldsVsUserMapping", "FIELD_ORDER"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSFields", "NAME"), true));
		selectQuery.setCriteria(fieldIdCriteria.or(includeAlertCriteria));
		AlertAdapter alertAdapter = AlertProfileDataRetriever.getAlertAdapter();
        // The alert adapter may add its own conditions to the query before it runs.
        alertAdapter.addCustomCriteria(selectQuery);
		DataObject adsFieldsDataObj = DBHandler.getPersistenceObject().get(selectQuery);
		return adsFieldsDataObj;
	}
}
