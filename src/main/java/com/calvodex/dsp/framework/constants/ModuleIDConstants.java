package com.calvodex.dsp.framework.constants;

/**
 * These are boxed Longs, so compare them with equals. ENDPOINT equals IncidentConstants.MODULE_ID
 * (4L).
 */
public class ModuleIDConstants {
    /**
     * @value = 1L
     */
    public static final Long FILE_AUDIT = 1L;
    /**
     * @value = 2L
     */
    public static final Long FILE_ANALYSIS = 2L;
    /**
     * @value = 4L
     */
    public static final Long ENDPOINT = 4L;
}
