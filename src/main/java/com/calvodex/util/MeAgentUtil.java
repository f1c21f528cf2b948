/*
 * Resolves the server home from the server.home system property, falling back to "..", and returns
 * its canonical path; this resolves relative parts against the working directory and can throw
 * IOException.
 */
package com.calvodex.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class MeAgentUtil implements MeAgentUtilInterface
{
    private static final Logger LOGGER = Logger.getLogger("MEAgentFrameworkLogger");

    public static final String SERVER_HOME_KEY = "server.home";
    public static final String PERSISTENCE_BEAN_NAME = "Persistence";

    @Override
    public String getServerHome() throws IOException
    {
        String serverHome = System.getProperty(SERVER_HOME_KEY);
        if(serverHome == null) {
        	serverHome = "..";
        }
        return new File(serverHome).getCanonicalPath();
    }
}
