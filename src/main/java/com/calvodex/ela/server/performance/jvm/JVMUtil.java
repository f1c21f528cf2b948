package com.calvodex.ela.server.performance.jvm;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JVM level start-up checks.
 */
public class JVMUtil {

    private static final Logger LOGGER = Logger.getLogger(JVMUtil.class.getName());

    /**
     * System property that asks for the process memory to be locked in RAM, so the heap is never
     * swapped out. Off unless set to "true".
     */
    public static final String MEMORY_LOCK_PROPERTY = "ela.memory.lock";

    /** mlockall flag: lock all pages currently mapped. */
    private static final int MCL_CURRENT = 1;

    private static volatile boolean memoryLocked = false;

    /**
     * When {@link #MEMORY_LOCK_PROPERTY} is "true", tries to lock the current process memory with
     * mlockall(MCL_CURRENT). The call goes through JNA when JNA is on the class path and is only
     * tried on Linux and other Unix systems; elsewhere, or when it fails (usually for lack of the
     * memlock limit), a warning is logged and start-up continues. Never throws.
     *
     * @return true when the memory is locked
     */
    public static boolean checkAndTryMemoryLock() {
        if (!Boolean.parseBoolean(System.getProperty(MEMORY_LOCK_PROPERTY, "false"))) {
            LOGGER.log(Level.FINE, "Memory lock not requested");
            return false;
        }
        if (memoryLocked) {
            return true;
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("windows")) {
            LOGGER.log(Level.WARNING, "Memory lock requested but not supported on {0}", os);
            return false;
        }
        try {
            Class<?> nativeLibraryClass = Class.forName("com.sun.jna.NativeLibrary");
            Object libc = nativeLibraryClass.getMethod("getInstance", String.class).invoke(null, "c");
            Object function = nativeLibraryClass.getMethod("getFunction", String.class).invoke(libc, "mlockall");
            Method invokeInt = function.getClass().getMethod("invokeInt", Object[].class);
            int result = (Integer) invokeInt.invoke(function, new Object[]{new Object[]{MCL_CURRENT}});
            if (result == 0) {
                memoryLocked = true;
                LOGGER.log(Level.INFO, "Process memory locked in RAM");
                return true;
            }
            LOGGER.log(Level.WARNING, "Unable to lock process memory (mlockall returned {0}); check the memlock ulimit", result);
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.WARNING, "Memory lock requested but JNA is not available");
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Unable to lock process memory", e);
        }
        return false;
    }
}
