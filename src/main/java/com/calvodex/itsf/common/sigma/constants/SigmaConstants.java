/*
 * Holds the string keys, modifier names, numeric weights and severity names shared by the
 * Sigma-to-criteria code.
 */
package com.calvodex.itsf.common.sigma.constants;

public class SigmaConstants {
    public static final String DETECTION            = "detection";
    /**
     * The condition and timeframe keys are removed from the detection object and stored in the
     * identifier map before the remaining keys are treated as identifiers.
     */
    public static final String CONDITION	        = "condition"; 
    public static final String LOG_SOURCE        	= "logsource"; 
    public static final String PRODUCT        	    = "product";
    public static final String SERVICE			    = "service";
    public static final String CATEGORY			    = "category";
    public static final String DEFINITION			= "definition";
    public static final String TIMEFRAME			= "timeframe";
    public static final String TITLE				= "title";
    public static final String DESCRIPTION        	= "description";
    public static final String ID        			= "id";
    /**
     * Modifiers are matched against the second segment of a split key: startswith gives condition
     * 3, endswith 15, contains 4, re 13, while cidr and base64offset go to their own builders.
     */
    public static final String STARTSWITH      	    = "startswith";
    public static final String ENDSWITH      	    = "endswith";
    public static final String CONTAINS      	    = "contains";
    /**
     * Escaped before use as a split regex, because a bare pipe means alternation;
     * "CommandLine|contains|all" splits into three segments.
     */
    public static final String OBLIQUE			    = "|";
    public static final String ALERT_CRITERIA		= "ALERT_CRITERIA";
    public static final String REGEX				= "re";
    public static final String CIDR					= "cidr";
    public static final String BASE64OFFSET			= "base64offset";
    public static final String BASE64				= "base64";
    public static final String IGNORECASE			= "ignorecase";
    public static final String WIDE					= "wide";
    /**
     * Any "all" segment makes the criteria logic AND (111). A key like "|all" splits into an empty
     * segment and "all", and is rewritten to message, contains, all.
     */
    public static final String ALL					= "all";
    /**
     * Default field name for identifiers whose value is a plain list of strings.
     */
    public static final String MESSAGE				= "message";
    public static final String UNSUPPORTED			= "unsupported";
    public static final String DEPRECATED			= "deprecated";
    public static final String STATUS			    = "status";
    public static final String LEVEL			    = "level";
    public static final String CORRELATION          = "correlation";
    public static final String NEAR                 = "near";
    public static final int    ID_WEIGHT     		= 3;
    public static final int    PRODUCT_WEIGHT     	= 1;
    public static final int    SERVICE_WEIGHT     	= 1;
    public static final int    CATEGORY_WEIGHT     	= 1;

    
    public static class Severity{
        public static final String CRITICAL		 	    = "critical";
        public static final String HIGH		     	    = "high";
        public static final String MEDIUM		        = "medium";
        public static final String LOW		            = "low";
        public static final String INFORMATIONAL		= "informational";
    }
}
