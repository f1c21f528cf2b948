/*
 * Criteria in search syntax are turned into Lucene syntax, and a JSONCriteriaHandler is built from
 * that string or from a JSON criteria object. isCriteriaMatched is then checked against records
 * given as field maps. The cases cover combined clauses, case-insensitive matching, severity read
 * by HOSTTYPE, and a profile matched by a class named in the static alertProfileToClassMapping.
 */
package com.zoho.za.ela.logsearch.criteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Alert and filter criteria: search syntax to Lucene syntax to JSON criteria, and the matching of
 * records against them.
 */
public class JSONCriteriaHandlerTest {

    /**
     * Takes alternating field names and values; an odd argument count throws
     * ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
     */
    private static Map<String, Object> log(Object... keyValues) {
        Map<String, Object> log = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            log.put((String) keyValues[i], keyValues[i + 1]);
        }
        return log;
    }

    @Test
    public void searchCriteriaMatchRecords() throws Exception {
        String lucene = ConvertToLuceneSyntax.getInstance().convert("USERNAME = bob AND HOSTNAME starts with web AND EVENTID != 4625");
        // starts with becomes a trailing wildcard and != becomes NOT.
        assertEquals("USERNAME:bob AND HOSTNAME:web* AND NOT EVENTID:4625", lucene);
        JSONCriteriaHandler handler = new JSONCriteriaHandler(lucene);

        // Bob is expected to match bob, so case is ignored; each of the next three records breaks
        // exactly one clause.
        assertTrue(handler.isCriteriaMatched(log("USERNAME", "Bob", "HOSTNAME", "web01", "EVENTID", "4624")));
        assertFalse(handler.isCriteriaMatched(log("USERNAME", "alice", "HOSTNAME", "web01", "EVENTID", "4624")));
        assertFalse(handler.isCriteriaMatched(log("USERNAME", "bob", "HOSTNAME", "db01", "EVENTID", "4624")));
        assertFalse(handler.isCriteriaMatched(log("USERNAME", "bob", "HOSTNAME", "web01", "EVENTID", "4625")));

        JSONCriteriaHandler either = new JSONCriteriaHandler(ConvertToLuceneSyntax.getInstance().convert("MESSAGE contains \"logon failed\" OR SOURCE ends with .exe"));
        assertTrue(either.isCriteriaMatched(log("MESSAGE", "An account Logon Failed today")));
        assertTrue(either.isCriteriaMatched(log("SOURCE", "C:\\cmd.exe")));
        // Fails both sides: the message lacks the phrase and cmd.bat does not end with .exe, while
        // each record above matches through one field alone.
        assertFalse(either.isCriteriaMatched(log("MESSAGE", "logon succeeded", "SOURCE", "cmd.bat")));
    }

    @Test
    public void severityIsReadByTheTableOfTheLogType() {
        JSONObject severity = new JSONObject().put("isArr", true).put("crit", new JSONArray()
                .put(new JSONObject().put("key", "SEVERITY").put("condi", 1).put("type", 102).put("value", "Error,Warning")));
        JSONCriteriaHandler handler = new JSONCriteriaHandler(severity);
        // The same SEVERITY string is read differently per HOSTTYPE: 0 matches for windows but not
        // for linux.
        assertTrue(handler.isCriteriaMatched(log("HOSTTYPE", "windows", "SEVERITY", "0")));
        assertTrue(handler.isCriteriaMatched(log("HOSTTYPE", "windows", "SEVERITY", "Warning")));
        assertFalse(handler.isCriteriaMatched(log("HOSTTYPE", "windows", "SEVERITY", "2")));
        assertTrue(handler.isCriteriaMatched(log("HOSTTYPE", "linux", "SEVERITY", "3")));
        assertFalse(handler.isCriteriaMatched(log("HOSTTYPE", "linux", "SEVERITY", "0")));
    }

    /**
     * Public, static and with the default constructor, so it can be created from its class name;
     * it matches only records whose USERNAME is admin.
     */
    public static class OnlyAdmins {
        public boolean checkAlertCriteria(Map log) {
            return "admin".equals(log.get("USERNAME"));
        }
    }

    @Test
    public void profileWithItsOwnClassIsMatchedByIt() {
        // Removed in finally so profile 77 does not stay in the static mapping for other tests.
        JSONCriteriaHandler.alertProfileToClassMapping.put(77L, OnlyAdmins.class.getName());
        try {
            JSONCriteriaHandler handler = new JSONCriteriaHandler(new JSONObject().put("isArr", true).put("crit", new JSONArray()), 77L);
            assertTrue(handler.isCriteriaMatched(log("USERNAME", "admin")));
            assertFalse(handler.isCriteriaMatched(log("USERNAME", "guest")));
            // Once the profile class is dropped, even an admin record is expected not to match the
            // empty criteria list.
            handler.deleteProfileClass();
            assertFalse(handler.isCriteriaMatched(log("USERNAME", "admin")));
        } finally {
            JSONCriteriaHandler.alertProfileToClassMapping.remove(77L);
        }
    }
}
