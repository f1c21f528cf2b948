/*
 * Static helpers behind the custom log parser settings: building named-group regexes from sample
 * logs, detecting key-value logs, translating filter conditions, and reading log formats,
 * collectors and hosts through persistence. Regex building runs createPattern, then either
 * getPatternForKvLog for "kvAuto" input or generatePattern, which hands generated candidates to
 * retrieveDataFromJsonResult and verifyResults to pick the first candidate that extracts the
 * expected values. checkForKvPairLog returns a keyValuePairDetail object with the same keys that
 * getPatternForKvLog reads. The two private static tables are filled only in the static
 * initializer and are read-only afterwards. syncLogCollector pushes a format change to each
 * collector chosen by getClpUpdateLogCollectors.
 */
package com.calvodex.itsf.common.settings.customparser.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogType;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.LCUpdateAdapter;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.customparser.adapter.CLPAdapter;
import com.calvodex.itsf.common.settings.customparser.generator.MultiFieldRegexGenerator;
import com.calvodex.itsf.common.settings.customparser.matcher.TimeLimitRegexCharSequence;
import com.calvodex.itsf.common.settings.customparser.matcher.TimedPatternValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClpUtils {

    public static final Logger LOGGER = Logger.getLogger(ClpUtils.class.getName());
    /**
     * Each row is {client condition number, native condition name, i18n label key};
     * getConditionObj searches one column and returns another from the same row, so every row must
     * keep this three-column order.
     */
    private static Object[][] conditionMapping;
    public static final String RAW_LOG = "rawlog";

    /**
     * Maps a field data type name to the short tag used by changeToCustomFieldConvention; the key
     * "String" is also the default that getFieldsToFieldDataTypeMap uses.
     */
    private static final Map<String, String> DATA_TYPE_TO_NAME_MAP = new HashMap<>();

    /**
     * KVD is replaced with the key-value delimiter and KVPD with the pair delimiter before use;
     * group 1 is the key, group 2 the value, and group 3 the next key inside the lookahead, with
     * optional quotes allowed around keys and values.
     */
    public static final String KEY_VAL_REGEX_TEMPLATE = "(?:[\"']?)(\\S+?)(?:[\"']?)KVD(?:[\"']?)(.*?)(?:[\"']?)(?=KVPD\\s*(\\S+?)KVD|KVPD?$)KVPD?";

    public enum ActionType {
        ADDED,
        DELETED,
        MODIFIED,
        ENABLED,
        DISABLED,
    }

    static {
        // The condition table must be filled here, before any condition lookup runs, because
        // getConditionObj iterates conditionMapping directly.
        initConditionMapping();
        DATA_TYPE_TO_NAME_MAP.put("String", "s");
        DATA_TYPE_TO_NAME_MAP.put("Long", "l");
        DATA_TYPE_TO_NAME_MAP.put("Bytes", "by");
        DATA_TYPE_TO_NAME_MAP.put("Millis", "ms");
        DATA_TYPE_TO_NAME_MAP.put("Micros", "us");
    }

    /**
     * Returns the IDs of collectors that receive parser format updates: local native collectors
     * marked default, plus remote native collectors on the Windows platform.
     */
    public static List<Long> getClpUpdateLogCollectors() throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));

        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
        selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorType", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 2));

        Criteria localCol = new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), "LOCALNATIVECOLLECTOR", 0);
        localCol = localCol.and(new Criteria(Column.getColumn("ELALogCollectors", "ISDEFAULT"), true, 0));

        Criteria remoteWinCol = new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), "REMOTENATIVECOLLECTOR", 0);
        remoteWinCol = remoteWinCol.and(new Criteria(Column.getColumn("ELALogCollectors", "PLATFORM"), LCPlatforms.WINDOWS.getPlatFormName(), 0));

        // The two AND groups are ORed together, so a collector only has to satisfy one of the two
        // groups.
        selectQuery.setCriteria(localCol.or(remoteWinCol));

        List<Long> collectorIds = new ArrayList<>();
        // Only COLLECTOR_ID is selected; the joined type table serves only to filter on
        // CATEGORY_IDENTITY.
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Iterator<Row> rows = dataObject.getRows("ELALogCollectors");
        while (rows.hasNext()) {
            collectorIds.add((Long) rows.next().get("COLLECTOR_ID"));
        }

        return collectorIds;
    }

    private static void initConditionMapping() {
        conditionMapping = new Object[][]{
                {1, "MULTI", "ads.fields.comparator.equals"},
                {2, "MULTI_NOT_EQUALS", "ads.fields.comparator.not_equals"},
                {12, "GREATER_THAN", "ads.fields.comparator.greater_than"},
                {11, "LESS_THAN", "ads.fields.comparator.lesser_than"},
                {4, "MULTI_CONTAINS", "ads.fields.comparator.contains"},
                {9, "MULTI_NOT_CONTAINS", "ads.fields.comparator.not_contains"},
                {3, "MULTI_STARTS_WITH", "ads.fields.comparator.starts_with"},
                {15, "MULTI_ENDS_WITH", "ads.fields.comparator.ends_with"},
                {5, "RANGE", "ads.fields.comparator.between"}
        };
    }

    /**
     * Linear search: the first row whose fromIndex column equals value (via equals, so an int
     * argument is boxed to Integer and matches Integer entries) gives its toIndex column; it
     * returns null when nothing matches.
     */
    private static Object getConditionObj(Object value, int fromIndex, int toIndex) {
        for (Object[] objects : conditionMapping) {
            if (objects[fromIndex].equals(value)) {
                return objects[toIndex];
            }
        }
        return null;
    }

    /**
     * Converts a native name to its client number, for example "MULTI_CONTAINS" gives 4; an
     * unknown name yields null, and the cast to int then throws NullPointerException.
     */
    public static int getClientCondition(String strValue) {
        return (int) getConditionObj(strValue, 1, 0);
    }

    /**
     * Gives the i18n label key for a native name, for example "RANGE" gives
     * "ads.fields.comparator.between", or null when the name is unknown.
     */
    public static String getDisplayCondition(String strValue) {
        return (String) getConditionObj(strValue, 1, 2);
    }

    /**
     * Gives the native name for a client number, for example 12 gives "GREATER_THAN", or null when
     * the number is not in the table.
     */
    public static String getConditionForNative(int number) {
        return (String) getConditionObj(number, 0, 1);
    }

    /**
     * Rewrites each criterion object in place, from client form to native form; a null array is
     * ignored, and every element must have "key" and "condi" or getString/getInt throws
     * JSONException.
     */
    public static void normalizeCriteria(org.json.JSONArray criteria) throws JSONException {
        if (criteria != null) {
            for (int i = 0; i < criteria.length(); i++) {
                JSONObject crit = criteria.getJSONObject(i);

                String key = crit.getString("key");
                // HOSTNAME criteria are redirected to the HOSTID key, compared case-insensitively.
                if (key.equalsIgnoreCase("HOSTNAME")) {
                    crit.put("key", "HOSTID");
                }

                int condi = crit.getInt("condi");
                // Condition 5 is RANGE in the table; its two bounds are joined into one value, for
                // example value1 10 and value2 20 become "10-20".
                if (condi == 5) {
                    Object value1 = crit.get("value1");
                    Object value2 = crit.get("value2");
                    crit.put("value", value1 + "-" + value2);
                }

                // This runs after the RANGE check because that check reads the numeric "condi",
                // which this line replaces with the native name.
                crit.put("condi", getConditionForNative(condi));
            }
        }
    }

    /**
     * Any exception in either branch is logged and an empty JSONObject is returned, so callers get
     * no PATTERN key on failure.
     */
    public static JSONObject createPattern(JSONObject jsonObject) {

        try {
            JSONObject resultJson;
            if (jsonObject.optString("TYPE").equals("kvAuto")) {
                resultJson = getPatternForKvLog(jsonObject);
            } else {
                resultJson = generatePattern(jsonObject.toString());

                JSONArray existingFieldsInput = jsonObject.optJSONArray("FIELDS");
                String pattern = resultJson.getString("PATTERN");
                // "-" is the placeholder that setDefaultVals writes when no generated candidate
                // matched the expected extractions.
                if (pattern.equals("-")) {
                    resultJson.put("hasMatchingPattern", false);
                } else {
                    resultJson.put("hasMatchingPattern", true);
                    // Fields that carry an autoIdentifiedPattern have their named group's body
                    // replaced one by one, each on the pattern produced by the previous
                    // replacement.
                    for (int i = 0; i < existingFieldsInput.length(); i++) {
                        JSONObject ob = (JSONObject) existingFieldsInput.getJSONObject(i);
                        String fname = ob.optString("FNAME");
                        if (ob.has("autoIdentifiedPattern")) {
                            pattern = modifyPattern(pattern, fname, ob.getString("autoIdentifiedPattern"));
                        }
                    }
                    resultJson.put("PATTERN", pattern);
                }
            }
            return resultJson;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return new JSONObject();

    }

    /**
     * Replaces only the body of the named group for fname. The group end is taken as the first ')'
     * after the group start that is not escaped.
     */
    private static String modifyPattern(String pattern, String fname, String autoPattern) {
        /*Sample Patterns:
            PATTERN :  "^(?<IP>.*?)(?: - (?<user>.*?))? \\[(?<date>[^:]*)\\:(?<time>.*?\\+\\d{4}\\])"	String
            fname : time
            autoPattern : (.*?\\d{4}\\])

            Logic : Need to replace (.*?\\+\\d{4}\\]) with (.*?\\d{4}\\])
         */
        String fnameReg = "(?<" + fname + ">";

        // Position of "(?<fname>"; the text between its end and endIndex is what gets replaced.
        int startIndex = pattern.indexOf(fnameReg);
        int endIndex = -1;
        int index;

        int curStartIndex = startIndex;
        // Scans each ')' from the group start onward; index > 0 also stops the loop when indexOf
        // returns -1.
        while ((index = pattern.indexOf(")", curStartIndex)) > 0) {
            int slashCount = 0;
            // Counts the backslashes just before the ')': an odd count means the parenthesis is
            // escaped, like \\), so the scan moves past it.
            for (int j = index - 1; j > startIndex; j--) {
                if (pattern.charAt(j) != '\\') {
                    break;
                }
                slashCount++;
            }

            if (slashCount % 2 == 0) {
                endIndex = index;
                break;
            }
            curStartIndex = index + 1;
        }

        if (endIndex > 0) {
            // Keeps the prefix up to and including "(?<fname>", inserts autoPattern, then keeps
            // everything from the closing ')' onward; when no closing ')' was found, the pattern
            // is returned unchanged.
            pattern = pattern.substring(0, startIndex + fnameReg.length()) + autoPattern + pattern.substring(endIndex);
        }

        return pattern;
    }

    /**
     * Runs the generator on the raw request, then attaches the original LOG and a FIELDS_INFO list
     * of {FNAME, EXTRACTION} pairs, which verifyResults later compares against each candidate's
     * groups.
     */
    private static org.json.JSONObject generatePattern(String regexGenInput) throws JSONException {
        JSONObject inputJSONObj = new JSONObject(regexGenInput);
        String logData = inputJSONObj.optString("LOG");

        //Create Regex
        MultiFieldRegexGenerator generator = new MultiFieldRegexGenerator();

        // The generator returns a JSON string; retrieveDataFromJsonResult expects it to contain
        // GEN_PATTERN and possibly ERROR.
        String resultJsonStr = generator.getPreparedJSONResult(regexGenInput);

        //find matching regex
        JSONObject resultObj = new JSONObject(resultJsonStr);
        resultObj.put("LOG", logData);

        JSONArray fieldInfoArr = new JSONArray();
        JSONArray existingFieldsInput = inputJSONObj.optJSONArray("FIELDS");
        // FIELDS is required here: a missing array makes optJSONArray return null and the length()
        // call throws, which createPattern catches.
        for (int i = 0; i < existingFieldsInput.length(); i++) {
            JSONObject ob = existingFieldsInput.getJSONObject(i);
            JSONObject temp = new JSONObject();
            temp.put("FNAME", ob.optString("FNAME"));
            temp.put("EXTRACTION", ob.optString("EXTRACTION"));
            fieldInfoArr.put(temp);
        }
        resultObj.put("FIELDS_INFO", fieldInfoArr);
        return retrieveDataFromJsonResult(resultObj);
    }

    /**
     * Marks a result as having no match: PATTERN "-" is what createPattern checks to set
     * hasMatchingPattern to false.
     */
    private static void setDefaultVals(JSONObject resultObj) {
        try {
            resultObj.put("PATTERN", "-");
            resultObj.put("RESULT_INDEX", -1);
            resultObj.put("PARSED_DATA", "");
        } catch (Exception ee) {
            LOGGER.log(Level.SEVERE, ee.getMessage(), ee);
        }
    }

    /**
     * True only when every expected field has a named group whose extracted value equals its
     * EXTRACTION string; a missing group gives null and fails, and an empty FIELDS_INFO passes.
     */
    private static boolean verifyResults(JSONObject resultObj, Map matchedTable) {
        JSONArray fieldsInfoArr = resultObj.optJSONArray("FIELDS_INFO");
        for (int i = 0; i < fieldsInfoArr.length(); i++) {
            JSONObject ob = fieldsInfoArr.optJSONObject(i);

            Object val = matchedTable.get(ob.optString("FNAME"));

            if (val == null || !val.equals(ob.optString("EXTRACTION"))) {
                LOGGER.log(Level.FINE, "NOT MATCHED.. NewValue = {0} && given Extraction = {1}", new Object[]{val, ob.optString("EXTRACTION")});

                return false;
            }
        }
        return true;
    }

    /**
     * Picks the first usable candidate in GEN_PATTERN order and records it as PATTERN and
     * PATTERN_INDEX; all failures leave the defaults in place, and resultObj is always returned.
     */
    private static JSONObject retrieveDataFromJsonResult(JSONObject resultObj) {
        try {
            //check whether some error occurred
            String error = resultObj.optString("ERROR");
            // A generator error short-circuits, so the ERROR text reaches the caller without
            // PATTERN being set.
            if (error.trim().length() > 0) {
                return resultObj;
            }

            //Find LOG and pattern details
            String logData = resultObj.getString("LOG");
            JSONArray patternArr = resultObj.getJSONArray("GEN_PATTERN");
            if (patternArr.length() == 0) {
                setDefaultVals(resultObj);
                return resultObj;
            }

            //Verify for matching Pattern
            boolean matchingPatternFound = false;

            int patternIndex = 0;
            long sTime = System.currentTimeMillis();

            while (patternIndex < patternArr.length()) {
                String patternStr = patternArr.optString(patternIndex);

                // Blank candidates are skipped but still advance the index, so PATTERN_INDEX stays
                // aligned with positions in GEN_PATTERN.
                if (patternStr.trim().length() == 0) {
                    patternIndex++;
                    continue;
                }


                try {
                    NamedPattern npattern = NamedPattern.compile(patternStr);
                    // The log is wrapped in a TimeLimitRegexCharSequence with an 800L limit, and
                    // matching goes through TimedPatternValidator.
                    CharSequence charSequence = new TimeLimitRegexCharSequence(logData, 800L);
                    NamedMatcher nm = npattern.matcher(charSequence);
                    if (TimedPatternValidator.isPatternMatched(nm)) {
                        // Named group values from the first match are checked against the expected
                        // extractions; only a full agreement ends the search.
                        Map tmap = nm.namedGroups();

                        //Check the extracted values against the given field extractions
                        if (verifyResults(resultObj, tmap)) {
                            matchingPatternFound = true;
                            resultObj.put("PATTERN", patternStr);
                            resultObj.put("PATTERN_INDEX", patternIndex);
                            break;
                        } else {
                            LOGGER.log(Level.INFO, "UNMATCHING PATTERN ..... {0}", patternStr);
                        }
                    } else {
                        LOGGER.log(Level.INFO, "WRONG PATTERNS ..... {0}", patternStr);
                    }

                } catch (Exception e) {
                    // A candidate that fails to compile or match is logged and skipped, so one bad
                    // regex does not stop the remaining candidates.
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }


                patternIndex++;
            }

            LOGGER.log(Level.INFO, "Time Taken for Verifying all Matching Patterns : {0}mSec", (System.currentTimeMillis() - sTime));

            // No candidate both matched the log and reproduced every expected extraction, so the
            // result is reset to the no-match defaults.
            if (!matchingPatternFound) {
                setDefaultVals(resultObj);

            }
            return resultObj;
        } catch (Exception ee) {
            LOGGER.log(Level.SEVERE, ee.getMessage(), ee);
        }
        return resultObj;
    }


    /**
     * Tries every key-value delimiter with every pair delimiter (10 combinations) and keeps the
     * one that yields the most clean pairs; null is returned unless the best count exceeds 2.
     */
    public static JSONObject checkForKvPairLog(final String log, Collection<String> existingFields) throws JSONException {
        String[] keyValDelimiters = new String[]{"=", ":"};
        // For example "user=alice action=login status=ok" scores 3 with "=" and "\\s", while ","
        // leaves the whole tail as one value and scores only 1.
        String[] pairDelimiters = new String[]{"\\s", "\\t", ",", ";", "\\s{4}"};

        int maxCount = 0;
        String keyValDelimt = null;
        String pairDelimt = null;
        String maxMatchregex = null;

        for (String kvDelimiter : keyValDelimiters) {
            for (String pairDelimiter : pairDelimiters) {
                // The quote-tolerant regex is the one remembered for the winner and later
                // returned, while the count is taken with the quote-free variant built just below.
                String regex = KEY_VAL_REGEX_TEMPLATE.replace("KVD", kvDelimiter).replace("KVPD", pairDelimiter);
                String templateWithoutQuote = "(\\S+?)KVD(.*?)(?=KVPD\\s*(\\S+?)KVD|KVPD?$)KVPD?";
                String regexWithOutQuote = templateWithoutQuote.replace("KVD", kvDelimiter).replace("KVPD", pairDelimiter);
                Pattern pattern = Pattern.compile(regexWithOutQuote);
                Matcher matcher = pattern.matcher(log);
                int count = 0;
                while (matcher.find()) {
                    String keyName = matcher.group(1);
                    // A key starting with a digit disqualifies the whole combination with count
                    // -1, so it can never reach maxCount.
                    if (Character.isDigit(keyName.trim().charAt(0))) {
                        count = -1;
                        break;
                    }
                    String keyValue = matcher.group(2);
                    // A value must be either fully quoted, or a run of characters with none from
                    // the pair-delimiter class; an empty value is accepted.
                    String keyValueCheckRegex = "(?:(?:[\"'])([^\"']*)(?:[\"']))|([^KVPD]+)".replace("KVPD", pairDelimiter);
                    if (!keyValue.equals("") && !keyValue.matches(keyValueCheckRegex)) {
                        count = -1;
                        break;
                    }
                    count++;
                }
                // Because the comparison is >=, a later combination that ties the current best
                // replaces it, so the order of the delimiter arrays decides ties.
                if (count >= maxCount) {
                    maxCount = count;
                    keyValDelimt = kvDelimiter;
                    pairDelimt = pairDelimiter;
                    maxMatchregex = regex;
                }
            }
        }
        JSONObject result = null;

        Map<String, Integer> nameToCount = getNameToCountMap(existingFields);

        // At least three key-value pairs are required before the log is treated as key-value
        // formatted.
        if (maxCount > 2) {
            result = new JSONObject();
            JSONObject aMatch;
            JSONArray detail = new JSONArray();
            // Matching is redone with the winning quote-tolerant regex, so the offsets and values
            // reported can differ from the quote-free pass used for counting.
            Pattern pattern = Pattern.compile(maxMatchregex);
            Matcher matcher = pattern.matcher(log);
            int keyGroupIndex = 1;
            int valueGroupIndex = 2;
            int matchIndex = 0;
            while (matcher.find()) {
                aMatch = new JSONObject();
                String keyName = matcher.group(keyGroupIndex);
                // Only the first key can carry leading text such as a header, so only it is cut
                // down to what follows its last non-word character.
                if (matchIndex == 0) {
                    keyName = getStrAfterLastNonWordChar(keyName);
                }
                // Names are made unique against the existing fields and against keys already seen
                // in this log, which updates nameToCount.
                keyName = getUniqueName(keyName, nameToCount);

                // start and end are offsets of the value group in the log, and matchIndex is
                // 1-based.
                aMatch.put("start", matcher.start(valueGroupIndex))
                        .put("end", matcher.end(valueGroupIndex))
                        .put("name", keyName)
                        .put("value", matcher.group(valueGroupIndex))
                        .put("matchIndex", ++matchIndex);
                detail.put(aMatch);

                JSONObject regexDetail = new JSONObject();
                regexDetail.put("kvDelimiter", keyValDelimt)
                        .put("pairDelimiter", pairDelimt)
                        .put("regex", maxMatchregex);
                result.put("detail", detail)
                        .put("keyValuePairDetail", regexDetail);
            }
        }
        return result;
    }

    /**
     * Lowercased existing names each start at count 1, with duplicates merged, so a detected key
     * equal to one of them gets a numeric suffix.
     */
    public static Map<String, Integer> getNameToCountMap(Collection<String> fields) {
        return fields.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toMap(s -> s, o -> 1, (s1, s2) -> s1));
    }

    /**
     * With counts {"user":1,"user_2":1}, "User" is bumped to 2 and becomes "User_2"; because
     * "user_2" is taken, the method recurses and returns "User_2_2". A name not seen yet is
     * returned unchanged with count 1.
     */
    public static String getUniqueName(String name, Map<String, Integer> nameToCount) {
        String nameInLower = name.toLowerCase();
        int keyNameCount = nameToCount.getOrDefault(nameInLower, 0);
        nameToCount.put(nameInLower, ++keyNameCount);
        // The comparison is case-insensitive because only lowercased names are stored, but the
        // returned name keeps the caller's casing.
        if (keyNameCount != 1) {
            name += "_" + keyNameCount;
            Integer newNum = nameToCount.getOrDefault(name.toLowerCase(), 0);
            if (newNum != 0) {
                name = getUniqueName(name, nameToCount);
            } else {
                nameToCount.put(name.toLowerCase(), 1);
            }
        }
        return name;
    }

    /**
     * Returns the text after the last non-word character, since the .* in the regex is greedy; for
     * example "[x]user" gives "user", and a plain word is returned as is.
     */
    private static String getStrAfterLastNonWordChar(String str) {
        if (str.matches("\\w+")) {
            return str;
        } else {
            Matcher matcher = Pattern.compile(".*\\W(.*)").matcher(str);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return str;
            }
        }
    }

    /**
     * requiredField maps 1-based match numbers, as strings, to group names. pattern1 chains the
     * chosen keys in log order, and pattern2 makes each chosen key an optional, independent group.
     * It returns PATTERN and a one-element GEN_PATTERN.
     */
    public static JSONObject getPatternForKvLog(JSONObject details) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject requiredField = details.getJSONObject("requiredField");
        int requiredFieldLength = requiredField.length();
        JSONObject keyValuePairDetail = details.getJSONObject("keyValuePairDetail");
        String regex = keyValuePairDetail.getString("regex");
        String kvDelimiter = keyValuePairDetail.getString("kvDelimiter");
        String pairDelimiter = keyValuePairDetail.getString("pairDelimiter");

        // The pair delimiter is widened to allow extra whitespace; its new length is relied on
        // when the trailing delimiter is trimmed.
        pairDelimiter += "\\s*";
        String log = details.getString("LOG");
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(log);

        int matchCount = 0;
        int addedFieldLength = 0;
        StringBuilder pattern1 = new StringBuilder();
        StringBuilder pattern2 = new StringBuilder();
        boolean isPrevFieldAdded = false;

        boolean needToUpdateLastField = true;
        while (matcher.find()) {
            // Once every required field is placed, the next match stops the loop and the trailing
            // delimiter is kept, because more pairs follow in the log.
            if (addedFieldLength == requiredFieldLength) {
                needToUpdateLastField = false;
                break;
            }
            ++matchCount;

            // Looks up the current 1-based match number, so {"1":"user","3":"status"} picks the
            // first and third pairs.
            String keyName = (String) requiredField.optString(String.valueOf(matchCount), null);
            if (keyName != null) {
                isPrevFieldAdded = true;
                addedFieldLength++;
                String keyInLog = matcher.group(1);
                if (matchCount == 1) {
                    keyInLog = getStrAfterLastNonWordChar(keyInLog);
                }

                // Keys with non-alphanumeric characters are quoted so that characters like '.' or
                // '[' match literally.
                if (!StringUtils.isAlphanumeric(keyInLog)) {
                    keyInLog = Pattern.quote(keyInLog);
                }

                pattern1.append("(?:[\"']?)").append(keyInLog).append("(?:[\"']?)")
                        .append(kvDelimiter).append("(?:[\"']?)")
                        .append("(?<").append(keyName).append(">.*?)")
                        .append("(?:[\"']?)").append(pairDelimiter);

                pattern2.append("(?:.*?")
                        .append("(?:[\"']?)").append(keyInLog).append("(?:[\"']?)").append(kvDelimiter).append("(?:[\"']?)")
                        .append("(?<").append(keyName).append(">.*?)(?:[\"']?)(?=").append(pairDelimiter).append("\\S+").append(kvDelimiter).append("|$))?");

            } else if (pattern1.length() != 0) {
                // After a chosen field, the next skipped pair adds one lookahead followed by a
                // lazy skip; further skipped pairs add nothing until another chosen field is
                // appended.
                if (isPrevFieldAdded) {
                    pattern1.append("(?=").append("\\S+").append(kvDelimiter).append("|$)").append(".*?");
                    isPrevFieldAdded = false;
                }
            }
        }

        int patternLenght = pattern1.length();
        // When the log ran out before any surplus pair, the last appended pair delimiter is
        // replaced with "$", which anchors the final field at the end of the log.
        if (needToUpdateLastField && patternLenght > 0) {
            pattern1.replace(patternLenght - pairDelimiter.length(), patternLenght, "$");
        }

        JSONArray genPattern = new JSONArray();
        genPattern.put(pattern2);
        result.put("PATTERN", pattern1);
        result.put("GEN_PATTERN", genPattern);

        return result;
    }

    /**
     * Returns its argument unchanged.
     */
    public static String getParserLogFormatName(String formatDetailsFormatName) {
        return formatDetailsFormatName;
    }

    /**
     * Gives the registered log type's server value, or the input unchanged when no log type of
     * that name exists.
     */
    public static String getAdsLogTypeName(String parserLogFormatName) throws Exception {
        LogType logType = LogtypeFieldUtil.getLogType(parserLogFormatName);
        if (logType != null) {
            return logType.getServerValue();
        } else {
            return parserLogFormatName;
        }
    }

    /**
     * Returns its argument unchanged.
     */
    public static String getFormatDetailsFormat(String parserLogFormatName) {
        return parserLogFormatName;
    }

    /**
     * Same lookup as getSecurityAppName: "Symantec DLP" becomes "SYMANTEC_DLP", and any other name
     * is returned unchanged.
     */
    public static String getLogFormatServerValue(String parserLogFormatName) {
        return getParserLogFormatToSecurityDetailsMap().getOrDefault(parserLogFormatName, parserLogFormatName);
    }

    /**
     * A new single-entry map is built on each call; getParserLogFormatNameForSecurityAppName reads
     * it in reverse.
     */
    private static Map<String, String> getParserLogFormatToSecurityDetailsMap() {
        Map<String, String> map = new HashMap<>();
        map.put("Symantec DLP", "SYMANTEC_DLP");
        return map;
    }

    /**
     * Reverse lookup by value, for example "SYMANTEC_DLP" gives "Symantec DLP"; unknown names pass
     * through.
     */
    public static String getParserLogFormatNameForSecurityAppName(String securityAppName) {
        Map<String, String> map = ClpUtils.getParserLogFormatToSecurityDetailsMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(securityAppName)) {
                return entry.getKey();
            }
        }
        return securityAppName;
    }

    public static String getSecurityAppName(String parserLogFormatName) {
        return getParserLogFormatToSecurityDetailsMap().getOrDefault(parserLogFormatName, parserLogFormatName);
    }


    /**
     * Keys are HOST_ID values turned into strings; query failures are logged and whatever was
     * collected is returned, but a failure loading the user's access resource propagates.
     */
    public static Map<String, String> getHostIdToDisplayNameMap(long userId) throws BaseStatusCode {
        UserAccessResource resourceProp = UserAccessResource.getUserAccessResource(userId);
        Map<String, String> deviceMap = new HashMap<>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Hosts"));

            // Users without full data access only see hosts in their allowed device set.
            if (!resourceProp.checkItHasFullDataAccess()) {
                Set<Long> allowedDevice = resourceProp.getAllAllowedDevices();
                query.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), allowedDevice.toArray(new Long[allowedDevice.size()]), 8));
            }
            query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
            query.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));


            DataObject dObj = CommonUtil.getPersistence().get(query);

            Iterator iterator = dObj.getRows("Hosts");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                deviceMap.put(String.valueOf(row.get("HOST_ID")), (String) row.get("DISPLAY_NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Caught exception while getting hosts", e);
        }
        return deviceMap;
    }

    /**
     * The adapter instance is resolved by name through ObjectFactory and cast to CLPAdapter.
     */
    public static CLPAdapter getClpAdapter() throws Exception {
        return (CLPAdapter) ObjectFactory.getInstance().getImpl("CUSTOM_LOG_PARSING_ADAPTER_IMPL");
    }

    /**
     * Builds the custom field name from its data type, for example ("Long", "bytesSent") gives
     * "bytesSent_l_custom"; an unmapped data type throws RuntimeException.
     */
    public static String changeToCustomFieldConvention(String datatype, String field) {
        String indexName = DATA_TYPE_TO_NAME_MAP.get(datatype);
        if (indexName == null) {
            throw new RuntimeException("Mapping not found for datatype:" + datatype);
        }
        return field + "_" + indexName + "_custom";
    }

    /**
     * Only the first match is reported, with one entry per named group in the order namedGroups
     * returns them; no match gives an empty array.
     */
    public static JSONArray getFieldDetails(String pattern, String log) throws JSONException {
        NamedMatcher matcher = NamedPattern.compile(pattern).matcher(log);
        JSONArray fields = new JSONArray();
        if (matcher.find()) {
            int i = 0;
            for (Map.Entry<String, String> entry : matcher.namedGroups().entrySet()) {


                String key = entry.getKey();
                String value = entry.getValue();

                JSONObject aMatch = new JSONObject();
                aMatch.put("start", matcher.start(key));
                aMatch.put("end", matcher.end(key));
                aMatch.put("name", key);
                aMatch.put("value", value);
                aMatch.put("matchIndex", ++i);
                fields.put(aMatch);
            }
        }
        return fields;
    }

    /**
     * Runs only when the format is agent-relevant, and sends one update per eligible collector.
     */
    public static void syncLogCollector(String formatName, LCModifiedOperation operation) throws DataAccessException {
        if (needToSyncLogFormatWithAgent(formatName)) {
            List<LCModifiedData> lcModifiedDataList = new ArrayList<>();
            // getFormatId runs once per collector, and every update object is built before any is
            // sent, so a DataAccessException while building sends nothing.
            for (Long collectorId : getClpUpdateLogCollectors()) {
                LCModifiedData lcModifiedData = new LCModifiedData();
                lcModifiedData
                        .setCollectorId(collectorId)
                        .setOperation(operation)
                        .setCategory(LCModifiedCategory.LOG_FORMAT)
                        .setFormatName(formatName)
                        .setFormatId(getFormatId(formatName));
                lcModifiedDataList.add(lcModifiedData);
            }
            LCUpdateAdapter lcUpdateAdapter = ImplProvider.getLCUpdateImpl();
            for (LCModifiedData lcModifiedData : lcModifiedDataList) {
                lcUpdateAdapter.handleUpdateRequest(lcModifiedData);
            }
        }
    }

    /**
     * True when a row with this format name exists that either does not support file import or has
     * IS_AGENT_SUPPORTED equal to 1.
     */
    private static boolean needToSyncLogFormatWithAgent(String formatName) throws DataAccessException {
        Criteria formatCriteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, 0);
        Criteria isNotImport = new Criteria(Column.getColumn("Parser_LogFormats", "IS_FILE_IMPORT_SUPPORTED"), false, 0);
        Criteria agentSupported = new Criteria(Column.getColumn("Parser_LogFormats", "IS_AGENT_SUPPORTED"), 1, 0);
        Criteria criteria = formatCriteria.and(isNotImport.or(agentSupported));
        return CommonUtil.getPersistence().get("Parser_LogFormats", criteria).size("Parser_LogFormats") > 0;
    }

    /**
     * Returns FORMAT_ID of the first row that matches the name, or -1 when no row matches.
     */
    public static long getFormatId(String formatName) throws DataAccessException {
        Criteria formatNameCriteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, 0, false);
        DataObject dataObject = CommonUtil.getPersistence().get("Parser_LogFormats", formatNameCriteria);
        Row logFormatRow = dataObject.getRow("Parser_LogFormats");
        if (logFormatRow != null) {
            return (long) logFormatRow.get("FORMAT_ID");
        }
        return -1;
    }

    /**
     * QueryConstructor builds the query over the format, locale and mapping tables, and the result
     * is filtered to this format name and the en_US locale.
     */
    public static long getEnUSFormatLocaleMapId(String formatName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, 0, false);
        criteria = criteria.and(new Criteria(Column.getColumn("Parser_Locale", "LOCALE"), "en_US", 0));
        // LOCALEMAP_ID is read from the mapping table row; -1 means the format has no en_US
        // mapping.
        List<String> primary = Arrays.asList("Parser_LogFormats", "Parser_Locale", "Parser_Locale2FormatMapping");
        SelectQuery selectQuery = QueryConstructor.get(primary, criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Row logFormatRow = dataObject.getRow("Parser_Locale2FormatMapping");
        if (logFormatRow != null) {
            return (long) logFormatRow.get("LOCALEMAP_ID");
        }
        return -1;
    }

    /**
     * Resolves an ADS log type to its parser format name, accepting a parser format stored under
     * either the given name or the type's own name.
     */
    public static String getParserLogFormatFromAdsLogFormat(String formatName) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false, formatName);
        Row adsLogTypesRow = dataObject.getRow("ADSLogTypes");
        // Predefined types are matched by NAME and custom types by SERVER_VALUE.
        boolean isPredefined = (boolean) adsLogTypesRow.get("IS_PREDEFINED");
        String adsLogTypeName;
        if (isPredefined) {
            adsLogTypeName = (String) adsLogTypesRow.get("NAME");
        } else {
            adsLogTypeName = (String) adsLogTypesRow.get("SERVER_VALUE");
        }

        SelectQueryImpl parserLogFormatsSQ = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));
        Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, 0);
        criteria = criteria.or(new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), adsLogTypeName, 0));
        parserLogFormatsSQ.addSelectColumn(Column.getColumn("Parser_LogFormats", "*"));
        parserLogFormatsSQ.setCriteria(criteria);

        DataObject parserLogFormatsDO = CommonUtil.getPersistence().get(parserLogFormatsSQ);
        // No parser format under either name raises status 4097; when both names match, getRow
        // returns a single row.
        if (parserLogFormatsDO.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(4097, "FormatName Not Found");
        }
        Row parserLogFormatsRow = parserLogFormatsDO.getRow("Parser_LogFormats");
        return (String) parserLogFormatsRow.get("FORMAT_NAME");

    }

    /**
     * The first option is always the raw log, followed by the view-and-indexed fields of the
     * matched log type, each given as {SERVER_VALUE, CLIENT_VALUE}.
     */
    public static org.json.JSONArray getApplyOnOptions(String formatName) throws Exception {
        ADSResourceBundle adsResourceBundle;
        try {
            adsResourceBundle = I18N.getInstance().getBundle();
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(1001000);
        }
        JSONArray applyOnOptions = new JSONArray();
        // RAW_LOG is used directly as the server value, without the adapter's case conversion that
        // the fields below go through.
        applyOnOptions.put(getApplyOnField(RAW_LOG, adsResourceBundle.getString("its_clp_raw_log")));
        Criteria criteria = new Criteria(Column.getColumn("ADSLogTypes", "NAME"), formatName, 0, false).or(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), formatName, 0, false));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "IS_VIEW_FIELD"), true, 0));
        criteria = criteria.and(Column.getColumn("ADSLogTypeVsFields", "IS_INDEXED_FIELD"), true, 0);

        Map<LogType, List<Field>> logTypeToFields = LogtypeFieldUtil.getLogTypeToFields(criteria);
        Collection<List<Field>> values = logTypeToFields.values();
        Iterator<List<Field>> iterator = values.iterator();
        // Only the first log type in the map is used, even if the name and server value criteria
        // match more than one.
        if (iterator.hasNext()) {
            Collection<Field> fieldList = iterator.next();
            for (Field adsField : fieldList) {
                String serverName = adsField.getName();
                String displayName;
                // Predefined fields use their server name as the resource key for a localized
                // label; custom fields keep their stored display name.
                if (adsField.isPredefinedField()) {
                    displayName = adsResourceBundle.getString(serverName);
                } else {
                    displayName = adsField.getDisplayName();
                }
                applyOnOptions.put(getApplyOnField(getClpAdapter().toParserFieldCaseConvention(serverName), displayName));
            }
        }
        return applyOnOptions;
    }

    private static JSONObject getApplyOnField(String serverName, String displayName) throws JSONException {
        JSONObject fieldJson = new JSONObject();
        fieldJson.put("SERVER_VALUE", serverName);
        fieldJson.put("CLIENT_VALUE", displayName);
        return fieldJson;
    }

    /**
     * Reads the fieldToPrefixSuffix object, which is required, and maps each field name to its
     * fieldDataType; a missing type defaults to "String", a key that changeToCustomFieldConvention
     * accepts.
     */
    public static Map<String, String> getFieldsToFieldDataTypeMap(JSONObject ruleDataJson) {
        Map<String, String> fieldsToFieldDataType = new HashMap<>();
        JSONObject prefixSuffixObj = ruleDataJson.getJSONObject("fieldToPrefixSuffix");
        Iterator<String> keys = prefixSuffixObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject attributeObj = prefixSuffixObj.getJSONObject(key);
            fieldsToFieldDataType.put(key, attributeObj.optString("fieldDataType", "String"));
        }

        return fieldsToFieldDataType;
    }
}
