/*
 * Stores and reads each user's chosen alert table columns in the UserBasedAlertFields table.
 * saveViewFields replaces a user's rows wholesale. getViewFields merges the saved rows, or the
 * product defaults when none exist, with the fixed columns, the leftover default alert columns and
 * every other alert field into one JSON result. Titles are resolved through the current user's
 * resource bundle via getI18NJString, falling back to the raw key.
 */
package com.calvodex.ela.server.common.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.itsf.common.alert.util.AlertUtil;
import com.zoho.za.ela.alerts.AlertUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertFieldHandler 
{
    private static final Logger LOGGER = Logger.getLogger( AlertFieldHandler.class.getName());

    /**
     * All rows for userId are deleted before the new ones are built, so the saved list becomes
     * exactly fieldsList. An empty array leaves the user with no rows, and getViewFields then
     * answers with the defaults. Returns false if any step throws.
     */
    public static boolean saveViewFields(Long userId,JSONArray fieldsList, Locale locale)
    {
    	try
    	{
    		DeleteQuery deleteQuery = new DeleteQueryImpl("UserBasedAlertFields");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("UserBasedAlertFields", "USER_ID"), userId, QueryConstants.EQUAL));
            PersistenceDBUtil.getPersistence().delete(deleteQuery);
            
    		DataObject addFieldObj = PersistenceDBUtil.getPersistence().constructDataObject();
            for (int i = 0; i < fieldsList.length(); i++) 
            {
                JSONObject fieldObj = fieldsList.getJSONObject(i);

                String key = fieldObj.optString("id", null);
                Row row = new Row("UserBasedAlertFields");
                row.set("USER_ID", userId);
                row.set("FIELD_NAME", key);
                row.set("DISPLAY_NAME",fieldObj.optString("field",null));
                // ORDER is the 1-based array position: entries [a, b, c] are stored with ORDER 1,
                // 2 and 3, which getViewFields sorts on to restore the order.
                row.set("ORDER",i+1);
                addFieldObj.addRow(row);
            }
            PersistenceDBUtil.getPersistence().update(addFieldObj);
            return true;
         }
         catch (Exception e) 
         {
       	  	e.printStackTrace();

         }
    	return false;
    }
	/**
	 * The userId argument selects the saved rows, but the resource bundle comes from
	 * UserHandler.getUserId(), the current user. If anything inside the main try throws, the
	 * result is returned holding only the keys put so far.
	 */
	public static JSONObject getViewFields(Long userId,String tableName) throws BaseStatusCode
	{

		JSONObject result=new JSONObject();
		
		JSONArray customField=new JSONArray();
		JSONArray selectedField=new JSONArray();
		
		ArrayList<String> selectedList = new ArrayList<>();
		ArrayList<String> fixedList=new ArrayList<>();

		// Candidate unselected columns: each key met as a fixed, saved or default column is
		// removed, and whatever remains is appended to customFields with selected false.
		List<String> defaultAlertColumn = new ArrayList<String>(Arrays.asList("NF_NAME", "STATE", "EXECUTION_ID"));
		
		ADSResourceBundle resourceBundle;
		try 
		{
			resourceBundle = I18N.getInstance().getBundle(UserHandler.getUserId());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while getting Resource bundle",e);
			throw BaseStatusCode.getBaseStatusCode(1003);
		}

		try 
		{
			Map<String , String> customADSFieldsNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserBasedAlertFields"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("UserBasedAlertFields", "USER_ID"), userId,QueryConstants.EQUAL));
			selectQuery.addSortColumn(new SortColumn("UserBasedAlertFields", "ORDER", true));
			DataObject dataObject=PersistenceDBUtil.getPersistence().get(selectQuery);

			Iterator it=dataObject.getRows("UserBasedAlertFields");

			// Fixed columns contribute only their keys, which go to disabledFields, and are struck
			// from the candidate list.
			Iterator fixedIt=AlertUtils.getFixedColumn();
			while(fixedIt.hasNext())
			{
				Row row= (Row) fixedIt.next();
				JSONObject temp=new JSONObject();
				String key=row.get("COLUMNNAME").toString();
				temp.put("id",key);
				temp.put("field",row.get("DISPLAY_KEY").toString());
				temp.put("title",getI18NJString(row.get("DISPLAY_KEY").toString(), resourceBundle));
				temp.put("selected", true);
				temp.put("disabled", true);

				fixedList.add(key);
				defaultAlertColumn.remove(key);
			}
			
			// A user with no saved rows gets the default columns as the selection.
			if(it != null && it.hasNext())
			{
				while (it.hasNext()){
					Row row= (Row) it.next();
					JSONObject temp=new JSONObject();
					String id = row.get("FIELD_NAME").toString();
					temp.put("id",id);
					temp.put("field",row.get("DISPLAY_NAME"));
					
					// Title order of preference: the custom-field display name for this id, then
					// the bundle value for DISPLAY_NAME, then DISPLAY_NAME itself.
					temp.put("title",customADSFieldsNameMap.getOrDefault(id,getI18NJString(row.get("DISPLAY_NAME").toString(), resourceBundle)));

					temp.put("selected",true);

					selectedList.add(id);

					selectedField.put(temp);
					// The same JSONObject goes into both arrays, so each selected entry appears in
					// both selectedFields and customFields.
					customField.put(temp);
					defaultAlertColumn.remove(id);

				}
			}
			else {
				Iterator defaultListIt = AlertUtils.getDefaultColumn();
				while (defaultListIt.hasNext()) {
					Row row= (Row) defaultListIt.next();
                    String key=row.get("COLUMNNAME").toString();

					JSONObject temp=new JSONObject();
					temp.put("id",key);
					temp.put("field",row.get("DISPLAY_KEY").toString());
					temp.put("title",getI18NJString(row.get("DISPLAY_KEY").toString(), resourceBundle));
					temp.put("selected",true);
					selectedField.put(temp);
					selectedList.add(key);
					customField.put(temp);

					defaultAlertColumn.remove(key);

				}
			}
			result.put("disabledFields",new JSONArray(fixedList));
			result.put("selectedFields",selectedField);
			defaultAlertColumn.forEach( field -> {
				JSONObject temp1 = new JSONObject();
				temp1.put("id", field);
				temp1.put("field", field);
				// EXECUTION_ID keeps its id and field, but its title is looked up under the
				// WORKFLOW_STATUS key.
				if(field.equalsIgnoreCase("EXECUTION_ID"))
				{
					field = "WORKFLOW_STATUS";
				}
				temp1.put("title", resourceBundle.getString(field));
				temp1.put("selected", Boolean.FALSE);
				customField.put(temp1);
			});


			JSONObject additionalParam = new JSONObject();

			additionalParam.put("RESOURCE_BUNDLE", resourceBundle);
			List<String> serverValue = Arrays.asList("field","id");
			List<String> clientValue = Collections.singletonList("title");

			JSONObject additionalFieldData = new JSONObject();
			additionalFieldData.put("selected", Boolean.FALSE);

			// MESSAGE joins only the list behind the selectedList::contains predicate and not
			// selectedFields, so getAllAlertFields treats it like an already selected key.
			selectedList.add("MESSAGE");
			JSONArray remainingFields =  AlertUtil.getAllAlertFields(additionalParam,serverValue,clientValue,null,null,additionalFieldData,selectedList::contains,new ArrayList<>(),Boolean.FALSE,null);
			customField.putAll(remainingFields);
			result.put("customFields",customField);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Returns the bundle text for input, or input unchanged when the lookup throws; for example, a
	 * key absent from a standard ResourceBundle raises MissingResourceException and the raw key is
	 * shown.
	 */
	private static String getI18NJString(String input, ResourceBundle bundle)
	{
		String toReturn = input;
		try
		{
			toReturn =  bundle.getString(input);
		}
		catch (Exception exp)
		{
			toReturn = input;
		}
		return toReturn;
	}

}
