/*
 * Evaluates a tree of FieldCriteria against one log map. get builds a handler table once: each
 * NoSqlIndexCriteria row maps its OPERATION number to a MatchType instance created from
 * EXECUTABLE_CLASS through WhitelistedReflectionHandler. match recurses through connector nodes.
 * At each leaf it takes the log value, through field-name translation when one is given, and
 * passes it with the criterion's value to the handler registered for the criterion's comparator.
 */
package com.calvodex.ela.server.correlation.core.matcher;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FieldCriteriaMatcher {

    private static FieldCriteriaMatcher instence = null;
    /**
     * Keyed by the OPERATION column. It is filled once inside get and read afterwards without the
     * lock.
     */
    private static HashMap<Integer, MatchType> operation_method_map = null;
    private static final Lock SYNC = new ReentrantLock();

    /**
     * Creates the matcher and its table under SYNC on the first call. If the query throws
     * DataAccessException, instence stays null, get returns null, and the next call tries again
     * with a fresh map.
     */
    public static FieldCriteriaMatcher get() {
        if (instence == null) {
            SYNC.lock();
            try {
                if (instence == null) {
                    try {
                        operation_method_map = new HashMap<>();
                        SelectQuery query = new SelectQueryImpl(Table.getTable("NoSqlIndexCriteria"));
                        query.addSelectColumn(Column.getColumn(null, "*"));
                        DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
                        Iterator<?> itr = dobj.getRows("NoSqlIndexCriteria");
                        WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            try {
                                String className = String.valueOf(row.get("EXECUTABLE_CLASS"));
                                // A null EXECUTABLE_CLASS becomes the text "null" through
                                // String.valueOf, so rows without a class are skipped. A row that
                                // fails to parse or load is printed and skipped alone.
                                if (!className.equals("null")) {
                                    // When two rows share an OPERATION value, the later row's
                                    // handler replaces the earlier one.
                                    operation_method_map.put(Integer.parseInt(row.get("OPERATION").toString()),
                                            (MatchType) dynamicClass
                                                    .forName(className, "", "com.calvodex.ela.server.correlation.core.matcher.MatchType")
                                                    .newInstance());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        instence = new FieldCriteriaMatcher();
                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                SYNC.unlock();
            }
        }
        return instence;
    }

    public boolean match(FieldCriteria criteria, Map<?, ?> log, Map<String, List<String>> filedTranslation) {
        if (criteria.isConnector()) {
            FieldCriteria left = criteria.getLeftCriteria();
            FieldCriteria right = criteria.getRightCriteria();
            // A connector value of 0 requires both sides (short-circuit AND); every other value
            // needs either side. Recursion ends at the first leaf node.
            if (criteria.getConnector() == 0) {
                return this.match(left, log, filedTranslation) && this.match(right, log, filedTranslation);
            }
            return this.match(left, log, filedTranslation) || this.match(right, log, filedTranslation);
        }
        return this.matchCriterion(criteria.getCriterion(), log, filedTranslation);
    }

    private boolean matchCriterion(FieldCriteria.FieldCriterion criterian,
            Map<?, ?> log,
            Map<String, List<String>> filedTranslation) {

        String fieldName = criterian.getField();
        Object fieldValue = criterian.getFieldvalue();

        Object fieldOrgValue;

        // Comparator 7 is checked against the whole log rather than a single field
        if (criterian.getComparator() == 7) {
            fieldOrgValue = log;
        } else {
            fieldOrgValue = this.getFieldValueTobeVerified(fieldName, log, filedTranslation);
        }
        // A criterion with no value never reaches a handler. Comparator 0 matches when the log
        // value is absent, and every other comparator matches when it is present.
        if (fieldValue == null) {
            if (criterian.getComparator() == 0) {
                return fieldOrgValue == null;
            } else {
                return fieldOrgValue != null;
            }
        }
        // An absent log value fails every comparator without calling a handler.
        if (fieldOrgValue == null) {
            return false;
        }
        return this.matchbytype(criterian, fieldValue, fieldOrgValue);
    }

    private Object getFieldValueTobeVerified(String crifieldName, Map<?, ?> log, Map<String, List<String>> filedTranslation) {
        Object fieldlogValue;
        // With a translation list, the first listed field present in the log wins. If none is
        // present the result is null, and the original field name is not tried. Example: "user" →
        // ["UserName", "Account"] with only Account in the log gives Account's value.
        List<String> availableConvFields = filedTranslation != null ? filedTranslation.get(crifieldName) : null;
        if (availableConvFields != null) {
            for (String avField : availableConvFields) {
                Object filedsConvValue = log.get(avField);
                if (filedsConvValue != null) {
                    fieldlogValue = filedsConvValue;
                    return fieldlogValue;
                }
            }
        } else {
            return log.get(crifieldName);
        }
        fieldlogValue = null;
        return fieldlogValue;
    }

    private boolean matchbytype(FieldCriteria.FieldCriterion criterion, Object fieldValue, Object fieldOrgValue) {
        try {
            // A comparator with no registered handler yields null, and the NullPointerException is
            // caught here. Like any handler failure, it leaves match as IllegalArgumentException.
            return operation_method_map.get(criterion.getComparator()).check(criterion, fieldValue, fieldOrgValue);

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Invalid FieldCriterion");
        }
    }

}
