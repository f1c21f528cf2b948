/*
 * Holds one parser rule: its id, fixed at construction, plus its type, apply-when conditions,
 * attributes, transforms, attribute lookups and three JSON arrays of sub-rules. Every list starts
 * null and each setter stores the caller's object itself, so later changes to that list show
 * through the rule. Priority starts at 1 and the user-defined flag at false.
 */
package com.calvodex.itsf.common.log.parser;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public class ParserRule implements Serializable {
    private final Long ruleId;
    private ParserRuleType parserRuleType = null;
    private ArrayList<ParserApplyWhenCondition> applyWhenCondition = null;
    /**
     * The three sub-rule arrays are independent; setting one leaves the others null.
     */
    private JSONArray subPrimaryParserRuleList = null;
    private JSONArray subSkipParserRuleList = null;
    private JSONArray subNonSkipParserRuleList = null;
    private ArrayList<Attribute> attributes = null;

    private ArrayList<AttributesTransform> attributesTransform = null;
    private boolean isUserDefined = false;
    private String applyOn = null;
    /**
     * Defaults to 1 until setPriority changes it; nothing in this class sorts or compares by it.
     */
    private int priority = 1;

    private ArrayList<ParserAttributeLookupEntity> parserAttributeLookup = null;

    public ArrayList<ParserAttributeLookupEntity> getParserAttributeLookup() {
        return parserAttributeLookup;
    }

    public void setParserAttributeLookup(ArrayList<ParserAttributeLookupEntity> parserAttributeLookup) {
        this.parserAttributeLookup = parserAttributeLookup;
    }

    public void setSubPrimaryParserRuleList(JSONArray subPrimaryParserRuleList) {
        this.subPrimaryParserRuleList = subPrimaryParserRuleList;
    }

    public JSONArray getSubPrimaryParserRuleList() {
        return subPrimaryParserRuleList;
    }

    public void setSubSkipParserRuleList(JSONArray subSkipParserRuleList) {
        this.subSkipParserRuleList = subSkipParserRuleList;
    }

    public JSONArray getSubSkipParserRuleList() {
        return subSkipParserRuleList;
    }

    public void setSubNonSkipParserRuleList(JSONArray subNonSkipParserRuleList) {
        this.subNonSkipParserRuleList = subNonSkipParserRuleList;
    }

    public JSONArray getSubNonSkipParserRuleList() {
        return subNonSkipParserRuleList;
    }

    /**
     * ruleId is final, so the id given here is the only one; there is no setter.
     */
    public ParserRule(Long ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Reports whether the attribute list has no entries; since attributes starts null, calling
     * this before setAttributes throws NullPointerException.
     */
    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    public ParserRuleType getParserRuleType() {
        return parserRuleType;
    }

    public void setParserRuleType(ParserRuleType parserRuleType) {
        this.parserRuleType = parserRuleType;
    }

    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Stores the caller's list itself, which isEmpty and getAttributes then read.
     */
    public void setAttributes(ArrayList<Attribute> attributes) {
        this.attributes = attributes;
    }

    public ArrayList<AttributesTransform> getAttributesTransform() {
        return attributesTransform;
    }

    public void setAttributesTransform(ArrayList<AttributesTransform> attributesTransform) {
        this.attributesTransform = attributesTransform;
    }

    public Long getRuleId() {
        return ruleId;
    }


    /**
     * Returns the stored list itself, or null if none was set.
     */
    public ArrayList<ParserApplyWhenCondition> getApplyWhenCondition() {
        return applyWhenCondition;
    }

    public void setApplyWhenCondition(ArrayList<ParserApplyWhenCondition> applyWhenCondition) {
        this.applyWhenCondition = applyWhenCondition;
    }

    public String getApplyOn() {
        return applyOn;
    }

    public void setApplyOn(String applyOn) {
        this.applyOn = applyOn;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isUserDefined() {
        return isUserDefined;
    }

    public void setUserDefined(boolean userDefined) {
        isUserDefined = userDefined;
    }
}
