package com.calvodex.dsp.framework.component.base;

import com.calvodex.dsp.framework.constants.ConfigurationStatus;

/**
 * This interface provides the abstract method to update the current state of
 * license.
 */
public interface LicenseNotifier {

    /**
     * This method contains codes to handle the license status change.
     */
    public Boolean updateLicense() throws Exception;

    /**
     * Reports the configuration status of the module with the given id.
     */
    public ConfigurationStatus getServerStatus(Long moduleId) throws Exception;

    /**
     * Returns the license details this notifier maintains.
     */
    public LicenseDetails getLicenseDetial() throws Exception;
}
