package com.calvodex.adk.fw.onpremise.jni;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loading of the product's Windows native libraries, and the logging flag handed to them.
 */
public final class JNIUtil {

    private static final Logger LOGGER = Logger.getLogger(JNIUtil.class.getName());

    private JNIUtil() {
    }

    /**
     * Loads the libraries in the given order from the folder, a relative folder being resolved
     * against the working directory; each name is mapped to its platform file name (X.dll on
     * Windows). Throws at the first library that does not load, e.g. on a host that is not
     * Windows, so that the caller knows the native calls are unavailable.
     */
    public static void loadWindowsLibraries(String directory, String[] libraries) throws Exception {
        for (String library : libraries) {
            File libraryFile = new File(directory, System.mapLibraryName(library));
            try {
                System.load(libraryFile.getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                throw new Exception("Unable to load native library " + libraryFile.getAbsolutePath(), e);
            }
            LOGGER.log(Level.FINE, "Loaded native library {0}", libraryFile.getAbsolutePath());
        }
    }

    /**
     * True when the logger writes FINE records, so that the native code logs its detail too.
     */
    public static boolean getNativeLoggerLevel(Logger logger) {
        return logger.isLoggable(Level.FINE);
    }
}
