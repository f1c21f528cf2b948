package com.adventnet.sym.adsm.common.server.configuration;

import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;

import org.json.JSONObject;

/**
 * Modules of the advanced policy configuration, each a bit mask of flags per policy; kept by the
 * self-service part's MFAAdvancedConfigHandler.
 */
public class APCModuleHandler {

    public static int getModuleId(String moduleName) {
        return MFAAdvancedConfigHandler.getModuleId(moduleName).intValue();
    }

    public static JSONObject getModuleFlagValues(Long policyId, String moduleName) {
        return MFAAdvancedConfigHandler.getModuleFlagValues(policyId, moduleName);
    }

    public static void setModule(long moduleId, Long policyId, Long bitValues) {
        MFAAdvancedConfigHandler.setModule(Long.valueOf(moduleId), policyId, bitValues);
    }

    /**
     * Clears the flag of the verification method in the policy's mask of the module, as when the
     * method is disabled. Method ids map to the module's flag bits in order, SMS (13) sharing the
     * mail verification code bit.
     */
    public static void updateModule(Long policyId, Long verificationId, int moduleId) {
        long id = verificationId.longValue() == 13L ? 2L : verificationId.longValue();
        long bit = id > 13L ? 1L << (id - 2) : 1L << (id - 1);
        long mask = MFAAdvancedConfigHandler.getModuleBitValue(moduleId, policyId);
        MFAAdvancedConfigHandler.setModule(Long.valueOf(moduleId), policyId, Long.valueOf(mask & ~bit));
    }
}
