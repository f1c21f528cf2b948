/*
 * Loads report input definitions from the database when the class loads, and routes report input
 * JSON to per-type handler objects. One handler instance per INPUT_TYPE is created by reflection,
 * and two maps record which input types belong to each report view and to each report.
 * setInputValue and setExportHeader walk the handler map and call the handlers whose type key
 * appears in the request's REPORT_INPUT object. getReportInputListMap builds each listed handler's
 * input map for a view id. All state is static and shared across callers, with no locking.
 */
package com.calvodex.dsp.framework.component.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.reports.view.inputs.ReportViewInput;
import com.calvodex.dsp.framework.objects.reports.view.inputs.TimePeriodInput;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InputManager
{

	private InputManager()
	{
        // NoOp
	}

	/**
	 * Maps INPUT_TYPE to its handler; the same instance serves every request, and the field is
	 * public and mutable.
	 */
	public static Map<String, ReportViewInput> inputTypeClassMap = new HashMap<String, ReportViewInput>();
	private static Logger logger = Logger.getLogger(InputManager.class.getName());
	/**
	 * Maps REPORT_VIEW_ID to the set of input types mapped to that view.
	 */
	private static Map<Long, Set<String>> viewClassListMap = new HashMap<Long, Set<String>>();
	/**
	 * Maps REPORT_ID to its input types, kept as a list in PRIORITY_ORDER.
	 */
	private static Map<Long, List<String>> reportInputTypeClassListMap = new HashMap<Long, List<String>>();
	
	static
	{
		try
		{
			// A failure here is only logged, so the maps may be partly filled or empty and later
			// lookups return null.
			initialize();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error while initializing report manager", e);
		}
	}

	private static void initialize() throws Exception
	{
		// An exception in any loader stops the ones after it; rerunning replaces handlers but
		// appends to the existing maps, so a report's list can then hold repeated types.
		loadInputTypeclasses();
		loadInputListMap();
		loadViewInputListMap();
	}

	public static void setInputValue(JSONObject jsonData, Map<String, Object> reportParamsMap) throws Exception
	{
		// Throws if REPORT_INPUT is absent. For example, {"REPORT_INPUT":{"TIME_PERIOD":{...}}}
		// reaches only the TIME_PERIOD handler, and keys with no handler are ignored.
		JSONObject inputObject = (JSONObject) jsonData.get("REPORT_INPUT");
		if (!inputTypeClassMap.isEmpty())
		{
			Iterator<String> iter = inputTypeClassMap.keySet().iterator();
			String inputType = null;
			ReportViewInput reportInput = null;
			while (iter.hasNext())
			{
				inputType = iter.next();
				if(inputObject.has(inputType)){
					// Handlers are called in the HashMap's iteration order, not the order of keys
					// in the input.
					reportInput = inputTypeClassMap.get(inputType);
					reportInput.setInputValue(inputObject.get(inputType), reportParamsMap);
				}
			}
		}
	}

	public static HashMap<String, Object> setExportHeader(JSONObject jsonData) throws Exception
	{
		HashMap<String, Object> exportHeaderAdd = new HashMap<>();
		if (jsonData.has("REPORT_INPUT") && jsonData.has("VIEW_ID") && jsonData.get("VIEW_ID") != null)
		{
			JSONObject inputObject = (JSONObject) jsonData.get("REPORT_INPUT");
			Long reportViewID = Long.parseLong(jsonData.get("VIEW_ID").toString());
			Set<String> viewInputMap = viewClassListMap.get(reportViewID);
			// Without REPORT_ID the key is null, so the lookup returns null and only the view
			// mapping decides which types apply.
			Long reportID = jsonData.has("REPORT_ID") ? Long.parseLong(jsonData.get("REPORT_ID").toString()) : null;
			List<String> reportInputMap = reportInputTypeClassListMap.get(reportID);
			
			if (!inputTypeClassMap.isEmpty() && (viewInputMap != null || reportInputMap != null))
			{
				Iterator<String> iter = inputTypeClassMap.keySet().iterator();
				String inputType = null;
				ReportViewInput reportInput = null;
				while (iter.hasNext())
				{
					inputType = iter.next();
					// A type counts when the input has it and either the view's set or the
					// report's list names it.
					if (inputObject.has(inputType) && ((viewInputMap!= null && viewInputMap.contains(inputType)) || (reportInputMap!= null && reportInputMap.contains(inputType))))
					{
						 // Only these three types add export header entries; other matching types
						 // are skipped.
						 if(inputType.equals("TIME_PERIOD") || inputType.equals("DAYS") || inputType.equals("SIZE")){
							reportInput = inputTypeClassMap.get(inputType);
							reportInput.getExportTimeHeader((JSONObject) inputObject.get(inputType), exportHeaderAdd);
						}
					}
				}
			}
		}
		return exportHeaderAdd; 
	}
	
	public static JSONObject getInputsList(Set<Long> reportIdList) throws Exception
	{
		JSONObject reportIdInputMap = new JSONObject();
		for (Long reportId : reportIdList)
		{
			// Keys are the id strings; each id is resolved as a view id through
			// getReportInputListMap.
			reportIdInputMap.put(reportId.toString(), getReportInputListMap(reportId, null));
		}
		return reportIdInputMap;
	}

	public static Set<String> getInputSortedList(Long reportId)
	{
		// Returns the stored HashSet itself, not a copy, and its iteration order is not the
		// priority order.
		return viewClassListMap.get(reportId);
	}
	
	public static Map<Long, Set<String>> getInputSortedList(Set<Long> reportIdList)
	{
		Map<Long, Set<String>> reportIdInputMap = new HashMap<Long, Set<String>>();
		for (Long reportId : reportIdList)
		{
			reportIdInputMap.put(reportId, viewClassListMap.get(reportId));
		}
		return reportIdInputMap;
	}

	public static JSONObject getReportInputListMap(Long report_id, Long schedule_id) throws Exception
	{
		JSONObject inputListMap = new JSONObject();
		// An id missing from the view map triggers a full reload of all three tables before the
		// second lookup.
		if (!viewClassListMap.containsKey(report_id))
		{
			initialize();
		}
		// If the id is still absent after reloading, it gets an empty JSON object.
		if(viewClassListMap.get(report_id) != null){
			Set<String> inputType = viewClassListMap.get(report_id);
			for (String inputTypeStr : inputType)
			{
				ReportViewInput reportInput = inputTypeClassMap.get(inputTypeStr);
				// Each handler receives the id as given; a type name with no loaded handler leaves
				// reportInput null.
				inputListMap.put(inputTypeStr, reportInput.getInputMap(report_id));
			}
		}

		return inputListMap;
	}

	public static JSONObject getTimePeriodMap() throws Exception
	{
		// Assumes the TIME_PERIOD handler is a TimePeriodInput; otherwise the cast throws, and a
		// missing handler leaves inputs null.
		TimePeriodInput inputs = (TimePeriodInput) inputTypeClassMap.get("TIME_PERIOD");
		return inputs.getAllSetsTimePeriods();
	}

	public static ReportViewInput getTimePeriodInput(String inputType){
		return inputTypeClassMap.get(inputType);
	}
	
	@SuppressWarnings("unused")
	private static List<Map<String, Object>> getScheduleInputLists(Long report_id, Long schedule_id)
	{
		List<Map<String, Object>> inputLists = new ArrayList<Map<String, Object>>();
		return inputLists;
	}

	private static void loadViewInputListMap() throws Exception
	{
		// Rows arrive sorted by view id and then PRIORITY_ORDER, but the HashSet they go into does
		// not keep that order.
		Table table = Table.getTable("DspReportViewInputMapping");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		SortColumn reportIdSortColumn = new SortColumn(Column.getColumn("DspReportViewInputMapping", "REPORT_VIEW_ID"), true);
		SortColumn prioritySortColumn = new SortColumn(Column.getColumn("DspReportViewInputMapping", "PRIORITY_ORDER"), true);
		selectQuery.addSortColumn(reportIdSortColumn);
		selectQuery.addSortColumn(prioritySortColumn);

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> iter = dataObj.getRows("DspReportViewInputMapping");
		Row row = null;
		while (iter.hasNext())
		{
			row = iter.next();
			long viewID = (Long) row.get("REPORT_VIEW_ID");
			Set<String> inputTypeList = new HashSet<>();
			if (viewClassListMap.get(viewID) != null)
			{
				inputTypeList = viewClassListMap.get(viewID);
			}

			long reportInputId = (Long) row.get("REPORT_INPUT_ID");
			// One extra query per mapping row fetches the DspReportViewInputs rows for this
			// REPORT_INPUT_ID, and their INPUT_TYPE values are added.
			Criteria reportInputCriteria = new Criteria(Column.getColumn("DspReportViewInputs", "REPORT_INPUT_ID"), reportInputId, 0);
			DataObject dataObjRepInpt = CommonUtil.getPersistence().get("DspReportViewInputs", reportInputCriteria);
			Iterator<Row> reportsItr = dataObjRepInpt.getRows("DspReportViewInputs");
			while (reportsItr.hasNext())
			{
				Row reportsInputRow = reportsItr.next();
				inputTypeList.add((String) reportsInputRow.get("INPUT_TYPE"));
			}
			viewClassListMap.put(viewID, inputTypeList);
		}
	}

	private static void loadInputListMap() throws Exception
	{
		// Uses the same scheme as loadViewInputListMap, keyed by REPORT_ID; the ArrayList keeps
		// PRIORITY_ORDER and also keeps duplicates.
		Table table = Table.getTable("DspReportInputMapping");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		SortColumn reportIdSortColumn = new SortColumn(Column.getColumn("DspReportInputMapping", "REPORT_ID"), true);
		SortColumn prioritySortColumn = new SortColumn(Column.getColumn("DspReportInputMapping", "PRIORITY_ORDER"), true);
		selectQuery.addSortColumn(reportIdSortColumn);
		selectQuery.addSortColumn(prioritySortColumn);

		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> iter = dataObj.getRows("DspReportInputMapping");
		Row row = null;
		while (iter.hasNext())
		{
			row = iter.next();
			long reportID = (Long) row.get("REPORT_ID");
			List<String> inputTypeList = new ArrayList<>();
			if (reportInputTypeClassListMap.get(reportID) != null)
			{
				inputTypeList = reportInputTypeClassListMap.get(reportID);
			}

			long reportInputId = (Long) row.get("REPORT_INPUT_ID");
			Criteria reportInputCriteria = new Criteria(Column.getColumn("DspReportViewInputs", "REPORT_INPUT_ID"), reportInputId, 0);
			DataObject dataObjRepInpt = CommonUtil.getPersistence().get("DspReportViewInputs", reportInputCriteria);
			Iterator<Row> reportsItr = dataObjRepInpt.getRows("DspReportViewInputs");
			while (reportsItr.hasNext())
			{
				Row reportsInputRow = reportsItr.next();
				inputTypeList.add((String) reportsInputRow.get("INPUT_TYPE"));
			}
			reportInputTypeClassListMap.put(reportID, inputTypeList);
		}
	}

	public static ReportViewInput getInputTypeClass(String inpuType)
	{
		return inputTypeClassMap.get(inpuType);
	}

	private static void loadInputTypeclasses() throws Exception
	{
		DataObject dObj = CommonUtil.getPersistence().get("DspReportViewInputs", (Criteria) null);
		Map<String, String> classesName = new HashMap<>();
		if (!dObj.isEmpty())
		{
			Iterator<Row> iter = dObj.getRows("DspReportViewInputs");
			Row row = null;
			while (iter.hasNext())
			{
				row = iter.next();
				// Each JAVA_CLASS_NAME must name a ReportViewInput with a public constructor
				// taking one String, which receives the INPUT_TYPE; a class that fails to load or
				// construct aborts the whole load.
				Class cl = Class.forName((String) row.get("JAVA_CLASS_NAME"));
	            @SuppressWarnings("unchecked")
				Constructor ctor = cl.getConstructor(String.class);
	            @SuppressWarnings("unchecked")
				ReportViewInput inputInstance = (ReportViewInput) ctor.newInstance((String) row.get("INPUT_TYPE"));
				// A later row with the same INPUT_TYPE replaces the earlier handler.
				inputTypeClassMap.put((String) row.get("INPUT_TYPE"), inputInstance);
				classesName.put(row.get("INPUT_TYPE").toString(),row.get("JAVA_CLASS_NAME").toString());
			}
		}
	}
}
