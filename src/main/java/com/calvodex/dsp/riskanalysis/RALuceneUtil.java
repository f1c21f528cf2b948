/*
 * Helpers that run data-engine queries for risk analysis and build Lucene-style query strings.
 * getFileBasicRecord and getIncidentData send queries to the DE controller and turn the results
 * into maps. getDeQueryWithFilePath and parseCommaToLogicalOperator build query text from file
 * paths and value lists. checkDEAvailability reports whether the data engine service is usable.
 */
package com.calvodex.dsp.riskanalysis;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.service.DataEngineService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONArray;
import org.json.JSONObject;

public class RALuceneUtil {


  private static Logger logger = Logger.getLogger("RiskAnalysisLogger");


  /**
   * The first result row holds the file count at column 1 and the violation count at column 2; an
   * empty result gives zero for both.
   */
  public static HashMap<String, Long> getFileBasicRecord(Policy policy, Long dataSource) throws Exception {
    HashMap<String, Long> policyDetails = new HashMap();

    String queryString = "{";

    JSONObject queryResponse = DE.queryConsoleViewActions().executeQuery(queryString);

    JSONArray jArray = queryResponse.getJSONArray("dataArray");
    if (jArray.length() == 0) {
      policyDetails.put("TOTAL_FILES", Long.valueOf(0L));
      policyDetails.put("TOTAL_VIOLATIONS", Long.valueOf(0L));
    }
    else {
      Long violationsCount = Long.valueOf(jArray.getJSONArray(0).getJSONObject(2).getLong("val"));
      Long filesCount = Long.valueOf(jArray.getJSONArray(0).getJSONObject(1).getLong("val"));


      policyDetails.put("TOTAL_FILES", filesCount);
      policyDetails.put("TOTAL_VIOLATIONS", violationsCount);
    }
    return policyDetails;
  }


  /**
   * Only a search text, paging, a full time range, an optional sort and the requested columns are
   * set; an exception yields an empty map.
   */
  public static HashMap<String, Object> getIncidentData(String searchQuery, String columnNameList, String sortColumn, String sortOrder, int size, int row) {
    HashMap<String, Object> incidentData = new HashMap();
    try {
      DEParams deParams = new DEParams();
      deParams.viw.query.search_text = searchQuery;
      DRQuery drQuery = DRQuery.build(searchQuery, null, "RAIncidents");

      deParams.viw.query.obj = drQuery;
      deParams.viw.rtable.page_size = size;
      deParams.viw.rtable.row_from = row;
      // Min and max long bounds place no limit on the time range of the results.
      deParams.viw.range_from = Long.MIN_VALUE;

      deParams.viw.range_to = Long.MAX_VALUE;

      // The sort is applied only when both the column and the order are non-empty.
      if ((!sortColumn.equals("")) && (!sortOrder.equals(""))) {
        deParams.viw.query.sort_col_list.add(sortColumn);
        deParams.viw.query.sort_col_order.add(sortOrder);
      }

      String[] coluArray = columnNameList.split(",");
      ArrayList<HashMap<String, Object>> columnNamesMapList = FrameworkTableUtil.getColumeNameList(coluArray);

      incidentData = DE.reportViewActions().getQueryResult(deParams, columnNamesMapList);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return incidentData;
  }


  public static String getDeQueryWithFilePath(String filePath) {
    String filesListQuery = new String();
    int end = filePath.lastIndexOf("\\");
    String location = filePath.substring(0, end + 1);
    String fileName = filePath.substring(end + 1, filePath.length());
    try {
      StringBuilder queryBuilder = new StringBuilder();
      queryBuilder.append("( ");
      queryBuilder.append(DRQuery.buildSingleQueryClauseStr("FILE_NAME", fileName, 1, true, true));
      queryBuilder.append(" )");
      queryBuilder.append(" AND ");
      queryBuilder.append("( ");
      queryBuilder.append(DRQuery.buildSingleQueryClauseStr("LOCATION", location, 1, true, true));
      queryBuilder.append(" )");
      filesListQuery = queryBuilder.toString();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return filesListQuery;
  }


  /**
   * Joins values with the given operator after trimming, skipping null or blank entries,
   * optionally stripping surrounding single quotes, and applying Lucene escaping; ["a b", "'c'"]
   * with OR and stripping on gives a\ b OR c.
   */
  public static String parseCommaToLogicalOperator(ArrayList<String> values, String logicalOper, boolean replaceSingleQuote) {
    String retStr = "";
    int len = values.size();
    for (int i = 0; i < len; i++) {
      if ((values.get(i) == null) || (((String) values.get(i)).trim().isEmpty())) {
        continue;
      }
      String value = ((String) values.get(i)).trim();

      if ((replaceSingleQuote) && (value.startsWith("'")) && (value.endsWith("'")))
      {

        value = value.substring(1, value.length() - 1);
      }
      value = QueryParser.escape(value);
      // QueryParser.escape leaves spaces as they are, so each is prefixed with a backslash to keep
      // a value as one term.
      value = value.contains(" ") ? value.replaceAll(" ", "\\\\ ") : value;
      if (retStr.equals("")) {
        retStr = value;
      }
      else {
        retStr = retStr + " " + logicalOper + " " + value;
      }
    }
    return retStr;
  }


  /**
   * Any state other than RED, ignoring case, counts as available; an exception while reading the
   * state counts as unavailable.
   */
  public static boolean checkDEAvailability(boolean refresh) {
    boolean isAvailable = false;
    try {
      if (!DataEngineService.getServiceState(refresh).equalsIgnoreCase("RED")) {
        isAvailable = true;
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception during DE availability test", e);
    }
    return isAvailable;
  }
}
