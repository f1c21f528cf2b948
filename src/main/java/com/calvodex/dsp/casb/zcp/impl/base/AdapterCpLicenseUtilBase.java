package com.calvodex.dsp.casb.zcp.impl.base;

/**
 * The method declares Exception, so callers must handle a failed check themselves.
 */
public interface AdapterCpLicenseUtilBase {
	
	
	/** Check whether the license allows one more gateway server to be added or enabled.
	 */
	boolean canAddOrEnabledOneMoreGatewayServer( ) throws Exception;
}
