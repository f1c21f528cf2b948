package com.calvodex.dsp.fileanalysis.component.base;

/**
 * Actions in file analysis that are subject to license checks
 *
 */
public enum LicenseAction {
    /**
     * Each constant names one operation that a license check is performed for.
     */
    LICENSE_UPDATE,LICENSE_CHECK, ADD_SERVER, ADD_DRIVES, UPDATE_DRIVES , ENABLE_SERVER , DISABLE_SERVER
}
