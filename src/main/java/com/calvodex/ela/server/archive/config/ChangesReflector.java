/*
 * Base for change handlers: subclasses report the hosts to move for each config and stop
 * schedulers, sharing one ContainerHelper instance.
 */
package com.calvodex.ela.server.archive.config;

import java.util.Map;
import java.util.Set;

public abstract class ChangesReflector {

    protected ContainerHelper containerHelper = ContainerHelper.getInstance();
    
    public abstract Map<Long, Set<Long>> getHostsToChange();
    
    public abstract void stopSchedulers();
    
}
