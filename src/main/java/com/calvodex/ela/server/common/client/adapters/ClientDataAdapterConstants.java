/*
 * Integer codes for the index an adapter searches, with the common index as the adapter's default,
 * plus two numeric cache settings.
 */
package com.calvodex.ela.server.common.client.adapters;

public class ClientDataAdapterConstants
{
	public static final int INDEXTYPE_CORRELATION 	= 1;
	public static final int INDEXTYPE_COMMONINDEX 	= 2;
	public static final int INDEXTYPE_ALERTINDEX    = 3;
	
	public static final long INDEX_ADAPTER_CACHE_COUNT = 2;
	public static final long INDEX_ADAPTER_RETENTION_PERIOD = (60*1000);
}
