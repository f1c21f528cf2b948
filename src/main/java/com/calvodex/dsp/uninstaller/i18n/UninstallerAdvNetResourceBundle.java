/*
 * Loads uninstaller strings from a locale-specific properties file under resources/fap into a map
 * and serves them as a ResourceBundle. When a string is absent or empty, the key itself is
 * returned. The Locale constructor does all the loading; the lookups only read the map.
 * getLocaleFile builds the file name that the constructor tries first.
 */
package com.calvodex.dsp.uninstaller.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

public class UninstallerAdvNetResourceBundle extends ResourceBundle {
    
	/**
	 * Stays null when the no-arg constructor is used or when loading fails, and lookups then
	 * return the key unchanged.
	 */
	private HashMap resBund = null; 
	
	private static UninstallerAdvNetResourceBundle adventNetResourceBundle = null;
	
	/**
	 * The instance returned here comes from the no-arg constructor, so it holds no strings and
	 * every lookup yields the key.
	 */
	public static UninstallerAdvNetResourceBundle getInstance() {
		if(adventNetResourceBundle==null){
			synchronized(UninstallerAdvNetResourceBundle.class) {
					adventNetResourceBundle = new UninstallerAdvNetResourceBundle();
			}
		}
		return adventNetResourceBundle;
	}

	public UninstallerAdvNetResourceBundle() {
		
	}
	public UninstallerAdvNetResourceBundle(Locale locale) {
		try {
			String serverDir = System.getProperty("server.home");
			if(serverDir == null) {
				// Without server.home, the base directory is the parent of the working directory.
				serverDir = System.getProperty("user.dir")+File.separator+".."+File.separator;
			}
			String resourceFileName = serverDir+File.separator+"resources"+File.separator+"fap"+File.separator+getLocaleFile("UninstallResources",locale);
			File propFile = new File(resourceFileName);
			// A missing locale file falls back to the en_US file. If that is missing too, the open
			// below throws and the map stays unset.
			if( !propFile.exists() ) {
				resourceFileName = serverDir+File.separator+"resources"+File.separator+"fap"+File.separator+"UninstallResources_en_US.properties";
			}
			FileInputStream stream = new FileInputStream(resourceFileName);
			Properties resBundTemp = new Properties();
			resBundTemp.load(stream);
			resBund = new HashMap();
			Set propertySet = resBundTemp.entrySet();
			for (Object obj : propertySet) {
				Map.Entry entry = (Map.Entry) obj;
				resBund.put(entry.getKey(), entry.getValue());
			}
			stream.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object handleGetObject(String key){
		if(resBund == null)
			return key;
		if(resBund.get(key)==null||"".equals(resBund.get(key))){
			return key;
		}else{
			return resBund.get(key);
		}
	}
	
	public String handleGetObject(String key, String[] values){
		String keyValue=null;
		if(resBund == null) 
			return key;
		if(resBund.get(key)==null||"".equals(resBund.get(key))){
			return key;
		}else{
			keyValue=(String)resBund.get(key);
			for (int i = 0; i < values.length; i++) {
				// Each {i} is replaced by values[i], so "Removed {0} of {1}" with ["3","5"] gives
				// "Removed 3 of 5". Placeholders past the array length stay as written.
				keyValue = keyValue.replace("{" + i + "}", values[i]);
			}
			return keyValue;
		}
	}

	@Override
	public Enumeration getKeys() {
		return Collections.enumeration(resBund.keySet());
	}
	
	public String getLocaleFile(String fName, Locale locale){
		String file = fName + ".properties";
		try{
			String language = locale.getLanguage();  
			String country = locale.getCountry();   
			// With base UninstallResources, en_US gives UninstallResources_en_US.properties, and
			// fr with no country gives UninstallResources_fr.properties.
			if (country!= null && !country.equals("")){
				file = fName + "_" + language + "_" + country + ".properties";
			}
			else{
				file = fName + "_" + language + ".properties";
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return file;
	}
	
}
