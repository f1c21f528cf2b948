/*
 * Holds fixed values for the generated filter classes: where class files go, the method name
 * looked up by reflection, and a class name prefix.
 */
package com.calvodex.ela.server.common.logforwarder.core;

import java.io.File;

public class ForwarderConstants
{

    public static final String CLASS_FILE_LOCATION = System.getProperty("server.home") + File.separator + "lib" + File.separator + "ForwarderProfiles";
    /**
     * Must equal the method name written into the source by ForwarderClassTemplate.
     */
    public static final String METHOD_NAME = "doFilter";
    public static final String CLASS_NAME_PREFIX = "ForwarderProfile";
}
