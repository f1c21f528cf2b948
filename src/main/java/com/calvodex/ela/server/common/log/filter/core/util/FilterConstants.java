/*
 * Fixed values for filter profiles: the class-file folder under the server.home property's lib
 * directory, the filter method name and the class-name prefix.
 */
package com.calvodex.ela.server.common.log.filter.core.util;

import java.io.File;

public class FilterConstants {

    public static final String CLASS_FILE_LOCATION  = System.getProperty("server.home") + File.separator + "lib" + File.separator + "FilterProfiles";

    public static final String METHOD_NAME = "doFilter";

    public static final String CLASS_NAME_PREFIX = "FilterProfile";
    
}
