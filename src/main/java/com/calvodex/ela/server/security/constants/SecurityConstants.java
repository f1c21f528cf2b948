/*
 * Holds path lists rooted at the server directory, plus the key names used in CryptoManager's
 * keyDetails JSON. The paths are built once, when the class loads, so the server.dir or
 * server.home system property must be set before then.
 */
package com.calvodex.ela.server.security.constants;

import java.io.File;
import java.util.ArrayList;

public class SecurityConstants {

    /**
     * final fixes only the list references; the lists themselves stay mutable.
     */
    public static final ArrayList<String> WHITELISTED_PATHS = new ArrayList<>();
    public static final ArrayList<String> BLACKLISTED_PATHS = new ArrayList<>();
    /**
     * Read once at class initialization: server.dir is used when set, and server.home only when
     * server.dir is absent.
     */
    public static final String SERVER_DIR = System.getProperty("server.dir", System.getProperty("server.home"));

    static {
        WHITELISTED_PATHS.add(SERVER_DIR + File.separator);
        BLACKLISTED_PATHS.add(SERVER_DIR + File.separator + "webapps");
        BLACKLISTED_PATHS.add(SERVER_DIR + File.separator + "jre");
        BLACKLISTED_PATHS.add(SERVER_DIR + File.separator + "pgsql");
        BLACKLISTED_PATHS.add(SERVER_DIR + File.separator + "ES");
        BLACKLISTED_PATHS.add(SERVER_DIR + File.separator + "lib");
        BLACKLISTED_PATHS.add(SERVER_DIR + File.separator + "bin");
        BLACKLISTED_PATHS.add(SERVER_DIR + File.separator + "conf");
        BLACKLISTED_PATHS.add(SERVER_DIR + File.separator + "help");
    }

    public static final String ENCRYPTION = "ENCRYPTION";
    public static final String PUBLIC_KEY = "PUBLIC_KEY";
    public static final String PRIVATE_KEY = "PRIVATE_KEY";
    public static final String KEY_ALGORITHM = "KEY_ALGORITHM";
}
