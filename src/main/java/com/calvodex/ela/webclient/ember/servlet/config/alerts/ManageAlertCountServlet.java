/*
 * Answers JSON GET requests about alert profiles in one of two modes chosen by OPERATION.
 * GET_COUNT returns the alert count of each listed profile within a start and end time. GET_SORTED
 * returns a paged list of profile names sorted by name, after filtering by search criteria, type,
 * status and the caller's role. doGet parses the "request" parameter, reads the DATE window in
 * both modes and fills one ResponseBuilder. At the end, that builder's locale-resolved output is
 * written back. JSON errors and other failures are turned into separate status codes instead of a
 * response body.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.itsf.common.alert.constant.AlertProfileCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAlertCountServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		// The whole payload arrives as one JSON string in this parameter; when it is absent
		// nothing is parsed and an empty builder is written.
		String request = elarequestHandler.getRequestParameter("request");
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		boolean isAdmin = elarequestHandler.isAdministrator();

		if (request != null) {
			try
			{
				// The payload is parsed twice: the table handler supplies the search criteria and
				// the profileView and alertType strings, and the plain object below supplies the
				// remaining fields.
				EmberTableRequestHandler requestHandler = new EmberTableRequestHandler(new JSONObject(request),elarequestHandler.getLocale());
				JSONObject reqJsonObject = new JSONObject(request);
				Long userId = elarequestHandler.getUserID();

				String operation = reqJsonObject.optString("OPERATION", null);
				// DATE is read before branching, so both operations need startTime and endTime; a
				// missing key raises JSONException and ends in the 7427 status.
				JSONObject date = reqJsonObject.getJSONObject("DATE");
				Long startDate = date.getLong("startTime");
				Long endDate = date.getLong("endTime");
				if (operation.equals("GET_COUNT")) {
					JSONObject profiles = null;
					// ALERT_LIST is a JSON object sent as a string, and its values, not its keys,
					// are the numbers used, so {"a":"12","b":"15"} yields 12 and 15.
					String alertListJSONString = reqJsonObject.optString("ALERT_LIST", null);
					if (alertListJSONString != null) {
						profiles = new JSONObject(alertListJSONString);
					}

					ArrayList<Long> profileList = new ArrayList<Long>();
					Iterator<?> keysItr = profiles.keys();
					while (keysItr.hasNext()) {
						String key = keysItr.next().toString();
						String value = profiles.optString(key, null);
						profileList.add(Long.parseLong(value));
					}

					JSONArray result = new JSONArray();
					// Each id gets one entry holding its count for the window, in the order the
					// JSON object's keys were iterated.
					for (int i = 0; i < profileList.size(); i++) {
						JSONObject obj = new JSONObject();
						obj.put("NOTIFID",  profileList.get(i));
						obj.put("_ALERT_COUNT", AlertUtil.getAlertCount(profileList.get(i), startDate, endDate));
						result.put(obj);
					}
					responseBuilder.setResponse(result);
				} else if (operation.equals("GET_SORTED")) {
					boolean isAsc = reqJsonObject.getBoolean("IS_ASC");
					int limit = reqJsonObject.getInt("LIMIT");
					int startFrom = reqJsonObject.getInt("STARTFROM");
					
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
					sql.addSelectColumn(Column.getColumn("NotificationType","*"));
					Criteria criteria = requestHandler.getSQLSearchCriteria();
					String profileView = requestHandler.getString("profileView");
					String alertProfileType = requestHandler.getString("alertType");
					
					Criteria viewCriteria = null;
					// A type filter is added only when a specific category is asked for; the
					// correlation category and every other category use different comparison codes
					// on TYPE against the same constant.
					if (!alertProfileType.equals(AlertProfileCategory.ALL_PROFILES.getValue())) {
						viewCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"), 
								-1002L, alertProfileType.equals(AlertProfileCategory.CORRELATION_BASED.getValue()) ? 0 : 1); 
					}

					// Any value other than "all" adds a STATUS filter, and "enabled" picks a
					// different comparison code from the rest; it is ANDed onto the type filter
					// when that exists.
					if(!profileView.equalsIgnoreCase("all")){
						if(viewCriteria == null) {
							viewCriteria = new Criteria(Column.getColumn("NotificationType", "STATUS"), 1, profileView.equalsIgnoreCase("enabled") ? 0 : 1);  //No I18N
						} else {
							viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("NotificationType", "STATUS"), 1, profileView.equalsIgnoreCase("enabled") ? 0 : 1));
						}
					}

					//filter alert profiles based on user role
					if( isAdmin ) 
					{                              
						Criteria correlationCriteria  =  new Criteria(Column.getColumn("NotificationType", "TYPE"),new long[]{-1001L, -1003L, -1005L} ,9);
						if(criteria == null) {
							criteria = correlationCriteria;
						} else {
							criteria = criteria.and(correlationCriteria);
						}
						// One more type is filtered out only while the NotificationManager
						// integration flag is false.
						if(!NotificationManager.isIntegratedWithIntegratedSolutions) {
							criteria = criteria.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), -1004, 1));
						}
					} 
					else
					{
						// USER_ID belongs to UserToNotificationType, which is why the join below
						// is added to the query.
						Criteria cri = new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userId, 0); // for non admin users.

						Criteria correlationCriteria  =  new Criteria(Column.getColumn("NotificationType", "TYPE"),new long[]{-1001L, -1003L} ,9);

						if(criteria == null) {
							criteria = cri.and(correlationCriteria);
						} else {
							cri = cri.and(correlationCriteria);
							criteria = criteria.and(cri);
						}
					}
					sql.setCriteria(criteria.and(viewCriteria));
					String ntId[] = {"NOTIFID"};
					sql.addJoin(new Join("NotificationType", "UserToNotificationType", ntId, ntId, 2));
					TreeSet<String> sortedValues = new TreeSet<String>();
					List<JSONObject> resultArray = new ArrayList<>();
					JSONObject notifidNameMap;
					try {
						// Any failure while reading is printed and swallowed, leaving resultArray
						// empty, so the reply is an empty list rather than an error status.
						DataObject dobj = DataAccess.get(sql);
						Iterator itr = dobj.getRows("NotificationType");
						while (itr.hasNext()){
							notifidNameMap = new JSONObject();
							Row r = (Row) itr.next();
							String notifName = (String)r.get("NOTIFNAME");
							// Rows flagged ISRESOLVENEEDED store a bundle key, so the name is
							// resolved through ProductBundle and sorting uses the localized text.
							boolean isResolveNeeded = (Boolean)r.get("ISRESOLVENEEDED");
							if(isResolveNeeded) {
								notifName = ProductBundle.getInstance().getString(notifName);
							}
							sortedValues.add(notifName);
							notifidNameMap.put("NAME", notifName);
							notifidNameMap.put("NOTIFID",  (Long)r.get("NOTIFID"));
							resultArray.add(notifidNameMap);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					JSONArray sortedArray = new JSONArray();
					// Names are compared in lower case; descending order just swaps the operands,
					// and a comparison that throws is printed and treated as equal.
					Collections.sort(resultArray, (o1, o2)-> {
						try {
							String val1 = ((JSONObject)o1).optString("NAME", null).toLowerCase();
							String val2 = ((JSONObject)o2).optString("NAME", null).toLowerCase();

							if(isAsc) {
								return  val1.compareTo(val2);
							}
							return val2.compareTo(val1);
						}
						catch (Exception e) {
							e.printStackTrace();
							return 0;
						}
					});
					int count = 0;
					// STARTFROM counts from 1: startFrom 11 with limit 10 copies indices 10 to 19,
					// stopping early when fewer rows exist.
					for(int i = startFrom-1; i < resultArray.size() && count < limit; i++, count++) {
						JSONObject resultObject = resultArray.get(i);
						sortedArray.put(resultObject);
					}

					responseBuilder.setResponse(sortedArray);
					// The count set here is the number of entries in this page.
					responseBuilder.setTotalCount(Long.parseLong(String.valueOf(sortedArray.length())));
				}
			}
			catch (JSONException e){
				// Missing or mistyped JSON fields map to 7427, while any other exception is
				// printed and mapped to 65535.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} 
			catch (Exception e){
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			}
		}
		// Status messages are resolved in the caller's locale before writing, for success and
		// error alike.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
