/*
 * Reads a key-to-class-name table once, during class initialization, from
 * conf/MEProductLoaderProperties/MEProductLoader.properties under the server home, and serves
 * lookups from two static maps. A key with one comma-separated value goes to the single map, and a
 * key with several goes to the multiple map. A missing or unreadable file leaves both maps empty,
 * so every lookup returns null.
 */
package com.calvodex.util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEProductClassLoader
{
	private static final Logger LOGGER = Logger.getLogger( "MEAgentFrameworkLogger" );
	private static HashMap<String, String> singleClassMap = new HashMap<String, String>();
	private static HashMap<String, String[]> multipleClassMap = new HashMap<String, String[]>();

	static
	{
		LOGGER.log( Level.INFO, "Into MEProduct Class Loader..." );
		String serverHome = System.getProperty( "server.home" );
		if(serverHome == null) {
			// Without server.home, the parent of the working directory is used, as in
			// MeAgentUtil.getServerHome.
			serverHome = "..";
		}
		try
        {
            serverHome = new File( serverHome ).getCanonicalPath();
        }
        catch ( Exception e )
        {
            // On failure serverHome keeps its uncanonicalized value and loading continues.
            LOGGER.log( Level.SEVERE, "Failed to get Server canonical path" );;
        }
		LOGGER.log( Level.INFO, "Server Home: " + serverHome);
		if(serverHome != null && serverHome.trim().length() != 0)
		{
			String propFilePath = serverHome + File.separator + "conf" + File.separator + "MEProductLoaderProperties" + File.separator + "MEProductLoader.properties";
			File propertyFile = new File( propFilePath );
			if(propertyFile.exists())
			{
				try
				{
					Properties properties = MeApplicationUtil.getInstance().readProperties( propFilePath );
					addPropToMap(properties);
					LOGGER.log(Level.INFO,"single key properties added to map "+ singleClassMap.toString());
					LOGGER.log(Level.INFO,"multiple key properties added to map "+ multipleClassMap.toString());
				}
				catch(Exception e)
				{
					LOGGER.log( Level.SEVERE, "Exception while reading property file.. ", e );
				}
			}
		}



	}

	private static void addPropToMap( Properties prop )
	{
		Set set = prop.keySet();
		Iterator itr = set.iterator();
		while (itr.hasNext())
		{
			String key = (String) itr.next();
			// split drops trailing empty strings, so "a," gives one element and lands in the
			// single map, as does an empty value, which gives [""]; "a,b" gives two elements.
			String[] value = prop.getProperty( key ).split( "," );
			if(value.length == 1)
			{
				singleClassMap.put(key, value[0] );
			}
			else
			{
				for(String val : value)
				{
					// A blank element among several, as in "a,,b", ends the whole JVM with exit
					// status 0 during class initialization.
					if(val.trim().equals( "" ))
					{
						LOGGER.log(Level.SEVERE, "empty value found... halting " );
						System.exit( 0 );
					}
				}
				multipleClassMap.put( key, value );


			}
		}
	}

	/**
	 * A key held singly is wrapped in a one-element array; any other key is looked up in the
	 * multiple map, yielding null if it is absent there.
	 */
	public static String[] getMultipleClass(String key)
	{
		if(!singleClassMap.containsKey( key ))
		{
			return multipleClassMap.get( key );
		}
		else if(singleClassMap.containsKey( key ))
		{
			return new String[]{singleClassMap.get( key )};
		}
		else
		{
			LOGGER.log(Level.SEVERE, key +" is not exist...");
			return null;
		}

	}

	public static String getSingleClass(String key)
	{
		// A key with several classes returns null with a severe log; any other key returns the
		// single map's value, which is null if the key is absent.
		if(!multipleClassMap.containsKey( key ))
		{
			String value = singleClassMap.get( key );
			LOGGER.log( Level.INFO, "Key : "+key +" value : "+value );
			return value;
		}
		else if(multipleClassMap.containsKey( key ))
		{
			LOGGER.log(Level.SEVERE, key +" is not supported for single implementation");
			return null;
		}
		else
		{
			LOGGER.log(Level.SEVERE, key +" is not exist...");
			return null;
		}

	}
}
