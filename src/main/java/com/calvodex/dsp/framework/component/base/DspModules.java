/*
 * Lists the product modules, each pairing a resource-bundle key with a numeric id (1, 2, 3, 4 and
 * 6). Both static lookups scan values() in declaration order and return null when no id matches.
 */
package com.calvodex.dsp.framework.component.base;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

public enum DspModules {

    FILE_AUDIT("fap.FAPTotalTabs.FileAudit", 1L), FILE_ANALYSIS("fap.FAPTotalTabs.FileAnalysis", 2L), RISK_ASSESSMENT("fap.FAPTotalTabs.RiskAnalysis", 3L), ENDPOINT("fap.FAPTotalTabs.Endpoint", 4L), CLOUD_PROTECTION("fap.FAPTotalTabs.webgateway", 6L);

    private String i18nString;
    private Long id;

    DspModules(String i18nString, Long id) {
        this.i18nString = i18nString;
        this.id = id;
    }

    /**
     * Resolves the key against the bundle current at call time, so the text follows whichever
     * bundle ResourceBundleMgr returns then.
     */
    public String getI18nString() {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        return rb.getString(i18nString);
    }

    public Long getModuleID() {
        return this.id;
    }

    /**
     * Same scan as getModuleFromId, but it returns the localized name. A null moduleId matches
     * nothing, because equals(null) is false.
     */
    public static String getI18nModuleName(Long moduleId) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        for (DspModules module : DspModules.values()) {
            if (module.id.equals(moduleId)) {
                return rb.getString(module.i18nString);
            }
        }
        return null;
    }

    public static DspModules getModuleFromId(Long moduleId) {
        for (DspModules module : DspModules.values()) {
            if (module.id.equals(moduleId)) {
                return module;
            }
        }
        return null;
    }

}
