/*
 * Holds a process-wide integration flag and declares the token source that UEMCommonConnectionUtil
 * reads for its Authorization header.
 */
package com.calvodex.itsf.common.data.collection.uem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public abstract class UEMCommonDataUtil {

    private static final Logger LOGGER = Logger.getLogger(UEMCommonDataUtil.class.getName());

    private static final Object LOCK = new Object();

    /**
     * Stays null until updateIntegrationStatus is first called, so readers must handle null.
     */
    protected static AtomicBoolean isIntegratedAndEnabled = null;

    public abstract  String getAuthToken() throws Exception;

    /**
     * Lazily creates the shared flag under LOCK with a second null check, so concurrent first
     * calls create only one instance, and then sets the value.
     */
    public static void updateIntegrationStatus(boolean status) {
        if (isIntegratedAndEnabled == null) {
            synchronized (LOCK) {
                if (isIntegratedAndEnabled == null) {
                    isIntegratedAndEnabled = new AtomicBoolean();
                }
            }
        }

        isIntegratedAndEnabled.set(status);
    }
}
