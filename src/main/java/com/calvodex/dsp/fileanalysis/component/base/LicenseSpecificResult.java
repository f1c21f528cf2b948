package com.calvodex.dsp.fileanalysis.component.base;

/**
 * Results of license checks for file analysis
 *
 */
public enum LicenseSpecificResult {
    /**
     * LIMIT_EXCEEDED is a separate outcome from ERROR, so callers can branch on it.
     */
    SUCCESS, ERROR, LIMIT_EXCEEDED
}
