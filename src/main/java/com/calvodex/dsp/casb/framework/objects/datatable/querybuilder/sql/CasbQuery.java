/*
 * Holds one SQL template with ${name} placeholders and fills it from a config map, optionally
 * repeating it over several tables joined with UNION ALL. It can also run the result and collect
 * rows. The constructor records the placeholders it finds, and CasbCriteriaUtil.setCriteria uses
 * that list when replacing values. getQueryString and getGraph overwrite the stored template with
 * the filled text, so a later call works on that text; clone copies the placeholder list so a copy
 * can be filled separately.
 */
package com.calvodex.dsp.casb.framework.objects.datatable.querybuilder.sql;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CasbQuery implements Cloneable{
	
	private String queryString = null;
	private static Logger logger = Logger.getLogger("CPLogger");
	/**
	 * Placeholders in order of appearance, each with its ${ } wrapper; a name used twice is listed
	 * twice.
	 */
	private ArrayList<String> criteriaList = new ArrayList<String>();

	public CasbQuery(String queryString) {
		this.queryString = queryString;
		// Example: "SELECT a FROM ${resultTable} ${LIMIT}" gives ["${resultTable}", "${LIMIT}"];
		// \w+ limits names to letters, digits and underscores.
		Pattern criteriaPattern = Pattern.compile("\\$\\{(\\w+)\\}");
		Matcher criteriaMatched = criteriaPattern.matcher(queryString);

		while (criteriaMatched.find()) {
			criteriaList.add(criteriaMatched.group());
		}
	}
	
	@SuppressWarnings("unchecked")
	public CasbQuery clone() throws CloneNotSupportedException{
		CasbQuery copy = (CasbQuery)super.clone();
	    // super.clone shares the list, so it is copied to keep removals made by formExportCriteria
	    // on one instance from reaching the other; the String needs no copy because strings are
	    // immutable.
	    copy.criteriaList = (ArrayList<String>) this.criteriaList.clone();
		return copy;
	}
	
	public ArrayList<HashMap<String, Object>> getGraph(Map<String, Object> reportConfigMap) throws Exception {
		// UNION_GRAPH_QUERY must already be in the map; String.replace throws on a null
		// replacement.
		this.queryString = this.queryString.replace("${UNION_GRAPH_QUERY}", (String) reportConfigMap.get("UNION_GRAPH_QUERY"));
		this.queryString = CasbCriteriaUtil.setCriteria(this.queryString, this.criteriaList, reportConfigMap);
		List<String> columnList = new ArrayList<String>();
		// ${COLUMNS} is a comma-separated list of result-set column labels. The parts are not
		// trimmed, so "a, b" asks for " b".
		columnList.addAll(Arrays.asList(reportConfigMap.get("${COLUMNS}").toString().split(",")));
		return getDspDashGraphRows(this.queryString, columnList);
	}	
	
	public String getQueryString(Map<String, Object> reportConfigMap) throws Exception {
		this.queryString = this.queryString.replace("${UNION_QUERY}", (String) reportConfigMap.get("UNION_QUERY"));
		this.queryString = CasbCriteriaUtil.setCriteria(this.queryString, this.criteriaList, reportConfigMap);
		return this.queryString;
	}	
	
	/**
	 * Drops the paging placeholders for exports. Every ${INNERLIMIT} and ${LIMIT} in the text
	 * becomes empty, while only the first matching entry of each is removed from criteriaList.
	 */
	public void formExportCriteria() {
		if (criteriaList.contains("${INNERLIMIT}")) {
			criteriaList.remove("${INNERLIMIT}");
		}
		this.queryString = this.queryString.replace("${INNERLIMIT}", "");
		this.queryString = this.queryString.replace("${LIMIT}", "");
		if (criteriaList.contains("${LIMIT}")) {
			criteriaList.remove("${LIMIT}");
		}
	}
	
	/**
	 * Trace for tables [A, B] and the template "SELECT x FROM ${resultTable}": the first pass
	 * gives "( SELECT x FROM A", the second appends ") UNION ALL ( SELECT x FROM B", and the final
	 * ")" closes it. An empty list gives "" before criteria are filled, and a null list throws.
	 * The stored template is not changed.
	 */
	public String formUnionQuery(List<String> tableList, Map<String, Object> reportConfigMap) throws Exception{
		String result = "";
		String tempQuery = "";
		for (String tableName : tableList) {
			tempQuery = "( " + this.queryString;
			tempQuery = tempQuery.replace("${resultTable}", tableName);
			if(result.length()>0){
				tempQuery = ") UNION ALL "+tempQuery;
			}
			result+=tempQuery;
		}
		if(result.length()>0){
			result+=")";
		}
		result = CasbCriteriaUtil.setCriteria(result, this.criteriaList, reportConfigMap);
		return result;
	}
	
	protected ArrayList<String> getCriteriaList(){
		return this.criteriaList;
	}		
	
	/**
	 * Opens its own connection and reads each named column of every row into a map keyed by that
	 * name, then closes the result set, statement and connection in turn. Any failure is only
	 * printed, so the caller gets the rows collected so far, possibly none.
	 */
	public static ArrayList<HashMap<String, Object>> getDspDashGraphRows(String query, List columnsList) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ArrayList<HashMap<String, Object>> rowsList = new ArrayList<HashMap<String, Object>>();
		try {
			RelationalAPI relAPI = DBUtils.getRelationAPI();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = CasbQuery.getDspDashGraphRowsExecute("Report ", statement, query);
			while (resultSet.next()) {
				HashMap<String, Object> valueMap = new HashMap<String, Object>();
				for (Object object : columnsList) {
					valueMap.put((String) object, resultSet.getObject((String) object));
				}
				rowsList.add(valueMap);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
		return rowsList;
	}

	private static String escape(String query) {
		query = query.replaceAll("\"", "&quot;");
		return query;
	}	
	   
	/**
	 * Logs the SQL and the elapsed milliseconds at FINE. On failure it logs the SQL at INFO and
	 * rethrows it wrapped.
	 */
	public static ResultSet getDspDashGraphRowsExecute(String name, Statement statement, String sql) throws Exception {
		ResultSet resultSet = null;
		try {
			long queryTime = System.currentTimeMillis();
			sql = CasbQuery.escape(sql);
			logger.log(Level.FINE, "Executing query [{0}] for [{1}]", new Object[]{sql, name});
			resultSet = statement.executeQuery(sql);
			queryTime = System.currentTimeMillis() - queryTime;
			logger.log(Level.FINE, "Time taken for executing query [{0}] for [{1}] time taken is [{2}]", new Object[]{sql, name, queryTime});
		} catch (Exception e) {
			logger.log(Level.INFO, "executeQuery exception... SQL is " + sql);
			e.printStackTrace();
			throw new Exception(e);
		}
		return resultSet;
	}
	
}
