/*
 * Drives SearchQuery.getLuceneQuery with search-box text, an optional host type string and a set
 * of selected host types. Each result is read back in two ways: as the Query's toString text and
 * as the field-to-value map from Utils.getCriteriaMapFromQuery. The tests cover comparison
 * operators, quoted phrases, severity names that turn into codes per host type, and raw Lucene
 * syntax and value lists that pass through unchanged.
 */
package com.calvodex.ela.server.search.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.za.dae.utils.Utils;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.apache.lucene.search.Query;
import org.junit.Test;

/**
 * The search box text as the search request turns it into a Lucene query and a criteria map.
 */
public class SearchQueryTest {

    /**
     * Sorted set of host type names; called with no arguments it gives the empty set that tests
     * pass when no host type is selected.
     */
    private static TreeSet<String> hostTypes(String... types) {
        return new TreeSet<>(Arrays.asList(types));
    }

    @Test
    public void comparisonsBecomeFieldClausesAndExclusionsLeaveTheCriteriaMap() throws Exception {
        // One clause of each kind: equality, negation and a lower bound, joined by AND.
        Query query = SearchQuery.getLuceneQuery("USERNAME = bob AND HOSTNAME != web1 AND EVENTID >= 4624", null, hostTypes());
        Map<String, String> criteria = Utils.getCriteriaMapFromQuery(query);

        assertEquals("bob", criteria.get("USERNAME"));
        // A != clause leaves no entry in the criteria map, though it stays in the query text as a
        // prohibited clause.
        assertFalse(criteria.containsKey("HOSTNAME"));
        // The >= comparison becomes an open-ended range: 4624 as the lower end and * as the upper.
        assertEquals("[4624 TO *]", criteria.get("EVENTID"));
        assertTrue(query.toString(), query.toString().contains("-HOSTNAME:web1"));
    }

    @Test
    public void quotedValuesStayPhrasesInTheQueryText() throws Exception {
        Query query = SearchQuery.getLuceneQuery("MESSAGE = \"logon failed\" OR USERNAME = \"admin\"", null, hostTypes());

        assertTrue(query.toString(), query.toString().contains("MESSAGE:\"logon failed\""));
        assertTrue(query.toString(), query.toString().contains("USERNAME:\"admin\""));
        // The criteria map holds the phrase without its quotes, while the query text keeps them.
        assertEquals("logon failed", Utils.getCriteriaMapFromQuery(query).get("MESSAGE"));
    }

    @Test
    public void severityNamesFollowTheCodesOfTheSelectedHostTypes() throws Exception {
        // The same word gives different codes: "0" when the host type argument is Windows, and "3"
        // when the only selected type is Unix.
        assertEquals("0", Utils.getCriteriaMapFromQuery(SearchQuery.getLuceneQuery("SEVERITY = error", "Windows", hostTypes())).get("SEVERITY"));
        assertEquals("3", Utils.getCriteriaMapFromQuery(SearchQuery.getLuceneQuery("SEVERITY = error", null, hostTypes("Unix"))).get("SEVERITY"));

        // With Windows and another type selected, the severity clause splits in two: Windows hosts
        // are matched with code 0, and hosts that are not Windows with code 3.
        String mixed = SearchQuery.getLuceneQuery("SEVERITY = error", null, hostTypes("Windows", "Cisco")).toString();
        assertTrue(mixed, mixed.contains("+HOSTTYPE:Windows +SEVERITY:0"));
        assertTrue(mixed, mixed.contains("-HOSTTYPE:Windows +SEVERITY:3"));
    }

    @Test
    public void luceneSyntaxAndListsPassThrough() throws Exception {
        // Field:value syntax with quotes or wildcards is kept verbatim, and "= (a, b)" becomes one
        // SOURCE clause per listed value.
        String text = SearchQuery.getLuceneQuery("HOSTNAME:\"web 1\" AND SOURCE = (a, b) AND URL:*id=7*", null, hostTypes()).toString();

        assertTrue(text, text.contains("HOSTNAME:\"web 1\""));
        assertTrue(text, text.contains("URL:*id=7*"));
        assertTrue(text, text.contains("SOURCE:a") && text.contains("SOURCE:b"));
        // Text of only spaces yields the match-all query.
        assertEquals("*:*", SearchQuery.getLuceneQuery("  ", null, hostTypes()).toString());
    }
}
