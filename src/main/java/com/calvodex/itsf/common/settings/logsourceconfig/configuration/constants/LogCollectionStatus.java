/*
 * Lists the collection states of a log source and converts each to and from an integer code, with
 * DISABLED as 0 and the others numbered 1 to 17 by the two switches below.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants;

/**
 * Declaration order does not follow the codes: ENABLED has ordinal 0 but code 1, and DISABLED has
 * ordinal 1 but code 0. Store getStatus() rather than ordinal(), and update both switches when
 * adding a constant.
 */
public enum LogCollectionStatus {
    ENABLED, DISABLED, SCANNING, PING, SCHEDULE, DEVICE_NOT_MONITORED, DEVICE_MONITORING, CONFIGURE_LOGFWD, CONNECTION_FAILED, SOURCE_MISSING, CONTINUOUS_SCANNING,SUCCESS,FAILURE,LISTENING,DISABLING,DELETING,CUSTOM_STATUS,ENABLING;


    public static LogCollectionStatus getStatus(int status){
        switch (status) {
            case 1 : return ENABLED;
            case 2 : return SCANNING;
            case 3 : return SCHEDULE;
            case 4 : return PING;
            case 5 : return DEVICE_NOT_MONITORED;
            case 6 : return DEVICE_MONITORING;
            case 7 : return CONFIGURE_LOGFWD;
            case 8 : return CONNECTION_FAILED;
            case 9 : return SOURCE_MISSING;
            case 10 : return  CONTINUOUS_SCANNING;
            case 11 : return SUCCESS;
            case 12 : return FAILURE;
            case 13 : return LISTENING;
            case 14 : return DISABLING;
            case 15 : return DELETING;
            case 16 : return CUSTOM_STATUS;
            case 17 : return ENABLING;
            // Every code outside 1 to 17, including 0 and negatives, gives DISABLED; for example
            // 18 maps to DISABLED, which converts back to 0.
            default:
                return DISABLED;
        }
    }

    /**
     * Inverse of getStatus(int): each constant yields the code that maps back to it, for example
     * LISTENING gives 13 and 13 gives LISTENING.
     */
    public int getStatus(){
        switch (this){
            case ENABLED: return 1;
            case DISABLED: return 0;
            case SCANNING: return 2;
            case SCHEDULE: return 3;
            case PING: return 4;
            case DEVICE_NOT_MONITORED: return  5;
            case DEVICE_MONITORING: return 6;
            case CONFIGURE_LOGFWD: return 7;
            case CONNECTION_FAILED: return 8;
            case SOURCE_MISSING: return 9;
            case CONTINUOUS_SCANNING: return 10;
            case SUCCESS :  return 11;
            case FAILURE :  return 12;
            case LISTENING : return 13;
            case DISABLING : return 14;
            case DELETING : return 15;
            case CUSTOM_STATUS : return 16;
            case ENABLING : return 17;
            // Satisfies the compiler's need for a return on every path, because a switch statement
            // over an enum is not treated as exhaustive.
            default:
                return 0;
        }
    }
}
