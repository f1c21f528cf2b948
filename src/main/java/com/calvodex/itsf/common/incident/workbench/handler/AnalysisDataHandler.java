/*
 * Serves the analysis and incident workbench features. It checks a user's delegated permissions;
 * builds JSON lists of analyses, their tabs and their tab components; creates, reopens, updates,
 * closes and deletes analyses; and links workbenches to incidents as evidence. Persistence goes
 * through AnalysisDBDataHandler, which supplies DataObjects that are filtered here with Criteria
 * on tables such as ITSFAnalysis, ITSFAnalysisVsUser and ITSFIncidentWorkbenchVsAnalysis.
 * Behaviour specific to an analysis type, tab or component is handed to a handler class whose name
 * is read from a DB row and loaded through WhitelistedReflectionHandler against the interface it
 * must implement. Most write paths finish by clearing the analysis or workbench cache so that
 * later reads see the change.
 */
package com.calvodex.itsf.common.incident.workbench.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabDataAdapter;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentTabDetailsRepository;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentBasicDataUpdater;
import com.calvodex.ads.fw.common.metrack.METrackerAdapter;
import com.calvodex.ads.fw.common.metrack.METrackerUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.AnalysisTabComponentDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants;
import com.calvodex.itsf.common.incident.workbench.type.AnalysisDataHandlerInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisDataHandler {
    /**
     * Shared logger. It is used mainly by the methods that catch exceptions and return a default
     * result instead of throwing.
     */
    public static final Logger LOGGER = Logger.getLogger(AnalysisDBDataHandler.class.getName());

    /**
     * Check if user has view access for AnalysisViewer module
     * @param userID - ID of the user to whom access is to be verified
     * @return
     */
    public static Boolean checkAnalysisViewAccess(Long userID) {
        // This is a module-level check only and does not look at any single analysis. The third
        // argument is TRUE here, while the create check passes FALSE for its action.
        return DelegationUtil.isActionAllowed(userID, "VIEW_ANALYSIS", Boolean.TRUE);
    }

    /**
     * Check if user has access to view the particular analysis for which the check is done
     * @param userID - ID of the user
     * @param analysisID - ID of the analysis for which check is done
     * @return
     * @throws Exception
     */
    public static Boolean checkAnalysisViewAccess(Long userID, Long analysisID) throws Exception {
        // The && short-circuits, so the per-analysis lookup runs only when module view access is
        // already granted.
        return checkAnalysisViewAccess(userID) && AnalysisDBDataHandler.checkAccess(analysisID, userID);
    }

    /**
     * Check if user has access to export the analysis for which check is done
     * @param exportData - Data of the export request, holds the IDs of the analysis and the user
     * @return
     * @throws Exception
     */
    public static Boolean checkAnalysisExportAccess(JSONObject exportData) throws Exception {
        // optLong yields 0 when USER_ID is absent or not numeric. The permission check then runs
        // against user 0.
        Long userID = exportData.optLong("USER_ID");
        // optJSONArray yields null when ANALYSIS_ID is missing or is not an array. A single number
        // is therefore not accepted in place of a list.
        JSONArray analysisID = exportData.optJSONArray("ANALYSIS_ID");
        // Export has no delegation action of its own: it reuses the view permission. It then
        // checks every listed analysis through the JSONArray overload of checkAccess.
        return checkAnalysisViewAccess(userID) && AnalysisDBDataHandler.checkAccess(analysisID, userID);
    }

    /**
     * Check if user has create access for analysis
     * @param userID - ID of the user
     * @return
     */
    public static Boolean checkAnalysisCreateAccess(Long userID) {
        return DelegationUtil.isActionAllowed(userID, "CREATE_ANALYSIS", Boolean.FALSE);
    }

    /**
     * Check if user has create access for particular analysis
     * @param userID - ID of the user
     * @param analysisID - ID of the analysis
     * @return
     * @throws Exception
     */
    public static Boolean checkAnalysisCreateAccess(Long userID, Long analysisID) throws Exception {
        // The module create permission is checked first, and only then ownership or access for the
        // given analysis.
        return checkAnalysisCreateAccess(userID) && AnalysisDBDataHandler.checkAccess(analysisID, userID);
    }

    /**
     * check if user has access for particular workbench
     * @param userID - ID of user
     * @param workbenchID - ID of workbench
     * @return
     * @throws Exception
     */
    public static Boolean checkWorkBenchViewAccess(Long userID, Long workbenchID) throws Exception {
        // Unlike the analysis checks, no module-level delegation action is consulted. The decision
        // rests entirely on the per-workbench access lookup.
        return AnalysisDBDataHandler.checkWorkbenchAccess(workbenchID, userID);
    }

    /**
     * Check if user has create access for workbench
     * @param userID - ID of user
     * @param analysisIDs - Check done for all the analysis
     * @return
     * @throws Exception
     */
    public static Boolean checkWorkBenchCreateAccess(Long userID, JSONArray analysisIDs) throws Exception {
        // There are four conditions, evaluated in order: the create-analysis delegation, access to
        // every listed analysis, whether the incident feature is allowed, and whether the user may
        // create incidents. The first false result stops evaluation, so later adapter calls are
        // skipped.
        return checkAnalysisCreateAccess(userID) &&
                AnalysisDBDataHandler.checkAccess(analysisIDs, userID) &&
                IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(userID) &&
                IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToCreateIncident(userID);
    }

    /**
     * handles configured data check in DB operation.
     * Checks if analysis data is available or not and returns only if the same is available.
     * JSON data to be returned per open analysis of the user
     *  - id - ANALYSIS_ID from ITSFAnalysis
     *  - title - Translated value of DISPLAY_NAME held in ITSFAnalysisType, followed by the analysis name
     *  - ICON_CLASS - ICON_CLASS value read from ITSFAnalysisType
     *  - ANALYSIS_ID - ANALYSIS_ID from ITSFAnalysis
     *  - ANALYSIS_NAME - ANALYSIS_NAME from ITSFAnalysis
     *  - ANALYSIS_CREATED_TIME - CREATED_TIME DT from ITSFAnalysis
     *  - ANALYSIS_TYPE_ID - TYPE_ID held in ITSFAnalysisType
     *  - ANALYSIS_TYPE_NAME - TYPE_NAME held in ITSFAnalysisType
     * @param userID - User ID of the logged in user
     * @param locale - Locale of user
     * @return
     * @throws Exception
     */
    public static JSONArray getAllAnalysis(Long userID, Locale locale) throws Exception {
        // This bundle is chosen by the request locale. Below, it only maps DISPLAY_NAME to a
        // second key, which is then resolved in the user's own bundle.
        ResourceBundle rb = I18N.getSystemInstance().getBundle(locale);
        DataObject dataObject = AnalysisDBDataHandler.getAnalysisDO();
        // An empty analysis DataObject is reported as status 3001 rather than as an empty list. A
        // non-empty one with no open rows for this user returns an empty array.
        if (!dataObject.isEmpty()) {
            JSONArray analysisList = new JSONArray();
            // The criteria name ITSFAnalysisVsUser columns while rows are read from ITSFAnalysis.
            // The filter works because the DataObject holds both tables, so only analyses mapped
            // to this user and still open for them are selected.
            Criteria criteria = new Criteria(Column.getColumn("ITSFAnalysisVsUser", "USER_ID"), userID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ITSFAnalysisVsUser", "IS_ANALYSIS_OPEN"), Boolean.TRUE, QueryConstants.EQUAL));
            Iterator<?> analysisRows = dataObject.getRows("ITSFAnalysis", criteria);
            while(analysisRows.hasNext()) {
                Row analysisRow = (Row)analysisRows.next();
                // Fetches the ITSFAnalysisType row joined to this analysis row. It supplies the
                // display key, icon class, type ID and type name.
                Row analysisTypeRow = dataObject.getRow("ITSFAnalysisType", analysisRow);
                JSONObject analysisDetails = new JSONObject();
                // The title takes two lookups. DISPLAY_NAME is a key in the locale bundle, whose
                // value is itself a key in the user's bundle. That result is joined to the
                // analysis name with " : ", giving a title such as "<translated type> :
                // MyAnalysis".
                String tabName = I18N.getInstance().getBundle(userID).getString(rb.getString(analysisTypeRow.get("DISPLAY_NAME").toString())) + " : " + analysisRow.get("ANALYSIS_NAME");
                // id duplicates ANALYSIS_ID in the same object, so both keys carry the same value.
                analysisDetails.put("id", analysisRow.get("ANALYSIS_ID"));
                analysisDetails.put("title", tabName);
                analysisDetails.put("ICON_CLASS", analysisTypeRow.get("ICON_CLASS"));
                analysisDetails.put("ANALYSIS_ID", analysisRow.get("ANALYSIS_ID"));
                analysisDetails.put("ANALYSIS_NAME", analysisRow.get("ANALYSIS_NAME"));
                analysisDetails.put("ANALYSIS_CREATED_TIME", analysisRow.get("CREATED_TIME"));
                analysisDetails.put("ANALYSIS_TYPE_ID", analysisTypeRow.get("TYPE_ID"));
                analysisDetails.put("ANALYSIS_TYPE_NAME", analysisTypeRow.get("TYPE_NAME"));
                analysisList.put(analysisDetails);
            }
            return analysisList;
        }
        // Reached only when the analysis DataObject held no rows at all.
        throw BaseStatusCode.getBaseStatusCode(3001);
    }

    /**
     * Get all analysis created in workbench
     * @param userID - ID of logged in user
     * @param workbenchID - ID of workbench to fetch the details
     * @return
     * @throws Exception
     */
    public static JSONArray getWorkbenchAnalysis(Long userID, Long workbenchID) throws Exception {
        // The workbench DataObject is shared across workbenches. It is filtered below to the
        // mapping rows of one workbench.
        DataObject workbenchDO = AnalysisDBDataHandler.getWorkbenchDO();
        JSONArray analysisIDs = new JSONArray();
        // An empty workbench DataObject raises status 3001, as getAllAnalysis does. A workbench
        // with no mappings returns an empty array.
        if (!workbenchDO.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("ITSFIncidentWorkbenchVsAnalysis", "WORKBENCH_ID"), workbenchID, QueryConstants.EQUAL);
            Iterator<?> workbenchDORows = workbenchDO.getRows("ITSFIncidentWorkbenchVsAnalysis", criteria);
            while(workbenchDORows.hasNext()) {
                Row workbenchRow = (Row)workbenchDORows.next();
                analysisIDs.put(workbenchRow.get("ANALYSIS_ID"));
            }
            // The collected IDs are resolved without any user or open-state filter. Analyses
            // already closed by their user therefore still appear in the workbench list.
            JSONArray analysisList = getAnalysis(userID, analysisIDs);
            return analysisList;
        }
        throw BaseStatusCode.getBaseStatusCode(3001);
    }

    /**
     * Builds the same JSON shape as getAllAnalysis for an explicit set of IDs. userID is used only
     * to pick the translation bundle, not to restrict results. The output order follows the
     * DataObject's rows rather than the order of analysisIDs, and an ID listed twice yields one
     * entry, because rows are iterated once.
     */
    public static JSONArray getAnalysis(Long userID, JSONArray analysisIDs) throws Exception {
        JSONArray analysisList = new JSONArray();
        ArrayList<Long> ids = new ArrayList<Long>();
        // getLong throws a JSONException if an element cannot be read as a number. The whole
        // request then fails before any lookup.
        for (int i = 0; i < analysisIDs.length(); i++) {
            ids.add(analysisIDs.getLong(i));
        }
        DataObject analysisDO = AnalysisDBDataHandler.getAnalysisDO();
        ResourceBundle rb = I18N.getInstance().getBundle(userID);
        Criteria criteria = new Criteria(Column.getColumn("ITSFAnalysis", "ANALYSIS_ID"), ids.toArray(),
                QueryConstants.IN);
        Iterator<?> analysisRows = analysisDO.getRows("ITSFAnalysis", criteria);
        while (analysisRows.hasNext()) {
            Row analysisRow = (Row) analysisRows.next();
            Row analysisTypeRow = analysisDO.getRow("ITSFAnalysisType", analysisRow);
            JSONObject analysisDetails = new JSONObject();
            // Here DISPLAY_NAME is translated once, in the user's bundle, unlike the two-step
            // lookup in getAllAnalysis. ResourceBundle.getString throws MissingResourceException
            // for an absent key.
            String tabName = rb.getString(analysisTypeRow.get("DISPLAY_NAME").toString()) + " : " + analysisRow.get("ANALYSIS_NAME");
            analysisDetails.put("id", analysisRow.get("ANALYSIS_ID"));
            analysisDetails.put("title", tabName);
            analysisDetails.put("ICON_CLASS", analysisTypeRow.get("ICON_CLASS"));
            analysisDetails.put("ANALYSIS_ID", analysisRow.get("ANALYSIS_ID"));
            analysisDetails.put("ANALYSIS_NAME", analysisRow.get("ANALYSIS_NAME"));
            analysisDetails.put("ANALYSIS_CREATED_TIME", analysisRow.get("CREATED_TIME"));
            analysisDetails.put("ANALYSIS_TYPE_ID", analysisTypeRow.get("TYPE_ID"));
            analysisDetails.put("ANALYSIS_TYPE_NAME", analysisTypeRow.get("TYPE_NAME"));
            analysisList.put(analysisDetails);
        }
        return analysisList;
    }

    /**
     * Tab list returned per analysis type
     *     - id
     *     - title
     *     - TAB_NAME
     *     - CLIENT_COMPONENT
     * 
     * @param userID - userID of the logged in user
     * @param analysisTypeID - type of analysis for which tab details are to be fetched
     * @return
     * @throws Exception
     */
    public static JSONArray getAnalysisTabs(Long userID, Long analysisTypeID) throws Exception {
        // Defaults to the enabled-tab set used for normal viewing, not the export set.
        return getAnalysisTabs(userID, analysisTypeID, Boolean.FALSE);
    }

    /**
     * Both branches read the same per-type tab DataObject; only the row filter differs. The filter
     * is the export criteria when isExportRequest is true and the enabled criteria otherwise. The
     * flag is unboxed, so it must not be null.
     */
    public static JSONArray getAnalysisTabs(Long userID, Long analysisTypeID, Boolean isExportRequest) throws Exception {
        DataObject dataObject = AnalysisDBDataHandler.getAnalysisTabsListDO(analysisTypeID);
        Iterator<?> analysisTabRows;
        JSONArray analysisTabList = new JSONArray();
        if (isExportRequest) {
            analysisTabRows = dataObject.getRows("ITSFAnalysisTabs", AnalysisDBDataHandler.getAnalysisExportTabsCriteria());
        } else {
            analysisTabRows = dataObject.getRows("ITSFAnalysisTabs", AnalysisDBDataHandler.getAnalysisEnabledTabsCriteria());
        }
        while (analysisTabRows.hasNext()) {
            Row analysisTabRow = (Row) analysisTabRows.next();
            JSONObject analysisTabDetails = new JSONObject();
            // DISPLAY_NAME is an i18n key resolved in the user's bundle. The bundle is fetched
            // again for each row rather than once per call.
            String tabName = I18N.getInstance().getBundle(userID).getString((String) analysisTabRow.get("DISPLAY_NAME"));
            analysisTabDetails.put("id", analysisTabRow.get("TAB_ID"));
            analysisTabDetails.put("title", tabName);
            analysisTabDetails.put("TAB_NAME", analysisTabRow.get("TAB_NAME"));
            analysisTabDetails.put("CLIENT_COMPONENT", analysisTabRow.get("CLIENT_COMPONENT"));
            analysisTabList.put(analysisTabDetails);
        }
        return analysisTabList;
    }


    /**
     * Assembles one tab's payload. It lists the tab's components and then produces
     * ANALYSIS_TAB_DATA in one of two ways. If the tab row names a DATA_HANDLER, that handler
     * computes the data from the stored tab criteria. Otherwise the stored criteria JSON itself is
     * returned as the data. customParams is passed through untouched and is null when the call
     * comes from updateAnalysisTabCriteria.
     */
    public static JSONObject getAnalysisTabData(Long analysisID, Long analysisTabID, TimeZone timeZone, Locale locale, JSONObject customParams)throws Exception {
        JSONObject analysisTabDetails = new JSONObject();
        DataObject dataObject = AnalysisDBDataHandler.getAnalysisTabDetailsDO(analysisTabID);
        /**
         * - ANALYSIS_TAB_COMPONENT_LIST
         *     - TAB_COMPONENT_ID
         *     - TAB_COMPONENT_TITLE
         *     - TAB_COMPONENT_NAME
         *     - CLIENT_COMPONENT
         *     - IS_LIVE_DATA
         */
        Iterator<?> analysisTabComponents = dataObject.getRows("ITSFAnalysisTabComponents");
        // When the tab has no components, the ANALYSIS_TAB_COMPONENT_LIST key is omitted entirely
        // rather than sent as an empty array.
        JSONArray analysisTabComponentList = getAnalysisTabComponentList(analysisTabComponents, locale);
        if (analysisTabComponentList.length() > 0) {
            analysisTabDetails.put("ANALYSIS_TAB_COMPONENT_LIST", analysisTabComponentList);
        }
        // getFirstValue reads the first ITSFAnalysisTabs row. The DataObject fetched for one
        // analysisTabID is expected to hold that single tab.
        String analysisTabName = (String)dataObject.getFirstValue("ITSFAnalysisTabs", "TAB_NAME");
        String analysisTabDataHandlerClassName = (String)dataObject.getFirstValue("ITSFAnalysisTabs", "DATA_HANDLER");
        if (analysisTabDataHandlerClassName != null) {
            // The class must pass the whitelist lookup for AnalysisTabDataInterface. newInstance
            // needs an accessible no-argument constructor, and a new handler instance is created
            // on every call.
            Class<?> analysisTabDataHandlerClass = new WhitelistedReflectionHandler().forName(analysisTabDataHandlerClassName, "", AnalysisTabDataInterface.class.getName());
            AnalysisTabDataInterface analysisTabDataHandler = (AnalysisTabDataInterface)analysisTabDataHandlerClass.newInstance();
            JSONObject tabData = analysisTabDataHandler.getData(analysisID, analysisTabID, analysisTabName, AnalysisDBDataHandler.getAnalysisTabCriteria(analysisID, analysisTabID), timeZone, locale, customParams);
            // A null result from the handler leaves ANALYSIS_TAB_DATA out of the response instead
            // of sending null.
            if (tabData != null) {
                analysisTabDetails.put("ANALYSIS_TAB_DATA", tabData);
            }
        } else {
            // Without a handler, the tab's stored criteria object is exposed directly as the tab
            // data.
            analysisTabDetails.put("ANALYSIS_TAB_DATA", AnalysisDBDataHandler.getAnalysisTabCriteria(analysisID, analysisTabID));
        }
        return analysisTabDetails;
    }

    /**
     * This method handles the data processing of particular component under a given tab using custom class
     * - ANALYSIS_TAB_COMPONENT_DATA
     * @param analysisID
     * @param analysisTabID
     * @param analysisTabComponentID
     * @param timeZone
     * @param locale
     * @return
     * @throws Exception
     */
    public static JSONObject getAnalysisTabComponentData(Long analysisID, Long analysisTabID, Long analysisTabComponentID, TimeZone timeZone, Locale locale) throws Exception {
        // If the component row has no DATA_HANDLER, this empty object is returned as is.
        JSONObject analysisTabComponentDetails = new JSONObject();
        Row analysisTabComponentDetailsRow = AnalysisDBDataHandler.getAnalysisTabComponentDetailsRow(analysisTabComponentID);
        String analysisTabComponentName = (String)analysisTabComponentDetailsRow.get("TAB_COMPONENT_NAME");
        String analysisTabComponentDataHandlerClassName = (String)analysisTabComponentDetailsRow.get("DATA_HANDLER");
        if (analysisTabComponentDataHandlerClassName != null) {
            // Mirrors the tab handler loading, but the class is checked against
            // AnalysisTabComponentDataInterface.
            Class<?> analysisTabComponentDataHandlerClass = new WhitelistedReflectionHandler().forName(analysisTabComponentDataHandlerClassName, "", AnalysisTabComponentDataInterface.class.getName());
            AnalysisTabComponentDataInterface analysisTabComponentDataHandler = (AnalysisTabComponentDataInterface)analysisTabComponentDataHandlerClass.newInstance();
            // The handler receives the stored tab criteria and the analysis type name, so the same
            // component class can vary its output by analysis type. org.json's put with a null
            // value removes the key, so a null result leaves ANALYSIS_TAB_COMPONENT_DATA absent.
            JSONObject tabComponentData = analysisTabComponentDataHandler.getData(analysisTabComponentID, analysisTabComponentName, AnalysisDBDataHandler.getAnalysisTabCriteria(analysisID, analysisTabID), AnalysisDBDataHandler.getAnalysisTypeName(analysisID), timeZone, locale);
            analysisTabComponentDetails.put("ANALYSIS_TAB_COMPONENT_DATA", tabComponentData);
        }
        return analysisTabComponentDetails;
    }

    public static JSONObject getAnalysisAllComponentsData(Long analysisID, Long analysisTabID, JSONObject criteria, TimeZone timeZone, Locale locale) throws Exception {
        // Unlike getAnalysisTabData, the criteria here come from the caller and not from the
        // stored tab criteria. The method returns null when the tab has no handler.
        String analysisTabDataHandlerClassName = AnalysisDBDataHandler.getAnalysisTabHandler(analysisTabID);
        if (analysisTabDataHandlerClassName != null) {
            Class<?> analysisTabDataHandlerClass = new WhitelistedReflectionHandler().forName(analysisTabDataHandlerClassName, "",
                    AnalysisTabDataInterface.class.getName());
            AnalysisTabDataInterface analysisTabDataHandler = (AnalysisTabDataInterface) analysisTabDataHandlerClass.newInstance();
            return analysisTabDataHandler.getAllComponentsData(analysisID, analysisTabID, criteria, timeZone, locale);
        }
        return null;
    }

    /**
     * Returns the ID of an existing analysis owned by the user with the same name and type, after
     * marking it open again and clearing the cache. Otherwise it returns -1, which
     * createNewAnalysis reads as "create a new one". In the -1 case it also enforces a cap of 20
     * analyses per user. The count uses only the user filter, so closed analyses count toward the
     * cap too.
     */
    public static Long checkUserAndAnalysisCount(Long userID,Long analysisTypeID, String analysisName) {
        Long selectedID = -1L;
        try {
            DataObject dataObject = AnalysisDBDataHandler.getAnalysisDO();
            if (!dataObject.isEmpty()) {
                Criteria criteria = new Criteria(Column.getColumn("ITSFAnalysisVsUser", "USER_ID"), userID, QueryConstants.EQUAL);
                Iterator<?> analysisRows = dataObject.getRows("ITSFAnalysis", criteria);
                while(analysisRows.hasNext()) {
                    Row row = (Row)analysisRows.next();
                    // A null ANALYSIS_NAME makes equals throw; the catch below turns that into -1.
                    // TYPE_ID is compared with Long.equals, so the match needs both a Long type
                    // and an equal value.
                    if(row.get("ANALYSIS_NAME").equals(analysisName) && row.get("TYPE_ID").equals(analysisTypeID)){
                        selectedID = (Long)row.get("ANALYSIS_ID");
                        break;
                    }
                }
                // -1 is the "no match" sentinel, so a real ANALYSIS_ID of -1 could not be told
                // apart from it.
                if(!selectedID.equals(-1l)){
                    AnalysisDBDataHandler.updateUserAnalysis(new Long[]{selectedID}, Boolean.TRUE);
                    AnalysisDBDataHandler.clearAnalysisCache();
                    return selectedID;
                }
              else {
                    // A fresh iterator is needed because the first one was consumed, fully or up
                    // to the match.
                    Iterator<?> analysisRowsTemp = dataObject.getRows("ITSFAnalysis", criteria);
                    List<?> countList = Lists.newArrayList(analysisRowsTemp);
                    // For example, with 20 analyses for the user, one is deleted, leaving 19
                    // before createNewAnalysis adds a new one, so the user ends at 20. The victim
                    // is the last row in the DataObject's iteration order, which this code does
                    // not tie to CREATED_TIME.
                    if(countList.size() >= 20) {
                        List<Long> analysisID = new ArrayList<Long>();
                        analysisID.add((Long)((Row)countList.get(countList.size()-1)).get("ANALYSIS_ID"));
                        AnalysisDBDataHandler.deleteAnalysis(analysisID.toArray());
                    }
                    return selectedID;
                }
            }
        }catch (Exception e){
            // Any failure is logged and reported as -1. The caller then goes on to create a new
            // analysis.
            LOGGER.log(Level.SEVERE, "Exception while getting analysis data for checkUserAndAnalysisCount method : ", e);
            return selectedID;
        }
        // Reached when the analysis DataObject is empty, so nothing was reopened or deleted.
        return selectedID;
    }

    /**
     * Create particular analysis using the selected value or given values
     * @param userID - logged in userID
     * @param analysisType - to identify the analysis data handler
     * @param analysisName - name of analysis created
     * @param analysisCriteria
     * @param locale - user locale
     * @return
     * @throws Exception
     */
    public static JSONObject createNewAnalysis(Long userID, String analysisType, String analysisName, JSONObject analysisCriteria, Locale locale) throws Exception {
        // The handler for the requested type is loaded first. It may rewrite the criteria and the
        // name, and even switch the type ID, before the duplicate check runs on the resolved
        // values. With no match, one DataObject is filled and stored by a single addDO call. It
        // holds the analysis row, an open user mapping, the analysis criteria and one tab-criteria
        // row per tab that needs criteria. With a match, nothing is written here and SELECTED_ID
        // names the reopened analysis. Either way, the user's current open analyses are returned.
        JSONObject responseJSON = new JSONObject();
        Long analysisTypeID = AnalysisDBDataHandler.getAnalysisTypeID(analysisType);
        Class<?> analysisDataHandlerClass = new WhitelistedReflectionHandler().forName(AnalysisDBDataHandler.getAnalysisDataHandler(analysisTypeID), "", AnalysisDataHandlerInterface.class.getName());
        AnalysisDataHandlerInterface analysisDataHandler = (AnalysisDataHandlerInterface) analysisDataHandlerClass.newInstance();
        analysisCriteria = analysisDataHandler.getAnalysisCriteria(analysisCriteria);
        analysisName = analysisDataHandler.getAnalysisName(analysisName, analysisCriteria);
        analysisTypeID = analysisDataHandler.getResolvedAnalysisTypeID(analysisTypeID, analysisName, analysisCriteria);
        Long checkAnalysisStatus = checkUserAndAnalysisCount(userID, analysisTypeID, analysisName);
        // Only the -1 result creates rows. Any other value is an existing analysis that
        // checkUserAndAnalysisCount has already reopened.
        if(checkAnalysisStatus.equals(-1l)){
            DataObject dataObject = AnalysisDBDataHandler.getDO();
            Row analysisRow = new Row("ITSFAnalysis");
            analysisRow.set("ANALYSIS_NAME", analysisName);
            analysisRow.set("CREATED_TIME", System.currentTimeMillis());
            analysisRow.set("TYPE_ID", analysisTypeID);
            dataObject.addRow(analysisRow);
            Row analysisVsUserRow = new Row("ITSFAnalysisVsUser");
            analysisVsUserRow.set("USER_ID", userID);
            analysisVsUserRow.set("IS_ANALYSIS_OPEN", Boolean.TRUE);
            // The child rows take ANALYSIS_ID from the unsaved analysis row, tying them to it
            // within this DataObject before it is persisted. The same applies to CRITERIA_ID
            // below.
            analysisVsUserRow.set("ANALYSIS_ID", analysisRow.get("ANALYSIS_ID"));
            dataObject.addRow(analysisVsUserRow);
            // ANALYSIS_TAB_CRITERIA is taken out so that the text stored in ITSFAnalysisCriteria
            // excludes it. Its content is written instead into the per-tab rows that follow.
            JSONObject analysisTabCriteria = (JSONObject) analysisCriteria.remove("ANALYSIS_TAB_CRITERIA");
            Row analysisCriteriaRow = new Row("ITSFAnalysisCriteria");
            analysisCriteriaRow.set("CRITERIA_VALUE", analysisCriteria.toString());
            analysisCriteriaRow.set("ANALYSIS_ID", analysisRow.get("ANALYSIS_ID"));
            dataObject.addRow(analysisCriteriaRow);
            DataObject tabListDO = AnalysisDBDataHandler.getAnalysisTabsListDO(analysisTypeID);
            // Only tabs flagged IS_TAB_CRITERIA_NEEDED get an ITSFAnalysisTabCriteria row. Tabs
            // without the flag have no stored tab criteria from creation.
            Iterator<?> analysisTabRows = tabListDO.getRows("ITSFAnalysisTabs", new Criteria(Column.getColumn("ITSFAnalysisTabs", "IS_TAB_CRITERIA_NEEDED"), Boolean.TRUE, QueryConstants.EQUAL));
            while (analysisTabRows.hasNext()) {
                Row analysisTabRow = (Row) analysisTabRows.next();
                // Going through toString accepts whatever numeric type the row holds for TAB_ID.
                Long analysisTabID = Long.valueOf(analysisTabRow.get("TAB_ID").toString());
                String analysisTabName = (String) analysisTabRow.get("TAB_NAME");
                String analysisTabDataHandlerClassName = (String) analysisTabRow.get("DATA_HANDLER");
                if (analysisTabDataHandlerClassName != null) {
                    Class<?> analysisTabDataHandlerClass = new WhitelistedReflectionHandler().forName(analysisTabDataHandlerClassName, "", AnalysisTabDataInterface.class.getName());
                    AnalysisTabDataInterface analysisTabDataHandler = (AnalysisTabDataInterface) analysisTabDataHandlerClass.newInstance();
                    // The tab handler sees the tab criteria together with the full analysis
                    // criteria. Returning null skips storing a criteria row for that tab.
                    JSONObject processData = analysisTabDataHandler.processTabCriteria(analysisTabID, analysisTabName, JSONUtil.cloneJSON(analysisTabCriteria), analysisCriteria);
                    if (processData != null) {
                        Row analysisTabCriteriaRow = new Row("ITSFAnalysisTabCriteria");
                        analysisTabCriteriaRow.set("CRITERIA_ID", analysisCriteriaRow.get("CRITERIA_ID"));
                        analysisTabCriteriaRow.set("TAB_ID", analysisTabID);
                        analysisTabCriteriaRow.set("CRITERIA_VALUE", processData.toString());
                        dataObject.addRow(analysisTabCriteriaRow);
                    }
                } else {
                    // Tabs without a handler all store the same raw tab criteria text.
                    Row analysisTabCriteriaRow = new Row("ITSFAnalysisTabCriteria");
                    analysisTabCriteriaRow.set("CRITERIA_ID", analysisCriteriaRow.get("CRITERIA_ID"));
                    analysisTabCriteriaRow.set("TAB_ID", analysisTabID);
                    analysisTabCriteriaRow.set("CRITERIA_VALUE", analysisTabCriteria.toString());
                    dataObject.addRow(analysisTabCriteriaRow);
                }
            }
            // All new rows are persisted together in one addDO call, and the cache is cleared so
            // that getAllAnalysis below sees them.
            AnalysisDBDataHandler.addDO(dataObject);
            AnalysisDBDataHandler.clearAnalysisCache();
        }else
            responseJSON.put("SELECTED_ID",checkAnalysisStatus);
        // Built after the cache was cleared, on either branch, so the list includes the new or
        // reopened analysis.
        responseJSON.put("ANALYSIS_LIST", getAllAnalysis(userID,locale));
        return responseJSON;
    }

    /**
     * Update analysis tab criteria and return analysis tab specific data
     * @param analysisID - ID of the analysis to which tab belongs
     * @param analysisTabID - ID of the tab to be updated
     * @param analysisTabCriteria - Tab criteria to be saved
     * @param timeZone - timezone of the user
     * @param locale - locale of user
     * @return
     * @throws Exception
     */
    public static JSONObject updateAnalysisTabCriteria(Long analysisID, Long analysisTabID, JSONObject analysisTabCriteria, TimeZone timeZone, Locale locale) throws Exception {
        
        // The tab's stored criteria are read first. They carry TAB_CRITERIA_ID, the row to
        // overwrite, and give the handler the previous state to merge with.
        DataObject dataObject = AnalysisDBDataHandler.getAnalysisTabDetailsDO(analysisTabID);
        JSONObject analysisCriteria = AnalysisDBDataHandler.getAnalysisTabCriteria(analysisID, analysisTabID);
        // JSONObject.get throws if TAB_CRITERIA_ID is missing, so the tab must already have a
        // criteria row.
        Long tabCriteriaID = (Long)analysisCriteria.get("TAB_CRITERIA_ID");
        String analysisTabName = (String)dataObject.getFirstValue("ITSFAnalysisTabs", "TAB_NAME");
        String analysisTabDataHandlerClassName = (String)dataObject.getFirstValue("ITSFAnalysisTabs", "DATA_HANDLER");
        if (analysisTabDataHandlerClassName != null) {
            Class<?> analysisTabDataHandlerClass = new WhitelistedReflectionHandler().forName(analysisTabDataHandlerClassName, "", AnalysisTabDataInterface.class.getName());
            AnalysisTabDataInterface analysisTabDataHandler = (AnalysisTabDataInterface)analysisTabDataHandlerClass.newInstance();
            // The handler receives the new criteria and the currently stored ones. A null result
            // means nothing is saved, yet the tab data is still reloaded below.
            JSONObject processData = analysisTabDataHandler.processTabCriteria(analysisTabID, analysisTabName, analysisTabCriteria, analysisCriteria);
            if (processData != null) {
                AnalysisDBDataHandler.updateAnalysisTabCriteria(tabCriteriaID, processData);
            }
        } else {
            AnalysisDBDataHandler.updateAnalysisTabCriteria(tabCriteriaID, analysisTabCriteria);
        }
        // The cache is cleared before reloading, so getAnalysisTabData reads the criteria just
        // written.
        AnalysisDBDataHandler.clearAnalysisCache();
        return getAnalysisTabData(analysisID, analysisTabID, timeZone, locale, null);
    }

    /**
     * Closes an analysis. If the analysis is mapped to a workbench it is only marked as closed for the user,
     * otherwise it is deleted.
     * @param analysisID - ID of the analysis to be closed / removed
     * @throws Exception
     */
    public static void closeAnalysis(Long analysisID) throws Exception {
        DataObject workbenchAnalysisDataObject = AnalysisDBDataHandler.getWorkbenchDO();
        // getRow returns the first mapping of this analysis to any workbench, or null when there
        // is none. That choice decides between closing and deleting.
        Row entry = workbenchAnalysisDataObject.getRow("ITSFIncidentWorkbenchVsAnalysis", new Criteria(Column.getColumn("ITSFIncidentWorkbenchVsAnalysis", "ANALYSIS_ID"), analysisID, QueryConstants.EQUAL));
        List<Long> analysisIDList = new ArrayList<Long>();
        analysisIDList.add(analysisID);
        if(entry != null){
            // An analysis referenced by a workbench is kept and only flagged closed, so the
            // workbench still lists it.
            AnalysisDBDataHandler.updateUserAnalysis(analysisIDList.toArray(),Boolean.FALSE);
        }
        else{
            AnalysisDBDataHandler.deleteAnalysis(analysisIDList.toArray());
        }
        AnalysisDBDataHandler.clearAnalysisCache();
    }

    public static void closeAllAnalysisCreatedByUser(Long userID) throws BaseStatusCode, DataAccessException {
        // Wraps the single ID so that both overloads share one path.
        closeAllAnalysisCreatedByUser(new Long[] { userID });
    }

    public static void closeAllAnalysisCreatedByUser(Long[] userIDList) throws BaseStatusCode, DataAccessException {
        // Selects the analyses of all listed users. getAnalysisListForDeletion then adds the open
        // ones to analysisIDs.
        Criteria analysisCriteria = new Criteria(Column.getColumn("ITSFAnalysisVsUser", "USER_ID"), userIDList, QueryConstants.IN);
        List<Long> analysisIDs = new ArrayList<Long>();
        getAnalysisListForDeletion(analysisCriteria, analysisIDs, Boolean.FALSE);
        // A null incident list makes closeAllAnalysis keep workbench-linked analyses as closed
        // rather than deleting them.
        closeAllAnalysis(analysisIDs, null);
    }

    private static void closeAllWorkbenchAnalysis(List<Long> analysisIDs, Long[] incidentIDs) throws BaseStatusCode, DataAccessException {
        // For example, an incident's analyses [1,2,3] with 2 still open become [1,3] after
        // filtering. If 3 also belongs to a workbench of an incident outside incidentIDs, it is
        // kept, and only 1 is deleted. Because incidentIDs is not null, nothing is marked closed
        // here.
        Criteria analysisCriteria = new Criteria(Column.getColumn("ITSFAnalysisVsUser", "ANALYSIS_ID"), analysisIDs.toArray(), QueryConstants.IN);
        getAnalysisListForDeletion(analysisCriteria, analysisIDs, Boolean.TRUE);
        closeAllAnalysis(analysisIDs, incidentIDs);
        AnalysisDBDataHandler.clearWorkbenchAnalysisDetailsCache();
    }

    /**
     * Fills or filters the caller's list in place, according to isWorkbenchAnalysis. Either way,
     * only mapping rows still marked open are considered.
     */
    private static void getAnalysisListForDeletion(Criteria analysisCriteria, List<Long> analysisIDs, Boolean isWorkbenchAnalysis) throws BaseStatusCode, DataAccessException {
        DataObject analysisDataObject = AnalysisDBDataHandler.getAnalysisDO();
        // Criteria.and returns a new object, so reassigning it is needed for the open-state
        // condition to apply.
        analysisCriteria = analysisCriteria.and(Column.getColumn("ITSFAnalysisVsUser", "IS_ANALYSIS_OPEN"), Boolean.TRUE, QueryConstants.EQUAL);
        Iterator<?> analysisIterator = analysisDataObject.getRows("ITSFAnalysisVsUser", analysisCriteria);
        while(analysisIterator.hasNext()) {
            Row row = (Row)analysisIterator.next();
            if(isWorkbenchAnalysis) {
                // The cast to Long makes this List.remove(Object), which removes the ID value
                // rather than an index. Only the first occurrence is removed.
                analysisIDs.remove((Long) row.get("ANALYSIS_ID"));
            }else{
                analysisIDs.add((Long)row.get("ANALYSIS_ID"));
            }
        }
    }

    private static void closeAllAnalysis(List<Long> analysisIDs, Long[] incidentIDs) throws DataAccessException {
        Criteria workbenchCriteria = null;
        // When incidentIDs is given, only workbenches of other incidents count. Analyses shared
        // solely with the incidents being closed then become deletable.
        if(incidentIDs != null)workbenchCriteria = new Criteria(Column.getColumn("ITSFIncidentVsIncidentWorkbench", "INCIDENT_ID"), incidentIDs, QueryConstants.NOT_IN);
        List<Long> workbenchAnalysisID = AnalysisDBDataHandler.getAnalysisFromWorkbench(AnalysisDBDataHandler.getWorkbenchFromIncident(workbenchCriteria), analysisIDs.toArray());
        // An empty list skips all writes, though the workbench lookup above has already run.
        if(analysisIDs.size()>0) {
            Set<Long> similarElements = new HashSet<>(workbenchAnalysisID);
            // The intersection is the set of requested analyses that still sit in a qualifying
            // workbench. Those are excluded from deletion. For example, [4,5,6] against workbench
            // IDs [5,9] leaves {5} kept and [4,6] deleted.
            similarElements.retainAll(analysisIDs);
            analysisIDs.removeAll(similarElements);
            // Only the user-driven path, with null incidents, marks kept analyses closed. The
            // incident path leaves their open state unchanged.
            if(incidentIDs == null) AnalysisDBDataHandler.updateUserAnalysis(similarElements.toArray(), Boolean.FALSE);
            AnalysisDBDataHandler.deleteAnalysis(analysisIDs.toArray());
            AnalysisDBDataHandler.clearAnalysisCache();
        }
    }

    public static JSONObject isAnalysisDataAvailable(Long userID){
        JSONObject response = new JSONObject();
        try {
            DataObject analysisDataObject = AnalysisDBDataHandler.getAnalysisDO();
            // Counts this user's open mappings. STATUS is false with no ANALYSIS_COUNT both when
            // there are none and when the lookup fails.
            Criteria criteria = new Criteria(Column.getColumn("ITSFAnalysisVsUser", "USER_ID"), userID, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("ITSFAnalysisVsUser", "IS_ANALYSIS_OPEN"), Boolean.TRUE, QueryConstants.EQUAL);
            Iterator<?> rows = analysisDataObject.getRows("ITSFAnalysisVsUser", criteria);
            // Iterators.size consumes the iterator to count it.
            int analysisCount = Iterators.size(rows);
            if(analysisCount > 0) {
                response.put("STATUS", Boolean.TRUE);
                response.put("ANALYSIS_COUNT", analysisCount);
            } else {
                response.put("STATUS", Boolean.FALSE);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting analysis data for isAnalysisDataAvailable method : ", e);
            response.put("STATUS", Boolean.FALSE);
        }
        return response;
    }


    //WORKBENCH RELATED METHODS
    public static Long createWorkbench(String workbenchName, JSONArray analysisIDs) throws Exception {
        // Builds one workbench row plus one mapping row per analysis ID, persisted together by
        // addDO. The mappings take WORKBENCH_ID from the unsaved workbench row.
        DataObject dataObject = AnalysisDBDataHandler.getDO();
        Row workbench = new Row("ITSFIncidentWorkbench");
        workbench.set("WORKBENCH_NAME", workbenchName);
        dataObject.addRow(workbench);
        for(int i=0; i < analysisIDs.length(); i++) {
            Row workbenchAnalysis = new Row("ITSFIncidentWorkbenchVsAnalysis");
            workbenchAnalysis.set("WORKBENCH_ID", workbench.get("WORKBENCH_ID"));
            workbenchAnalysis.set("ANALYSIS_ID", analysisIDs.getLong(i));
            dataObject.addRow(workbenchAnalysis);
        }
        AnalysisDBDataHandler.addDO(dataObject);
        AnalysisDBDataHandler.clearWorkbenchAnalysisDetailsCache();
        // The returned ID is read back from the DataObject after addDO. Only one
        // ITSFIncidentWorkbench row was added, so getRow finds that one.
        return (Long)dataObject.getRow("ITSFIncidentWorkbench").get("WORKBENCH_ID");
    }

    public static void createIncidentWorkbench(Long incidentID, Long workbenchID) throws Exception {
        // Stores only the incident-to-workbench link and clears no cache.
        DataObject dataObject = AnalysisDBDataHandler.getDO();
        Row workbench = new Row("ITSFIncidentVsIncidentWorkbench");
        workbench.set("INCIDENT_ID", incidentID);
        workbench.set("WORKBENCH_ID", workbenchID);
        dataObject.addRow(workbench);
        AnalysisDBDataHandler.addDO(dataObject);
    }

    public static Long addWorkbenchToIncident(Long userID, String workbenchName,JSONObject incidentData,
                                              JSONArray analysisIDs, TimeZone timeZone, Locale locale) throws Exception {
        // The steps run in order as separate writes: create the workbench, update the incident,
        // save the evidence entry that points at the workbench, then link the incident to it.
        // Nothing here undoes earlier steps, so an exception partway leaves the writes made so far
        // in place.
        Long workbenchID = createWorkbench(workbenchName, analysisIDs);
        Long incidentID = incidentData.getLong("INCIDENT_ID");
        IncidentBasicDataUpdater.updateIncidentDetails(incidentID,userID,incidentData,locale);
        JSONObject incidentEvidenceData = formatWorkbenchData(workbenchID, workbenchName);
        IncidentTabDataAdapter incidentTabDataAdapter = IncidentTabDetailsRepository.getInstance().getTabDataAdapter("EVIDENCE");
        incidentTabDataAdapter.saveData(null,incidentID,userID,timeZone,locale,System.currentTimeMillis(), incidentEvidenceData, null);
        createIncidentWorkbench(incidentID, workbenchID);
        return incidentID;
    }


    public static Long createIncidentWithWorkbench(Long userID, String workbenchName, JSONObject incidentData,
                                                   JSONArray analysisIDs, TimeZone timeZone, Locale locale) throws Exception {
        // Same sequence as addWorkbenchToIncident, except the incident is created here. Its
        // INCIDENT_ID comes from the result of createIncident and is reused for the evidence entry
        // and the link row.
        Long workbenchID = createWorkbench(workbenchName,analysisIDs);
        JSONObject evidenceRequest = formatWorkbenchData(workbenchID,workbenchName);
        JSONObject createJson=IncidentBasicDataUpdater.createIncident(userID,incidentData,Boolean.FALSE,locale,Boolean.FALSE);
        IncidentTabDataAdapter incidentTabDataAdapter = IncidentTabDetailsRepository.getInstance().getTabDataAdapter("EVIDENCE");
        incidentTabDataAdapter.saveData(null, createJson.getLong("INCIDENT_ID"), userID, timeZone, locale, System.currentTimeMillis(), evidenceRequest,null);
        createIncidentWorkbench(createJson.getLong("INCIDENT_ID"),workbenchID);
        return createJson.getLong("INCIDENT_ID");
    }

    /**
     * Builds the EVIDENCE tab request: an ID_LIST holding one LOG entry that refers to the
     * workbench. For a workbench named "Logons", MESSAGE becomes "Logons - Incident Workbench has
     * been attached".
     */
    private static JSONObject formatWorkbenchData(Long workbenchID, String workbenchName){
        JSONArray workbenchArray = new JSONArray();
        JSONObject evidenceRequest = new JSONObject();
        JSONObject evidenceRequestTemp = new JSONObject();
        evidenceRequestTemp.put("LOG_OBTAINED_FROM","WORKBENCH");
        evidenceRequestTemp.put("TYPE_OF_EVIDENCE","LOG");
        evidenceRequestTemp.put("WORKBENCH_ID", workbenchID);
        evidenceRequestTemp.put("WORKBENCH_NAME", workbenchName);
        evidenceRequestTemp.put("MESSAGE", workbenchName+" - Incident Workbench has been attached");
        evidenceRequestTemp.put("EXPORT_MODULE", "INCIDENT_WORKBENCH");
        workbenchArray.put(evidenceRequestTemp);
        evidenceRequest.put("ID_LIST", workbenchArray);
        evidenceRequest.put("LOG_OBTAINED_FROM","WORKBENCH");
        return evidenceRequest;
    }

    private static JSONArray getAnalysisTabComponentList(Iterator<?> analysisTabComponents, Locale locale) throws Exception {
        JSONArray analysisTabComponentList = new JSONArray();
        while(analysisTabComponents.hasNext()) {
            Row analysisTabComponentRow = (Row)analysisTabComponents.next();
            JSONObject analysisTabComponentDetails = new JSONObject();
            // Component titles are translated with the locale bundle, while tab titles use the
            // user's bundle.
            String tabComponentName = I18N.getInstance().getBundle(locale).getString((String)analysisTabComponentRow.get("DISPLAY_NAME"));
            analysisTabComponentDetails.put("TAB_COMPONENT_ID", analysisTabComponentRow.get("TAB_COMPONENT_ID"));
            analysisTabComponentDetails.put("TAB_COMPONENT_TITLE", tabComponentName);
            analysisTabComponentDetails.put("TAB_COMPONENT_NAME", analysisTabComponentRow.get("TAB_COMPONENT_NAME"));
            analysisTabComponentDetails.put("CLIENT_COMPONENT", analysisTabComponentRow.get("CLIENT_COMPONENT"));
            // TAB_COMPONENT_NAME must match a Widgets constant exactly. Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for null,
            // which fails the whole list.
            analysisTabComponentDetails.put("IS_LIVE_DATA", WidgetConstants.Widgets.valueOf((String)analysisTabComponentRow.get("TAB_COMPONENT_NAME")).getIsLiveData());
            analysisTabComponentList.put(analysisTabComponentDetails);
        }
        return analysisTabComponentList;
    }

    public static void closeAllAnalysisForIncident(Long[] incidentIDs) throws BaseStatusCode, DataAccessException {
        // Starts from every analysis of the incidents' workbenches. closeAllWorkbenchAnalysis
        // narrows that to the closed ones not held by other incidents before deleting.
        List<Long> analysisIDs =  AnalysisDBDataHandler.getAnalysisFromIncident(incidentIDs);
        closeAllWorkbenchAnalysis(analysisIDs, incidentIDs);
    }

    private static JSONObject getMETrackerData(String actionName) {
        JSONObject meTrackData = new JSONObject();
        meTrackData.put("ACTION_NAME", actionName);
        return meTrackData;
    }

    public static void updateMETrackerData(String actionName) {
        // Records the action under the INCIDENT_WORKBENCH module, with a payload carrying only
        // ACTION_NAME.
        METrackerUtil.updateDetailsInMETracker(METrackerAdapter.Modules.INCIDENT_WORKBENCH, getMETrackerData(actionName));
    }
}
