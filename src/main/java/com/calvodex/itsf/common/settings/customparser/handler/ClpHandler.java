/*
 * Handles custom log parser rule requests: it checks regex and JSON-path rules against sample
 * logs, adds, edits, deletes, enables and disables rules, keeps the ADS field tables in step with
 * each rule's fields, and builds criteria-builder options and format lists. Add and edit first run
 * checkRuleData, which writes derived keys (allAttributes, newAttributes, deleteAttributes,
 * openAttributes, criteria) back into the request JSON and then validates it. Next comes
 * adsFieldCheck for the custom field limit, then handleADSFieldChanges, then the ClpDbUtil write,
 * then the adapter callbacks. Later steps read keys that earlier steps put into the same request
 * object, so this order must be kept. Messages use the caller's locale bundle, which is fixed when
 * the handler is built.
 */
package com.calvodex.itsf.common.settings.customparser.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.constants.ITSFConstants;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.customparser.adapter.CLPAdapter;
import com.calvodex.itsf.common.settings.customparser.generator.TemplateRegexMatcher;
import com.calvodex.itsf.common.settings.customparser.matcher.TimeLimitRegexCharSequence;
import com.calvodex.itsf.common.settings.customparser.matcher.TimedPatternValidator;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;
import com.calvodex.itsf.common.settings.customparser.util.ClpDbUtil;
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONPointer;

public class ClpHandler {

    /**
     * Resolved once from the request locale and read only through getI18nValue, so one handler
     * serves a single locale.
     */
    private final ADSResourceBundle adsResourceBundle;

	public ClpHandler(ClientRequestHandler clientRequestHandler) throws Exception {
        adsResourceBundle = I18N.getInstance().getBundle(clientRequestHandler.getLocale());
	}

    private static final Logger LOGGER = Logger.getLogger(ClpHandler.class.getName());

	/**
	 * Failures from BaseStatusCode go into response as isFailed and failReason instead of being
	 * thrown, and the method then returns an empty array. A missing pattern or log key still
	 * throws JSONException. The pattern's syntax is checked before matching, so a pattern with bad
	 * syntax never reaches the matcher.
	 */
	public JSONArray parseLogAndGetFields(JSONObject requestJson, JSONObject response) throws JSONException {
		JSONArray fieldDetailsArr = new JSONArray();
		try {
			String pattern = requestJson.getString("pattern");
			String log = requestJson.getString("log");
			validatePatternSyntax(pattern);
			matchLogWithPattern(pattern, log);
			fieldDetailsArr = ClpUtils.getFieldDetails(pattern, log);
		} catch (BaseStatusCode e) {
			response.put("isFailed", true);
			// The display text is used as a bundle key; if it is not a key, getI18nValue returns
			// the text itself.
			response.put("failReason", getI18nValue(((BaseStatusCode) e).getDisplayText()));
		}
		return fieldDetailsArr;
	}

	/**
	 * Any lookup failure returns the input unchanged, so callers may pass either a bundle key or
	 * text that is already readable, such as the message built in validateRuleData for an unknown
	 * format.
	 */
	public String getI18nValue(String key) {
		try {
			return adsResourceBundle.getString(key);
		} catch (Exception e) {
			return key;
		}
	}
	
	/**
	 * checkRuleData must run first because it writes newAttributes, deleteAttributes and
	 * allAttributes into ruleDataJson, and both adsFieldCheck and handleADSFieldChanges read those
	 * keys. Fields are changed before the rule row is stored, so fieldNameVsServerValue is already
	 * on the request when addCustomParserRule gets it.
	 */
	public void addRule(JSONObject ruleDataJson) throws Exception {
		// validate pattern and entire data
		// update parser rule db (update parser ad sync db)
		// update ad-gc field db (new fields updated (data which can be derived from rule data)
		// update log type vs field (mark them as custom fields)
		checkRuleData(ruleDataJson);
		adsFieldCheck(ruleDataJson);
		handleADSFieldChanges(ruleDataJson);
		ClpDbUtil.addCustomParserRule(ruleDataJson);
        String formatName=ruleDataJson.getString("formatName");
		ClpUtils.getClpAdapter().onRuleUpdate(ClpUtils.ActionType.ADDED,Collections.singletonList(ruleDataJson.getString("ruleName")));
        ClpUtils.getClpAdapter().onFormatUpdate(formatName);
        // Of the write paths in this class, only addRule resets these two caches; edit, delete and
        // enable paths leave them as they are.
        SearchUtil.setPredefinedLogTypeData(null);
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).setLogTypeFieldDetails(null);
	}
	
	/**
	 * The rule is replaced, not updated in place: the row under oldRuleName is removed and the new
	 * data is inserted. oldRuleName is read with getString, so it must be present, but if it is
	 * empty, normalization treats the request as a new rule and computes no deleteAttributes.
	 */
	public void editRule(JSONObject ruleDataJson) throws Exception {
		// to MODIFY Context
		checkRuleData(ruleDataJson);
        String formatName=ruleDataJson.getString("formatName");
        String ruleName=ruleDataJson.getString("ruleName");
        String oldRuleName=ruleDataJson.getString("oldRuleName");
        adsFieldCheck(ruleDataJson);
		// The adapter sees the normalized request, including deleteAttributes, before any field or
		// rule data is changed.
		ClpUtils.getClpAdapter().canUpdateRule(ruleDataJson);
		// handle Field Changes
		handleADSFieldChanges(ruleDataJson);
		// remove old rule
		ClpDbUtil.removeCustomParserRule(formatName, oldRuleName);
		// Add new Rule
		ClpDbUtil.addCustomParserRule(ruleDataJson);
		ClpUtils.getClpAdapter().onFormatUpdate(formatName);
		ClpUtils.getClpAdapter().onRuleUpdate(ClpUtils.ActionType.MODIFIED,Collections.singletonList(ruleName));
	}
	
	public void deleteRules(JSONObject ruleDataJson) throws Exception {
		// to DELETE Context
		String formatName = ruleDataJson.getString("formatName");
		List<String> rules = JSONUtil.toList(ruleDataJson.getJSONArray("rules"));
		// Exactly one rule per call; an empty list or several names are rejected before any
		// lookup.
		if(rules.size()!=1) {
			throw new IllegalArgumentException("Rules length is not 1");//No I18N
		}
		String ruleName = rules.get(0);
		// The rule's fields and open attributes are collected before the rule is removed, because
		// after removal the lookup would return nothing to clean up.
		List<String> fields = ClpApi.getFieldsAndOpenAttributes(formatName, ruleName);
		canDeleteFields(formatName, fields);
		ClpDbUtil.adsFieldsRemoveCustomField(fields, formatName);
		ClpDbUtil.removeCustomParserRule(formatName, ruleName);
		ClpUtils.getClpAdapter().onRuleUpdate(ClpUtils.ActionType.DELETED,rules);
		ClpUtils.getClpAdapter().onFormatUpdate(formatName);
	}
	
	/**
	 * Enables or disables many rules with one UpdateQuery joined across the four parser tables.
	 * Rows are limited by the shared CLP criteria, the format name and an IN list of rule names.
	 * Unlike delete, no field tables are touched.
	 */
	public void updateRules(JSONObject ruleDataJson,boolean isEnable) throws Exception {
		String formatName = ruleDataJson.getString("formatName");
		List<String> rules = JSONUtil.toList(ruleDataJson.getJSONArray("rules"));//No I18N
        UpdateQuery updateQuery=new UpdateQueryImpl("Parser_Rules"); //No I18N

        List<String> tableNames= Arrays.asList("Parser_Rules","Parser_Locale2FormatMapping","Parser_Locale","Parser_LogFormats");//No I18N
        List<Join> joins=QueryConstructor.getJoins(tableNames);
        joins.forEach(updateQuery::addJoin);

        Criteria criteria = ClpDbUtil.getClpCriteria()
                .and(Column.getColumn("Parser_LogFormats","FORMAT_NAME"),formatName,QueryConstants.EQUAL)
                .and(Column.getColumn("Parser_Rules","RULE_NAME"),rules.toArray(),QueryConstants.IN);//No I18N

        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("IS_ENABLE",isEnable);//No I18N
        CommonUtil.getPersistence().update(updateQuery);
		ClpUtils.getClpAdapter().onRuleUpdate(isEnable?ClpUtils.ActionType.ENABLED:ClpUtils.ActionType.DISABLED,rules);
		ClpUtils.getClpAdapter().onFormatUpdate(formatName);
	}

	/**
	 * Builds a minimal request holding only formatName and deleteAttributes, so the adapter's
	 * canUpdateRule check used for edits also governs deletions. Field names are converted to the
	 * ADS case convention first, as in normalizeRuleRequestData.
	 */
	private static void canDeleteFields(String formatName, List<String> fields) throws Exception {
		JSONObject ruleDataJson = new JSONObject();
		CLPAdapter clpAdapter = ClpUtils.getClpAdapter();
		ruleDataJson.put("deleteAttributes", new JSONArray(fields.stream().map(clpAdapter::toAdsFieldCaseConvention).collect(Collectors.toList())));
		ruleDataJson.put("formatName", formatName);
		clpAdapter.canUpdateRule(ruleDataJson);
	}

	/**
	 * Only the format's custom fields are checked and removed here; no rule rows are deleted and
	 * no adapter notification is sent, unlike deleteAllCustomRules.
	 */
	public void deleteAllRulesOfCustomFormat(String formatName) throws Exception {
		List<String> fields = ClpApi.getFieldsAndOpenAttributes(formatName);
		canDeleteFields(formatName, fields);
		ClpDbUtil.adsFieldsRemoveCustomField(fields, formatName);
	}

	public void deleteAllCustomRules(String formatName) throws Exception {
		List<String> fields = ClpApi.getFieldsAndOpenAttributes(formatName);
		canDeleteFields(formatName, fields);
		//DB Get all rules
		DataObject rulesDataObject = ClpDbUtil.getRulesDataObject(formatName, null, false);
		Iterator<?> rows = rulesDataObject.getRows("Parser_Rules");//No I18N
		List<String> ruleNames = new ArrayList<>();
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			ruleNames.add((String) row.get("RULE_NAME"));//No I18N
		}
		ClpDbUtil.adsFieldsRemoveCustomField(fields, formatName);
		// A null rule name is passed here, matching the null used above to read all of the
		// format's rules.
		ClpDbUtil.removeCustomParserRule(formatName, null);
		ClpUtils.getClpAdapter().onFormatUpdate(formatName);
		ClpUtils.getClpAdapter().onRuleUpdate(ClpUtils.ActionType.DELETED,ruleNames);
	}

	/**
	 * Same two steps as validateAddRuleRequest. Normalization must come before validation, because
	 * validation reads allAttributes, method and the parsed criteria array.
	 */
	private void checkRuleData(JSONObject ruleDataJson) throws Exception {
		normalizeRuleRequestData(ruleDataJson);
		validateRuleData(ruleDataJson);
	}

	/**
	 * Splits the request's attribute entries into open attributes (name to fixed value) and parsed
	 * attributes. allAttributes lists open names first, then parsed names. For edits it also works
	 * out which display names are new and which old fields are gone. Names are trimmed, but they
	 * are compared case-sensitively here, while validateFields compares them in lower case.
	 */
	private void normalizeRuleRequestData(JSONObject ruleDataJson) throws Exception {
		String formatName = ruleDataJson.getString("formatName");//No I18N
		String oldRuleName = ruleDataJson.optString("oldRuleName");//No I18N
		boolean isNewRule = StringUtil.isNullOrEmpty(oldRuleName);
		String method = ruleDataJson.optString("method","regex");//No I18N
		// The request must carry an attributes array, because the loop below calls length() on it
		// directly.
		JSONArray attributesJson = ruleDataJson.optJSONArray("attributes");//No I18N
		Map<String, String> openAttributes = new HashMap<>();
		Map<String, String> attributesAndPaths = new HashMap<>();
		List<String> allAttributes = new ArrayList<>();
		List<String> attributes = new ArrayList<>();
		JSONObject fieldToPrefixSuffix = new JSONObject();
		// The object is attached before it is filled; entries added in the loop still appear
		// because the same reference is stored. Each entry keeps the whole attribute object of a
		// parsed field under its name.
		ruleDataJson.put("fieldToPrefixSuffix", fieldToPrefixSuffix);//No I18N
		CLPAdapter clpAdapter = ClpUtils.getClpAdapter();
		for (int i = 0; i < attributesJson.length(); i++) {
			JSONObject attributeJSONObject = attributesJson.getJSONObject(i);
			String newName = attributeJSONObject.getString("name").trim();//No I18N
			boolean isOpen = attributeJSONObject.getBoolean("isOpen");//No I18N
			if (isOpen) {
				openAttributes.put(newName, attributeJSONObject.optString("value").trim());//No I18N
				allAttributes.add(newName);
			} else {
				fieldToPrefixSuffix.put(newName, attributeJSONObject);
				attributes.add(newName);
				if (method.equals("json")) {//No I18N
					// A JSON-method attribute with no path defaults to "/".
					attributesAndPaths.put(newName, attributeJSONObject.optString("path", "/"));//No I18N
				}
			}
		}
		// For regex rules the parsed field list comes from the pattern's named groups, not from
		// the request. Request names that are not groups stay only in fieldToPrefixSuffix. Methods
		// other than regex and json keep the request's parsed names and get no attributesAndPaths.
		if (method.equals("regex")) {// No i18N
			String pattern = ruleDataJson.getString("pattern");//No I18N
			validatePatternSyntax(pattern);
			NamedPattern namedPattern = NamedPattern.compile(pattern);
			attributes.clear();
			attributes.addAll(namedPattern.groupNames());
		} else if (method.equals("json")) {//No I18N
			ruleDataJson.put("attributesAndPaths", new JSONObject(attributesAndPaths));
		}
		allAttributes.addAll(attributes);
		ruleDataJson.put("allAttributes", new JSONArray(allAttributes));//No I18N
		Collection<String> newAttributes = new ArrayList<>(allAttributes);
		// Worked example: old fields have display names Src and Dst, and the new allAttributes is
		// [Src, User]. newAttributes becomes [User]. After removeAll, the key set keeps only Dst,
		// so deleteAttributes holds Dst's internal field name. Old fields that have no entry in
		// the display-name map are ignored in both results.
		if (!isNewRule) {
			Map<String, String> nameToDisplayNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
			Collection<String> oldAttributes = ClpApi.getFieldsAndOpenAttributes(formatName, oldRuleName).stream().map(clpAdapter::toAdsFieldCaseConvention).collect(Collectors.toList());
			Map<String, String> oldAttrDisplayNameToNameMap = new HashMap<>();
			for (String field : oldAttributes) {
				if(nameToDisplayNameMap.containsKey(field)){
					oldAttrDisplayNameToNameMap.put(nameToDisplayNameMap.get(field), field);
				}
			}
			newAttributes.removeAll(oldAttrDisplayNameToNameMap.keySet());
			// removing from the key set view also drops the entries from the map, leaving only deleted fields
			Set<String> deletedAttributes = oldAttrDisplayNameToNameMap.keySet();
			deletedAttributes.removeAll(allAttributes);
			ruleDataJson.put("deleteAttributes", new JSONArray(oldAttrDisplayNameToNameMap.values()));
		}
		ruleDataJson.put("attributes", new JSONArray(attributes));//No I18N
		ruleDataJson.put("newAttributes", new JSONArray(newAttributes));//No I18N
		ruleDataJson.put("openAttributes", new JSONObject(openAttributes));//No I18N
		// Criteria arrive as a JSON string; optString gives "" when the key is absent, and an
		// empty array is stored. The key is always replaced with an array, which validateRuleData
		// reads with getJSONArray.
		String criteriaString = ruleDataJson.optString("criteria");
		JSONArray criteria = new JSONArray();
        if (!criteriaString.isEmpty()) {
            criteria = new JSONArray(criteriaString);
            ClpUtils.normalizeCriteria(criteria);
        }
        ruleDataJson.put("criteria", criteria);//No I18N
	}

	/**
	 * Checks run in this order: at least one attribute, rule name not taken, field name rules,
	 * sample log match, criteria value length, and format existence. The first failure throws a
	 * BaseStatusCode.
	 */
	private void validateRuleData(JSONObject ruleDataJson) throws Exception {
		String formatName = ruleDataJson.getString("formatName");//No I18N
		String ruleName = ruleDataJson.getString("ruleName");//No I18N
		String oldRuleName = ruleDataJson.optString("oldRuleName");//No I18N
		String pattern = ruleDataJson.optString("pattern");//No I18N
		// Read with getString, so method must be in the request; the "regex" default in
		// normalization is not written back.
		String method = ruleDataJson.getString("method");//No I18N
		// Basic Checks
		JSONArray allAttributesJson = ruleDataJson.optJSONArray("allAttributes");//No I18N
		if (JSONUtil.isEmpty(allAttributesJson)) {
			throw BaseStatusCode.getBaseStatusCode(4097, "its.clp.emptyFields");
        }
        List<String> allAttributes = JSONUtil.toList(allAttributesJson);
        // A new rule has an empty oldRuleName, so any stored rule with the same name rejects it.
        // An edit that only changes letter case skips the lookup.
        if (!ruleName.equalsIgnoreCase(oldRuleName)) {
        	DataObject rulesDataObject = ClpDbUtil.getRulesDataObject(formatName, ruleName, false);
            if (!rulesDataObject.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(1005001);
            }
        }
		validateFields(formatName, allAttributes, oldRuleName);
        // The sample log is matched only for regex rules that are not edits and only when a log is
        // given.
        if (!ruleDataJson.optBoolean("isEdit") && method.equals("regex")) { //No I18N
            String log = ruleDataJson.optString("log"); //No I18N
            if (!log.isEmpty()) {
                matchLogWithPattern(pattern, log);
            }
        }
		JSONArray criteria = ruleDataJson.getJSONArray("criteria");//No I18N
        for (int i = 0; i < criteria.length(); i++) {
            String value = criteria.getJSONObject(i).getString("value");//No I18N
            // A criteria value of exactly 10000 characters is accepted; 10001 fails.
            if (value.length() > 10000) {
                throw BaseStatusCode.getBaseStatusCode(4097, "its.clp.applyWhenLengthExceeded");
            }
        }
		if (ClpDbUtil.getLocaleMapForFormat(formatName).isEmpty()) {
			// This text is not a bundle key; getI18nValue would return it unchanged.
			throw BaseStatusCode.getBaseStatusCode(4097, "LogFormat provided is not present in Parser_Log_format table: " + formatName); //No I18N
        }
	}

	/**
	 * The third argument bounds the match. A completed non-match gives status 1005002, and a
	 * TimeoutException gives 1005003, so the caller can tell a pattern that does not fit from one
	 * that ran too long.
	 */
	private static void matchLogWithPattern(String pattern, String log) throws BaseStatusCode {
        try {
            boolean isMatched=TimedPatternValidator.matchPattern(log,pattern,500);
            if(!isMatched){
                throw BaseStatusCode.getBaseStatusCode(1005002);
            }
        }catch (TimeoutException te){
            throw BaseStatusCode.getBaseStatusCode(1005003);
        }
	}

	/**
	 * Every check compares names in lower case except the length and underscore checks. Example:
	 * ["Src", "src"] gives a set of one element against a list of two, so the duplicate alert
	 * names both.
	 */
	private void validateFields(String formatName, List<String> fields, String oldRuleName) throws Exception {
		Set<String> lowerCaseNewFields = fields.stream().map(String::toLowerCase).collect(Collectors.toSet());
		boolean noDuplicates = fields.size() == lowerCaseNewFields.size();
        if (!noDuplicates) {
            throw BaseStatusCode.getBaseStatusCode(4097, getI18nValue("its.clp.duplicateFieldAlert") + " - " + convertErrorFieldsToDisplayFormat(fields));//No I18N
        }

		Collection<String> lengthErrorFields = fields.stream().filter(field -> field.length() > 25).collect(Collectors.toList());
		if (!lengthErrorFields.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(4097, getI18nValue("its.clp.fieldLengthExceeded") + " - " + convertErrorFieldsToDisplayFormat(lengthErrorFields));//No I18N
		}

		CLPAdapter clpAdapter = ClpUtils.getClpAdapter();
		Set<String> restrictedFieldNames = clpAdapter.getRestrictedFieldNames().stream().map(String::toLowerCase).collect(Collectors.toSet());
		// and, or and not are always restricted on top of the adapter's list.
		restrictedFieldNames.addAll(Arrays.asList("and", "or", "not"));
		// After retainAll, the set holds only restricted names this rule actually uses, which the
		// alert then lists.
		restrictedFieldNames.retainAll(lowerCaseNewFields);
        if (!restrictedFieldNames.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(4097, getI18nValue("its.clp.restrictedFieldNameAlert") + " - " + convertErrorFieldsToDisplayFormat(restrictedFieldNames));//No I18N
		}

		Criteria currentRuleExistingFields = null;
		// On edit, the old rule's own fields are excluded from the already-indexed check, so
		// keeping a field that the rule already defines does not conflict with itself.
		if (StringUtil.isNotNullAndNotEmpty(oldRuleName)) {
			currentRuleExistingFields = new Criteria(Column.getColumn("ADSFields", "NAME"), ClpApi.getFieldsAndOpenAttributes(formatName, oldRuleName).stream().map(clpAdapter::toAdsFieldCaseConvention).toArray(), QueryConstants.NOT_IN);
        }
        Set<String> logTypeFields = ClpDbUtil.getAdsFieldPredefinedNameCustomDisplay(formatName, currentRuleExistingFields).stream().map(String::toLowerCase).collect(Collectors.toSet());
        logTypeFields.retainAll(lowerCaseNewFields);
        if (!logTypeFields.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(4097, getI18nValue("its.clp.fieldAlreadyIndex") + " - " + convertErrorFieldsToDisplayFormat(logTypeFields));//No I18N
        }
		Collection<String> startsWithUnderscoreFields = fields.stream().filter(field -> field.startsWith("_")).collect(Collectors.toList());//No I18N
		if (!startsWithUnderscoreFields.isEmpty()) {
			throw BaseStatusCode.getBaseStatusCode(4097, getI18nValue("its_clp_field_starts_underscore") + " - " + convertErrorFieldsToDisplayFormat(startsWithUnderscoreFields));
		}
	}

	private static String convertErrorFieldsToDisplayFormat(Collection<String> fields) {
		return String.join(", ", fields);
	}

	/**
	 * Deletions run before additions. newAttributes holds display names and deleteAttributes holds
	 * internal names, as produced by normalizeRuleRequestData.
	 */
	private void handleADSFieldChanges(JSONObject ruleDataJson) throws Exception {
		JSONArray newAttributes = ruleDataJson.optJSONArray("newAttributes");//No I18N
		JSONArray deleteAttributes = ruleDataJson.optJSONArray("deleteAttributes");//No I18N
		String formatName = ruleDataJson.getString("formatName");//No I18N
		if (!JSONUtil.isEmpty(deleteAttributes)) {
			ClpDbUtil.adsFieldsRemoveCustomField(JSONUtil.toList(deleteAttributes), formatName);
		}
		if (!JSONUtil.isEmpty(newAttributes)) {
			Map<String, String> fieldsToFieldDataType = ClpUtils.getFieldsToFieldDataTypeMap(ruleDataJson);
			ClpDbUtil.adsLogTypeVsFieldTableUpdate(JSONUtil.toList(newAttributes), formatName, fieldsToFieldDataType);
		}
		// The display-to-server-value map is built after both updates and is put on the request
		// for later steps; allAttributes must already be present.
		ruleDataJson.put("fieldNameVsServerValue", new JSONObject(ClpDbUtil.adsFieldDisplayToServerValue(formatName, ruleDataJson.getJSONArray("allAttributes"))));//No I18N

	}

    /**
     * Two failure kinds are reported: a pattern that compiles but has no named groups, and a
     * syntax error. For example, a syntax error at index 7 produces the description followed by "
     * near index 7"; the index part is left out when the regex API reports a negative index. The
     * no-groups BaseStatusCode is not a PatternSyntaxException, so it passes through the catch
     * unchanged.
     */
    public void validatePatternSyntax(String pattern) throws BaseStatusCode {
        try {
            NamedPattern namedPattern = NamedPattern.compile(pattern);
			if (namedPattern.groupNames().size() == 0) {
				LOGGER.info("Invalid Pattern - " + pattern);
				throw BaseStatusCode.getBaseStatusCode(4097, getI18nValue("its.clp.patternErrorNoNamedGroups"));
			}
        } catch (PatternSyntaxException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
            StringBuilder sb = new StringBuilder();
            sb.append(e.getDescription());
            int index = e.getIndex();
            if (index >= 0) {
                sb.append(" near index ");
                sb.append(index);
            }
            throw BaseStatusCode.getBaseStatusCode(4097, getI18nValue("its.clp.patternSyntaxError") + " : " + sb);
        }
    }

	/**
	 * Public form of checkRuleData; it mutates ruleDataJson in the same way.
	 */
	public void validateAddRuleRequest(JSONObject ruleDataJson) throws Exception {
		normalizeRuleRequestData(ruleDataJson);
		validateRuleData(ruleDataJson);
	}

	/**
	 * Builds criteria-builder options from the format's predefined ADS fields. Plain fields get
	 * type 102. HOSTNAME, SEVERITY and FACILITY get type 103 with a valueOptions list. With no
	 * hostName, hostId stays empty, so no host becomes the default.
	 */
	public JSONObject getCriteriaDetails(JSONObject request, Map<String, String> hostIdToDisplayNameMap) throws Exception {
		String formatName = request.getString("formatName");
		String hostName = request.optString("hostName");
		String hostId="";
		if(!hostName.equals("")) {
				hostId=String.valueOf(DeviceUtil.getDeviceId(hostName));
			}
		List<JSONObject> options = new ArrayList<>();
		DataObject fieldsDO =  LogtypeFieldUtil.getLogtypesAndFieldsDO(formatName);
		Iterator<Row> fieldRows = fieldsDO.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), true, QueryConstants.EQUAL));//No I18N
		CLPAdapter clpAdapter = ClpUtils.getClpAdapter();
		while (fieldRows.hasNext()) {
			Field field = new Field(fieldRows.next());
			// The name is converted to the parser convention for the option id, then back to the
			// ADS convention for the exclusion check.
			String fieldName = clpAdapter.toParserFieldCaseConvention(field.getName());
			if (SearchUtil.CRITERIABUILDER_EXCLUDED_FIELDS.contains(clpAdapter.toAdsFieldCaseConvention(fieldName))) {
				continue;
			}
			String title;
			if (field.isPredefinedField()) {
				title = getI18nValue(field.getDisplayName());
			} else {
				title = field.getDisplayName();
			}
			JSONObject option = new JSONObject();
			option.put("runTimeType", 102);//No I18N
			option.put("id", fieldName);//No I18N
			option.put("title", title);//No I18N
			option.put("type", 102);//No I18N
			option.put("value", fieldName);//No I18N
			List<JSONObject> valueOptions = new ArrayList<>();
			switch (fieldName.toUpperCase()) {
				case "HOSTNAME": {
					if (hostIdToDisplayNameMap.isEmpty()) {
						// This continue applies to the while loop, so HOSTNAME is left out
						// entirely when no hosts are supplied.
						continue;
					}
					for (Map.Entry<String, String> entry : hostIdToDisplayNameMap.entrySet()) {
						JSONObject valueOption = new JSONObject();
						String id = entry.getKey();
						valueOption.put("value", id);
						valueOption.put("title", entry.getValue());
						if(id.equals(hostId)){
						    // The requested host is moved to the front of the list and becomes the
						    // default; every other host is appended in map order.
						    valueOptions.add(0,valueOption);
						    option.put("defaultValue",id);
                        }
                        else {
                            valueOptions.add(valueOption);
                        }
					}
					option.put("type", 103);
					option.put("runTimeType", 103);
					option.put("valueOptions", new JSONArray(valueOptions));
					// The host option is put first among all options; the others keep their row
					// order.
					options.add(0, option);
				}
				break;
				case "SEVERITY": {
					// Only a format named Windows, ignoring case, uses the Windows list; every
					// other format uses the Unix list. Values are list positions as strings, so
					// the first entry has value "0". Titles are bundle keys and are not translated
					// here.
					List<String> severity = formatName.equalsIgnoreCase("Windows") ? ITSFConstants.WINDOWS_SEVERITY_LIST : ITSFConstants.UNIX_SEVERITY_LIST;
					for (int i = 0; i < severity.size(); i++) {
						String s = severity.get(i);
						JSONObject valueOption = new JSONObject();
						valueOption.put("value", String.valueOf(i));
						valueOption.put("title", "ads.option." + s.toLowerCase());
						valueOptions.add(valueOption);
					}
					option.put("type", 103);
					option.put("runTimeType", 103);
					option.put("valueOptions", new JSONArray(valueOptions));
					options.add(option);
				}
				break;
				case "FACILITY": {
					for (String facility : ITSFConstants.SYS_LOG_FACILITY_LIST) {
						JSONObject valueOption = new JSONObject();
						valueOption.put("value", facility);
						valueOption.put("title", "ads.option." + facility.toLowerCase());
						valueOptions.add(valueOption);
					}
					option.put("type", 103);
					option.put("runTimeType", 103);
					option.put("valueOptions", new JSONArray(valueOptions));
					options.add(option);
				}
				break;
				default: {
					options.add(option);
				}
			}
		}
		JSONObject criteria = new JSONObject();
		criteria.put("options", new JSONArray(options));//No I18N
		return criteria;
	}

    /**
     * LOGS is a string holding a JSON array here, unlike validatePattern, which reads an array.
     * The pattern is compiled without validatePatternSyntax, so a bad pattern throws from compile.
     * Each log gets its own time-limited character sequence and only the first match is used. A
     * runtime failure, or no match, leaves an empty object in that slot, so result stays aligned
     * with the input logs by index.
     */
    public JSONObject applyPattern(JSONObject request) throws JSONException{
        JSONArray logs=new JSONArray(request.getString("LOGS"));//No I18N
        String pattern=request.getString("pattern");//No I18N
        JSONArray result=new JSONArray();
        NamedPattern namedPattern=NamedPattern.compile(pattern);
        long timeOutInMillSecond=getRegexMatchTimeout();
        for(int i=0;i<logs.length();i++){
            TimeLimitRegexCharSequence charSequence=new TimeLimitRegexCharSequence(logs.getString(i),timeOutInMillSecond);
            NamedMatcher namedMatcher=namedPattern.matcher(charSequence);
            JSONObject fieldValue=new JSONObject();
            try {
                if(namedMatcher.find()) {
                    fieldValue = new JSONObject(namedMatcher.namedGroups());
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
            result.put(fieldValue);
        }
        JSONObject response=new JSONObject();
        response.put("fieldValue",result);//No I18N
        response.put("fields",new JSONArray(namedPattern.groupNames()));//No I18N
        return response;
    }

    /**
     * Defaults to 40 when no custom value is configured. A configured value that is not an integer
     * throws NumberFormatException.
     */
    private static long getRegexMatchTimeout() {
        String customRegexMatchTimeOut= ImplProvider.getAgentUtilImpl().getCustomRegexMatchTimeout();
        if(customRegexMatchTimeOut!=null){
            return Integer.parseInt(customRegexMatchTimeOut);
        }
        return 40;
    }

	/**
	 * Key-value detection runs first; the template regex matcher is used only when it returns
	 * null. Only the key-value result is tagged with type kvAuto, while the template result is
	 * wrapped under detail.
	 */
	public JSONObject getAutoIdentify(String data, String formatName) throws Exception {
		List<String> indexedFields = ClpDbUtil.getAdsFieldPredefinedNameCustomDisplay(formatName, null);
		JSONObject jsonObject = ClpUtils.checkForKvPairLog(data, indexedFields);
		if (jsonObject != null) {
			jsonObject.put("type", "kvAuto"); //No I18N
		} else {
			TemplateRegexMatcher templateRegexMatcher = new TemplateRegexMatcher();
			jsonObject = new JSONObject();
			jsonObject.put("detail", templateRegexMatcher.matchPattern(data, indexedFields));// No I18N
		}
		return jsonObject;
	}
    /**
     * Unlike applyPattern, this validates syntax first and takes LOGS as an array. A message
     * counts as a success only when the timed match succeeds and yields at least one named group
     * entry. Successes carry MESSAGE plus each group value; org.json put drops a key whose value
     * is null. Failed messages are returned as raw strings.
     */
    public JSONObject validatePattern(JSONObject request) throws JSONException,BaseStatusCode{
        JSONArray messages=request.getJSONArray("LOGS");//No I18N
        String pattern=request.getString("pattern");//No I18N
        validatePatternSyntax(pattern);
        NamedPattern namedPattern=NamedPattern.compile(pattern);
        // Same timeout rule as getRegexMatchTimeout: the configured value, or 40 when none is set.
        String customRegexMatchTimeOut= ImplProvider.getAgentUtilImpl().getCustomRegexMatchTimeout();
        long timeOutInMillSecond;
        if(customRegexMatchTimeOut!=null){
            timeOutInMillSecond=Integer.parseInt(customRegexMatchTimeOut);
        }
        else {
            timeOutInMillSecond=40;
        }
        JSONArray successMsgDetails=new JSONArray();
        JSONArray failedMessages=new JSONArray();
        for(int i=0;i<messages.length();i++){
            String message=messages.getString(i);
            TimeLimitRegexCharSequence charSequence=new TimeLimitRegexCharSequence(message,timeOutInMillSecond);
            NamedMatcher namedMatcher=namedPattern.matcher(charSequence);
            boolean isPatternMatched= TimedPatternValidator.isPatternMatched(namedMatcher);
            Set<Map.Entry<String,String>> matchEntries;
            if(isPatternMatched && (!(matchEntries=namedMatcher.namedGroups().entrySet()).isEmpty())){
                JSONObject successDetail=new JSONObject();
                successDetail.put("MESSAGE",message);//No I18N
                for(Map.Entry<String,String> entry:matchEntries){
                    String key=entry.getKey();
                    String value=entry.getValue();
                    successDetail.put(key,value);
                }
                successMsgDetails.put(successDetail);
            }else{
                failedMessages.put(message);
            }
        }

        return new JSONObject().put("successMsgDetails",successMsgDetails).put("failedMessages",failedMessages).put("fields",new JSONArray(namedPattern.groupNames()));//No I18N
    }

    /**
     * Each message must parse as a JSON object, or it goes straight to failedMessages. Each
     * attribute's path is turned into a JSON pointer and queried. Any exception, including a
     * missing value whose toString fails, records "-" for that field. A message succeeds if at
     * least one field resolves; for example, if every field comes out as "-", the message fails.
     */
    public JSONObject validateJSONPath(JSONObject request) {
        JSONArray messages = request.getJSONArray("LOGS");//No I18N
        JSONArray fieldDetails = request.getJSONArray("attributes");//No I18N
        JSONArray fieldList = new JSONArray();

        for(int i=0;i<fieldDetails.length();i++) {
            JSONObject obj = fieldDetails.getJSONObject(i);
            String name = obj.getString("name");//No I18N
            fieldList.put(name);
        }

        JSONArray successMsgDetails = new JSONArray();
        JSONArray failedMessages = new JSONArray();
        // These are reused across iterations; each successful parse replaces jsonLog before it is
        // read.
        JSONObject jsonLog = new JSONObject();
        JSONPointer pointer = null;

        for (int i = 0; i < messages.length(); i++) {
            String message = messages.getString(i);
            try{
                jsonLog = new JSONObject(message);
            }
            catch(Exception e){
                failedMessages.put(message);
                continue;
            }
            boolean matchedMsg=false;
            JSONObject successDetail=new JSONObject();
            for(int j=0;j<fieldDetails.length();j++) {
                JSONObject currentField = fieldDetails.optJSONObject(j);
                try {
                    pointer = new JSONPointer(ClpDbUtil.convertDbKeyToPointerKey(currentField.getString("path")));//No I18N
                    String value = pointer.queryFrom(jsonLog).toString();
                    if (value != null) {
                        successDetail.put(currentField.getString("name"),value);//No I18N
                        matchedMsg = true;
                    }
                    else {
                        successDetail.put(currentField.getString("name"),"-");//No I18N
                    }
                }catch(Exception e){
                    successDetail.put(currentField.getString("name"),"-");//No I18N
                }
            }
            if(matchedMsg){
                successDetail.put("MESSAGE",message);//No I18N
                successMsgDetails.put(successDetail);
            }
            else {
                failedMessages.put(message);
            }
        }
        return new JSONObject().put("successMsgDetails",successMsgDetails).put("failedMessages",failedMessages).put("fields",fieldList);// NO I18N
    }

	/**
	 * Lists every parser log format with its id and a display name. The display name comes from
	 * the ADSLogTypes row whose SERVER_VALUE equals the format name, falls back to the format name
	 * itself, and is then passed through getI18nValue.
	 */
	public  JSONArray getAllPrimaryFormats() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"));
        selectQuery.addJoin(new Join("Parser_LogFormats", "ADSLogTypes", new String[]{"FORMAT_NAME"}, new String[]{"SERVER_VALUE"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "SERVER_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> formatRows = dataObject.getRows("Parser_LogFormats");
        JSONArray formats=new JSONArray();
        while (formatRows.hasNext()) {
            Row parserFormatRow = formatRows.next();
            String formatName = (String) parserFormatRow.get("FORMAT_NAME");
            Criteria formatCriteria=new Criteria(Column.getColumn("ADSLogTypes","SERVER_VALUE"),formatName,QueryConstants.EQUAL,false);
            Row adsFormat=dataObject.getRow("ADSLogTypes",formatCriteria);
            String displayName=formatName;
            if(adsFormat!=null){
                displayName=(String)adsFormat.get("NAME");
            }
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("formatName",formatName);//No I18N
            jsonObject.put("formatId",parserFormatRow.get("FORMAT_ID"));//No I18N
            jsonObject.put("formatDispName",getI18nValue(displayName));//No I18N
           formats.put(jsonObject);
		}
		return formats;
	}

    public JSONObject getRuleDetails(long ruleId) throws Exception {
		return ClpDbUtil.getRuleDetails(ruleId);
	}

    /**
     *
     * used for checking fields count with new or edit field
     *
     * @param requestJSON
     * @throws BaseStatusCode
     * @throws Exception
     */

    public static void adsFieldCheck(JSONObject requestJSON) throws Exception{
        // requiredFields is the net number of new custom field slots. New display names that
        // already exist as non-predefined fields do not count. Deleted fields still mapped to
        // another log type free no slot. Example: three new names, one already present, gives 2;
        // two deletions, one still used elsewhere, frees 1; the result is 1. Deletions are counted
        // only when newAttributes is non-empty.
        String formatName = requestJSON.optString("formatName");                    // NO I18N
        JSONArray deleteAttributesArray = requestJSON.optJSONArray("deleteAttributes");         // NO I18N
        JSONArray newAttributesArray = requestJSON.optJSONArray("newAttributes");               // NO I18N
        List<String> tableNames = Arrays.asList("ADSLogTypes", "ADSLogTypeVsFields", "ADSFields");// NO I18N
        boolean[] boolArray = new boolean[]{false, true, true};
        Criteria criteria = new Criteria(Column.getColumn("ADSFields","IS_PREDEFINED"), false, QueryConstants.EQUAL); // NO I18N
        SelectQuery selectQuery = QueryConstructor.get(tableNames, boolArray, criteria);
        DataObject dataObject = ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).getDataObject(selectQuery);
        int requiredFields = 0;
		if (!JSONUtil.isEmpty(newAttributesArray)) {
			int newFieldsCount = newAttributesArray.length();
			// New attributes are display names, so they are matched on DISPLAY_NAME; deletions are
			// internal names and are matched on NAME below.
			Iterator<?> newFieldsIterator = dataObject.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "DISPLAY_NAME"), JSONUtil.toStringArray(newAttributesArray), QueryConstants.IN));// NO I18N
			while (newFieldsIterator.hasNext()) {
				newFieldsIterator.next();
				newFieldsCount--;
			}
			requiredFields += newFieldsCount;

            if (!JSONUtil.isEmpty(deleteAttributesArray)) {
                int deleteFieldsCount = deleteAttributesArray.length();
                SelectQuery selectMapCount = QueryConstructor.get(tableNames,boolArray,criteria.and(new Criteria(Column.getColumn("ADSFields","NAME"), JSONUtil.toStringArray(deleteAttributesArray), QueryConstants.IN)).and(new Criteria(Column.getColumn("ADSLogTypes","NAME"), formatName, QueryConstants.NOT_EQUAL)));
                DataObject mapdataObject = ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).getDataObject(selectMapCount);
                int size = mapdataObject.size("ADSFields");
                if (size > 0) {
                    deleteFieldsCount -= size;
                }
                requiredFields -= deleteFieldsCount;
            }
        }
		FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
        String featureName= "CUSTOM_FIELD";
        // The limit is checked only when the CUSTOM_FIELD feature is enabled. Any exception from
        // the check is reported as fieldLimitReached.
        if(featureAdapter.isEnabled(featureName)) {
            try {
                featureAdapter.validateFeatureLimit(featureName, new Object[]{requiredFields, LogtypeFieldUtil.getCustomFieldCount()});
            }catch (Exception e){
                throw BaseStatusCode.getBaseStatusCode(4097, "its.clp.fieldLimitReached");// NO I18N
            }
        }
    }

}
