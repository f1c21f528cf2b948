package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRQueryType;
import com.calvodex.dataengine.commons.utils.StatsType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryparser.classic.QueryParser;

/**
 * A query on one data repository: a search in Lucene query syntax (with {{...}} tokens that the
 * general query parser replaces per request) and an optional group query, made of clauses:
 * <pre>
 * GROUP (c1, c2)                     group by the columns, one row per group with its count
 * SUM(c) | AVG(c) | MIN(c) | MAX(c)  also a statistic of a column per group
 * STATS_COL(c) [STATS_TYPE(t)]       the same, type sum unless given
 * STATS_COL_ALIAS(a)                 name of the statistic's column
 * SUMMARY (c3, c4)                   per group, the counts of the groups of these columns too
 * CASE a (c = 'v' [AND|OR c = 'v']...)  per group, the summary count of matching rows as column a
 * REF a (expression with {column})   per group, an arithmetic of the other columns as column a
 * </pre>
 */
public class DRQuery {

    private static final Pattern GROUP = Pattern.compile("\\bGROUP\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUMMARY = Pattern.compile("\\bSUMMARY\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern STATS_FUNCTION = Pattern.compile("\\b(SUM|AVG|MIN|MAX)\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern STATS_COL = Pattern.compile("\\bSTATS_COL\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern STATS_TYPE = Pattern.compile("\\bSTATS_TYPE\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern STATS_ALIAS = Pattern.compile("\\bSTATS_COL_ALIAS\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CASE = Pattern.compile("\\bCASE\\s+(\\w+)\\s*\\(((?:[^()']|'[^']*')*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CASE_CLAUSE = Pattern.compile("(?:^|\\s+(AND|OR)\\s+)(\\w+)\\s*=\\s*'([^']*)'", Pattern.CASE_INSENSITIVE);
    private static final Pattern REF = Pattern.compile("\\bREF\\s+(\\w+)\\s*\\(((?:[^()]|\\([^()]*\\))*)\\)", Pattern.CASE_INSENSITIVE);

    private String searchQuery;
    private final String groupQuery;
    private final String refDataRepository;
    private final ArrayList<String> primGroupByCols = new ArrayList<String>();
    private final ArrayList<String> groupByCols = new ArrayList<String>();
    private String statsCol;
    private StatsType statsType;
    private String statsColAlias;
    private final HashMap<String, ArrayList<HashMap<String, String>>> colCases = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
    private final HashMap<String, String> colRefCases = new LinkedHashMap<String, String>();
    private DRQueryType queryType = DRQueryType.SEARCH_ONLY;

    private DRQuery(String searchQuery, String groupQuery, String refDataRepository) {
        this.searchQuery = searchQuery == null || searchQuery.trim().isEmpty() ? "*:*" : searchQuery;
        this.groupQuery = groupQuery;
        this.refDataRepository = refDataRepository;
    }

    public static DRQuery build(String searchQuery, String groupQuery, String refDataRepository) throws Exception {
        DRQuery drQuery = new DRQuery(searchQuery, groupQuery, refDataRepository);
        if (groupQuery != null && !groupQuery.trim().isEmpty()) {
            drQuery.parseGroupQuery(groupQuery);
        }
        return drQuery;
    }

    private void parseGroupQuery(String query) throws Exception {
        Matcher group = GROUP.matcher(query);
        if (!group.find()) {
            throw new Exception("Group query without GROUP clause : " + query);
        }
        primGroupByCols.addAll(columns(group.group(1)));
        groupByCols.addAll(primGroupByCols);
        Matcher function = STATS_FUNCTION.matcher(query);
        Matcher statsColumn = STATS_COL.matcher(query);
        if (function.find()) {
            statsType = StatsType.valueOf(function.group(1).toUpperCase());
            statsCol = function.group(2).trim();
        } else if (statsColumn.find()) {
            statsCol = statsColumn.group(1).trim();
            Matcher type = STATS_TYPE.matcher(query);
            statsType = type.find() ? StatsType.valueOf(type.group(1).trim().toUpperCase()) : StatsType.SUM;
        }
        Matcher alias = STATS_ALIAS.matcher(query);
        if (statsCol != null) {
            statsColAlias = alias.find() ? alias.group(1).trim() : statsCol;
        }
        Matcher summary = SUMMARY.matcher(query);
        boolean hasSummary = summary.find();
        if (hasSummary) {
            for (String column : columns(summary.group(1))) {
                if (!groupByCols.contains(column)) {
                    groupByCols.add(column);
                }
            }
        }
        Matcher colCase = CASE.matcher(query);
        while (colCase.find()) {
            ArrayList<HashMap<String, String>> clauses = new ArrayList<HashMap<String, String>>();
            Matcher clause = CASE_CLAUSE.matcher(colCase.group(2).trim());
            while (clause.find()) {
                HashMap<String, String> clauseMap = new HashMap<String, String>();
                clauseMap.put("column", clause.group(2).toUpperCase());
                clauseMap.put("value", clause.group(3));
                if (clause.group(1) != null) {
                    clauseMap.put("operator", clause.group(1).toUpperCase());
                }
                clauses.add(clauseMap);
            }
            colCases.put(colCase.group(1), clauses);
        }
        Matcher ref = REF.matcher(query);
        while (ref.find()) {
            colRefCases.put(ref.group(1), ref.group(2).trim());
        }
        if (hasSummary || !colCases.isEmpty()) {
            queryType = DRQueryType.AGGR_TERMS_SUMMARY;
        } else if (statsCol != null) {
            queryType = DRQueryType.AGGR_TERMS_STATS;
        } else {
            queryType = DRQueryType.AGGR_TERMS_COUNT;
        }
    }

    private static ArrayList<String> columns(String list) {
        ArrayList<String> columns = new ArrayList<String>();
        for (String column : list.split(",")) {
            if (!column.trim().isEmpty()) {
                columns.add(column.trim().toUpperCase());
            }
        }
        return columns;
    }

    /**
     * One clause of a search: column, operator and value. Operators: 1 equal, 2 not equal, 3 less
     * than, 4 at most, 5 greater than, 6 at least, 7 starts with, 8 ends with, 9 not starts with,
     * 10 not ends with, 13 contains, 14 not contains. escape escapes the query syntax (and the
     * spaces) in the value; quote makes an equality an exact phrase (with only
     * quotes and backslashes escaped).
     */
    public static String buildSingleQueryClauseStr(String column, String value, int operator, boolean quote, boolean escape) {
        String raw = value == null ? "" : value;
        String val = escape ? QueryParser.escape(raw).replace(" ", "\\ ") : raw;
        String phrase = quote ? "\"" + raw.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : val;
        switch (operator) {
            case 1:
                return "(" + column + ":" + phrase + ")";
            case 2:
                return "-(" + column + ":" + phrase + ")";
            case 3:
                return "(" + column + ":<" + val + ")";
            case 4:
                return "(" + column + ":<=" + val + ")";
            case 5:
                return "(" + column + ":>" + val + ")";
            case 6:
                return "(" + column + ":>=" + val + ")";
            case 7:
                return "(" + column + ":" + val + "*)";
            case 8:
                return "(" + column + ":*" + val + ")";
            case 9:
                return "-(" + column + ":" + val + "*)";
            case 10:
                return "-(" + column + ":*" + val + ")";
            case 13:
                return "(" + column + ":*" + val + "*)";
            case 14:
                return "-(" + column + ":*" + val + "*)";
            default:
                throw new IllegalArgumentException("Unknown operator " + operator + " for " + column);
        }
    }

    /** Joins a further search to this one with the operator (AND or OR). */
    public void addSearchStr(String search, String operator) {
        if (search != null && !search.trim().isEmpty()) {
            searchQuery = "(" + searchQuery + ") " + operator + " (" + search + ")";
        }
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public String getGroupQuery() {
        return groupQuery;
    }

    public String getRefDataRepository() {
        return refDataRepository;
    }

    public DRQueryType getQueryType() {
        return queryType;
    }

    /** All group-by columns, the primary ones first; the list itself, so callers may reorder it. */
    public ArrayList<String> getGroupByColList() {
        return groupByCols;
    }

    public ArrayList<String> getPrimGroupByCol() {
        return primGroupByCols;
    }

    public String getStatsCol() {
        return statsCol;
    }

    public StatsType getStatsType() {
        return statsType;
    }

    public String getStatsColAlias() {
        return statsColAlias;
    }

    public HashMap<String, ArrayList<HashMap<String, String>>> getColCases() {
        return colCases;
    }

    public HashMap<String, String> getColRefCases() {
        return colRefCases;
    }

    @Override
    public String toString() {
        return "DRQuery[" + refDataRepository + ": " + searchQuery + (groupQuery == null ? "" : " | " + groupQuery) + "]";
    }
}
