/*
 * Gives numeric codes to agent information queries, with a reverse lookup built by the static
 * block. valueOf(int) returns the constant for a code, or null for an unlisted code such as 4.
 */
package com.calvodex.fap.common.server.rpc;

import java.util.HashMap;

public enum FsRpcQueryType {
    GET_ALL_INFO(1),
    GET_REGISTRY(2),
    TROUBLESHOOT_AND_GET_INFO(3);
    private int value;
    private static HashMap<Integer, FsRpcQueryType> map = new HashMap<>();

    FsRpcQueryType(int value) {
        this.value = value;
    }

    public static FsRpcQueryType valueOf(int pageType) {
        return (FsRpcQueryType) map.get(pageType);
    }

    public int getValue() {
        return value;
    }

    static {
        for (FsRpcQueryType pageType : FsRpcQueryType.values()) {
            map.put(pageType.value, pageType);
        }
    }
}
