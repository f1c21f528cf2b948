/*
 * Three severity levels numbered SUCCESS 2, WARNING 1 and ERROR 0. id() returns these numbers,
 * which run opposite to the declaration ordinals.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum CasbAdsStatusCodesSeverity {
    SUCCESS(2),
    WARNING(1),
    ERROR(0);

    int severity;

    CasbAdsStatusCodesSeverity(int severity){
        this.severity = severity;
    }

    public int id(){
        return this.severity;
    }
}
