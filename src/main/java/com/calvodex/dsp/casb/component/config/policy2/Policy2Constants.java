/*
 * Holds shared string constants for the policy2 package: lower-case values, upper-case keys for
 * enabled and possible policies, counts, URLs and profiles, and two values framed by triple
 * percent signs so they stand apart from ordinary text.
 */
package com.calvodex.dsp.casb.component.config.policy2;

public class Policy2Constants {

    public static final String ALL = "all";
    public static final String APPLICATION = "application";
    public static final String VIEW_BY = "VIEW_BY";
    public static final String SELECTED_VALUE = "selectedValue";
    public static final String LIST = "list";
    public static final String CX_INPUT_STR		="%%%CX_INPUT%%%";

    public static final String ENABLED_POLICIES = "ENABLED_POLICIES";
    public static final String POSSIBLE_POLICIES = "POSSIBLE_POLICIES";
    public static final String ENABLED_POLICY_COUNT = "ENABLED_POLICY_COUNT";
    public static final String POLICY_URL = "POLICY_URL";
    public static final String PROFILES = "PROFILES";
    public static final String VALUE = "value";

    public static final String CUSTOMER_POLICY_NAME			= "%%%customer_policy_name%%%";

}
