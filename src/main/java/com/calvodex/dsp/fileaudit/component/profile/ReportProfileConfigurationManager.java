/*
 * Stores, reads and changes file-audit report and alert profiles, kept in persistence tables such
 * as DspReportProfileDetails, DspGlobalProfileServerMapping, DSPProfileRuleMapping and the
 * DspAlert* mapping tables. Reads go through getAssociatedReportProfiles, which runs a search
 * query and builds ReportProfile objects, optionally with rule sets and alert response details.
 * Writes go through createNewReportProfile and updateReportProfile, usually reached from
 * createOrUpdateAccessProfile. Both first check the name through isReportNameExist, which calls
 * back into the search path. Both then write in order: the profile row and its server mappings,
 * then the include and exclude rule mappings, then the alert rows built by mapAlertConfig. The
 * manager is a lazily created singleton, and REPORT_PROFILE_ID_NAME_MAP is the static state it
 * shares.
 */
package com.calvodex.dsp.fileaudit.component.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.sync.FileAuditAgentSync;
import com.calvodex.dsp.fileaudit.constants.AuditRuleVariableSets;
import com.calvodex.dsp.fileaudit.objects.profile.ReportProfile;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.DspResponseSecurityUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.TableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportProfileConfigurationManager {

	private static Logger logger = Logger.getLogger(ReportProfileConfigurationManager.class.getName());
	/**
	 * Maps a profile id to the name last saved for it. Within this class it is written only at the
	 * end of updateReportProfile, and it is a plain HashMap with no locking here.
	 */
	protected static final HashMap<Long, String> REPORT_PROFILE_ID_NAME_MAP = new HashMap<>();

	/**
	 * Volatile so that, with the double-checked locking in getInstance, a thread that sees a
	 * non-null value also sees a fully constructed object.
	 */
	private static volatile ReportProfileConfigurationManager instance = null;

	/**
	 * The first check skips the lock once the instance exists. The second check, inside the class
	 * lock, stops two threads that both saw null from each building an instance.
	 */
	public static ReportProfileConfigurationManager getInstance() {
		if (instance == null) {
			synchronized (ReportProfileConfigurationManager.class) {
				if (instance == null) {
					instance = new ReportProfileConfigurationManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Protected rather than private, so subclasses and same-package code can construct one; other
	 * callers go through getInstance.
	 */
	protected ReportProfileConfigurationManager() {
	}

	/**
	 * Sets SERVER_ID to serverID on every DspServerDashboardGraph row of the given DataObject,
	 * updating the rows in that object only. The caller must persist the object. Returns 1 after
	 * the loop, or 0 if any step throws; the stack trace is printed, not logged.
	 */
	public int createDefaultDashBoardGraph(Long serverID, DataObject dataObject) {
		try {
			Iterator iterator = dataObject.getRows("DspServerDashboardGraph");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				row.set("SERVER_ID", serverID);
				dataObject.updateRow(row);
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Writes IS_ENABLED = toggle on every DspReportProfileDetails row whose id is in reportids,
	 * using one IN criteria. MODIFICATION_TIME is stamped through the same helper with the current
	 * millis only when the first call did not return -1. The value returned is the result of the
	 * IS_ENABLED call.
	 */
	public int enableDisableReportProfile(List reportids, Boolean toggle, Long profileType) throws Exception {
		Criteria report_criteria = new Criteria(Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID"),
				reportids.toArray(), QueryConstants.IN);
		int returnValue = TableUtil.toggleColumnInTable("DspReportProfileDetails", report_criteria, "IS_ENABLED",
				toggle);
		if (returnValue != -1) {
			TableUtil.toggleColumnInTable("DspReportProfileDetails", report_criteria, "MODIFICATION_TIME",
					System.currentTimeMillis());
		}
		return returnValue;

	}

	/**
	 * Gathers the alert response settings of one profile id from five tables into a map with the
	 * keys SEVERITY, script_file, IS_SCRIPT_EXIST, SCRIPT_PARAMETERS, THRESHOLD and
	 * mailConfiguration. Returns null when there is no DspAlertConfigMapping row for the id. The
	 * declared type is Object, but getAssociatedReportProfiles casts the result to HashMap.
	 */
	private Object getAlertConfiguration(String alertid) throws Exception {
		HashMap<String, Object> alertConfigHashMap = null;
		Table baseTable = Table.getTable("DspAlertConfigMapping");
		SelectQuery sq = new SelectQueryImpl(baseTable);
		Criteria alert_criteria = new Criteria(Column.getColumn("DspAlertConfigMapping", "ALERTPROFILE_ID"), alertid,
				QueryConstants.EQUAL);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObj = CommonUtil.getPersistence().get("DspAlertConfigMapping", alert_criteria);
		if (!dataObj.isEmpty()) {
			Row alerConfigRow = dataObj.getFirstRow("DspAlertConfigMapping");
			alertConfigHashMap = new HashMap<String, Object>();
			alertConfigHashMap.put("SEVERITY", alerConfigRow.get("SEVERITY"));
			alertConfigHashMap.put("script_file", alerConfigRow.get("SCRIPT_PATH"));
			// Starts as true and turns false only for a plain file path that does not exist. A
			// null path, or a command run through powershell or wscript, keeps true.
			alertConfigHashMap.put("IS_SCRIPT_EXIST", true);
			if (alerConfigRow.get("SCRIPT_PATH") != null) {
				String scriptPath = alerConfigRow.get("SCRIPT_PATH").toString();
				// Commands run through an interpreter are not checked as file paths
				if (!(scriptPath.contains("powershell.exe") || scriptPath.contains("powershell ")
						|| scriptPath.contains("wscript.exe") || scriptPath.contains("wscript "))) {
					// The File check runs against the filesystem of the machine running this code.
					final File file = new File(scriptPath);
					if (!file.exists()) {
						alertConfigHashMap.put("IS_SCRIPT_EXIST", false);
					}
				}
			}
			// Parameters are read only when a script path is set. Each PARAMETER_ID is resolved to
			// a name through DspBatchFileParameterMapping.UNIQUE_ID, and an id with no name row is
			// left out. So SCRIPT_PARAMETERS can hold fewer {OBJECT_ID, OBJECT_NAME} entries than
			// there are mapping rows.
			if (alerConfigRow.get("SCRIPT_PATH") != null) {
				Table.getTable("DspAlertConfigMapping");
				JSONArray paramArray = new JSONArray();
				Criteria c = new Criteria(Column.getColumn("DspAlertScriptParameterMapping", "ALERTPROFILE_ID"),
						alertid, QueryConstants.EQUAL);
				DataObject scriptDObj = CommonUtil.getPersistence().get("DspAlertScriptParameterMapping", c);
				if (!scriptDObj.isEmpty()) {
					Iterator it = scriptDObj.getRows("DspAlertScriptParameterMapping");
					while (it.hasNext()) {
						Row paramRow = (Row) it.next();
						JSONObject temp = new JSONObject();
						temp.put("OBJECT_ID", paramRow.get("PARAMETER_ID"));
						Criteria paramNameCriteria = new Criteria(
								Column.getColumn("DspBatchFileParameterMapping", "UNIQUE_ID"),
								paramRow.get("PARAMETER_ID"), QueryConstants.EQUAL);
						DataObject tempDobj = CommonUtil.getPersistence().get("DspBatchFileParameterMapping",
								paramNameCriteria);
						if (!tempDobj.isEmpty()) {
							Row paramMapRow = tempDobj.getFirstRow("DspBatchFileParameterMapping");
							temp.put("OBJECT_NAME", paramMapRow.get("PARAMETER_NAME"));
							paramArray.put(temp);
						}
					}
				}
				alertConfigHashMap.put("SCRIPT_PARAMETERS", paramArray);
			}

			// The threshold map always carries IS_THRESHOLD_ENABLED and FilesizeBasedThreshold.
			// The four detail keys appear only when the flag is true and a threshold row exists.
			// The flag is unboxed, so the column must hold a non-null Boolean.
			HashMap<String, Object> thresholdHashMap = new HashMap<String, Object>();
			thresholdHashMap.put("IS_THRESHOLD_ENABLED", alerConfigRow.get("IS_THRESHOLD_ENABLED"));
			if ((Boolean) alerConfigRow.get("IS_THRESHOLD_ENABLED")) {
				Criteria c = new Criteria(Column.getColumn("DspAlertThresholdConfigMapping", "ALERTPROFILE_ID"),
						alertid, QueryConstants.EQUAL);
				DataObject threshDObj = CommonUtil.getPersistence().get("DspAlertThresholdConfigMapping", c);
				if (!threshDObj.isEmpty()) {
					Row temp = threshDObj.getFirstRow("DspAlertThresholdConfigMapping");
					thresholdHashMap.put("THRESH_COUNT", temp.get("THRESH_COUNT"));
					thresholdHashMap.put("TIME_INTERVAL", temp.get("TIME_INTERVAL"));
					thresholdHashMap.put("SOURCE_TYPE", temp.get("SOURCE_TYPE"));
					thresholdHashMap.put("THRESHOLD_TYPE", temp.get("THRESHOLD_TYPE"));
				}

			}
			// Boolean.parseBoolean yields true only for the text "true" in any case. An absent
			// parameter or any other value gives false.
			thresholdHashMap.put("FilesizeBasedThreshold",
					Boolean.parseBoolean(FAPPersUtil.getSyMParameter("FILESIZE_BASED_THRESHOLD")));
			alertConfigHashMap.put("THRESHOLD", thresholdHashMap);

			HashMap<String, Object> mailConfigurationHashMap = new HashMap<String, Object>();
			mailConfigurationHashMap.put("IS_EMAIL_NOTIFY", alerConfigRow.get("IS_EMAIL_NOTIFY"));
			// As with the threshold flag, IS_EMAIL_NOTIFY is unboxed and must be non-null. Mail
			// details are added only when it is true and a mail row exists.
			if ((Boolean) alerConfigRow.get("IS_EMAIL_NOTIFY")) {
				Criteria c = new Criteria(Column.getColumn("DspAlertMailConfigMapping", "ALERTPROFILE_ID"), alertid,
						QueryConstants.EQUAL);
				DataObject mailDObj = CommonUtil.getPersistence().get("DspAlertMailConfigMapping", c);
				if (!mailDObj.isEmpty()) {
					Row temp = mailDObj.getFirstRow("DspAlertMailConfigMapping");
					mailConfigurationHashMap.put("toAddress", temp.get("TO_ADDRESS"));
					mailConfigurationHashMap.put("subject", temp.get("SUBJECT"));
					mailConfigurationHashMap.put("content", temp.get("MESSAGE"));
					// "priority" holds the whole DspMailPriorityParameters row for the stored id
					// as JSON, built by getNameForID, not just a name.
					mailConfigurationHashMap.put("priority", getNameForID(
							Long.parseLong(temp.get("PRIORITY").toString()), "DspMailPriorityParameters"));
					// The mail limit and its period are reported only when NUMBER_OF_MAILS is set.
					// TIME_PERIOD is stored as the text of one JSON object. Wrapping it in
					// brackets turns text {...} into [{...}], and element 0 is that object again.
					if (temp.get("NUMBER_OF_MAILS") != null) {
						mailConfigurationHashMap.put("numberOfMails", temp.get("NUMBER_OF_MAILS"));
						String jsonString = "[" + (String) temp.get("TIME_PERIOD") + "]";
						JSONArray valueJSON = new JSONArray(jsonString);
						mailConfigurationHashMap.put("timePeriod", valueJSON.getJSONObject(0));
					}
				}
			}
			alertConfigHashMap.put("mailConfiguration", mailConfigurationHashMap);

		}
		return alertConfigHashMap;
	}

	/**
	 * Despite its name, returns every column of the first row in tableName whose OBJECT_ID equals
	 * objectID, as a JSON object keyed by column name. The code expects such a row to exist.
	 */
	private static JSONObject getNameForID(Long objectID, String tableName) throws Exception {
		JSONObject value = new JSONObject();
		Criteria c = new Criteria(new Column(tableName, "OBJECT_ID"), objectID, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get(tableName, c);
		Row valueRow = dObj.getFirstRow(tableName);
		List columns = valueRow.getColumns();
		for (int j = 0; j < columns.size(); j = j + 1) {
			value.put((String) columns.get(j), valueRow.get((String) columns.get(j)));
		}
		return value;
	}

	/**
	 * Runs the search object's select query once, walks its DspReportProfileDetails rows in result
	 * order, applies the optional range in memory and builds one ReportProfile per kept row.
	 * Further queries run per profile for global server mappings and, if asked, alert details.
	 * Returns null, not an empty list, when anything throws.
	 */
	public ArrayList<ReportProfile> getAssociatedReportProfiles(AuditProfileSearchQuery searchObject) {
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		ArrayList<ReportProfile> result = new ArrayList<>();
		try {
			// startIndex counts from 1 and endIndex is exclusive. Example: range start 3 with 2
			// objects gives endIndex 5. Rows 1 and 2 are skipped, rows 3 and 4 are kept, and row 5
			// stops the loop. With no range, every row is kept.
			int startIndex = 1;
			int endIndex = Integer.MAX_VALUE;
			int currentIndex = 0;
			if (searchObject.getRange() != null) {
				startIndex = searchObject.getRange().getStartIndex();
				endIndex = startIndex + searchObject.getRange().getNumberOfObjects();
			}
			logger.log(Level.FINE, "profileSearchquery is -" + searchObject.toString());
			SelectQuery sq = searchObject.getSelectQuery();
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			logger.log(Level.FINE, "DBResult of profileSearchquery is -" + dataObj.toString());
			Iterator detailsiterator = dataObj.getRows("DspReportProfileDetails");
			while (detailsiterator.hasNext()) {
				Row detailsrow = (Row) detailsiterator.next();

				if (++currentIndex < startIndex) {
					continue;
				} else if (currentIndex >= endIndex) {
					break;
				}
				ReportProfile profile = new ReportProfile((Long) detailsrow.get("REPORTPROFILE_ID"));
				// Name and description are stored as resource keys or text and passed through the
				// resource bundle. The names seen by isReportNameExist are therefore the
				// translated ones.
				profile.setName(RB.getString((String) detailsrow.get("REPORTPROFILE_NAME")));
				profile.setDescription(RB.getString((String) detailsrow.get("REPORTPROFILE_DESCRIPTION")));
				profile.setCreationTime((Long) detailsrow.get("CREATION_TIME"));
				profile.setModificationTime((Long) detailsrow.get("MODIFICATION_TIME"));
				profile.setIsEnabled((Boolean) detailsrow.get("IS_ENABLED"));
				profile.setIsGlobalProfile((Boolean) detailsrow.get("IS_GLOBAL_PROFILE"));
				profile.setIsCustomProfile((Boolean) detailsrow.get("IS_CUSTOM_PROFILE"));
				profile.setProfileType((Long) detailsrow.get("PROFILE_TYPE"));
				profile.setServerID((Long) detailsrow.get("SERVER_ID"));
				// A server profile counts as one server. For a global profile this is replaced
				// below by the number of its DspGlobalProfileServerMapping rows, and those server
				// ids are collected on the profile.
				profile.setServerCount(1);
				profile.setIsServerAutoConfigure((Boolean) detailsrow.get("AUTO_CONFIGURE"));
				
				Criteria criteria = new Criteria(
						Column.getColumn("DspGlobalProfileServerMapping", "REPORTPROFILE_ID"),
						profile.getReportProfileId(), QueryConstants.EQUAL);
				if (profile.getIsGlobalProfile()) {
					DataObject globalServerMappingDobj = CommonUtil.getPersistence()
							.get("DspGlobalProfileServerMapping", criteria);
					Iterator iter = globalServerMappingDobj.getRows("DspGlobalProfileServerMapping");
					int serverCount = 0;
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						profile.addServerIdToList((Long)row.get("SERVER_ID"));
						serverCount++;
					}
					profile.setServerCount(serverCount);
				}
				
				// Rule mappings are read from the same result object. They exist only if the
				// search query also selected DSPProfileRuleMapping. One include row and one
				// exclude row are looked up per profile, and an id stays unset when its row is
				// missing.
				if (dataObj.containsTable("DSPProfileRuleMapping")) {
					Criteria includeCriteria = new Criteria(
							Column.getColumn("DSPProfileRuleMapping", "IS_INCLUDE"),
							Boolean.TRUE, QueryConstants.EQUAL);
					includeCriteria = includeCriteria.and(
							Column.getColumn("DSPProfileRuleMapping", "PROFILE_ID"),
							profile.getReportProfileId(), QueryConstants.EQUAL);

					Criteria excludeCriteria = new Criteria(
							Column.getColumn("DSPProfileRuleMapping", "IS_INCLUDE"),
							Boolean.FALSE, QueryConstants.EQUAL);
					excludeCriteria = excludeCriteria.and(
							Column.getColumn("DSPProfileRuleMapping", "PROFILE_ID"),
							profile.getReportProfileId(), QueryConstants.EQUAL);
					Row includeRow = dataObj.getRow("DSPProfileRuleMapping", includeCriteria);
					Row excludeRow = dataObj.getRow("DSPProfileRuleMapping", excludeCriteria);
					if (includeRow != null) {
						profile.setIncludeRuleID(includeRow.getLong("RULE_SET_ID"));
					}
					if (excludeRow != null) {
						profile.setExcludeRuleID(excludeRow.getLong("RULE_SET_ID"));
					}
				}
				// Adds several queries per profile through getAlertConfiguration, so large result
				// sets with response detail cost many round trips.
				if (searchObject.getAddResponseDetail()) {
					profile.setResponseDetail((HashMap) getAlertConfiguration(profile.getReportProfileId().toString()));
				}
				// With sync data on, the rule values are taken in the form RulesManager prepares
				// for agents. Otherwise they come as rule maps from the global or the server
				// variable set, chosen by the profile's own global flag.
				if (searchObject.getAddFilterDetail() && searchObject.getSyncData()) {
					profile.setIncludeRuleArray(
							RulesManager.getInstance().getRuleSetValuesForAgent(profile.getIncludeRuleID()));
					profile.setExcludeRuleArray(
							RulesManager.getInstance().getRuleSetValuesForAgent(profile.getExcludeRuleID()));
				} else if (searchObject.getAddFilterDetail()) {
					profile.setIncludeRuleMap(
							(profile.getIsGlobalProfile() ? AuditRuleVariableSets.GLOBAL_PROFILE_RULE_VARIABLE_SET
									: AuditRuleVariableSets.SERVER_PROFILE_RULE_VARIABLE_SET)
											.getRuleSet(profile.getIncludeRuleID()));
					profile.setExcludeRuleMap(
							(profile.getIsGlobalProfile() ? AuditRuleVariableSets.GLOBAL_PROFILE_RULE_VARIABLE_SET
									: AuditRuleVariableSets.SERVER_PROFILE_RULE_VARIABLE_SET)
											.getRuleSet(profile.getExcludeRuleID()));
				}
				result.add(profile);
			}
			logger.log(Level.FINE, "Process DBResult of profileSearchquery is -" + result.toString());
			return result;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Report list ", e);
			return null;
		}
	}

	/**
	 * Uses the search object's separate count query, so the number does not depend on the range
	 * used for paging.
	 */
	public int getAssociatedReportProfilesCount(AuditProfileSearchQuery searchObject) {
		return QueryUtil.getCount(searchObject.getCountQuery());
	}

	/**
	 * Builds per-profile sync maps for one server. It searches with type
	 * SERVER_GLOBAL_AND_LOCAL_PROFILE for this server id and profile type, keeps only enabled
	 * profiles, and turns on filter detail, response detail and sync data. If the search returns
	 * null, the loop throws, the error is caught and logged, and an empty list is returned.
	 */
	public ArrayList<HashMap<String, Object>> getAssociatedReportProfileForSync(Long serverID,
			AuditProfileType type) {
		ArrayList<HashMap<String, Object>> syncList = new ArrayList<HashMap<String, Object>>();
		try {
			Criteria enabledCriteria = new Criteria(
					Column.getColumn("DspReportProfileDetails", "IS_ENABLED"),
					Boolean.valueOf(true), QueryConstants.EQUAL);
			AuditProfileSearchQuery searchQuery = AuditProfileSearchQuery
					.queryBuilder(AuditProfileSearchType.SERVER_GLOBAL_AND_LOCAL_PROFILE).serverId(serverID)
					.profileType(type).addFilterDetail(Boolean.TRUE).addResponseDetail(Boolean.TRUE)
					.syncData(Boolean.TRUE).criteria(enabledCriteria).build();
			ArrayList<ReportProfile> profileList = getAssociatedReportProfiles(searchQuery);
			for (ReportProfile profile : profileList) {
				HashMap<String, Object> reportDetail = profile.getReportProfileDetailForSync(serverID);
				syncList.add(reportDetail);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Problem - when getting details for sync-" , ex);
		}
		return syncList;
	}
	
	/**
	 * Builds the blank form for a new profile. The same rule-variable JSON, from the global or
	 * server set and fetched with a null rule id, is used for both include and exclude, along with
	 * the file-size threshold switch.
	 */
	public JSONObject getProfileCreateTemplate(Boolean isGlobal) throws JSONException, Exception {
		JSONObject template =new JSONObject();
		JSONObject ruleSetDetail =ServerUtil.getInstance().mapToJSONObject(
				(isGlobal ? AuditRuleVariableSets.GLOBAL_PROFILE_RULE_VARIABLE_SET
						: AuditRuleVariableSets.SERVER_PROFILE_RULE_VARIABLE_SET).getRuleSet(null));
		template.put("isGlobal", isGlobal);		
		template.put("includeRuleVariables",ruleSetDetail);
		template.put("excludeRuleVariables",ruleSetDetail);
		template.put("FilesizeBasedThreshold",Boolean.parseBoolean(FAPPersUtil.getSyMParameter("FILESIZE_BASED_THRESHOLD")));
		return template;
	}

	/**
	 * Entry point for saving a profile from request JSON. addType "save", in any case, creates a
	 * profile; any other value updates the one named by reportprofile_id. isAlertProfile defaults
	 * to true when absent. The result sits under PROFILE_STATUS, and every exception, including a
	 * missing key, becomes {status: 0, ERROR_MESSAGE: message} instead of propagating.
	 */
	public JSONObject createOrUpdateAccessProfile(final JSONObject reportJSON) {
		JSONObject responseJSON = new JSONObject();
		try {
			Boolean isAlert = Boolean.TRUE;
			if (reportJSON.has("isAlertProfile")) {
				isAlert = reportJSON.getBoolean("isAlertProfile");
			}
			String addType = reportJSON.getString("addType");
			if (addType.equalsIgnoreCase("save")) {
				responseJSON.put("PROFILE_STATUS",
						ReportProfileConfigurationManager.getInstance().createNewReportProfile(reportJSON, isAlert));

			} else {
				Long reportprofile_id = reportJSON.getLong("reportprofile_id");
				responseJSON.put("PROFILE_STATUS", ReportProfileConfigurationManager.getInstance()
						.updateReportProfile(reportprofile_id, reportJSON, isAlert));
			}
		} catch (Exception e) {
			try {
				JSONObject response = new JSONObject();
				response.put("status", 0);
				response.put("ERROR_MESSAGE", e.getMessage());
				responseJSON.put("PROFILE_STATUS", response);
			} catch (JSONException jException) {
				logger.log(Level.SEVERE, "Error while setting erro message", jException);
			}
		}
		return responseJSON;
	}

	/**
	 * Inner, non-static class holding a server id, a profile string and its own thread, which is
	 * created in the constructor. deleteRecords starts that thread. A Thread can be started only
	 * once, so a second call on the same object throws IllegalThreadStateException.
	 */
	public class DeleteAlertRecordsRunnable implements Runnable {
		private Long serverID;
		private String profileString;
		private Thread t;

		public DeleteAlertRecordsRunnable(Long serverID, String profileString) {
			this.serverID = serverID;
			this.profileString = profileString;
			t = new Thread(this);
		}

		public void deleteRecords() {
			t.start();
		}

		@Override
		public void run() {
		}
	}

	/**
	 * configObject must hold SELECTED_LIST (ids as strings) and PROFILE_TYPE. Only rows matching
	 * an id, that type and IS_CUSTOM_PROFILE = true are deleted. Returns 0 when none match, 2 when
	 * fewer rows were deleted than ids given, 1 when the counts agree, and -1 on error. Example:
	 * three ids, two of them custom, gives 2 deleted and return 2. Duplicate ids also count toward
	 * the list size.
	 */
	public int deleteReportProfile(HashMap<String, Object> configObject) {
		List<String> reportList = (List<String>) configObject.get("SELECTED_LIST");
		Long profileType = Long.valueOf(configObject.get("PROFILE_TYPE").toString()); 
		Criteria reportSelectCriteria = new Criteria(Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID"),
				reportList.toArray(), QueryConstants.IN);
		reportSelectCriteria = reportSelectCriteria.and(new Criteria(Column.getColumn("DspReportProfileDetails", "PROFILE_TYPE"), profileType,QueryConstants.EQUAL));
		// Only custom profiles can be deleted
		Criteria reportDeleteCriteria = reportSelectCriteria.and(new Criteria(Column.getColumn("DspReportProfileDetails", "IS_CUSTOM_PROFILE"),true,QueryConstants.EQUAL));
		try {
			DataObject dObj = CommonUtil.getPersistence().get("DspReportProfileDetails", reportDeleteCriteria);
			if (dObj.isEmpty()) {
				return 0;
			}
			// The count is read from the fetched rows before the delete, so that it can be
			// compared with the number of ids selected.
			int deleteSize = dObj.size("DspReportProfileDetails");
			CommonUtil.getPersistence().delete(reportDeleteCriteria);
			if (!(deleteSize == reportList.size())) {
				return 2;
			}
			if (profileType.longValue()==2) {
			}
			return 1;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while deleting report profile for file audit", e);
		}
		return -1;
	}
	
	/**
	 * Looks up the mapping row for one profile id and include flag. If none exists, a rule set is
	 * created from appliedRules with the given name and description, and a new mapping row is
	 * returned that is not yet saved; the caller must add it. If one exists, its rule set is
	 * replaced in place and null is returned. Errors are logged, not thrown.
	 */
	private Row updateRuleSet(Long profileId,JSONArray appliedRules,Boolean isInclude,String ruleName,String description) {
		Row row=null;
		try {
			Criteria criteria= new Criteria(Column.getColumn("DSPProfileRuleMapping" ,"IS_INCLUDE"),isInclude,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DSPProfileRuleMapping" , "PROFILE_ID"),profileId,QueryConstants.EQUAL));
			DataObject ruleDObj =CommonUtil.getPersistence().get("DSPProfileRuleMapping", criteria);
			if(ruleDObj==null || ruleDObj.isEmpty()) {
				row = new Row("DSPProfileRuleMapping");
				row.set("RULE_SET_ID", RulesManager.getInstance().createRuleSet(appliedRules, ruleName, description));
				row.set("PROFILE_ID", profileId);
				row.set("IS_INCLUDE", isInclude);
			}else {
				// Existing rule set is updated in place, so no new mapping row is returned
				row=ruleDObj.getRow("DSPProfileRuleMapping");
				RulesManager.getInstance().updateRuleSet((Long)row.get("RULE_SET_ID"), appliedRules);
				row=null;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while updating rule set for file audit profiles", e);
		}
		return row;
	}
	
	/**
	 * Updates an existing profile in steps: script command check, name check excluding this id,
	 * detail row and global server mappings, rule sets for custom profiles, then the alert rows
	 * rebuilt. An alert-config error is held in errorMessage and thrown only after the data has
	 * been written. The name map is updated last.
	 */
	public JSONObject updateReportProfile(Long reportprofile_id, JSONObject reportprofile_object,Boolean alertProfile) throws Exception {
		JSONObject response= new JSONObject();
		int status = 1;
		int method_status =1;
		String errorMessage= null;
		response.put("status", status);
		response.put("reportprofile_id", reportprofile_id);
		
		// Runs before the try block and before any write, so an invalid script command leaves the
		// stored profile unchanged and reaches the caller as an exception.
		if (alertProfile && (reportprofile_object != null) && reportprofile_object.has("alertConfig")) {
			JSONObject alerConfigObj = reportprofile_object.getJSONObject("alertConfig");
			if (alerConfigObj.has("script_file")) {
				JSONObject alertStatus = DspResponseSecurityUtil
						.checkIsValidCommand((String) alerConfigObj.get("script_file"));
				status = alertStatus.getInt("status");
				if (status == 0 && alertStatus.has("MESSAGE")) {
					errorMessage = alertStatus.getString("MESSAGE");
					throw new Exception(errorMessage);
				}
			}
		}
		try {
			String reportname = (String) reportprofile_object.get("ReportName");
			// A global request checks the name against all global profiles (null server). A local
			// one checks against the profiles of its SERVER_ID.
			Long reportServerId = reportprofile_object.getBoolean("isGlobal") ? null
					: reportprofile_object.getLong("SERVER_ID");
			logger.log(Level.FINE, "Updating Report Profile... " + reportname);
			if (isReportNameExist(reportname, alertProfile, reportprofile_id, reportServerId)) {
				response.put("status", 0);
				response.put("ERROR_MESSAGE", "fap.configuration.profile.already_exists");
				return response;
			}
			Criteria reportdetails_criteria = new Criteria(
					Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID"), reportprofile_id,
					QueryConstants.EQUAL);
			// The left join keeps the profile row even when it has no server mappings. It also
			// loads any existing mapping rows into dobj, where the reconciliation below finds
			// them.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspReportProfileDetails"));
			Join join = new Join("DspReportProfileDetails", "DspGlobalProfileServerMapping",
					new String[] { "REPORTPROFILE_ID" }, new String[] { "REPORTPROFILE_ID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(reportdetails_criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			if (!dobj.isEmpty()) {
				Row reportdetails = dobj.getRow("DspReportProfileDetails");
				Long modifiedTime = System.currentTimeMillis();
				// Built-in profiles keep their name and description; only the time, enabled flag
				// and autoConfigure change. Every update sets IS_ENABLED back to true.
				Boolean isCustomProfile=(Boolean) reportdetails.getBoolean("IS_CUSTOM_PROFILE");
				if (isCustomProfile) {
					reportdetails.set("REPORTPROFILE_NAME", reportname);
					reportdetails.set("REPORTPROFILE_DESCRIPTION", reportprofile_object.get("ReportDesc"));
				}
				reportdetails.set("MODIFICATION_TIME", modifiedTime);
				reportdetails.set("IS_ENABLED", Boolean.TRUE);
				if (reportprofile_object.has("autoConfigure")) {
					reportdetails.set("AUTO_CONFIGURE", reportprofile_object.get("autoConfigure"));
				}
				dobj.updateRow(reportdetails);
				// Mappings are reconciled only when the request is global and the stored row is
				// also global.
				if (reportprofile_object.getBoolean("isGlobal")) {
					if ((Boolean) reportdetails.get("IS_GLOBAL_PROFILE")) {
						Criteria criteria = new Criteria(
								Column.getColumn("DspGlobalProfileServerMapping", "REPORTPROFILE_ID"),
								reportprofile_id, QueryConstants.EQUAL);
						if (reportprofile_object.has("selectedServerList")) {
							JSONArray serverList = (JSONArray) reportprofile_object.getJSONArray("selectedServerList");
							// -1 as the first entry selects all audit servers
							if ((serverList.length() > 0) && (serverList.getLong(0) == -1l)) {
								serverList = new JSONArray(
										Arrays.asList(FileServerManager.getInstance().getAuditServerIds()));
							}
							// Every listed server gets a mapping row if it has none, but only
							// non-physical-node servers go into serverIds. The deleteRows call
							// below removes this profile's mappings for any server not in
							// serverIds, so rows just added for physical node servers are removed
							// again. getAuditComputerObject must return an object for each listed
							// id.
							ArrayList<Long> serverIds = new ArrayList<>();
							for (int index = 0; index < serverList.length(); index++) {
								Long serverID = serverList.getLong(index);
								AuditServerObject obj = FileServerManager.getInstance()
										.getAuditComputerObject(serverID);
								if (!(ServerConfigConstants.isPhysicalNodeServer(obj.getMachineType()))) {
									serverIds.add(serverID);
								}
								Criteria crit = new Criteria(
										Column.getColumn("DspGlobalProfileServerMapping", "SERVER_ID"), serverID,
										QueryConstants.EQUAL);
								Row row = dobj.getRow("DspGlobalProfileServerMapping", crit);
								if (row == null) {
									row = new Row("DspGlobalProfileServerMapping");
									row.set("REPORTPROFILE_ID", reportdetails.get("REPORTPROFILE_ID"));
									row.set("SERVER_ID", serverID);
									dobj.addRow(row);
								}
							}
							// When serverIds is empty, or selectedServerList is absent, the
							// criteria matches only the profile id, and every mapping of this
							// profile is deleted.
							if (serverIds.size() > 0) {
								criteria = criteria
										.and(Column.getColumn("DspGlobalProfileServerMapping", "SERVER_ID"),
												serverIds.toArray(), QueryConstants.NOT_IN);
							}
						}
						dobj.deleteRows("DspGlobalProfileServerMapping", criteria);
					}
				}
				// Persists the detail and mapping changes first. A fresh DataObject then gathers
				// only the new rule mapping rows that updateRuleSet returns.
				CommonUtil.getPersistence().update(dobj);
				dobj=new WritableDataObject();
				// Custom profiles only, and the request must then carry includeRuleList and
				// excludeRuleList, each holding a ruleSet array. The add runs only if at least one
				// mapping was newly created.
				if (isCustomProfile) {
					Row row=updateRuleSet(reportprofile_id, ((JSONObject) reportprofile_object.get("includeRuleList")).getJSONArray("ruleSet"), Boolean.TRUE,
							(String) reportprofile_object.get("ReportName"), (String) reportprofile_object.get("ReportDesc"));
					if(row!=null) {
						dobj.addRow(row);
					}
					row=updateRuleSet(reportprofile_id, ((JSONObject) reportprofile_object.get("excludeRuleList")).getJSONArray("ruleSet"), Boolean.FALSE,
							(String) reportprofile_object.get("ReportName"), (String) reportprofile_object.get("ReportDesc"));
					if(row!=null) {
						dobj.addRow(row);
					}
					if(!dobj.isEmpty()) {
						CommonUtil.getPersistence().add(dobj);
					}
				}
				if (alertProfile) {
					// The old script parameter and mail rows are deleted first, because
					// mapAlertConfig always adds those rows as new. The rebuild runs only when
					// removeAlertResponseEntries returns 1.
					if (removeAlertResponseEntries(reportprofile_id) == 1) {
						
						
					
					// Inner join on the alert config and left join on the threshold table load the
					// existing rows, so that mapAlertConfig updates them in place rather than
					// adding duplicates.
					SelectQuery alertSelectQuery = new SelectQueryImpl(Table.getTable("DspReportProfileDetails"));
					alertSelectQuery.addJoin(new Join("DspReportProfileDetails", "DspAlertConfigMapping",
							new String[] { "REPORTPROFILE_ID" }, new String[] { "ALERTPROFILE_ID" }, Join.INNER_JOIN));
					alertSelectQuery.addJoin(new Join("DspReportProfileDetails", "DspAlertThresholdConfigMapping",
							new String[] { "REPORTPROFILE_ID" }, new String[] { "ALERTPROFILE_ID" }, Join.LEFT_JOIN));
					alertSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
					alertSelectQuery.setCriteria(new Criteria(
							Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID"), reportprofile_id,
							QueryConstants.EQUAL));
					dobj = CommonUtil.getPersistence().get(alertSelectQuery);
					JSONObject alertStatus = mapAlertConfig(reportprofile_object.getJSONObject("alertConfig"),
							reportprofile_id, dobj);
					// A failed mapping does not stop the write. The rows are still updated and the
					// alert map refreshed, and the message is thrown at the end of the method.
					status = alertStatus.getInt("status");
					if (status == 0 && alertStatus.has("MESSAGE")) {
						errorMessage = alertStatus.getString("MESSAGE");
					}
					CommonUtil.getPersistence().update(dobj);
					AlertProfileConfigurationManager.getInstance().updateAlertProfileMap(reportprofile_id, dobj);
				}
				logger.log(Level.FINE, "status " + status);
				}
				HashMap<String, Object> reportProfileProperties = new HashMap<String, Object>();
				reportProfileProperties.put("is_alert", alertProfile);
				reportProfileProperties.put("REPORTPROFILE_ID", reportprofile_id);

			}

		} catch (DataAccessException e) {
			status = 0;
			response.put("status", status);
			logger.log(Level.SEVERE, " add report profile ", e);
			if (e.getErrorString().equalsIgnoreCase("ER_DUP_ENTRY")) {
				response.put("ERROR_MESSGAE", "fap.configuration.profile.already_exists");
				throw new Exception("fap.configuration.profile.already_exists");
			} else if (e.getMessage().contains("DspAlertConfigMapping")) {
				response.put("ERROR_MESSGAE", "fap.config.alert.enter_valid_email_address");
			}
			
		} catch (Exception e) {
			status = 0;
			response.put("status", status);
			method_status = 0;
			logger.log(Level.SEVERE," update report profile",e);
			throw e;
		}
		// Raised only after every write above has happened, so the stored data already reflects
		// the request.
		if(errorMessage!=null) {
			throw new Exception(errorMessage);
		}
		// Reached only when no exception propagated. It stores the requested name, untrimmed, as
		// sent.
		REPORT_PROFILE_ID_NAME_MAP.put(reportprofile_id, reportprofile_object.get("ReportName").toString());
		return response;
	}

	/**
	 * Deletes the script parameter rows, and the mail rows only when that first call returned 1.
	 * Returns 1 only when both calls returned 1, otherwise 0.
	 */
	private int removeAlertResponseEntries(Long reportprofile_id) {
		int status = 0;
		if (TableUtil.deleteRowFromTable("DspAlertScriptParameterMapping", "ALERTPROFILE_ID", reportprofile_id) == 1) {

			if (TableUtil.deleteRowFromTable("DspAlertMailConfigMapping", "ALERTPROFILE_ID",
					reportprofile_id) == 1) {
				status = 1;
			}

		}

		return status;
	}

	/**
	 * Fills reportAlertDO in memory from the request's alert config; the caller saves it. Config
	 * and threshold rows are reused when their tables are in the object, otherwise new ones are
	 * made. Mail and script parameter rows are always added as new. Returns status 1, status 0 on
	 * an exception, or, when script_file is present, the result of the command check, which
	 * replaces the status object.
	 */
	private JSONObject mapAlertConfig(JSONObject alertConfigJO, Object reportprofile_id,
			DataObject reportAlertDO) {
		logger.log(Level.FINE, "Adding Alert Config to report profile...");
		JSONObject alertStatus = new JSONObject();
		alertStatus.put("status", 1);
		try {
			Row reportAlertConfigrow = (reportAlertDO.containsTable("DspAlertConfigMapping")
					? reportAlertDO.getRow("DspAlertConfigMapping")
					: new Row("DspAlertConfigMapping"));
			reportAlertConfigrow.set("ALERTPROFILE_ID", reportprofile_id);
			reportAlertConfigrow.set("SEVERITY", alertConfigJO.getInt("SEVERITY"));
			reportAlertConfigrow.set("IS_THRESHOLD_ENABLED", alertConfigJO.getBoolean("is_threshold_configured"));
			// With the threshold turned off, an existing threshold row is left as it is; only the
			// flag on the config row changes.
			if (alertConfigJO.getBoolean("is_threshold_configured")) {
				Row alertThresholdConfigRow = (reportAlertDO.containsTable("DspAlertThresholdConfigMapping")
						? reportAlertDO.getRow("DspAlertThresholdConfigMapping")
						: new Row("DspAlertThresholdConfigMapping"));
				alertThresholdConfigRow.set("ALERTPROFILE_ID", reportprofile_id);
				alertThresholdConfigRow.set("THRESH_COUNT", alertConfigJO.getInt("thresh_count"));
				alertThresholdConfigRow.set("TIME_INTERVAL", alertConfigJO.getInt("time_interval"));
				alertThresholdConfigRow.set("SOURCE_TYPE", ((JSONObject) alertConfigJO.get("source_type")).get("OBJECT_ID"));
				alertThresholdConfigRow.set("THRESHOLD_TYPE",
						((JSONObject) alertConfigJO.get("threshold_type")).get("OBJECT_ID"));
				if (reportAlertDO.containsTable("DspAlertThresholdConfigMapping")) {
					reportAlertDO.updateRow(alertThresholdConfigRow);
				} else {
					reportAlertDO.addRow(alertThresholdConfigRow);
				}
			}
			
			
			// Email notification counts as on only when mailConfiguration exists and its
			// IS_EMAIL_NOTIFY is true.
			reportAlertConfigrow.set("IS_EMAIL_NOTIFY", alertConfigJO.has("mailConfiguration")
					&& alertConfigJO.getJSONObject("mailConfiguration").getBoolean("IS_EMAIL_NOTIFY"));
			if (alertConfigJO.has("mailConfiguration")
					&& alertConfigJO.getJSONObject("mailConfiguration").getBoolean("IS_EMAIL_NOTIFY")) {
				JSONObject mailConfiguration = alertConfigJO.getJSONObject("mailConfiguration");
				Row alertMailConfigRow = new Row("DspAlertMailConfigMapping");
				alertMailConfigRow.set("ALERTPROFILE_ID", reportprofile_id);
				alertMailConfigRow.set("TO_ADDRESS", mailConfiguration.get("toAddress"));
				alertMailConfigRow.set("PRIORITY", ((JSONObject) mailConfiguration.get("priority")).get("OBJECT_ID"));
				alertMailConfigRow.set("SUBJECT", mailConfiguration.get("subject"));
				alertMailConfigRow.set("MESSAGE", mailConfiguration.get("content"));
				
				try {
					// The limit and period are stored only for a count above zero. Example: "0"
					// stores no limit, and "abc" throws inside this try. The error is printed
					// there, and the mail row is still added without a limit.
					if (mailConfiguration.has("numberOfMails")
							&& Long.parseLong(mailConfiguration.get("numberOfMails").toString()) > 0) {
						alertMailConfigRow.set("NUMBER_OF_MAILS", mailConfiguration.get("numberOfMails"));
						alertMailConfigRow.set("TIME_PERIOD", mailConfiguration.get("timePeriod"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				reportAlertDO.addRow(alertMailConfigRow);
			}
			// SCRIPT_PARAMS_USED is true whenever script_params is present, even if the array is
			// empty. Parameter PRIORITY follows array order from 1, so three entries get 1, 2 and
			// 3.
			if (alertConfigJO.has("script_file")) {
				alertStatus = DspResponseSecurityUtil
						.checkIsValidCommand((String) alertConfigJO.get("script_file"));
				reportAlertConfigrow.set("SCRIPT_PATH", alertConfigJO.get("script_file"));
				reportAlertConfigrow.set("SCRIPT_PARAMS_USED", alertConfigJO.has("script_params"));
				if (alertConfigJO.has("script_params")) {
					JSONArray scriptParms = (JSONArray) alertConfigJO.get("script_params");
					for (int ctr = 0; ctr < scriptParms.length(); ctr++) {
						Row scriptParmsRow = new Row("DspAlertScriptParameterMapping");
						scriptParmsRow.set("ALERTPROFILE_ID", reportprofile_id);
						scriptParmsRow.set("PARAMETER_ID", ((JSONObject) scriptParms.get(ctr)).get("OBJECT_ID"));
						scriptParmsRow.set("PRIORITY", ctr + 1);
						reportAlertDO.addRow(scriptParmsRow);
					}
				}
			} else {
				reportAlertConfigrow.set("SCRIPT_PATH", null);
				reportAlertConfigrow.set("SCRIPT_PARAMS_USED", Boolean.FALSE);
			}
			// Add or update is chosen by the same table-presence test used when the config row was
			// picked at the top.
			if (reportAlertDO.containsTable("DspAlertConfigMapping")) {
				reportAlertDO.updateRow(reportAlertConfigrow);
			} else {
				reportAlertDO.addRow(reportAlertConfigrow);
			}
		} catch (Exception e) {
			alertStatus.put("status", 0);
			logger.log(Level.SEVERE, " add Alert Config ", e);
		}
		return alertStatus;
	}

	/**
	 * Creates a custom profile. Its id is generated on insert, so rows that need the id are saved
	 * in a later add. The order is: name check, then detail row plus global mappings, then the
	 * rule mappings, then the alert rows. If the status drops to 0, the detail row is deleted by
	 * id. Returns the response with reportprofile_id on success.
	 */
	public JSONObject createNewReportProfile(JSONObject reportprofile_object,Boolean alertProfile) throws Exception
	{
		JSONObject response= new JSONObject();
		logger.log(Level.FINE, "Creating Report Profile... ");
		int status = 1;
		Row reportprofile_row = new Row("DspReportProfileDetails");
		String errorMessage= null;
		// The new Row holds a placeholder for the generated key. The code reads its value with
		// getValue() only after per.add has saved the detail row.
		UniqueValueHolder unique_report_id = (UniqueValueHolder) reportprofile_row.get("REPORTPROFILE_ID");
		response.put("status", status);
		try
		{
			// This path trims the name before both the uniqueness check and storage.
			String reportname = ((String) reportprofile_object.get("ReportName")).trim();
			Long reportServerId = reportprofile_object.getBoolean("isGlobal") ? null
					: reportprofile_object.getLong("SERVER_ID");
			logger.log(Level.FINE, "Creating Report Profile... " + reportname);
			if(isReportNameExist(reportname, alertProfile, null, reportServerId)) {
				response.put("status", 0);
				response.put("ERROR_MESSAGE", "fap.configuration.profile.already_exists");
				return response;
			}
			Persistence per = CommonUtil.getPersistence();
			Long modifiedTime = System.currentTimeMillis();
			reportprofile_row.set("IS_CUSTOM_PROFILE", true);
			reportprofile_row.set("IS_GLOBAL_PROFILE", reportprofile_object.getBoolean("isGlobal"));
			reportprofile_row.set("REPORTPROFILE_ID", unique_report_id);
			reportprofile_row.set("REPORTPROFILE_NAME", reportname);
			reportprofile_row.set("REPORTPROFILE_DESCRIPTION", reportprofile_object.get("ReportDesc"));
			reportprofile_row.set("CREATION_TIME", modifiedTime);
			reportprofile_row.set("MODIFICATION_TIME", modifiedTime);
			reportprofile_row.set("IS_ENABLED", "true");
			if (!reportprofile_object.getBoolean("isGlobal")) {
				reportprofile_row.set("SERVER_ID", reportprofile_object.get("SERVER_ID"));
			}
			if(alertProfile) {
				// Only alert profiles get PROFILE_TYPE 2; for other profiles the column is not set
				// here.
				reportprofile_row.set("PROFILE_TYPE", 2);
			}
			if(reportprofile_object.has("autoConfigure"))
			{
				reportprofile_row.set("AUTO_CONFIGURE", reportprofile_object.get("autoConfigure"));
			}
			DataObject dobj= new WritableDataObject();
			dobj.addRow(reportprofile_row);
			if (reportprofile_object.getBoolean("isGlobal")) {
				if (reportprofile_object.has("selectedServerList")) {
					JSONArray serverList = (JSONArray) reportprofile_object.getJSONArray("selectedServerList");
					// -1 as the first entry selects all audit servers
					if ((serverList.length() > 0) && (serverList.getLong(0) == -1l)) {
						serverList = new JSONArray(
								Arrays.asList(FileServerManager.getInstance().getAuditServerIds()));
					}

					for (int index = 0; index < serverList.length(); index++) {
						Long serverId = serverList.getLong(index);
						AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(serverId);
						
						// Physical node servers get no mapping row, so a global profile maps only
						// to the other listed servers.
						if (!(ServerConfigConstants.isPhysicalNodeServer(obj.getMachineType()))) {
								Row row = new Row("DspGlobalProfileServerMapping");
								row.set("REPORTPROFILE_ID", reportprofile_row.get("REPORTPROFILE_ID"));
								row.set("SERVER_ID", serverId);
								dobj.addRow(row);
							}
						}
					}
				}
				// Saving the detail and mapping rows first resolves the generated id, which the
				// rule mapping rows below need. A new profile has no existing mappings, so
				// updateRuleSet returns a new row each time.
				per.add(dobj);
				dobj= new WritableDataObject();
				dobj.addRow(updateRuleSet((Long)unique_report_id.getValue(), ((JSONObject) reportprofile_object.get("includeRuleList")).getJSONArray("ruleSet"), Boolean.TRUE,
						(String) reportprofile_object.get("ReportName"), (String) reportprofile_object.get("ReportDesc")));
				dobj.addRow(updateRuleSet((Long)unique_report_id.getValue(), ((JSONObject) reportprofile_object.get("excludeRuleList")).getJSONArray("ruleSet"), Boolean.FALSE,
						(String) reportprofile_object.get("ReportName"), (String) reportprofile_object.get("ReportDesc")));
				per.add(dobj);
				// Alert rows are built into an empty DataObject, so every alert row is added as
				// new. If mapping fails, the detail row is deleted and the response gets the
				// email-address key and the failing status.
				if (alertProfile) {
					dobj = new WritableDataObject();
					if (status == 1) {
						JSONObject alertStatus = mapAlertConfig(reportprofile_object.getJSONObject("alertConfig"), (Object) unique_report_id.getValue(),
								dobj);
						status = alertStatus.getInt("status");
						if (status == 0 && alertStatus.has("MESSAGE")) {
							errorMessage = alertStatus.getString("MESSAGE");
						}
					}
					logger.log(Level.FINE, "status " + status);
					if (status != 1) {
						TableUtil.deleteRowFromTable("DspReportProfileDetails", "REPORTPROFILE_ID",
								unique_report_id.getValue().toString());
						response.put("ERROR_MESSAGE", "fap.config.alert.enter_valid_email_address");
						response.put("status", status);
					} else {
						per.add(dobj);
					}
				}
				// Success only: the response gains the generated id and, for alerts, the alert
				// profile map is refreshed from the rows just added.
				if (status == 1) {
					HashMap<String, Object> reportProfileProperties = new HashMap<String, Object>();
					reportProfileProperties.put("is_alert", alertProfile);
					reportProfileProperties.put("REPORTPROFILE_ID", unique_report_id.getValue());
					if (alertProfile) {
						AlertProfileConfigurationManager.getInstance()
						.updateAlertProfileMap((Long) unique_report_id.getValue(), dobj);
					}
					response.put("reportprofile_id",  unique_report_id.getValue());
				}
		}
		catch (DataAccessException e)
		{
			status = 0;
			response.put("status", status);
			e.getErrorString();
			logger.log(Level.SEVERE," add report profile ",e);
			
			if (e.getErrorString().equalsIgnoreCase("ER_DUP_ENTRY")) {
				throw new Exception("fap.configuration.profile.already_exists");
			}
			
		}
		catch (Exception e)
		{
			status = 0;
			response.put("status", status);
			e.getMessage();
			logger.log(Level.SEVERE,"add report Profile ",e);
		}
		// Cleanup after a failure: deletes the detail row by its generated id, logs the result,
		// and then throws any alert-config message held back earlier.
		if(status == 0)
		{
			if(TableUtil.deleteRowFromTable("DspReportProfileDetails", "REPORTPROFILE_ID",unique_report_id.getValue().toString())==1)
			{
				logger.log(Level.FINE,"deleted report"+unique_report_id);
			}
			else
			{
				logger.log(Level.SEVERE,"delete error"+unique_report_id);
			}
			if(errorMessage!=null) {
				throw new Exception(errorMessage);
			}
		}
		return response;
	}
	
	
	public void UpdateRansomwareReportProfiles(ArrayList<Long> fileTypeList)
	{
	}

	/**
	 * Turns users given by USER_ID or OBJECT_GUID (chosen by userListType) into their SID_STRING
	 * (columnName SAMACCOUNT_ID) or SAM_ACCOUNT_NAME (SAMACCOUNT_NAME). Values come back as
	 * strings in query order. If userListType is neither, no criteria is set and every user row is
	 * read. Errors are logged and the values gathered so far are returned.
	 */
	public static ArrayList<Object> getSAMAccountDetails(ArrayList<Object> userArrayList, String columnName,
			String userListType) {
		ArrayList<Object> userList = new ArrayList<Object>();
		Table baseTable = Table.getTable("DspUserGeneralDetails");
		String TableColumn = "";
		
		if(columnName.equals("SAMACCOUNT_ID"))
		{
			TableColumn = "SID_STRING";
		}	
		else if(columnName.equals("SAMACCOUNT_NAME"))
		{
			TableColumn = "SAM_ACCOUNT_NAME";
		}
		
		try {
			SelectQuery userSQ = new SelectQueryImpl(baseTable);
			if (userListType.equalsIgnoreCase("USER_ID")) {
				Criteria user_criteria = new Criteria(Column.getColumn("DspUserGeneralDetails", "USER_ID"),
						userArrayList.toArray(), QueryConstants.IN);
				userSQ.setCriteria(user_criteria);
			} else if (userListType.equalsIgnoreCase("OBJECT_GUID")) {
				Criteria user_criteria = new Criteria(Column.getColumn("DspUserGeneralDetails", "OBJECT_GUID"),
						userArrayList.toArray(), QueryConstants.IN);
				userSQ.setCriteria(user_criteria);
			}

			userSQ.addSelectColumn(Column.getColumn("DspUserGeneralDetails", "USER_ID"));
			userSQ.addSelectColumn(Column.getColumn("DspUserGeneralDetails", TableColumn));
			DataObject dataObj = CommonUtil.getPersistence().get(userSQ);
			if (!dataObj.isEmpty()) {
				Iterator<Row> iterator = dataObj.getRows("DspUserGeneralDetails");
				while (iterator.hasNext()) {
					Row userRow = iterator.next();
					userList.add(userRow.get(TableColumn).toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "sam account details from GUID", e);
		}
		return userList;
	}

	/**
	 * Queues one sync request per distinct target server. Global profiles add their selected
	 * servers, and local profiles add their own server. The alert and audit flags are combined
	 * over the whole list, not per server. Example: a global alert profile on servers 1 and 2 and
	 * a local audit profile on server 2 send both servers alert = true and audit = true. Always
	 * returns TRUE.
	 */
	public static Boolean syncDetailsToServers(ArrayList<ReportProfile> reportDetailsList) {
		if (reportDetailsList == null || reportDetailsList.isEmpty()) {
			logger.log(Level.INFO, "Given report Detail list is empty");
		}
		Set<Long> serverList = new HashSet<>();
		Boolean isAlert=Boolean.FALSE,isAudit=Boolean.FALSE;	
		for (ReportProfile profile : reportDetailsList) {
			if (profile.getIsGlobalProfile()) {
				ArrayList<Long> selectedServerList = profile.getServerIdList();
				for (Long id : selectedServerList) {
					serverList.add(id);
				}
			} else {
				serverList.add(profile.getServerID());
			}
			if(profile.isAlertProfile()) {
				isAlert=Boolean.TRUE;
			}else {
				isAudit=Boolean.TRUE;
			}
		}
		Iterator<Long> iter = serverList.iterator();
		while (iter.hasNext()) {
			Long serverId = iter.next();
			AuditConfigurationSyncQuery syncInfo = AuditConfigurationSyncQuery.builder(serverId).alertProfile(isAlert)
					.auditProfile(isAudit).build();
			FileAuditAgentSync.getInstance().addSyncInfo(syncInfo);
		}

		return Boolean.TRUE;
	}

	/**
	 * Keeps only strings made entirely of ASCII digits. "12" becomes 12, while "-5", " 7" and
	 * "abc" are logged and dropped. A null or empty list gives an empty result. A digit string
	 * beyond the long range, such as twenty nines, makes Long.parseLong throw
	 * NumberFormatException, which is not caught here.
	 */
	public static ArrayList<Long> convertProfileIdToLong(List<String> profileIDs) {
		ArrayList<Long> profileIdList = new ArrayList<>();
		if (profileIDs != null && profileIDs.size() > 0) {
			for (int index = 0; index < profileIDs.size(); index++) {
				String id = profileIDs.get(index);
				if (id.matches("^\\d+$")) {
					profileIdList.add(Long.parseLong(id));
				} else {
					logger.log(Level.INFO,"Failed to convert from string to Long -invalid profile id -"+id);
				}
			}
		}
		return profileIdList;
	}

	/**
	 * Throws for a null or blank name. Otherwise it searches the global profiles (null serverId)
	 * or that server's local profiles of the same alert or audit type, leaving out reportProfileID
	 * when it is given. Names are compared ignoring case against the translated names, with
	 * profileName untrimmed. Returns TRUE at the first match. A null search result makes the loop
	 * throw to the caller.
	 */
	private static Boolean isReportNameExist(String profileName, boolean isAlertProfile, Long reportProfileID,
			Long serverId) throws Exception {

		if (profileName != null && profileName.trim().length() > 0) {
			AuditProfileSearchType searchType = (serverId == null) ? AuditProfileSearchType.ALL_GLOBAL_PROFILE
					: AuditProfileSearchType.SERVER_LOCAL_PROFILE;
			AuditProfileSearchQuery.AuditProfileSearchQueryBuilder builder = AuditProfileSearchQuery.queryBuilder(searchType)
					.profileType(isAlertProfile ? AuditProfileType.ALERT_PROFILE : AuditProfileType.AUDIT_PROFILE);
			if (serverId != null) {
				builder.serverId(serverId);
			}
			// Exclude the profile being updated from the name check
			if (reportProfileID != null) {
				builder.criteria(new Criteria(
						Column.getColumn("DspReportProfileDetails", "REPORTPROFILE_ID"), reportProfileID,QueryConstants.NOT_EQUAL));
			}
			ArrayList<ReportProfile> reportDetailList = ReportProfileConfigurationManager.getInstance()
					.getAssociatedReportProfiles(builder.build());
			for (ReportProfile profile : reportDetailList) {
				if (profileName.equalsIgnoreCase(profile.getName())) {
					return Boolean.TRUE;
				}
			}
		} else {
			throw new Exception("Enter a valid profile name");
		}
		return Boolean.FALSE;
	}
}
