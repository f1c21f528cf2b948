/*
 * Builds a map of three single-condition identifiers plus a timeframe and a condition string,
 * passes it to antlrCriteria, and walks the nested "crit" arrays of the returned "criteria". The
 * tests check grouping, negation, pattern expansion and the count threshold fields.
 */
package com.calvodex.itsf.common.sigma.criteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The condition of a Sigma rule, parsed and evaluated over the criteria of its identifiers.
 */
public class SigmaConditionTest {

    /**
     * A leaf carries condi 1 and logic 100. A preceding not is expected to turn condi into 2.
     */
    private static JSONObject leaf(String key, String value) {
        return new JSONObject().put("condi", 1).put("logic", 100).put("key", key).put("value", value).put("isArr", false);
    }

    /**
     * Two identifier names start with "sel" and filter does not, so a "sel*" pattern matches
     * exactly two.
     */
    private static JSONObject identifiers(String condition) {
        return new JSONObject()
                .put("sel_user", leaf("USERNAME", "admin"))
                .put("sel_host", leaf("HOSTNAME", "dc1"))
                .put("filter", leaf("EVENTID", "4624"))
                .put("timeframe", "10m")
                .put("condition", condition);
    }

    private static JSONArray crit(JSONObject criteria) {
        return criteria.getJSONArray("crit");
    }

    @Test
    public void andBindsTighterThanOrAndNotNegatesItsIdentifier() {
        // Traced: "sel_user or sel_host AND not filter" groups as sel_user OR (sel_host AND NOT
        // filter). The top node has logic 100, and its second child is the group with logic 111,
        // whose second child wraps the negated filter leaf. Keyword case does not matter.
        JSONObject result = SigmaToJsonCriteriaBuilder.antlrCriteria(identifiers("sel_user or sel_host AND not filter"));
        JSONObject criteria = result.getJSONObject("criteria");

        assertEquals(100, criteria.getInt("logic"));
        assertEquals("USERNAME", crit(crit(criteria).getJSONObject(0)).getJSONObject(0).getString("key"));
        JSONObject and = crit(criteria).getJSONObject(1);
        assertEquals(111, and.getInt("logic"));
        JSONObject notFilter = crit(crit(and).getJSONObject(1)).getJSONObject(0);
        assertEquals("EVENTID", notFilter.getString("key"));
        assertEquals("equals became not equals", 2, notFilter.getInt("condi"));
        // Without a count clause, no noofoccurence is set.
        assertFalse(result.has("noofoccurence"));
    }

    @Test
    public void bracketsOverrideThePrecedence() {
        // With the brackets the grouping flips: the top node has logic 111, and its first child
        // has logic 100 and holds both sel leaves.
        JSONObject criteria = SigmaToJsonCriteriaBuilder.antlrCriteria(identifiers("(sel_user or sel_host) and filter")).getJSONObject("criteria");

        assertEquals(111, criteria.getInt("logic"));
        JSONObject or = crit(criteria).getJSONObject(0);
        assertEquals(100, or.getInt("logic"));
        assertEquals(2, crit(or).length());
    }

    @Test
    public void oneOfWithThresholdMatchesThePrefixAndCarriesTheCount() {
        // The threshold after "| count() >" comes back as the string "5", and the timeframe "10m"
        // is copied to notifinterval.
        JSONObject result = SigmaToJsonCriteriaBuilder.antlrCriteria(identifiers("1 of sel* | count() > 5"));
        JSONObject criteria = result.getJSONObject("criteria");

        assertEquals(100, criteria.getInt("logic"));
        assertEquals("both sel_ identifiers and nothing else", 2, crit(criteria).length());
        assertEquals("5", result.getString("noofoccurence"));
        assertEquals("10m", result.getString("notifinterval"));
    }

    @Test
    public void notAllOfIsTheOrOfTheNegatedIdentifiers() {
        // "not all of" yields a logic-100 node whose two sel leaves both carry condi 2.
        JSONObject criteria = SigmaToJsonCriteriaBuilder.antlrCriteria(identifiers("not all of sel*")).getJSONObject("criteria");

        assertEquals(100, criteria.getInt("logic"));
        assertEquals(2, crit(criteria).getJSONObject(0).getInt("condi"));
        assertEquals(2, crit(criteria).getJSONObject(1).getInt("condi"));
    }
}
