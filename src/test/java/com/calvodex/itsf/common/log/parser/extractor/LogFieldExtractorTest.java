/*
 * Stores a throwaway format and locale in the Parser_* tables and adds two regex rules for them.
 * It then runs LogFieldExtractor on one line and checks that both captured fields are filled. All
 * SQL goes through RelationalAPI with bound parameters, and each insert finds earlier rows by name
 * through INSERT ... SELECT, so the inserts must run in the order shown. removeRules also runs
 * before setup to clear rows left by an earlier run.
 */
package com.calvodex.itsf.common.log.parser.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.db.api.RelationalAPI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fields of a log line extracted with the rules of a format in the Parser_* tables, which the
 * extractor reads through the product's ParserAdapter. Runs against the PostgreSQL database of
 * ${server.home}/conf/database_params.conf.
 */
public class LogFieldExtractorTest {

    private static final String FORMAT = "ExtractorTestFormat";
    private static final String LOCALE = "xx_EXTRACT";

    @BeforeClass
    public static void addRules() throws Exception {
        // The database settings are read under server.home, so a default is set before the first
        // RelationalAPI call.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // Clears any format or locale rows with these names left over from a run that did not
        // reach its teardown.
        removeRules();
        RelationalAPI api = RelationalAPI.getInstance();
        api.executeUpdate("INSERT INTO Parser_Locale (LOCALE) VALUES (?)", Arrays.<Object>asList(LOCALE));
        api.executeUpdate("INSERT INTO Parser_LogFormats (FORMAT_NAME) VALUES (?)", Arrays.<Object>asList(FORMAT));
        // The mapping row is built by finding the format and the locale by name, so both must
        // already be stored.
        api.executeUpdate("INSERT INTO Parser_Locale2FormatMapping (FORMAT_ID, LOCALE_ID) SELECT f.FORMAT_ID, l.LOCALE_ID FROM Parser_LogFormats f, Parser_Locale l WHERE f.FORMAT_NAME = ? AND l.LOCALE = ?",
                Arrays.<Object>asList(FORMAT, LOCALE));
        // The user rule is category 1 and not user-defined; the ip rule is category 3 and
        // user-defined. Together they cover both kinds named in the test.
        addRule("user", 1, false, "user=(\\w+)", "USER");
        addRule("ip", 3, true, "ip=(\\S+)", "IP");
    }

    private static void addRule(String name, int category, boolean userDefined, String pattern, String field) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        // The rule is tied to this format's mapping row. Its name is prefixed with FORMAT so the
        // two SELECTs below find only this test's rule.
        api.executeUpdate("INSERT INTO Parser_Rules (LOCALEMAP_ID, RULE_NAME, RULE_CATEGORY, PRIORITY, USER_DEFINED) SELECT m.LOCALEMAP_ID, ?, ?, 1, ? FROM Parser_Locale2FormatMapping m JOIN Parser_LogFormats f ON f.FORMAT_ID = m.FORMAT_ID WHERE f.FORMAT_NAME = ?",
                Arrays.<Object>asList(FORMAT + name, category, userDefined, FORMAT));
        api.executeUpdate("INSERT INTO Parser_RuleType (RULE_ID, TYPE, RAW_PATTERN) SELECT RULE_ID, 'REGEX', ? FROM Parser_Rules WHERE RULE_NAME = ?",
                Arrays.<Object>asList(pattern, FORMAT + name));
        // Group 1 of the pattern is stored under KEY. For example, "user=(\w+)" on "login
        // user=bob" captures "bob" into USER.
        api.executeUpdate("INSERT INTO Parser_Attributes (RULE_ID, GROUP_NUMBER, KEY) SELECT RULE_ID, 1, ? FROM Parser_Rules WHERE RULE_NAME = ?",
                Arrays.<Object>asList(field, FORMAT + name));
    }

    @AfterClass
    public static void removeRules() throws Exception {
        RelationalAPI.getInstance().executeUpdate("DELETE FROM Parser_LogFormats WHERE FORMAT_NAME = ?", Arrays.<Object>asList(FORMAT));
        RelationalAPI.getInstance().executeUpdate("DELETE FROM Parser_Locale WHERE LOCALE = ?", Arrays.<Object>asList(LOCALE));
    }

    @Test
    public void predefinedAndUserDefinedRulesFillTheFields() throws Exception {
        // The extractor is built from the format name alone; the second argument is null.
        LogFieldExtractor extractor = new LogFieldExtractor(FORMAT, null);
        Map<String, Object> fields = new HashMap<String, Object>();
        extractor.extractFields(fields, "login user=bob ip=10.0.0.7");

        assertEquals("bob", fields.get("USER"));
        assertEquals("10.0.0.7", fields.get("IP"));
        // LOCALTIME must never be present without TIME.
        assertFalse(fields.containsKey("LOCALTIME") && !fields.containsKey("TIME"));
    }
}
