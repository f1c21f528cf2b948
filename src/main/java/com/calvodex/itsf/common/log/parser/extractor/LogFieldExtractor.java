/*
 * Turns one log line, either a String or a JSONObject, into named fields by running rule lists
 * that a ParserAdapter returns for per-format cache keys. The lists run in a fixed order: primary
 * rules, then skip rules, then predefined non-skip rules, then user-defined non-skip rules, and
 * finally time resolution. Each rule is dispatched by type to regex, separator, JSON, custom or
 * nested-format handling, after which its attribute transforms and value lookups are applied.
 * extractFields makes the caller's map the working `fields`, so every step reads and writes that
 * map directly. The collected date formats and the last TIME value carry state between steps and
 * between calls.
 */
package com.calvodex.itsf.common.log.parser.extractor;

import com.google.code.regexp.NamedMatcher;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.log.parser.Attribute;
import com.calvodex.itsf.common.log.parser.AttributesTransform;
import com.calvodex.itsf.common.log.parser.Constants;
import com.calvodex.itsf.common.log.parser.ParserAdapter;
import com.calvodex.itsf.common.log.parser.ParserApplyWhenCondition;
import com.calvodex.itsf.common.log.parser.ParserAttributeLookupEntity;
import com.calvodex.itsf.common.log.parser.ParserRule;
import com.calvodex.itsf.common.log.parser.ParserRuleType;
import com.calvodex.itsf.common.log.parser.util.TimeUtil;
import com.calvodex.itsf.common.settings.customparser.matcher.TimeLimitRegexCharSequence;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONPointer;
import org.json.JSONPointerException;

public class LogFieldExtractor extends BaseFieldExtractor {
	private static final Logger LOGGER = Logger.getLogger(LogFieldExtractor.class.getName());
	/**
	 * Captures the name inside each "_(NAME)" placeholder; the lazy group keeps "_(A)_(B)" as two
	 * separate names.
	 */
	private static final Pattern subPattern = Pattern.compile("_\\((.*?)\\)");
	/**
	 * One matcher is reused and reset by every getDerivedValue call.
	 */
	private Matcher subMatcher = subPattern.matcher(""); 

	/**
	 * Each key is "formatName#category", and the user-defined non-skip key adds "#userDefined", so
	 * both non-skip lists share a category yet are cached apart.
	 */
	private String primaryCacheKey;
	private String skipCacheKey;
	private String nonSkipPredefinedCacheKey;
	private String nonSkipUserDefinedCacheKey;

	/**
	 * Minutes and seconds are also zeroed on the calendar before formatting, so the result is the
	 * start of the hour in the JVM default zone.
	 */
	private final SimpleDateFormat hourDf = new SimpleDateFormat(
			"yyyy-MM-dd HH:00:00");

	/**
	 * Replaced by the caller's map on each extractFields call; this initial map only receives the
	 * fields parsed from the header line.
	 */
	private Map<String, Object> fields = new HashMap<String, Object>();
	/**
	 * Reused for every custom rule; only its "line" entry is overwritten before each handler call.
	 */
	private final JSONObject data = new JSONObject();

	ParserAdapter parserAdapter;

	/**
	 * Cleared at the start of each extractFields call and filled by OPEN transforms whose keys
	 * start with DATE_FORMAT_; resolveTime tries each distinct entry.
	 */
	private final ArrayList<String> dateFormatSet = new ArrayList<>();

	/**
	 * Holds only the TIME of the most recent call that produced one; it is the fallback for lines
	 * whose time cannot be found.
	 */
	private final Map<String, Object> previousLogFieldSet = new HashMap<String, Object>();

	/**
	 * When non-null, resolveTime matches it against the raw line and lets its named groups
	 * override every other time source.
	 */
	private NamedMatcher namedDatePrefixMatcher = null;

	private String formatName = null;

	/**
	 * The id is set to -1 because the name is given directly; the name alone builds the cache
	 * keys.
	 */
	public LogFieldExtractor(String formatName, Object headerLine) throws Exception {
		super(-1L);
		this.formatName = formatName;
		logFieldExtractorBaseActions(headerLine);
	}

	public LogFieldExtractor(final Long formatId, Object headerLine) throws Exception {
		super(formatId);
		this.formatName = ITSFFormatUtil.getFormatName(formatId);
		logFieldExtractorBaseActions(headerLine);
	}

	/**
	 * The adapter must be set before the header is parsed, because extractFields fetches its rules
	 * through it. A non-empty String header is parsed into this instance's own map, which can also
	 * seed the TIME fallback.
	 */
	private void logFieldExtractorBaseActions(Object headerLine) throws Exception {
		this.parserAdapter =  (ParserAdapter) ObjectFactory.getInstance().getImpl("PARSER_ADAPTER_IMPL");
		this.primaryCacheKey = String.join("#", formatName,
				Integer.toString(Constants.ParserRuleCategory.KEY_RULE.getRuleCategory()));
		this.skipCacheKey = String.join("#", formatName,
				Integer.toString(Constants.ParserRuleCategory.SKIP_RULE.getRuleCategory()));
		this.nonSkipPredefinedCacheKey = String.join("#", formatName,
				Integer.toString(Constants.ParserRuleCategory.NONSKIP_RULE.getRuleCategory()));
		this.nonSkipUserDefinedCacheKey = String.join("#", formatName,
				Integer.toString(Constants.ParserRuleCategory.NONSKIP_RULE.getRuleCategory()),"userDefined");
		if (headerLine instanceof String
				&& !Strings.isNullOrEmpty((String) headerLine)) {
			this.headerLine = (String) headerLine.toString();
			extractFields(fields, headerLine);
		}
	}

	/**
	 * Collects every placeholder name first and then substitutes each one. A name with no field is
	 * replaced by an empty string. Example: "_(HOST):_(PORT)" with HOST=web1 and no PORT gives
	 * "web1:".
	 */
	private String getDerivedValue(String pattern, Map fields) {
		subMatcher = subMatcher.reset(pattern);
		String returnValue = pattern;
		List<String> matchList = new ArrayList<String>();
		while (subMatcher.find()) {
			matchList.add(subMatcher.group(1));
		}
		for (String s : matchList) {
			String value = (String) fields.get(s);
			if (value != null) {
				returnValue = returnValue.replace("_(" + s + ")", value);
			} else {
				returnValue = returnValue.replace("_(" + s + ")", "");
			}
		}
		return returnValue;
	}

	/**
	 * An empty String line returns null before any rule runs. Rules run in list order until one
	 * sets SKIP_OTHER_PRIMARY_RULES to "1".
	 */
	private Map<String, Object> getPrimaryParsedFields(Object line, JSONArray primaryParserRules) throws JSONException {
		if ((line instanceof String) && Strings.isNullOrEmpty((String) line)) {
			return null;
		}
		for (int i = 0; i < primaryParserRules.length(); i++) {
			matchAndSetAttribute((ParserRule) primaryParserRules.get(i), line);
			// computeIfAbsent stores "0" when the flag is missing, so after the first rule the
			// flag is always present in the map.
			if (fields.computeIfAbsent("SKIP_OTHER_PRIMARY_RULES", key -> "0").equals("1")) {
				break;
			}
		}
		return fields;
	}

	/**
	 * The return value of the primary pass is ignored, so the skip and non-skip rules still run on
	 * an empty line. Apply-when conditions in later passes can test fields set by earlier ones.
	 */
	@Override
	public void extractFields(final Map<String, Object> dataMap, final Object line)
			throws Exception {
		this.fields = dataMap;
		dateFormatSet.clear();
		getPrimaryParsedFields(line, this.parserAdapter.getParserRules(primaryCacheKey));
		applySkipRules(line, this.parserAdapter.getParserRules(skipCacheKey));
		applyNonSkipRules(line, this.parserAdapter.getParserRules(nonSkipPredefinedCacheKey));
		applyNonSkipRules(line, this.parserAdapter.getParserRules(nonSkipUserDefinedCacheKey));
		resolveTime(line);
		if (this.fields.containsKey("TIME")) {
			this.previousLogFieldSet.put("TIME", this.fields.get("TIME"));
		}
	}

	/**
	 * A rule runs only if all of its apply-when conditions hold against the current fields;
	 * checking stops at the first one that fails. A rule with a null or empty condition list
	 * always runs.
	 */
	private void applySkipRules(Object line, JSONArray skipParserRules) throws JSONException {
		for (int i = 0; i < skipParserRules.length(); i++) {
			ParserRule skipParserRule = (ParserRule) skipParserRules.get(i);
			ArrayList<ParserApplyWhenCondition> applyWhenCondition = skipParserRule.getApplyWhenCondition();
			if (applyWhenCondition != null && applyWhenCondition.size() > 0) {
				Iterator itr  = applyWhenCondition.iterator();
				boolean applyWhenSatisfied = true;
				while (itr.hasNext()) {
					ParserApplyWhenCondition applyWhen = (ParserApplyWhenCondition)itr.next();
					if (!applyWhen.isConditionSatisfied(this.fields)) {
						applyWhenSatisfied = false;
						break;
					}
				}
				if (applyWhenSatisfied) {
					matchAndSetAttribute(skipParserRule, line);
				}
			} else {
				matchAndSetAttribute(skipParserRule, line);
			}
		}
	}

	/**
	 * Gates each rule exactly as applySkipRules does; the two methods differ only in the list they
	 * receive.
	 */
	private void applyNonSkipRules(Object line, JSONArray nonSkipParserRules) throws JSONException {
		for (int i = 0; i < nonSkipParserRules.length(); i++) {
			ParserRule nonSkipParserRule = (ParserRule) nonSkipParserRules.get(i);
			ArrayList<ParserApplyWhenCondition> applyWhenCondition = nonSkipParserRule.getApplyWhenCondition();
			if (applyWhenCondition != null && applyWhenCondition.size() > 0) {
				Iterator itr  = applyWhenCondition.iterator();
				boolean applyWhenSatisfied = true;
				while (itr.hasNext()) {
					ParserApplyWhenCondition applyWhen = (ParserApplyWhenCondition)itr.next();
					if (!applyWhen.isConditionSatisfied(this.fields)) {
						applyWhenSatisfied = false;
						break;
					}
				}
				if (applyWhenSatisfied) {
					matchAndSetAttribute(nonSkipParserRule, line);
				}
			} else {
				matchAndSetAttribute(nonSkipParserRule, line);
			}
		}
	}

	/**
	 * Regex rules apply their transforms and lookups only when the pattern matches, and separator
	 * rules apply none. LOGFORMAT recurses into the nested primary, skip and non-skip lists; it
	 * has no user-defined non-skip list.
	 */
	private void matchAndSetAttribute(ParserRule parserRule, Object line) throws JSONException {
		ParserRuleType parserRuleType = parserRule.getParserRuleType();
		ParserRuleType.PARSER_TYPE parserType = parserRuleType.getParserType();
		ArrayList<AttributesTransform> attributesTransforms = parserRule.getAttributesTransform();
		ArrayList<ParserAttributeLookupEntity> attributeLookups = parserRule.getParserAttributeLookup();
		switch (parserType) {
			case REGEX:
				regexMatchAndSet(parserRule, parserRuleType, line);
				break;

			case SEPARATOR:
				separatorMatchAndSet(parserRule, parserRuleType, line);
				break;

			case JSON:
				// With no break, a JSON rule also runs the custom handler of its rule type and
				// then its transforms and lookups.
				jsonMatchAndSet(parserRule, line);
				// continues into the custom handling below

			case CUSTOM:
				// The handler receives the current line inside data and may modify fields before
				// the transforms run.
				this.data.put("line", line);
				parserRuleType.getCustomParserRuleTypeHandler().postApplyWhenCondInvoke(parserRule, this.data, this.fields);
				setAttributes(attributesTransforms);
				setLookup(attributeLookups);
				break;

			case NORULETYPE:
				setAttributes(attributesTransforms);
				setLookup(attributeLookups);
				break;
			case LOGFORMAT:
				getPrimaryParsedFields(line, parserRule.getSubPrimaryParserRuleList());
				applySkipRules(line, parserRule.getSubSkipParserRuleList());
				applyNonSkipRules(line, parserRule.getSubNonSkipParserRuleList());
				break;
			default:
				break;
		}
	}

	/**
	 * For each lookup whose input field is non-null, the value is replaced by its table entry, or
	 * left unchanged when the table has no entry. If the lookup has a matcher, the replacement
	 * happens only when that matcher finds a match in the value. Example: table {E: ERROR} with
	 * LEVEL=E gives LEVEL=ERROR.
	 */
	private void setLookup(ArrayList<ParserAttributeLookupEntity> attributeLookups) {
		for (ParserAttributeLookupEntity attributeLookup : attributeLookups) {
			Matcher matcher = attributeLookup.getMatcher();
			Hashtable<String, String> lookUp = attributeLookup.getParserLookup();
			String inputKey = attributeLookup.getInputKey();
			String valueToBeChanged = (String) this.fields.get(inputKey);
			if (valueToBeChanged != null) {
				if (matcher != null) {
					matcher.reset(valueToBeChanged);
					if (matcher.find()) {
						if (lookUp.get(valueToBeChanged) == null) {
							this.fields.put(inputKey, valueToBeChanged);
						} else {
							this.fields.put(inputKey, lookUp.get(valueToBeChanged));
						}
					}
				} else {
					if (lookUp.get(valueToBeChanged) == null) {
						this.fields.put(inputKey, valueToBeChanged);
					} else {
						this.fields.put(inputKey, lookUp.get(valueToBeChanged));

					}
				}
			}
		}
	}

	/**
	 * A JSONObject line is matched against its JSON text; any other type is skipped without
	 * setting fields.
	 */
	private void regexMatchAndSet(ParserRule parserRule, ParserRuleType parserRuleType, Object line) {
		if(line instanceof String)
		{
			regexMatchAndSet(parserRule, parserRuleType, (String)line);
		}
		else if(line instanceof JSONObject)
		{
			regexMatchAndSet(parserRule, parserRuleType, line.toString());
		}
	}

	private void regexMatchAndSet(ParserRule parserRule, ParserRuleType parserRuleType, String line) {
		ArrayList<Attribute> attributes = parserRule.getAttributes();
		ArrayList<AttributesTransform> attributesTransforms = parserRule.getAttributesTransform();
		ArrayList<ParserAttributeLookupEntity> attributeLookups = parserRule.getParserAttributeLookup();
		Pattern pattern = parserRuleType.getPattern();
		String applyOnLine = line;
		// applyOn redirects matching to an existing field's string form instead of the whole line.
		if (parserRule.getApplyOn() != null && this.fields.containsKey(parserRule.getApplyOn())) {
			applyOnLine = String.valueOf(this.fields.get(parserRule.getApplyOn()));
		}
		Matcher matcher;
		boolean isMatched=false;
		if (parserRule.isUserDefined()) {
			// User-defined patterns run over a time-limited sequence; on timeout the rule counts
			// as unmatched and only a log entry is written.
			TimeLimitRegexCharSequence charSequence = new TimeLimitRegexCharSequence(applyOnLine, 40L);
			matcher = pattern.matcher(charSequence);
			try {
				isMatched = matcher.find();
			} catch(UncheckedTimeoutException e) {
				LOGGER.log(Level.INFO, "Pattern match timeout exception for ruleId={0}, Pattern={1}", new Object[] {parserRule.getRuleId(), parserRuleType.getPattern()});
			}
		} else {
			matcher = pattern.matcher(applyOnLine);
			// Predefined patterns search from the start without a time limit.
			isMatched = matcher.find(0);
		}		
		if (isMatched) {
			for (Attribute attribute : attributes) {
				// Only attributes with a positive group number take a value; an empty or unmatched
				// group is stored as "-" and every value is trimmed.
				if (attribute.getGroupNumber() > 0) {
					String value = matcher.group(attribute.getGroupNumber());
					if (Strings.isNullOrEmpty(value)) {
						value = "-";
					}
					this.fields.put(attribute.getGroupName(), value.trim());
				}
			}
			setAttributes(attributesTransforms);
			setLookup(attributeLookups);
		}
	}

	/**
	 * Separator rules apply only to String lines; JSON lines are ignored here.
	 */
	private void separatorMatchAndSet(ParserRule parserRule, ParserRuleType parserRuleType, Object line) {
		if(line instanceof String)
		{
			separatorMatchAndSet(parserRule, parserRuleType, (String)line);
		}
	}

	/**
	 * Each separator match closes the next attribute's value. When no separator is left, the
	 * current attribute takes the rest of the text and any later attributes stay unset. Example:
	 * "," on "a,b,c" with attributes X and Y gives X=a, Y=b, and "c" is dropped.
	 */
	private void separatorMatchAndSet(ParserRule parserRule, ParserRuleType parserRuleType, String line) {
		Pattern pattern = parserRuleType.getPattern();
		String applyOnLine = line;
		if (parserRule.getApplyOn() != null && this.fields.containsKey(parserRule.getApplyOn())) {
			applyOnLine = String.valueOf(this.fields.get(parserRule.getApplyOn()));
		}
		Matcher matcher = pattern.matcher(applyOnLine);
		ArrayList<Attribute> attributes = parserRule.getAttributes();
		int index = 0;
		for (Attribute attribute : attributes) {
			if (!matcher.find()) {
				this.fields.put(attribute.getGroupName(), applyOnLine.substring(index));
				break;
			}
			this.fields.put(attribute.getGroupName(), applyOnLine.substring(index, matcher.start()));
			index = matcher.end();
		}
	}

	/**
	 * Dots become pointer separators and an escaped dot stays literal. Example: "a.b\.c" becomes
	 * "a/b\/c" and then "/a/b.c".
	 */
	private static String convertDbKeyToPointerKey(String dbKey) {
		return "/" + dbKey.replace(".", "/").replace("\\/", ".");
	}

	/**
	 * A String is parsed as JSON first; if parsing fails, nothing is stored and only a log entry
	 * is written.
	 */
	private void jsonMatchAndSet(ParserRule parserRule, Object applyOnLine) {
		if(applyOnLine instanceof String)
		{
			try
			{
				jsonMatchAndSet(parserRule, new JSONObject(applyOnLine.toString()));
			}
			catch(JSONException e)
			{
				LOGGER.log(Level.INFO, "Exception while parsing JSON : invalid JSON string provided");
			}
		}
		else if(applyOnLine instanceof JSONObject)
		{
			jsonMatchAndSet(parserRule, (JSONObject) applyOnLine);
		}
	}

	private void jsonMatchAndSet(ParserRule parserRule, JSONObject applyOnLine) {
		try {
			for (Attribute attribute : parserRule.getAttributes()) {
				JSONPointer pointer = new JSONPointer(convertDbKeyToPointerKey(attribute.getGroupValue()));
				try
				{
					Object value = pointer.queryFrom(applyOnLine);
					// Arrays are stored as their JSON text, and other values as the object the
					// pointer query returns.
					this.fields.put(attribute.getGroupName(), value instanceof JSONArray ? value.toString() : value);
				} catch(JSONPointerException jsonPointerException)
				{
					// Only a failed pointer query maps to "-"; any other exception ends the loop,
					// leaving the remaining attributes unset.
					this.fields.put(attribute.getGroupName(), "-");
					LOGGER.log(Level.INFO, "Exception while parsing JSON : unknown JSON path specified");
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while parsing JSON");
		}
	}

	/**
	 * Returns early only when there are no fields and no date-prefix matcher. The calendar starts
	 * at now and is overwritten by the collected date formats, otherwise by TIME_STRING, and in
	 * either case by the prefix matcher.
	 */
	private void resolveTime(Object line) {
		if (this.fields.isEmpty() && namedDatePrefixMatcher == null) {
			return;
		}
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		boolean isTimeParsed = false;
		if (!dateFormatSet.isEmpty()) {
			// Set as soon as any format was collected, even if every parse fails, which leaves the
			// calendar at now.
			isTimeParsed = true;
			dateFormatSet.stream().distinct().forEach( (dateFormat) -> {
				try {
					Date date = null;
					// This one format goes through java.time because it has six fraction digits
					// and an offset; every other format uses SimpleDateFormat in the configured
					// zone.
					if (dateFormat.equals("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX")) {
						DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern(dateFormat).withZone(timeZone.toZoneId());
						OffsetDateTime offsetDateTime = OffsetDateTime.parse((String)fields.get("DATE_STRING"), dateTimeFormat);
						date = Date.from(offsetDateTime.toInstant());
					} else {
						final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
						simpleDateFormat.setTimeZone(timeZone);
						date = simpleDateFormat.parse((String) this.fields.get("DATE_STRING"));
					}
					calendar.setTime(date);
					calendar.setTimeZone(TimeZone.getDefault());
					// Dates before 1980, or marked NO_YEAR, keep their day and time but get the
					// current year.
					if ((calendar.get(Calendar.YEAR) < 1980) || (this.fields.containsKey("NO_YEAR"))) {
						calendar.set(Calendar.YEAR, year);
					}

				} catch (Exception e) {
					LOGGER.log(Level.FINE, "Exception while parsing date", e);
				}
			});
		} 
		else if ((this.fields.get("TIME_STRING") != null) && (this.fields.get("TIME_STRING").toString().length() > 0)) {
			// A non-numeric TIME_STRING becomes 0, which then fails the range check below and
			// falls back to now.
			calendar.setTimeInMillis( NumberUtils.toLong( this.fields.get("TIME_STRING").toString() ));
			isTimeParsed = true;
		}

		if(namedDatePrefixMatcher != null)
		{
			namedDatePrefixMatcher = namedDatePrefixMatcher.reset((String)line);
			if( namedDatePrefixMatcher.find(0)  && namedDatePrefixMatcher.groupCount() > 0 )	
			{
				Long time = TimeUtil.generateParsedTime(namedDatePrefixMatcher.namedGroups());
				calendar.setTimeInMillis(time);
				isTimeParsed = true;
			}
		}

		// With no parsed time, the previous line's TIME is copied. Because it is a Long, the block
		// below then keeps it and sets neither hour nor HOUROFDAY.
		if (!isTimeParsed) {
			if (this.previousLogFieldSet.containsKey("TIME")) {
				this.fields.put("TIME", this.previousLogFieldSet.get("TIME"));
			}
			this.fields.put("LOCALTIME", true);
		}
		// times more than a day ahead or about ten years back fall back to now
		if ((calendar.getTimeInMillis() > Calendar.getInstance()
				.getTimeInMillis()
				+ Constants.ONE_DAY_IN_MILLIS)
				|| (calendar.getTimeInMillis() < Calendar.getInstance()
						.getTimeInMillis() - 315569520000L)) {
			calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
		}
		// A Long TIME that is already present, set by a rule or by the fallback, is kept. Example:
		// 14:37:12.500 stores the millis, hour "yyyy-MM-dd 14:00:00" and HOUROFDAY "14".
		if ((!fields.containsKey("TIME"))
				|| ((fields.containsKey("TIME")) && (!(fields
				.get("TIME") instanceof Long)))) {
			fields.put("TIME", calendar.getTimeInMillis());
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			fields.put("hour", hourDf.format(calendar.getTime()));
			fields.put("HOUROFDAY", ""
					+ calendar.get(Calendar.HOUR_OF_DAY));
		}
	}

	/**
	 * OPEN stores a constant, except that DATE_FORMAT_ keys queue a date format instead. DERIVED
	 * fills placeholders, stores log_msg (in any case) as MESSAGE, and skips empty results.
	 * DERIVED-APPEND adds the literal text to the existing value, or sets it when absent. Example:
	 * MESSAGE="abc" with value "!" gives "abc!". Other types are ignored.
	 */
	private void setAttributes(
			ArrayList<AttributesTransform> attributesTransforms) {
		for (AttributesTransform attributesTransform : attributesTransforms) {
			String groupType = attributesTransform.getGroupType();
			String groupKey = attributesTransform.getGroupKey();
			String groupValue = attributesTransform.getGroupValue();
			if (groupType.equalsIgnoreCase("OPEN")) {
				if (groupKey.startsWith("DATE_FORMAT_")) {
					dateFormatSet.add(groupValue);
				} else {
					this.fields.put(groupKey, groupValue);
				}
			} else if (groupType.equalsIgnoreCase("DERIVED")) {
				String value = getDerivedValue(groupValue, this.fields);
				if (groupKey.equalsIgnoreCase("log_msg")) {
					groupKey = "MESSAGE";
				}
				if (!Strings.isNullOrEmpty(value)) {
					this.fields.put(groupKey, value);
				}
			}
			else if (groupType.equalsIgnoreCase("DERIVED-APPEND")) {
				String value;
				if (this.fields.get(groupKey) != null) {
					value = this.fields.get(groupKey) + groupValue;
				}
				else {
					value = groupValue;
				}
				this.fields.put(groupKey, value);
			}			
		}
	}

}
