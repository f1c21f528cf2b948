/*
 * Wraps a standard ResourceBundle loaded by base name and locale, and answers lookups from it,
 * then from an optional parent bundle, and finally with the trimmed key itself, so a missing
 * translation does not throw. The three-argument constructor sets the parent before loading, which
 * lets one bundle be layered over another. getResourceBundle records the locale, probes the
 * server.home resources/adssp directory for a matching properties file, and then loads the
 * delegate, retrying with Locale.US if that load fails. getKeys merges parent and delegate keys,
 * and clearCachedResults empties the JDK bundle cache.
 */
package com.calvodex.adssp.server.i18n;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ADSSPResourceBundle  extends ResourceBundle
{
    /**
     * Delegate holding the loaded translations; stays null if loading failed, in which case
     * handleGetObject echoes keys back.
     */
    private ResourceBundle rb;
    /**
     * Read by getLocaleFile to build file names; replaced by the manager's default locale when no
     * matching properties file exists.
     */
    private Locale locale = null;
    

    public ADSSPResourceBundle(String baseName, Locale locale)
    {
        // getResourceBundle catches its own exceptions, so a failed load yields an instance with a
        // null delegate rather than a constructor failure.
        getResourceBundle(baseName, locale);
    }

    public ADSSPResourceBundle(String baseName, Locale locale, ResourceBundle parentRb)
    {
        try {
            // handleGetObject, getKeys and getParentValue all read the inherited parent field that
            // setParent assigns.
            setParent(parentRb);
            getResourceBundle(baseName, locale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getResourceBundle(String baseName, Locale locale) 
    {
        try{
            // Must be stored before getLocaleFile runs, because that method reads this field
            // rather than taking the locale as a parameter.
            this.locale = locale;

            String location = System.getProperty("server.home")+ File.separator +"resources"+File.separator+"adssp";
        
            String localeFile = getLocaleFile("ApplicationResources");
            File dir = new File(location);
                
        		// The match is case-insensitive, so a file named
        		// applicationresources_en_us.properties matches
        		// ApplicationResources_en_US.properties; list returns null when the directory does
        		// not exist.
        		String[] filesList = dir.list(new FilenameFilter() { 
                                                        @Override
				public boolean accept(File dir, String name)
		{ 
		    return name.equalsIgnoreCase(localeFile); 
		} 
		} ); 
        
            String resourceFileName = location+File.separator+localeFile;
        
            if (filesList == null || filesList.length == 0) {
                // A null or empty listing falls back to a language-only name, e.g.
                // ApplicationResources_fr.properties for fr_FR.
                resourceFileName = location+File.separator+"ApplicationResources"+"_"+locale.getLanguage()+".properties";
            }
            else {

                // When several case variants match, the last entry of the listing is taken, and
                // File.list gives no ordering guarantee.
                resourceFileName = location + File.separator +filesList[filesList.length-1];
            }

            File propFile = new File(resourceFileName);
            if(!propFile.exists()) {
                // Switching this.locale here makes the next getLocaleFile call build the name for
                // the default locale instead.
                this.locale = ResourceBundleMgr.getInstance().getDefaultLocale();
                resourceFileName = location+File.separator+getLocaleFile("ApplicationResources");
            }
      
            try {
              // Standard classpath lookup with its usual fallback chain; a
              // MissingResourceException drops to Locale.US, and if that also fails the outer
              // catch leaves rb null.
              rb = ResourceBundle.getBundle(baseName,locale);
            }
            catch (Exception e) {
                rb = ResourceBundle.getBundle(baseName,Locale.US);
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
	 * Returns the value for the requested key, looking in the parent bundle if it is missing here.
	 * @param key the key of the desired object
	 * @return the value, or the trimmed key if no value can be found
	 */    
    @Override
    public Object handleGetObject(String key)
    {
        Object value = null;
        if(rb == null) {
            return key.trim();
        }
        try
        {
            value = rb.getString(key);
            return value;
        }
        catch (java.util.MissingResourceException e)
        {
            if(parent == null ) {
                // No parent to consult, so the key is returned trimmed as the visible text.
                return key.trim();
            }
            else {
                try {
                    // getString on the parent runs the parent's own lookup, including its own
                    // parent chain.
                    value = parent.getString(key);
                    return value;
                }
                catch (java.util.MissingResourceException ex) {
                    return key.trim();
                }
            }
        }
    }
    /**
	 * Returns an Enumeration of the keys in this resource bundle.
	 * @return an Enumeration of the keys in this resource bundle
	 */
    @Override
    public Enumeration getKeys()
    {
        Enumeration<String> keys = null;

        if (parent != null)
        {
            // Parent keys come first, then the delegate's; the lists are not de-duplicated, so a
            // key defined in both bundles appears twice.
            ArrayList<String> parentKeys = Collections.list(parent.getKeys());
            parentKeys.addAll(Collections.list(rb.getKeys()));
            
            keys = Collections.enumeration(parentKeys);
        }
        else
        {
            keys = rb.getKeys();
        }

        return keys;
    }

	//util methods.
	public String getLocaleFile(String fName){
		// If locale is null the exception is caught and the bare name is returned without any
		// suffix or extension.
		String file = fName;
        try{ 
            String language =  locale.getLanguage();
            String country = locale.getCountry();
            if(country != null && !country.equals("")){
                // Example: en_US gives ApplicationResources_en_US.properties, while fr with an
                // empty country gives ApplicationResources_fr.properties.
                file = fName+"_"+language+"_"+country;	
            }
            else{
                file = fName+"_"+language;
            }
            file += ".properties";
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
		return file;
	}


	@Override
	public Locale getLocale(){
		// Reports the delegate's actual locale, which may differ from the requested one after JDK
		// fallback; the manager relies on this to name the customer-extension file.
		return rb.getLocale();
	}
    
    public String getParentValue(String key){
        // Returns null both when there is no parent and when the parent lacks the key, the latter
        // after printing the exception.
        if(parent != null ) {
                try
                {
                    String pValue = parent.getString(key);
                    return pValue;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
            }
        }
        return null;
    }
    public static void clearCachedResults()
    {

        // Clears the JDK cache for bundles loaded through the caller's class loader, so the next
        // getBundle rereads the properties files.
        ResourceBundle.clearCache();
    }
}
