package com.calvodex.dsp.framework.component.base;

/**
 * Enum to represent the type of license to determine whether it is count based
 * or size based
 */
public enum LicenseType {

    /**
     * SIZE values are byte counts; COUNT values are plain counts.
     */
    COUNT, SIZE;
}
