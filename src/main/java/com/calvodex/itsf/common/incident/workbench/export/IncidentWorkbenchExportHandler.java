/*
 * Builds the item list for a PDF or CSV-style export of incident workbench analyses and prepares
 * the export's settings. init must run first: it reads the export-details JSON into the public
 * fields (analysis IDs, time zone, date format, locale, name) and the resource bundle, and sets
 * type, password and file name on the base export. getExportItems then calls fetchExportItem. That
 * method walks each analysis and its tabs, adding heading items and asking a reflection-loaded tab
 * handler for each tab's content. It finally puts a summary item of all analyses at the front.
 * addDataSource wraps one parameter set into a list-backed item and chooses its type and title.
 */
package com.calvodex.itsf.common.incident.workbench.export;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.incident.workbench.export.constants.WorkbenchExportConstants;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.AnalysisTabDataInterface;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentWorkbenchExportHandler extends ExportData	{
	/**
	 * The public fields below are filled by init and read by fetchExportItem, getIndexParams and
	 * getExportFileName.
	 */
	public TimeZone timeZone;
	public String dateTimeFormat;
	public JSONArray analysisIDs;
	public String exportName;
	public Locale locale;
	public Long userID;
	
	/**
	 * Resolved once in init from the locale; getI18KeyValue(String) falls back to a per-call
	 * lookup by locale while this is null.
	 */
	private ADSResourceBundle resourceBundle;
	
	@Override
	public void init(Long exportId, JSONObject exportDetails) throws Exception {
		// Usage is tracked under a separate key for child exports.
		AnalysisDataHandler.updateMETrackerData(exportDetails.optBoolean("IS_CHILD_EXPORT", Boolean.FALSE) ? "IWB_INCIDENT_EXPORT" : "IWB_EXPORT");
		userID = exportDetails.optLong("USER_ID");
		setExportId(exportId);
		setUserId(userID);
		// WORKBENCH_ID takes precedence; otherwise ANALYSIS_ID is parsed from its string form, so
		// both a JSONArray and its JSON text are accepted.
		if(exportDetails.has("WORKBENCH_ID")) {
			analysisIDs = AnalysisDBDataHandler.getWorkbenchAnalysisID(exportDetails.getLong("WORKBENCH_ID"));
		}
		else {
			analysisIDs = new JSONArray(exportDetails.get("ANALYSIS_ID").toString());
		}
		// An absent TIMEZONE uses the JVM default zone id; TimeZone.getTimeZone returns GMT for an
		// unrecognised id.
		timeZone=TimeZone.getTimeZone(exportDetails.optString("TIMEZONE", TimeZone.getDefault().getID()));
		dateTimeFormat=PersonalizeUtil.getDateTimeFormat(getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
		// LOCALE may be a Locale or a string of the form "lang" or "lang,country", so "en,US"
		// gives Locale("en","US"). A comma string with other than two parts, such as "en,US,x", or
		// any other type leaves locale null, and the default locale is used below.
		Object localeObject = exportDetails.opt("LOCALE");
		if(localeObject instanceof Locale)	{
			locale = (Locale) localeObject;
		}
		else if(localeObject instanceof String)	{
			String localeString = (String) localeObject;
			if(localeString.contains(","))	{
				String[] localeStringArray = localeString.split(",");
				if(localeStringArray.length == 2)	{
					locale=new Locale(localeStringArray[0], localeStringArray[1]);
				}
			}
			else	{
				locale=new Locale(localeString);
			}
		}
		if(locale == null)	{
			locale = Locale.getDefault();
		}
		resourceBundle =  I18N.getInstance().getBundle(locale);
		// The workbench case names the export name_id, so name "Ops" and id 42 give "Ops_42";
		// getting WORKBENCH_ID throws if only WORKBENCH_NAME is present. Otherwise the given name
		// gets a formatted time suffix and is sanitised.
		if(exportDetails.has("WORKBENCH_NAME")) {
			exportName = exportDetails.getString("WORKBENCH_NAME") + "_" + exportDetails.get("WORKBENCH_ID").toString();
		}
		else {
			exportName=getExportFileName(exportDetails.getString("EXPORT_NAME"));
		}
		// The resolved IDs are written back, so the caller's JSON holds the list even when it came
		// from a workbench.
		exportDetails.put("ANALYSIS_ID", analysisIDs);
		exportDetails.put("EXPORT_NAME", exportDetails.getJSONArray("ANALYSIS_ID"));
		// The export name is cut to 200 characters; the output file name below still uses the full
		// exportName.
		setExportName(exportName.length()>200 ? exportName.substring(0, 200) : exportName);
		setDesign(new IncidentWorkbenchITextDesign());
		setupdateExportEntries(Boolean.FALSE);
		// Only top-level exports get a password; the adapter comes from configuration, and a
		// missing adapter or a null password leaves none set.
		if(!exportDetails.optBoolean("IS_CHILD_EXPORT", Boolean.FALSE))	{
			ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
			if(passwordAdapter !=null)	{
				String exportPassword = passwordAdapter.getPassword(getUserId());
				if(exportPassword !=null)	{
					setPassword(exportPassword);
				}
			}
		}
		setStartedTime(System.currentTimeMillis());
		// The type defaults to "pdf". fetchExportItem compares it with "pdf" to choose between PDF
		// items and CSV-style heading items.
		setType(exportDetails.optString("EXPORT_TYPE", "pdf"));
		setExportModule(exportDetails.optString("EXPORT_MODULE"));
		// DATE may be a JSONObject or its string text; when absent, an empty object is stored.
		if(exportDetails.has("DATE") && exportDetails.get("DATE") instanceof JSONObject)	{
			setDateInfo(exportDetails.getJSONObject("DATE"));
		}
		else	{
			setDateInfo(new JSONObject(exportDetails.optString("DATE", new JSONObject().toString())));
		}
		
		// The file name is the export name plus the type as extension, e.g. "Ops_42.pdf".
		setOutFileName(exportName + "." + getType());
	}
	
	@Override
	public List<ExportItem> getExportItems() throws Exception{
		// The base class's open stream is closed and cleared while the items are gathered.
		// ExportManager then sets a stream on this export again before the list is returned.
		getOutputStream().close();
		setOutputStream(null);
		List<ExportItem> list = fetchExportItem();
		ExportManager.setOutputStream(this);
		return list;
	}
	
	public List<ExportItem> fetchExportItem() throws Exception{
		List<ExportItem> result = new ArrayList<ExportItem>();
		JSONArray analysisCriteriaArray = new JSONArray();
		// One mutable object is shared by every addDataSource call and every tab handler. Keys
		// such as WIDGET_TYPE and ANALYSIS_DETAILS are overwritten before each use, so each call
		// sees only the values current at that moment.
		JSONObject additionData = new JSONObject();
		additionData.put("TIME_ZONE", timeZone);
		additionData.put("LOCALE", locale);
		additionData.put("USER_ID", userID);
		additionData.put("EXPORT_TYPE", getType());
		additionData.put("EXPORT_ID", getExportId());
		JSONArray data = getAnalysisData(userID, analysisIDs);
		// Progress is counted in analyses, not in items.
		ObjectFactory.getInstance().getExportAdapter().updateTotalEntries(getExportId(), data.length());
		for(int i = 0;i < data.length() ; i++)	{
			// One data handler per analysis is reused for its heading and its tab-heading items,
			// each time with fresh parameters.
			ExportDataList tabDataList = new IncidentWorkbenchExportDataHandler();
			Long analysisID = data.getJSONObject(i).getLong("ANALYSIS_ID"); //No I18N
			JSONArray tabIDArray = data.getJSONObject(i).getJSONArray("TABS"); //No I18N
			String analysisType = AnalysisDBDataHandler.getAnalysisTypeName(analysisID);
			JSONObject params = new JSONObject();
			params.put("TYPE_NAME", analysisType); //No I18N
			params.put("DATE_FORMAT", dateTimeFormat); //No I18N
			params.put("LOCALE", locale); //No I18N
			
			JSONArray analysisDetails = new JSONArray();
			// The stored criteria are JSON text. valueOf throws IllegalArgumentException when the
			// analysis type name has no matching enum constant.
			String analysisCriteriaString = (String) AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisID).get("CRITERIA_VALUE"); //No I18N
			JSONObject analysisCriteria = new JSONObject(analysisCriteriaString);
			String analysisNameData 	= WorkbenchExportConstants.AnalysisName.valueOf(analysisType).getAnalysisName(analysisCriteria);
			JSONObject formattedAnalysisType = new JSONObject();
			// From here analysisType holds the localised label, looked up by the lower-cased type
			// name.
			analysisType = getI18KeyValue("its.incident.workbench."+analysisType.toLowerCase());
			formattedAnalysisType.put(getI18KeyValue("its.incident.workbench.analysis_type"), analysisType);
			formattedAnalysisType.put(getI18KeyValue("its.incident.workbench.analysis"), analysisNameData);
			// Only PDF output gets an extra link column repeating the analysis name.
			if(getType().equals("pdf")) {
				formattedAnalysisType.put(getI18KeyValue("its.incident.workbench.export.link"), analysisNameData);
			}
			// This row goes into the summary item built after the loop.
			analysisCriteriaArray.put(formattedAnalysisType);
			JSONArray analysisHeadingPageData = new JSONArray();
			analysisHeadingPageData.put(getI18KeyValue("ads.export.analysis_name")); 
			analysisHeadingPageData.put(getI18KeyValue("ads.export.created_by"));
			// The heading page has two rows, analysis name and creator, each keyed by its
			// localised label.
			analysisDetails.put(new JSONObject().put(analysisHeadingPageData.getString(0), analysisNameData)); 
			analysisDetails.put(new JSONObject().put(analysisHeadingPageData.getString(1), IncidentAdapterFactory.getIncidentDetailsAdapter().getUserName(userID)));
			params.put("ID", analysisNameData); //No I18N
			params.put("ANALYSIS_DETAILS", analysisDetails); //No I18N
			// PDF uses a parameter-only HEADING_PAGE item with an empty data source; other types
			// build the heading through addDataSource.
			if(getType().equals("pdf"))	{
				ExportItem analysisImage = new ExportItem(); 
				analysisImage.setIndexNeeded(Boolean.FALSE);
				analysisImage.setDataSource(new ListDataSource());
				analysisImage.setParams(params);
				analysisImage.setType("HEADING_PAGE"); //No I18N
				result.add(analysisImage);
			}
			else {
				additionData.put("WIDGET_TYPE", "CSV_HEADING_PAGE"); //No I18N
				additionData.put("COLUMN_DATA", analysisHeadingPageData); //No I18N
				additionData.put("ANALYSIS_DETAILS", analysisDetails); //No I18N
				additionData.put("ANALYSIS_TAB_HEADING",getI18KeyValue("its.incident.workbench.analysis")); //No I18N
				result.add(addDataSource(tabDataList, additionData));
			}
			for(int j = 0;j < tabIDArray.length(); j++)	{
				Long tabID = tabIDArray.getLong(j);
				String tabHeading = getI18KeyValue("its.analysis.tabs."+AnalysisDBDataHandler.getAnalysisTabName(tabID).toLowerCase());
				if(getType().equals("pdf"))	{
					ExportItem headingExportItem = new ExportItem();
					headingExportItem.setIndexNeeded(Boolean.FALSE);
					headingExportItem.setDataSource(new ListDataSource());
					JSONObject tabHeadingParams = new JSONObject();
					tabHeadingParams.put("TAB_HEADING", tabHeading); //No I18N
					// The flag starts TRUE and is set to FALSE below when the tab handler returns
					// no items.
					tabHeadingParams.put("IS_TAB_DATA_AVAILABLE", Boolean.TRUE); //No I18N
					headingExportItem.setParams(tabHeadingParams);
					headingExportItem.setType("TAB_HEADING"); //No I18N
					result.add(headingExportItem);
				}
				else {
					additionData.put("WIDGET_TYPE", "CSV_TAB_HEADING_PAGE"); //No I18N
					additionData.put("COLUMN_DATA", new JSONArray()); //No I18N
					additionData.put("ANALYSIS_DETAILS", new JSONArray()); //No I18N
					additionData.put("ANALYSIS_TAB_HEADING", tabHeading); //No I18N
					result.add(addDataSource(tabDataList, additionData));
				}
				// The handler class name is read per tab and loaded through the whitelisting
				// reflection helper, restricted to AnalysisTabDataInterface implementations.
				AnalysisTabDataInterface analysisTabDataInterface = (AnalysisTabDataInterface) new WhitelistedReflectionHandler().forName(AnalysisDBDataHandler.getAnalysisTabHandler(tabID), "",AnalysisTabDataInterface.class.getName()).newInstance();
				// The handler receives the running result list and the shared parameters; a
				// non-null return replaces result entirely.
				List<ExportItem> responseData = analysisTabDataInterface.getExportItemData(additionData, tabID, analysisID, result);
				if(responseData != null)	{
					result = responseData;
				}
				else	{
					// A null return marks the last item in result as having no data. In PDF this
					// is a flag on its params; in CSV the no-data text is appended to the "data"
					// string of its first row.
					if(getType().equals("pdf"))	{
						result.get(result.size() - 1).getParams().put("IS_TAB_DATA_AVAILABLE", Boolean.FALSE); //No I18N
					}
					else {
						JSONObject csvData = ((ListDataSource)result.get(result.size() - 1).getDataSource()).getList().getJSONObject(0);
						csvData.put("data", csvData.getString("data") + getI18KeyValue("ads.table.no_data_available"));
					}
				}
			}
		}
		ExportDataList tabDataList = new  IncidentWorkbenchExportDataHandler();
		// Handlers may leave a TAB_COMPONENT_NAME behind; removing it makes the summary item use
		// ANALYSIS_TAB_HEADING for its title.
		additionData.remove("TAB_COMPONENT_NAME"); //No I18N
		additionData.put("ANALYSIS_DETAILS", analysisCriteriaArray); //No I18N
		additionData.put("WIDGET_TYPE", "ANALYSIS_DETAILS");
		// The summary of every analysis's type and name is inserted at index 0, so it comes before
		// all per-analysis items.
		result.add(0, addDataSource(tabDataList, additionData));
		return result;
	}

	/**
	 * Sets the parameters on the handler, loads it into a ListDataSource and derives the item's
	 * type and title from the loaded rows.
	 */
	public ExportItem addDataSource(ExportDataList tabDataList, JSONObject additionData) throws Exception	{
		DataSource tabDataSource = new ListDataSource();
		tabDataList.setExportParams(additionData);
		tabDataSource.init(0, getExportId(), tabDataList);
		ExportItem tabExportItem = new ExportItem();
		tabExportItem.setDataSource(tabDataSource);
		tabExportItem.setIndexNeeded(Boolean.FALSE);
		String title;
		// A component name from a tab handler wins over the plain heading and is localised with
		// the LOCALE stored in additionData.
		String tabComponentName = additionData.optString("TAB_COMPONENT_NAME", null);
		if(tabComponentName != null) {
			title = getI18KeyValue("its.analysis.tabs.component."+tabComponentName.toLowerCase(), (Locale)additionData.get("LOCALE"));
		}
		else {
			 title = additionData.optString("ANALYSIS_TAB_HEADING");
		}
		String widgetType = additionData.getString("WIDGET_TYPE");
		if(tabDataSource.getTotalCount()>0){
			// The check needs the class to be exactly JSONObject, so a subclass does not match.
			if(((ListDataSource)tabDataSource).getList().get(0).getClass().getName().equals(JSONObject.class.getName())){
				JSONObject paramData = ((ListDataSource)tabDataSource).getList().getJSONObject(0);
            	// A first row carrying PARAM_COLUMN replaces the item's params with an equal-width
            	// column layout.
            	if( paramData.has("PARAM_COLUMN")) {
            		paramData = getExportParams(paramData.getJSONArray("PARAM_COLUMN"), getExportId());
	            	tabExportItem.setParams(paramData);
	            }
			}
			tabExportItem.setType(widgetType);
			// With rows present, only ITEM_IMAGE items get a title.
			if(("ITEM_IMAGE").equals(widgetType)){
            	tabExportItem.setTitle(title);
            }
        }
        else{
			// With no rows, other widgets become NO_DATA_AVAILABLE items; an empty ITEM_IMAGE gets
			// neither type nor title.
			if(!("ITEM_IMAGE").equals(widgetType)){
			tabExportItem.setType("NO_DATA_AVAILABLE");
			tabExportItem.setTitle(title);
            }
        }
		return tabExportItem;
	}

	/**
	 * Reads the user's analyses in reverse order of what getAnalysis returns. Each result holds
	 * type name, analysis id, type id, user id and the ids of its tabs.
	 */
	public static JSONArray getAnalysisData(Long userID, JSONArray analysisIDs) throws Exception{
		JSONArray analysisData = new JSONArray();
		JSONArray analysis = AnalysisDataHandler.getAnalysis(userID, analysisIDs);
		for(int i = analysis.length()-1; i >= 0; i--) {
			JSONObject analysisResult = new JSONObject();
			JSONArray tabID = new JSONArray(); 
			Long id = analysis.getJSONObject(i).getLong("ANALYSIS_ID"); //No I18N
			analysisResult.put("ANALYSIS_TYPE_NAME", analysis.getJSONObject(i).getString("ANALYSIS_TYPE_NAME")); //No I18N
			analysisResult.put("ANALYSIS_ID", id); //No I18N
			analysisResult.put("TYPE_ID", analysis.getJSONObject(i).getLong("ANALYSIS_TYPE_ID")); //No I18N
			analysisResult.put("USER_ID", userID); //No I18N
			JSONArray tabResult = AnalysisDataHandler.getAnalysisTabs(userID, analysis.getJSONObject(i).getLong("ANALYSIS_TYPE_ID"), Boolean.TRUE);
			for(int j = 0; j < tabResult.length(); j++) {
				tabID.put(tabResult.getJSONObject(j).getLong("id"));
			}
			analysisResult.put("TABS", tabID); //No I18N
			analysisData.put(analysisResult);
		}
		return analysisData;
	}

	@Override
	public JSONObject getIndexParams() throws Exception {
		JSONObject indexParams  = new JSONObject();
		String baseImageUrl = System.getProperty("server.home") + File.separator +
				ObjectFactory.getServiceProperty("ads.export.new_base_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);  //No I18N
		// This bundle is chosen by user id, not by the locale resolved in init.
		ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(getUserId());
		JSONArray firstPage = new JSONArray();
		firstPage.put(new JSONObject().put(adsResourceBundle.getString("ads.export.genTime"), CommonUtil.millisecondsToDate(System.currentTimeMillis(), dateTimeFormat, timeZone)));
		indexParams.put("tableValues", firstPage); //No I18N
		indexParams.put("indexImagePath", baseImageUrl); //No I18N
		return indexParams;
	}
	
	/**
	 * Every column gets the same integer share of 100: three columns get 33 each, totalling 99. An
	 * empty array never enters the loop, so no division by zero happens.
	 */
	public static JSONObject getExportParams(JSONArray columns, Long exportId) throws JSONException {
		JSONArray params = new JSONArray();
		JSONObject width = new JSONObject();
		JSONObject fullParams = new JSONObject();
		for (int i = 0; i < columns.length(); i++) {
			params.put(columns.getString(i));
			width.put(columns.getString(i), 100 / columns.length());
		}
		fullParams.put("params", params); //No I18N
		fullParams.put("width", width); //No I18N
		fullParams.put("details", new JSONObject().put("EXPORT_ID", exportId)); //No I18N
		return fullParams;
	}
	
	public String getI18KeyValue(String key) throws Exception{
		String value ;
		if(resourceBundle != null) {
			value = getI18KeyValue(key, resourceBundle);
		}
		else {
			value = getI18KeyValue(key, locale);
		}
		return value;
	}
	
	public String getI18KeyValue(String key, Locale locale) throws Exception{
		return getI18KeyValue(key, I18N.getInstance().getBundle(locale));
	}
	
	public static String getI18KeyValue(String key, ADSResourceBundle resourceBundle)	{
		return resourceBundle.getString(key);
	}
	
	public String getExportFileName(String exportName) {
		Date date = new Date(getStartedTime());
		// The pattern comes from the user's personalisation, defaulting to "yyyy-MM-dd HH:mm:ss",
		// and is applied in the export's time zone.
		DateFormat formatter = TimeUtil.getUserLocaleDateFormatter(PersonalizeUtil.getDateTimeFormat(getUserId(), locale, timeZone.toString()).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"));
		formatter.setTimeZone(timeZone);
		return formatFileName(exportName + "_" + formatter.format(date));
	}
	

	public String formatFileName(String text) {
		// Brackets, backslash, ~ # % & * { } / : < > ? , | quotes, space and hyphen each become
		// "_", then runs of "_" collapse. For example, "Ops Report: 12:30" becomes
		// "Ops_Report_12_30".
		return text.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?,|\"' '-]","_").replaceAll("_+", "_");
	}
}
