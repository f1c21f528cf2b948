/*
 * Holds shared constants: a default rule number and a document type name string.
 */
package com.calvodex.itsf.common.correlation.core.constants;

public class CommonConstants {
    
    public static final int CORR_DEFAULT_RULE = 1;	
    public static final String CORRELATION_SUCCESS_ENTRY_DOC_TYPE = "CorrelationSuccessEntry"; 

   
}
