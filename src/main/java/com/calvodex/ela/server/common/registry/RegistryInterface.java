/*
 * Contract shared by the registry handlers for discovering event log files on a host and for
 * adding or removing event log keys with given credentials. Each method returns an int status and
 * reports through an EvtFileDiscoveryListener.
 */
package com.calvodex.ela.server.common.registry;

import com.calvodex.ela.server.windows.evtfile.discovery.EvtFileDiscoveryListener;

import java.util.List;
import java.util.Map;

public interface RegistryInterface {

	public int discoverEvtFile(Map<String, String> credentials, String host, String guid, EvtFileDiscoveryListener discoveryListener);

	public int addEvtKey(Map<String, String> credentials, String guid, String eventLogName, List<String> logTypes, EvtFileDiscoveryListener discoveryListener);

	public int removeEvtKey(Map<String, String> credentials, String guid, String eventLogName, List<String> deleteLogNameList, EvtFileDiscoveryListener discoveryListener);
}
