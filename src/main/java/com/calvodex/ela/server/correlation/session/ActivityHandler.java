/*
 * Starts activity loading on a background thread and exposes a shared flag that the thread sets to
 * true once loading succeeds.
 */
package com.calvodex.ela.server.correlation.session;

import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityHandler {

      public static final AtomicBoolean IS_INITIALIZED = new AtomicBoolean(false);
      
    public static void initializeActivities() {
        Thread t = new Thread(new ActivityInitiationThread());
        t.start();
       
    }
    
}
