/*
 * convert takes a basic query string. It either returns a PATTERN over condition numbers and a
 * CRITERIA array, or throws CustomAntlrException, whose error code the tests compare.
 */
package com.calvodex.log360.common.server.antlr.translate.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calvodex.log360.common.server.exception.CustomAntlrException;
import com.calvodex.log360.common.server.exception.ErrorCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A basic search becomes numbered conditions and a pattern over their numbers; what the advanced
 * search cannot express is A102, a malformed query A101.
 */
public class BasicToAdvancedCriteriaConversionAPITest {

    @Test
    public void conditionsAreNumberedInThePattern() throws Exception {
        // Conditions are numbered by order of appearance: HOSTNAME 1, USERNAME 2, SEVERITY 3. "or"
        // and "AND" both come out upper-case, the quotes around "j doe" are dropped, and >= parses
        // without spaces.
        JSONObject result = BasicToAdvancedCriteriaConversionAPI.convert("(HOSTNAME = web1 or USERNAME != \"j doe\") AND SEVERITY>=3");
        assertEquals("(1 OR 2) AND 3", result.getString("PATTERN"));
        JSONArray criteria = result.getJSONArray("CRITERIA");
        assertEquals(3, criteria.length());
        assertEquals("j doe", criteria.getJSONObject(1).getString("VALUE"));
        assertEquals("!=", criteria.getJSONObject(1).getString("OPERATOR"));
        assertEquals(">=", criteria.getJSONObject(2).getString("OPERATOR"));
    }

    @Test
    public void unsupportedAndMalformedQueriesAreRejected() {
        // NOT and bare words without a field and operator give A102. A missing value, an unclosed
        // bracket and an unclosed quote give A101.
        assertCode(ErrorCode.A102, "NOT HOSTNAME = web1");
        assertCode(ErrorCode.A102, "failed logon");
        assertCode(ErrorCode.A101, "HOSTNAME =");
        assertCode(ErrorCode.A101, "(HOSTNAME = web1");
        assertCode(ErrorCode.A101, "USERNAME = \"open");
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so an accepted query fails the
     * test. The query is the failure message.
     */
    private static void assertCode(ErrorCode expected, String query) {
        try {
            BasicToAdvancedCriteriaConversionAPI.convert(query);
            fail("accepted: " + query);
        } catch (CustomAntlrException e) {
            assertEquals(query, expected, e.getErrorCode());
        }
    }
}
