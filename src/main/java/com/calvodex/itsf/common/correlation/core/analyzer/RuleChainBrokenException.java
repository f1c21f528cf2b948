package com.calvodex.itsf.common.correlation.core.analyzer;

/**
 * Caught by the analyzers and logged at FINER as an invalid rule request.
 */
public class RuleChainBrokenException extends Exception{

    public RuleChainBrokenException(){
        super();
    }
    public RuleChainBrokenException(final String msg){
        super(msg);
    }
}
