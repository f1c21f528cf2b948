/*
 * Holds shared constants; the DEFAULT_FEATURES enum has one constant, POLICY_ASSOCIATION.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

public class CAPConstants {

    public enum DEFAULT_FEATURES
    {
        POLICY_ASSOCIATION
        ;
    }
}
