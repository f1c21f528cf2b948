/*
 * Checks that FieldCriteriaMatcher evaluates a tree of field criteria against a log held as a map
 * from field name to value, and that a translation map makes it read a criterion's field under
 * alias names. Before any test runs, the three condition classes are registered in
 * NoSqlIndexCriteria with their operation codes. After the tests, rows named with the test- prefix
 * are removed again.
 */
package com.calvodex.ela.server.correlation.core.matcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ela.server.correlation.core.condition.Contains;
import com.calvodex.ela.server.correlation.core.condition.EndsWith;
import com.calvodex.ela.server.correlation.core.condition.StartsWith;
import com.calvodex.ela.server.correlation.core.constants.CriteriaConstants;
import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A correlation rule's field criteria matched against logs, with the conditions the engine loads
 * from NoSqlIndexCriteria (runs against the PostgreSQL database of
 * ${server.home}/conf/database_params.conf).
 */
public class FieldCriteriaMatcherTest {

    /**
     * CLASSES and OPERATIONS are parallel arrays: entry i of each forms one NoSqlIndexCriteria
     * row, pairing Contains with CONTAINS, StartsWith with STARTSWITH and EndsWith with ENDSWITH,
     * so both must keep the same length and order.
     */
    private static final String[] CLASSES = {Contains.class.getName(), StartsWith.class.getName(), EndsWith.class.getName()};
    private static final int[] OPERATIONS = {CriteriaConstants.CONTAINS, CriteriaConstants.STARTSWITH, CriteriaConstants.ENDSWITH};

    @BeforeClass
    public static void registerConditions() throws Exception {
        // server.home gets a default only when the JVM was started without one, so a home passed
        // on the command line is kept.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // Looks for rows whose EXECUTABLE_CLASS is any of the three classes; if even one is found
        // nothing is inserted, so repeated runs against the same database add no duplicates.
        DataObject existing = DataAccess.get("NoSqlIndexCriteria", new Criteria(Column.getColumn("NoSqlIndexCriteria", "EXECUTABLE_CLASS"), CLASSES, QueryConstants.IN));
        if (existing.isEmpty()) {
            DataObject rows = new WritableDataObject();
            for (int i = 0; i < CLASSES.length; i++) {
                Row row = new Row("NoSqlIndexCriteria");
                row.set("OPERATION", OPERATIONS[i]);
                row.set("EXECUTABLE_CLASS", CLASSES[i]);
                // The test- prefix followed by the operation code names each inserted row;
                // removeConditions finds the rows again by that prefix.
                row.set("CRITERIA_NAME", "test-" + OPERATIONS[i]);
                rows.addRow(row);
            }
            DataAccess.add(rows);
        }
    }

    @AfterClass
    public static void removeConditions() throws Exception {
        // Deletes by CRITERIA_NAME rather than by class, so rows that were in the table under
        // other names before the tests started stay in place.
        DataAccess.delete("NoSqlIndexCriteria", new Criteria(Column.getColumn("NoSqlIndexCriteria", "CRITERIA_NAME"), "test-*", QueryConstants.LIKE));
    }

    /**
     * A null host leaves HOSTNAME out of the map entirely instead of mapping it to null; the last
     * case of the first test relies on this to get a log with no host field.
     */
    private static Map<String, Object> log(String user, String host) {
        Map<String, Object> log = new HashMap<>();
        log.put("USERNAME", user);
        if (host != null) {
            log.put("HOSTNAME", host);
        }
        return log;
    }

    @Test
    public void andBindsBothSidesAndOrEitherIgnoringCase() {
        // The rule is USERNAME contains adm, and, as its second side, HOSTNAME starts with web or
        // ends with .LAN; the or is built inside the argument of and, so it sits under the and as
        // one side.
        FieldCriteria rule = new FieldCriteria("USERNAME", "adm", CriteriaConstants.CONTAINS)
                .and(new FieldCriteria("HOSTNAME", "web", CriteriaConstants.STARTSWITH)
                        .or(new FieldCriteria("HOSTNAME", ".LAN", CriteriaConstants.ENDSWITH)));
        FieldCriteriaMatcher matcher = FieldCriteriaMatcher.get();

        // SysAdmin holds Adm and WEB-01 starts with WEB, so both sides match only if case is
        // ignored.
        assertTrue(matcher.match(rule, log("SysAdmin", "WEB-01"), null));
        // db.lan fails the starts-with branch but ends with .lan, so the or side holds through its
        // second branch.
        assertTrue(matcher.match(rule, log("administrator", "db.lan"), null));
        // web-02 satisfies the host side, but guest lacks adm, so the and fails on its first side.
        assertFalse(matcher.match(rule, log("guest", "web-02"), null));
        // admin satisfies the first side, but with no HOSTNAME key neither host criterion can
        // hold.
        assertFalse(matcher.match(rule, log("admin", null), null));
    }

    @Test
    public void translatedFieldsAreReadUnderTheirAliases() {
        // USERNAME is mapped to two alias fields in this order; the log below fills only the
        // second one.
        Map<String, List<String>> translation = Collections.singletonMap("USERNAME", Arrays.asList("TARGET_USER", "SUBJECT_USER"));
        Map<String, Object> log = new HashMap<>();
        log.put("SUBJECT_USER", "root");
        FieldCriteria rule = new FieldCriteria("USERNAME", "ro", CriteriaConstants.STARTSWITH);

        // root under SUBJECT_USER is expected to satisfy the USERNAME criterion through the alias,
        // even though the log has no USERNAME key.
        assertTrue(FieldCriteriaMatcher.get().match(rule, log, translation));
        // When a translation is in force, a value stored under USERNAME itself is expected not to
        // be read, so the same rule gives false.
        assertFalse(FieldCriteriaMatcher.get().match(rule, log("root", null), translation));
    }
}
