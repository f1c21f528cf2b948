package com.calvodex.dsp.fileaudit.constants;

/**
 * Severity levels with their numeric values, ordered from no problem to critical.
 */
public enum Severity {

    NO_PROBLEM(0),

    ATTENTION(1),

    TROUBLE(2),

    CRITICAL(3);

    /**
     * Values rise with severity, so a higher number means worse.
     */
    int value;

    Severity(int value){
        this.value = value;
    }

    public int toValue(){
        return value;
    }
}
