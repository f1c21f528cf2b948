package com.calvodex.ela.server.correlation.common.constants;

/**
 * Type codes shared by the correlation and activity configuration.
 */
public final class SharedConstants {

    /**
     * CorrActionCategory TYPE of the actions offered to correlation rules.
     */
    public static final Integer COMMON_CORR_ACTION = 1;

    private SharedConstants() {
    }
}
