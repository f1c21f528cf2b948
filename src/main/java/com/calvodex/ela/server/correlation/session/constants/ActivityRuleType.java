/*
 * Names the five activity rule kinds with codes 1 to 5 and turns a code back into its kind.
 */
package com.calvodex.ela.server.correlation.session.constants;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public enum ActivityRuleType {
    
    INITIATOR_RULE(1),
    TERMINATOR_RULE(2),
    BREAKER_RULE(3),
    INIT_TERMINATOR_RULE(4),
    INIT_BREAKER_RULE(5);

    private int value;

    ActivityRuleType(int val) {
        this.value = val;
    }

    /**
     * Codes are matched case by case, so 0, 6 or any code outside 1 to 5 throws BaseStatusCode
     * 16385 instead of returning null.
     */
    public static ActivityRuleType getStatus(int val) throws BaseStatusCode {

        switch (val) {
            case 1:
                return INITIATOR_RULE;
            case 2:
                return TERMINATOR_RULE;
            case 3:
                return BREAKER_RULE;
            case 4:
                return INIT_TERMINATOR_RULE;
            case 5:
                return INIT_BREAKER_RULE;                
            default:
                throw BaseStatusCode.getBaseStatusCode(16385);
        }

    }

    public int getValue() {
        return value;
    }
}
