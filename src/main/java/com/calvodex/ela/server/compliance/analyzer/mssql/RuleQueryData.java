/*
 * Pairs a compliance rule id with the SQL queries that check it; the query list is null when no
 * queries are stored for the rule's name.
 */
package com.calvodex.ela.server.compliance.analyzer.mssql;

import java.util.List;

public class RuleQueryData
{
    Long ruleId;
    List<String>queries;

    public RuleQueryData(Long ruleId, List<String> queries)
    {
        this.ruleId = ruleId;
        this.queries = queries;
    }

    public Long getRuleId()
    {
        return ruleId;
    }

    public List<String> getQueries()
    {
        return queries;
    }
}
