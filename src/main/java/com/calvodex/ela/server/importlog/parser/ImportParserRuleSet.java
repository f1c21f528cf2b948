/*
 * Loads the parsing rules of one log format from the database and builds a ParserRule for each
 * rule row, with its type, apply-when conditions, attributes, transforms and lookup tables. One
 * static query joins all rule-related tables, so a single fetch returns every needed row in one
 * DataObject. getParserRules then slices that object by RULE_ID in memory. The three public
 * getters each load one rule category on first use and keep that list. Rules of type LOGFORMAT
 * call getParserRules again for a named sub-format, so rule lists can nest.
 */
package com.calvodex.ela.server.importlog.parser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.parser.Attribute;
import com.adventnet.sa.server.parser.AttributesTransform;
import com.google.code.regexp.NamedPattern;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.common.Strings;

public class ImportParserRuleSet {

    /**
     * Shared by every instance; all fetches in this class run through it.
     */
    private final static Persistence PERSISTENCE_LITE = PersistenceDBUtil.getPersistence();
    private final Long formatId;
    private ArrayList<ParserRule> primaryParserRuleList = null;
    private ArrayList<ParserRule> skipParserRuleList = null;
    private ArrayList<ParserRule> nonSkipParserRuleList = null;

    public ImportParserRuleSet(Long formatid) {
        this.formatId = formatid;
    }

    /**
     * Loads category 1 on the first call and returns the same list object afterwards; if the load
     * throws, the field stays null and the next call queries again.
     */
    public ArrayList<ParserRule> getPrimaryParserRuleList() throws DataAccessException, BaseStatusCode {
        if (this.primaryParserRuleList == null) {
            this.primaryParserRuleList = getParserRules(this.formatId, 1);
        }
        return primaryParserRuleList;
    }

    /**
     * Same lazy loading as the primary list, for category 2.
     */
    public ArrayList<ParserRule> getSkipParserRuleList() throws DataAccessException, BaseStatusCode {
        if (this.skipParserRuleList == null) {
            this.skipParserRuleList = getParserRules(this.formatId, 2);
        }
        return skipParserRuleList;
    }

    /**
     * Same lazy loading, for category 3; each category is fetched separately, so using all three
     * getters costs three database fetches.
     */
    public ArrayList<ParserRule> getNonSkipParserRuleList() throws DataAccessException, BaseStatusCode {
        if (this.nonSkipParserRuleList == null) {
            this.nonSkipParserRuleList = getParserRules(this.formatId, 3);
        }
        return this.nonSkipParserRuleList;
    }

    /**
     * Built once per class and reused by every call; only its criteria change, set in
     * getParserRules just before each fetch.
     */
    private static SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));

    static {
        // The joins chain log format, locale mapping and rules, then hang every per-rule table off
        // RULE_ID and the lookup values off their lookup group, so one fetch brings all rows the
        // per-rule loop later filters in memory.
        selectQuery.addJoin(new Join("Parser_LogFormats", "Parser_Locale2FormatMapping", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_Rules", new String[]{"LOCALEMAP_ID"}, new String[]{"LOCALEMAP_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Rules", "Parser_Attributes_Lookup", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Rules", "Parser_Attributes_Transform", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Rules", "Parser_Attributes", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Rules", "Parser_RuleType", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Rules", "Parser_ApplyWhen", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_Locale", new String[]{"LOCALE_ID"}, new String[]{"LOCALE_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_Lookup_Group", new String[]{"LOCALEMAP_ID"}, new String[]{"LOCALEMAP_ID"}, 1));
        selectQuery.addJoin(new Join("Parser_Lookup_Group", "Parser_Lookup", new String[]{"LOOKUP_GROUP_ID"}, new String[]{"LOOKUP_GROUP_ID"}, 1));
        // Selecting every column of every joined table lets the loop read types, conditions,
        // attributes, transforms and lookups from the same DataObject without further queries.
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Lookup", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Transform", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_ApplyWhen", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Lookup_Group", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Lookup", "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Parser_Rules", "PRIORITY"), false));
    }

    /**
     * Builds the rule list for one format and one category: the shared query gets fresh criteria
     * and is fetched once, then each Parser_Rules row is assembled by filtering the other tables
     * of that DataObject by its RULE_ID; an empty result gives an empty list, never null.
     */
    private ArrayList<ParserRule> getParserRules(Long formatId, Integer ruleCategory) throws DataAccessException, BaseStatusCode {
        ArrayList<ParserRule> parserRules = new ArrayList<ParserRule>();
        // The format id is compared with the locale mapping's LOCALEMAP_ID, combined with the rule
        // category and the enabled flag, so disabled rules never reach the list.
        Criteria criteria = new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), formatId, 0);
        criteria = criteria.and(Column.getColumn("Parser_Rules", "RULE_CATEGORY"), ruleCategory, 0);
        criteria = criteria.and(Column.getColumn("Parser_Rules", "IS_ENABLE"), true, 0);
        // Replaces the criteria on the shared query; the LOGFORMAT branch calls this method again
        // and replaces it once more, which leaves the outer loop unaffected because its DataObject
        // is already fetched.
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator parserRulesIterator = dataObject.getRows("Parser_Rules");
            while (parserRulesIterator.hasNext()) {
                Row parserRuleRow = (Row) parserRulesIterator.next();
                // String.valueOf turns a null into the text "null", which toLong maps to 0.
                Long ruleId = NumberUtils.toLong(String.valueOf(parserRuleRow.get("RULE_ID")));
                String applyOn = (String) parserRuleRow.get("APPLY_ON");
                // A missing or unparseable priority defaults to 1; a null column becomes "null"
                // and yields 1.
                int priority = NumberUtils.toInt(String.valueOf(parserRuleRow.get("PRIORITY")), 1);
                boolean isUserDefined = false;
                // A null USER_DEFINED column counts as not user-defined.
                Object isUserDefinedObj = parserRuleRow.get("USER_DEFINED");
                if (isUserDefinedObj != null) {
                    isUserDefined = (boolean) isUserDefinedObj;
                }
                ParserRule parserRule = new ParserRule(ruleId);
                if(applyOn!=null) {
                    parserRule.setApplyOn(applyOn);
                }
                parserRule.setPriority(priority);
                parserRule.setUserDefined(isUserDefined);
                // A rule without a type row falls to the else branch and gets the NORULETYPE type.
                Row ruleTypeRow = dataObject.getRow("Parser_RuleType", new Criteria(Column.getColumn("Parser_RuleType", "RULE_ID"), ruleId, 0));
                if (ruleTypeRow != null) {
                    String parserType = String.valueOf(ruleTypeRow.get("TYPE"));
                    ParserRuleType parserRuleType = new ParserRuleType(ruleId, ParserRuleType.PARSER_TYPE.getParserType(parserType));
                    switch (ParserRuleType.PARSER_TYPE.getParserType(parserType)) {
                        case REGEX:
                            // A null RAW_PATTERN becomes the literal text "null" here and is
                            // compiled as such.
                            String raw_pattern = String.valueOf(ruleTypeRow.get("RAW_PATTERN"));
                            if (isUserDefined) {
                                // User-defined patterns may use named groups; NamedPattern turns
                                // them into a plain java.util.regex pattern before compiling.
                                raw_pattern = NamedPattern.compile(raw_pattern).standardPattern();
                            }
                            Pattern pattern = Pattern.compile(raw_pattern);
                            parserRuleType.setPattern(pattern);
                            break;
                        case LOGFORMAT:
                            // The rule delegates to another format: its id is looked up by name
                            // and all three categories of that format are loaded and attached to
                            // this rule, each with its own fetch; a null or empty name leaves the
                            // rule without sub-lists.
                            String formatName = (String) ruleTypeRow.get("LOGFORMAT");
                            if (!Strings.isNullOrEmpty(formatName)) {
                                Long subFormatId = FormatUtil.getFormatId(formatName);
                                parserRule.setSubPrimaryParserRuleList(getParserRules(subFormatId, 1));
                                parserRule.setSubskipParserRuleList(getParserRules(subFormatId, 2));
                                parserRule.setSubNonSkipParserRuleList(getParserRules(subFormatId, 3));
                            }
                            break;
                        case SEPARATOR:
                            String patternString = (String) ruleTypeRow.get("RAW_PATTERN");
                            if (!Strings.isNullOrEmpty(patternString)) {
                                if (parserRule.isUserDefined()) {
                                    // User-defined separators are quoted so they match literally;
                                    // "|" would otherwise be regex alternation and match empty
                                    // text.
                                    patternString = Pattern.quote(patternString);
                                }
                                Pattern rawPattern = Pattern.compile(patternString);
                                parserRuleType.setPattern(rawPattern);
                            }
                            parserRuleType.setKeySeparator((String) ruleTypeRow.get("KEY_SEPARATOR"));
                            break;
                    }
                    parserRule.setParserRuleType(parserRuleType);
                } else {
                    ParserRuleType parserRuleType = new ParserRuleType(ruleId, ParserRuleType.PARSER_TYPE.getParserType("NORULETYPE"));
                    parserRule.setParserRuleType(parserRuleType);
                }
                // Each Parser_ApplyWhen row of this rule becomes one condition; the CONDITION text
                // goes through getConditionType before setValue parses VALUE for that kind.
                ArrayList<ParserApplyWhenCondition> applyWhenConditions = new ArrayList<ParserApplyWhenCondition>();
                Iterator applyWhenRow = dataObject.getRows("Parser_ApplyWhen", new Criteria(Column.getColumn("Parser_ApplyWhen", "RULE_ID"), ruleId, 0));
                while (applyWhenRow.hasNext()) {
                    Row row = (Row) applyWhenRow.next();
                    String keyField = (String) row.get("FIELD");
                    String conditionType = (String) row.get("CONDITION");
                    String value = (String) row.get("VALUE");
                    ParserApplyWhenCondition applyWhenCondition = new ParserApplyWhenCondition(ruleId, keyField, ParserApplyWhenCondition.CONDITION.getConditionType(conditionType));
                    applyWhenCondition.setValue(value);
                    applyWhenConditions.add(applyWhenCondition);
                }
                ArrayList<Attribute> attributes = new ArrayList<Attribute>();
                // Sorting the attribute rows by GROUP_NUMBER before filtering makes each rule's
                // attribute list follow group order; the sort runs again for every rule.
                dataObject.sortRows("Parser_Attributes", new SortColumn[]{new SortColumn("Parser_Attributes", "GROUP_NUMBER", true)});
                Iterator attributeIterator = dataObject.getRows("Parser_Attributes", new Criteria(Column.getColumn("Parser_Attributes", "RULE_ID"), ruleId, 0));
                while (attributeIterator.hasNext()) {
                    Row attributeRow = (Row) attributeIterator.next();
                    Integer groupId = NumberUtils.toInt(attributeRow.get("GROUP_NUMBER").toString());
                    String groupName = (String) attributeRow.get("KEY");
                    String groupValue = (String) attributeRow.get("VALUE");
                    Attribute attribute = new Attribute(groupId, groupName);
                    attribute.setGroupValue(groupValue);
                    attributes.add(attribute);
                }
                parserRule.setApplyWhenCondition(applyWhenConditions);
                parserRule.setAttributes(attributes);
                ArrayList<AttributesTransform> attributesTransforms = new ArrayList<AttributesTransform>();
                Iterator attributesTransformIterator = dataObject.getRows("Parser_Attributes_Transform", new Criteria(Column.getColumn("Parser_Attributes_Transform", "RULE_ID"), ruleId, 0));
                while (attributesTransformIterator.hasNext()) {
                    Row attributesTransformRow = (Row) attributesTransformIterator.next();
                    String groupType = (String) attributesTransformRow.get("TYPE");
                    String groupName = (String) attributesTransformRow.get("KEY");
                    String groupValue = (String) attributesTransformRow.get("VALUE");
                    AttributesTransform attributesTransform = new AttributesTransform(groupName, groupValue);
                    attributesTransform.setGroupType(groupType);
                    attributesTransforms.add(attributesTransform);
                }
                parserRule.setAttributesTransform(attributesTransforms);
                // Each Parser_Attributes_Lookup row becomes one entity holding an optional
                // pattern, its input key and the key/value pairs of its lookup group.
                ArrayList<ParserAttributeLookupEntity> attributeLookupList = new ArrayList<>();
                Iterator attributesLookupIterator = dataObject.getRows("Parser_Attributes_Lookup", new Criteria(Column.getColumn("Parser_Attributes_Lookup", "RULE_ID"), ruleId, 0));
                while (attributesLookupIterator.hasNext()) {
                    Row attributesLookupRow = (Row) attributesLookupIterator.next();
                    String inputKey = (String) attributesLookupRow.get("INPUT_KEY");
                    String regex = (String) attributesLookupRow.get("REGEX");
                    Long lookupGroupId = (Long) attributesLookupRow.get("LOOKUP_GROUP_ID");

                    ParserAttributeLookupEntity parserAttributeLookup = new ParserAttributeLookupEntity();
                    if (regex != null) {
                        Pattern pattern = Pattern.compile(regex);
                        parserAttributeLookup.setPattern(pattern);
                    }
                    parserAttributeLookup.setInputKey(inputKey);
                    // Lookup rows are filtered by this row's group id, so entities sharing a group
                    // get the same pairs; a repeated KEY keeps the last VALUE read.
                    Iterator lookupIterator = dataObject.getRows("Parser_Lookup", new Criteria(Column.getColumn("Parser_Lookup", "LOOKUP_GROUP_ID"), lookupGroupId, 0));
                    while (lookupIterator.hasNext()) {
                        Row lookupRow = (Row) lookupIterator.next();
                        String key = (String) lookupRow.get("KEY");
                        String value = (String) lookupRow.get("VALUE");
                        parserAttributeLookup.setParserLookup(key, value);
                    }
                    attributeLookupList.add(parserAttributeLookup);
                }
                parserRule.setParserAttributeLookup(attributeLookupList);
                parserRules.add(parserRule);
            }
        }
        return parserRules;
    }
}
