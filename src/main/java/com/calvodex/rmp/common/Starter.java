/*
 * Gives the product root directory and adds a jar to the running class path at run time.
 */
package com.calvodex.rmp.common;

import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class Starter {

    public static String getProductHome() {
        return RmpPaths.RMP_ROOT_DIR;
    }

    /**
     * Adds the jar to the class loader that loaded this class; that loader must be a
     * URLClassLoader.
     */
    public static void addClassPath(String jarPath) throws Exception {
        File jar = new File(jarPath);
        if (!jar.isFile()) {
            throw new IllegalArgumentException("No such jar: " + jarPath);
        }
        ClassLoader loader = Starter.class.getClassLoader();
        // A loader that is not a URLClassLoader, such as the application loader of Java 9 and
        // later, cannot take new entries, so the call fails.
        if (!(loader instanceof URLClassLoader)) {
            throw new UnsupportedOperationException("Class path of " + loader + " cannot be extended");
        }
        // addURL is protected, hence the reflective call.
        Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        addURL.setAccessible(true);
        addURL.invoke(loader, jar.toURI().toURL());
    }
}
