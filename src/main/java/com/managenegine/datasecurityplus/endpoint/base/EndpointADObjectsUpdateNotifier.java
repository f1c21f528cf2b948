/*
 * Hooks the endpoint module into directory sync: each update call triggers a full OU group refresh
 * through CustomGroupsHandler, whatever module or objects are passed.
 */
package com.managenegine.datasecurityplus.endpoint.base;

import com.calvodex.dsp.framework.component.base.ADObjectsUpdateNotifier;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * After a directory sync, the OU groups take in the workstations now in their OUs.
 */
public class EndpointADObjectsUpdateNotifier implements ADObjectsUpdateNotifier {

    private static final Logger LOGGER = Logger.getLogger(EndpointADObjectsUpdateNotifier.class.getName());
    /**
     * volatile, together with the double check in getInstance, lets threads share one instance
     * without taking the lock once it exists.
     */
    private static volatile EndpointADObjectsUpdateNotifier instance;

    public static EndpointADObjectsUpdateNotifier getInstance() {
        if (instance == null) {
            synchronized (EndpointADObjectsUpdateNotifier.class) {
                if (instance == null) {
                    instance = new EndpointADObjectsUpdateNotifier();
                }
            }
        }
        return instance;
    }

    @Override
    public void updateADObjects(Long moduleId, ArrayList adObjectDetails) {
        try {
            CustomGroupsHandler.getInstance().refreshOUGroups();
        } catch (Exception ex) {
            // A failed refresh is logged and swallowed, so the sync that called this goes on.
            LOGGER.log(Level.SEVERE, "ENDPOINT :: OU groups not refreshed", ex);
        }
    }
}
