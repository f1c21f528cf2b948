/*
 * Checks that buildSingleQueryClauseStr escapes a value so the clause stays one term in Lucene's
 * classic query syntax, and that build classifies grouped queries and parses their GROUP,
 * STATS_COL, SUMMARY, CASE and REF parts. The expected strings show how the operator codes shape a
 * clause: 7 adds a trailing wildcard, 1 with quoting gives a phrase, 14 gives a negated wildcard
 * on both sides, and 4 gives a <= range.
 */
package com.calvodex.dataengine.controller.datarepository;

import static org.junit.Assert.assertEquals;

import com.calvodex.dataengine.commons.datarepository.DRQueryType;

import java.util.Arrays;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.junit.Test;

/** The clauses the reports build and the group queries the views store. */
public class DRQueryTest {

    @Test
    public void clausesStayOneTermWhateverTheValue() throws Exception {
        // Each backslash in the value is doubled again in the clause and the space is escaped, so
        // \\srv\share one stays a single term.
        assertEquals("(LOCATION:\\\\\\\\srv\\\\share\\ one*)", DRQuery.buildSingleQueryClauseStr("LOCATION", "\\\\srv\\share one", 7, false, true));
        assertEquals("(FILE_NAME:\"a (1).txt\")", DRQuery.buildSingleQueryClauseStr("FILE_NAME", "a (1).txt", 1, true, true));
        assertEquals("-(OWNER:*bob*)", DRQuery.buildSingleQueryClauseStr("OWNER", "bob", 14, false, true));
        assertEquals("(SUBLEVEL:<=3)", DRQuery.buildSingleQueryClauseStr("SUBLEVEL", "3", 4, false, false));
        // With KeywordAnalyzer and leading wildcards allowed, a clause like *bob* parses, so any
        // character left unescaped makes parse throw and the test fail.
        QueryParser parser = new QueryParser("", new KeywordAnalyzer());
        parser.setAllowLeadingWildcard(true);
        // Each operator is tried with values holding a drive colon, spaces, backslashes,
        // parentheses, quotes and a trailing backslash, both quoted and unquoted.
        for (int operator : new int[]{1, 2, 7, 8, 9, 10, 13, 14}) {
            parser.parse(DRQuery.buildSingleQueryClauseStr("LOCATION", "C:\\a b\\(x)", operator, false, true));
            parser.parse(DRQuery.buildSingleQueryClauseStr("LOCATION", "say \"hi\" \\", operator, true, true));
        }
    }

    @Test
    public void groupQueriesGiveTheirKind() throws Exception {
        assertEquals(DRQueryType.SEARCH_ONLY, DRQuery.build("*:*", null, "R").getQueryType());
        // With no search text, the search query defaults to *:*, and the group column incident_id
        // is upper-cased to INCIDENT_ID.
        DRQuery count = DRQuery.build(null, "GROUP (incident_id)", "R");
        assertEquals(DRQueryType.AGGR_TERMS_COUNT, count.getQueryType());
        assertEquals(Arrays.asList("INCIDENT_ID"), count.getGroupByColList());
        assertEquals("*:*", count.getSearchQuery());
        DRQuery stats = DRQuery.build("A:1", "GROUP (USER, HOST) STATS_COL(SIZE) STATS_COL_ALIAS(TOTAL)", "R");
        assertEquals(DRQueryType.AGGR_TERMS_STATS, stats.getQueryType());
        assertEquals("TOTAL", stats.getStatsColAlias());
        // SUMMARY adds ACTION after USER in the group columns, while USER alone stays the primary
        // group. The writes case holds two conditions, the second joined by OR, and the REF
        // formula is kept as written.
        DRQuery summary = DRQuery.build("A:1", "GROUP (USER) SUMMARY (ACTION) CASE writes (ACTION = 'write' OR ACTION = 'create') REF share ({writes}/{total})", "R");
        assertEquals(DRQueryType.AGGR_TERMS_SUMMARY, summary.getQueryType());
        assertEquals(Arrays.asList("USER", "ACTION"), summary.getGroupByColList());
        assertEquals(Arrays.asList("USER"), summary.getPrimGroupByCol());
        assertEquals(2, summary.getColCases().get("writes").size());
        assertEquals("OR", summary.getColCases().get("writes").get(1).get("operator"));
        assertEquals("{writes}/{total}", summary.getColRefCases().get("share"));
    }
}
