/*
 * Loads the parser rules of one named log format from persistence tables and returns them as
 * ParserRule objects in a JSONArray. A single SelectQuery joins locale, format mapping, format and
 * rule tables, plus each rule's type, attributes, apply-when conditions, transforms and lookups.
 * The resulting DataObject is then walked once per Parser_Rules row, and each rule's child rows
 * are picked out in memory by RULE_ID. The rule type decides how the pattern is compiled, and a
 * LOGFORMAT type loads the key, skip and non-skip rules of an inner format by calling back into
 * the same method. Callers reach it through a lazily created shared instance that has no fields of
 * its own.
 */
package com.calvodex.itsf.common.log.parser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.google.code.regexp.NamedPattern;
import com.google.common.base.Strings;
import com.calvodex.itsf.common.log.parser.ruletypehandler.RuleTypeHandlerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;

public class ParserRuleSet implements Serializable
{
    /**
     * Created on first use by getInstance; the synchronized accessor makes concurrent first calls
     * share one object.
     */
    private static ParserRuleSet instance;

    public static synchronized ParserRuleSet getInstance()
    {
        if (instance == null)
        {
            instance = new ParserRuleSet();
        }
        return instance;
    }

    /**
     * Loads only rules whose USER_DEFINED flag is false. The LOGFORMAT branch below also uses this
     * overload, so nested formats always contribute non-user-defined rules.
     */
    public JSONArray getParserRules(String formatName, Integer ruleCategory, Persistence persistence) throws Exception {
        return getParserRules(formatName, ruleCategory, false, persistence);
    }

    /**
     * userDefined is unboxed where the criteria are built, so passing null throws
     * NullPointerException. If no row matches, the array comes back empty rather than null.
     */
    public JSONArray getParserRules(String formatName, Integer ruleCategory, Boolean userDefined, Persistence persistence) throws Exception
    {
        JSONArray parserRules = new JSONArray();
        // Parser_Locale is the base of the joins. Because the locale, mapping, format and rule
        // joins are inner joins, a rule is returned only when its whole chain up to the format
        // exists.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_Locale"));

        //Primarily getting locale details
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale", "LOCALE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale", "LOCALE"));

        //Mapped details with locale->locale to format
        selectQuery.addJoin(new Join("Parser_Locale",
                "Parser_Locale2FormatMapping",
                new String[]{"LOCALE_ID"},
                new String[]{"LOCALE_ID"},
                Join.INNER_JOIN
        ));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "LOCALE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "FORMAT_ID"));

        //getting format name from FORMAT_NAME
        selectQuery.addJoin(new Join("Parser_Locale2FormatMapping",
                "Parser_LogFormats",
                new String[]{"FORMAT_ID"},
                new String[]{"FORMAT_ID"},
                Join.INNER_JOIN
        ));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"));

        //for getting rules join locale2format->parse_rules
        selectQuery.addJoin(new Join("Parser_Locale2FormatMapping",
                "Parser_Rules",
                new String[]{"LOCALEMAP_ID"},
                new String[]{"LOCALEMAP_ID"},
                Join.INNER_JOIN
        ));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "LOCALEMAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "RULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "RULE_CATEGORY"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "APPLY_ON"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "PRIORITY"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Rules", "USER_DEFINED"));

        //using ruleid getting rule type -> join
        selectQuery.addJoin(new Join("Parser_Rules",
                "Parser_RuleType",
                new String[]{"RULE_ID"},
                new String[]{"RULE_ID"},
                Join.LEFT_JOIN
        ));
        // The type join and the child-table joins after it are left joins, so a rule with no type,
        // attributes, conditions, transforms or lookups is still returned and its lists stay
        // empty.
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "RAW_PATTERN"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "VALUE_SEPARATOR"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "KEY_SEPARATOR"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "LOGFORMAT"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "VALUE_GROUPING_CHAR"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_RuleType", "RULE_TYPE_HANDLER_KEY"));

        //using ruleid getting the attributes -> join
        selectQuery.addJoin(new Join("Parser_Rules",
                "Parser_Attributes",
                new String[]{"RULE_ID"},
                new String[]{"RULE_ID"},
                Join.LEFT_JOIN
        ));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes", "ATTR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes", "GROUP_NUMBER"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes", "KEY"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes", "VALUE"));

        //using ruleid getting the related conditions -> join
        selectQuery.addJoin(new Join("Parser_Rules",
                "Parser_ApplyWhen",
                new String[]{"RULE_ID"},
                new String[]{"RULE_ID"},
                Join.LEFT_JOIN
        ));
        selectQuery.addSelectColumn(Column.getColumn("Parser_ApplyWhen", "APPLY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_ApplyWhen", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_ApplyWhen", "FIELD"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_ApplyWhen", "VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_ApplyWhen", "CONDITION"));
        //Attributes Transform
        selectQuery.addJoin(new Join("Parser_Rules",
                "Parser_Attributes_Transform",
                new String[]{"RULE_ID"},
                new String[]{"RULE_ID"},
                Join.LEFT_JOIN
        ));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Transform", "TRANS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Transform", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Transform", "KEY"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Transform", "VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Transform", "TYPE"));
        //Attributes lookup and the lookup groups of the format
        selectQuery.addJoin(new Join("Parser_Rules",
                "Parser_Attributes_Lookup",
                new String[]{"RULE_ID"},
                new String[]{"RULE_ID"},
                Join.LEFT_JOIN
        ));
        // Lookup groups hang off the locale mapping rather than the rule. The Parser_Lookup rows
        // for each rule's LOOKUP_GROUP_ID are selected from these joined rows further down.
        selectQuery.addJoin(new Join("Parser_Locale2FormatMapping",
                "Parser_Lookup_Group",
                new String[]{"LOCALEMAP_ID"},
                new String[]{"LOCALEMAP_ID"},
                Join.LEFT_JOIN
        ));
        selectQuery.addJoin(new Join("Parser_Lookup_Group",
                "Parser_Lookup",
                new String[]{"LOOKUP_GROUP_ID"},
                new String[]{"LOOKUP_GROUP_ID"},
                Join.LEFT_JOIN
        ));
        // Selecting "*" brings in every column of the lookup tables, including INPUT_KEY, REGEX,
        // LOOKUP_GROUP_ID, KEY and VALUE, which the loop reads by name.
        selectQuery.addSelectColumn(Column.getColumn("Parser_Attributes_Lookup", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Lookup_Group", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Lookup", "*"));
        // The false flag asks for descending PRIORITY, so higher-priority rules are listed first.
        SortColumn sortColumn = new SortColumn(Column.getColumn("Parser_Rules", "PRIORITY"), false);
        selectQuery.addSortColumn(sortColumn);
        // Rows must match the format name, the rule category and the user-defined flag exactly.
        Criteria criteria = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName,
                QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("Parser_Rules", "RULE_CATEGORY"), ruleCategory, QueryConstants.EQUAL);
        if(userDefined){
            criteria = criteria.and(Column.getColumn("Parser_Rules", "USER_DEFINED"), true, QueryConstants.EQUAL);
        }else{
            criteria = criteria.and(Column.getColumn("Parser_Rules", "USER_DEFINED"), false, QueryConstants.EQUAL);
        }
        selectQuery.setCriteria(criteria);

        // This is the only database round trip for this format. All later lookups filter rows
        // already held in the DataObject; only the nested LOGFORMAT calls query again.
        DataObject dataObject = persistence.get(selectQuery);
        if (!dataObject.isEmpty()) {
            // Rows are read per table from the DataObject, so each rule is visited here and its
            // child rows are fetched below by its RULE_ID.
            Iterator parserRulesIterator = dataObject.getRows("Parser_Rules");

            while (parserRulesIterator.hasNext()) {
                Row parserRuleRow = (Row) parserRulesIterator.next();
                Long ruleId = (Long) parserRuleRow.get("RULE_ID");
                String applyOn = (String) parserRuleRow.get("APPLY_ON");
                // PRIORITY is cast to Long and narrowed to int, so a null PRIORITY throws
                // NullPointerException.
                int priority = ((Long) parserRuleRow.get("PRIORITY")).intValue();
                // A null USER_DEFINED column is treated as false.
                boolean isUserDefined = false;
                Object isUserDefinedObj = parserRuleRow.get("USER_DEFINED");
                if (isUserDefinedObj != null) {
                    isUserDefined = (Boolean) isUserDefinedObj;
                }
                ParserRule parserRule = new ParserRule(ruleId);
                if (applyOn != null) {
                    parserRule.setApplyOn(applyOn);
                }
                parserRule.setPriority(priority);
                parserRule.setUserDefined(isUserDefined);

                // Returns null when the left join found no type row for this rule; the else branch
                // handles that case.
                Row ruleTypeRow = dataObject.getRow("Parser_RuleType", new Criteria(Column.getColumn("Parser_RuleType", "RULE_ID"), ruleId, QueryConstants.EQUAL));
                if (ruleTypeRow != null) {
                    // String.valueOf turns a null TYPE into "null". getParserType has no case for
                    // that string, so such a rule is treated as REGEX.
                    String parserType = String.valueOf(ruleTypeRow.get("TYPE"));
                    ParserRuleType parserRuleType = new ParserRuleType(ruleId, ParserRuleType.PARSER_TYPE.getParserType(parserType));
                    // JSON and NORULETYPE have no case here, so those types get no pattern,
                    // separator or handler.
                    switch (ParserRuleType.PARSER_TYPE.getParserType(parserType)) {
                        case REGEX:
                            String raw_pattern = String.valueOf(ruleTypeRow.get("RAW_PATTERN"));
                            if (isUserDefined) {
                                // User-defined regexes go through the named-regexp library, and
                                // standardPattern returns the pattern in standard syntax before
                                // java.util.regex compiles it.
                                raw_pattern = NamedPattern.compile(raw_pattern).standardPattern();
                            }
                            // An invalid regex throws PatternSyntaxException, which aborts loading
                            // of the whole rule list.
                            Pattern pattern = Pattern.compile(raw_pattern);
                            parserRuleType.setPattern(pattern);
                            break;
                        case LOGFORMAT:
                            // A null or empty inner format name leaves the sub-rule lists unset.
                            // Otherwise three more queries load the inner format's key, skip and
                            // non-skip rule categories.
                            String innerFormatName = (String) ruleTypeRow.get("LOGFORMAT");
                            if (!Strings.isNullOrEmpty(innerFormatName)) {
                                parserRule.setSubPrimaryParserRuleList(getParserRules(innerFormatName, Constants.ParserRuleCategory.KEY_RULE.ruleCategory, persistence));
                                parserRule.setSubSkipParserRuleList(getParserRules(innerFormatName, Constants.ParserRuleCategory.SKIP_RULE.ruleCategory, persistence));
                                parserRule.setSubNonSkipParserRuleList(getParserRules(innerFormatName, Constants.ParserRuleCategory.NONSKIP_RULE.ruleCategory, persistence));
                            }
                            break;
                        case SEPARATOR:
                            // Unlike REGEX, a null or empty pattern here is skipped, leaving the
                            // type without a pattern.
                            String patternString = (String) ruleTypeRow.get("RAW_PATTERN");
                            if (!Strings.isNullOrEmpty(patternString)) {
                                if (parserRule.isUserDefined()){
                                    // User-defined separators are literal text. For example, "|"
                                    // is quoted so it matches a pipe character instead of acting
                                    // as regex alternation.
                                    patternString = Pattern.quote(patternString);
                                }
                                Pattern rawPattern = Pattern.compile(patternString);
                                parserRuleType.setPattern(rawPattern);
                            }
                            break;
                        case CUSTOM:
                            // As with REGEX, a null RAW_PATTERN becomes the text "null", and for a
                            // user-defined rule it is then quoted as literal text.
                            String custom = String.valueOf(ruleTypeRow.get("RAW_PATTERN"));
                            String ruleTypeHandlerKey = (String) ruleTypeRow.get("RULE_TYPE_HANDLER_KEY");
                            if (isUserDefined) {
                                custom = Pattern.quote(custom);
                            }
                            Pattern custParser = Pattern.compile(custom);
                            parserRuleType.setPattern(custParser);
                            // setKeySeparator URL-decodes the stored value and turns an empty one
                            // into null.
                            parserRuleType.setKeySeparator((String) ruleTypeRow.get("KEY_SEPARATOR"));
                            parserRuleType.setCustomParserRuleTypeHandler(RuleTypeHandlerFactory.getHandlerInstance(ruleTypeHandlerKey));
                            break;
                    }
                    parserRule.setParserRuleType(parserRuleType);
                } else {
                    // A rule with no type row still gets a type object, marked NORULETYPE, so
                    // later code always finds a ParserRuleType.
                    ParserRuleType parserRuleType = new ParserRuleType(ruleId, ParserRuleType.PARSER_TYPE.getParserType("NORULETYPE"));
                    parserRule.setParserRuleType(parserRuleType);
                }

                ArrayList<ParserApplyWhenCondition> applyWhenConditions = new ArrayList<>();
                // Every condition row for this rule is kept, in the order the DataObject yields
                // them.
                Iterator applyWhenRow = dataObject.getRows("Parser_ApplyWhen", new Criteria(Column.getColumn("Parser_ApplyWhen", "RULE_ID"), ruleId, QueryConstants.EQUAL));
                while (applyWhenRow.hasNext()) {
                    Row row = (Row) applyWhenRow.next();
                    String keyField = (String) row.get("FIELD");
                    String conditionType = (String) row.get("CONDITION");
                    String value = (String) row.get("VALUE");
                    ParserApplyWhenCondition applyWhenCondition = new ParserApplyWhenCondition(ruleId, keyField, ParserApplyWhenCondition.CONDITION.getConditionType(conditionType));
                    applyWhenCondition.setValue(value);
                    applyWhenConditions.add(applyWhenCondition);
                }

                ArrayList<Attribute> attributes = new ArrayList<>();
                // Sorting the whole Parser_Attributes table before filtering makes each rule's
                // attributes come out in ascending GROUP_NUMBER order.
                dataObject.sortRows("Parser_Attributes", new SortColumn[]{new SortColumn("Parser_Attributes", "GROUP_NUMBER", true)});
                Iterator attributeIterator = dataObject.getRows("Parser_Attributes", new Criteria(Column.getColumn("Parser_Attributes", "RULE_ID"), ruleId, QueryConstants.EQUAL));
                while (attributeIterator.hasNext()) {
                    Row attributeRow = (Row) attributeIterator.next();
                    // NumberUtils.toInt returns 0 for text that is not an integer, while a null
                    // GROUP_NUMBER throws NullPointerException at toString.
                    Integer groupId = NumberUtils.toInt(attributeRow.get("GROUP_NUMBER").toString());
                    String groupName = (String) attributeRow.get("KEY");
                    String groupValue = (String) attributeRow.get("VALUE");
                    Attribute attribute = new Attribute(groupId, groupName);
                    attribute.setGroupValue(groupValue);
                    attributes.add(attribute);
                }

                parserRule.setApplyWhenCondition(applyWhenConditions);
                parserRule.setAttributes(attributes);

                ArrayList<AttributesTransform> attributesTransforms = new ArrayList<>();
                Iterator attributesTransformIterator = dataObject.getRows("Parser_Attributes_Transform", new Criteria(Column.getColumn("Parser_Attributes_Transform", "RULE_ID"), ruleId, QueryConstants.EQUAL));
                while (attributesTransformIterator.hasNext()) {
                    Row attributesTransformRow = (Row) attributesTransformIterator.next();
                    String groupType = (String) attributesTransformRow.get("TYPE");
                    String groupName = (String) attributesTransformRow.get("KEY");
                    String groupValue = (String) attributesTransformRow.get("VALUE");
                    // KEY and VALUE become the transform's name and value, and TYPE is set
                    // separately.
                    AttributesTransform attributesTransform = new AttributesTransform(groupName, groupValue);
                    attributesTransform.setGroupType(groupType);
                    attributesTransforms.add(attributesTransform);
                }
                parserRule.setAttributesTransform(attributesTransforms);


                ArrayList<ParserAttributeLookupEntity> attributeLookupList = new ArrayList<>();
                Iterator attributesLookupIterator = dataObject.getRows("Parser_Attributes_Lookup", new Criteria(Column.getColumn("Parser_Attributes_Lookup", "RULE_ID"), ruleId, QueryConstants.EQUAL));
                while(attributesLookupIterator.hasNext()) {
                    Row attributesLookupRow = (Row) attributesLookupIterator.next();
                    String inputKey = (String) attributesLookupRow.get("INPUT_KEY");
                    String regex = (String) attributesLookupRow.get("REGEX");
                    // This group id selects the key/value pairs from Parser_Lookup that were
                    // joined in through the locale mapping.
                    Long lookupGroupId = (Long) attributesLookupRow.get("LOOKUP_GROUP_ID");

                    ParserAttributeLookupEntity parserAttributeLookup = new ParserAttributeLookupEntity();
                    // REGEX is optional. Without it, the entity carries only its input key and
                    // lookup pairs.
                    if (regex != null) {
                        Pattern pattern = Pattern.compile(regex);
                        parserAttributeLookup.setPattern(pattern);
                    }
                    parserAttributeLookup.setInputKey(inputKey);

                    // A null lookupGroupId simply matches no Parser_Lookup rows, leaving the
                    // entity with no pairs.
                    Iterator lookupIterator = dataObject.getRows("Parser_Lookup", new Criteria(Column.getColumn("Parser_Lookup", "LOOKUP_GROUP_ID"), lookupGroupId, QueryConstants.EQUAL));
                    while(lookupIterator.hasNext()) {
                        Row lookupRow = (Row) lookupIterator.next();
                        String key = (String) lookupRow.get("KEY");
                        String value = (String) lookupRow.get("VALUE");
                        parserAttributeLookup.setParserLookup(key, value);
                    }
                    attributeLookupList.add(parserAttributeLookup);
                }
                parserRule.setParserAttributeLookup(attributeLookupList);

                // The ParserRule object itself is added to the array as an element.
                parserRules.put(parserRule);
            }
        }
        return parserRules;
    }
}
