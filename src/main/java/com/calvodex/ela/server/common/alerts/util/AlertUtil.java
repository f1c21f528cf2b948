/*
 * Provides static helpers for alert profiles and the alerts they raise. Profile data lives in
 * NotificationType and the tables joined to it, which are read through Persistence queries. Raised
 * alerts are counted or fetched from Elasticsearch indices whose names begin with "alerts_". The
 * helpers also check operator access to profiles and alerts, build mail text and criteria JSON,
 * rewrite predefined profiles after seeding them from an XML file, and apply the smart threshold
 * limit. Shared state is limited to two lazily filled statics (the threshold limit and the
 * geo-location transformer) and one limit read when the class loads. Many methods print or log
 * exceptions and return a fallback such as 0, "-", null or an empty collection instead of
 * throwing.
 */
package com.calvodex.ela.server.common.alerts.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sa.server.nf.CustomAlertProfile;
import com.adventnet.sa.server.nf.NewHTMLTemplate;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.anomalydetection.SmartThreshold.SmartThresholdUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.others.ApplicationMgmtUtils;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.config.ticketingtools.ELAIMTicketDetailsHandler;
import com.calvodex.ela.server.common.data.conversion.transformers.GeoLocationTransformer;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;
import com.calvodex.ela.server.correlation.notification.CorrelationNotificationHandler;
import com.calvodex.ela.server.correlation.util.AlertCriteriaAdapterUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertUtil {

	/**
	 * System property read by getAlertMailFormat; when it is unset the format is "html".
	 */
	private static final String ALERT_MAIL_FORMAT_KEY = "EC_AlertMailFormat";

	/**
	 * Built once when the class loads, so later changes to the server.home property are not seen
	 * here. Both logo paths in getAlertMailLogoPath start from this directory.
	 */
	public static final String IMAGES_PATH = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "event" + File.separator + "images";

	private static final Logger LOGGER = Logger.getLogger(AlertUtil.class.getName());

	/**
	 * -1 marks "not read yet"; getSystemThresHoldLimit replaces it with the configured value on
	 * its first call and then keeps returning that value.
	 */
	private static int systemThresHoldLimit = -1;

	/**
	 * Parsed when the class loads, with "5" as the default. A non-numeric setting makes
	 * Integer.parseInt throw during class initialization. isSmartThresholdProfileLimitReached uses
	 * it as a strict upper bound on the number of smart-threshold profiles.
	 */
	public static int smartThresholdProfileLimit = Integer.parseInt((String) CommonUtil.optSysConfiguration("SMART_THRESHOLD_PROFILE_LIMIT", "5"));

	/**
	 * Left null until getGeoLocTransformer first runs; that one instance is then shared by every
	 * getIPCountryFromLog call.
	 */
	private static GeoLocationTransformer ipTransformer = null;

	/**
	 * Runs two independent queries, one for hosts and one for host groups mapped to the profile,
	 * and joins every collected name with ", ". If one query throws, its stack trace is printed
	 * and the other query still runs. notifID must be a Long at runtime, because both criteria
	 * cast it. Example: hosts "A" and "B" plus group "G" give "A, B, G"; with no rows the result
	 * is "-".
	 */
	public static Object getDeviceList(Object notifID) {
		List<String> resultList = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HostNotification"));
		sql.addJoin(new Join("HostNotification", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 1));
		sql.addSelectColumn(Column.getColumn("HostNotification", "*"));
		sql.addSelectColumn(Column.getColumn("Hosts", "*"));
		Criteria crit = new Criteria(Column.getColumn("HostNotification", "NOTIFID"), (Long) notifID, 0);
		sql.setCriteria(crit);
		try {
			DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
			// Iterates the joined Hosts rows rather than the mapping rows, because the display
			// name is stored on Hosts.
			Iterator itr = dobj.getRows("Hosts");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				String name = (String) r.get("DISPLAY_NAME");
				resultList.add(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sql = new SelectQueryImpl(Table.getTable("HostGroupNotification"));
		sql.addJoin(new Join("HostGroupNotification", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 1));
		sql.addSelectColumn(Column.getColumn("HostGroupNotification", "*"));
		sql.addSelectColumn(Column.getColumn("HostGroup", "*"));
		crit = new Criteria(Column.getColumn("HostGroupNotification", "NOTIFID"), (Long) notifID, 0);
		sql.setCriteria(crit);
		try {
			DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
			// Group names come from the NAME column of HostGroup, while host names came from
			// DISPLAY_NAME, so each table's label column is used.
			Iterator itr = dobj.getRows("HostGroup");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				String name = (String) r.get("NAME");
				resultList.add(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (resultList.size() > 0) {
			return StringUtils.join(resultList, ", ");
		}
		return "-";
	}

	/**
	 * Searches every index whose name starts with "alerts_", using a bool query in which TIME must
	 * fall between startDate and endDate and NF_ID must equal the profile id. Elasticsearch
	 * rangeQuery includes both bounds by default. The result is the total hit count, and any
	 * failure (no client, bad index, timeout) is printed and leaves 0.
	 */
	public static long getAlertCount(Long notifID, Long startDate, Long endDate) {
		long count = 0L;
		try {
			Client client = Node.getClient();
			HashSet<String> indicesSet = ElasticUtils.getIndicesSet(client, "alerts_");
			String[] indices = indicesSet.toArray(new String[indicesSet.size()]);
			QueryBuilder builder = QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery("TIME").from(startDate).to(endDate))
					.must(QueryBuilders.termQuery("NF_ID", notifID));
			SearchResponse response = (SearchResponse) client.prepareSearch(indices).setQuery(builder).execute().actionGet();
			count = response.getHits().getTotalHits();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Loads the full group, mapping, host and detail join through fetchHostDetailsDO and then
	 * keeps, in memory, only the HostGroupMapping rows whose GROUPID equals gId. If the fetch
	 * returned null, the resulting exception is caught and the list stays empty.
	 */
	public static ArrayList getHostIDs(Long gId) {
		ArrayList hostIDList = new ArrayList();
		try {
			DataObject doo = fetchHostDetailsDO();
			Iterator hgmIt = doo.getRows("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), gId, 0));
			while (hgmIt.hasNext()) {
				Row hgmRow = (Row) hgmIt.next();
				hostIDList.add((Long) hgmRow.get("HOSTID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hostIDList;
	}

	/**
	 * A null criteria counts every HostGroup row; a failure is printed and leaves 0.
	 */
	public static long getGroupCount() {
		long count = 0L;
		try {
			count = DBUtil.getCountLong("HostGroup", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns every AGENT_ID in FIM_AgentRequest with no filter. A query failure is printed and
	 * yields the rows read so far, which is usually none.
	 */
	public static ArrayList getFimDevices() {
		List agentList = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("FIM_AgentRequest"));
		sql.addSelectColumn(Column.getColumn("FIM_AgentRequest", "*"));
		sql.setCriteria(null);
		try {
			DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
			Iterator itr = dobj.getRows("FIM_AgentRequest");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				agentList.add((Long) r.get("AGENT_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ArrayList) agentList;
	}

	/**
	 * Builds a comma-separated list of localized action names for a profile. For a NOTIFTYPE value
	 * such as "EMAIL,POPUP", with a script row and a workflow row present, the text becomes
	 * "EMAIL,POPUP, SCRIPT, WORKFLOW". Removing POPUP then gives "EMAIL,, SCRIPT, WORKFLOW". The
	 * split skips the empty piece and looks up NewAlert.EMAIL, NewAlert.SCRIPT and
	 * NewAlert.WORKFLOW.
	 */
	public static String getNotificationType(Object notifID) {
		ProductBundle i18n = ProductBundle.getInstance();
		String tablename = "NotfnConfigType";
		DataObject obj = fetchNotificationDO((Long) notifID, tablename);
		String result = "";
		try {
			Iterator itr = obj.getRows(tablename);
			// Only the first NotfnConfigType row is used. If fetchNotificationDO returned null,
			// the catch below prints the error and result stays "".
			if (itr.hasNext()) {
				Row r = (Row) itr.next();
				String value = (String) r.get("NOTIFTYPE");
				result = value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tablename = "ScriptDetails";
		obj = fetchNotificationDO((Long) notifID, tablename);
		try {
			Iterator itr = obj.getRows(tablename);
			if (itr.hasNext()) {
				result = result + ", SCRIPT";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A workflow is counted only when fetchIMWorkflowDO finds a row, which also requires that
		// the linked template row passes its STATUS condition.
		obj = fetchIMWorkflowDO((Long) notifID);
		try {
			Iterator itr = obj.getRows("ELAIncidentWFDetails");
			if (itr.hasNext()) {
				result = result + ", WORKFLOW";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every occurrence of "POPUP" is removed, so a popup action never appears in the returned
		// text.
		result = result.replaceAll("POPUP", "");
		String[] temp = result.split(",");
		result = "";
		// Each non-empty piece is trimmed and upper-cased before it becomes the NewAlert.* bundle
		// key, so " script" and "SCRIPT" map to the same key.
		for (int i = 0; i < temp.length; i++) {
			if (!temp[i].trim().isEmpty()) {
				result = result + i18n.getString("NewAlert." + temp[i].toUpperCase().trim());
				result = result + ",";
			}
		}
		// Drops the trailing comma added after the last name; if no names were added, "-" is
		// returned instead of an empty string.
		if (result.length() > 0) {
			result = result.substring(0, result.length() - 1);
		} else {
			result = "-";
		}
		return result;
	}

	/**
	 * Joins HostGroup to HostGroupMapping to Hosts to HostDetails without a criteria, so every
	 * group and its hosts are loaded. Callers filter the result in memory. The method returns null
	 * if the query throws.
	 */
	private static DataObject fetchHostDetailsDO() {
		DataObject hostDO = null;
		try {
			Table table = Table.getTable("HostGroup");
			SelectQueryImpl sql = new SelectQueryImpl(table);

			Column colHG = Column.getColumn("HostGroup", "*");
			Column colHM = Column.getColumn("HostGroupMapping", "*");
			Column colH = Column.getColumn("Hosts", "*");
			Column colHD = Column.getColumn("HostDetails", "*");

			sql.addSelectColumn(colHG);
			sql.addSelectColumn(colHM);
			sql.addSelectColumn(colH);
			sql.addSelectColumn(colHD);
			String[] hgCols = {"ID"};
			String[] hmgCols = {"GROUPID"};
			String[] hmhCols = {"HOSTID"};
			String[] hCols = {"HOST_ID"};

			Join j = new Join(table, Table.getTable("HostGroupMapping"), hgCols, hmgCols, 1);
			Join j1 = new Join(Table.getTable("HostGroupMapping"), Table.getTable("Hosts"), hmhCols, hCols, 1);
			// Hosts and HostDetails are both keyed by HOST_ID, so the same column array is used on
			// both sides of this join.
			Join j2 = new Join(Table.getTable("Hosts"), Table.getTable("HostDetails"), hCols, hCols, 1);
			sql.addJoin(j);
			sql.addJoin(j1);
			sql.addJoin(j2);
			hostDO = PersistenceDBUtil.getPersistence().get(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hostDO;
	}

	/**
	 * Works for any table that has a NOTIFID column and returns its rows for one profile. It
	 * returns null on failure, so callers must guard their getRows calls, as getNotificationType
	 * does with its try blocks.
	 */
	private static DataObject fetchNotificationDO(Long notifid, String tableName) {
		DataObject notifObject = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));

			sql.addSelectColumn(Column.getColumn(tableName, "*"));

			sql.setCriteria(new Criteria(Column.getColumn(tableName, "NOTIFID"), notifid, 0));

			notifObject = PersistenceDBUtil.getPersistence().get(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return notifObject;
	}

	/**
	 * Returns the workflow rows for a profile joined to ADSIMDataTemplate by template id. Rows are
	 * kept only where the template's STATUS passes the comparison against 3. The method returns
	 * null if the query throws.
	 */
	private static DataObject fetchIMWorkflowDO(Long notifid) {
		DataObject notifObject = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ELAIncidentWFDetails"));

			sql.addSelectColumn(Column.getColumn("ELAIncidentWFDetails", "*"));

			sql.addJoin(new Join("ELAIncidentWFDetails", "ADSIMDataTemplate", new String[]{"IM_WF_TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
			Criteria crit = new Criteria(Column.getColumn("ELAIncidentWFDetails", "NOTIFID"), notifid, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(3), 1));
			sql.setCriteria(crit);

			notifObject = PersistenceDBUtil.getPersistence().get(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return notifObject;
	}

	/**
	 * Loads the entire CorrNotificationMapping table and filters it by NOTIFID in memory. Any
	 * exception is swallowed and returns whatever rule ids were collected before it, possibly an
	 * empty array.
	 */
	public static JSONArray getRuleIDForNotifID(Long notifId) {
		JSONArray ruleIDArray = new JSONArray();
		try {
			SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CorrNotificationMapping"));
			select.addSelectColumn(Column.getColumn("CorrNotificationMapping", "*"));
			DataObject dobj = PersistenceDBUtil.getPersistence().get(select);
			Iterator iterator = dobj.getRows("CorrNotificationMapping", new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"), notifId, 0));
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				if (row != null) {
					ruleIDArray.put(row.get("RULE_ID"));
				}
			}
			return ruleIDArray;
		} catch (Exception e) {
			return ruleIDArray;
		}
	}

	/**
	 * Fetches one profile and everything attached to it in a single DataObject: hosts, groups,
	 * criteria expressions, action settings, script, workflow, device types and extra options.
	 * Action and script tables are reached through LACriteria, whose CRIT_ID is matched to the
	 * profile NOTIFID, so these rows share the profile's id. If the query throws, null is returned
	 * and nothing is logged.
	 */
	public static DataObject getDOForProfileID(Long notifid) {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));

		sql.addSelectColumn(Column.getColumn("NotificationType", "*"));

		sql.addSelectColumn(Column.getColumn("HostNotification", "*"));

		sql.addSelectColumn(Column.getColumn("HostGroupNotification", "*"));

		sql.addSelectColumn(Column.getColumn("LACriteria", "*"));

		sql.addSelectColumn(Column.getColumn("LAExpression", "*"));
		sql.addSelectColumn(Column.getColumn("LACriteria2Expressions", "*"));
		sql.addSelectColumn(Column.getColumn("NotfnConfigType", "*"));
		sql.addSelectColumn(Column.getColumn("NotfnConfiguration", "*"));
		sql.addSelectColumn(Column.getColumn("NotfnConfigurationSms", "*"));
		sql.addSelectColumn(Column.getColumn("ScriptDetails", "*"));
		sql.addSelectColumn(Column.getColumn("ELAIncidentWFDetails", "*"));
		sql.addSelectColumn(Column.getColumn("ELAIncidentWFInputs", "*"));
		sql.addSelectColumn(Column.getColumn("Hosts", "*"));
		sql.addSelectColumn(Column.getColumn("HostGroup", "*"));
		sql.addSelectColumn(Column.getColumn("EnabledPredefinedAlertsVsDeviceTypes", "*"));
		sql.addSelectColumn(Column.getColumn("AlertProfileAdditionalOptions", "*"));

		sql.addJoin(new Join("NotificationType", "HostNotification", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("NotificationType", "HostGroupNotification", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));

		// LACriteria is keyed by the profile id itself: its CRIT_ID column is joined to
		// NotificationType.NOTIFID.
		sql.addJoin(new Join("NotificationType", "LACriteria", new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, 1));
		sql.addJoin(new Join("NotificationType", "EnabledPredefinedAlertsVsDeviceTypes", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("NotificationType", "AlertProfileAdditionalOptions", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("LACriteria", "LACriteria2Expressions", new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, 1));

		sql.addJoin(new Join("LACriteria2Expressions", "LAExpression", new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, 1));

		sql.addJoin(new Join("LACriteria", "NotfnConfigType", new String[]{"CRIT_ID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("LACriteria", "NotfnConfiguration", new String[]{"CRIT_ID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("LACriteria", "NotfnConfigurationSms", new String[]{"CRIT_ID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("LACriteria", "ScriptDetails", new String[]{"CRIT_ID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("LACriteria", "ELAIncidentWFDetails", new String[]{"CRIT_ID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("LACriteria", "ELAIncidentWFInputs", new String[]{"CRIT_ID"}, new String[]{"NOTIFID"}, 1));

		sql.addJoin(new Join("HostNotification", "Hosts", new String[]{"HOSTID"}, new String[]{"HOST_ID"}, 1));

		sql.addJoin(new Join("HostGroupNotification", "HostGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 1));

		sql.addJoin(new Join("Hosts", "HostGroupMapping", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 1));

		sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifid, 0));

		DataObject dob = null;
		try {
			dob = PersistenceDBUtil.getPersistence().get(sql);
		} catch (Exception localException) {
		}
		return dob;
	}

	/**
	 * True only when the profile's TYPE is -1000. A missing profile gives false, database errors
	 * reach the caller, and a null TYPE throws when it is unboxed.
	 */
	public static boolean isDefaultThreatProfile(Long notifid) throws Exception {
		boolean result = false;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
		sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifid, 0));
		sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
		DataObject obj = PersistenceDBUtil.getPersistence().get(sql);
		Iterator it = obj.getRows("NotificationType");
		if (it.hasNext()) {
			Row r = (Row) it.next();
			Long type = (Long) r.get("TYPE");
			if (type.longValue() == -1000L) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True when TYPE is -1002 or -1001; every other value, or a missing profile, gives false.
	 */
	public static boolean isCorrelationProfile(Long notifid) throws Exception {
		boolean result = false;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
		sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifid, 0));
		sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
		DataObject obj = PersistenceDBUtil.getPersistence().get(sql);
		Iterator it = obj.getRows("NotificationType");
		if (it.hasNext()) {
			Row r = (Row) it.next();
			Long type = (Long) r.get("TYPE");
			if ((type.longValue() == -1002L) || (type.longValue() == -1001L)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns both flags in one lookup. TYPE -1000 or -1004 sets isDefault, and -1002 sets
	 * isCorrelation. -1001 sets neither here, although isCorrelationProfile accepts it.
	 */
	public static JSONObject isDefaultProfile(Long notifid) throws Exception {
		JSONObject result = new JSONObject();
		result.put("isDefault", false);
		result.put("isCorrelation", false);

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
		sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifid, 0));
		sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
		DataObject obj = PersistenceDBUtil.getPersistence().get(sql);
		Iterator it = obj.getRows("NotificationType");
		if (it.hasNext()) {
			Row r = (Row) it.next();
			Long type = (Long) r.get("TYPE");
			if ((type.longValue() == -1000L) || (type.longValue() == -1004L)) {
				result.put("isDefault", true);
			} else if (type.longValue() == -1002L) {
				result.put("isCorrelation", true);
			}
		}
		return result;
	}

	/**
	 * True only for TYPE -1004, which is one of the two values isDefaultProfile treats as default.
	 */
	public static boolean isDefaultAlertProfile(Long notifid) throws Exception {
		boolean result = false;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
		sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifid, 0));
		sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
		DataObject obj = PersistenceDBUtil.getPersistence().get(sql);
		Iterator it = obj.getRows("NotificationType");
		if (it.hasNext()) {
			Row r = (Row) it.next();
			Long type = (Long) r.get("TYPE");
			if (type.longValue() == -1004L) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Both checks always run. A non-admin must be mapped to the profile through
	 * UserToNotificationType, and every caller, admin or not, also needs checkIsPredefinedAlert to
	 * find a mapping row for the profile.
	 */
	public static boolean validateProfiles(Long notifid, Long userId, boolean isAdmin) {
		boolean result = true;
		if (!isAdmin) {
			if (!checkIsValidAlertForOperator(notifid, userId)) {
				result = false;
			}
		}

		if (!checkIsPredefinedAlert(notifid)) {
			result = false;
		}

		return result;
	}

	/**
	 * Counts the UserToNotificationType rows that belong to this user and whose NOTIFID is in the
	 * given list. The user is valid only when that count equals the list length. Example:
	 * ["5","7"] with the user mapped only to 5 gives a count of 1 against a length of 2, so the
	 * result is false. Query errors are printed and give false.
	 */
	public static boolean checkIsValidAlertForOperator(String[] notifIDList, Long userID) throws JSONException {
		boolean isValid = false;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserToNotificationType"));
			sql.addSelectColumn(Column.getColumn("UserToNotificationType", "NOTIFID"));

			Criteria crit = new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userID, 0);
			sql.setCriteria(crit.and(new Criteria(Column.getColumn("UserToNotificationType", "NOTIFID"), notifIDList, 8)));
			isValid = com.calvodex.ads.fw.db.util.DBUtil.getCount(sql).longValue() == notifIDList.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isValid;
	}

	/**
	 * Wraps one id as a one-element string array so that the array overload's count rule applies,
	 * where one id needs exactly one matching row.
	 */
	public static boolean checkIsValidAlertForOperator(Long notifID, Long userID) {
		return checkIsValidAlertForOperator(new String[]{notifID.toString()}, userID);
	}

	/**
	 * Delegates with a one-element JSON array; the id must be in the "index###docId" form that the
	 * array overload splits.
	 */
	public static boolean checkAlertEditAccess(String alertId, Long userId) throws JSONException, BaseStatusCode, DataAccessException {
		return checkAlertEditAccess(new JSONArray().put(alertId), userId);
	}

	/**
	 * In demo mode every edit is refused. Otherwise each id is split into an index and a document
	 * id, the document is read from Elasticsearch with type "logs", and its NOTIFID is taken. A
	 * user without VIEW_ALL_ALERTS must be mapped to that profile. The first alert that fails
	 * stops the loop with false, and an empty list gives true.
	 */
	public static boolean checkAlertEditAccess(JSONArray alertIdList, Long userId) throws JSONException, BaseStatusCode, DataAccessException {
		boolean alertEditAccess = false;
		if (!CommonUtil.isDemo()) {
			alertEditAccess = true;
			for (int i = 0; i < alertIdList.length(); i++) {
				String id = alertIdList.optString(i, null);
				// Example: "alerts_1###abc" gives index "alerts_1" and document "abc". An id
				// without "###" throws ArrayIndexOutOfBoundsException, which is not caught here.
				String index = id.split("###")[0];
				String docId = id.split("###")[1];
				Map log = ((GetResponse) Node.getClient().prepareGet(index, "logs", docId).execute().actionGet()).getSource();
				String notifid = log.get("NOTIFID").toString();
				if (!UserAccessResource.getUserAccessResource(userId).isValidAction("VIEW_ALL_ALERTS")) {
					if (!checkIsValidAlertForOperator(Long.valueOf(Long.parseLong(notifid)), userId)) {
						alertEditAccess = false;
						return alertEditAccess;
					}
				}
			}
		} else {
			alertEditAccess = false;
		}
		return alertEditAccess;
	}

	public static boolean checkAlertViewAccess(String alertId, Long userId) throws JSONException {
		return checkAlertViewAccess(new JSONArray().put(alertId), userId);
	}

	/**
	 * A user with VIEW_ALL_ALERTS passes at once. For other users, each alert passes when its
	 * ASSIGNED_TO equals the user id, or else when the user is mapped to the alert's profile. The
	 * first alert that fails returns false, and an empty list returns true.
	 */
	public static boolean checkAlertViewAccess(JSONArray alertIdList, Long userId) throws JSONException {
		boolean alertEditAccess = false;
		if (!hasAllAlertsViewAccess(userId)) {
			alertEditAccess = true;
			for (int i = 0; i < alertIdList.length(); i++) {
				String id = alertIdList.optString(i, null);
				String index = id.split("###")[0];
				String docId = id.split("###")[1];
				Map log = ((GetResponse) Node.getClient().prepareGet(index, "logs", docId).execute().actionGet()).getSource();
				String notifid = log.get("NOTIFID").toString();
				// A missing ASSIGNED_TO defaults to -2, which matches no user id unless the caller
				// passes -2, so such alerts fall through to the profile check.
				String assignee = log.getOrDefault("ASSIGNED_TO", -2).toString();
				if (userId.longValue() != Long.parseLong(assignee)) {
					if (!checkIsValidAlertForOperator(Long.valueOf(Long.parseLong(notifid)), userId)) {
						alertEditAccess = false;
						return alertEditAccess;
					}
				}
			}
		} else {
			alertEditAccess = true;
		}
		return alertEditAccess;
	}

	/**
	 * Joins NotificationType to UserToNotificationType on NOTIFID and filters on the mapping's id.
	 * The result is true when at least one profile row comes back, and false when none does or the
	 * query throws.
	 */
	private static boolean checkIsPredefinedAlert(Long notifID) {
		String[] ntId = {"NOTIFID"};
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
		sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
		sql.addJoin(new Join("NotificationType", "UserToNotificationType", ntId, ntId, 2));
		sql.setCriteria(new Criteria(Column.getColumn("UserToNotificationType", "NOTIFID"), notifID, 0));
		try {
			DataObject obj = PersistenceDBUtil.getPersistence().get(sql);
			Iterator itr = obj.getRows("NotificationType");
			if (!itr.hasNext()) {
				return false;
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The query is filtered on NOTIFID, so any returned row proves the profile exists. Errors are
	 * swallowed and reported as false.
	 */
	public static boolean checkAlertProfileExists(Long notifId) {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
		sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifId, 0));
		try {
			DataObject obj = PersistenceDBUtil.getPersistence().get(sql);
			Iterator itr = obj.getRows("NotificationType");
			return itr.hasNext();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Loads the Hosts, HostDetails and HostGroupMapping rows for one host and returns the GROUPID
	 * of the first mapping row. If that lookup or the cast fails, the exception is printed and 0
	 * is returned.
	 */
	public static Long getGroupIDForDeviceID(Long deviceID) {
		Long groupID = Long.valueOf(0L);
		Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceID, 0);
		try {
			DataObject dobj = PersistenceDBUtil.getPersistence().get(Arrays.asList(new String[]{"Hosts", "HostDetails", "HostGroupMapping"}), criteria);
			Row group = dobj.getRow("HostGroupMapping");
			groupID = (Long) group.get("GROUPID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groupID;
	}

	public static void raiseReportExportRequest(JSONObject request, String format) throws com.calvodex.ads.fw.common.response.BaseStatusCode, JSONException {
		raiseReportExportRequest(request, format, null);
	}

	/**
	 * When displayName is null, the request's PROFILENAME is used. Format matching is
	 * case-sensitive, so only "CSV" and "PDF" export. Any other format, a null format (the string
	 * switch then throws), or any failure inside the export reaches the catch and is rethrown as
	 * status 7427.
	 */
	public static void raiseReportExportRequest(JSONObject request, String format, String displayName) throws com.calvodex.ads.fw.common.response.BaseStatusCode {
		try {
			if (displayName == null) {
				displayName = request.optString("PROFILENAME", null);
			}
			switch (format) {
				case "CSV":
					TableExportUtil.exportToCSV(displayName, request);
					break;
				case "PDF":
					TableExportUtil.exportToPDF(displayName, request);
					break;
				default:
					throw BaseStatusCode.getBaseStatusCode(7427);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Collects the CONFIG_ID of each ticketing-tool configuration mapped to the profile through
	 * IncidentToProfileMapping. The LinkedHashSet drops repeated ids but keeps the order in which
	 * they were read.
	 */
	public static List getProductIDForNotifID(Long notifId) throws Exception {
		Set<Long> apiIDSet = new LinkedHashSet();

		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSIncidentToolConfiguration"));
		query.addSelectColumn(Column.getColumn("IncidentToProfileMapping", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
		Criteria crit = new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CUSTOM_CLASS_NAME"), "NONE", 0);

		query.setCriteria(new Criteria(Column.getColumn("IncidentToProfileMapping", "NOTIF_ID"), notifId, 0));
		query.addJoin(new Join("ADSIncidentToolConfiguration", "IncidentToProfileMapping", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));

		DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
		if (dobj != null) {
			Iterator itr = dobj.getRows("IncidentToProfileMapping");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				apiIDSet.add((Long) r.get("CONFIG_ID"));
			}
		}
		return new ArrayList(apiIDSet);
	}

	/**
	 * Looks up the first profile whose TYPE is -1000 and returns its NOTIFID. If none exists, or
	 * the query fails, the preset value 52 is returned.
	 */
	public static Long getDefaultThreatNotifID() {
		Long notifID = Long.valueOf(52L);
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("NotificationType"));
			query.setCriteria(new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1000L), 0));
			query.addSelectColumn(Column.getColumn("NotificationType", "*"));
			DataObject obj = PersistenceDBUtil.getPersistence().get(query);
			Row r = obj.getFirstRow("NotificationType");
			notifID = (Long) r.get("NOTIFID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notifID;
	}

	/**
	 * Takes the field list from a "~~...~~" block in mailDesc, or uses the default four fields
	 * when there is none, and renders the HTML or plain-text template with it. The description is
	 * then appended without that block. Example: "Check ~~HOSTNAME~~ now" renders with field
	 * HOSTNAME and appends "Check  now" after the localized label.
	 */
	public static String getDefaultAlertMailContent(String mailDesc, boolean isHTMLFormat) {
		String mailContent = "";
		try {
			String migratedFields = getMigratedFieldsFromNotes(mailDesc);

			if (migratedFields.trim().isEmpty()) {
				migratedFields = "EVENTID,Criticality,NoOfOccurances,MESSAGE";
			}
			NewHTMLTemplate nht;
			if (isHTMLFormat) {
				nht = new NewHTMLTemplate("AlertMailContent.html", migratedFields.isEmpty() ? null : migratedFields, true);
			} else {
				nht = new NewHTMLTemplate("AlertMailContentPlain.txt", migratedFields.isEmpty() ? null : migratedFields, false);
			}

			mailContent = nht.getContent();

			if ((mailDesc != null) && (!mailDesc.isEmpty()) && (!mailDesc.equals("-"))) {
				// The pattern is greedy, so with two blocks, as in "a ~~X~~ b ~~Y~~ c", everything
				// from the first "~~" to the last one is removed, leaving "a  c".
				mailDesc = mailDesc.replaceAll("~~[\\S\\s]+~~", "");
				mailContent = mailContent.concat("\n" + ProductBundle.getInstance().getString("AlertMail.Head12") + " : " + mailDesc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailContent;
	}

	/**
	 * Returns the text between the outer "~~" markers of the first greedy match. For example,
	 * "~~A,B~~" becomes "A,B" after substring drops the two marker characters on each side. Null,
	 * empty, "-" and text with no match all give "".
	 */
	private static String getMigratedFieldsFromNotes(String mailDesc) {
		String fields = "";
		try {
			if ((mailDesc != null) && (!mailDesc.isEmpty()) && (!mailDesc.equals("-"))) {
				Pattern pattern = Pattern.compile("~~[\\S\\s]+~~");
				Matcher matcher = pattern.matcher(mailDesc);

				if (matcher.find()) {
					String extrafields = matcher.group(0);
					fields = extrafields.substring(2, extrafields.length() - 2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fields;
	}

	public static String getAlertMailFormat() {
		return System.getProperty(ALERT_MAIL_FORMAT_KEY, "html");
	}

	/**
	 * Selects archive records whose CREATED_TIME passes the comparison against dateOlderThanDWS,
	 * with each record joined to its ArchiveTableDetails row. For each record, the matching
	 * details row is found in the same DataObject and its ARCHIVED_TABLENAME is added. Failures
	 * are printed and return the names gathered so far.
	 */
	public static List getArchivedTablesInfo(Long dateOlderThanDWS) {
		List<String> archivedTables = new ArrayList();

		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AlertArchivedTablesInfo"));
		query.addJoin(new Join(Table.getTable("AlertArchivedTablesInfo"), Table.getTable("ArchiveTableDetails"), new String[]{"ARCHIVE_TABLE_ID"}, new String[]{"ARCHIVE_TABLE_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("AlertArchivedTablesInfo", "CREATED_TIME"), dateOlderThanDWS, 6);

		query.setCriteria(criteria);

		query.addSelectColumn(Column.getColumn(null, "*"));

		// Sorted ascending by ARCHIVE_TABLE_ID so the archived table names come back in id order.
		query.addSortColumn(new SortColumn(Column.getColumn("AlertArchivedTablesInfo", "ARCHIVE_TABLE_ID"), true));
		try {
			DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
			if (dobj.isEmpty()) {
				return archivedTables;
			}

			Iterator<?> itr = dobj.getRows("AlertArchivedTablesInfo");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();

				Criteria archiveTable = new Criteria(Column.getColumn("ArchiveTableDetails", "ARCHIVE_TABLE_ID"), r.get("ARCHIVE_TABLE_ID"), 0);

				Row archiveRow = dobj.getRow("ArchiveTableDetails", archiveTable);
				archivedTables.add((String) archiveRow.get("ARCHIVED_TABLENAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return archivedTables;
	}

	/**
	 * Builds a NOTIFIEDTIME condition from whichever bounds are present: start alone, end alone,
	 * or both ANDed together. With neither bound the method returns null, so callers must treat
	 * null as "no time filter".
	 */
	public static Criteria getTimeBasedAlertCriteria(String tableName, Long startTime, Long endTime) {
		Criteria criteria = null;

		if (startTime != null) {
			criteria = new Criteria(Column.getColumn(tableName, "NOTIFIEDTIME"), startTime, 5);
		}
		if (endTime != null) {
			if (criteria == null) {
				criteria = new Criteria(Column.getColumn(tableName, "NOTIFIEDTIME"), endTime, 6);
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "NOTIFIEDTIME"), endTime, 6));
			}
		}

		return criteria;
	}

	/**
	 * The rebranded build gets syslog_logo.png, and every other build gets alert_mail_logo.png,
	 * both inside IMAGES_PATH.
	 */
	public static String getAlertMailLogoPath() {
		if (ServerDetailsBean.getInstance().isProductLogoRebranded()) {
			return IMAGES_PATH + File.separator + "syslog_logo.png";
		} else {
			return IMAGES_PATH + File.separator + "alert_mail_logo.png";
		}
	}

	/**
	 * Returns up to ten of the most recent LAAlertAudit rows, newest first, whose NF_ID passes the
	 * comparison against all correlation profile ids. Each row becomes a JSON object with the time
	 * formatted in the display date format. A row with null ERROR_DETAILS throws, which ends the
	 * loop, but the alerts already added are still returned.
	 */
	public static JSONArray getTopAlertDetails() {
		JSONArray alertDetails = new JSONArray();
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LAAlertAudit"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("LAAlertAudit", "NOTIFIEDTIME"), false));
			selectQuery.addSelectColumn(Column.getColumn("LAAlertAudit", "AUDIT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("LAAlertAudit", "NOTIFIEDTIME"));
			selectQuery.addSelectColumn(Column.getColumn("LAAlertAudit", "TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("LAAlertAudit", "SOURCE"));
			selectQuery.addSelectColumn(Column.getColumn("LAAlertAudit", "CRITICALITY"));
			selectQuery.addSelectColumn(Column.getColumn("LAAlertAudit", "ERROR_DETAILS"));

			selectQuery.setCriteria(new Criteria(Column.getColumn("LAAlertAudit", "NF_ID"), CorrelationNotificationHandler.getAllCorrNotifIds().toArray(), 9));
			// Range(0, 10) starts at the first sorted row and caps the result at ten rows.
			selectQuery.setRange(new Range(0, 10));
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
			if (dataObject != null) {
				Iterator itr = dataObject.getRows("LAAlertAudit");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					JSONObject alert = new JSONObject();
					alert.put("TIME", dateFormat.format(row.get("NOTIFIEDTIME")));
					alert.put("SOURCE", row.get("SOURCE"));
					alert.put("LOGTYPE", row.get("TYPE"));
					alert.put("CRITICALITY", row.get("CRITICALITY"));
					String message = (String) row.get("ERROR_DETAILS");
					// Messages longer than 50 characters are cut to their first 50 characters plus
					// "...", so a 60-character message becomes 53 characters.
					message = message.length() > 50 ? message.substring(0, 50).concat("...") : message;
					alert.put("MESSAGE", message);
					alertDetails.put(alert);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return alertDetails;
	}

	/**
	 * Reassigns every profile mapping owned by the given users to the default admin. An audit
	 * entry and a log line are written for each mapping, and then all changes are saved in one
	 * update. Only DataAccessException is caught; any other exception, for example from the audit
	 * entry, propagates, and then none of the reassignments are saved.
	 */
	public static void handleTechnicianDeletion(Long... userID) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserToNotificationType"));
		// The join brings NotificationType rows into the same DataObject, so the profile name can
		// be looked up there without another query.
		selectQuery.addJoin(new Join("UserToNotificationType", "NotificationType", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 2));

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userID, 8);

		selectQuery.setCriteria(criteria);
		Persistence persistence = PersistenceDBUtil.getPersistence();
		try {
			DataObject dataObject = persistence.get(selectQuery);
			Iterator rows = dataObject.getRows("UserToNotificationType");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				row.set("USER_ID", TechnicianUtil.getDefaultAdminUserID());
				dataObject.updateRow(row);
				// row now refers to the profile row, which supplies NOTIFNAME for the audit entry
				// and the log line.
				row = dataObject.getRow("NotificationType", new Criteria(Column.getColumn("NotificationType", "NOTIFID"), row.get("NOTIFID"), 0));

				new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ALERT_PROFILE, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_ENABLE_FIM", (String) row.get("NOTIFNAME"), "ads.technician_audit.success.message").commitEntry();
				LOGGER.log(Level.INFO, "Alert profile --- {0} is associated with default admin", row.get("NOTIFNAME"));
			}
			persistence.update(dataObject);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the profile id stored in AlertProfileToClassMapping, taking the last row iterated if
	 * there are several. It then checks whether this host is already mapped to a profile through
	 * HostNotification. If not, it inserts the mapping row and updates NotificationManager's
	 * in-memory map, so a second call for the same host finds the row and changes nothing.
	 */
	public static void updateDefaultAlertProfileHost(String hostName) {
		Long host = ApplicationMgmtUtils.getHostID(hostName);
		Persistence persistence = PersistenceDBUtil.getPersistence();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AlertProfileToClassMapping"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject db = null;
		Long notifid = null;
		try {
			db = persistence.get(selectQuery);
			if (!db.isEmpty()) {
				Iterator rows = db.getRows("AlertProfileToClassMapping");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					notifid = (Long) row.get("NOTIFID");
				}
			}
			// The same query object is reused, so the second query keeps the select-all column and
			// adds the HostNotification join and the host criteria.
			selectQuery.addJoin(new Join("AlertProfileToClassMapping", "HostNotification", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
			Criteria criteria = new Criteria(new Column("HostNotification", "HOSTID"), host, 0);
			selectQuery.setCriteria(criteria);
			db = persistence.get(selectQuery);
			if (db.isEmpty()) {
				Row updateRow = new Row("HostNotification");
				updateRow.set("HOSTID", host);
				updateRow.set("NOTIFID", notifid);
				db.addRow(updateRow);
				persistence.update(db);
				LOGGER.log(Level.INFO, "Host is configured to alert profile. Host ::: {0}", host);
				NotificationManager.getInstance().updateAlertProfileHostInMap(notifid, host);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads alerts-device-types.xml under conf/EventLogAnalyzer in server.home, or in server.dir
	 * when server.home is unset. The file is converted to a DataObject and its rows are added.
	 * Only after a successful add does updateImpIDAndStatus rewrite the predefined profiles; any
	 * failure is printed and stops both steps.
	 */
	public static void populateDeviceTypesForEnabledAlerts() {
		String homeDir = System.getProperty("server.home");
		homeDir = homeDir == null ? System.getProperty("server.dir") : homeDir;
		String confFileName = Paths.get(homeDir, new String[]{"conf", "EventLogAnalyzer", "alerts-device-types.xml"}).toString();
		try {
			DataObject obj = Xml2DoConverter.transform(confFileName);
			DataAccess.add(obj);
			updateImpIDAndStatus();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Walks the criteria tree recursively through every nested "crit" array. Each node whose condi
	 * is 13 or 14 has its value compiled as a regular expression. A failure adds the node's
	 * fieldName value, localized when a bundle is given, to patternField's "key". The first
	 * failure also sets isValid to false. The caller passes an empty JSONObject and checks it
	 * afterwards.
	 */
	public static void isValidPatternToCompile(JSONObject actionCriteria, JSONObject patternField, String fieldName, ProductBundle productBundle) throws JSONException {
		if (actionCriteria.has("crit")) {
			JSONArray jArr = actionCriteria.getJSONArray("crit");
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				isValidPatternToCompile(jObj, patternField, fieldName, productBundle);
			}
		}
		if (actionCriteria.has("condi")
				&& (actionCriteria.getInt("condi") == 13 || actionCriteria.getInt("condi") == 14)) {
			// "&comma;" and "&space;" are decoded before compiling. A missing "value" makes
			// optString return null, and the chained call then throws.
			String patternString = actionCriteria.optString("value", null)
					.replaceAll("&comma;", ",")
					.replaceAll("&space;", " ");
			try {
				Pattern.compile(patternString);
			} catch (Exception e) {
				String patternKey = actionCriteria.optString(fieldName, null);
				if (productBundle != null) {
					patternKey = productBundle.getString(patternKey);
				}
				// An empty patternField means this is the first bad pattern. Later ones are
				// appended with ", ", unless the text already contains the key as a substring.
				if (patternField.length() == 0) {
					patternField.put("key", patternKey);
					patternField.put("isValid", false);
				} else {
					String fields = patternField.optString("key", null);
					if (!fields.contains(patternKey)) {
						patternField.put("key", fields + ", " + patternKey);
					}
				}
				LOGGER.log(Level.INFO, "Invalid pattern {0} found", patternString);
			}
		}
	}

	/**
	 * Returns the NOTIFID of the first profile whose NOTIFNAME equals the given name exactly, or
	 * null when there is no match or the query throws.
	 */
	public static Long getNotifId(String notificationName) {
		Long notifId = null;
		try {
			DataObject obj = PersistenceDBUtil.getPersistence().get("NotificationType", new Criteria(Column.getColumn("NotificationType", "NOTIFNAME"), notificationName, 0));
			if (!obj.isEmpty()) {
				Row r = obj.getFirstRow("NotificationType");
				notifId = (Long) r.get("NOTIFID");
			}
			return notifId;
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Chooses the IP field from HOSTTYPE: two host types read REMOTE_IP, two read SOURCE_IP and
	 * two read PRIVATE_IP, and any other type yields no IP. A found IP is passed through the
	 * shared geo-location transformer, and the result's text is returned. The result is "" when
	 * there is no IP or the transformer returns null.
	 */
	public static String getIPCountryFromLog(Map log) {
		String hostType = log.getOrDefault("HOSTTYPE", "").toString();
		String ip = "";
		String country = "";
		switch (hostType) {
			case "Fortinet Device":
			case "H3C Device":
				ip = log.getOrDefault("REMOTE_IP", "").toString();
				break;
			case "Huawei Device":
			case "SonicWall Device":
				ip = log.getOrDefault("SOURCE_IP", "").toString();
				break;
			case "Cisco Device":
			case "Meraki Device":
				ip = log.getOrDefault("PRIVATE_IP", "").toString();
				break;
		}
		if (!ip.isEmpty()) {
			GeoLocationTransformer ipTransformer = getGeoLocTransformer();
			Object transformedValue = ipTransformer.transform(ip, null, null);
			if (transformedValue != null) {
				country = transformedValue.toString();
			}
		}

		return country;
	}

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static GeoLocationTransformer getGeoLocTransformer() {
		if (ipTransformer == null) {
			ipTransformer = new GeoLocationTransformer();
		}
		return ipTransformer;
	}

	/**
	 * Prefixes the domain with a backslash separator, for example "CORP" becomes "CORP\". The
	 * value "EventLog Authentication", compared ignoring case, returns "". A null DOMAINNAME
	 * yields "null\".
	 */
	public static String getDomainName(Row row) {
		return !(String.valueOf(row.get("DOMAINNAME")).equalsIgnoreCase("EventLog Authentication"))
				? row.get("DOMAINNAME") + "\\" : "";
	}

	/**
	 * Any failure while resolving the user's access is logged and treated as no access.
	 */
	public static boolean hasAllAlertsViewAccess(Long userId) {
		try {
			return UserAccessResource.getUserAccessResource(userId).isValidAction("VIEW_ALL_ALERTS");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Problem which getting view all alert view access for {0}", userId);
			return false;
		}
	}

	/**
	 * Either the all-alerts or the generated-alerts view action is enough; a failure is logged and
	 * treated as no access.
	 */
	public static boolean hasAlertViewAccess(UserAccessResource accessResource) {
		try {
			return accessResource.isValidAction("VIEW_ALL_ALERTS") || accessResource.isValidAction("VIEW_GENERATED_ALERTS");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Problem which getting view alert view access for {0}", Long.valueOf(accessResource.getUserID()));
			return false;
		}
	}

	/**
	 * Loads the report and its device-type mapping and turns the report's CRITERIA into alert
	 * criteria. Single quotes become double quotes so that the text parses as JSON. When the log
	 * type's format id is not "0" and the log type is not "SNMP Trap", a LOGTYPE condition is
	 * appended before conversion.
	 */
	public static String getAlertCriteriaFromReports(String impId) throws JSONException, DataAccessException {
		Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), impId, 0);
		DataObject dobj = PersistenceDBUtil.getPersistence().get(Arrays.asList(new String[]{"FwReports", "FwReportsGroups", "FwReportsCategories", "FwReportsCategoriesToDeviceTypeMapping"}), crit);
		Row row = dobj.getRow("FwReports");
		String reportCrit = (String) row.get("CRITERIA");
		reportCrit = reportCrit.replaceAll("'", "\"");
		Row row1 = dobj.getRow("FwReportsCategoriesToDeviceTypeMapping");
		String formatName = (String) row1.get("LOG_TYPE");
		String formatID = LaUtil.getappHostFormatId(formatName);
		if (!formatID.equalsIgnoreCase("0") && !formatName.equals("SNMP Trap")) {
			return AlertCriteriaAdapterUtil.convertToAlertCriteria(appendFormatIDinReportCriteria(reportCrit, formatID));
		}
		return AlertCriteriaAdapterUtil.convertToAlertCriteria(reportCrit);
	}

	/**
	 * Non-empty criteria other than "{}" must have a top-level "crit" array, or getJSONArray
	 * throws. The LOGTYPE group is appended to that array. Empty input gets a new wrapper
	 * {"isArr":true,"logic":111,"crit":[group]} that holds only that group.
	 */
	public static String appendFormatIDinReportCriteria(String reportCriteria, String formatID) throws JSONException {
		if (reportCriteria.length() > 0 && !reportCriteria.equalsIgnoreCase("{}")) {
			JSONObject criteria = new JSONObject(reportCriteria);
			JSONArray crit = criteria.getJSONArray("crit");
			crit.put(getFormatIdCriteria(formatID));
			criteria.put("crit", crit);
			return String.valueOf(criteria);
		} else {
			JSONObject criteria = new JSONObject();
			criteria.put("isArr", true);
			criteria.put("logic", 111);
			JSONArray crit = new JSONArray();
			crit.put(getFormatIdCriteria(formatID));
			criteria.put("crit", crit);

			return String.valueOf(criteria);
		}
	}

	/**
	 * Produces a group wrapping one leaf:
	 * {"isArr":true,"logic":111,"crit":[{"condi":1,"isArr":false,"logic":111,"type":102,"key":"LOGTYPE","value":formatID}]}.
	 * appendFormatIDinReportCriteria places it inside the outer criteria.
	 */
	private static JSONObject getFormatIdCriteria(String formatID) throws JSONException {
		JSONObject criteria = new JSONObject();
		JSONObject innerCriteria = new JSONObject();
		innerCriteria.put("condi", 1);
		innerCriteria.put("isArr", false);
		innerCriteria.put("logic", 111);
		innerCriteria.put("type", 102);
		innerCriteria.put("key", "LOGTYPE");
		innerCriteria.put("value", formatID);
		JSONArray innerArray = new JSONArray();
		innerArray.put(innerCriteria);
		criteria.put("isArr", true);
		criteria.put("logic", 111);
		criteria.put("crit", innerArray);

		return criteria;
	}

	/**
	 * Returns all fields joined with their run-time types, which every field must have for the
	 * join to match, and with their value providers where present.
	 */
	public static DataObject getFieldTypeDataobject() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, 2));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * Splits the property on commas without trimming. An empty property gives a set containing one
	 * empty string, and " A" keeps its leading space.
	 */
	public static Set<String> getAlertExcludeFields() throws DataAccessException, ClassNotFoundException {
		String alert_exclude_fields = (String) ReportsUtil.getPropertyValue("ALERT_EXCLUDE_FIELDS", "");
		return new HashSet<>(Arrays.asList(alert_exclude_fields.split(",")));
	}

	/**
	 * The update has no criteria, so CONNECTION_STATUS is set on every ticketing-tool
	 * configuration row. Both cache entries are then cleared so the next reader loads the new
	 * status.
	 */
	public static void updateToolConnectionStatus(Boolean status) throws Exception {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSIncidentToolConfiguration");
		updateQuery.setUpdateColumn("CONNECTION_STATUS", status);
		PersistenceDBUtil.getPersistence().update(updateQuery);
		clearCache();
	}

	/**
	 * Defaults to true when no configuration is cached; otherwise it returns the first
	 * configuration row's CONNECTION_STATUS, which may be null.
	 */
	public static Boolean isTicketConnectionAlive() throws Exception {
		Boolean jobNeeded = true;
		IncidentManagementTicketDetailsAdapter elaimTicketDetailsHandler = new ELAIMTicketDetailsHandler();
		DataObject cachedDO = elaimTicketDetailsHandler.getUserTicketConfigData(null);
		if (!cachedDO.isEmpty()) {
			Row r = cachedDO.getFirstRow("ADSIncidentToolConfiguration");
			if (r != null) {
				jobNeeded = (Boolean) r.get("CONNECTION_STATUS");
			}
		}
		return jobNeeded;
	}

	/**
	 * Clears both cache entries that updateToolConnectionStatus relies on, so the
	 * profile-to-incident mapping and the tool configuration are read again on next use.
	 */
	public static void clearCache() {
		IncidentManagementUtil.removeFromCache("NOTIF_INCIDENT_MAPPING_DATA");
		IncidentManagementUtil.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
	}

	public static void configureSmartThreshold(Long alertProfileId, CustomAlertProfile alertProfile) {
		LOGGER.log(Level.INFO, "Configuring Smart threshold model for Alert Profile: {0}", new Object[]{alertProfileId});
		SmartThresholdUtil.configureSmartThreshold(alertProfileId);
		LOGGER.log(Level.INFO, "Smart threshold model configured successfully");
	}

	public static void removeSmartThreshold(Long alertProfileId, CustomAlertProfile alertProfile) {
		SmartThresholdUtil.deleteSmartThreshold(alertProfileId);
		LOGGER.log(Level.INFO, "Smart threshold model removed for Alert Profile: {0} if configured", new Object[]{alertProfileId});
	}

	/**
	 * Read once from system configuration, with "99" as the default. Later calls return the cached
	 * value, so configuration changes are not seen until restart.
	 */
	public static int getSystemThresHoldLimit() {
		if (systemThresHoldLimit == -1) {
			systemThresHoldLimit = Integer.parseInt((String) CommonUtil.optSysConfiguration("THRESHOLD_LIMIT", "99"));
		}
		return systemThresHoldLimit;
	}

	/**
	 * Collects distinct profiles whose NOOFOCCURRENCE is -2 and that either have STATUS 1 or are
	 * among the given ids. A first id of -1 adds -1 to the set, which counts one extra profile.
	 * Example: with a limit of 5, five stored profiles plus -1 give 6 > 5, so the result is true.
	 * Calling with no ids throws on alertProfileIds[0].
	 */
	public static boolean isSmartThresholdProfileLimitReached(Long... alertProfileIds) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationType"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		Criteria thresholdCriteria = new Criteria(Column.getColumn("NotificationType", "NOOFOCCURRENCE"), Integer.valueOf(-2), 0);
		Criteria statusCriteria = new Criteria(Column.getColumn("NotificationType", "STATUS"), Integer.valueOf(1), 0);
		Criteria idCriteria = new Criteria(Column.getColumn("NotificationType", "NOTIFID"), alertProfileIds, 8);
		// Grouped as threshold AND (status OR id), so the given ids are counted only when they
		// also have the -2 occurrence value.
		selectQuery.setCriteria(thresholdCriteria.and(statusCriteria.or(idCriteria)));
		Set<Long> profileIdSet = new HashSet();
		DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(selectQuery);
		if ((dataObject != null) && dataObject.containsTable("NotificationType")) {
			Iterator profileRows = dataObject.getRows("NotificationType");
			while (profileRows.hasNext()) {
				Row profileRow = (Row) profileRows.next();
				Long alertProfileId = (Long) profileRow.get("NOTIFID");
				profileIdSet.add(alertProfileId);
			}
		}
		if (alertProfileIds[0] == -1L) {
			profileIdSet.add(Long.valueOf(-1L));
		}

		return profileIdSet.size() > smartThresholdProfileLimit;
	}

	/**
	 * Folds six severity names into three bundle keys in pairs. Unknown names return "-", and a
	 * null name throws, because a string switch cannot take null.
	 */
	public static String getSeverityValue(String severity, ADSResourceBundle resourceBundle) {
		switch (severity) {
			case "Critical":
			case "High":
				return resourceBundle.getString("AddAlert.High");
			case "Trouble":
			case "Medium":
				return resourceBundle.getString("AddAlert.Medium");
			case "Attention":
			case "Low":
				return resourceBundle.getString("AddAlert.Low");
			default:
				break;
		}
		return "-";
	}

	/**
	 * Only 0, 1 and 2 have their own labels; every other status id gets the unknown-state label.
	 */
	public static String getStatusValue(int statusId, ADSResourceBundle resourceBundle) {
		switch (statusId) {
			case 0:
				return resourceBundle.getString("alert.state.closed");
			case 1:
				return resourceBundle.getString("alert.state.open");
			case 2:
				return resourceBundle.getString("alert.state.progres");
			default:
				return resourceBundle.getString("alert.state.unknown");
		}
	}

	/**
	 * Finds the JSONAlertTxtVal expressions of four predefined criteria names and rewrites each
	 * stored impID through ReportsUtil.getReportID. All changes are saved in one update after the
	 * loop. Because of that, an error on any row, such as a missing impID, means no row is
	 * updated; the error is logged at SEVERE.
	 */
	private static void updateImpIDAndStatus() {
		try {
			LOGGER.log(Level.INFO, "updating ImpID for predefined alert profiles");
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LACriteria"));
			sql.addSelectColumn(Column.getColumn("LACriteria", "*"));
			sql.addSelectColumn(Column.getColumn("LAExpression", "*"));
			sql.addSelectColumn(Column.getColumn("LACriteria2Expressions", "*"));
			sql.addJoin(new Join("LACriteria", "LACriteria2Expressions", new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, 2));
			sql.addJoin(new Join("LACriteria2Expressions", "LAExpression", new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, 2));

			String[] predefinedAlertProfileCriteriaNames = {"Possible Common Log File System Driver Exploitation.Alert", "Possible LocalPotato Execution.Alert", "Local Privilege Escalation via WER service.Alert", "Suspicious Java Child Process Spawned via Internet Explorer - Windows.Alert"};

			Criteria alertProfileCriteria = new Criteria(Column.getColumn("LACriteria", "CRITERIA_NAME"), predefinedAlertProfileCriteriaNames, 8);
			Criteria jSONAlertTxtValCriteria = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONAlertTxtVal", 0);
			sql.setCriteria(alertProfileCriteria.and(jSONAlertTxtValCriteria));
			DataObject obj = DBHandler.getPersistenceObject(new boolean[0]).get(sql);
			Iterator<?> expressionIterator = obj.getRows("LAExpression");
			while (expressionIterator.hasNext()) {
				Row expressionRow = (Row) expressionIterator.next();
				updateJsonAlertTxtValue(obj, expressionRow);
			}
			DataAccess.update(obj);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while updating ImpID for predefined alert profiles", exp);
		}
	}

	/**
	 * VALUE must parse as a JSON object with a string impID, or getString throws, and that error
	 * aborts the caller's whole batch. The object with its impID replaced is written back into the
	 * row.
	 */
	private static void updateJsonAlertTxtValue(DataObject dataObject, Row expressionRow) throws Exception {
		JSONObject jsonAlertTxtValue = new JSONObject((String) expressionRow.get("VALUE"));
		String impId = jsonAlertTxtValue.getString("impID");
		jsonAlertTxtValue.put("impID", ReportsUtil.getReportID(impId));
		expressionRow.set("VALUE", jsonAlertTxtValue);
		dataObject.updateRow(expressionRow);
	}

	/**
	 * Matching is case-sensitive on lowercase names: critical and high map to 0, medium to 1, and
	 * low and informational to 2. Any other name returns null, and a null name throws.
	 */
	public static Integer getAlertSeverityForSigma(String sigmaSeverity) {
		switch (sigmaSeverity) {
			case "critical":
			case "high":
				return Integer.valueOf(0);
			case "medium":
				return Integer.valueOf(1);
			case "low":
			case "informational":
				return Integer.valueOf(2);
			default:
				break;
		}
		return null;
	}

	/**
	 * Scans every expression stored under either alert-criteria column and keeps those whose VALUE
	 * text contains a match for the pattern anywhere. Each match is mapped from its criteria id to
	 * the criteria name. Expressions with a null VALUE become "null" and are skipped.
	 */
	public static Map<Long, String> getAlertProfilesBasedOnCondition(Pattern conditionPattern) throws DataAccessException {
		Map<Long,String> notifications = new HashMap<>();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LACriteria"));
		selectQuery.addSelectColumn(Column.getColumn("LACriteria", "CRIT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("LACriteria", "CRITERIA_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("LAExpression", "EXP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("LAExpression", "VALUE"));
		selectQuery.addSelectColumn(Column.getColumn("LACriteria2Expressions", "CRIT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("LACriteria2Expressions", "EXP_ID"));
		selectQuery.addJoin(new Join("LACriteria", "LACriteria2Expressions", new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, 2));
		selectQuery.addJoin(new Join("LACriteria2Expressions", "LAExpression", new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), new String[]{"JSONAlertCritCustom", "JSONAlertCrit"}, 8));
		DataObject dataObject = DBHandler.getPersistenceObject(new boolean[0]).get(selectQuery);
		if (!dataObject.isEmpty()) {
			Iterator<?> expressionIterator = dataObject.getRows("LAExpression");
			while (expressionIterator.hasNext()) {
				Row expressionRow = (Row) expressionIterator.next();
				String criteria = String.valueOf(expressionRow.get("VALUE"));
				if (!criteria.equals("null") && conditionPattern.matcher(criteria).find()) {
					// Both lookups stay inside the fetched DataObject: the link table gives the
					// CRIT_ID for this EXP_ID, and LACriteria then gives its name. Several
					// matching expressions under one criteria all write the same map entry.
					Long criteriaId = (Long) dataObject.getValue("LACriteria2Expressions", "CRIT_ID", new Criteria(Column.getColumn("LACriteria2Expressions", "EXP_ID"), expressionRow.get("EXP_ID"), 0));
					String criteriaName = String.valueOf(dataObject.getValue("LACriteria", "CRITERIA_NAME", new Criteria(Column.getColumn("LACriteria", "CRIT_ID"), criteriaId, 0)));
					notifications.put(criteriaId,criteriaName);
				}
			}
		}
		return notifications;
	}

}
