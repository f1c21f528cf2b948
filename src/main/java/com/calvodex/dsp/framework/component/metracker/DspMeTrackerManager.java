package com.calvodex.dsp.framework.component.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.metracker.DspMeTracker;
import com.calvodex.dsp.framework.objects.metracker.DspMeTrackerClickObject;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
   A class is used to update DspMETrackerClicks dataobject.
 * 
 * 
 * To get features.
 * To update the number of click. 
 * Update the custom field params.
 *
 */
public class DspMeTrackerManager {

	/**
	 * Logger.
	 */
	private static Logger logger = Logger.getLogger("com.adventnet");

	/**
	 * Singleton object.
	 */
	private static volatile DspMeTrackerManager instance = null;

	/**
	 * Is used to get/set database data. intialize once when its created.
	 */
	private DataObject dataObject = null;
	/**
	 * Is used to get/set database data. intialize once when its created.
	 */
        private DataObject inpageHelpFeatureDataObject = null;
	/**
	 * Cache of UVH string to UVH value.
	 */
	private HashMap<String, Long> uvhMap = null;
	/**
	 * The number of click when its update to DB.
	 */
	private int noOfClicksReport = 0;
        /**
         * Counts in-page help clicks since the last flush, separately from noOfClicksReport.
         */
        private int noOfInPageHelpClicks = 0;
	/**
	 * DB update threashold value.
	 */
	private static final int CACHE_FLUSH_LIMIT = 10;
	/**
	 * Static and keyed by module id; registering a module again replaces its earlier tracker.
	 */
	private static HashMap<Long, DspMeTracker> moduleMeTrackerObj = new HashMap<>();
	
	private static final Long HTML_FEATURE_ID=50L;
	private static final Long CVS_FEATURE_ID=47L;
	private static final Long XLSX_FEATURE_ID=49L;
	private static final Long PDF_FEATURE_ID=48L;

	/**
	 * Server usage details feature id's
	 */
	public static final Long SERVER_TOTAL_DISK_SPACE = 1L;
	public static final Long SERVER_TOTAL_FREE_SPACE = 2L;
	public static final Long BUILD_NUMBER = 3L;


	/**
	 * To get singleton object.
	 * 
	 * @return dspMETrackerManager instance.
	 */
	public static DspMeTrackerManager getInstance() {
		// Double-checked locking; the field is volatile so a second thread never sees a partly
		// built instance.
		if (instance == null) {
			synchronized (DspMeTrackerManager.class) {
				if (instance == null) {
					instance = new DspMeTrackerManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Constructor. Loads the click and in page help dataobjects.
	 */
	private DspMeTrackerManager() {
		// Both tables are read whole once. Later clicks change only these in-memory copies until a
		// flush writes them back.
		loadDataObject();
                loadInpageHelpDataObject();
		uvhMap = new HashMap<String, Long>();
	}

	/**
	 * To load the dataobject contains the data from database for metracker.
	 */
	private void loadDataObject() {
		try {
			dataObject = CommonUtil.getPersistence().get("DspMETrackerClicks", (Criteria)null);

		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error while initializing dataObject for ME Tracker");
			e.printStackTrace();
		}
	}
        /**
	 * To load the dataobject contains the data from database for in page help
	 */
	private void loadInpageHelpDataObject() {
		try {
			inpageHelpFeatureDataObject = CommonUtil.getPersistence().get("DspInPageHelpFeatureAudit", (Criteria)null);

		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error while initializing Inpage help dataObject for ME Tracker");
			e.printStackTrace();
		}
	}

	/**
	 * To update the noOfCicks in dataobject to database for metracker.
	 */
	public Boolean updateClick() {

		try {
			CommonUtil.getPersistence().update(dataObject);
		} catch (DataAccessException e) {
			// On failure the in-memory rows keep their counts and go out with a later successful
			// update.
			logger.log(Level.SEVERE, "Error while updating dataObject to DB for ME Tracker " , e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;

	}
	
	/**
	 * To update the noOfCicks in InPage Help dataobject to database for metracker.
	 */
	private Boolean updateInPageHelpClick() {

		try {
			CommonUtil.getPersistence().update(inpageHelpFeatureDataObject);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error while updating dataObject to DB for ME Tracker " , e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;

	}

	/**
	 * To update the noOfCicks(featureId) in dataobject to database for metracker.
	 * 
	 * @param featureId
	 *            Table Id.
	 */
	public Boolean updateEmberClicks(Long featureId) {
		Row matchRow = null;
		try {
			// Matches on feature id alone; updateUrlClickBasedOnParams also narrows by module.
			Criteria criteria = new Criteria(Column.getColumn("DspMETrackerClicks", "FEATURE_ID"), featureId,QueryConstants.EQUAL);
			matchRow = (Row) dataObject.getRow("DspMETrackerClicks", criteria);
			updateNoOfClicks(matchRow);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error while updating ember clicks on dataObject for ME Tracker " , e);
			return Boolean.FALSE;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while updating ember clicks on dataObject for ME Tracker " , e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;

	}

	/**
	 * To update the noOfCicks(featureId) of the given module in dataobject to database for metracker.
	 * 
	 * @param featureId
	 *            Table Id.
	 */
	public Boolean updateUrlClickBasedOnParams(Long moduleID,Long featureId) {
		Row matchRow = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("DspMETrackerClicks", "FEATURE_ID"), featureId,QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("DspMETrackerClicks", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
			matchRow = (Row) dataObject.getRow("DspMETrackerClicks", criteria);
			updateNoOfClicks(matchRow);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error while updating ember clicks on dataObject for ME Tracker " , e);
			return Boolean.FALSE;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while updating ember clicks on dataObject for ME Tracker " , e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;

	}
	
	/**
	 * Increments the click count of the row and flushes to DB once the limit is reached.
	 * @param matchRow
	 * @throws Exception
	 */
	private void updateNoOfClicks(Row matchRow) throws Exception{
		if(matchRow!=null){
			// Unboxing fails on a null NO_OF_CLICKS; the public callers catch that and return
			// FALSE.
			Long val = (Long)matchRow.get("NO_OF_CLICKS");
			val+=1;
			matchRow.set("NO_OF_CLICKS", new Long(val));
			dataObject.updateRow(matchRow);
			noOfClicksReport++;
		}
		// This check sits outside the null test, so a missing row adds nothing and only real
		// increments count toward the flush. The counter resets after ten increments whether or
		// not the write succeeds, and the changed rows stay in dataObject for the next flush.
		if(noOfClicksReport == CACHE_FLUSH_LIMIT) {
			updateClick();
			noOfClicksReport = 0;
		}
	}
	
	

	/**
	 * To update the value(customfield param-value) in DspMETrackerCustomReport table for metracker.
	 * 
	 * @param trackerID
	 *            custom field id params.
	 * @param value
	 *            make changes in this value.
	 */
	public void updateMECustomParamsValue(Long trackerID, Long value) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("DspMETrackerCustomReport", "TRACKER_ID"), trackerID, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("DspMETrackerCustomReport", criteria);
			// Only the first matching row is changed and written straight to the database, with no
			// batching; an unknown tracker id is only logged.
			if (!dObj.isEmpty()) {
				Row row = dObj.getRow("DspMETrackerCustomReport");
				row.set("PARAMS_VALUE", value);
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			} else {
				logger.log(Level.INFO, "Invalid tracker id for update {0}", new Object[] {trackerID});
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error while updating value for me tracker id {0}", new Object[] {trackerID});
		}
	}

	/**
	 * To get value using UVH values from respective tables for metracker.
	 * 
	 * @param uvhString
	 *            uvh value of feature.
	 * @param tableName
	 *            table name to get uvh string value.
	 * @return uvh value.
	 */
	private Long getUVHStringValue(String uvhString, String tableName) {

		if (uvhString == null) {
			return null;
		}
		// The cache is keyed by the UVH string alone, not by table, so the same string under two
		// tables returns whichever value was cached first. Whatever getUVHValues returns,
		// including null, is cached and never looked up again.
		if (uvhMap.containsKey(uvhString)) {
			return uvhMap.get(uvhString);
		}
		Long value = DBObjectUtil.getUVHValues(tableName, uvhString);
		uvhMap.put(uvhString, value);
		return value;
	}

	/**
	 * To get all features for the given mModule.(criteria is optional)
	 * 
	 * @param moduleID
	 *            To fetch the features based on module
	 * @param criteria
	 *            to fetch optional features to module.
	 * @return list of metracker feature.
	 * @throws DataAccessException
	 */
	public ArrayList<DspMeTrackerClickObject> getFeatureObject(Long moduleID, Criteria criteria) throws DataAccessException {

		Criteria searhcCrit = null;

		// The module filter always applies; the optional criteria only narrow it further.
		searhcCrit = new Criteria(Column.getColumn("DspMETrackerClicks", "MODULE_ID"), moduleID, QueryConstants.EQUAL);

		if (criteria != null) {
			searhcCrit = searhcCrit.and(criteria);
		}
		ArrayList<DspMeTrackerClickObject> featureObjectList = new ArrayList<DspMeTrackerClickObject>();

		// Reads the cached dataObject, so counts not yet flushed are visible but rows added to the
		// table after startup are not.
		Iterator it = dataObject.getRows("DspMETrackerClicks", searhcCrit);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long featureId = (Long) row.getLong("FEATURE_ID");
			Long groupType = (Long) row.getLong("GROUP_TYPE");
			String uvhString = (String) row.getString("PARAMETER_UVH_VALUE");
			String uvhTable = (String) row.getString("UVH_TABLE_NAME");
			Long uvhValue = getUVHStringValue(uvhString, uvhTable);
			DspMeTrackerClickObject featureObject = 
					DspMeTrackerClickObject
					.builder(featureId, groupType)
					.featureName(row.getString("NAME"))
					.url(row.getString("URL_STRING"))
					.parameterPath(row.getString("PARAMETER_NAME"))
					.uvhString(uvhString)
					.uvhValue(uvhValue)
					.uvhTable(uvhTable)
					.moduleID(row.getLong("MODULE_ID"))
					.build();
			featureObjectList.add(featureObject);
		}
		return featureObjectList;
	}

	/**
	 * To get the url string.
	 * 
	 * @param servletrequest
	 *            request.
	 * @return url.
	 */
	public static String getURLString(HttpServletRequest servletrequest) {

		String url = servletrequest.getRequestURI();
		// Drops the leading slash of the request URI, e.g. "/app/home" becomes "app/home".
		url = url.substring(1);
		return url;
	}

	/**
	 * To get the param value based on json value.
	 * 
	 * @param jsonData
	 *            Json data.
	 * @param paramsName
	 *            param hierarchy to get the value.
	 * @return value of params.
	 * @throws JSONException
	 */
	public static Object getParamsValue(JSONObject jsonData, String paramsName) throws JSONException {
		Object value = null;
		if (jsonData != null && paramsName != null) {
			// The path is split on '^': "a^b^c" reads object a, then object b inside it, and
			// returns key c of b. Every part but the last must be a JSONObject, and a missing key
			// makes get throw JSONException. A null jsonData or paramsName gives null.
			String[] parameters = paramsName.split("\\^");
			int length = parameters.length;
			for (int index = 0; index < length; index++) {
				if (index == length - 1) {
					value = jsonData.get(parameters[index]);
				} else {
					jsonData = (JSONObject) jsonData.get(parameters[index]);
				}
			}
		}

		return value;
	}

	/**
	 *To set object to map.
	 * @param moduleId
	 * @param metrackeObj
	 */
	public void setMeTrackerObject(Long moduleId,DspMeTracker metrackeObj){
		if(moduleId!=null && metrackeObj!=null){
			moduleMeTrackerObj.put(moduleId, metrackeObj);			
		}else if(moduleId==null){
			logger.log(Level.INFO, "METrackerObject module is empty. So metarckerobject not updated in map");
		} else{
			logger.log(Level.INFO, "METrackerObject is empty for module Id -"+moduleId);
		}

	}
	/**
	 * To update all the url based on the http request.
	 * @param servletrequest
	 * @throws Exception
	 */
	public void updateUrlsWithParams(HttpServletRequest servletrequest) throws Exception{

		// Each request is passed to every registered tracker in turn; an exception from one stops
		// the rest.
		for (Long moduleId : moduleMeTrackerObj.keySet()) {
			DspMeTracker trackerObject = moduleMeTrackerObj.get(moduleId);
			trackerObject.updateUrlsWithParams(servletrequest);
		}
	}
	/**
	 * Update type of filetype requested.
	 * @param servletRequest
	 * @throws Exception
	 */
	public void updateExportTypeCount(HttpServletRequest servletRequest) throws Exception{
		JSONObject jsonData = new JSONObject(servletRequest.getParameter("DATA_OBJECT"));
		if(jsonData!=null){
			// get throws JSONException when FILE_FORMAT is absent. Matching ignores case, "xls"
			// counts toward the XLSX feature, and any other format records nothing.
			String type = jsonData.get("FILE_FORMAT").toString();
			Criteria criteria=null;
			if(type!=null && type.equalsIgnoreCase("pdf")){
				criteria = new Criteria(Column.getColumn("DspMETrackerClicks", "FEATURE_ID"), PDF_FEATURE_ID, QueryConstants.EQUAL);
			}else if(type!=null && type.equalsIgnoreCase("xls")){
				criteria = new Criteria(Column.getColumn("DspMETrackerClicks", "FEATURE_ID"), XLSX_FEATURE_ID, QueryConstants.EQUAL);
			}else if(type!=null && type.equalsIgnoreCase("html")){
				criteria = new Criteria(Column.getColumn("DspMETrackerClicks", "FEATURE_ID"), HTML_FEATURE_ID, QueryConstants.EQUAL);
			}else if(type!=null && type.equalsIgnoreCase("csv")){
				criteria = new Criteria(Column.getColumn("DspMETrackerClicks", "FEATURE_ID"), CVS_FEATURE_ID, QueryConstants.EQUAL);
			}

			if(criteria!=null){
				Row matchRow = (Row) dataObject.getRow("DspMETrackerClicks", criteria);
				updateNoOfClicks(matchRow);
			}
		}
	}
	/**
	 * To update the FAQ Click for in page help
	 * @param jsonData
	 * @throws Exception
	 */
	public void updateInpageFAQClicks(JSONObject jsonData) throws Exception{

		if(jsonData != null) {
			String url = jsonData.optString("url");
			String faqPath = jsonData.optString("file_name");
			Long faqUniqueID = jsonData.optLong("uniqueID");
			String htmlPath = jsonData.optString("html");
			
			// Counted before the row lookup, so every non-null request moves toward the next
			// flush, including one that adds a new row.
			noOfInPageHelpClicks++;
			if(url != null && faqPath != null && faqUniqueID != null && htmlPath != null) {
				Criteria criteria = new Criteria(Column.getColumn("DspInPageHelpFeatureAudit", "EMBER_URL"), url, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("DspInPageHelpFeatureAudit", "FAQ_PATH"), faqPath, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("DspInPageHelpFeatureAudit", "UNIQUE_ID"), faqUniqueID, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("DspInPageHelpFeatureAudit", "HTML_PATH"), htmlPath, QueryConstants.EQUAL);
				Row row = inpageHelpFeatureDataObject.getRow("DspInPageHelpFeatureAudit", criteria);
				
				if(row != null) {
					// An existing row is incremented in memory; an unseen url, FAQ path, unique id
					// and HTML path combination starts a new row at 1.
					row.set("NO_OF_CLICKS", row.getLong("NO_OF_CLICKS") + 1);
					inpageHelpFeatureDataObject.updateRow(row);
				} else {
					row = new Row("DspInPageHelpFeatureAudit");
					row.set("EMBER_URL", url);
					row.set("FAQ_PATH", faqPath);
					row.set("UNIQUE_ID", faqUniqueID);
					row.set("HTML_PATH", htmlPath);
					row.set("NO_OF_CLICKS", 1L);
					inpageHelpFeatureDataObject.addRow(row);
				}
			}
		}
		
		// This test runs even when jsonData is null, but only counted clicks reach ten, so the
		// audit table is written once per ten recorded FAQ clicks.
		if(noOfInPageHelpClicks == CACHE_FLUSH_LIMIT) {
			updateInPageHelpClick();
			noOfInPageHelpClicks = 0;
		}
	}
}
