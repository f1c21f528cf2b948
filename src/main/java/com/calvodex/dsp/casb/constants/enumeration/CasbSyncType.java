/*
 * Eight sync kinds. getType needs an exact, case-sensitive name match and returns null for
 * anything else, including null.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum CasbSyncType {
    GENERAL, CA_CONF, CA_FILE, CK, AA, AB, POLICY_1, POLICY_2;

    public static CasbSyncType getType(String type){
        for(CasbSyncType confType: values()) {
            if(confType.name().equals(type))
                return confType;
        }
        return null;
    }
}
