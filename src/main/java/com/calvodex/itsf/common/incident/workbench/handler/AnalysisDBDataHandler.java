/*
 * Reads and updates the stored records behind incident-workbench analyses: analyses and their
 * users, criteria and types, the tabs and tab components of each type, the field names tied to
 * each type, and the links between workbenches, analyses and incidents. Four read paths each load
 * a whole joined table set once and keep it in CacheHandler under a fixed key, and most lookups
 * then filter that cached DataObject in memory instead of querying again. Access checks first look
 * for a direct per-user analysis row and can fall back to the incident view permission, reached
 * through the workbench links. Writes go straight to persistence. Only the tab-disable and
 * analysis-criteria updates drop their matching cache, so after any other write the cached reads
 * keep their old rows until the matching clear method runs.
 */
package com.calvodex.itsf.common.incident.workbench.handler;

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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentBasicDataProvider;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the only shared state is the CacheHandler entries named by the string
 * keys used below.
 */
public class AnalysisDBDataHandler {
	
	/**
	 * Used only by the two methods that catch DataAccessException and return null or a partly
	 * filled result instead of throwing.
	 */
	private static final Logger LOGGER = Logger.getLogger(AnalysisDBDataHandler.class.getName());	
	
	/**
	 * Returns the cached join of analysis-user links, analyses, their types and their criteria,
	 * loading it on a cache miss. The inner joins mean an analysis appears only if it has at least
	 * one user row, a type row and a criteria row. Rows are sorted newest first by CREATED_TIME.
	 * An empty result raises status 3001 and is not cached, so the next call queries the database
	 * again.
	 */
	public static DataObject getAnalysisDO() throws DataAccessException, BaseStatusCode {
		DataObject dataObject = (DataObject) CacheHandler.get("ANALYSIS_DETAILS");

		if(dataObject == null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSFAnalysisVsUser"));
			selectQuery.addJoin(new Join("ITSFAnalysisVsUser", "ITSFAnalysis", new String[]{"ANALYSIS_ID"}, new String[]{"ANALYSIS_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ITSFAnalysis", "ITSFAnalysisType", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ITSFAnalysis", "ITSFAnalysisCriteria", new String[]{"ANALYSIS_ID"}, new String[]{"ANALYSIS_ID"}, Join.INNER_JOIN));
						
			selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisVsUser", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysis", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisType", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisCriteria", "*"));
			
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ITSFAnalysis", "CREATED_TIME"), false));
			
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.isEmpty()) {
				throw BaseStatusCode.getBaseStatusCode(3001);
			}
			CacheHandler.put("ANALYSIS_DETAILS", dataObject);
		}
		return dataObject;
	}

	/**
	 * Returns true only when the array is non-empty and the user has a direct ITSFAnalysisVsUser
	 * row for every ID. For example [] gives false, and [5, 7] gives true only if both 5 and 7
	 * pass. Unlike the single-ID overload, this never falls back to incident permission. optLong
	 * turns a non-numeric entry into 0, which is then checked like any other ID.
	 */
	public static Boolean checkAccess(JSONArray analysisIDList, Long userID) throws Exception {
		boolean result = (analysisIDList.length() > 0);
		for(int i=0; i<analysisIDList.length(); i++) {
			// The && short-circuits, so once one ID fails, the remaining IDs are not looked up.
			result = result && checkAnalysisAccess(analysisIDList.optLong(i), userID);
		}
		return result;
	}
	
	/**
	 * Grants access if the user is linked to the analysis directly; otherwise it asks whether the
	 * user may view the incident that the analysis's workbench belongs to.
	 */
	public static Boolean checkAccess(Long analysisID, Long userID) throws Exception {
		if(checkAnalysisAccess(analysisID, userID)) {
			return true;
		}
		return checkWorkbenchAnalysisAccess(analysisID, userID);
	}
	
	/**
	 * Matches in memory against the cached analysis details, so a user link written after the
	 * cache was filled is not seen until clearAnalysisCache runs.
	 */
	public static Boolean checkAnalysisAccess(Long analysisID, Long userID) throws Exception {
		DataObject dataObject = getAnalysisDO();
		Criteria criteria = new Criteria(Column.getColumn("ITSFAnalysisVsUser", "USER_ID"), userID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ITSFAnalysisVsUser", "ANALYSIS_ID"), analysisID, QueryConstants.EQUAL));
		
		Row row = dataObject.getRow("ITSFAnalysisVsUser", criteria);
		return (row != null);
	}
	
	/**
	 * Resolves analysis to workbench to incident through the cached workbench details. An analysis
	 * with no resolvable incident yields false without any permission check.
	 */
	public static Boolean checkWorkbenchAnalysisAccess(Long analysisID, Long userID) throws Exception {
		Long incidentID = getIncidentIDFromAnalysis(analysisID);
		if(incidentID != null) {
			return IncidentBasicDataProvider.isAccessGrantedForViewIncident(userID, incidentID);
		}
		return false;
	}
	
	/**
	 * Same path as the analysis variant, but it starts from a workbench ID and reads the incident
	 * link directly.
	 */
	public static Boolean checkWorkbenchAccess(Long workbenchID, Long userID) throws Exception {
		Long incidentID = getIncidentIDFromWorkbench(workbenchID);
		if(incidentID != null) {
			return IncidentBasicDataProvider.isAccessGrantedForViewIncident(userID, incidentID);
		}
		return false;
	}
	
	/**
	 * Reads ANALYSIS_NAME from the cached analysis details; the ID must be present there, because
	 * the row is used without a null check.
	 */
	public static String getAnalysisName(Long analysisID) throws Exception {
		DataObject dataObject = getAnalysisDO();
		Row row = dataObject.getRow("ITSFAnalysis", new Criteria(Column.getColumn("ITSFAnalysis", "ANALYSIS_ID"), analysisID, QueryConstants.EQUAL));
		return row.get("ANALYSIS_NAME").toString();
	}
	
	/**
	 * Returns null when no cached criteria row matches the analysis ID.
	 */
	public static Row getAnalysisCriteriaRow(Long analysisID) throws DataAccessException, BaseStatusCode {
		DataObject dataObject = getAnalysisDO();
		return dataObject.getRow("ITSFAnalysisCriteria", new Criteria(Column.getColumn("ITSFAnalysisCriteria", "ANALYSIS_ID"), analysisID, QueryConstants.EQUAL));
	}
	
	/**
	 * Unlike most lookups here, this queries the database on every call, so tab criteria are never
	 * cached. Returns null when no row matches both the criteria ID and the tab ID.
	 */
	public static Row getAnalysisTabCriteriaRow(Long criteriaID, Long analysisTabID) throws DataAccessException, BaseStatusCode {
		Row row = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSFAnalysisTabCriteria"));		
					
		selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisTabCriteria", "*"));

		Criteria criteria = new Criteria(Column.getColumn("ITSFAnalysisTabCriteria", "CRITERIA_ID"), criteriaID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ITSFAnalysisTabCriteria", "TAB_ID"), analysisTabID, QueryConstants.EQUAL));

		selectQuery.setCriteria(criteria);
		
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if(dataObject != null && !dataObject.isEmpty()) {
			row = dataObject.getRow("ITSFAnalysisTabCriteria", criteria);
		}
		return row;
	}
	
	/**
	 * Reads the IS_TAB_CRITERIA_NEEDED flag of the tab from the cached tab details; an unknown tab
	 * ID gives false.
	 */
	public static Boolean checkAnalysisTabCriteria(Long analysisTabID) throws DataAccessException, BaseStatusCode {
		Boolean isAnalysisTabCriteriaNeeded = false;
		DataObject dataObject = getAnalysisTypesDO();
		Row analysisTabRow = dataObject.getRow("ITSFAnalysisTabs", new Criteria(Column.getColumn("ITSFAnalysisTabs", "TAB_ID"), analysisTabID, QueryConstants.EQUAL));
		if(analysisTabRow != null) {
			isAnalysisTabCriteriaNeeded = (Boolean) analysisTabRow.get("IS_TAB_CRITERIA_NEEDED");
		}
		
		return isAnalysisTabCriteriaNeeded; 
	}
	
	/**
	 * Sorts the tab rows by ORDER ascending, then narrows the cached tab details to the rows
	 * related to the given type row, which gives that type with its tabs and their components.
	 */
	public static DataObject getAnalysisTabsListDO(Long analysisTypeID) throws DataAccessException, BaseStatusCode {
		DataObject dataObject = getAnalysisTypesDO();
		Row analysisTypeRow = dataObject.getRow("ITSFAnalysisType", new Criteria(Column.getColumn("ITSFAnalysisType", "TYPE_ID"), analysisTypeID, QueryConstants.EQUAL));
		dataObject.sortRows("ITSFAnalysisTabs", new SortColumn[]{new SortColumn(Column.getColumn("ITSFAnalysisTabs", "ORDER"), true)});
		dataObject = dataObject.getDataObject(dataObject.getTableNames(), analysisTypeRow);
		
		return dataObject;
	}
	
	/**
	 * Builds on the enabled-tabs criteria, so a tab counts for export only when it is both enabled
	 * and marked IS_EXPORT_NEEDED.
	 */
	public static Criteria getAnalysisExportTabsCriteria() {
		Criteria criteria = getAnalysisEnabledTabsCriteria();
		criteria = criteria.and(new Criteria(Column.getColumn("ITSFAnalysisTabs", "IS_EXPORT_NEEDED"), true, QueryConstants.EQUAL));
		return criteria;
	}
	
	/**
	 * Condition on the tab rows' IS_ENABLED flag, for use when filtering tabs from the tab
	 * details.
	 */
	public static Criteria getAnalysisEnabledTabsCriteria() {
		return new Criteria(Column.getColumn("ITSFAnalysisTabs", "IS_ENABLED"), true, QueryConstants.EQUAL);
	}
	
	public static void disableAnalysisTab(String tabName) throws DataAccessException {
		disableAnalysisTab(new String[] { tabName });
	}
	
	/**
	 * Sets IS_ENABLED to false on every tab whose TAB_NAME is in the list. Names that match no tab
	 * change nothing.
	 */
	public static void disableAnalysisTab(String[] tabNameList) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl("ITSFAnalysisTabs");
		updateQuery.setUpdateColumn("IS_ENABLED", false);
		updateQuery.setCriteria(new Criteria(Column.getColumn("ITSFAnalysisTabs", "TAB_NAME"), tabNameList, QueryConstants.IN));
		CommonUtil.getPersistence().update(updateQuery);
		// Without this, the cached tab details would still report the tabs as enabled.
		clearAnalysisTabDetailsCache();
	}
	
	/**
	 * Looks the name up in the tab details narrowed to this single tab.
	 */
	public static String getAnalysisTabName(Long tabID) throws Exception {
		DataObject dataObject = getAnalysisTabDetailsDO(tabID);
		return (String) dataObject.getValue("ITSFAnalysisTabs", "TAB_NAME", new Criteria(
				Column.getColumn("ITSFAnalysisTabs", "TAB_ID"), tabID, QueryConstants.EQUAL));
	}
	
	public static DataObject getAnalysisTabDetailsDO(Long analysisTabID) throws DataAccessException, BaseStatusCode {
		ArrayList<Long> arrayList = new ArrayList<>();
		arrayList.add(analysisTabID);
		return getAnalysisTabDetailsDO(arrayList);
	}
	
	/**
	 * getRow picks a single tab row whose TAB_ID is in the list. The cached tab details are then
	 * narrowed to the rows related to that tab, with its component links sorted by ORDER
	 * ascending.
	 */
	public static DataObject getAnalysisTabDetailsDO(ArrayList<Long> analysisTabIDs) throws DataAccessException, BaseStatusCode {
		DataObject dataObject = getAnalysisTypesDO();
		Row analysisTabRow = dataObject.getRow("ITSFAnalysisTabs", new Criteria(Column.getColumn("ITSFAnalysisTabs", "TAB_ID"), analysisTabIDs.toArray(), QueryConstants.IN));
		
		DataObject tabComponentDO = dataObject.getDataObject(dataObject.getTableNames(), analysisTabRow);
		tabComponentDO.sortRows("ITSFAnalysisTabsVsComponents", new SortColumn[]{new SortColumn(Column.getColumn("ITSFAnalysisTabsVsComponents", "ORDER"), true)});
		
		return tabComponentDO;
	}
	
	/**
	 * Components come in through left joins from tabs, so a component that no tab links to is
	 * absent from the cache, and null is returned for it.
	 */
	public static Row getAnalysisTabComponentDetailsRow(Long analysisTabComponentID) throws DataAccessException, BaseStatusCode {
		DataObject dataObject = getAnalysisTypesDO();
		return dataObject.getRow("ITSFAnalysisTabComponents", new Criteria(Column.getColumn("ITSFAnalysisTabComponents", "TAB_COMPONENT_ID"), analysisTabComponentID, QueryConstants.EQUAL));
	}
	
	/**
	 * The component must exist, because the row from getAnalysisTabComponentDetailsRow is used
	 * without a null check.
	 */
	public static String getAnalysisTabComponentName(Long tabComponentID) throws Exception {
		return getAnalysisTabComponentDetailsRow(tabComponentID).get("TAB_COMPONENT_NAME").toString();
	}
	
	/**
	 * Matches TYPE_NAME exactly against the cached types.
	 */
	public static Long getAnalysisTypeID(String analysisTypeName) throws BaseStatusCode, DataAccessException {
		DataObject dataObject = getAnalysisTypesDO();
		return (Long) dataObject.getValue("ITSFAnalysisType", "TYPE_ID", new Criteria(Column.getColumn("ITSFAnalysisType", "TYPE_NAME"), analysisTypeName, QueryConstants.EQUAL));
	}
	
	/**
	 * Narrows the cached tab details to the rows related to the given tab and reads the TYPE_ID of
	 * the type joined to it.
	 */
	public static Long getAnalysisTypeID(Long analysisTabID) throws BaseStatusCode, DataAccessException {
		DataObject dataObject = getAnalysisTypesDO();
		Row row = dataObject.getRow("ITSFAnalysisTabs", new Criteria(Column.getColumn("ITSFAnalysisTabs", "TAB_ID"), analysisTabID, QueryConstants.EQUAL));
		dataObject = dataObject.getDataObject(dataObject.getTableNames(), row);
		return (Long) dataObject.getFirstValue("ITSFAnalysisType", "TYPE_ID");
	}
		
	/**
	 * Returns the type's DATA_HANDLER string exactly as stored.
	 */
	public static String getAnalysisDataHandler(Long analysisTypeID) throws BaseStatusCode, DataAccessException {
		DataObject dataObject = getAnalysisTypesDO();
		return (String) dataObject.getValue("ITSFAnalysisType", "DATA_HANDLER", new Criteria(Column.getColumn("ITSFAnalysisType", "TYPE_ID"), analysisTypeID, QueryConstants.EQUAL));
	}
	
	public static String getAnalysisTabHandler(Long analysisTabID) throws BaseStatusCode, DataAccessException {
		DataObject dataObject = getAnalysisTypesDO();
		return (String) dataObject.getValue("ITSFAnalysisTabs", "DATA_HANDLER", new Criteria(Column.getColumn("ITSFAnalysisTabs", "TAB_ID"), analysisTabID, QueryConstants.EQUAL));
	}
	
	/**
	 * The filter is on ITSFAnalysis while the value is read from ITSFAnalysisType; both tables are
	 * part of the cached join built by getAnalysisDO.
	 */
	public static String getAnalysisTypeName(Long analysisID) throws BaseStatusCode, DataAccessException {
		DataObject dataObject = getAnalysisDO();
		return (String) dataObject.getValue("ITSFAnalysisType", "TYPE_NAME", new Criteria(Column.getColumn("ITSFAnalysis", "ANALYSIS_ID"), analysisID, QueryConstants.EQUAL));
	}
	
	/**
	 * Loads and caches every type with its tabs. Tabs come in through an inner join, so a type
	 * without tabs is left out, while the left joins keep tabs that have no components. An empty
	 * result throws status 3001 and is not cached.
	 */
	private static DataObject getAnalysisTypesDO() throws DataAccessException, BaseStatusCode {
		DataObject dataObject = (DataObject) CacheHandler.get("ANALYSIS_TAB_DETAILS");

		if(dataObject == null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSFAnalysisType"));
									
			selectQuery.addJoin(new Join("ITSFAnalysisType", "ITSFAnalysisTabs", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ITSFAnalysisTabs", "ITSFAnalysisTabsVsComponents", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ITSFAnalysisTabsVsComponents", "ITSFAnalysisTabComponents", new String[]{"TAB_COMPONENT_ID"}, new String[]{"TAB_COMPONENT_ID"}, Join.LEFT_JOIN));
									
			selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisType", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisTabs", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisTabsVsComponents", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisTabComponents", "*"));
			
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.isEmpty()) {
				throw BaseStatusCode.getBaseStatusCode(3001);
			}
			CacheHandler.put("ANALYSIS_TAB_DETAILS", dataObject);
		}
		return dataObject;
	}
	
	/**
	 * Parses the analysis's CRITERIA_VALUE JSON. If the tab is flagged as needing its own criteria
	 * and a tab criteria row exists, that JSON is nested under ANALYSIS_TAB_CRITERIA and
	 * TAB_CRITERIA_ID is added. For example, analysis criteria {a:1} and tab criteria {b:2} with
	 * ID 9 give {a:1, ANALYSIS_TAB_CRITERIA:{b:2}, TAB_CRITERIA_ID:9}. An analysis with no
	 * criteria row gives an empty object.
	 */
	public static JSONObject getAnalysisTabCriteria(Long analysisID, Long analysisTabID) throws Exception {
		JSONObject analysisCriteria;
		
		Row analysisCriteriaRow = getAnalysisCriteriaRow(analysisID);
		if(analysisCriteriaRow != null) {
			String analysisCriteriaString = (String) analysisCriteriaRow.get("CRITERIA_VALUE");
			analysisCriteria = new JSONObject(analysisCriteriaString);
			
			if(checkAnalysisTabCriteria(analysisTabID)) {
				// Tab criteria rows are keyed by the analysis criteria's CRITERIA_ID, not by the
				// analysis ID.
				Row analysisTabCriteriaRow = getAnalysisTabCriteriaRow((Long) analysisCriteriaRow.get("CRITERIA_ID"), analysisTabID);
				if(analysisTabCriteriaRow != null) {
					String analysisTabCriteriaString = (String) analysisTabCriteriaRow.get("CRITERIA_VALUE");
					analysisCriteria.put("ANALYSIS_TAB_CRITERIA", new JSONObject(analysisTabCriteriaString));
					analysisCriteria.put("TAB_CRITERIA_ID", analysisTabCriteriaRow.get("TAB_CRITERIA_ID"));
				}
			}
		} else {
			analysisCriteria = new JSONObject();
		}
		return analysisCriteria;
	}
	
	/**
	 * Returns an empty DataObject for callers to fill and pass to addDO or updateDO.
	 */
	public static DataObject getDO() throws DataAccessException {
		return CommonUtil.getPersistence().constructDataObject();
	}
	
	/**
	 * Writes straight to persistence without clearing any cache; a caller that needs later cached
	 * reads to see the new rows must clear the affected cache itself.
	 */
	public static void addDO(DataObject dataObject) throws DataAccessException {
		CommonUtil.getPersistence().add(dataObject);
	}
	
	public static DataObject updateDO(DataObject dataObject) throws DataAccessException {
		return CommonUtil.getPersistence().update(dataObject);
	}
	
	/**
	 * The next getAnalysisDO call reloads the analysis details from the database.
	 */
	public static void clearAnalysisCache() {
		CacheHandler.removeCache("ANALYSIS_DETAILS");
	}

	public static void clearAnalysisTabDetailsCache() {
		CacheHandler.removeCache("ANALYSIS_TAB_DETAILS");
	}
	public static void clearWorkbenchAnalysisDetailsCache() {
		CacheHandler.removeCache("WORKBENCH_ANALYSIS_DETAILS");
	}
	
	/**
	 * Loads every workbench with its analysis links and incident links through left joins, so
	 * workbenches without either link are kept. Unlike the analysis caches, an empty result
	 * neither throws nor is cached, so every call queries again until some workbench exists.
	 */
	public static DataObject getWorkbenchDO() throws DataAccessException {
		DataObject dataObject = (DataObject) CacheHandler.get("WORKBENCH_ANALYSIS_DETAILS");

		if(dataObject == null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSFIncidentWorkbench"));
			selectQuery.addJoin(new Join("ITSFIncidentWorkbench", "ITSFIncidentWorkbenchVsAnalysis", new String[]{"WORKBENCH_ID"}, new String[]{"WORKBENCH_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ITSFIncidentWorkbench", "ITSFIncidentVsIncidentWorkbench", new String[]{"WORKBENCH_ID"}, new String[]{"WORKBENCH_ID"}, Join.LEFT_JOIN));
			
			selectQuery.addSelectColumn(Column.getColumn("ITSFIncidentWorkbench", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFIncidentWorkbenchVsAnalysis", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ITSFIncidentVsIncidentWorkbench", "*"));
			
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if (!dataObject.isEmpty()) {
				CacheHandler.put("WORKBENCH_ANALYSIS_DETAILS", dataObject);	
			}			
		}
		return dataObject;
	}
	
	/**
	 * Finds the workbench link of the analysis, narrows the cached object to the rows related to
	 * it, and takes the first INCIDENT_ID found there. Returns null when the analysis has no
	 * workbench link.
	 */
	public static Long getIncidentIDFromAnalysis(Long analysisID) throws Exception {
		Long incidentID = null;
		
		DataObject dataObject = getWorkbenchDO();
		Row row = dataObject.getRow("ITSFIncidentWorkbenchVsAnalysis", new Criteria(Column.getColumn("ITSFIncidentWorkbenchVsAnalysis", "ANALYSIS_ID"), analysisID, QueryConstants.EQUAL));
		if(row != null) {
			dataObject = dataObject.getDataObject(dataObject.getTableNames(), row);
			incidentID = (Long) dataObject.getFirstValue("ITSFIncidentVsIncidentWorkbench", "INCIDENT_ID");
		}
		
		return incidentID;
	}
	
	public static Long getIncidentIDFromWorkbench(Long workbenchID) throws Exception {
		Long incidentID = null;
		
		DataObject dataObject = getWorkbenchDO();
		Row row = dataObject.getRow("ITSFIncidentVsIncidentWorkbench", new Criteria(Column.getColumn("ITSFIncidentWorkbench", "WORKBENCH_ID"), workbenchID, QueryConstants.EQUAL));
		if(row != null) {
			incidentID = (Long) row.get("INCIDENT_ID");
		}
		
		return incidentID;
	}
	
	/**
	 * Collects the workbench ID of every incident link whose incident is in the array. Duplicates
	 * are kept, and an incident without a workbench link adds nothing.
	 */
	public static Object[] getWorkbenchFromIncident(Long[] incidentIDs) throws DataAccessException {
		Criteria workbenchCriteria = new Criteria(Column.getColumn("ITSFIncidentVsIncidentWorkbench", "INCIDENT_ID"), incidentIDs, QueryConstants.IN);
		return getWorkbenchFromIncident(workbenchCriteria);
	}
	
	public static Object[] getWorkbenchFromIncident(Criteria criteria) throws DataAccessException {		
		List<Long> workbenchIDList = new ArrayList<Long>();
		
		DataObject dataObject = getWorkbenchDO();		
		Iterator<?> workbenchRows = dataObject.getRows("ITSFIncidentVsIncidentWorkbench", criteria);
		
		while(workbenchRows.hasNext()) {
			Row workbenchRow = (Row) workbenchRows.next();
			workbenchIDList.add((Long) workbenchRow.get("WORKBENCH_ID"));
		}
		
		return workbenchIDList.toArray();
	}
	
	public static List<Long> getAnalysisFromIncident(Long[] incidentIDs) throws DataAccessException {
		Criteria incidentCriteria = new Criteria(Column.getColumn("ITSFIncidentVsIncidentWorkbench", "INCIDENT_ID"), incidentIDs, QueryConstants.IN);
		return getAnalysisFromIncident(incidentCriteria);
	}
	
	/**
	 * Works in two steps: incidents to workbench IDs, then workbench IDs to distinct analysis IDs.
	 */
	public static List<Long> getAnalysisFromIncident(Criteria criteria) throws DataAccessException {
		return getAnalysisFromWorkbench(getWorkbenchFromIncident(criteria));
	}
	
	public static List<Long> getAnalysisFromWorkbench(Object[] workbenchIDs) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ITSFIncidentWorkbenchVsAnalysis", "WORKBENCH_ID"), workbenchIDs, QueryConstants.IN);
		return getAnalysisFromWorkbench(criteria);
	}
	
	/**
	 * Keeps only links whose workbench and analysis are both in the given arrays, so the result is
	 * the part of analysisIDs attached to those workbenches.
	 */
	public static List<Long> getAnalysisFromWorkbench(Object[] workbenchIDs, Object[] analysisIDs) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ITSFIncidentWorkbenchVsAnalysis", "WORKBENCH_ID"), workbenchIDs, QueryConstants.IN);
		criteria = criteria.and(Column.getColumn("ITSFIncidentWorkbenchVsAnalysis", "ANALYSIS_ID"), analysisIDs, QueryConstants.IN);
		return getAnalysisFromWorkbench(criteria);
	}
	
	/**
	 * Returns analysis IDs in row order with duplicates removed; for example, link rows with IDs
	 * 4, 4, 9 give [4, 9].
	 */
	public static List<Long> getAnalysisFromWorkbench(Criteria criteria) throws DataAccessException {
		List<Long> analysisIDList = new ArrayList<Long>();
		
		DataObject dataObject = getWorkbenchDO();		
		Iterator<?> analysisRows = dataObject.getRows("ITSFIncidentWorkbenchVsAnalysis", criteria);
		
		while(analysisRows.hasNext()) {
			Row analysisRow = (Row) analysisRows.next();
			Long analysisID = (Long) analysisRow.get("ANALYSIS_ID");
			
			if(!analysisIDList.contains(analysisID)) {
				analysisIDList.add(analysisID);
			}
		}
		
		return analysisIDList;
	}
	
	/**
	 * Deletes analysis rows by ID. No cache is cleared here, so the cached analysis and workbench
	 * objects keep their old rows until their clear methods run.
	 */
	public static void deleteAnalysis(Object[] analysisIDs) throws DataAccessException {
		DeleteQuery deleteQuery = new DeleteQueryImpl("ITSFAnalysis");
		Criteria criteria = new Criteria(Column.getColumn("ITSFAnalysis", "ANALYSIS_ID"), analysisIDs, QueryConstants.IN);
		
		deleteQuery.setCriteria(criteria);
		CommonUtil.getPersistence().delete(deleteQuery);
	}
	
	/**
	 * Deletes workbench rows by ID; like deleteAnalysis, it leaves the workbench cache as it was.
	 */
	public static void deleteWorkbench(Object[] workbenchIDs) throws DataAccessException {
		DeleteQuery deleteQuery = new DeleteQueryImpl("ITSFIncidentWorkbench");
		Criteria criteria = new Criteria(Column.getColumn("ITSFIncidentWorkbench", "WORKBENCH_ID"), workbenchIDs, QueryConstants.IN);
		
		deleteQuery.setCriteria(criteria);
		CommonUtil.getPersistence().delete(deleteQuery);
	}
		
	/**
	 * Sets IS_ANALYSIS_OPEN on every user link of the given analyses, because the criteria has no
	 * USER_ID condition. The cached analysis details are not cleared.
	 */
	public static void updateUserAnalysis(Object[] analysisIDs, Boolean isOpen) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl("ITSFAnalysisVsUser");
		updateQuery.setCriteria(new Criteria(Column.getColumn("ITSFAnalysisVsUser", "ANALYSIS_ID"), analysisIDs, QueryConstants.IN));
		
		updateQuery.setUpdateColumn("IS_ANALYSIS_OPEN", isOpen);
		CommonUtil.getPersistence().update(updateQuery);
	}
	
	/**
	 * Stores the JSON as its string form. getAnalysisTabCriteriaRow reads tab criteria from the
	 * database, so no cache needs clearing.
	 */
	public static void updateAnalysisTabCriteria(Long analysisTabCriteriaID, JSONObject criteriaValue) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl("ITSFAnalysisTabCriteria");
		updateQuery.setCriteria(new Criteria(Column.getColumn("ITSFAnalysisTabCriteria", "TAB_CRITERIA_ID"), analysisTabCriteriaID, QueryConstants.EQUAL));
		
		updateQuery.setUpdateColumn("CRITERIA_VALUE", criteriaValue.toString());
		CommonUtil.getPersistence().update(updateQuery);
	}
		
	/**
	 * Returns the analysis IDs linked to the workbench in row order, with duplicates kept.
	 */
	public static JSONArray getWorkbenchAnalysisID(Long workbenchID) throws Exception {	
		JSONArray analysisIDs = new JSONArray();
		
		DataObject dataObject = getWorkbenchDO();		
		
		// Skips the row lookup when getWorkbenchDO returned an empty object, which it does not
		// cache.
		if(!dataObject.isEmpty()) {
			Criteria criteria = new Criteria(Column.getColumn("ITSFIncidentWorkbenchVsAnalysis", "WORKBENCH_ID"), workbenchID, QueryConstants.EQUAL);
			
			Iterator<?> workbenchDORows = dataObject.getRows("ITSFIncidentWorkbenchVsAnalysis", criteria);
			while(workbenchDORows.hasNext()) {
				Row workbenchRow = (Row) workbenchDORows.next();
				analysisIDs.put(workbenchRow.get("ANALYSIS_ID"));
			}
		}
		return analysisIDs;
	}
	
	/**
	 * Maps the tab to its type, then lists the field names of that type.
	 */
	public static JSONArray getAnalysisCriteriaFieldNames(Long analysisTabID) throws BaseStatusCode, DataAccessException {
		Long analysisTypeID = getAnalysisTypeID(analysisTabID);
		return getAnalysisFieldNames(analysisTypeID);
	}
	
	/**
	 * Returns null if the type-to-field mappings could not be loaded. Otherwise it returns the
	 * NAME of each field linked to the type, which may be empty, or only partly filled if a
	 * DataAccessException is caught midway.
	 */
	public static JSONArray getAnalysisFieldNames(Long analysisTypeID) {
		JSONArray fieldNameList = null;
		try {
			DataObject dataObject = getAnalysisTypeVsFieldsDO();
			if(dataObject != null) {
				fieldNameList = new JSONArray();
				Row row = dataObject.getRow("ITSFAnalysisType", new Criteria(Column.getColumn("ITSFAnalysisType", "TYPE_ID"), analysisTypeID, QueryConstants.EQUAL));
				// Narrowing to the type row leaves only the mapping and field rows related to that
				// type.
				dataObject = dataObject.getDataObject(dataObject.getTableNames(), row);
				
				Iterator<?> analysisFieldRows = dataObject.getRows("ADSFields");
				while(analysisFieldRows.hasNext()) {
					Row analysisFieldRow = (Row) analysisFieldRows.next();
					fieldNameList.put(analysisFieldRow.get("NAME"));
				}
			}
			
		} catch(DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in the AnalysisDBDataHandler.getAnalysisFieldNames() method: ", e);
		}
		
		return fieldNameList;
	}
	
	/**
	 * fieldData is meant to be the object from getAnalysisTypeVsFieldsDO(). Returns true only when
	 * the field name exists there and its related rows include an analysis type.
	 */
	public static Boolean checkAnalysisAvailable(String fieldName, DataObject fieldData) throws DataAccessException {
		fieldData = getAnalysisTypeVsFieldsDO(fieldName, fieldData);
		return fieldData != null && !fieldData.isEmpty() && fieldData.containsTable("ITSFAnalysisType");
	}
	
	/**
	 * Returns the TYPE_NAME of the first analysis type related to the field, or null when the
	 * field name is absent.
	 */
	public static String getAnalysisTypeName(String fieldName, DataObject fieldData) throws DataAccessException {		
		String analysisName = null;
		
		fieldData = getAnalysisTypeVsFieldsDO(fieldName, fieldData);
		if(fieldData != null) {
			analysisName = (String) fieldData.getFirstValue("ITSFAnalysisType", "TYPE_NAME");
		}
		
		return analysisName;
	}
	
	/**
	 * Returns null rather than an empty object when no field row has this name, which is why both
	 * callers check for null.
	 */
	private static DataObject getAnalysisTypeVsFieldsDO(String fieldName, DataObject dataObject) throws DataAccessException {
		Row row = dataObject.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, QueryConstants.EQUAL));
		if(row != null) {
			dataObject = dataObject.getDataObject(dataObject.getTableNames(), row);
		} else {
			dataObject = null;
		}
		
		return dataObject;
	}
		
	/**
	 * Caches the mapping from analysis types to field IDs and names, selecting only the listed
	 * columns. A DataAccessException is logged and leads to a null return. An empty result is
	 * returned but not cached, so it is queried again on the next call.
	 */
	public static DataObject getAnalysisTypeVsFieldsDO() {
		DataObject dataObject = null; 
		try {
			dataObject = (DataObject) CacheHandler.get("ANALYSIS_TYPE_VS_FIELDS");
			if(dataObject == null) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSFAnalysisTypeVsFields"));
				selectQuery.addJoin(new Join("ITSFAnalysisTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("ITSFAnalysisTypeVsFields", "ITSFAnalysisType", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));
				
				selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisTypeVsFields", "FIELD_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisTypeVsFields", "MAPPING_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisTypeVsFields", "TYPE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisType", "TYPE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ITSFAnalysisType", "TYPE_NAME"));
				
				dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					CacheHandler.put("ANALYSIS_TYPE_VS_FIELDS", dataObject);	
				}			
			}
		} catch(DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in the AnalysisDBDataHandler.getAnalysisTypeVsFieldsDO() method: ", e);
		}
		return dataObject;
	}
		
	/**
	 * Rewrites the stored criteria JSON and then drops the analysis cache, because
	 * getAnalysisCriteriaRow reads CRITERIA_VALUE from that cache.
	 */
	public static void updateAnalysisCriteria(Long analysisID, JSONObject analysisCriteria) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("ITSFAnalysisCriteria");
		updateQuery.setCriteria(new Criteria(Column.getColumn("ITSFAnalysisCriteria", "ANALYSIS_ID"), analysisID, QueryConstants.EQUAL));
		
		updateQuery.setUpdateColumn("CRITERIA_VALUE", analysisCriteria.toString());
		CommonUtil.getPersistence().update(updateQuery);
		clearAnalysisCache();
	}
	
}
