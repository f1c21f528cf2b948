/*
 * Reads and saves which alert profiles forward alerts to the configured incident tool.
 * getConfiguration reports the chosen tool, a shortened server name and the connection state;
 * getProfileDetails combines getAllProfiles with the current mapping from
 * getNotifIncidentMappingData; saveProfileDetails replaces that mapping and then refreshes tool
 * settings and notifiers. A tool name is resolved to its configuration ID through the shared join
 * from getSelectQuery. The public int methods return 0 on success and 7426 after an exception, and
 * getConfiguration returns 7427 when no tool is configured.
 */
package com.calvodex.ela.server.common.alerts.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.IncidentToolConstants;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentDataProvider {
	private static final Logger LOGGER = Logger.getLogger(IncidentDataProvider.class.getName());

	public static int getConfiguration(ResponseBuilder responseBuilder) {
		JSONObject returnObject = new JSONObject();
		SelectQuery query = getSelectQuery();
		// No criteria, so every tool joined to a configuration is fetched and only the first rows
		// are used below.
		query.setCriteria(null);
		try {
			DataObject obj = PersistenceDBUtil.getPersistence().get(query);

			// Both joined tables must be present; otherwise the result is 7427 and the response
			// builder is left untouched.
			if (obj == null || obj.isEmpty() || !obj.containsTable("ADSIncidentManagementCenter") || !obj.containsTable("ADSIncidentToolConfiguration")) {
				return 7427;
			} else {
				try {
					Iterator itr = obj.getRows("ADSIncidentToolConfiguration");
					Row toolRow = obj.getFirstRow("ADSIncidentManagementCenter");

					// Only the first configuration row is read; if there is none, an empty object
					// is still set as the response and 0 is returned.
					if (itr.hasNext()) {
						Row r = (Row) itr.next();
						String serverName = (String) r.get("SERVER_NAME");
						// find takes the shortest text before the first dot, provided "com"
						// follows later: "helpdesk.example.com" becomes "helpdesk", while
						// "host.local" has no match and stays unchanged. A null SERVER_NAME throws
						// here and ends in 7426.
						String regex = "(.*?)\\..*?\\.?com"; 
						Pattern pattern = Pattern.compile(regex);
						java.util.regex.Matcher matcher = pattern.matcher(serverName);
						if (matcher.find()) {
							serverName = matcher.group(1);
						}

						returnObject.put("INCIDENT_SELECTED", (String) toolRow.get("TOOL_NAME"));
						returnObject.put("SELECTED_SERVER", (String) serverName);

						// Unboxing a null CONNECTION_STATUS throws, which is caught and returns
						// 7426.
						if ((Boolean) r.get("CONNECTION_STATUS")) {
							returnObject.put("SERVER_STATUS", ProductBundle.getInstance().getString("SuccCount"));
						} else {
							returnObject.put("SERVER_STATUS", ProductBundle.getInstance().getString("ConnectionFailure"));
						}

						returnObject.put("SELECTED_LABEL", (String) toolRow.get("TOOL_DISPLAY_KEY"));
					}

					responseBuilder.setResponse(returnObject);
				} catch (Exception e) {
					e.printStackTrace();
					return 7426;
				}

				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 7426;
		}
	}

	/**
	 * Resolves the requested tool to its configuration ID, lists every selectable profile and
	 * marks which ones are already mapped. Reading the mapping may fail on its own; the error is
	 * printed and the profile list is still returned with an empty selection.
	 */
	public static int getProfileDetails(JSONObject reqJsonObject, ResponseBuilder responseBuilder) {
		try {
			JSONObject response = new JSONObject();
			String selectedTool = reqJsonObject.optString("INCIDENT_TOOL", null);

			Long toolID = getProductIDForTool(selectedTool);

			JSONArray resultArray = getAllProfiles();
			JSONArray selectedArray = new JSONArray();

			try {
				// The mapping comes from a cache whose key does not include toolID, so once it is
				// filled, later calls get the same rows whatever tool is passed.
				DataObject doo = getNotifIncidentMappingData(toolID);
				Iterator it = doo.getRows("IncidentToProfileMapping");
				Row r = null;
				while (it.hasNext()) {
					r = (Row) it.next();
					// A NOTIFY_ALL row stops the scan, but IDs collected from earlier rows stay in
					// SELECTED_PROFILE_LIST as well.
					if ((Boolean) r.get("NOTIFY_ALL")) {
						response.put("NOTIFY_ALL", true);
						break;
					} else {
						selectedArray.put((Long) r.get("NOTIF_ID"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			response.put("PROFILE_LIST", resultArray);
			response.put("SELECTED_PROFILE_LIST", selectedArray);
			responseBuilder.setResponse(response);

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 7426;
		}
	}

	public static JSONArray getAllProfiles() {
		JSONArray resultArray = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationType"));
			query.addSelectColumn(Column.getColumn("NotificationType", "*"));
			// Joins UserToNotificationType on NOTIFID, so only profiles that have a matching row
			// there are listed.
			query.addJoin(new Join(Table.getTable("NotificationType"), Table.getTable("UserToNotificationType"), new String[] { "NOTIFID" }, new String[] { "NOTIFID" }, 2));

			// Comparator 1 tests inequality and 0 equality: profiles whose TYPE is none of -1001,
			// -1002, -1003 or -1005 pass, and -1004 is also excluded unless NotificationManager
			// reports integration.
			Criteria crit1 = new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1001L), 1);
			crit1 = crit1.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1002L), 1));
			crit1 = crit1.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1003L), 1));
			crit1 = crit1.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1005L), 1));

			if (!NotificationManager.isIntegratedWithIntegratedSolutions) {
				crit1 = crit1.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1004L), 1));
			}

			// The OR brings correlation profiles (TYPE -1002) back, but only those whose STATUS is
			// 1.
			Criteria crit2 = new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1002L), 0);
			crit2 = crit2.and(new Criteria(Column.getColumn("NotificationType", "STATUS"), Integer.valueOf(1), 0));
			crit1 = crit1.or(crit2);
			query.setCriteria(crit1);

			DataObject obj = PersistenceDBUtil.getPersistence().get(query);
			if (obj != null && !obj.isEmpty()) {
				Iterator itr = obj.getRows("NotificationType");

				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					JSONObject tempObject = new JSONObject();
					tempObject.put("NOTIF_ID", r.get("NOTIFID"));
					Boolean isResolveNeeded = (Boolean) r.get("ISRESOLVENEEDED");
					String notifName = (String) r.get("NOTIFNAME");
					// Only names flagged ISRESOLVENEEDED are looked up in the product bundle under
					// the server locale; the others are shown as stored.
					if ((isResolveNeeded != null) && (isResolveNeeded.booleanValue())) {
						notifName = ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), notifName);
					}

					tempObject.put("NOTIF_NAME", notifName);
					// A null CRITICALITY throws before getSeverityIcon is called; the catch below
					// then returns the entries built so far.
					tempObject.put("SEVERITY_ICON", getSeverityIcon(r.get("CRITICALITY").toString()));
					resultArray.put(tempObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultArray;
	}

	/**
	 * Replaces the tool's whole profile mapping: existing rows are marked deleted in the same
	 * DataObject that receives the new ones, so a single update applies both.
	 */
	public static int saveProfileDetails(JSONObject reqJsonObject, ResponseBuilder responseBuilder) {
		try {
			AlertUtil.clearCache(); 			
			String selectedTool = reqJsonObject.optString("INCIDENT_TOOL", null);
			
			Long productID = getProductIDForTool(selectedTool);

			
			DataObject doo = PersistenceDBUtil.getPersistence().get("IncidentToProfileMapping", new Criteria(Column.getColumn("IncidentToProfileMapping", "CONFIG_ID"), productID, 0));
			doo.deleteRows("IncidentToProfileMapping", (Criteria) null); 
			Row row = null;

			// Only the presence of the key matters, so {"NOTIFY_ALL": false} still takes this
			// branch and stores one row with the default threat profile and NOTIFY_ALL true.
			if (reqJsonObject.has("NOTIFY_ALL")) {
				row = new Row("IncidentToProfileMapping");
				row.set("CONFIG_ID", productID);

				Long defaultThreatID = AlertUtil.getDefaultThreatNotifID();

				row.set("NOTIF_ID", defaultThreatID);
				row.set("NOTIFY_ALL", true);
				doo.addRow(row);

			} else {
				// Without NOTIFY_ALL, LIST is required and getJSONArray throws if it is absent,
				// giving 7426; e.g. LIST [12, 15] adds two rows for this configuration ID.
				JSONArray json = reqJsonObject.getJSONArray("LIST");

				for (int i = 0; i < json.length(); i++) {
					row = new Row("IncidentToProfileMapping");
					row.set("CONFIG_ID", productID);
					row.set("NOTIF_ID", json.getLong(i));
					doo.addRow(row);
				}
			}

			PersistenceDBUtil.getPersistence().update(doo);

			// The tool settings and notifiers are refreshed only after the update is stored, so
			// they load the new mapping.
			IncidentToolConstants.getInstance().refreshToolSettings();
			NotificationManager.getInstance().refreshAllNotifiers();

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 7426;
		}
	}

	private static String getSeverityIcon(String severity) {
		if (severity != null) {
			// e.g. CRITICALITY "3" gives the CSS class "fw-icn-circle-3".
			return "fw-icn-circle-" + severity;
		}

		return null;
	}

	/**
	 * Joins each tool to its configuration through ADSIncidentToolVsConfig, using TOOL_ID and then
	 * CONFIG_ID; callers set their own criteria on the result.
	 */
	private static SelectQuery getSelectQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
		query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[] { "TOOL_ID" }, new String[] { "TOOL_ID" }, 2));
		query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 2));

		return query;
	}

	/**
	 * Returns the CONFIG_ID of the first configuration row for the tool named selectedTool, or
	 * null when the tool or its configuration is not found.
	 */
	private static Long getProductIDForTool(String selectedTool) throws Exception {
		Long productID = null;
		SelectQuery toolQuery = getSelectQuery();
		toolQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), selectedTool, 0));
		DataObject toolObject = PersistenceDBUtil.getPersistence().get(toolQuery);

		if ((toolObject == null) || (toolObject.isEmpty()) || (!toolObject.containsTable("ADSIncidentToolConfiguration"))) {
			productID = null;
		} else {
			productID = (Long) toolObject.getFirstValue("ADSIncidentToolConfiguration", "CONFIG_ID");
		}

		return productID;
	}

	/**
	 * Loads the tool's mapping rows on a cache miss or an empty cached object and caches them
	 * under one fixed key; a null toolID loads the mappings of every tool. On a failed read the
	 * error is logged and the cached value, which may be null, is returned.
	 */
	public static DataObject getNotifIncidentMappingData(Long toolID) {
		DataObject notifIncidentMappingDO = (DataObject) IncidentManagementUtil.getFromCache("NOTIF_INCIDENT_MAPPING_DATA");
		try {
			if (notifIncidentMappingDO == null || notifIncidentMappingDO.isEmpty()) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("IncidentToProfileMapping"));
				query.addSelectColumn(Column.getColumn("IncidentToProfileMapping", "*"));

				if (toolID != null) {
					query.setCriteria(new Criteria(Column.getColumn("IncidentToProfileMapping", "CONFIG_ID"), toolID, 0));
				}
				
				notifIncidentMappingDO = PersistenceDBUtil.getPersistence().get(query); 
				
				IncidentManagementUtil.saveInCache("NOTIF_INCIDENT_MAPPING_DATA", notifIncidentMappingDO);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching IncidentToProfileMapping data in IncidentDataProvider.getNotifIncidentMappingData method :", e);
		}
		return notifIncidentMappingDO;

	}
}
