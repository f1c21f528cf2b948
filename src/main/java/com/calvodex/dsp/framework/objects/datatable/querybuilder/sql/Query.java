/*
 * Holds one SQL text with ${name} placeholders, records each placeholder token when built, and
 * later fills them through CriteriaUtil.setCriteria before QueryUtil runs the text for rows or a
 * count. The methods execute, getCount, getGraph and getQueryString each overwrite the stored
 * queryString with the filled text, so a later call on the same object works on text whose
 * placeholders are already replaced. formExportCriteria drops the limit placeholders, and
 * formUnionQuery repeats the query once per table and joins the copies with UNION ALL.
 */
package com.calvodex.dsp.framework.objects.datatable.querybuilder.sql;

import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A report query.
 *
 * Criteria placeholders are used as usual in the SQL:
 * ${criterianame}
 * 
 * The following placeholders can be used:
 *   - UNION_QUERY: to set a query with UNION statement.
 *   - ${resultTable}: to be replaced in the formUnionQuery
 */
public class Query implements Cloneable { 
    
    private String queryString = null;
    private static Logger logger = Logger.getLogger(Query.class.getName());
    
    /**
     * Full tokens such as "${LIMIT}", in the order found; a placeholder used twice appears twice.
     */
    private ArrayList<String> criteriaList = new ArrayList<String>();
    
    public Query(String queryString) {
        this.queryString = queryString;           
        // Only word characters fit between the braces, and group() keeps the braces, so "${A} and
        // ${B}" gives ["${A}", "${B}"].
        Pattern criteriaPattern = Pattern.compile("\\$\\{(\\w+)\\}");
        Matcher criteriaMatched = criteriaPattern.matcher(queryString);        
        while (criteriaMatched.find()) {
            criteriaList.add(criteriaMatched.group());
        }                
    }
    
    @Override
    public Query clone() throws CloneNotSupportedException {
        Query copy = (Query) super.clone();
        // The list is copied so that removing tokens from a clone does not change the original's
        // criteria; the String field can be shared as it is.
        copy.criteriaList = (ArrayList<String>) criteriaList.clone();
        return copy;
    }
    
    public ArrayList<HashMap<String, Object>> execute(Map<String, Object> reportConfigMap) throws Exception {
        // String.replace throws NullPointerException when the map has no UNION_QUERY entry, so
        // callers must supply one even if the text lacks that placeholder.
        queryString = queryString.replace("${UNION_QUERY}", (String)reportConfigMap.get("UNION_QUERY"));
        
        queryString = CriteriaUtil.setCriteria(queryString, criteriaList, reportConfigMap);
        
        // The column list comes from the "${COLUMNS}" entry split on commas with no trimming, so
        // "NAME,SIZE" gives ["NAME", "SIZE"].
        return QueryUtil.getRows(queryString, Arrays.asList(reportConfigMap.get("${COLUMNS}").toString().split(",")));
    }
    
    public int getCount(Map<String, Object> reportConfigMap) throws Exception {
        queryString = queryString.replace("${UNION_COUNT_QUERY}", (String) reportConfigMap.get("UNION_COUNT_QUERY"));
        
        queryString = CriteriaUtil.setCriteria(queryString, criteriaList, reportConfigMap);
        
        int count =  QueryUtil.getRowsCount(queryString);
        
        return count;
    }
    
    public ArrayList<HashMap<String, Object>> getGraph(Map<String, Object> reportConfigMap) throws Exception {
        queryString = queryString.replace("${UNION_GRAPH_QUERY}", (String) reportConfigMap.get("UNION_GRAPH_QUERY"));
        
        queryString = CriteriaUtil.setCriteria(queryString, criteriaList, reportConfigMap);
        
        List columnList = new ArrayList();
        // Copied into a separate list instead of passing the fixed-size Arrays.asList view
        // straight to getRows as execute does.
        columnList.addAll(Arrays.asList(reportConfigMap.get("${COLUMNS}").toString().split(",")));
        
        return QueryUtil.getRows(queryString, columnList);
    }
    
    public String getQueryString(Map<String, Object> reportConfigMap) throws Exception {
        
        queryString = queryString.replace("${UNION_QUERY}", (String)reportConfigMap.get("UNION_QUERY"));
        
        queryString = CriteriaUtil.setCriteria(queryString, criteriaList, reportConfigMap);
        
        return queryString;
    }
    
    /**
     * Removes both limit placeholders from the text and the criteria list, so setCriteria no
     * longer sees them; List.remove drops only the first matching token, while replace clears
     * every one in the text.
     */
    public void formExportCriteria() {
        
        if (criteriaList.contains("${INNERLIMIT}")) {
            criteriaList.remove("${INNERLIMIT}");
        }
        
        queryString = queryString.replace("${INNERLIMIT}", "");
        
        queryString = queryString.replace("${LIMIT}", "");
        
        if (criteriaList.contains("${LIMIT}")) {
            criteriaList.remove("${LIMIT}");
        }
    }
    
    public String formUnionQuery(List<String> tableList, Map<String, Object> reportConfigMap) throws Exception {
        String result = "";
        for (String tableName : tableList) {
            // For tables A and B the loop builds "( qA" and then ") UNION ALL ( qB", and the
            // closing ")" gives "( qA) UNION ALL ( qB)"; an empty list yields "".
            String tempQuery = "( "+queryString;
            tempQuery = tempQuery.replace("${resultTable}", tableName);
            if (result.length() > 0)
            {
                tempQuery = ") UNION ALL "+tempQuery;
            }
            result += tempQuery;
        }
        if (result.length() > 0)
            result += ")";
        
        // Criteria are filled once on the joined text, and the stored queryString is left
        // unchanged.
        result = CriteriaUtil.setCriteria(result, criteriaList, reportConfigMap);
        
        return result;
    }
    
    /**
     * Returns the live list, not a copy.
     */
    protected ArrayList<String> getCriteriaList() {
        return criteriaList;
    }
}
