/*
 * Names the two registry access implementations and maps each to its handler singleton through
 * getInstance, so callers work only against RegistryInterface.
 */
package com.calvodex.ela.server.common.registry;

import com.calvodex.ela.server.common.registry.handler.NativeApiRegistryHandler;
import com.calvodex.ela.server.common.registry.handler.RemComRegistryHandler;

public enum RegistryApiTypes {
    NATIVE,
    REMCOM
    ;
    public static RegistryInterface getInstance(RegistryApiTypes registryApiTypes) {
        switch (registryApiTypes) {
            case NATIVE:
            	return NativeApiRegistryHandler.getInstance();
            case REMCOM:
            	return RemComRegistryHandler.getInstance();
            default:
            // A null argument fails with a NullPointerException at the switch before it can reach
            // this branch.
            throw new IllegalArgumentException("Method name should be valid");
        }
    }
}
