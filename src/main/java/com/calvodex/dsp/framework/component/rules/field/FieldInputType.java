package com.calvodex.dsp.framework.component.rules.field;

/**
 * The <code>FieldInputType</code> represents the type of field of a particular DataKeys that basically is useful in
 * determining the type of data and relatively provide validation etc.
 */
public class FieldInputType
{
    /**
     * These are boxed Long values; compare them with equals() rather than ==. Values do not follow
     * declaration order: FILE_COPY_RULE is 14 but is declared after RA_RULE, which is 21.
     */
    public static final Long TEXT_INPUT_TYPE = 1L; // Text input
    public static final Long LONG_INPUT_TYPE = 2L; // Numeric input
    public static final Long DROP_DOWN_INPUT_TYPE = 3L; // Drop-down input field
    public static final Long USER_OBJECT_INPUT_TYPE = 4L; // Users browsing input
    public static final Long MONITOR_OBJECT_INPUT_TYPE = 5L; // Monitor browsing input
    public static final Long ACTION_INPUT_TYPE = 6L; // Action browsing input
    public static final Long TIME_INPUT_TYPE = 7L; // Time input
    public static final Long COMPUTER_OBJECT_INPUT_TYPE = 8L; // Computer object browsing input
    public static final Long FILE_TYPE_INPUT_TYPE = 9L; // File type input
    public static final Long SERVER_NAME = 10L; // Server name input
    public static final Long FILE_CATEGORY = 11L; // File category input
    public static final Long RA_POLICY = 15L; // RA policy input 
    public static final Long RA_RULE = 21L; // RA rule input 
    public static final Long FILE_COPY_RULE = 14L; // File copy rule input
    public static final Long FILE_NAME_RULE = 23L; // File name rule input
}
