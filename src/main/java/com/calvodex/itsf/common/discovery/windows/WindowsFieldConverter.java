/*
 * Field transform methods for Windows discovery values, each taking the raw value plus two
 * argument maps. Each treats a list as its first element and anything else by its string form. On
 * null input or any exception, each returns a fallback: either the input itself or a fixed code
 * for the OS type and the hash.
 */
package com.calvodex.itsf.common.discovery.windows;

import com.calvodex.ads.fw.common.adsync.util.AttributeChangesUtil;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class WindowsFieldConverter {
	
	private static final Logger LOGGER = Logger.getLogger(WindowsFieldConverter.class.getName());

	/**
	 * Returns the textual address of what InetAddressHandler resolves from the value, or the value
	 * unchanged if resolution throws.
	 */
	public Object getDeviceIPAddress(Object original,Map<String,Object> value,Map<Object,Object> additionalArgs) {
		if(!canbeProcessed(original)) {
			return original;
		}
		try {
		String process = getStringValueToProcess(original);
		return InetAddressHandler.getInetAddress(process).getHostAddress();
		}catch(Exception exp) {
			LOGGER.fine("Exception while windows field tranform : "+exp.getMessage());
		}
		return original;

	}

	/**
	 * Upper-casing with the English locale keeps the match independent of the default locale.
	 * "Windows Server Datacenter" gives 2561 and "Windows Pro Edition" gives 2576, while null or
	 * any text without WINDOWS gives 2817.
	 */
	public Object getOperatingSystemType(Object original,Map<String,Object> value,Map<Object,Object> additionalArgs) {
		if(!canbeProcessed(original)) {
			return 2817;
		}
		try {
		String process = getStringValueToProcess(original);
		String osName = process.toUpperCase(Locale.ENGLISH);
		if(osName.contains("WINDOWS")) {
			if(osName.contains("SERVER")) {
				return 2561;
			}else {
				return 2576;
			}
		}
		}catch(Exception exp) {
			LOGGER.fine("Exception while windows field tranform : "+exp.getMessage());
		}
		return 2817;
	}
	
	/**
	 * Uses String.hashCode of the value, with 0 for null or failure.
	 */
	public Object getHashCode(Object original,Map<String,Object> value,Map<Object,Object> additionalArgs) {
		try {
			if(!canbeProcessed(original)) {
				return 0;
			}
			String process = getStringValueToProcess(original);
			return process.hashCode();
			}catch(Exception exp) {
				LOGGER.fine("Exception while getting hashcode : "+exp.getMessage());
			}
		return 0;
	}
	
	public Object getParentDNFromDN(Object original,Map<String,Object> value,Map<Object,Object> additionalArgs) {
		if(!canbeProcessed(original)) {
			return original;
		}
		try {
		String process = getStringValueToProcess(original);
		// A value with no comma is returned as is; otherwise AttributeChangesUtil derives the
		// container DN.
		if(process.indexOf(",")==-1)
			return process;
		else
			return AttributeChangesUtil.getContainerDNFromDN(process);
		}catch(Exception exp) {
			LOGGER.fine("Exception while windows field tranform : "+exp.getMessage());
		}
		return original;
	}
	
	private boolean canbeProcessed(Object original) {
		if(original == null) {
			return false;
		}
		return true;
	}
	
	private String getStringValueToProcess(Object original) {
		// An empty list or a non-string first element throws here, and each caller's catch block
		// turns that into its fallback.
		if(original instanceof ArrayList) {
			return (String) ((ArrayList)original).get(0);
		}
		return original.toString();
	}

}
