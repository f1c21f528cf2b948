/*
 * Implements the registry operations by passing each call straight to the static native methods of
 * ELANativeHandler, unpacking USERNAME, PASSWORD, DOMAIN_NAME and DEVICE_NAME from the machine
 * info map and returning the native result code unchanged.
 */
package com.calvodex.ela.server.common.registry.handler;

import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.ela.server.common.registry.RegistryInterface;
import com.calvodex.ela.server.windows.evtfile.discovery.EvtFileDiscoveryListener;

import java.util.List;
import java.util.Map;

public class NativeApiRegistryHandler implements RegistryInterface {

	private NativeApiRegistryHandler() {
	}

	/**
	 * Holds the shared instance once getInstance has created it; being public and static, any code
	 * can read or replace it directly.
	 */
	public static NativeApiRegistryHandler handler = null;

	/**
	 * Creates the instance on the first call and returns the stored one afterwards; the null check
	 * is not synchronized.
	 */
	public static NativeApiRegistryHandler getInstance() {
		if (handler == null) {
			handler = new NativeApiRegistryHandler();
		}
		return handler;
	}

	@Override
	public int discoverEvtFile(Map<String, String> machineInfo, String mainkey, String location,
			EvtFileDiscoveryListener listener) {
		// A key missing from machineInfo reaches the native call as null, because Map.get returns
		// null for absent keys.
		return ELANativeHandler.discoverEvtFile(machineInfo.get("USERNAME"), machineInfo.get("PASSWORD"),
				machineInfo.get("DOMAIN_NAME"), machineInfo.get("DEVICE_NAME"), mainkey, location, listener);
	}

	@Override
	public int addEvtKey(Map<String, String> machineInfo, String mainkey, String location, List<String> addKeyList,
			EvtFileDiscoveryListener listener) {
		return ELANativeHandler.addEvtKey(machineInfo.get("USERNAME"), machineInfo.get("PASSWORD"),
				machineInfo.get("DOMAIN_NAME"), machineInfo.get("DEVICE_NAME"), mainkey, location, addKeyList,
				listener);
	}

	@Override
	public int removeEvtKey(Map<String, String> machineInfo, String mainkey, String location,
			List<String> deleteKeyList, EvtFileDiscoveryListener listener) {
		return ELANativeHandler.removeEvtKey(machineInfo.get("USERNAME"), machineInfo.get("PASSWORD"),
				machineInfo.get("DOMAIN_NAME"), machineInfo.get("DEVICE_NAME"), mainkey, location, deleteKeyList,
				listener);
	}

}
