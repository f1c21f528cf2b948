/*
 * Checks SQL Server instances against compliance rules by running stored SQL queries on each
 * instance and turning the returned rows into rule results. runAnalysis first loads every rule's
 * queries by rule name through getSQLServerQueries and pairs them with rule ids as RuleQueryData.
 * For each source instance id it then opens a connection and passes it to
 * executeQueriesAndGetResults, which runs each rule's queries and returns one JSON entry per rule.
 * runAnalysis reads those entries back into ComplianceRuleResult objects. Failures are logged and
 * skip only the affected source or rule, so the returned list can be partial or empty.
 */
package com.calvodex.ela.server.compliance.analyzer.mssql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResultDetails;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.AbstractComponentComplianceAnalyzer;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.itsf.common.util.RelationalAPIUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.query.SQLServerQueryHandler;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerProperties;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSSQLConfigRuleAnalyzer extends AbstractComponentComplianceAnalyzer
{
    public static final Logger LOGGER = Logger.getLogger(MSSQLConfigRuleAnalyzer.class.getName());

    public MSSQLConfigRuleAnalyzer() throws JSONException {
    }

    @Override
    public List<ComplianceRuleResult> runAnalysis(final List<ComplianceRuleData> complianceRuleData,final JSONArray sourceList) throws Exception
    {
        List<ComplianceRuleResult> resultList = new ArrayList<>();
        try
        {
            List<String>ruleNames = new ArrayList<>();
            for(ComplianceRuleData ruleData : complianceRuleData)
            {
                ruleNames.add(ruleData.getRuleName());
            }
            HashMap<String,List<String>> ruleVsQueryData = getSQLServerQueries(ruleNames.toArray(new String[0]));
            List<RuleQueryData> ruleVsQueries = new ArrayList<>();
            for(ComplianceRuleData ruleData : complianceRuleData)
            {
                // A rule whose name has no stored queries gets null here. Iterating those null
                // queries later throws, that rule's entry ends up with empty result_rows, and the
                // rule is then skipped for every source.
                ruleVsQueries.add(new RuleQueryData(ruleData.getRuleId(),ruleVsQueryData.get(ruleData.getRuleName())));
            }
            for (int i=0; i<sourceList.length(); i++)
            {
                try
                {
                    String instanceId = sourceList.getString(i);
                    // Looks up the connection settings stored for this instance id; HOSTNAME and
                    // PORT are read with getString and getInt, so a missing value throws and skips
                    // the source.
                    JSONObject serverDetails = SQLServerUtils.getDetailsOfAnInstance(new JSONObject().put("INSTANCE_ID",instanceId));

                    SQLServerProperties props =new SQLServerProperties(serverDetails.getString("HOSTNAME"),serverDetails.getInt("PORT"),
                            serverDetails.getInt("AUTHENTICATION"),serverDetails.optString("USERNAME"),serverDetails.optString("PASSWORD"),
                            serverDetails.optString("INSTANCE_NAME"),serverDetails.optBoolean("ISAUDITINGENABLED"),serverDetails.optString("DOMAIN_NAME"));
                    // Stores -1 as the server status when the stored details have no
                    // SERVER_STATUS.
                    props.setServerStatus(serverDetails.optInt("SERVER_STATUS",-1));
                    SQLServerQueryHandler queryHandler = new SQLServerQueryHandler(props);
                    // An unreachable instance throws, and the per-source catch below logs it so
                    // the remaining sources still run.
                    if (!queryHandler.verifyConnection())
                    {
                        throw new Exception("Cannot run analysis for source : "+instanceId);
                    }
                    JSONArray response = executeQueriesAndGetResults(queryHandler.getConnection(null),ruleVsQueries);
                    for(int j=0; j < response.length() ; j++)
                    {
                        try
                        {
                            JSONObject ruleResponse = response.getJSONObject(j);
                            Long ruleId = ruleResponse.getLong("ruleId");
                            boolean analysisStatus = false;
                            List<ComplianceRuleResultDetails> complianceRuleResultList = new ArrayList<ComplianceRuleResultDetails>();
                            JSONArray resultRows = ruleResponse.getJSONArray("result_rows");
                            // Each row becomes either a detail entry or a violation check,
                            // depending on how many columns it has, and an empty result raises an
                            // exception that skips only this rule for this source.
                            if (resultRows.length() > 0)
                            {
                                for (int k = 0; k < resultRows.length(); k++)
                                {
                                    JSONObject resultRow = resultRows.getJSONObject(k);
                                    // Multi-column rows carry configured_value, compliant_value
                                    // and response_data. A row where the two values match, such as
                                    // "1" and "1", gets a success detail. The rule's overall
                                    // status is set to success once any such row is seen, and each
                                    // row's own match is kept in its detail.
                                    if (resultRow.length() > 1) {
                                        ComplianceRuleResultDetails complianceRuleResultDetails = new ComplianceRuleResultDetails(resultRow.getString("configured_value").equals(resultRow.getString("compliant_value")) ? ComplianceAnalyzerConstants.ResponseConstants.SUCCESS : ComplianceAnalyzerConstants.ResponseConstants.FAILURE, resultRow.getString("response_data"));
                                        complianceRuleResultList.add(complianceRuleResultDetails);
                                        analysisStatus = true;
                                    }
                                    else if (resultRow.length() > 0) {
                                        // A single-column row gives the status through its
                                        // violation value, which is compared with the string "0"
                                        // because executeQueriesAndGetResults stores every value
                                        // via toString; a violation of "0" gives success and "3"
                                        // gives failure.
                                        analysisStatus = resultRows.getJSONObject(0).get("violation").equals("0");
                                    }
                                    else
                                    {
                                        throw new Exception("Cannot run analysis for rule : "+ruleId);
                                    }
                                }
                            }
                            else
                            {
                                throw new Exception("Cannot run analysis for rule : "+ruleId);
                            }
                            // Rules judged only by violation rows produce a result with an empty
                            // details list.
                            ComplianceRuleResult complianceRuleResult = new ComplianceRuleResult(ruleId,sourceList.getString(i), analysisStatus ? ComplianceAnalyzerConstants.ResponseConstants.SUCCESS : ComplianceAnalyzerConstants.ResponseConstants.FAILURE, complianceRuleResultList);
                            resultList.add(complianceRuleResult);
                        }
                        catch (Exception e)
                        {
                            LOGGER.log(Level.SEVERE,"Exception at MSSQL rule analysis : ",e);
                        }
                    }
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE,"Exception at MSSQL rule analysis for source : ",sourceList.getString(i));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception at MSSQL rule analysis : ",e);
        }
        return resultList;
    }

    @Override
    public JSONObject runAnalysis(JSONArray jsonArray) {
        return null;
    }

    /**
     * Builds a map from rule name to that rule's SQL query texts, read from
     * SQLComplianceRuleQueries for the given names. Names with no stored rows are absent from the
     * map, and an empty lookup returns an empty map.
     */
    private HashMap<String,List<String>> getSQLServerQueries(String[]ruleNames) throws DataAccessException
    {
        HashMap<String,List<String>> ruleVsQueries = new HashMap<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLComplianceRuleQueries"));
        sq.addSelectColumn(Column.getColumn("SQLComplianceRuleQueries", "RULE_NAME"));
        sq.addSelectColumn(Column.getColumn("SQLComplianceRuleQueries", "SQL_QUERY"));
        sq.addSelectColumn(Column.getColumn("SQLComplianceRuleQueries", "QUERY_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("SQLComplianceRuleQueries", "RULE_NAME"), ruleNames, 8));
        DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(sq);
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("SQLComplianceRuleQueries");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String ruleName = row.get("RULE_NAME").toString();
                List<String>queryList = new ArrayList<>();
                // Several rows can share a rule name, and their queries collect into one list in
                // the order the rows come back.
                if(ruleVsQueries.containsKey(ruleName))
                {
                    queryList = ruleVsQueries.get(ruleName);
                }
                queryList.add(row.get("SQL_QUERY").toString());
                ruleVsQueries.put(ruleName,queryList);
            }
        }
        return ruleVsQueries;
    }

    /**
     * Runs each rule's queries on one Statement and returns one JSON object per rule, in input
     * order, with ruleId, COLUMN_LIST and result_rows. Each row maps column names to string
     * values, and rows from all of a rule's queries are merged into one result_rows array. The
     * statement and the given connection are closed before returning, so the caller must not reuse
     * the connection.
     */
    public JSONArray executeQueriesAndGetResults(Connection connection,List<RuleQueryData> ruleQueryPairs)
    {
        Statement st = null;
        ResultSet rs = null;
        JSONArray response = new JSONArray();
        try
        {
            st = connection.createStatement();
            for(RuleQueryData ruleQueryData : ruleQueryPairs)
            {
                JSONObject ruleResponse = new JSONObject();
                JSONArray resultList = new JSONArray();
                JSONArray columnList = new JSONArray();
                ruleResponse.put("ruleId",ruleQueryData.getRuleId());

                // A failing query only affects its own rule: rows already gathered for that rule
                // are dropped, result_rows is set to an empty array with no COLUMN_LIST, and the
                // loop goes on to the next rule.
                try
                {
                    List<String> queries = ruleQueryData.getQueries();
                    for(String query : queries)
                    {
                        rs = st.executeQuery(query);
                        // JDBC numbers columns from 1, hence the loops run from 1 to the column
                        // count inclusive.
                        int lenOfColumns = rs.getMetaData().getColumnCount();
                        for (int j=1; j<=lenOfColumns; j++)
                        {
                            // Column names are appended for every query, so a rule with two
                            // queries lists the names of both, repeats included.
                            columnList.put(rs.getMetaData().getColumnName(j));
                        }
                        while (rs.next())
                        {
                            JSONObject currentRow = new JSONObject();
                            for (int j=1; j<=lenOfColumns; j++)
                            {
                                // Values are stored as strings whatever their SQL type, which is
                                // why runAnalysis compares violation with the string "0".
                                currentRow.put(rs.getMetaData().getColumnName(j), rs.getObject(j).toString());
                            }
                            resultList.put(currentRow);
                        }
                    }
                    ruleResponse.put("COLUMN_LIST",columnList);
                    ruleResponse.put("result_rows",resultList);
                }
                catch (Exception e)
                {
                    ruleResponse.put("result_rows", new JSONArray());
                    // Logs a fixed list of likely causes for a failed rule query.
                    LOGGER.severe("1. Login failed for current user.\n" +
                            "2. Network Error.\n" +
                            "3. IO Error occurred.\n" +
                            "4. Requested table or database is not found.\n" +
                            "5. Current user is unable to access the table or database.\n" +
                            "6. Unable to create the current object as it is a duplicate.\n" +
                            "7. Unable to delete as the current object is not present.\n"+
                            "8. Socket Closed.");
                }
                response.put(ruleResponse);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception at MSSQL rule query execution : ",e);
        }
        finally
        {
            RelationalAPIUtil.closeStmtAndConnection(st, connection);
            RelationalAPIUtil.closeResultSetOrDataSet(rs,null);
        }
        return response;
    }
}
