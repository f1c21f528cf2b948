/*
 * Checks the native library loader and the flag that tells native code whether to log in detail. A
 * load from an empty folder must fail as an Exception that wraps the link error. The flag turns on
 * at FINE and stays off at INFO.
 */
package com.calvodex.adk.fw.onpremise.jni;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

/** The callers catch Exception around the load and then leave their native calls unused. */
public class JNIUtilTest {

    @Test
    public void aLibraryThatDoesNotLoadIsReportedAsAnException() throws Exception {
        // A new, empty temporary folder holds no library, so the load cannot succeed.
        String folder = Files.createTempDirectory("jni").toString();
        try {
            JNIUtil.loadWindowsLibraries(folder, new String[]{"NoSuchLibrary"});
            fail("nothing to load");
        } catch (Exception expected) {
            // The link error comes as the cause of an ordinary Exception, so a catch of Exception
            // receives it.
            assertTrue(expected.getCause() instanceof UnsatisfiedLinkError);
        }
    }

    @Test
    public void nativeLoggingFollowsTheLoggersDetail() {
        Logger logger = Logger.getLogger(JNIUtilTest.class.getName());
        logger.setLevel(Level.INFO);
        // At INFO the detail flag is false, and at FINE it is true.
        assertFalse(JNIUtil.getNativeLoggerLevel(logger));
        logger.setLevel(Level.FINE);
        assertTrue(JNIUtil.getNativeLoggerLevel(logger));
    }
}
