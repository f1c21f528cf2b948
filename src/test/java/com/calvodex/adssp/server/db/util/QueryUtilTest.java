/*
 * Exercises QueryUtil against a real table that createRows builds and fills once before any test
 * and dropRows drops after all of them. The count test checks that getQueryResultCount leaves the
 * caller's query as it was. The escape test builds raw SQL conditions through count, so each
 * escaped value is matched against the five known rows.
 */
package com.calvodex.adssp.server.db.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The counts behind the report and table pages, and values put into SQL text by the audit
 * reports; against the PostgreSQL database of ${server.home}/conf/database_params.conf.
 */
public class QueryUtilTest {

    private static final String TABLE = "SSPQueryUtilTestRows";

    @BeforeClass
    public static void createRows() throws Exception {
        // A server.home passed to the JVM is kept; otherwise the relative directory home is used.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        RelationalAPI.getInstance().execute("CREATE TABLE " + TABLE + " (ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(50))");
        // The rows hold a literal percent sign, an underscore and an apostrophe (doubled as SQL
        // requires). Each of the first two is paired with a near miss, axb or cxd, that an
        // unescaped wildcard would also match.
        RelationalAPI.getInstance().execute("INSERT INTO " + TABLE + " (NAME) VALUES ('a%b'), ('axb'), ('o''neil'), ('c_d'), ('cxd')");
    }

    @AfterClass
    public static void dropRows() throws Exception {
        RelationalAPI.getInstance().execute("DROP TABLE " + TABLE);
    }

    @Test
    public void countIgnoresThePageAndSorting() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        query.addSortColumn(new SortColumn(Column.getColumn(TABLE, "NAME"), true));
        // The range asks for 2 rows starting at 1, yet the count must cover all 5 rows. Afterwards
        // the query must still have no select columns and a range of 2, so the count does not
        // change the query it is given.
        query.setRange(new Range(1, 2));
        assertEquals(5, QueryUtil.getQueryResultCount(query));
        assertEquals(0, query.getSelectColumns().size());
        assertEquals(2, query.getRange().getNumberOfObjects());
    }

    @Test(expected = DataAccessException.class)
    public void countOfAMissingTableFails() throws Exception {
        QueryUtil.getQueryResultCount(new SelectQueryImpl(Table.getTable("SSPQueryUtilNoSuchTable")));
    }

    @Test
    public void searchValuesStayLiteral() {
        // Unescaped, LIKE '%a%%' would match both a%b and axb, and LIKE 'c_%' would match both c_d
        // and cxd; escaped, each matches one row.
        assertEquals(1, count("NAME LIKE '%" + QueryUtil.criteriaEscape("a%") + "%'"));
        assertEquals(1, count("NAME LIKE '" + QueryUtil.escapeDBSpecificSpecialChars("c_", 2) + "%'"));
        // The apostrophe must come out doubled to match o'neil. The injected text must stay one
        // literal value, matching no row instead of all five.
        assertEquals(1, count("NAME = '" + QueryUtil.escapeDBSpecificSpecialChars("o'neil", 0) + "'"));
        assertEquals(0, count("NAME = '" + QueryUtil.escapeDBSpecificSpecialChars("x' OR '1'='1", 0) + "'"));
    }

    /**
     * The condition is pasted into the SQL text unchanged, so any escaping is left to the caller.
     */
    private static int count(String condition) {
        return QueryUtil.getRowsCount("SELECT COUNT(*) FROM " + TABLE + " WHERE " + condition);
    }
}
