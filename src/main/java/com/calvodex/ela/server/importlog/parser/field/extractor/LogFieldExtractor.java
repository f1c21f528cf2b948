/*
 * Turns one raw log line into a map of named fields by running the parser rules loaded for a
 * format id. Primary rules run first, then PRI and PID normalisation and header-driven dynamic
 * columns, then skip and non-skip rules, and finally time resolution. Each rule is dispatched by
 * type to regex capture, separator splitting, fixed or derived attribute assignment, value
 * lookups, or a nested rule set. The instance keeps state across lines: the current fields map,
 * the date formats gathered for one line, the dynamic header columns and their separator, and the
 * last TIME, which is reused when a line has no parsable time. Calls on one instance must not
 * overlap, because its Matchers and SimpleDateFormat are stateful.
 */
package com.calvodex.ela.server.importlog.parser.field.extractor;

import com.adventnet.la.univlogparser.TimeUtil;
import com.adventnet.la.univlogparser.UniversalLogParserConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.parser.Attribute;
import com.adventnet.sa.server.parser.AttributesTransform;
import com.adventnet.sa.server.util.CommonUtil;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.customparser.ELAClpUtil;
import com.calvodex.ela.server.customparser.StateFulCharSequence;
import com.calvodex.ela.server.importlog.datasource.Constants;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.parser.ImportParserRuleSet;
import com.calvodex.ela.server.importlog.parser.ParserApplyWhenCondition;
import com.calvodex.ela.server.importlog.parser.ParserAttributeLookupEntity;
import com.calvodex.ela.server.importlog.parser.ParserRule;
import com.calvodex.ela.server.importlog.parser.ParserRuleType;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

public class LogFieldExtractor extends BaseFieldExtractor {

    private final static Logger LOGGER = Logger.getLogger(LogFieldExtractor.class.getName());

    /**
     * Group 1 captures the field name inside a placeholder such as _(HOST); the lazy quantifier
     * keeps two placeholders on one line apart.
     */
    private static final Pattern SUB_PATTERN = Pattern.compile("_\\((.*?)\\)");
    /**
     * Read once when the class loads, with a default of "40", and handed to ELAClpUtil for
     * user-defined regex rules only; a non-numeric setting makes parseInt fail during class
     * initialisation.
     */
    private static int customRegexMatchTimeOut=Integer.parseInt((String) CommonUtil.optSysConfiguration("customRegexMatchTimeOut","40"));
    private Matcher subMatcher = SUB_PATTERN.matcher("");
    /**
     * Filled when a separator rule that has a key separator finds a header; it stays set for every
     * later line and drives the column mapping in normalizeFields.
     */
    private List<String> dynamicFields = null;
    private String keySeparator = null;
    /**
     * Drops minutes and seconds from the pattern so the HOUR field names the hour bucket of the
     * resolved time.
     */
    private final SimpleDateFormat hourDf = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
    private final ArrayList<ParserRule> primaryParserRules;
    private final ArrayList<ParserRule> skipParserRules;
    private final ArrayList<ParserRule> nonSkipParserRules;
    /**
     * Every rule method writes here; extractFields and applyUserDefiedPatterns swap in the
     * caller's map, so results land directly in that map.
     */
    private Map<String, Object> fields = new HashMap<>();
    /**
     * Patterns collected from OPEN attributes whose key starts with DATE_FORMAT_ during one line;
     * extractFields clears the list before each line.
     */
    private ArrayList<String> dateFormatSet = new ArrayList<>();
    /**
     * Holds only the last resolved TIME, as the fallback for lines whose time cannot be parsed.
     */
    private Map<String, Object> previousLogFieldSet = new HashMap<>();
    private NamedMatcher namedDatePrefixMatcher = null;


    public LogFieldExtractor(Long formatId, String headerLine) throws DataAccessException, BaseStatusCode {
        super(formatId);
        ImportParserRuleSet importParserRuleSet = new ImportParserRuleSet(formatId);
        this.primaryParserRules = importParserRuleSet.getPrimaryParserRuleList();
        this.skipParserRules = importParserRuleSet.getSkipParserRuleList();
        this.nonSkipParserRules = importParserRuleSet.getNonSkipParserRuleList();
        String prefixDatePattern = FormatUtil.getFormatLogPrefix(formatId);
        // A "<" signals named-group syntax; without it no prefix matcher is built and resolveTime
        // ignores the prefix.
        if(!Strings.isNullOrEmpty(prefixDatePattern)&&prefixDatePattern.contains("<")) {
            NamedPattern namedPatternDatePrefix = NamedPattern.compile(prefixDatePattern);
            this.namedDatePrefixMatcher = namedPatternDatePrefix.matcher("");
        }
        if (!Strings.isNullOrEmpty(headerLine)) {
            this.headerLine = headerLine;
            // The header is parsed like a normal line so that separator rules can capture the
            // header columns; any failure is printed, and construction still succeeds.
            try {
                extractFields(fields,headerLine);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Placeholder names are collected first and replaced afterwards. For example,
     * "_(HOST):_(PORT)" with HOST=web1 and no PORT yields "web1:_(PORT)". Each replaced value must
     * be a CharSequence for the cast.
     */
    private String getDerivedValue(String pattern, Map fields) {
        subMatcher = subMatcher.reset(pattern);
        String returnValue = pattern;
        List<String> matchList = new ArrayList<>();
        while (subMatcher.find()) {
            matchList.add(subMatcher.group(1));
        }
        for (String s : matchList) {
            if (fields.containsKey(s)) {
                returnValue = returnValue.replace("_(" + s + ")", (CharSequence) fields.get(s));
            }
        }
        return returnValue;
    }
    /**
     * A null rule list means this extractor's own primary rules; the LOGFORMAT case passes a
     * nested list instead. An empty or null line returns null and leaves fields unchanged.
     */
    public Map<String, Object> getPrimaryParsedFields(String line, ArrayList<ParserRule> primaryParserRules) {
          if(primaryParserRules==null) {
              primaryParserRules=this.primaryParserRules;
          }
        if (Strings.isNullOrEmpty(line)) {
            return null;
        }
        for (ParserRule primaryParserRule : primaryParserRules) {
            matchAndSetAttribute(primaryParserRule, line);
            // Stops at the first rule that set SKIP_OTHER_PRIMARY_RULES to "1"; computeIfAbsent
            // also stores "0" when the key is absent, so the key always appears in the output.
            if ((fields.computeIfAbsent("SKIP_OTHER_PRIMARY_RULES", key -> "0")).equals("1")) {
                break;
            }
        }
        return fields;
    }
    @Override
    public void extractFields(Map<String, Object> fields, String line) {
        this.fields = fields;
        dateFormatSet.clear();
        getPrimaryParsedFields(line, primaryParserRules);
        normalizeFields(line);

        // Skip starts here

        applySkipRules(line,skipParserRules);
        applyNonSkipRules(line,nonSkipParserRules);
        resolveTime(line);
        // Remembered so the next line can fall back to this time.
        if (fields.containsKey("TIME")) {
            previousLogFieldSet.put("TIME", fields.get("TIME"));
        }
    }

    /**
     * A rule runs only when every one of its apply-when conditions holds for the current fields; a
     * null or empty condition list means it always runs.
     */
    private void applySkipRules(String line,ArrayList<ParserRule> skipParserRules) {
        for (ParserRule skipParserRule : skipParserRules) {
            ArrayList<ParserApplyWhenCondition> applyWhenCondition = skipParserRule.getApplyWhenCondition();
            if(applyWhenCondition!=null&&applyWhenCondition.size()>0){
                Iterator itr = applyWhenCondition.iterator();
                boolean applyWhenSatisfied=true;
                while(itr.hasNext()) {
                    ParserApplyWhenCondition applyWhen = (ParserApplyWhenCondition) itr.next();
                    if(!applyWhen.isConditionSatisfied(fields)) {
                        applyWhenSatisfied=false;
                        break;
                    }
                }
                if(applyWhenSatisfied) {
                   matchAndSetAttribute(skipParserRule, line);
                }
            }
            else{
                matchAndSetAttribute(skipParserRule, line);
            }
        }
    }
    /**
     * Rules run in list order through applyRule, so each rule's conditions see the fields set by
     * earlier rules.
     */
    private void applyNonSkipRules(String line, ArrayList<ParserRule> nonSkipParserRules) {
        for (ParserRule nonSkipParserRule : nonSkipParserRules) {
            applyRule(line, nonSkipParserRule);
        }
    }

    private void applyRule(String line, ParserRule nonSkipParserRule) {
        ArrayList<ParserApplyWhenCondition> applyWhenCondition = nonSkipParserRule.getApplyWhenCondition();
        if(applyWhenCondition!=null&&applyWhenCondition.size()>0){
            Iterator itr = applyWhenCondition.iterator();
            boolean applyWhenSatisfied=true;
            while(itr.hasNext()) {
                ParserApplyWhenCondition applyWhen = (ParserApplyWhenCondition) itr.next();
                if(!applyWhen.isConditionSatisfied(fields)) {
                    applyWhenSatisfied=false;
                    break;
                }
            }
            if(applyWhenSatisfied) {
                matchAndSetAttribute(nonSkipParserRule, line);
            }
        }
        else{
            matchAndSetAttribute(nonSkipParserRule, line);
        }
    }

    /**
     * Re-runs only the user-defined non-skip rules on the given map, with no primary rules,
     * normalisation or time resolution.
     */
    public void applyUserDefiedPatterns(Map<String, Object> fields,String line) {
        this.fields=fields;
        for (ParserRule nonSkipParserRule : nonSkipParserRules) {
             if (nonSkipParserRule.isUserDefined()) {
                applyRule(line, nonSkipParserRule);
            }
        }
    }


    private void normalizeFields(String line) {
        // Splits a syslog PRI into facility and severity. For example, 134 gives facility 134/8=16
        // and severity 134%8=6; a non-numeric PRI becomes 0 through toInt.
        if (fields.containsKey("_NORMALIZE_PRI")) {
            Integer priVal = NumberUtils.toInt(String.valueOf(fields.remove("_NORMALIZE_PRI")));
            Integer facility = priVal / 8;
            Integer severity = priVal % 8;
            fields.put("FACILITY", Constants.SYS_LOG_FACILITY_LIST.get(facility));
            fields.put("COMMON_SEVERITY", Constants.UNIX_SEVERITY_LIST.get(severity));
            fields.put("SEVERITY", severity);
        }

        // PID is dropped when it merely repeats PROCESSID.
        if (fields.containsKey("PID") && fields.get("PID") != null && (fields.containsKey("PROCESSID")) && fields.get("PROCESSID") != null) {
            if (fields.get("PID").equals(fields.get("PROCESSID"))) {
                fields.remove("PID");
            }
        }
        // The line itself is skipped when PARSER_KEY is HEADER. split treats keySeparator as a
        // regex, and the loop stops at the shorter of the values and the column names.
        if (dynamicFields != null && dynamicFields.size() > 0 && (keySeparator != null) && (fields.get("PARSER_KEY") != null) && (!(fields.get("PARSER_KEY").equals("HEADER")))) {
            List values = Arrays.asList(line.split(keySeparator));
            for (int index = 0; index < values.size() && index < dynamicFields.size(); index++) {
                fields.put(dynamicFields.get(index), values.get(index));
            }
        }
    }

    private void matchAndSetAttribute(ParserRule parserRule, String line) {
        ParserRuleType parserRuleType = parserRule.getParserRuleType();
        ParserRuleType.PARSER_TYPE parserType = parserRuleType.getParserType();
        ArrayList<AttributesTransform> attributesTransforms = parserRule.getAttributesTransform();
        ArrayList<ParserAttributeLookupEntity> parserAttributeLookupList = parserRule.getParserAttributeLookup();

        switch (parserType) {
            case REGEX:
                regexMatchAndSet(parserRule, parserRuleType, line);
                break;

            case SEPARATOR:
                // Without a key separator this is a plain positional split; with one, the rule's
                // regex detects a header line whose group 1 lists the column names.
                if(Strings.isNullOrEmpty(parserRuleType.getKeySeparator())) {
                    separatorMatchAndSet(parserRule,parserRuleType,line);
                }
                else {
                    Matcher matcher = parserRuleType.getMatcher().reset(line);
                    if (matcher.find()) {
                        headerLine = line;
                        String extractedHeader = matcher.group(1);
                        this.keySeparator = parserRuleType.getKeySeparator();
                        // Arrays.asList gives a fixed-size list, which replaceAll may still change
                        // in place; '-' becomes '_' in each column name.
                        dynamicFields = Arrays.asList(extractedHeader.split(parserRuleType.getKeySeparator()));
                        dynamicFields.replaceAll(field -> field.replace('-', '_'));
                    }
                    // Transforms and lookups are applied whether or not the header matched.
                    setAttributes(attributesTransforms);
                    setLookup(parserAttributeLookupList);
                }
                break;

            case NORULETYPE:
                setAttributes(attributesTransforms);
                setLookup(parserAttributeLookupList);
                break;
            case LOGFORMAT:
                // The nested rule set writes into the same fields, but it skips normalisation and
                // time resolution, which run only from extractFields.
                getPrimaryParsedFields(line, parserRule.getSubPrimaryParserRuleList());
                applySkipRules(line,parserRule.getSubSkipParserRuleList());
                applyNonSkipRules(line,parserRule.getSubNonSkipParserRuleList());
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the value under the input key with its mapped value. When the entry has a matcher,
     * this happens only if the pattern is found in the value; values with no mapping stay as they
     * are. Each looked-up value must be a String.
     */
    private void setLookup(ArrayList<ParserAttributeLookupEntity> parserAttributeLookupList) {
        for (ParserAttributeLookupEntity parserAttributeLookupEntity : parserAttributeLookupList) {
            Matcher matcher = parserAttributeLookupEntity.getMatcher();
            Hashtable<String, String> lookUp = parserAttributeLookupEntity.getParserLookup();
            String inputKey = parserAttributeLookupEntity.getInputKey();
            String valueToBeChanged = (String) fields.get(inputKey);

            if (valueToBeChanged != null) {
                if (matcher != null) {
                    matcher.reset(valueToBeChanged);
                    if (matcher.find()) {
                        if (lookUp.get(valueToBeChanged) == null) {
                            fields.put(inputKey, valueToBeChanged);
                        } else {
                            fields.put(inputKey, lookUp.get(valueToBeChanged));
                        }
                    }
                } else {
                    if (lookUp.get(valueToBeChanged) == null) {
                        fields.put(inputKey, valueToBeChanged);
                    } else {
                        fields.put(inputKey, lookUp.get(valueToBeChanged));
                    }
                }
            }
        }
    }

    private void regexMatchAndSet(ParserRule parserRule, ParserRuleType parserRuleType, String line) {
        ArrayList<Attribute> attributes = parserRule.getAttributes();
        ArrayList<AttributesTransform> attributesTransforms = parserRule.getAttributesTransform();
        ArrayList<ParserAttributeLookupEntity> parserAttributeLookupList = parserRule.getParserAttributeLookup();
        Matcher matcher = parserRuleType.getMatcher();
        String applyOnLine = line;
        // applyOn lets a rule parse a field captured earlier instead of the whole line.
        if (parserRule.getApplyOn() != null && fields.containsKey(parserRule.getApplyOn())) {
            applyOnLine=String.valueOf(fields.get(parserRule.getApplyOn()));
        }
        boolean isMatched=false;
        // User-defined patterns go through a character sequence that ELAClpUtil can bound by
        // customRegexMatchTimeOut; on timeout the event is logged and isMatched stays false.
        // Built-in patterns use a plain find from index 0.
        if (parserRule.isUserDefined()) {
                StateFulCharSequence stateFulCharSequence = new StateFulCharSequence(applyOnLine);
                matcher.reset(stateFulCharSequence);
                try {
                    isMatched=ELAClpUtil.isPatternMatched(matcher, stateFulCharSequence, customRegexMatchTimeOut);
                } catch (TimeoutException e) {
                    LOGGER.log(Level.INFO, "Pattern match timeout exception for ruleId={0}, Pattern={1}",new Object[]{parserRule.getRuleId(),parserRuleType.getPattern()}); // No i18n
                }
        }
        else {
          matcher.reset(applyOnLine);
          isMatched=matcher.find(0);
        }
        if(isMatched) {
                for (Attribute attribute : attributes) {
                    // Group numbers of 0 or less are skipped; empty or non-participating groups
                    // are stored as "-".
                    if (attribute.getGroupNumber() > 0) {
                        String value = matcher.group(attribute.getGroupNumber());
                        if (Strings.isNullOrEmpty(value)) {
                            value ="-";
                        }
                        fields.put(attribute.getGroupName(), value);
                    }
                }
                // Transforms and lookups run only after a successful match.
                setAttributes(attributesTransforms);
                setLookup(parserAttributeLookupList);
        }
    }

    /**
     * Each separator match closes the current attribute. For example, "a|b|c" with separator \|
     * and attributes X, Y, Z gives X=a, Y=b, and Z gets the rest, "c", when the third find fails.
     * Text after surplus separators is dropped, and attributes beyond the first failed find stay
     * unset.
     */
    private void separatorMatchAndSet(ParserRule parserRule, ParserRuleType parserRuleType, String line) {
        Matcher matcher = parserRuleType.getMatcher();
        String applyOnLine = line;
        if (parserRule.getApplyOn() != null && fields.containsKey(parserRule.getApplyOn())) {
            applyOnLine=String.valueOf(fields.get(parserRule.getApplyOn()));
        }
        matcher.reset(applyOnLine);
        ArrayList<Attribute> attributeArrayList = parserRule.getAttributes();
        int index=0;
        for(Attribute attribute:attributeArrayList) {
            if(matcher.find()) {
                fields.put(attribute.getGroupName(),applyOnLine.substring(index,matcher.start()));
                index=matcher.end();
            }
            else
            {
                fields.put(attribute.getGroupName(),applyOnLine.substring(index));
                break;
            }
        }
    }

    private void resolveTime(String line) {

        // Returns early only when nothing was parsed and no prefix matcher exists.
        if(fields.isEmpty()&&this.namedDatePrefixMatcher ==null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        boolean isTimeParsed = false;
        if (!dateFormatSet.isEmpty()) {
            isTimeParsed = true;
            // Each distinct format is tried on DATE_STRING, and each success overwrites the
            // calendar, so the last format that parses wins; failures are logged at fine level.
            dateFormatSet.stream().distinct().forEach((dateFormat) -> {
                try {
                    Date date = null;
                    // Handled through java.time because in SimpleDateFormat 'S' counts
                    // milliseconds, so six fraction digits would not be read as microseconds.
                    if (dateFormat.equals("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX")) {    //No I18N
                        DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern(dateFormat).withZone(timeZone.toZoneId());
                        final OffsetDateTime offsetDateTime = OffsetDateTime.parse((String) fields.get("DATE_STRING"), dateTimeFormat);    //No I18N
                        date = Date.from(offsetDateTime.toInstant());
                    } else {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat,Locale.ENGLISH);
                        simpleDateFormat.setTimeZone(timeZone);
                        date = simpleDateFormat.parse((String) fields.get("DATE_STRING"));  //No I18N
                    }
                    calendar.setTime(date);
                    calendar.setTimeZone(TimeZone.getDefault());
                    // A year before 1980, or a NO_YEAR flag, is replaced by the current year; this
                    // covers formats without a year field, which parse to 1970.
                    if ((calendar.get(Calendar.YEAR) < 1980) || fields.containsKey("NO_YEAR")) {
                        calendar.set(Calendar.YEAR, year);
                    }
                } catch (Exception e) {
                    LOGGER.fine("IMPLOG : Exception while parsing date");
                }
            });
        } else if (fields.get("TIME_STRING") != null && fields.get("TIME_STRING").toString().length() > 0) {
            calendar.setTimeInMillis(NumberUtils.toLong(fields.get("TIME_STRING").toString()));
            isTimeParsed = true;
        }

        // When the prefix matches, it overrides any time parsed above; its named groups plus the
        // extractor's timezone id go to TimeUtil.
        if(this.namedDatePrefixMatcher!=null) {
            this.namedDatePrefixMatcher = this.namedDatePrefixMatcher.reset(line);
            if(this.namedDatePrefixMatcher.find(0)&&this.namedDatePrefixMatcher.groupCount()>0) {
                Map<String,String> map =this.namedDatePrefixMatcher.namedGroups();
                map.put("timezone",timeZone.getID());
                long time=TimeUtil.generateParsedTime(map);
                calendar.setTimeInMillis(time);
                isTimeParsed = true;
            }
        }
        // No source gave a time, so the previous line's TIME is reused if one exists, and the line
        // is flagged LOCALTIME.
        if (!isTimeParsed) {
            if(previousLogFieldSet.containsKey("TIME")) {
                fields.put("TIME",previousLogFieldSet.get("TIME"));
            }
            fields.put("LOCALTIME", true);
        }

        // Times more than one day in the future, or older than 315569520000 ms (ten years of
        // 365.2425 days), are replaced with the current time.
        if (calendar.getTimeInMillis() > (Calendar.getInstance().getTimeInMillis() + UniversalLogParserConstants.ONE_DAY_IN_MILLIS)||(calendar.getTimeInMillis() < (Calendar.getInstance().getTimeInMillis() - 315569520000L))) {
            calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        }
        // An existing TIME, whether set by a rule or by the fallback, is kept; HOUR and HOUROFDAY
        // are then not written.
        if (!fields.containsKey("TIME")) {
            fields.put("TIME", calendar.getTimeInMillis());
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            fields.put("HOUR", hourDf.format(calendar.getTime()));
            fields.put("HOUROFDAY", "" + calendar.get(Calendar.HOUR_OF_DAY));
        }
    }

    /**
     * OPEN stores a fixed value, or queues a date format for DATE_FORMAT_ keys. DERIVED fills
     * placeholders and skips an empty result. DERIVED-APPEND concatenates, so NOTE="a" with value
     * "b" gives "ab". Any other type is ignored.
     */
    private void setAttributes(ArrayList<AttributesTransform> attributesTransforms) {
        for (AttributesTransform attributesTransform : attributesTransforms) {
            String groupType = attributesTransform.getGroupType();
            String groupKey = attributesTransform.getGroupKey();
            String groupValue = attributesTransform.getGroupValue();
            if (groupType.equalsIgnoreCase("OPEN")) {   //No I18N
                if (groupKey.startsWith("DATE_FORMAT_")) {
                    dateFormatSet.add(groupValue);
                } else {
                    fields.put(groupKey, groupValue);
                }
            } else if (groupType.equalsIgnoreCase("DERIVED")) {   //No I18N
                String value = getDerivedValue(groupValue, fields);
                if(!Strings.isNullOrEmpty(value)) {
                    fields.put(groupKey, value);
                }
            } else if (groupType.equalsIgnoreCase("DERIVED-APPEND")) {
                String value;
                if (fields.get(groupKey) != null) {
                    value = fields.get(groupKey) + groupValue;
                } else {
                    value = groupValue;
                }
                fields.put(groupKey, value);
            }
        }
    }
}
