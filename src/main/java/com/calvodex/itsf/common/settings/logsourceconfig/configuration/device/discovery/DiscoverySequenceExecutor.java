/*
 * Runs the Windows discovery sequence when a discovery callback fires, choosing the work by the
 * windowsdiscoverytype argument. For domain callbacks it works out how many more devices may be
 * auto-added, a cap of five minus the current Hosts count. It then runs a series of discovery
 * steps per domain, adds matching servers through AddWindowsDeviceListener, and spends any
 * remaining quota on domain controllers. Device discovery callbacks instead backfill domain or
 * workgroup IDs on stored network nodes and update device GUIDs. callBack is synchronized and
 * refreshes the device count before each run.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.discovery;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.discovery.windows.domain.DomainDiscoveryChangesHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverySequenceExecutor  implements CommonCallBack{
	
	/**
	 * Upper bound on auto-added devices; the quota for a run is this value minus currentDevices.
	 */
	private int maxInitialServerCount = 5;
	/**
	 * Reread from the Hosts table at the start of every callback, so the quota reflects devices
	 * added by earlier runs.
	 */
	private int currentDevices = 0;

	private static final Logger LOGGER = Logger.getLogger(DiscoverySequenceExecutor.class.getName());
	
	@Override
	public synchronized void callBack(CallBackArguments args) {
		int discoveryType = 1;
		currentDevices = getExistingDeviceCount();
		// Without the argument, or when it cannot be parsed as an integer, discoveryType stays 1
		// and the domain path runs.
		if(args != null && args.get("windowsdiscoverytype")!= null) {
			try {
				discoveryType = Integer.valueOf(args.get("windowsdiscoverytype").toString());
			}catch(Exception exp) {
				LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
			}
			LOGGER.info("discoveryType collected from callbackArguments  : "+discoveryType);
		}
		if(discoveryType == 1) {
			LOGGER.info("Callback recived from domain discovery, type  : "+discoveryType);
			// With null args every domain is configured; otherwise only the one named by
			// domain_name, and a null domain_name also selects all domains.
			if(args != null) {
				String domaiName = (String)args.get("domain_name");
				LOGGER.info("DomainDeviceConfigurations started with domain reference  : "+domaiName);
				handleDomainDeviceConfigurationS(domaiName);
			}else {
				LOGGER.info("DomainDeviceConfigurations started with null reference  : "+discoveryType);
				handleDomainDeviceConfigurationS(null);
			}
			LOGGER.info("DomainDeviceConfigurations completed successfully  : "+discoveryType);
			
		}else if(discoveryType == 2) {
			LOGGER.info("Callback recived from workgroup discovery, type  : "+discoveryType);
			
		}else if(discoveryType == 4) {
			LOGGER.info("Callback recieved from device discovery, type  : "+discoveryType);
			try {
				handleDomainIdUpdation();
				DomainDiscoveryChangesHandler.handleDeviceGUIDUpdation(null);
	            LOGGER.info("Windows device discovery callback executed successfully. Domain/workgroup information updated successfully.");
	        } catch (DataAccessException | JSONException | BaseStatusCode e) {
	        	LOGGER.info("Exception while executing windows device discovery callback"+e.getMessage());
	        }

		}else {
			LOGGER.info("Invalid discoveryType called  : "+discoveryType);
		}
	}

	/**
	 * Starts discovery for each workgroup in turn; an exception on one entry is logged and the
	 * loop moves on to the next.
	 */
	private void handleWorkGroupDeviceConfigurationS() throws BaseStatusCode {

		JSONArray workGroups = WorkgroupHandler.getAllWorkGroup();
		if (workGroups != null && workGroups.length() > 0) {
			for (int index = 0; index < workGroups.length(); index++) {
				try {
					JSONObject workgroupDetails = workGroups.getJSONObject(index);
					DiscoveryHandler.startWindowsObjectDiscovery(workgroupDetails, false, true,
							8, 2);
				} catch (Exception exp) {
					LOGGER.info("Exception while adding discovered domain, all workgroups :" + workGroups + "   index : " + index
							+ ",  exception details :" + exp.getMessage());
				}
			}
			
		} else {
			LOGGER.info("No valid workgroups are discovered");

		}
	
	}

	private void handleDomainDeviceConfigurationS(String domaiName) {
		AtomicInteger count = new AtomicInteger();
		// Example: a cap of 5 and 2 existing hosts give a quota of 3; with 5 or more hosts the
		// quota stays 0, so every domain takes the else branch and no devices are added.
		if(maxInitialServerCount > currentDevices ) {
			count.set(maxInitialServerCount - currentDevices);
		}
		JSONArray alldomains = null;
		if(domaiName == null) {
	 		alldomains = ADSDomainHandler.getDomainDetails();
		}else {
			// A single named domain is wrapped in a one-element array so both cases share the loop
			// below.
			alldomains = new JSONArray().put(ADSDomainHandler.getDomainDetails(domaiName));
		}
		if (alldomains != null && alldomains.length() > 0) {
			ImplProvider.getDiscoveryImpl().setDomainDiscoveryStatus(true);
			for (int index = 0; index < alldomains.length(); index++) {
				try {
					JSONObject domainDetails = alldomains.getJSONObject(index);
					// The quota is shared across domains, so servers added for the first domain
					// reduce what later domains can add.
					if (count.get() > 0) {
						DiscoveryHandler.startWindowsObjectDiscovery(domainDetails, false, true,
								1, 1);
						AddWindowsDeviceListener.checkAndaddDiscoveredServers(domainDetails,
								count);
						DiscoveryHandler.startWindowsObjectDiscovery(domainDetails, false,
								false, 2, 1);
					}else {
						DiscoveryHandler.startWindowsObjectDiscovery(domainDetails, false, true,
								3, 1);
					}
					
					ImplProvider.getDiscoveryImpl().refreshUsersInDomain(domainDetails, Boolean.FALSE, Boolean.TRUE, 101, 1);
					DiscoveryHandler.startWindowsObjectDiscovery(domainDetails, false, true,
							7, 1);
				} catch (Exception exp) {
					// A failure in one domain is logged and the remaining domains are still
					// processed.
					LOGGER.info("Exception while adding discovered domain, all domains :" + alldomains + "  index : "
							+ index + ",  exception details :" + exp.getMessage());
				}
			}
			// Controllers are handled only after every domain's server step, so they get whatever
			// quota the servers left; the loop stops as soon as the quota reaches zero.
			for (int index = 0; index < alldomains.length()
					&& count.get() > 0; index++) {
				try {
					JSONObject domainDetails = alldomains.getJSONObject(index);
					AddWindowsDeviceListener.addDiscoveredDomainControllers(domainDetails, count);
				} catch (Exception exp) {
					LOGGER.log(Level.SEVERE,
							"Exception while adding discovered domain, all domains :{0}   index : {1},  exception details :{2}", new Object[]{alldomains, index, exp.getMessage()});
				}

			}
		} else {
			// The discovery status is set true only when at least one domain was returned, and
			// false here otherwise.
			ImplProvider.getDiscoveryImpl().setDomainDiscoveryStatus(false);
			LOGGER.info("Domains are not discovered");

		}

		
	}

	/**
	 * Method to populate the domain details in discovered devices which will not have information upon discovery.
	 */
	public void handleDomainIdUpdation() throws DataAccessException, JSONException, BaseStatusCode {
	    // Loads every ELANetworkNodeInfo row, edits the needed rows in this DataObject and saves
	    // them all in one update at the end, so an exception midway saves none of the changes.
	    DataObject dataObject = PersistenceHandler.getPersistenceLite().get("ELANetworkNodeInfo", (Criteria) null);
	    Iterator rows = dataObject.getRows("ELANetworkNodeInfo");
	    while(rows.hasNext()){
	        Row row = (Row) rows.next();
	        NetworkNodeInfo nodeInfo = NodeCacheHandler.getNetworkNodeInfoRecord(row);
	        // Only nodes with neither ID set are looked up by device name; a domain ID found for
	        // the name takes precedence over a workgroup ID.
	        if (nodeInfo.getWorkgroupID() == null && nodeInfo.getDomainID() == null) {
	            JSONObject deviceInfo = new JSONObject().put("DEVICE_NAME", nodeInfo.getName());
	            DeviceUtil.fillDiscoveredDomainInfo(deviceInfo);
	            if (deviceInfo.has("DOMAIN_ID") && !deviceInfo.isNull("DOMAIN_ID")) {
	                row.set("DOMAIN_ID", deviceInfo.get("DOMAIN_ID"));
	                // Only the domain case updates the cached node and creates a mapping record;
	                // the workgroup case changes the row alone.
	                nodeInfo.setDomainID((Long) deviceInfo.get("DOMAIN_ID"));
	                dataObject.updateRow(row);
	                NodeCacheHandler.createMappingRecord(nodeInfo, dataObject);
	            } else if (deviceInfo.has("WORKGROUP_ID") && !deviceInfo.isNull("WORKGROUP_ID")) {
	                row.set("WORKGROUP_ID", deviceInfo.get("WORKGROUP_ID"));
	                dataObject.updateRow(row);
	            }
	        }    
	    }
	    PersistenceHandler.getPersistenceLite().update(dataObject);
	    
	}
	
	

	private int getExistingDeviceCount() {
		int count = 0;
		try {
			// A failed count leaves 0, which makes the full cap of five available as quota.
			count = ImplProvider.getDBUtilImpl().getCountInt("Hosts", null);
		}catch(Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return count;
	}
}
