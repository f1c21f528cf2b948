/*
 * Abstract base for per-vendor firewall credential checks whose verifyCredential returns an
 * HTTP-style status code; the static factory picks the implementation from a device category.
 */
package com.calvodex.ela.server.common.credential.verify;

import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

public abstract class VerifyDeviceCredentialInterface {
	
	public abstract int verifyCredential();
	
	/**
	 * Each branch passes the category name as the implementation's device-name argument. Because
	 * equals is called on the constants, a null category does not throw; null and any unlisted
	 * category fall through to a null result, so callers must check it.
	 */
	public static VerifyDeviceCredentialInterface getInstance(DeviceCategory category, String device, String userName, String password){
		if(DeviceCategory.SONICWALL.equals(category)){
			return SonicwallCredential.getInstance(category.getCategoryName(), device, userName, password);
		}else if(DeviceCategory.CISCO.equals(category)){
			return CiscoCredential.getInstance(category.getCategoryName(), device, userName, password);
		}else if(DeviceCategory.PALOALTO.equals(category)){
			return PaloAltoCredential.getInstance(category.getCategoryName(), device, userName, password);
		}else if(DeviceCategory.FORTINET.equals(category)){
			return FortinetCredential.getInstance(category.getCategoryName(), device, userName, password);
		}else if(DeviceCategory.SOPHOS.equals(category)){
			return SophosCredential.getInstance(category.getCategoryName(), device, userName, password);
		}else if(DeviceCategory.BARRACUDA.equals(category)){
			return BarracudaCredential.getInstance(category.getCategoryName(), device, userName, password);
		}
		
		return null;
	}
}
