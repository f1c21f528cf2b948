/*
 * Flags for the whole process, each held in an AtomicBoolean so that threads see the latest value
 * without locking; both start false.
 */
package com.calvodex.ela.server.distributed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link DistributedSystemParameters} store the parameters which are used across the application to understand
 * the session.
 */
public class DistributedSystemParameters
{

    /**
     * Static, so one value is shared by every caller in the JVM.
     */
    private static AtomicBoolean updateSession = new AtomicBoolean(false);
    private static AtomicBoolean adminServerDown = new AtomicBoolean(false);

    public static boolean isUpdateSession()
    {
        return updateSession.get();
    }

    public static void setUpdateSession(boolean dataSynchronized)
    {
        DistributedSystemParameters.updateSession.set(dataSynchronized);
    }

    public static boolean isAdminServerDown()
    {
        return adminServerDown.get();
    }

    public static void setAdminServerDown(boolean adminServerDown)
    {
        DistributedSystemParameters.adminServerDown.set(adminServerDown);
    }

}
