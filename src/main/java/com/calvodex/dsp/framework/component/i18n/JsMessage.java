/*
 * Loads the browser-script messages for a locale from resources/adap/jsMessage under the
 * server.dir property and renders them as a JavaScript object literal. The constructor picks
 * ApplicationResources_script plus the language and optional country, falling back to the en_US
 * file when that one is absent. getString then walks the loaded Properties and writes each entry
 * as a key and a quoted value.
 */
package com.calvodex.dsp.framework.component.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

public class JsMessage {

	/**
	 * Stays null if loading fails, in which case getString returns an empty string.
	 */
	private Properties jsProps = null;

	/**
	 * Loads the script messages for the given locale, falling back to en_US.
	 * 
	 * @param locale
	 */
	public JsMessage(Locale locale) {
		FileInputStream stream = null;
		String fileName = "ApplicationResources_script";
		try {
			String language = locale.getLanguage();
			String country = locale.getCountry();
			if (country == null || country.equals("")) {
				fileName += ("_" + language);
			} else {
				fileName += ("_" + language + "_" + country);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			
			String resourceFileName = System.getProperty("server.dir")+File.separator+"resources" + File.separator + "adap" + File.separator + "jsMessage" + File.separator + fileName + ".properties";
			File file = new File(resourceFileName);
			if(!file.exists())
			{
				resourceFileName = System.getProperty("server.dir")+File.separator+"resources" + File.separator + 
				"adap" + File.separator + "jsMessage" + File.separator + "ApplicationResources_script_en_US.properties";
			}
			stream = new FileInputStream(resourceFileName);
			jsProps = new Properties();
			// This load uses the ISO-8859-1 decoding of Properties.load(InputStream), so other
			// characters must appear as escapes in the file.
			jsProps.load(stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * java API to get the properties key and values as string.
	 * 
	 * @return String
	 */
	public String getString() {
		StringBuffer buff = new StringBuffer();
		try {
			Enumeration keys = jsProps.keys();
			
			// For entries a=x and b=y the result is ({a: "x", b: "y"}), in the Properties' own
			// iteration order.
			buff.append("({");
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				buff.append(key + ": " + "\"" + jsProps.getProperty(key) + "\"");
				// A separator is written only when another key follows, so no trailing comma
				// appears.
				if (keys.hasMoreElements()) {
					buff.append(", ");
				}
			}
			buff.append("})");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff.toString();
	}
}
