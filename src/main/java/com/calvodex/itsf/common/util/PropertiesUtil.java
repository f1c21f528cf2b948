/*
 * Loads a properties file from the given path on each call; getProperty returns null when the key
 * is absent.
 */
package com.calvodex.itsf.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertiesUtil {

	public static String getProperty(String filePath, String property) throws IOException{
		Properties p = getProperties(filePath);
		return p.getProperty(property);
	}
	
	public static Properties getProperties(String filePath) throws IOException{
		File thirdPartyFile = new File(filePath);
	    // try-with-resources closes the stream even if load throws.
	    try (FileInputStream stream = new FileInputStream(thirdPartyFile) ) {
	    	Properties properties = new Properties();
	        properties.load(stream);
	        return properties;
	    }
	}
}
