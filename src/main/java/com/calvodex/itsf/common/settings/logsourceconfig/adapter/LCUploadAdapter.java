package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

/**
 * Takes no input and returns nothing, so its effect is visible only through side effects.
 */
public interface LCUploadAdapter {
    /**
     * perform Computing of maximum upload limit for log collector based on collector machine
     */
    void computeMaxUploadLimit();
}
