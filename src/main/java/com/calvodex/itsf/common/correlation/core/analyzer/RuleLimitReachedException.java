package com.calvodex.itsf.common.correlation.core.analyzer;

/**
 * Thrown when an analyzer passes its time limit. Caught and logged at INFO.
 */
public class RuleLimitReachedException extends Exception{
    public RuleLimitReachedException(){
        super();
    }
}
