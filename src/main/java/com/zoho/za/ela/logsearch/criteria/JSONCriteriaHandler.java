/*
 * Decides whether a log record, given as a map of field names to values, satisfies a set of
 * criteria. When the profile id has a mapped class, isCriteriaMatched invokes that class's
 * checkAlertCriteria by reflection. Otherwise matches walks the JSON tree recursively. Each leaf
 * is sent to a severity, list, number or string comparison according to its key and type. The
 * Lucene constructor builds the same JSON tree from a parsed query through toCriteria, so both
 * kinds of input are matched by the same code. Any exception raised while matching turns into a
 * non-match.
 */
package com.zoho.za.ela.logsearch.criteria;

import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches log records against the criteria of an alert profile or filter. The criteria are JSON:
 * {"isArr":true,"crit":[...]} joins its entries, each by its "logic" (111 and, else or) with those
 * before it; a leaf {"key","condi","type","value"[,"value1","value2"]} compares a field of the
 * record. A profile mapped to a class (alertProfileToClassMapping) is matched by that class's
 * checkAlertCriteria(Map) instead.
 */
public class JSONCriteriaHandler {

    private static final Logger LOGGER = Logger.getLogger(JSONCriteriaHandler.class.getName());

    /** Profile id to the class that matches its records. */
    public static Map<Long, String> alertProfileToClassMapping = new ConcurrentHashMap<>();

    /** Address of the integrated directory-management product, under ADMP_URL. */
    public static Map<String, Object> admpURL = new ConcurrentHashMap<>();

    /** Severity names by code, lower case, as criteria values name them. */
    public static final List WIN_SEVERITY = lowerCase(WindowsSeverityConverter.SEVERITY_LIST);
    public static final List SYS_SEVERITY = lowerCase(SyslogSeverityConverter.SEVERITY_LIST);

    /**
     * An entry's "logic" is AND only when it equals 111. Every other value means OR, and
     * toCriteria writes 112 for OR.
     */
    private static final int AND = 111;
    /**
     * Leaf "type" codes: numeric comparison, string comparison (the default when "type" is
     * absent), and membership in a comma-separated list.
     */
    private static final int TYPE_NUMBER = 101;
    private static final int TYPE_STRING = 102;
    private static final int TYPE_LIST = 103;

    /**
     * Leaf "condi" codes. The negated forms are separate codes rather than a flag.
     */
    private static final int EQUALS = 1;
    private static final int NOT_EQUALS = 2;
    private static final int STARTS_WITH = 3;
    private static final int CONTAINS = 4;
    private static final int BETWEEN = 5;
    private static final int NOT_STARTS = 8;
    private static final int NOT_CONTAINS = 9;
    private static final int NOT_BETWEEN = 10;
    private static final int LESS_THAN = 11;
    private static final int GREATER_THAN = 12;
    private static final int MATCHES = 13;
    private static final int NOT_MATCHES = 14;
    private static final int ENDS_WITH = 15;
    private static final int NOT_ENDS = 16;

    private JSONObject criteria;
    /**
     * Both stay null unless the profile's mapped class could be loaded and has a
     * checkAlertCriteria(Map) method; when set, they take precedence over the JSON criteria.
     */
    private Object profileClass = null;
    private Method profileMethod = null;

    public JSONCriteriaHandler(JSONObject criteria) {
        this.criteria = criteria;
    }

    public JSONCriteriaHandler(JSONObject criteria, long notifId) {
        this.criteria = criteria;
        String className = alertProfileToClassMapping.get(notifId);
        if (className != null) {
            try {
                // When loading or instantiating the class or finding the method fails, the error
                // is logged and both fields stay null, so the JSON criteria are used instead.
                profileClass = Class.forName(className).newInstance();
                profileMethod = profileClass.getClass().getMethod("checkAlertCriteria", Map.class);
            } catch (ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, "Class " + className + " of profile " + notifId + " not usable", e);
            }
        }
    }

    /**
     * Criteria in Lucene query syntax, e.g. USERNAME:bob AND -HOSTNAME:web*.
     */
    public JSONCriteriaHandler(String luceneCriteria) throws ParseException {
        // Terms without a field are searched in MESSAGE. KeywordAnalyzer keeps each term whole and
        // does not lower-case it.
        QueryParser parser = new QueryParser("MESSAGE", new KeywordAnalyzer());
        // Needed so that *x and *x* parse as wildcard queries, which toCriteria turns into ends
        // with and contains.
        parser.setAllowLeadingWildcard(true);
        this.criteria = toCriteria(parser.parse(luceneCriteria), false);
    }

    public String getJSONString() {
        return criteria.toString();
    }

    public synchronized void updateCriteria(JSONObject criteria) {
        this.criteria = criteria;
    }

    /**
     * Lets go of the profile's matching class; the handler matches no record afterwards.
     */
    public synchronized void deleteProfileClass() {
        profileClass = null;
        profileMethod = null;
        // The "none" flag makes isCriteriaMatched return false before the empty list, which would
        // otherwise match every record, is looked at.
        criteria = new JSONObject().put("isArr", true).put("crit", new JSONArray()).put("none", true);
    }

    public boolean isCriteriaMatched(Map log) {
        try {
            if (profileMethod != null) {
                return (Boolean) profileMethod.invoke(profileClass, log);
            }
            // The criteria are read once into a local variable, so a replacement made through
            // updateCriteria during the match does not mix the old and new trees.
            JSONObject current = criteria;
            if (current.optBoolean("none")) {
                return false;
            }
            return matches(current, log);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Criteria not matched: {0}", e.toString());
            return false;
        }
    }

    private static boolean matches(JSONObject criteria, Map log) {
        // Entries are combined strictly left to right without precedence, and the first entry's
        // logic is ignored. Example: A, OR B, AND C gives (A || B) && C. The short-circuit
        // operators skip any later entry that cannot change the result.
        if (criteria.optBoolean("isArr")) {
            JSONArray entries = criteria.getJSONArray("crit");
            if (entries.length() == 0) {
                // An empty list matches every record.
                return true;
            }
            boolean result = matches(entries.getJSONObject(0), log);
            for (int i = 1; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                result = entry.optInt("logic", AND) == AND ? result && matches(entry, log) : result || matches(entry, log);
            }
            return result;
        }
        String key = criteria.getString("key");
        int condition = criteria.getInt("condi");
        Object raw = log.get(key);
        // A missing field becomes the string "null" and is compared as such. The record's value is
        // lower-cased here, and matchString lower-cases the wanted value, so string comparisons
        // ignore case.
        String value = String.valueOf(raw).toLowerCase(Locale.ENGLISH);
        // A key of any case spelling "severity" goes to matchSeverity, whatever the leaf's type
        // is.
        if ("severity".equalsIgnoreCase(key)) {
            return matchSeverity(condition, value, criteria.optString("value", ""), log);
        }
        switch (criteria.optInt("type", TYPE_STRING)) {
            case TYPE_LIST:
                boolean any = false;
                // Membership ignores case and surrounding spaces. NOT_EQUALS inverts it, and every
                // other condition means "is one of".
                for (String option : criteria.optString("value", "").split(",")) {
                    any |= value.equalsIgnoreCase(option.trim());
                }
                return condition == NOT_EQUALS ? !any : any;
            case TYPE_NUMBER:
                // The record's raw value is passed rather than the lower-cased string, so a
                // missing field reaches the null check in matchNumber.
                return matchNumber(condition, raw, criteria);
            default:
                return matchString(condition, value, criteria.optString("value", "").toLowerCase(Locale.ENGLISH));
        }
    }

    private static boolean matchString(int condition, String value, String wanted) {
        switch (condition) {
            case EQUALS:
                return value.equals(wanted);
            case NOT_EQUALS:
                return !value.equals(wanted);
            case STARTS_WITH:
                return value.startsWith(wanted);
            case NOT_STARTS:
                return !value.startsWith(wanted);
            case CONTAINS:
                return value.contains(wanted);
            case NOT_CONTAINS:
                return !value.contains(wanted);
            case ENDS_WITH:
                return value.endsWith(wanted);
            case NOT_ENDS:
                return !value.endsWith(wanted);
            case MATCHES:
                // The pattern is compiled on every call and is case-insensitive. find succeeds on
                // a match anywhere in the value, not only on the whole value.
                return Pattern.compile(wanted, Pattern.CASE_INSENSITIVE).matcher(value).find();
            case NOT_MATCHES:
                return !Pattern.compile(wanted, Pattern.CASE_INSENSITIVE).matcher(value).find();
            case LESS_THAN:
            case GREATER_THAN:
                // Less than and greater than on a string leaf are compared as longs. A value that
                // is not a number, including "null" for a missing field, throws, and
                // isCriteriaMatched then returns false.
                return matchNumber(condition, value, new JSONObject().put("value", wanted));
            default:
                return false;
        }
    }

    private static boolean matchNumber(int condition, Object raw, JSONObject criteria) {
        if (raw == null) {
            return false;
        }
        // Surrounding whitespace is trimmed from both sides before parsing, for example " 42 "
        // parses as 42. Any other text that is not a number throws a NumberFormatException.
        long value = Long.parseLong(raw.toString().trim());
        switch (condition) {
            case EQUALS:
                return value == Long.parseLong(criteria.getString("value").trim());
            case NOT_EQUALS:
                return value != Long.parseLong(criteria.getString("value").trim());
            case LESS_THAN:
                return value < Long.parseLong(criteria.getString("value").trim());
            case GREATER_THAN:
                return value > Long.parseLong(criteria.getString("value").trim());
            case BETWEEN:
                // BETWEEN includes both bounds: with value1 10 and value2 20, both 10 and 20
                // match. NOT_BETWEEN is its exact complement.
                return value >= Long.parseLong(criteria.getString("value1").trim()) && value <= Long.parseLong(criteria.getString("value2").trim());
            case NOT_BETWEEN:
                return value < Long.parseLong(criteria.getString("value1").trim()) || value > Long.parseLong(criteria.getString("value2").trim());
            default:
                return false;
        }
    }

    /**
     * Severities are named in the criteria; the record holds the name or the code of the Windows
     * or syslog table, by its HOSTTYPE. "any" matches every record that has a severity.
     */
    private static boolean matchSeverity(int condition, String value, String wanted, Map log) {
        // Only a HOSTTYPE of "windows", in any case, selects the Windows table. Every other host
        // type, including a missing one, uses the syslog table.
        List severities = "windows".equalsIgnoreCase(String.valueOf(log.get("HOSTTYPE"))) ? WIN_SEVERITY : SYS_SEVERITY;
        boolean any = false;
        for (String option : wanted.split(",")) {
            String name = option.trim().toLowerCase(Locale.ENGLISH);
            if ("any".equals(name)) {
                // "any" ends the loop at once. It matches whenever the record has a severity (the
                // "null" string stands for a missing field), except under NOT_EQUALS, where it
                // never matches.
                return condition != NOT_EQUALS && !"null".equals(value);
            }
            // The record may hold either the name or the numeric code, and the code is the name's
            // position in the table. An unknown name gives the position -1 and is compared as
            // "-1".
            any |= value.equals(name) || value.equals(String.valueOf(severities.indexOf(name)));
        }
        return condition == NOT_EQUALS ? !any : any;
    }

    /**
     * The JSON criteria of a parsed Lucene query.
     */
    private static JSONObject toCriteria(Query query, boolean negated) {
        if (query instanceof BoostQuery) {
            // Boosts play no part in matching and are dropped.
            return toCriteria(((BoostQuery) query).getQuery(), negated);
        }
        if (query instanceof BooleanQuery) {
            JSONArray entries = new JSONArray();
            for (BooleanClause clause : ((BooleanQuery) query).clauses()) {
                // A MUST_NOT clause passes negated=true, so its leaf gets the opposite condition.
                JSONObject entry = toCriteria(clause.getQuery(), clause.getOccur() == BooleanClause.Occur.MUST_NOT);
                // SHOULD clauses are joined by OR, and MUST and MUST_NOT clauses by AND. Example:
                // USERNAME:bob AND -HOSTNAME:web* gives two AND entries, the second with
                // NOT_STARTS.
                entry.put("logic", clause.getOccur() == BooleanClause.Occur.SHOULD ? AND + 1 : AND);
                entries.put(entry);
            }
            return new JSONObject().put("isArr", true).put("crit", entries);
        }
        JSONObject leaf = new JSONObject().put("type", TYPE_STRING);
        if (query instanceof TermQuery) {
            leaf.put("key", ((TermQuery) query).getTerm().field()).put("value", ((TermQuery) query).getTerm().text())
                    .put("condi", negated ? NOT_EQUALS : EQUALS);
        } else if (query instanceof PhraseQuery && ((PhraseQuery) query).getTerms().length > 0) {
            StringBuilder phrase = new StringBuilder();
            for (org.apache.lucene.index.Term term : ((PhraseQuery) query).getTerms()) {
                // The phrase's terms are joined by single spaces into one equality value, and term
                // positions are not kept.
                phrase.append(phrase.length() == 0 ? "" : " ").append(term.text());
            }
            leaf.put("key", ((PhraseQuery) query).getTerms()[0].field()).put("value", phrase.toString())
                    .put("condi", negated ? NOT_EQUALS : EQUALS);
        } else if (query instanceof PrefixQuery) {
            leaf.put("key", ((PrefixQuery) query).getPrefix().field()).put("value", ((PrefixQuery) query).getPrefix().text())
                    .put("condi", negated ? NOT_STARTS : STARTS_WITH);
        } else if (query instanceof WildcardQuery) {
            String field = ((WildcardQuery) query).getTerm().field();
            String text = ((WildcardQuery) query).getTerm().text();
            boolean leading = text.startsWith("*");
            // The length check keeps a bare "*" from counting as both leading and trailing. It
            // then becomes ends with "", which every value satisfies.
            boolean trailing = text.endsWith("*") && text.length() > 1;
            String core = text.substring(leading ? 1 : 0, trailing ? text.length() - 1 : text.length());
            // Example: *err* gives CONTAINS "err" and *err gives ENDS_WITH "err". e?r has no star
            // at either end and becomes MATCHES with the pattern e.r.
            int condition = leading && trailing ? CONTAINS : leading ? ENDS_WITH : trailing ? STARTS_WITH : MATCHES;
            if (condition == MATCHES) {
                // MATCHES takes the whole term, turning ? into . and * into .*. Other characters
                // stay as they are and keep their regular-expression meaning.
                core = text.replace("?", ".").replace("*", ".*");
            } else {
                // Removes Lucene's backslash escapes, so web\ 01 becomes "web 01".
                core = core.replaceAll("\\\\(.)", "$1");
            }
            leaf.put("key", field).put("value", core).put("condi", negated ? negate(condition) : condition);
        } else if (query instanceof TermRangeQuery) {
            TermRangeQuery range = (TermRangeQuery) query;
            // A missing lower or upper bound becomes Long.MIN_VALUE or Long.MAX_VALUE, so an
            // open-ended range such as [400 TO *] still gives two numbers.
            leaf.put("key", range.getField()).put("type", TYPE_NUMBER).put("condi", negated ? NOT_BETWEEN : BETWEEN)
                    .put("value1", range.getLowerTerm() == null ? String.valueOf(Long.MIN_VALUE) : range.getLowerTerm().utf8ToString())
                    .put("value2", range.getUpperTerm() == null ? String.valueOf(Long.MAX_VALUE) : range.getUpperTerm().utf8ToString());
        } else {
            // Query kinds not handled above, for example fuzzy or regular-expression queries, make
            // the Lucene constructor throw.
            throw new IllegalArgumentException("Criteria not supported: " + query);
        }
        return leaf;
    }

    private static int negate(int condition) {
        // Only the four conditions the wildcard branch can produce have opposites here, and that
        // branch is the only caller.
        Map<Integer, Integer> opposite = new HashMap<>();
        opposite.put(CONTAINS, NOT_CONTAINS);
        opposite.put(STARTS_WITH, NOT_STARTS);
        opposite.put(ENDS_WITH, NOT_ENDS);
        opposite.put(MATCHES, NOT_MATCHES);
        return opposite.get(condition);
    }

    private static List<String> lowerCase(List<String> names) {
        List<String> lower = new ArrayList<>();
        for (String name : names) {
            lower.add(name.toLowerCase(Locale.ENGLISH));
        }
        // The lists are shared statics, so they are made read-only; a list position is a severity
        // code.
        return Collections.unmodifiableList(lower);
    }
}
