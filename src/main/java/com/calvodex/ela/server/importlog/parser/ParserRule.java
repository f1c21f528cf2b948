package com.calvodex.ela.server.importlog.parser;

import com.adventnet.sa.server.parser.Attribute;
import com.adventnet.sa.server.parser.AttributesTransform;

import java.util.ArrayList;

/**
 * A parser rule: its type, its apply-when conditions, the fields it extracts, and three nested
 * rule lists (primary, skip, non-skip). Every list stays null until its setter is called.
 */
public class ParserRule {
    /**
     * Fixed at construction. Nothing here checks it for null.
     */
    private final Long ruleId;
    private ParserRuleType parserRuleType = null; //It stores the rule type: Regex, Logformat or Separator
    private ArrayList<ParserApplyWhenCondition> applyWhenCondition = null; //It has the conditions for applying the rule
    private ArrayList<ParserRule> subPrimaryParserRuleList = null; //It has Primary Parser Rules specific to the Parser rule
    private ArrayList<ParserRule> subSkipParserRuleList = null; //It has Skip Parser Rules specific to the Parser rule
    private ArrayList<ParserRule> subNonSkipParserRuleList = null; //It has Non Skip Parser Rules specific to the Parser rule
    private ArrayList<Attribute> attributes = null; //It has the field group (or fields) from Parser Regex.
    private ArrayList<AttributesTransform> attributesTransform = null;
    private boolean isUserDefined = false; //Status for parser is system default or user defined.
    private String applyOn = null; //on which field, the parser will give a trigger to the rules, field is like message, logs etc..
    /**
     * Defaults to 1 when setPriority is never called.
     */
    private int priority = 1;
    
    /**
     * It has attribute lookups to the field extracted by the prime filter
     */
    private ArrayList<ParserAttributeLookupEntity> parserAttributeLookup = null;

    public ArrayList<ParserAttributeLookupEntity> getParserAttributeLookup() {
        return parserAttributeLookup;
    }

    public void setParserAttributeLookup(ArrayList<ParserAttributeLookupEntity> parserAttributeLookup) {
        this.parserAttributeLookup = parserAttributeLookup;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this rule. The
     * same holds for the other list setters.
     */
    public void setSubPrimaryParserRuleList(ArrayList<ParserRule> primaryParserRuleList) {
        this.subPrimaryParserRuleList = primaryParserRuleList;
    }

    public ArrayList<ParserRule> getSubPrimaryParserRuleList() {
        return subPrimaryParserRuleList;
    }

    public void setSubskipParserRuleList(ArrayList<ParserRule> skipParserRuleList) {
        this.subSkipParserRuleList = skipParserRuleList;
    }

    public ArrayList<ParserRule> getSubSkipParserRuleList() {
        return subSkipParserRuleList;
    }

    public void setSubNonSkipParserRuleList(ArrayList<ParserRule> nonSkipParserRuleList) {
        this.subNonSkipParserRuleList = nonSkipParserRuleList;
    }

    public ArrayList<ParserRule> getSubNonSkipParserRuleList() {
        return subNonSkipParserRuleList;
    }

    public ParserRule(Long ruleId) {
        this.ruleId = ruleId;
    }

    /**
     *
     * @return true if the rule has no attributes (field groups)
     */
    public boolean isEmpty() {
        // Throws NullPointerException if setAttributes was never called, because attributes starts
        // as null. An empty list returns true.
        return attributes.isEmpty();
    }

    /**
     *
     * @return contains one type of ParserRuleType
     */
    public ParserRuleType getParserRuleType() {
        return parserRuleType;
    }

    /**
     *
     * @param parserRuleType one object at a time
     */
    public void setParserRuleType(ParserRuleType parserRuleType) {
        this.parserRuleType = parserRuleType;
    }

    /**
     *
     * @return attributes all the field groups(or fields)
     */
    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(ArrayList<Attribute> attributes) {
        this.attributes = attributes;
    }

    public ArrayList<AttributesTransform> getAttributesTransform() {
        return attributesTransform;
    }

    public void setAttributesTransform(ArrayList<AttributesTransform> attributesTransform) {
        this.attributesTransform = attributesTransform;
    }

    /**
     *
     * @return ParserRule ruleID(unique)
     */
    public Long getRuleId() {
        return ruleId;
    }

    /**
     *
     * @return array of ParserApplyWhenCondition
     */
    public ArrayList<ParserApplyWhenCondition> getApplyWhenCondition() {
        return applyWhenCondition;
    }

    /**
     * Holds the conditions that decide whether this rule is applied at all. A null list is stored
     * as is.
     */
    public void setApplyWhenCondition(ArrayList<ParserApplyWhenCondition> applyWhenCondition) {
        this.applyWhenCondition = applyWhenCondition;
    }

    public String getApplyOn() {
        return applyOn;
    }

    /**
     * Names the field the rule is triggered on, such as message. It stays null until set.
     */
    public void setApplyOn(String applyOn) {
        this.applyOn = applyOn;
    }

    /**
     *
     * @return priority of the parser rule
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     *
     * @return whether the parser is user defined
     */
    public boolean isUserDefined() {
        return isUserDefined;
    }

    /**
     * Defaults to false, meaning a system default rule.
     */
    public void setUserDefined(boolean userDefined) {
        isUserDefined = userDefined;
    }
}
