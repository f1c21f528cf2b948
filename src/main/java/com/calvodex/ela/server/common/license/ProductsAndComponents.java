/*
 * Translates between full product name strings and product constants. getProductName and get are
 * inverses, so each constant's name parses back to the same constant, and "Unknown" reaches
 * UNKNOWN through get's default branch.
 */
package com.calvodex.ela.server.common.license;

public enum ProductsAndComponents {
    EVENTLOG_ANALYZER,OLD_EVENTLOG_ANALYZER,LOG360,ADAUDITPLUS,LOG360_UEBA,UNKNOWN;
    /**
     * Matching is exact and case-sensitive. The older name with the "AdventNet" prefix maps to its
     * own constant rather than to EVENTLOG_ANALYZER.
     */
    public static ProductsAndComponents get(String product){
        switch(product){
            case "CalvoDex EventLog Analyzer" : return ProductsAndComponents.EVENTLOG_ANALYZER;
            case "AdventNet CalvoDex EventLog Analyzer" : return ProductsAndComponents.OLD_EVENTLOG_ANALYZER;
            case "CalvoDex Log360" : return ProductsAndComponents.LOG360;
            case "CalvoDex ADAudit Plus" : return ProductsAndComponents.ADAUDITPLUS;
            case "CalvoDex Log360 UEBA" : return  ProductsAndComponents.LOG360_UEBA;
            default: return ProductsAndComponents.UNKNOWN;
        }
    }

    public String getProductName(){
        switch (this){
            case EVENTLOG_ANALYZER: return "CalvoDex EventLog Analyzer";
            case OLD_EVENTLOG_ANALYZER: return "AdventNet CalvoDex EventLog Analyzer";
            case LOG360: return "CalvoDex Log360";
            case ADAUDITPLUS: return "CalvoDex ADAudit Plus";
            case LOG360_UEBA: return "CalvoDex Log360 UEBA";
            default : return "Unknown";
        }
    }
}
