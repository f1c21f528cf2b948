/*
 * Maps agent notification kinds to their numeric wire codes. The static block runs after all
 * constants exist and indexes each one by its code. valueOf(int) therefore returns the constant
 * for a code, or null for an unlisted code such as 6.
 */
package com.calvodex.fap.common.server.rpc;

import java.util.HashMap;

public enum FsRpcMsgType {

    FILE_AUDIT(1),
    FILE_ANALYSIS(2),
    RISK_ASSESSMENT(3),
    ENDPOINT(4),
    INCIDENT(5),
    GENERAL_CONF(901),
    TEST_COMMUNICATION(902),
    USER_INFO(903);
    private int value;
    private static HashMap<Integer, FsRpcMsgType> map = new HashMap<>();

    FsRpcMsgType(int value) {
        this.value = value;
    }

    public static FsRpcMsgType valueOf(int pageType) {
        return (FsRpcMsgType) map.get(pageType);
    }

    public int getValue() {
        return value;
    }

    static {
        for (FsRpcMsgType pageType : FsRpcMsgType.values()) {
            map.put(pageType.value, pageType);
        }
    }
}
