package com.calvodex.itsf.common.discovery;

import com.calvodex.itsf.common.provider.ImplProvider;

/**
 * Singleton front for choosing a discovery class. The int constants are the discoveryOption values
 * handed on to the provider.
 */
public class DiscoveryClassFactory {

	private static DiscoveryClassFactory instance = null;

	/**
	 * this variable for discover windows object
	 */
	public static final	int WINDOWS_OBJECTS					= 1;

	/**
	 * this variable for discover domains
	 */
	public static final	int WINDOWS_DOMAINS					 = 2;

	/**
	 * this variable for workgroup discovery
	 */
	public static final	int WINDOWS_WORKGROUPS				 = 3;

	/**
	 * this int variable for sql servers discovery
	 */
	public static final	int  SQLSERVERS_DISCOVERY			 = 4;

	/**
	 * this int variable for mysql discovery
	 */
	public static final int MYSQL_DISCOVERY = 5;

	private DiscoveryClassFactory(){ super(); }

	/**
	 * for discovery factory instance for singleton
	 * @return discovery factory instance for singleton
	 */
	public static DiscoveryClassFactory getInstance(){

		// Locking on every call ensures only one instance is ever created, even when first used
		// from several threads.
		synchronized(DiscoveryClassFactory.class){
			if( instance == null ){
				instance = new DiscoveryClassFactory();
			}
		}
		return instance;
	}

	/**
	 * for get discover class
	 * @param discoveryOption discovery options
	 * @param parameters discovery parameters
	 * @return discover class
	 */
	public Discovery getDiscoverClass( final int discoveryOption , final DiscoveryParameters parameters ){
		// This holds no state of its own. Which class is returned, and how unknown options are
		// handled, is decided entirely by the provider.
		return ImplProvider.getDiscoveryImpl().getDiscoverClass(discoveryOption, parameters);
	}
}
