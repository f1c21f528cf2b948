/*
 * Two analysis data kinds. getType needs the exact, case-sensitive constant name, so "bandwidth"
 * gives null.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum CasbAnalysisDataType {
    PROCESS_MEMORY,BANDWIDTH
    ;

    public static CasbAnalysisDataType getType(String type){
        for(CasbAnalysisDataType analysisDataType : CasbAnalysisDataType.values()) {
            if(analysisDataType.name().equals(type))
                return analysisDataType;
        }
        return null;
    }
}
