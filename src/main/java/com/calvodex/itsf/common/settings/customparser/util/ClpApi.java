package com.calvodex.itsf.common.settings.customparser.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.customparser.adapter.CLPAdapter;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry points to the user-defined (custom) parser rules: the fields they define, their counts,
 * and the regex rules applied to any log line.
 */
public class ClpApi {

    private static final Logger LOGGER = Logger.getLogger(ClpApi.class.getName());

    /**
     * Enabled regex rules are read again when the loaded set is older than this.
     */
    private static final long PATTERN_RELOAD_MILLIS = 60 * 1000L;

    private static volatile List<CommonPattern> commonPatterns = null;
    private static volatile long patternsLoadedAt = 0L;

    private ClpApi() {
    }

    /**
     * Applies every enabled user-defined regex rule to the line. The named groups of each rule
     * that matches are put into the fields (empty values are skipped) and the rule's ID is
     * returned, in rule order.
     */
    public static List<Integer> applyAllCommonPatterns(String logLine, Hashtable fields) {
        List<Integer> matchedIds = new ArrayList<Integer>();
        if (logLine == null) {
            return matchedIds;
        }
        for (CommonPattern pattern : getCommonPatterns()) {
            NamedMatcher matcher = pattern.pattern.matcher(logLine);
            if (!matcher.find()) {
                continue;
            }
            for (Map.Entry<String, String> group : matcher.namedGroups().entrySet()) {
                if (group.getValue() != null && !group.getValue().isEmpty()) {
                    fields.put(group.getKey(), group.getValue());
                }
            }
            matchedIds.add(pattern.ruleId);
        }
        return matchedIds;
    }

    /**
     * Names of all fields that user-defined rules extract or set, in the field naming of the
     * product; empty when they cannot be read.
     */
    public static List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        try {
            CLPAdapter adapter = ClpUtils.getClpAdapter();
            for (String field : getFieldsAndOpenAttributes(null)) {
                fields.add(adapter.toAdsFieldCaseConvention(field));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Unable to read custom fields", exp); //No I18N
        }
        return fields;
    }

    /**
     * Fields extracted by the user-defined rules of the format, and the fields they set to fixed
     * values, in parser naming. A null format means every format. Empty when the rules cannot be
     * read.
     */
    public static List<String> getFieldsAndOpenAttributes(String formatName) {
        try {
            return getFieldsAndOpenAttributes(formatName, null);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Unable to read custom fields of " + formatName, exp); //No I18N
            return new ArrayList<String>();
        }
    }

    /**
     * As above, for one rule of the format when the rule name is given.
     */
    public static List<String> getFieldsAndOpenAttributes(String formatName, String ruleName) throws DataAccessException {
        DataObject rules = ClpDbUtil.getRulesDataObject(formatName, ruleName, false, "Parser_Attributes", "Parser_Attributes_Transform");
        Set<String> fields = new LinkedHashSet<String>();
        for (Iterator<?> rows = rules.getRows("Parser_Attributes"); rows.hasNext(); ) {
            Object key = ((Row) rows.next()).get("KEY");
            if (key != null) {
                fields.add(key.toString());
            }
        }
        for (Iterator<?> rows = rules.getRows("Parser_Attributes_Transform"); rows.hasNext(); ) {
            Row row = (Row) rows.next();
            if ("open".equalsIgnoreCase((String) row.get("TYPE")) && row.get("KEY") != null) {
                fields.add(row.get("KEY").toString());
            }
        }
        return new ArrayList<String>(fields);
    }

    /**
     * Number of user-defined rules, -1 when they cannot be read.
     */
    public static int getTotalPatternCount() {
        try {
            return countRules(null);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Unable to count custom rules", exp); //No I18N
            return -1;
        }
    }

    public static boolean hasAnyEnabledCustomRule() {
        try {
            return countRules(new Criteria(Column.getColumn("Parser_Rules", "IS_ENABLE"), true, 0)) > 0;
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Unable to read custom rules", exp); //No I18N
            return false;
        }
    }

    /**
     * Usage figures of the custom rules: the number of rules and of enabled rules.
     */
    public static Properties getPropertiesForMETracker() {
        Properties properties = new Properties();
        try {
            properties.setProperty("customRuleCount", String.valueOf(countRules(null)));
            properties.setProperty("enabledCustomRuleCount", String.valueOf(countRules(new Criteria(Column.getColumn("Parser_Rules", "IS_ENABLE"), true, 0))));
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Unable to count custom rules", exp); //No I18N
        }
        return properties;
    }

    private static int countRules(Criteria criteria) throws DataAccessException {
        DataObject rules = ClpDbUtil.getRulesDataObject(null, null, false, criteria, "Parser_RuleType");
        int count = 0;
        for (Iterator<?> rows = rules.getRows("Parser_Rules"); rows.hasNext(); rows.next()) {
            count++;
        }
        return count;
    }

    private static List<CommonPattern> getCommonPatterns() {
        List<CommonPattern> patterns = commonPatterns;
        if (patterns == null || System.currentTimeMillis() - patternsLoadedAt > PATTERN_RELOAD_MILLIS) {
            try {
                patterns = loadCommonPatterns();
            } catch (DataAccessException exp) {
                LOGGER.log(Level.SEVERE, "Unable to read custom rules", exp); //No I18N
                patterns = patterns == null ? Collections.<CommonPattern>emptyList() : patterns;
            }
            commonPatterns = patterns;
            patternsLoadedAt = System.currentTimeMillis();
        }
        return patterns;
    }

    /**
     * Enabled user-defined rules of the regex kind (no TYPE) that have a pattern.
     */
    private static List<CommonPattern> loadCommonPatterns() throws DataAccessException {
        DataObject rules = ClpDbUtil.getRulesDataObject(null, null, false, new Criteria(Column.getColumn("Parser_Rules", "IS_ENABLE"), true, 0), "Parser_RuleType");
        List<CommonPattern> patterns = new ArrayList<CommonPattern>();
        for (Iterator<?> rows = rules.getRows("Parser_Rules"); rows.hasNext(); ) {
            Row rule = (Row) rows.next();
            Row ruleType = rules.getRow("Parser_RuleType", rule);
            if (ruleType == null || ruleType.get("TYPE") != null) {
                continue;
            }
            String regex = (String) ruleType.get("RAW_PATTERN");
            if (regex == null || regex.isEmpty()) {
                continue;
            }
            try {
                patterns.add(new CommonPattern(((Number) rule.get("RULE_ID")).intValue(), NamedPattern.compile(regex)));
            } catch (RuntimeException exp) {
                LOGGER.log(Level.WARNING, "Invalid pattern of custom rule {0} : {1}", new Object[]{rule.get("RULE_NAME"), exp.getMessage()}); //No I18N
            }
        }
        return patterns;
    }

    private static final class CommonPattern {
        private final int ruleId;
        private final NamedPattern pattern;

        private CommonPattern(int ruleId, NamedPattern pattern) {
            this.ruleId = ruleId;
            this.pattern = pattern;
        }
    }
}
