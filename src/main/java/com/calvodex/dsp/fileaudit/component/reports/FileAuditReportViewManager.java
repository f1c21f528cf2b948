/*
 * Serves file-audit report views. It keeps a map of view objects, built by reflection from stored
 * view details, and hands out clones of them bound to a user and a server for each request. It
 * also caches a per-locale summary of each report's views. Request methods check ownership, run or
 * export a view, and write an internal-auditing entry when the request JSON carries HTTP_REQUEST.
 * It creates, updates, deletes and lists custom reports through the persistence layer, and it
 * reloads the view map after updates and full deletes; getReportView also reloads that map
 * whenever it is asked for a view ID it does not know.
 */
package com.calvodex.dsp.fileaudit.component.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.constants.AuditRuleVariableSets;
import com.calvodex.dsp.fileaudit.objects.reports.DspReportView;
import com.calvodex.dsp.fileaudit.objects.reports.alert.AlertReportView;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditReportShareType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditReportSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditReportSearchType;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.LocaleSettings;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.reports.DashBoardInputManager;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.reports.view.UndefinedViewException;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAuditReportViewManager {
	/**
	 * volatile so that the unlocked first check in getInstance sees either null or a fully
	 * constructed instance whose constructor has already loaded the views.
	 */
	private static volatile FileAuditReportViewManager instance = null;
	/**
	 * Maps each view ID to a template view object. Every reload replaces the whole map, and an
	 * entry may hold null when its class could not be built.
	 */
	private static HashMap<Long, DspReportView> allViewsClassMap = null;
	private static Logger logger = Logger.getLogger("com.adventnet");
	/**
	 * These IDs are looked up once, at class initialisation, from the named tables and keys, and
	 * are then compared against request and category values.
	 */
	public static final Long TAB_ID =
			DBObjectUtil.getUVHValues("DspTotalTabs", "DspTotalTabs:tab_id:2");
	public static final Long SCHEMA_REPORT_ID =
			DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAU_1");
	private static final Long AUDIT_REPORT =
			DBObjectUtil.getUVHValues("DspTotalSubTabs", "DspTotalSubTabs:SUB_TAB_ID:FAU_1");
	private static final Long ACCESS_ANALYSIS =
			DBObjectUtil.getUVHValues("DspTotalSubTabs", "DspTotalSubTabs:SUB_TAB_ID:FAU_2");
	public static final Long SERVER_SPECIFIC_REPORT_CATEGORY_ID = DBObjectUtil
			.getUVHValues("DspFileAuditReportCategories", "DspFileAuditReportCategories:CATEGORY_ID:FAU_9");
	public static final Long CUSTOM_GLOBAL_REPORT_CATEGORY_ID = DBObjectUtil
			.getUVHValues("DspFileAuditReportCategories", "DspFileAuditReportCategories:CATEGORY_ID:FAU_10");
	
	/**
	 * Keyed by "reportID_localeID": report 12 under locale 3 gives "12_3", so each language keeps
	 * its own translated view names. Nothing in this class removes entries.
	 */
	private static HashMap<String, JSONObject> reportViewCache = new HashMap();
	/**
	 * Held only while writing to reportViewCache. The containsKey and get calls in
	 * getViewDetailsFromCache run without it.
	 */
	private static Object reportViewCacheLock = new Object();
	
	public static FileAuditReportViewManager getInstance() {
		// Double-checked locking. The outer check skips the lock once the instance exists. The
		// inner check stops two threads that both saw null from each building an instance and
		// loading every view twice.
		if (instance == null) {
			synchronized (FileAuditReportViewManager.class) {
				if (instance == null) {
					instance = new FileAuditReportViewManager();
				}
			}
		}
		return instance;
	}

	private FileAuditReportViewManager() {
		loadAllFileAuditViews();
	}

	public void loadAllFileAuditViews() {
		try {
			// A fresh map is assigned before loading. If the detail query or any entry throws, the
			// map keeps only the views added before the failure, and the error is only logged.
			allViewsClassMap = new HashMap<Long, DspReportView>();
			JSONArray viewList = FileAuditReportViewUtil.getAllViewDetails();
			if (viewList != null) {
				int len = viewList.length();
				for (int index = 0; index < len; index++) {
					JSONObject viewObject = viewList.getJSONObject(index);
					// CLASS_NAME must be a name Class.forName can resolve, and the JSON object
					// itself is passed to that class's constructor.
					String className = viewObject.get("CLASS_NAME").toString();
					Long viewId = viewObject.getLong("REPORT_VIEW_ID");
					// A class that cannot be built is stored as null under its ID. getReportView
					// then finds the key, skips the reload and returns null for that view.
					allViewsClassMap.put(viewId, loadReportViewClass(className, viewObject));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while initializing the view ->", e);
		}
	}

	// Report view classes are built through their first constructor, which takes the view details
	@SuppressWarnings({"rawtypes", "unchecked"})
  private static DspReportView loadReportViewClass(String className, JSONObject dataMap) {
		try {
			Class cl = Class.forName(className);
			Constructor c = cl.getConstructors()[0];
			DspReportView dspViewObject = (DspReportView) c.newInstance(new Object[]{dataMap});
			return dspViewObject;
		} catch (Exception ex) {
			// Any reflection failure (a missing class, no public constructor, or a constructor
			// that throws) yields null instead of an exception.
			ex.printStackTrace();
			return null;
		}
	}

	private DspReportView getReportView(Long viewID) {
		// An unknown ID triggers a full reload, so views stored after startup, such as those of
		// newly created custom reports, become reachable. A null ID skips the reload and ends in
		// null, because HashMap returns nothing for an absent null key.
		if((viewID != null) && (allViewsClassMap.containsKey(viewID) == false)){
			loadAllFileAuditViews();
		}
		DspReportView dspReportView = null;
		if (allViewsClassMap.get(viewID) != null) {
			try {
				// Callers receive the result of clone() rather than the map entry, so the
				// per-request user and server are set on that clone.
				dspReportView = allViewsClassMap.get(viewID).clone();
			} catch (CloneNotSupportedException cloneNotSupportedException) {
				cloneNotSupportedException.printStackTrace();
			}
		}
		return dspReportView;
	}

	private DspReportView getReportView(Long viewID, Long userID, Long serverID) throws UndefinedViewException {
		// Binds the view to the requesting user and server. A missing view becomes
		// UndefinedViewException, so callers of this overload never receive null.
		DspReportView reportView = getReportView(viewID);
		if (reportView != null) {
			reportView.setServerID(serverID);
			reportView.setUserID(userID);
			return reportView;
		}
		throw new UndefinedViewException("Report view not found for view Id " + viewID);
	}
	
	public JSONObject getAuditReportDetails(Long reportID, Long serverID) throws Exception {
		// The serverID argument plays no part here; the result comes from the per-locale cache.
		return getViewDetailsFromCache(reportID);
	}
	

	private JSONObject getViewDetailsFromCache(Long reportID) throws Exception {
		// Builds a report summary the first time a report and locale pair is requested: graph,
		// table and plain view lists, plus an input map covering all of the report's views.
		if (reportID == null) {
			throw new Exception("Report ID is null.");
		} else {
			Long localeID = LocaleSettings.getInstance().getSelectedLocaleId();
			String key = reportID + "_" + localeID;
			if (!reportViewCache.containsKey(key)) {
				JSONObject auditReportInfo = new JSONObject();
				JSONObject viewIDsDetail = FileAuditReportViewUtil.getViewIdForReports(reportID);
				// When the report has no view details nothing is cached, and the get below returns
				// null.
				if (viewIDsDetail != null) {
					JSONArray viewArray = viewIDsDetail.getJSONArray("graphViewIDs");
					// If getViewDetails throws for an unknown view, the exception leaves this
					// method before the put, so a broken summary is never cached.
					auditReportInfo.put("GRAPH_VIEW", getViewDetails(viewArray));
					viewArray = viewIDsDetail.getJSONArray("tableViewIDs");
					auditReportInfo.put("TABLE_VIEW", getViewDetails(viewArray));
					viewArray = viewIDsDetail.getJSONArray("plainViewIDs");
					auditReportInfo.put("PLAIN_VIEW", getViewDetails(viewArray));
					viewArray = viewIDsDetail.getJSONArray("allViewIDs");
					auditReportInfo.put("REPORT_INPUT_MAP", getViewInputs(viewArray));
					synchronized(reportViewCacheLock) {
						reportViewCache.put(key, auditReportInfo);
					}
				}
			}

			return (JSONObject) reportViewCache.get(key);
		}
	}

	public JSONArray getCustomReports(Long serverID, Long userID) throws Exception {
		JSONArray reportNameList = new JSONArray();
		// Lists the server-based custom reports for this user and server as OBJECT_ID/OBJECT_NAME
		// pairs. The name arrives already translated from getAssociatedReports.
		AuditReportSearchQuery searchQuery =
				AuditReportSearchQuery.builder(AuditReportSearchType.SERVER_BASED_CUSTOM_REPORT).userID(userID)
				.serverID(serverID).build();
		ArrayList<HashMap<String, Object>> reportList = getAssociatedReports(searchQuery);

		for (HashMap<String, Object> reportDetail : reportList) {
			JSONObject reportObject = new JSONObject();
			reportObject.put("OBJECT_ID", reportDetail.get("REPORT_ID"));
			reportObject.put("OBJECT_NAME", reportDetail.get("REPORT_DISPLAY_NAME"));
			reportNameList.put(reportObject);
		}
		return reportNameList;
	}

	private JSONObject getViewInputs(JSONArray viewArray) throws JSONException, Exception {
		JSONObject viewInputdetails = new JSONObject();
		if (viewArray != null) {
			for (int index = 0; index < viewArray.length(); index++) {
				// Keys are view IDs as strings, and each maps to that view's input list from
				// InputManager.
				viewInputdetails.put(viewArray.get(index).toString(),
						InputManager.getReportInputListMap(viewArray.getLong(index), null));
			}
		}
		return viewInputdetails;
	}
	private JSONArray getViewDetails(JSONArray viewIDs) throws JSONException, UndefinedViewException {
		JSONArray viewDetailsArray = new JSONArray();
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		if (viewIDs != null) {
			for (int index = 0; index < viewIDs.length(); index++) {

				// Uses the one-argument lookup, so a view ID that is still missing after the
				// reload returns null and is turned into an exception just below.
				DspReportView reportView = getReportView(viewIDs.getLong(index));
				if (reportView == null) {
					throw new UndefinedViewException("View Id " + viewIDs.getLong(index)
					+ " not found in Audit View Details");
				}
				JSONObject viewDetail = new JSONObject();
				viewDetail.put("OBJECT_ID", reportView.getViewID());
				viewDetail.put("OBJECT_NAME", RB.getString(reportView.getViewDisplayName()));
				viewDetail.put("RETURN_TYPE", reportView.getViewReturnType());
				viewDetail.put("IS_DEFAULT_VIEW", reportView.getIsCustomView());
				viewDetailsArray.put(viewDetail);
			}
		}
		return viewDetailsArray;
	}

	public JSONObject getCatgoriesDetail(Long priorityID, Long serverID, Long userID) throws Exception {
		JSONObject auditReportDetais = new JSONObject();
		// The priority ID is resolved to a sub-tab under TAB_ID, and that sub-tab drives both the
		// category list and its default report.
		Long subTabId = FileAuditReportViewUtil.getTabIdFromPriorityId(priorityID, TAB_ID);
		auditReportDetais.put("REPORT_LIST",
				FileAuditReportViewUtil.getCategoriesList(subTabId, serverID, userID, Boolean.FALSE));
		auditReportDetais.put("DEFAULT_REPORT", FileAuditReportViewUtil.getSubTabsDefaultReport(subTabId));
		auditReportDetais.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());
		auditReportDetais.put("DASHBOARD_TIME_PERIOD_MAP",
				DashBoardInputManager.getInstance().getAllDashBoardTimePeriod("server_overview"));
		auditReportDetais.put("FILTER", ServerUtil.getInstance()
				.mapToJSONObject(AuditRuleVariableSets.SERVER_REPORT_RULE_VARIABLE_SET.getRuleSet(null)));
		return auditReportDetais;
	}

	public JSONObject getViewResult(JSONObject jsonData) throws Exception {
		JSONObject viewResult = new JSONObject();
		DspReportView reportView;
		Long serverID = jsonData.getLong("SERVER_ID");
		Long viewID = jsonData.getLong("VIEW_ID");
		Long returnType = jsonData.getLong("RETURN_TYPE");
		Long userId = jsonData.getLong("USER_ID");
		// Ownership is checked before any view is built, so a user who fails the check gets an
		// exception and no data is returned.
		if (FileAuditReportViewUtil.validateOwnerInfo(viewID, userId)) {
			reportView = getReportView(viewID, userId, serverID);
			// PROFILE_ID is a JSON array of longs, copied into a list for the alert view. When it
			// is absent, an alert view gets null set as its profile list.
			if (jsonData.has("PROFILE_ID")) {
				JSONArray profileIds = jsonData.getJSONArray("PROFILE_ID");
				ArrayList<Long> profileIdList = new ArrayList<>();
				for (int index = 0; index < profileIds.length(); index++) {
					profileIdList.add(profileIds.getLong(index));
				}
				((AlertReportView) reportView).setProfileId(profileIdList);
			} else if (reportView instanceof AlertReportView) {
				((AlertReportView) reportView).setProfileId(null);
			}
			// Only the table and graph return types produce data. Any other value leaves
			// viewResult as the empty object created above.
			if ((returnType != null) && (returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW))) {
				viewResult = reportView.getViewData(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
			} else if ((returnType != null) && (returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW))) {
				viewResult = reportView.getViewData(jsonData, ReportViewConstants.ReturnType.GRAPH_VIEW);
			}

			// The audit entry is written only after the view data is built, so a query that throws
			// leaves no audit entry.
			if (jsonData.has("HTTP_REQUEST")) {
				storeInternalAuditing(jsonData, reportView.getReportDisplayName());
			}

		} else {
			throw new Exception("The user ID " + userId + " cannot view the report having view ID " + viewID);
		}
		return viewResult;
	}

	public void exportView(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData)
			throws Exception {
		DspReportView reportView;
		Long serverID = jsonData.getLong("SERVER_ID");
		Long viewID = jsonData.getLong("VIEW_ID");
		Long userId = jsonData.getLong("USER_ID");
		// Follows the same ownership rule as getViewResult. The view writes the export directly to
		// the response, and the audit entry comes after that.
		if (FileAuditReportViewUtil.validateOwnerInfo(viewID, userId)) {
			reportView = getReportView(viewID, userId, serverID);
			reportView.exportViewData(request, response, jsonData);
			if (jsonData.has("HTTP_REQUEST")) {
				storeInternalAuditing(jsonData, reportView.getReportDisplayName());
			}

		} else {
			throw new Exception("The user ID " + userId + " cannot view the report having view ID " + viewID);
		}
	}

	public DspReportView getReportview(JSONObject jsonData) throws Exception {
		Long viewID = jsonData.getLong("VIEW_ID");
		Long serverID = null;
		Long userId = null;
		// SERVER_ID and USER_ID are optional here and stay null when absent.
		if (jsonData.has("SERVER_ID")) {
			serverID = jsonData.getLong("SERVER_ID");
		}
		if (jsonData.has("USER_ID")) {
			userId = jsonData.getLong("USER_ID");
		}
		DspReportView reportView = getReportView(viewID, userId, serverID);
		return reportView;
	}

	public void cloneReport(Long reportID) throws Exception {
		// Copies the report's rows through cloneDspReports and stores the copy with one add call.
		DataObject dObj = FileAuditReportViewUtil.cloneDspReports(reportID);
		CommonUtil.getPersistence().add(dObj);
	}

	public JSONObject deleteCustomReports(JSONObject jsonData) throws Exception {
		List<String> reportIds = new ArrayList<>();
		JSONArray validReportIds = new JSONArray();
		Long userID = jsonData.getLong("USER_ID");
		JSONObject result = new JSONObject();
		// Status codes set below: 0 when none of the requested IDs match, 1 when every requested
		// ID matched and was deleted, and 2 when only some did. 3 is only the starting value.
		result.put("DELETE_STATUS", 3);
		if (jsonData.has("SELECTED_LIST")) {
			// SELECTED_LIST is a comma-separated string such as "5,7,9". The parts stay strings
			// and go into the criteria unchanged. Without SELECTED_LIST the list is empty.
			reportIds = Arrays.asList(jsonData.get("SELECTED_LIST").toString().split(","));
		}
		logger.log(Level.INFO, "Going to delete selected report ids -" + reportIds.toString());
		Join join = new Join("DspReports", "DspFileAuditReportCategoryMapping", new String[]{"REPORT_ID"},
				new String[]{"REPORT_ID"}, 2);
		// Only custom reports whose category mapping belongs to the requesting user match. Default
		// reports and other users' reports are therefore left out of both the count and the
		// delete.
		Criteria criteria =
				new Criteria(Column.getColumn("DspReports", "REPORT_ID"), reportIds.toArray(), 8);
		criteria = criteria.and(Column.getColumn("DspReports", "IS_CUSTOM_REPORT"), Boolean.TRUE, 0);
		criteria =
				criteria.and(Column.getColumn("DspFileAuditReportCategoryMapping", "USER_ID"), userID, 0);
		DeleteQuery deleteQuery = new DeleteQueryImpl("DspReports");
		deleteQuery.addJoin(join);
		deleteQuery.setCriteria(criteria);
		// The same join and criteria are run first as a select, so the matching IDs and their
		// count are known before the rows are deleted.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspReports"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(join);
		selectQuery.setCriteria(criteria);
		DataObject preDObj = CommonUtil.getPersistence().get(selectQuery);

		if (preDObj.isEmpty()) {
			result.put("DELETE_STATUS", 0);
			return result;
		}
		// The IDs collected here are returned as deletedReportIds, so the caller learns which of
		// the requested reports actually went.
		Iterator<Row> iter = preDObj.getRows("DspReports");
		while (iter.hasNext()) {
			Row row = iter.next();
			validReportIds.put(row.getLong("REPORT_ID"));
		}
		int preDeleteSize = preDObj.size("DspReports");

		CommonUtil.getPersistence().delete(deleteQuery);

		result.put("deletedReportIds", validReportIds);

		// Example: SELECTED_LIST "5,7,9" with only 5 and 9 matching gives preDeleteSize 2 against
		// 3 requested, so the status is 2 and the view map is not reloaded. A repeated ID in the
		// list also makes the two sizes differ.
		if (preDeleteSize == reportIds.size()) {
			result.put("DELETE_STATUS", 1);
			loadAllFileAuditViews();
		} else {
			result.put("DELETE_STATUS", 2);
		}
		return result;
	}

	/**
	 * Fills the report editor. With report_id it returns the stored report's flags, texts and
	 * filter. Without it, it returns an empty form whose filter rule set follows the caller's
	 * isGlobalReport flag.
	 */
	public JSONObject getReportConfiguration(JSONObject jsonData) throws Exception {
		JSONObject reportDetail = new JSONObject();
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		Long reportId = null;
		if (jsonData.has("report_id")) {
			reportId = jsonData.getLong("report_id");
		}
		reportDetail.put("isDefaultReport", Boolean.FALSE);
		if (reportId != null) {
			JSONObject reportViewDetails = FileAuditReportViewUtil.getViewIdForReports(reportId);
			JSONArray tableList = reportViewDetails.getJSONArray("tableViewIDs");
			// The report is reached through its first table view, whose view object supplies the
			// report ID, the names and the rule set ID. A report with no table view throws here.
			Long viewId = tableList.getLong(0);
			DspReportView reportView = getReportView(viewId);
			ArrayList<HashMap<String, Object>> detailsList =
					CommonDBUtils.getTableValues("DspFileAuditReportCategoryMapping",
							new Criteria(
									Column.getColumn("DspFileAuditReportCategoryMapping", "REPORT_ID"),
									reportView.getReportID(), 0));
			// Exactly one category mapping row is expected. Zero or several rows leave only
			// isDefaultReport false plus an error resource key.
			if (detailsList.size() == 1) {
				HashMap<String, Object> detail = (HashMap<String, Object>) detailsList.get(0);
				Long serverID = (Long) detail.get("SERVER_ID");
				Long shareType = (Long) detail.get("SHARE_TYPE");
				// A null SERVER_ID in the mapping marks a global report, and that flag also
				// selects the global rule variable set below.
				reportDetail.put("isGlobalReport",
						(serverID == null) ? Boolean.TRUE : Boolean.FALSE);
				reportDetail.put("isPublicReport",
						AuditReportShareType.ALL_USER.getValue().equals(shareType) ? Boolean.TRUE
								: Boolean.FALSE);
				reportDetail.put("report_id", reportView.getReportID());
				reportDetail.put("report_name", RB.getString(reportView.getReportDisplayName()));
				reportDetail.put("report_description", RB.getString(reportView.getReportDescription()));
				// isDefaultReport is the inverse of the view's custom-report flag.
				reportDetail.put("isDefaultReport", (reportView.getIsCustomReport() == false));
				AuditRuleVariableSets ruleSet =
						((Boolean) reportDetail.get("isGlobalReport")) ? AuditRuleVariableSets.GLOBAL_REPORT_RULE_VARIABLE_SET
								: AuditRuleVariableSets.SERVER_REPORT_RULE_VARIABLE_SET;
				reportDetail.put("reportFilter", ServerUtil.getInstance()
						.mapToJSONObject(ruleSet.getRuleSet(reportView.getRuleSetId(), jsonData)));
			}
			else{
				reportDetail.put("error", "dsp.common.invalid_report");
			}
			
		} else {
			// getBoolean throws when isGlobalReport is missing, so a new-report request must send
			// it.
			Boolean isGlobalReport = jsonData.getBoolean("isGlobalReport");
			reportDetail.put("isGlobalReport", isGlobalReport);
			reportDetail.put("isPublicReport", Boolean.FALSE);
			reportDetail.put("report_id", JSONObject.NULL);
			reportDetail.put("report_name", JSONObject.NULL);
			reportDetail.put("report_description", JSONObject.NULL);
			AuditRuleVariableSets ruleSet = (isGlobalReport) ? AuditRuleVariableSets.GLOBAL_REPORT_RULE_VARIABLE_SET
					: AuditRuleVariableSets.SERVER_REPORT_RULE_VARIABLE_SET;
			reportDetail.put("reportFilter",
					ServerUtil.getInstance().mapToJSONObject(ruleSet.getRuleSet(null, jsonData)));
		}
		return reportDetail;
	}

	/**
	 * Without report_id this creates a custom report from the template report; otherwise it
	 * updates the given report. STATUS is 1 on success and 0 otherwise, with ERROR_MESSAGE set for
	 * name clashes and ownership failures.
	 */
	public JSONObject createCustomReport(JSONObject reportData) throws Exception {
		Iterator rows;
		Row mappingRow;
		Row row;

		JSONObject saveStatus = new JSONObject();
		saveStatus.put("STATUS", 0);
		if (!reportData.has("report_id")) {
			// The template report SCHEMA_REPORT_ID is cloned into a DataObject. Its report,
			// category mapping, view and rule-mapping rows are rewritten below before the single
			// add at the end.
			DataObject dObj = FileAuditReportViewUtil.cloneDspReports(SCHEMA_REPORT_ID);
			Long serverID = reportData.getBoolean("isGlobalReport") ? null
					: reportData.getLong("SERVER_ID");
			// The name check runs before any row is changed or any rule set is created, so a clash
			// returns with nothing stored. If the clone is empty, STATUS stays 0 with no message.
			if (isReportNameExist(reportData.get("report_name").toString(), null, serverID,
					reportData.getLong("USER_ID")) == true) {
				saveStatus.put("STATUS", 0);
				saveStatus.put("ERROR_MESSAGE", "dsp.fileaudit.report.name_already_exist");
				return saveStatus;
			}

			if (!dObj.isEmpty()) {
				row = dObj.getRow("DspReports");
				row.set("REPORT_NAME", reportData.get("report_name").toString());
				row.set("REPORT_DISPLAY_NAME", reportData.get("report_name").toString());
				row.set("DESCRIPTION", reportData.get("report_description").toString());
				row.set("IS_CUSTOM_REPORT", Boolean.TRUE);
				// Creation and modification times are stored in seconds since the epoch.
				row.set("CREATION_TIME", System.currentTimeMillis() / 1000L);
				row.set("MODIFICATION_TIME", System.currentTimeMillis() / 1000L);
				dObj.updateRow(row);

				// SERVER_ID keeps -1 only when the request has no SERVER_ID and the report is not
				// global. A global report stores null and goes into the custom global category.
				Long serverId = -1L;
				Long userId = reportData.getLong("USER_ID");
				Long reportShareType = AuditReportShareType.OWNER_ONLY.getValue();
				if ((reportData.has("SERVER_ID"))) {
					serverId = reportData.getLong("SERVER_ID");
				}
				Long categoryId = SERVER_SPECIFIC_REPORT_CATEGORY_ID;
				if ((reportData.has("isGlobalReport"))
						&& (reportData.getBoolean("isGlobalReport"))) {
					serverId = null;
					categoryId = CUSTOM_GLOBAL_REPORT_CATEGORY_ID;
				}
				// A report is shared with all users only when isPublicReport is present and true;
				// otherwise it stays owner-only.
				if ((reportData.has("isPublicReport"))
						&& (reportData.getBoolean("isPublicReport"))) {
					reportShareType = AuditReportShareType.ALL_USER.getValue();
				}

				mappingRow = dObj.getRow("DspFileAuditReportCategoryMapping");
				mappingRow.set("SERVER_ID", serverId);
				mappingRow.set("IS_CUSTOM_VIEW", Boolean.TRUE);
				mappingRow.set("CATEGORY_ID", categoryId);
				mappingRow.set("USER_ID", userId);
				mappingRow.set("SHARE_TYPE", reportShareType);
				dObj.updateRow(mappingRow);

				for (rows = dObj.getRows("DspReportViews"); rows.hasNext();) {
					Row viewRow = (Row) rows.next();
					viewRow.set("IS_CUSTOM_VIEW", Boolean.TRUE);

					dObj.updateRow(viewRow);
				}
				// A new rule set is built from reportFilter.ruleSet. Every cloned view
				// rule-mapping row is then pointed at it, so all views of the new report share one
				// filter.
				Long ruleSetId = RulesManager.getInstance().createRuleSet(
						((JSONObject) reportData.get("reportFilter")).getJSONArray("ruleSet"),
						reportData.get("report_name").toString(),
						reportData.get("report_description").toString());

				for (rows = dObj.getRows("DspReportViewRuleSetMapping"); rows.hasNext();) {
					Row viewRuleMappingRow = (Row) rows.next();
					viewRuleMappingRow.set("RULE_SET_ID", ruleSetId);
					dObj.updateRow(viewRuleMappingRow);
				}
				// The new views are not put into the view map here. getReportView reloads the map
				// the first time one of their IDs is requested.
				CommonUtil.getPersistence().add(dObj);
				saveStatus.put("STATUS", 1);
			}

		} else {
			Long reportId = reportData.getLong("report_id");
			String reportName = reportData.get("report_name").toString();
			Long userID = reportData.getLong("USER_ID");
			Long serverID = (reportData.getBoolean("isGlobalReport")) ? null
					: reportData.getLong("SERVER_ID");
			// The stored rows are loaded first. If nothing is found, no check or update runs and
			// STATUS stays 0.
			DataObject dObj = FileAuditReportViewUtil.getReportsDataObject(reportId);
			JSONObject viewObj = FileAuditReportViewUtil.getViewIdForReports(reportId);
			viewObj.getJSONArray("allViewIDs");
			Long reportShareType = AuditReportShareType.OWNER_ONLY.getValue();
			if ((reportData.has("isPublicReport")) && (reportData.getBoolean("isPublicReport"))) {
				reportShareType = AuditReportShareType.ALL_USER.getValue();
			}

			if (!dObj.isEmpty()) {
				row = dObj.getRow("DspReports");
				mappingRow = dObj.getRow("DspFileAuditReportCategoryMapping");
				// The name check uses the stored owner's user ID and passes the report's own ID,
				// so its search also carries a REPORT_ID criterion built from that ID.
				if (isReportNameExist(reportName, reportId, serverID,
						mappingRow.getLong("USER_ID")) == true) {
					saveStatus.put("STATUS", 0);
					saveStatus.put("ERROR_MESSAGE", "dsp.fileaudit.report.name_already_exist");
					return saveStatus;
				}
				// Only the user recorded in the mapping may update the report. A mapping with no
				// USER_ID refuses every caller.
				if ((mappingRow.get("USER_ID") == null)
						|| (!mappingRow.getLong("USER_ID").equals(userID))) {
					saveStatus.put("STATUS", 0);
					saveStatus.put("ERROR_MESSAGE", "dsp.audit.report.profile_not_updated");
					return saveStatus;
				}
				row.set("REPORT_NAME", reportData.get("report_name").toString());
				row.set("REPORT_DISPLAY_NAME", reportData.get("report_name").toString());
				row.set("DESCRIPTION", reportData.get("report_description").toString());
				row.set("IS_CUSTOM_REPORT", Boolean.TRUE);
				row.set("MODIFICATION_TIME", System.currentTimeMillis() / 1000L);
				dObj.updateRow(row);
				// Only SHARE_TYPE changes on the mapping. The server and category stay as they
				// were created, so this path cannot turn a report from global to server-specific
				// or back.
				mappingRow.set("SHARE_TYPE", reportShareType);
				dObj.updateRow(mappingRow);
				Row viewRow = dObj.getRow("DspReportViewRuleSetMapping");
				// The existing rule set is updated in place with the new rules, so the mapping
				// rows keep pointing to the same RULE_SET_ID.
				if (viewRow != null) {
					Long ruleSetId = (Long) viewRow.get("RULE_SET_ID");
					RulesManager.getInstance().updateRuleSet(ruleSetId,
							((JSONObject) reportData.get("reportFilter")).getJSONArray("ruleSet"));
				}
				CommonUtil.getPersistence().update(dObj);
				// After the update is stored, the view map is reloaded so that later getReportView
				// calls build views from the stored details.
				loadAllFileAuditViews();
				saveStatus.put("STATUS", 1);
			}
		}
		return saveStatus;
	}

	/**
	 * Builds a localised message for the internal auditing log and records it as a critical READ
	 * action tied to the request in HTTP_REQUEST. Every exception is logged and swallowed, so the
	 * viewing or export that called this still completes.
	 */
	public void storeInternalAuditing(JSONObject jsonData, String reportName) {
    Long returnType;
    Boolean isTable = true;
    AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
    String message = null;
    Boolean tableManipulation = false;
    Boolean filter = false;
    try {
      // With SERVER_ID the message names the audited server; with SOURCE_ID it names a domain
      // object instead. With neither, the message stays null when it is recorded.
      if (jsonData.has("SERVER_ID")) {
        AuditServerObject auditServerObj =
            FileServerManager.getInstance().getAuditComputerObject(jsonData.getLong("SERVER_ID"));
        String serverName = auditServerObj.getAuditServerName();
        // Exports are recognised by FILE_FORMAT. For "pdf", {0} becomes pdf, {1} the translated
        // report name and {2} the server name.
        if (jsonData.has("FILE_FORMAT")) {
          message = RB.getString("dsp.fileaudit.internalAuditing.message.file_export");
          message = message.replace("{0}", jsonData.get("FILE_FORMAT").toString());
          message = message.replace("{1}", RB.getString(reportName));
          message = message.replace("{2}", serverName);
        } else if (jsonData.has("RETURN_TYPE")) {
          returnType = jsonData.getLong("RETURN_TYPE");
          if (returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
            isTable = false;
          }
          // For tables, sorting, paging or search outranks filtering, which outranks a plain view,
          // when choosing the message key.
          if (jsonData.has("SORT_DATA") || jsonData.has("PAGE_CRITERIA") || jsonData.has("SEARCH_DATA")) {
            tableManipulation = true;
          }
          if (jsonData.has("TABLE_FILTER_DATA") || jsonData.has("FILTER_DATA")) {
            filter = true;
          }
          if (!isTable) {
            message = RB.getString("dsp.fileaudit.internalAuditing.message.graph_viewed");
          } else {
            if (tableManipulation) {
              message = RB.getString("dsp.fileaudit.internalAuditing.message.table_manipulated");
            } else if (filter) {
              message = RB.getString("dsp.fileaudit.internalAuditing.message.table_filtered");
            } else {
              message = RB.getString("dsp.fileaudit.internalAuditing.message.table_viewed");
            }
          }
          message = message.replace("{0}", RB.getString(reportName));
          message = message.replace("{1}", serverName);
        }else{
        	// A request that carries SERVER_ID but neither FILE_FORMAT nor RETURN_TYPE is logged
        	// as a graph view.
        	message = RB.getString("dsp.fileaudit.internalAuditing.message.graph_viewed");
            message = message.replace("{0}", RB.getString(reportName));
            message = message.replace("{1}", serverName);
        }
      }else if (jsonData.has("SOURCE_ID")) {
		    	message = RB.getString("dsp.fileaudit.internalAuditing.message.graph_viewed");
	        message = message.replace("{0}", RB.getString(reportName));
	        // The domain object's OBJECT_NAME fills {1} in place of a server name.
	        HashMap<String, Object> domainObject = DomainDetailsAPI.getDomainObject(jsonData.getLong("SOURCE_ID"));
	        message = message.replace("{1}", domainObject.get("OBJECT_NAME").toString());
      }
      InternalAuditing.getInstance().updateInternalAuditing(
          AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL,
          TechnicianActionsConstants.READ, message, null, null, null, null, "DATASECURITY PLUS",
          (HttpServletRequest) jsonData.get("HTTP_REQUEST"));
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Error while providing data for internalauditing ->", e);
    }
  }
	
	
	/**
	 * Runs the search object's query and turns each DspReports row into a map. The display name is
	 * translated, and owner, visibility and server are read from that report's category mapping
	 * row.
	 */
	public ArrayList<HashMap<String, Object>> getAssociatedReports(AuditReportSearchQuery searchObject) {
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
		try {
			SelectQuery sq = searchObject.getSelectQuery();
			// The full query is logged only at FINE level.
			logger.log(Level.FINE, "get Audit reports " +sq);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator reportsIterator = dataObj.getRows("DspReports");
			while (reportsIterator.hasNext()) {
				Row row = (Row) reportsIterator.next();
				HashMap<String, Object> reportsDetail = new HashMap<>();
				reportsDetail.put("REPORT_ID", row.get("REPORT_ID"));
				reportsDetail.put("REPORT_NAME", row.get("REPORT_NAME"));
				reportsDetail.put("REPORT_DISPLAY_NAME", RB.getString((String) row.get("REPORT_DISPLAY_NAME")));
				reportsDetail.put("CREATION_TIME", row.get("CREATION_TIME"));
				reportsDetail.put("MODIFICATION_TIME", row.get("MODIFICATION_TIME"));
				reportsDetail.put("DESCRIPTION", row.get("DESCRIPTION"));
				reportsDetail.put("IS_CUSTOM_REPORT", row.get("IS_CUSTOM_REPORT"));

				Row mappingRow = dataObj.getRow("DspFileAuditReportCategoryMapping", new Criteria(
						Column.getColumn("DspFileAuditReportCategoryMapping", "REPORT_ID"), row.get("REPORT_ID"), 0));
				// These defaults describe a report with no mapping row: the default owner label,
				// visible to all users, and no server.
				reportsDetail.put("IS_USER_BASED", Boolean.FALSE);
				reportsDetail.put("OWNER", RB.getString("dsp.fileAudit.config.report.default"));
				reportsDetail.put("VISIBILITY", RB.getString(AuditReportShareType.ALL_USER.getI18nName()));
				reportsDetail.put("SERVER_ID", null);

				if (mappingRow != null) {
					// Owner-only reports are flagged as user based and show their owner. Shared
					// reports show an owner only when the mapping has a USER_ID.
					if (mappingRow.get("SHARE_TYPE").equals(AuditReportShareType.OWNER_ONLY.getValue())) {
						reportsDetail.put("IS_USER_BASED", Boolean.TRUE);
						reportsDetail.put("VISIBILITY", RB.getString(AuditReportShareType.OWNER_ONLY.getI18nName()));
						reportsDetail.put("OWNER", TechnicianHandler.getUserName(mappingRow.getLong("USER_ID")));
					} else if (mappingRow.getLong("USER_ID") != null) {
						reportsDetail.put("OWNER", TechnicianHandler.getUserName(mappingRow.getLong("USER_ID")));
					}
					reportsDetail.put("SERVER_ID", mappingRow.get("SERVER_ID"));
				}

				ret.add(reportsDetail);
			}
		} catch (Exception ex) {
			// A failed query is logged and the rows gathered so far are returned, so callers get
			// an empty or partial list rather than an exception.
			logger.log(Level.SEVERE, "Error while querying Reports ", ex);
		}
		return ret;
	}

	public int getAssociatedReportCount(AuditReportSearchQuery searchObject) throws Exception {
		// Uses the search object's count query instead of loading and counting rows.
		return QueryUtil.getCount(searchObject.getCountQuery());
	}

	/**
	 * Maps the two custom category IDs to their search types. Every other non-null ID falls back
	 * to the default global report search, and null throws.
	 */
	public AuditReportSearchType getSearchTypeForCategoryID(Long categoryID) {
		if (categoryID == null) {
			throw new NullPointerException("Category id is empty");
		} else if (categoryID.equals(SERVER_SPECIFIC_REPORT_CATEGORY_ID)) {
			return AuditReportSearchType.SERVER_BASED_CUSTOM_REPORT;
		} else if (categoryID.equals(CUSTOM_GLOBAL_REPORT_CATEGORY_ID)) {
			return AuditReportSearchType.CUSTOM_GLOBAL_REPORT;
		} else {
			return AuditReportSearchType.ALL_DEFAULT_GLOBAL_REPORT;
		}
	}

	private Boolean isReportNameExist(String reportName, Long reportID, Long serverID, Long userID)
			throws Exception {
		// A null or blank name such as "   " is rejected with an exception before any query runs.
		if ((reportName == null) || (reportName.trim().length() <= 0)) {
			throw new Exception("Enter a valid Report name");
		}
		ArrayList<HashMap<String, Object>> reportDetailList = new ArrayList<HashMap<String, Object>>();
		AuditReportSearchQuery.AuditReportSearchQueryBuilder searchQueryBuilder;
		searchQueryBuilder = AuditReportSearchQuery.builder(AuditReportSearchType.ALL_AUDIT_REPORT);
		// When a report ID is given, a REPORT_ID criterion built from it is added to the
		// all-reports search.
		if (reportID != null) {
			searchQueryBuilder.criteria(
					new Criteria(Column.getColumn("DspReports", "REPORT_ID"), reportID, 1));
		}
		reportDetailList = getInstance().getAssociatedReports(searchQueryBuilder.build());
		for (HashMap<String, Object> reportDetail : reportDetailList) {
			// The comparison is case-insensitive and uses the translated display name, so "Weekly
			// Access" clashes with "weekly access". The first match ends the scan.
			if ((reportName.equalsIgnoreCase((String) reportDetail.get("REPORT_DISPLAY_NAME")))){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
