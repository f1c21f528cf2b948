/*
 * Defines what one analysis tab must provide: its data, processed criteria and export items, plus
 * an optional raw analysis document from getAnalysisData. getAllComponentsData builds the tab's
 * components from that document, one per ITSFAnalysisTabComponents row. For each row it loads the
 * DATA_HANDLER class, calls that handler's getData, and attaches the title, the client component
 * and an IS_DATA_AVAILABLE flag. The threat export list checks that same flag before building
 * rows.
 */
package com.calvodex.itsf.common.incident.workbench.tab;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.tab.component.AnalysisTabComponentDataInterface;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AnalysisTabDataInterface {
	
	public Logger LOGGER = Logger.getLogger(AnalysisTabDataInterface.class.getName());
	
	public JSONObject getData(Long analysisID, Long analysisTabID, String analysisTypeName, JSONObject criteria, TimeZone timeZone, Locale locale, JSONObject analysisData) throws Exception;
	
	public JSONObject processTabCriteria(Long analysisID, String analysisTypeName, JSONObject criteria, JSONObject tabCriteria) throws Exception;
	
	public List<ExportItem> getExportItemData(final JSONObject criteria,final Long analysisID,final Long tabID,final List<ExportItem> exportItems) throws Exception;
	
	/**
	 * Returning null, as this default does, makes getAllComponentsData return null before any
	 * database lookup.
	 */
	public default JSONObject getAnalysisData(JSONObject criteria) {
		return null;
	}
	
	public default JSONObject getAllComponentsData(Long analysisID, Long analysisTabID, JSONObject criteria, TimeZone timeZone, Locale locale) throws Exception {
		JSONObject doc = getAnalysisData(criteria);
		if (doc == null) {
			return null;
		}
		
		JSONObject analysisTabComponentsDetails = new JSONObject();
		JSONArray analysisTabComponentList = new JSONArray();
		DataObject dataObject = AnalysisDBDataHandler.getAnalysisTabDetailsDO(analysisTabID);
		Iterator<?> analysisTabComponents = dataObject.getRows("ITSFAnalysisTabComponents");
		while (analysisTabComponents.hasNext()) {
			Row analysisTabComponentRow = (Row) analysisTabComponents.next();
			JSONObject analysisTabComponentDetails = new JSONObject();

			Long analysisComponentID = (Long) analysisTabComponentRow.get("TAB_COMPONENT_ID");
			String analysisComponentName = (String) analysisTabComponentRow.get("TAB_COMPONENT_NAME");
			// DISPLAY_NAME holds a resource key, which is resolved in the caller's locale to give
			// the component title.
			String analysisComponentTitle = I18N.getInstance().getBundle(locale).getString((String) analysisTabComponentRow.get("DISPLAY_NAME"));

			analysisTabComponentDetails.put("TAB_COMPONENT_ID", analysisComponentID);
			analysisTabComponentDetails.put("TAB_COMPONENT_NAME", analysisComponentName);
			analysisTabComponentDetails.put("TAB_COMPONENT_TITLE", analysisComponentTitle);

			String analysisTabComponentDataHandlerClassName = (String) analysisTabComponentRow.get("DATA_HANDLER");
			// Rows with no handler are skipped, as are rows whose handler returns null, so the
			// list can hold fewer entries than the tab has component rows.
			if (analysisTabComponentDataHandlerClassName != null) {
				// The class is resolved through the whitelisted reflection handler, with the
				// component interface name passed to it, and a fresh instance is created for each
				// row.
				Class<?> analysisTabComponentDataHandlerClass = new WhitelistedReflectionHandler().forName(analysisTabComponentDataHandlerClassName, "", AnalysisTabComponentDataInterface.class.getName());

				AnalysisTabComponentDataInterface analysisTabComponentDataHandler = (AnalysisTabComponentDataInterface) analysisTabComponentDataHandlerClass.newInstance();
				JSONObject tabComponentData = analysisTabComponentDataHandler.getData(analysisComponentID, analysisComponentName, doc, AnalysisDBDataHandler.getAnalysisTypeName(analysisID), timeZone, locale);
				if (tabComponentData != null) {
					tabComponentData.put("TAB_COMPONENT_TITLE", analysisComponentTitle);
					tabComponentData.put("CLIENT_COMPONENT", analysisTabComponentRow.get("CLIENT_COMPONENT"));
					// The flag is computed from the handler's own output, after the title and
					// client component are added, and export code reads it later.
					tabComponentData.put("IS_DATA_AVAILABLE", isDataAvailable(tabComponentData));
					analysisTabComponentDetails.put("ANALYSIS_TAB_COMPONENT_DATA", tabComponentData);
					analysisTabComponentList.put(analysisTabComponentDetails);
				}

			}
		}
		// When no component is added, the result is an empty object rather than null, which keeps
		// it distinct from the case with no analysis document.
		if (analysisTabComponentList.length() != 0) {
			analysisTabComponentsDetails.put("ANALYSIS_TAB_COMPONENT_LIST", analysisTabComponentList);
		}
		return analysisTabComponentsDetails;
	}

	/**
	 * Returns true as soon as any entry of the lowercase data array has a value key, and an empty
	 * array gives false. The array must be present and hold objects, since optJSONArray and
	 * optJSONObject give null otherwise.
	 */
	public default boolean isDataAvailable(JSONObject componentData) {
		JSONArray dataList = componentData.optJSONArray("data");
		for (int i=0;i< dataList.length();i++) {
			JSONObject data =dataList.optJSONObject(i);
			if (data.has("value")) {
				return true;
			}
		}
		return false;
	}
	

}
