/*
 * Lists six activity states with Long codes 0 to 5 and converts a code back to its state.
 */
package com.calvodex.ela.server.correlation.session.constants;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public enum ActivityStatus {
    
    INITIATED(0L),
    TERMINATED(1L),
    BROKEN(2L),
    LOCKED(3L),
    INTERRUPTED(4L),
    IMPROPER_BREAK(5L);

    private Long value;

    ActivityStatus(Long val) {
        this.value = val;
    }

    /**
     * Takes a primitive long and compares it against each code in turn; any value outside 0 to 5,
     * such as 6, throws BaseStatusCode 16390.
     */
    public static ActivityStatus getStatus(long val) throws BaseStatusCode {

        if (val == 0) {
            return INITIATED;
        } else if (val == 1) {
            return TERMINATED;
        } else if (val == 2) {
            return BROKEN;
        } else if (val == 3) {
            return LOCKED;
        } else if (val == 4) {
            return INTERRUPTED;
        } else if (val == 5) {
            return IMPROPER_BREAK;    
        } else {
            throw BaseStatusCode.getBaseStatusCode(16390);
        }

    }

    public Long getValue() {
        return value;
    }
}
