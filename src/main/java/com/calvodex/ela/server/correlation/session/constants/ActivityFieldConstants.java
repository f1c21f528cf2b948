/*
 * Enumerates the activity fields USERNAME, HOSTNAME and COUNT with an int code, and maps codes to
 * constants, constants to field names, and constants to display keys.
 */
package com.calvodex.ela.server.correlation.session.constants;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public enum ActivityFieldConstants {

    USERNAME(0),
    HOSTNAME(1),
    COUNT(2);

    private int value;

    ActivityFieldConstants(int value) {
        this.value = value;
    }

    /**
     * Codes are matched case by case rather than by ordinal, so 2 gives COUNT and any other code,
     * such as 3 or -1, throws BaseStatusCode 7427.
     */
    public static ActivityFieldConstants get(int value) throws BaseStatusCode {
        switch (value) {
            case 0:
                return USERNAME;
            case 1:
                return HOSTNAME;
            case 2:
                return COUNT;                
            default:
                throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public static String getResolvedField(ActivityFieldConstants value) throws BaseStatusCode {
        switch (value) {
            case USERNAME:
                return "USERNAME";
            case HOSTNAME:
                return "HOSTNAME";
            case COUNT:
                return "COUNT";            
            default:
                throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Returns a message key for display; COUNT and the default branch both return an empty string,
     * so callers get no key for COUNT.
     */
    public static String getDisplayName(ActivityFieldConstants value) {
        switch (value) {
            case USERNAME:
                return "ela.correlation.fields.field.5";
            case HOSTNAME:
                return "ela.correlation.fields.field.3";
            case COUNT:
                return "";
                
            default:
                return "";
        }
    }

    public int getValue() {
        return value;
    }
}
