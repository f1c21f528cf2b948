/*
 * Loads localized text from properties files under a server directory and serves it through the
 * ResourceBundle lookup contract, giving back the key itself when no usable value exists. The
 * locale constructor builds a file name with getLocaleFile, falls back to the en_US file when that
 * file is absent, then loads a rule-variables file into the same Properties and copies every entry
 * into a map. The no-argument constructor, which getInstance uses, leaves the map null, so lookups
 * on that instance echo their keys. A second handleGetObject also fills positional placeholders.
 */
package com.calvodex.dsp.framework.component.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

public class AdventNetResourceBundle extends ResourceBundle {
	
	@SuppressWarnings("rawtypes")
	private HashMap resBund=null;
	private static AdventNetResourceBundle adventNetResourceBundle = null;
	
	public static AdventNetResourceBundle getInstance() {
		if(adventNetResourceBundle == null) {
			synchronized (AdventNetResourceBundle.class) {
				adventNetResourceBundle = new AdventNetResourceBundle();
			}
		}
		return adventNetResourceBundle;
	}

	public AdventNetResourceBundle() {
		
	}

	public AdventNetResourceBundle(Locale locale) {
		try {			
			String serverDir=System.getProperty("server.dir");
			if(serverDir == null){
				// Without a server.dir property, the parent of the working directory is used as
				// the base.
				serverDir = System.getProperty("user.dir")+File.separator+".."+File.separator;
			}
			// For example, a fr_FR locale gives ApplicationResources_fr_FR.properties under
			// resources/fap.
			String resourceFileName = serverDir+File.separator+"resources"+File.separator+"fap"+File.separator+getLocaleFile("ApplicationResources", locale);
			File file = new File(resourceFileName);
			if(!file.exists())
			{
				resourceFileName = serverDir+File.separator+"resources"+File.separator+"fap"+File.separator+"ApplicationResources_en_US.properties";
			}
			Properties resBundTemp = new Properties();
			FileInputStream stream = new FileInputStream(resourceFileName);
			// Reading through a UTF-8 reader lets the file hold non-Latin text directly, rather
			// than the ISO-8859-1 that Properties.load(InputStream) assumes.
			resBundTemp.load(new InputStreamReader(stream, Charset.forName("UTF-8")));
			stream.close();
			
			resourceFileName = serverDir+File.separator+"resources"+File.separator+"fap"+File.separator+"ApplicationResources_Rule_Variables.properties";
			stream = new FileInputStream(resourceFileName);
			// Loading into the same Properties means a key present in both files ends up with the
			// rule-variables value.
			resBundTemp.load(new InputStreamReader(stream, Charset.forName("UTF-8")));
			
			resBund = new HashMap<Object,Object>();
			Set propertySet = resBundTemp.entrySet();
			for (Object obj : propertySet) {
			         Map.Entry entry = (Map.Entry) obj;
			         resBund.put(entry.getKey(), entry.getValue());
			}
			
			stream.close();
		} catch(Exception e) {
			// Any failure, such as a missing file, is printed and swallowed, so the bundle still
			// works but returns keys unchanged.
			e.printStackTrace();
		}
	}
	/**
	 * Java API to get the value of key.
	 * 
	 * @param key
	 * @return String
	 */
	public Object handleGetObject(String key) {
		// The key is returned when nothing is loaded, the key is absent, or its value is an empty
		// string.
		if(resBund==null) {
			return key;
		}		
		if(resBund.get(key)==null) {
			return key;
		}
		if("".equals(resBund.get(key))) {
			return key;
		}
		return resBund.get(key);
	}

	/**
	 * Java API to get the value of key after applying the arguments.
	 * 
	 * @param key
	 * @param values
	 * @return String
	 */
	public String handleGetObject(String key, String[] values) {
		if(resBund==null) {
			return key;
		}
		if(resBund.get(key)==null) {
			return key;
		}
		if("".equals(resBund.get(key))) {
			return key;
		}
		String keyValue = (String) resBund.get(key);
		// Each {i} is replaced everywhere it occurs: "Hi {0} and {1}" with {"a","b"} becomes "Hi a
		// and b", and placeholders numbered past the array are left as they are.
		for(int i=0; i<values.length; i++){
			keyValue = keyValue.replace("{"+i+"}", values[i]);
		}
		return keyValue;
	}

	/**
	 * Java API to get the keys of the property file.
	 * 
	 * @return enumeration
	 */
	@SuppressWarnings("rawtypes")
	public Enumeration getKeys() {
		return Collections.enumeration(resBund.keySet());
	}
	
	public String getLocaleFile(String fName,Locale locale)
    {
        String file = fName+".properties";
        try
        {
           String language = locale.getLanguage();
           String country = locale.getCountry();
           // For example, Locale("de") gives ApplicationResources_de.properties and
           // Locale("en","US") gives ApplicationResources_en_US.properties.
           if (country != null && !country.equals("")) file = fName+"_"+language+"_"+country+".properties";
           else file = fName+"_"+language+".properties";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return file;
    }
	
}
