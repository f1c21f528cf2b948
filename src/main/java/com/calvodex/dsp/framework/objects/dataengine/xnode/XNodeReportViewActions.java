/*
 * Runs report view queries through the data repository's node search and turns the responses into
 * row maps for display, or streams them to an export handle. Each public entry point branches on
 * the query type: search-only queries read a flat "hitsArr" of record arrays, while every other
 * type reads a "terms" array under "aggrResult". Display calls return a map holding "reportList"
 * and "TotalCount". Export calls set the selected columns, write the record count to the handle,
 * open its writer, run batched searches and then close the writer. All state passes through the
 * shared DEParams view object, whose rtable paging and select fields are changed in place before
 * each search.
 */
package com.calvodex.dsp.framework.objects.dataengine.xnode;

import com.calvodex.dataengine.commons.datarepository.DRQueryType;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.actions.ReportViewActions;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportDynamicColumn;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportInterface;
import com.calvodex.dsp.framework.utils.FAPPersUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class XNodeReportViewActions extends ReportViewActions {
	private static Logger logger = Logger.getLogger("DataEngineLogger");

	/**
	 * Read once when the class initialises. It is the page size of each export batch and the
	 * divisor in the export block count, so it must be positive.
	 */
	public static int de_export_batch_size = getDeBatchSize();

	/**
	 * Falls back to 20000 when the "DeBatchSize" parameter is null, or when reading or parsing it
	 * throws, for example on non-numeric text; the exception is printed and the default is kept.
	 */
	public static int getDeBatchSize() {
		int DeBatchSize = 20000;
		try {
			String paramValue = FAPPersUtil.getSyMParameter("DeBatchSize");
			if (paramValue != null) {
				DeBatchSize = Integer.parseInt(paramValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DeBatchSize;
	}
	/**
	 * Both helpers catch their own exceptions, so a failed search still returns a map, possibly
	 * without "reportList" or "TotalCount".
	 */
	@Override
	public HashMap<String, Object> getQueryResult(DEParams depObj, ArrayList<HashMap<String, Object>> columnsList)
	throws Exception {
		HashMap<String, Object> retMap = null;
		if (depObj.viw.query.obj == null) {
			depObj.viw.query.obj.addSearchStr(depObj.viw.query.search_text, "AND");
		}
		if (depObj.viw.query.obj.getQueryType() == DRQueryType.SEARCH_ONLY) {
			retMap = getPlainQueryResult(depObj, columnsList);
		} else {
			retMap = getGroupQueryResult(depObj, columnsList);
		}
		return retMap;
	}


	/**
	 * A one-row page from row 1 is enough to learn the total. These values stay on depObj
	 * afterwards, which is why the export loops set page_size and row_from again before each
	 * batch.
	 */
	@Override
	public int getQueryResultCount(DEParams depObj) throws Exception {
		if (depObj.viw.query.obj == null) {
			depObj.viw.query.obj.addSearchStr(depObj.viw.query.search_text, "AND");
		}
		/* Added for get total count*/
		depObj.viw.rtable.page_size = 1;			
		depObj.viw.rtable.row_from = 1;
		if (depObj.viw.query.obj.getQueryType() == DRQueryType.SEARCH_ONLY) {
			return getPlainQueryCount(depObj);
		} else {
			return getGroupQueryCount (depObj);
		}
	}

	/**
	 * Select columns are filled with COLUMNALIAS in columnsList order, so every returned record
	 * array lines up with that list by position; the export helpers and the unique id index depend
	 * on this order.
	 */
	@Override
	public int export(DEParams depObj, ArrayList<HashMap<String, Object>> columnsList) throws Exception {

		JSONArray jSelectFields = new JSONArray();
		for (HashMap<String, Object> columnMap : columnsList) {
			jSelectFields.put(columnMap.get("COLUMNALIAS"));
		}

		depObj.viw.rtable.select_cols = jSelectFields;
		if (depObj.viw.query.obj.getQueryType() == DRQueryType.SEARCH_ONLY) {
			return exportPlainQuery(depObj, columnsList);
		} else {
			return exportGroupQuery(depObj, columnsList);
		}
	}

	private static int getPlainQueryCount(DEParams depObj) throws Exception {
		HashMap<String, Object> resultMap = DE.DR().nodeActions().executeSearchQuery(depObj);
		Integer totalHits = ((Integer) resultMap.get("totalHits")).intValue();
		totalHits = totalHits == null ? 0 : totalHits;
		return totalHits;
	}

	/**
	 * Returns 0 unless the aggregation result exists and contains "terms"; the count itself comes
	 * from "total_groups".
	 */
	private static int getGroupQueryCount(DEParams depObj) throws Exception {
		int totalGroups = 0;
		HashMap<String, Object> resultMap = DE.DR().nodeActions().executeSearchQuery(depObj);

		JSONObject aggrObj = (JSONObject) resultMap.get("aggrResult");

		if (aggrObj != null && aggrObj.has("terms")) {
			totalGroups = aggrObj.getInt("total_groups");
		}

		return totalGroups;
	}

	/**
	 * Maps each hit to a row keyed by column alias, taking values by position: the n-th element of
	 * a record array goes to the n-th column. For example, columns [A,B] and record ["x",""] give
	 * {A:"x", B:null}. Any exception is logged and the partly filled map is returned instead of
	 * thrown.
	 */
	private static HashMap<String, Object> getPlainQueryResult(DEParams depObj, ArrayList<HashMap<String, Object>> columnsList) throws Exception {

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> rowsList = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray jSelectFields = new JSONArray();
			for (HashMap<String, Object> columnMap : columnsList) {
				jSelectFields.put(columnMap.get("COLUMNALIAS"));
			}

			depObj.viw.rtable.select_cols = jSelectFields;

			HashMap<String, Object> resultMap = DE.DR().nodeActions().executeSearchQuery(depObj);
			Integer totalHits = ((Integer) resultMap.get("totalHits")).intValue();
			JSONArray hitsArr = (JSONArray) resultMap.get("hitsArr");

			if (totalHits!=null&&hitsArr!=null) {
				int resultSize = hitsArr.length();
				for (int i = 0; i < resultSize; i++) {
					HashMap<String, Object> valueMap = new HashMap<>();
					JSONArray recArr = hitsArr.getJSONArray(i);
					int colIndex = 0;
					for (HashMap<String, Object> columnMap : columnsList) {
						Object columnValue = recArr.get(colIndex++);
						// JSONObject.NULL reports itself equal to null, so JSON nulls, Java nulls
						// and empty text all become Java null.
						if (columnValue == null || columnValue.equals(null) || (columnValue+"").isEmpty()) {
							columnValue = null;
						}
						valueMap.put((String) columnMap.get("COLUMNALIAS"), columnValue);
					}
					rowsList.add(valueMap);					}
			}

			retMap.put("reportList", rowsList);
			retMap.put("TotalCount", totalHits);
			// The "searchAfter" cursor from the search response is passed on to the caller
			// unchanged.
			retMap.put("searchAfter", (String) resultMap.get("searchAfter"));
		} catch (Exception e) {
			logger.severe("EXCEPTION while getting report result! Err : " + e.getMessage());
			e.printStackTrace();
		}
		return retMap;
	}

	/**
	 * Returns "TotalCount" from "total_groups". The shape of "reportList" depends on the table
	 * type: flat maps or cell lists for "classic-table", the raw aggregation object for "matrix",
	 * and no list at all for any other type.
	 */
	private static HashMap<String, Object> getGroupQueryResult(DEParams depObj, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> rowsList = new ArrayList<HashMap<String, Object>>();
		int totalGroups = 0;
		String primSortCol = null;
		try {
			// When a sort is requested, the first sort column is moved to the front of the
			// group-by list before the search, so the outer grouping follows the primary sort.
			if (depObj.viw.query.sort_col_list.size()>0) {
				ArrayList<String> groupByColList = depObj.viw.query.obj.getGroupByColList();
				primSortCol = (String) depObj.viw.query.sort_col_list.get(0);
				if (groupByColList.contains(primSortCol.toUpperCase())) {
					groupByColList.remove(primSortCol);
					groupByColList.add(0, primSortCol);
				}
			}
			HashMap<String, Object> resultMap = DE.DR().nodeActions().executeSearchQuery(depObj);
			JSONObject aggrObj = (JSONObject) resultMap.get("aggrResult");
			// A missing "terms" result yields a count of 0 and an empty list, and the method
			// returns early.
			if (aggrObj != null && aggrObj.has("terms")) {
				totalGroups = aggrObj.getInt("total_groups");
				retMap.put("TotalCount", totalGroups);
			} else {
				retMap.put("TotalCount", 0);
				retMap.put("reportList", rowsList);
				return retMap;   
			}
			if(depObj.viw.rtable.type.equals("classic-table")){
				// Summary queries get per-row lists of cell maps from the matrix processor; other
				// group queries get flat alias-keyed maps.
				if(depObj.viw.query.obj.getQueryType() == DRQueryType.AGGR_TERMS_SUMMARY){
					rowsList = (ArrayList<HashMap<String, Object>>) processXNodeGroupMatrixObj(resultMap,depObj,columnsList,false);
				}else{
					rowsList = processXNodeGroupObj(resultMap, depObj, columnsList);
				}
				retMap.put("reportList", rowsList);
			}
			else if(depObj.viw.rtable.type.equals("matrix")){
				retMap.put("reportList", aggrObj);
			}

		} catch (Exception ex) {
			logger.severe("EXCEPTION while getting report result! Err : " + ex.getMessage());
			ex.printStackTrace();
		}
		return retMap;
	}
	
	/**
	 * Builds a value map for each term bucket from three sources: primary group-by values,
	 * case-column counts and computed expression columns. In display mode, each row is then
	 * wrapped as {"columnValues": [cell maps]}. The return type depends on isExport (an Integer or
	 * the row list), and callers cast it to match.
	 */
	private static Object processXNodeGroupMatrixObj(HashMap<String, Object> resultMap,DEParams depObj, ArrayList<HashMap<String, Object>> columnsList,boolean isExport) throws Exception{
		ArrayList<HashMap<String, ArrayList<HashMap<String, Object>>>> rowsList = new ArrayList<HashMap<String, ArrayList<HashMap<String, Object>>>>();
		Integer exportCount = 0;
		DRQuery drQuery = depObj.viw.query.obj;
		ArrayList<String> groupByColList = drQuery.getGroupByColList();
		ScriptEngineManager scriptMgr = new ScriptEngineManager();
		ScriptEngine scriptEngine = scriptMgr.getEngineByName("JavaScript");
		JSONObject grpObj = (JSONObject) resultMap.get("aggrResult");
		JSONArray jTermsGroupArr = grpObj.getJSONArray("terms");
		int totalCount = jTermsGroupArr.length();
		for (int i = 0; i < totalCount; i++) {
			HashMap<String, ArrayList<HashMap<String, Object>>> rowMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();
			ArrayList<HashMap<String, Object>> rowValuesList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> valueMap = new HashMap<String, Object>();
			JSONObject recObj = jTermsGroupArr.getJSONObject(i);
			JSONArray primColSummaryArr = recObj.getJSONArray("summary");
			int primColGroupByCount = recObj.getInt("count");
			// With one primary group-by column the bucket's "term" is a scalar that defaults to
			// "-"; with several it is an array in getPrimGroupByCol order.
			if(depObj.viw.query.obj.getPrimGroupByCol().size()==1){
				valueMap.put(depObj.viw.query.obj.getPrimGroupByCol().get(0), recObj.optString("term","-"));
			}else {
				JSONArray primValueArr = recObj.getJSONArray("term");
				for (int j = 0; j < depObj.viw.query.obj.getPrimGroupByCol().size(); j++) {
					valueMap.put(depObj.viw.query.obj.getPrimGroupByCol().get(j), primValueArr.get(j));
				}
			}
			
			// Each case alias maps to a list of clauses. An empty list stores the bucket's
			// document count. Otherwise, each summary entry holds the group values in
			// groupByColList order followed by a count, and the counts of matching entries are
			// summed. Example: group-by [X,Y], entry ["a","b",5], one clause X="a" gives a match
			// and adds 5 (index 2 equals the list size).
			HashMap<String, ArrayList<HashMap<String, String>>> colCases = depObj.viw.query.obj.getColCases();
			for (String colCaseAlias : colCases.keySet()) {
				ArrayList<HashMap<String, String>> caseClauseList = colCases.get(colCaseAlias);
				int caseValueCount = 0;
				if (caseClauseList.size() == 0) {
					valueMap.put(colCaseAlias, primColGroupByCount);
				} else {
					for (int gi=0;gi<primColSummaryArr.length();gi++) {
						JSONArray groupValArr = primColSummaryArr.getJSONArray(gi);
						boolean caseMatch = true;
						for (HashMap<String, String> caseClause : caseClauseList) {
							// If a clause column is not in the group-by list, indexOf returns -1
							// and JSONArray.get throws.
							String value = groupValArr.get(groupByColList.indexOf(caseClause.get("column"))).toString();
							boolean clauseMatch = value.equals(caseClause.get("value"));
							String operator = caseClause.get("operator");
							// Clauses combine left to right from an initial true: a missing
							// operator or "AND" joins with and, and any other operator joins with
							// or.
							if (operator == null || operator.equalsIgnoreCase("AND")) {
								caseMatch &= clauseMatch;
							} else {
								caseMatch |= clauseMatch;
							}
						}

						if (caseMatch) {
							caseValueCount += groupValArr.getInt(groupByColList.size());
						}
					}
					valueMap.put(colCaseAlias, caseValueCount);
				}
			}

			// Each reference alias maps to an expression template. Placeholders are filled from
			// the value map, which by now holds group and case values; unknown names become 0. The
			// result is evaluated as JavaScript and formatted to two decimals. Example:
			// "{A}/{B}*100" with A=3 and B=4 becomes "3/4*100", which gives "75.00".
			HashMap<String, String> colRefCases = depObj.viw.query.obj.getColRefCases();
			for (String colRefCaseAlias : colRefCases.keySet()) {
				String colRefCase = colRefCases.get(colRefCaseAlias);
				// The non-greedy group makes "{A}+{B}" yield A and B separately, and
				// String.replace swaps every occurrence of each placeholder.
				Pattern pattern = Pattern.compile("\\{(.*?)\\}");
				Matcher match = pattern.matcher(colRefCase);
				while (match.find()) {
					String colName = match.group(1);
					if (valueMap.containsKey(colName)) {
						colRefCase = colRefCase.replace("{"+colName+"}", toScriptOperand(valueMap.get(colName)));
					} else {
						colRefCase = colRefCase.replace("{"+colName+"}", "0");
					}
				}

				// getEngineByName returns null when no JavaScript engine is installed.
				// DecimalFormat.format throws IllegalArgumentException if the evaluation result is
				// not a Number.
				valueMap.put(colRefCaseAlias, new DecimalFormat("0.00").format(scriptEngine.eval(colRefCase)));
			}
			if (isExport) {
				String rowValues[] = new String[columnsList.size()];
			}else {
				// One cell map per configured column. Key lookups accept the uppercase name first
				// and fall back to the lowercase one.
				for (HashMap<String, Object> columnMap : columnsList) {
					HashMap<String, Object> rowColValMap = new HashMap<String, Object>();
					rowColValMap.put("isData", true);

					Object columnValue = null;

					Long columnConfId = (Long) columnMap.get("COLUMN_CONF_ID");
					columnValue = valueMap.get(1);

					if (columnValue == null || columnValue.equals(null)) {
						columnValue = "-";
					}

					rowColValMap.put("columnValue", columnValue);
					rowColValMap.put("columnalias",  columnMap.containsKey("COLUMNALIAS") ? columnMap.get("COLUMNALIAS") : columnMap.get("columnalias") );
					rowColValMap.put("visible", columnMap.containsKey("VISIBLE") ? columnMap.get("VISIBLE") : columnMap.get("visible"));
					rowColValMap.put("bgcolumn", columnMap.containsKey("BGCOLUMN")?columnMap.get("BGCOLUMN"):columnMap.get("bgcolumn"));

					rowValuesList.add(rowColValMap);
				}
				rowMap.put("columnValues", rowValuesList);
				rowsList.add(rowMap);
			}
		}

		return isExport? exportCount:rowsList;
	
	}

	/**
	 * Turns a value into a JavaScript literal. Null and JSON null become null, numbers stay as
	 * they are, and numeric text is re-emitted as a double ("7" becomes "7.0"). Any other text is
	 * quoted as a string literal, so "abc" becomes "\"abc\"" and cannot break the expression.
	 */
	private static String toScriptOperand(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return "null";
		}
		if (value instanceof Number) {
			return String.valueOf(value);
		}
		String text = String.valueOf(value);
		try {
			return String.valueOf(Double.parseDouble(text.trim()));
		} catch (NumberFormatException e) {
			return JSONObject.quote(text);
		}
	}
	
	/**
	 * Each term bucket is an array read by position against columnsList, with the same null and
	 * empty handling as plain search hits.
	 */
	private static ArrayList<HashMap<String, Object>> processXNodeGroupObj(HashMap<String, Object> resultMap, DEParams depObj, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
		ArrayList<HashMap<String, Object>> rowsList = new ArrayList<HashMap<String, Object>>();

		JSONObject grpObj = (JSONObject) resultMap.get("aggrResult");
		JSONArray jTermsGroupArr = grpObj.getJSONArray("terms");
		int totalCount = jTermsGroupArr.length();
		for (int i = 0; i < totalCount; i++) {
			HashMap<String, Object> valueMap = new HashMap<>();
			JSONArray recArr = jTermsGroupArr.getJSONArray(i);
			int colIndex = 0;
			for (HashMap<String, Object> columnMap : columnsList) {
				Object columnValue = recArr.get(colIndex++);
				if (columnValue == null || columnValue.equals(null) || (columnValue+"").isEmpty()) {
					columnValue = null;
				}
				valueMap.put((String) columnMap.get("COLUMNALIAS"), columnValue);
			}
			rowsList.add(valueMap);
		}

		return rowsList;
	}

	/**
	 * Writes each bucket array as string cells. JSON null, which stringifies to "null", and empty
	 * text are written as "-". The value returned is whatever the last addRows call returned, or 0
	 * when there are no buckets.
	 */
	private static Integer exportXNodeGroupObj(HashMap<String, Object> resultMap, DspExportInterface exportHandle) throws Exception {
		Integer totalRowCounter = 0;

		JSONObject grpObj = (JSONObject) resultMap.get("aggrResult");
		JSONArray jTermsGroupArr = grpObj.getJSONArray("terms");
		int totalCount = jTermsGroupArr.length();
		for (int i = 0; i < totalCount; i++) {
			JSONArray recArr = jTermsGroupArr.getJSONArray(i);
			int rowSize = recArr.length();
			String[] rowValues = new String[rowSize];

			for (int j = 0; j < rowSize; j++) {
				String cellValue = recArr.get(j).toString();
				if (cellValue != null && cellValue.equals("null") == false && (cellValue+"").isEmpty() == false) {
					rowValues[j] = recArr.get(j).toString();
				} else {
					rowValues[j] = "-";
				}
			}
			totalRowCounter = exportHandle.addRows(rowValues);
		}

		return totalRowCounter;
	}

	/**
	 * Throws if the view has no export handle. Block count is the ceiling of records over batch
	 * size: 45000 records with batch 20000 give (44999/20000)+1 = 3 blocks. With zero records no
	 * search runs, but the writer is still opened and closed.
	 */
	private static int exportPlainQuery(DEParams depObj, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
		DspExportInterface exportHandle = (DspExportInterface) depObj.viw.exportHandle;
		if (exportHandle == null) {
			throw new Exception("Export interface not defined for export");
		}

		int totalRowCounter = 0;

		int numberOfRecords = DE.reportViewActions().getQueryResultCount(depObj);
		exportHandle.setTotalCount(numberOfRecords);	
		exportHandle.initWriter();
		int numberOfBlocks = numberOfRecords == 0 ? 0 : (((numberOfRecords - 1) / de_export_batch_size) + 1);
		int blockStartRow = 1;	//starts from 1
		for (int blockNo = 1; blockNo <= numberOfBlocks; blockNo++) {


			depObj.viw.rtable.page_size = de_export_batch_size;
			depObj.viw.rtable.row_from = blockStartRow;

			HashMap<String, Object> resultMap = DE.DR().nodeActions().executeSearchQuery(depObj);			
			Integer totalHits = ((Integer) resultMap.get("totalHits")).intValue();
			logger.log(Level.INFO, "exportPlainQuery DATA - totalHits: "+totalHits);
			JSONArray hitsArr = (JSONArray) resultMap.get("hitsArr");
			// The response's searchAfter cursor is stored on the query object after each batch.
			depObj.viw.query.search_after = (String) resultMap.get("searchAfter");
			if (totalHits!=null&&hitsArr!=null) {
				int resultSize = hitsArr.length();
				for (int i = 0; i < resultSize; i++) {
					JSONArray tempRecArr = hitsArr.getJSONArray(i);
					JSONArray dynArr = null;

					// These are static fields, so their values are shared by every export in the
					// JVM. uniqueIDIndex is 1-based into select_cols. For this view's dynamic
					// rows, the id stored under that column name is compared with the record's
					// value at the same position, and the first match is published in
					// uniqueIDValue for the handle to use.
					if(DspExportDynamicColumn.dynamicReportValuesMap.length() != 0 && DspExportInterface.uniqueIDIndex!=null) {
						if(DspExportInterface.uniqueIDValue != null) {
							DspExportInterface.uniqueIDValue = null ; 
						}
						if(DspExportDynamicColumn.dynamicReportValuesMap.keySet().contains(exportHandle.exportParams.getViewID().toString())){
							dynArr = (JSONArray)DspExportDynamicColumn.dynamicReportValuesMap.get(exportHandle.exportParams.getViewID().toString());
						}

						if(dynArr != null) {
							for(int index = 0 ; index < dynArr.length() ; index ++) {
								JSONObject dynRow = dynArr.getJSONObject(index);
								/* Get Unique Value from Dynamic columns*/
								Long uniqueID = dynRow.getLong((String)(depObj.viw.rtable.select_cols.getString((int) (DspExportInterface.uniqueIDIndex - 1L))));
								/* Check dynamic columns unique id and report unique id are same. If same then add unique id value in DspExportInterface*/
								if(uniqueID.equals(tempRecArr.getLong(Math.toIntExact(DspExportInterface.uniqueIDIndex - 1)))){
									DspExportInterface.uniqueIDValue = tempRecArr.getLong(Math.toIntExact(DspExportInterface.uniqueIDIndex - 1));
									break;
								}
							}
						}
					}

					JSONArray recArr = new JSONArray();
					/* If user not select unique ID column or user does not visible unique id column then exclude extra column */
					if(DspExportInterface.uniqueIDIndex != null && exportHandle.exportParams.getUniqueIDVisible() == false && tempRecArr != null) { 
						for(int tempIndex = 0 ; tempIndex < tempRecArr.length() ; tempIndex ++) {
							/* To get all column except unique id column*/
							if (tempIndex != (int) (DspExportInterface.uniqueIDIndex - 1)) {
								recArr.put(tempRecArr.get(tempIndex)); 
							}
						}
					}
					/* If user select all columns or already remove unique ID column from select_cols condition for adding temp element*/
					if(recArr.length() == 0) {
						recArr = tempRecArr;
					}

					int rowSize = recArr.length();
					String[] rowValues = new String[rowSize];

					for (int j = 0; j < rowSize; j++) {
						String cellValue = recArr.get(j).toString();
						if (cellValue != null && cellValue.equals("null") == false && (cellValue+"").isEmpty() == false) {
							rowValues[j] = recArr.get(j).toString();
						} else {
							// An empty cell is written as "BLOCKED" when the display name at the
							// same position contains "response_action", and as "-" otherwise.
							if(((String) exportHandle.getColumnDisplayName().get(j)).contains("response_action")) {
								rowValues[j] = "BLOCKED";
							}else {
								rowValues[j] = "-";
							}
						}
					}
					totalRowCounter = exportHandle.addRows(rowValues);
				}
			}
		}
		// Closing happens only after all blocks; an exception thrown inside the loop skips it.
		exportHandle.closeWriter();

		return totalRowCounter;
	}

	/**
	 * Uses the same batching and throws on a missing handle. Each batch with "terms" is sent to
	 * the matrix processor, for summary queries and for matrix tables, or to the flat group
	 * writer, for other classic tables. Batches without "terms" write nothing.
	 */
	private static Integer exportGroupQuery(DEParams depObj, ArrayList<HashMap<String, Object>> columnsList) throws Exception {
		Integer exportCount = 0;
		DspExportInterface exportHandle = (DspExportInterface) depObj.viw.exportHandle;
		if (exportHandle == null) {
			throw new Exception("Export interface not defined for export");
		}

		int numberOfRecords = DE.reportViewActions().getQueryResultCount(depObj);
		exportHandle.setTotalCount(numberOfRecords);
		exportHandle.initWriter();
		int numberOfBlocks = numberOfRecords == 0 ? 0 : (((numberOfRecords - 1) / de_export_batch_size) + 1);
		int blockStartRow = 1;	//starts from 1
		for (int blockNo = 1; blockNo <= numberOfBlocks; blockNo++) {

			depObj.viw.rtable.page_size = de_export_batch_size;
			depObj.viw.rtable.row_from = blockStartRow;

			HashMap<String, Object> resultMap = DE.DR().nodeActions().executeSearchQuery(depObj);
			JSONObject aggrObj = (JSONObject) resultMap.get("aggrResult");
			if (aggrObj != null && aggrObj.has("terms")) {
				if(depObj.viw.rtable.type.equals("classic-table")){
					if(depObj.viw.query.obj.getQueryType() == DRQueryType.AGGR_TERMS_SUMMARY){
						exportCount = (Integer) processXNodeGroupMatrixObj(resultMap,depObj,columnsList,true);
					}else{
						exportCount = exportXNodeGroupObj(resultMap,exportHandle);
					}
				}
				else if(depObj.viw.rtable.type.equals("matrix")){
					exportCount = (Integer) processXNodeGroupMatrixObj(resultMap,depObj,columnsList,true);
				}
			}
		}

		exportHandle.closeWriter();

		return exportCount;
	}
	
	/**
	 * Returns null for this view type.
	 */
	public HashMap<String, Object> getChartData(DEParams deParams,ArrayList<HashMap<String, Object>> columnsList) throws Exception {
		return null;
	}
}
