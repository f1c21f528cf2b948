/*
 * Builds filter choices for the alert table. getProfileFilterOptions reads the notification
 * profiles visible to the current user and returns them as two groups, alert profiles and
 * correlation profiles, each with title-sorted options. getAlertFields turns the request's
 * sub-filters into filter fields; their options are the sub-filter's child rows in
 * ADSUITableFilters, or those profile groups when it has none. getFilterOptionFromDB reads the
 * children of a named filter from the database, and getAlertToolData uses it to return the
 * severity and status lists.
 */
package com.calvodex.ela.server.common.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.filter.ADSUITableFilterDataProviderOptions;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertFilterOptions extends ADSUITableFilterDataProviderOptions{

	private static final Logger LOGGER = Logger.getLogger(AlertFilterOptions.class.getName());
	/**
	 * Bundle keys that serve as both the value and the title lookup of the two profile groups.
	 */
	private static final String ALERT_PROFILES = "alert.group.alertprofiles";
	private static final String CORRELATION_PROFILES = "alert.group.correlationalertprofiles";

	/**
	 * Needs RESOURCE_BUNDLE in requestObj for the group titles and for resolve-needed profile
	 * names. The result always holds two groups, alert profiles then correlation profiles, even
	 * when either group has no options.
	 */
	public static JSONArray getProfileFilterOptions(JSONObject requestObj) throws JSONException, DataAccessException, BaseStatusCode
	{
		ADSResourceBundle resourceBundle = (ADSResourceBundle) requestObj.opt("RESOURCE_BUNDLE");

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationType"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFNAME"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationType", "ISRESOLVENEEDED"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationType", "TYPE"));
		selectQuery.addJoin(new Join("NotificationType", "UserToNotificationType", new String[]{"NOTIFID"},new String[]{"NOTIFID"},2));
		// The profile type filter starts from the three listed type codes; type -1004 is also
		// excluded unless NotificationManager reports integration with integrated solutions.
		Criteria crit = new Criteria(Column.getColumn("NotificationType","TYPE"),new long[] { -1001L, -1003L, -1005L},9);
		if(!NotificationManager.isIntegratedWithIntegratedSolutions) {
			crit = crit.and(new Criteria(Column.getColumn("NotificationType","TYPE"),-1004,QueryConstants.NOT_EQUAL));
		}
		Long userId = UserHandler.getUserId();
		// Users without access to all alerts see only the profiles mapped to them through the
		// UserToNotificationType join.
		if(!AlertUtil.hasAllAlertsViewAccess(userId))
		{
			crit = crit.and(new Criteria(Column.getColumn("UserToNotificationType","USER_ID"), userId, QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(crit);

		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		// Both groups are split in memory from the single fetched DataObject. Rows of type -1002
		// that also match a criterion on NOTIFID against CorrelationUtil.getOmitedAlertProfiles()
		// form the correlation group, and rows of every other type form the alert group.
		Criteria correlationCriteria = new Criteria(Column.getColumn("NotificationType","TYPE"),-1002L,QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("NotificationType","NOTIFID"),CorrelationUtil.getOmitedAlertProfiles(),9));
		Criteria nonCorrelationCriteria = new Criteria(Column.getColumn("NotificationType","TYPE"),-1002L,QueryConstants.NOT_EQUAL);
		Iterator alertBased = dataObject.getRows("NotificationType",nonCorrelationCriteria);
		Iterator correlationBased = dataObject.getRows("NotificationType",correlationCriteria);
		JSONArray resultArray = new JSONArray();
		addProfileDataToResultArr(alertBased,resultArray,ALERT_PROFILES,resourceBundle);
		addProfileDataToResultArr(correlationBased,resultArray,CORRELATION_PROFILES,resourceBundle);
		return resultArray;
	}

	private static void addProfileDataToResultArr(Iterator profileRows,JSONArray resultArray,String key,ADSResourceBundle resourceBundle)
	{
		JSONObject profileData = new JSONObject();
		profileData.put("value",key);
		profileData.put("title",resourceBundle.getString(key));
		profileData.put("options",getSortedProfileArray(profileRows,resourceBundle));
		resultArray.put(profileData);
	}

	/**
	 * Turns each row into a value/title option and sorts by title ignoring case, with empty titles
	 * pushed to the end; titles ["b", "", "A"] come out as A, b, then the empty one. A null
	 * iterator yields an empty array.
	 */
	private static JSONArray getSortedProfileArray(Iterator alertProfileRows,ADSResourceBundle resourceBundle)
	{
		List<JSONObject> profileValues = new ArrayList<>();
		if(alertProfileRows != null)
		{
			while (alertProfileRows.hasNext()){
				Row alertProfileRow= (Row) alertProfileRows.next();
				String alertProfileName = (String) alertProfileRow.get("NOTIFNAME");
				Boolean isResolveNeeded =  (Boolean) alertProfileRow.get("ISRESOLVENEEDED");
				// NOTIFNAME is used as a bundle key only for profiles whose ISRESOLVENEEDED is
				// true; a null flag counts as false.
				if(isResolveNeeded!=null && isResolveNeeded)
				{
					alertProfileName = resourceBundle.getString(alertProfileName);
				}
				JSONObject profileObject = new JSONObject();
				profileObject.put("value",alertProfileRow.get("NOTIFID"));
				profileObject.put("title",alertProfileName);
				profileObject.put("DISPLAY",Boolean.TRUE);
				profileValues.add(profileObject);
				// The list is sorted again after each row, so it is in title order whenever the
				// loop ends.
				profileValues.sort((first, second) -> {
					String firstName = first.optString("title");
					String secondName = second.optString("title");
					if(firstName.isEmpty()){
						return Integer.MAX_VALUE;
					}
					if(secondName.isEmpty()){
						return Integer.MIN_VALUE;
					}
					return firstName.compareToIgnoreCase(secondName);
				});
			}
		}
		return new JSONArray(profileValues);
	}

	/**
	 * Needs DATA_OBJECT, SUB_FILTERS and RESOURCE_BUNDLE in requestObj; without SUB_FILTERS,
	 * subFields is null and the first length call throws. Each sub-filter becomes one field whose
	 * value and id are its value string.
	 */
	public static JSONArray getAlertFields(JSONObject requestObj) throws DataAccessException, BaseStatusCode {
		DataObject filterDo = (DataObject) requestObj.opt("DATA_OBJECT");
		JSONArray subFields = requestObj.optJSONArray("SUB_FILTERS");
		ADSResourceBundle resourceBundle = (ADSResourceBundle) requestObj.opt("RESOURCE_BUNDLE");
		String[] fieldsArr=new String[subFields.length()];
		for(int i=0;i<subFields.length();i++)
		{
			fieldsArr[i] = subFields.optJSONObject(i).optString("value");
		}
		JSONArray resultArr=new JSONArray();
		for(int i=0;i<subFields.length();i++)
		{
			JSONObject singleField = subFields.optJSONObject(i);
			JSONObject resultObj= new JSONObject();
			String serverValue=fieldsArr[i];
			resultObj.put("value",serverValue);
			resultObj.put("id",serverValue);
			resultObj.put("DISPLAY",Boolean.TRUE);
			resultObj.put("title",singleField.optString("title"));
			resultObj.put("type",103);
			resultObj.put("runTimeType",103);
			JSONArray innerJsonArr=new JSONArray();
			// The options are the rows in the supplied DataObject whose PARENT_ID equals this
			// sub-filter's TABLE_FILTER_ID, titled through the resource bundle.
			Iterator innerIt=filterDo.getRows("ADSUITableFilters",new Criteria(Column.getColumn("ADSUITableFilters","PARENT_ID"),singleField.opt("TABLE_FILTER_ID"), QueryConstants.EQUAL));
			if(innerIt!=null && innerIt.hasNext()) {
				while(innerIt.hasNext())
				{
					Row innerItRow = (Row)innerIt.next();
					JSONObject innerJsonObj = new JSONObject();
					innerJsonObj.put("value",innerItRow.get("FILTER_NAME"));
					innerJsonObj.put("title",resourceBundle.getString((String)innerItRow.get("DISPLAY_NAME")));
					innerJsonObj.put("id",innerItRow.get("FILTER_NAME"));
					innerJsonArr.put(innerJsonObj);
				}
			}
			else
			{
				// A sub-filter with no child rows is shown with the accordion dropdown component
				// and is offered the two profile groups as options.
				resultObj.put("COMPONENT","alert/common/common-accordion-dropdown");
				innerJsonArr=getProfileFilterOptions(requestObj);
			}
			resultObj.put("valueOptions",innerJsonArr);
			resultArr.put(resultObj);
		}
		// This empties the SUB_FILTERS array held by requestObj itself, so a second call with the
		// same request returns an empty array.
		subFields.clear();
		return resultArr;
	}

	/**
	 * Delegates to the shared alert field listing. It passes value and id as server keys, title as
	 * the client key, DISPLAY true as extra field data, and the text fields from ElasticUtils.
	 */
	public static JSONArray getIndexFields(JSONObject requestObj) throws Exception
	{
		List<String> serverValue = Arrays.asList("value","id");
		List<String> clientValue = Collections.singletonList("title");

		JSONObject additionalFieldData = new JSONObject();
		additionalFieldData.put("DISPLAY", Boolean.TRUE);
		return com.calvodex.itsf.common.alert.util.AlertUtil.getAllAlertFields(requestObj, serverValue, clientValue,"type","runTimeType",additionalFieldData,null, ElasticUtils.getTextFields(),Boolean.TRUE,"valueOptions");
	}

	/**
	 * Runs two queries. The first reads the filter row selected by a criterion on FILTER_NAME with
	 * key and takes its TABLE_FILTER_ID; the second fetches the rows whose PARENT_ID is that id.
	 * Each child becomes an unselected option carrying key, the raw DISPLAY_NAME as title, and
	 * DISPLAY.
	 */
	public static JSONArray getFilterOptionFromDB(String key) throws JSONException, DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableFilters"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableFilters", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableFilters", "FILTER_NAME"), key, 0));

		Long filterId = Long.parseLong(PersistenceDBUtil.getPersistence().get(selectQuery).getFirstRow("ADSUITableFilters").get("TABLE_FILTER_ID").toString());
		SelectQuery filterQuery = new SelectQueryImpl(Table.getTable("ADSUITableFilters"));
		filterQuery.addSelectColumn(Column.getColumn("ADSUITableFilters", "*"));
		filterQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableFilters", "PARENT_ID"), filterId, 0));


		JSONArray resultArr = new JSONArray();

		DataObject doo = PersistenceDBUtil.getPersistence().get(filterQuery);

		Iterator dooIt = doo.getRows("ADSUITableFilters");

		while (dooIt.hasNext()){
			Row row = (Row) dooIt.next();
			JSONObject job = new JSONObject();
			job.put("key", row.get("FILTER_NAME"));
			job.put("title", row.get("DISPLAY_NAME"));
			// name is DISPLAY_NAME translated for the server locale, not the requesting user's
			// locale.
			job.put("name", ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), row.get("DISPLAY_NAME").toString()));
			job.put("selected", false);
			job.put("display", row.get("DISPLAY"));

			resultArr.put(job);
		}

		return resultArr;
	}

	/**
	 * Sets the response to the options of the ALERTSEVERITY and STATE filters, placed under
	 * SEVERITY and STATUS.
	 */
	public static void getAlertToolData(boolean isAdmin, Long userId, ResponseBuilder responseBuilder) throws DataAccessException, JSONException {
		JSONObject req = new JSONObject();

		req.put("userId", userId);
		req.put("isAdmin", isAdmin);


		JSONArray severityList = getFilterOptionFromDB("ALERTSEVERITY");
		JSONArray statusList = getFilterOptionFromDB("STATE");


		JSONObject response = new JSONObject();
		response.put("SEVERITY", severityList);
		response.put("STATUS", statusList);


		responseBuilder.setResponse(response);
	}
}
