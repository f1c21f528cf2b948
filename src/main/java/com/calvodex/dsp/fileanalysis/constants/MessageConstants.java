/*
 * Holds status and error codes as string constants whose values equal their own names, so each
 * code can be compared or logged as plain text.
 */
package com.calvodex.dsp.fileanalysis.constants;

public class MessageConstants 
{
    
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
    public static final String UNABLE_TO_GET_FULL_PATH = "UNABLE_TO_GET_FULL_PATH";
    public static final String ACCESS_DENIED_WHEN_ITERATING_THROUGH_FOLDER = "ACCESS_DENIED_WHEN_ITERATING_THROUGH_FOLDER";
    public static final String DIRECTORY_NOT_FOUND = "DIRECTORY_NOT_FOUND";
    public static final String SCAN_STOPPED = "SCAN_STOPPED";
    public static final String UNKNOWN_EXPECTED_COUNT = "UNKNOWN_EXPECTED_COUNT";
    public static final String COMPLETED_FOLDER = "COMPLETED_FOLDER";
    
}
