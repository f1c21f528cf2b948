/*
 * Adds discovered Windows machines as devices, taking each one from a shared AtomicInteger quota
 * that the caller sizes. checkAndaddDiscoveredServers reads stored domain computer rows for one
 * domain, filtered by OS_TYPE and against the domain's controller list, and adds up to the quota's
 * worth. addDiscoveredDomainControllers then spends whatever quota remains on the controllers
 * themselves. Each device is sent alone to DeviceAPI.addNewDevice as a one-element LOGSOURCE_INFO
 * array with DEVICE_SOURCE_ID 2, under the default admin user ID. A slot is taken before each add
 * is tried, so failed adds still use up the quota.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWindowsDeviceListener {
	
	private static final Logger LOGGER = Logger.getLogger(AddWindowsDeviceListener.class.getName());

	/**
	 * Returns false only for a null request and true otherwise, even when no controller is added,
	 * because add failures are logged inside the helper rather than thrown.
	 */
	public static boolean addDiscoveredDomainControllers(JSONObject json, AtomicInteger count) throws Exception {
		if (json == null) {
			LOGGER.info("Requested domain is not valid");
			return false;
		}

		// optString yields null when DOMAIN_NAME is absent, and that null is passed on to
		// getDCList.
		String domainName = json.optString("DOMAIN_NAME", null);
		LOGGER.info("Going to Configure Domain  : " + json);
		List<String> domainControllers = ADSDomainHandler.getDCList(domainName);
		// With a quota of 0 nothing is added; with quota 2 and four controllers, only the first
		// two in list order are tried.
		if (count.get() > 0) {
			checkAndAddDCFromLocalDB(json, domainControllers, count);
		}
		LOGGER.info(
				"Completed Initial Configuration based on discovered domaincontrollers,for the raised domain " + domainName);

		return true;
	}
    /**
     * Used discovered domain controllers for adding as device.
     * @param domainDetails domain whose controllers are added
     * @param domainControllers names of the discovered domain controllers
     * @param count remaining number of devices that may be added; decremented per controller
     */
	private static int checkAndAddDCFromLocalDB(JSONObject domainDetails, List<String> domainControllers, AtomicInteger count)
			throws JSONException {
		int processedDomainControllers = 0;
		// getLong throws JSONException when DOMAIN_ID is missing, before any quota is spent.
		long domainID = domainDetails.getLong("DOMAIN_ID");
		for (int index = 0; index < domainControllers.size() && count.get() > 0; index++) {
			// The slot is consumed before the add is tried, so a controller whose add throws still
			// counts against the quota.
			count.decrementAndGet();
			String dcOriginalNAME = domainControllers.get(index);
			// NAME gets the short form derived from the FQDN, while FQDN keeps the name exactly as
			// discovered.
			String dcName = InetAddressHandler.getNameFromFQDN(dcOriginalNAME);
			JSONObject deviceProp = new JSONObject();
			deviceProp.put("NAME", dcName);
			deviceProp.put("FQDN", dcOriginalNAME);
			deviceProp.put("OS", "Windows Server");
			deviceProp.put("DOMAIN_ID", domainID);
			JSONArray array = new JSONArray().put(deviceProp);
			JSONObject commonProp = new JSONObject().put("LOGSOURCE_INFO", array);
			commonProp.put("DEVICE_SOURCE_ID", 2);
			try {
				DeviceAPI.addNewDevice(commonProp, DeviceCategory.WINDOWS,
						ImplProvider.getUserAccessImpl().getDefaultAdminUserID());
				LOGGER.info("Selected Domain Controller successfully Added, DCNAME " + dcName);
			} catch (Exception e) {
				// A failed add is logged and the loop continues with the next controller while
				// quota remains.
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}

		}
		return processedDomainControllers;
	}

	/**
	 * Returns the number of server rows an add was attempted for, or 0 when the query fails; the
	 * quota is decremented once per attempted row.
	 */
	public static int checkAndaddDiscoveredServers(JSONObject domainDetails, AtomicInteger count)
			throws JSONException {
		String domainName = domainDetails.optString("DOMAIN_NAME", null);
		LOGGER.info("Going to Configure Domain for servers : " + domainDetails);
		// The controller list is fetched here only to build the NAME and DNS_NAME criteria below.
		List<String> domainControllers = ADSDomainHandler.getDCList(domainName);

		LOGGER.info("Going to Add " + count + "  devices from the discovered servers");
		int processedDomainControllers = 0;
		long domainID = domainDetails.getLong("DOMAIN_ID");
		String tableName = "ELADomainComputerDetails";
		// Rows are limited to this domain and OS_TYPE 2561, then further filtered by the NAME and
		// DNS_NAME criteria built from the controller names, all joined with and.
		Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainID, 0);
		Criteria notIN = new Criteria(Column.getColumn(tableName, "NAME"), domainControllers.toArray(), 9);
		notIN = notIN.and(new Criteria(Column.getColumn(tableName, "DNS_NAME"), domainControllers.toArray(), 9));
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OS_TYPE"), 2561, 0));
		criteria = criteria.and(notIN);
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName)); 
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		selectQuery.setCriteria(criteria);
		// The range starts at 1 and caps the fetched rows at the current quota, so quota 3 fetches
		// at most three rows; the loop still rechecks the quota.
		selectQuery.setRange(new Range(1, count.get()));
		Iterator<?> itr = null;
		try {
			DataObject dobj = PersistenceHandler.getPersistenceLite().get(selectQuery);
			itr= dobj.getRows(tableName);

		}catch(Exception exp) {
			LOGGER.log(Level.INFO, "Unable to fetch data from dataBase for domain "+domainName, exp);
			// A failed fetch returns 0 and leaves the quota untouched, so the controller step that
			// follows can still use all of it.
			return 0;
		}
		while(itr.hasNext() && count.get() > 0) {
			// As with controllers, the slot is taken before the add, so a row whose add throws
			// still uses quota.
			count.decrementAndGet();
			Row row = (Row)itr.next();
			JSONObject deviceProp = new JSONObject();
			// NAME is shortened from the stored NAME column, while FQDN and OS come straight from
			// DNS_NAME and OPERATINGSYSTEM.
			deviceProp.put("NAME", InetAddressHandler.getNameFromFQDN((String)row.get("NAME")));
			deviceProp.put("FQDN", (String)row.get("DNS_NAME"));
			deviceProp.put("OS", (String)row.get("OPERATINGSYSTEM"));
			deviceProp.put("DOMAIN_ID", domainID);
			JSONArray array = new JSONArray().put(deviceProp);
			JSONObject commonProp = new JSONObject().put("LOGSOURCE_INFO", array);
			commonProp.put("DEVICE_SOURCE_ID", 2);
			try {
				DeviceAPI.addNewDevice(commonProp, DeviceCategory.WINDOWS,
						ImplProvider.getUserAccessImpl().getDefaultAdminUserID());
				LOGGER.info("Selected Domain Controller successfully Added, DCNAME " + row.get("NAME"));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			// Counted whether or not the add succeeded, so the result is the number of rows
			// attempted, not the number added.
			processedDomainControllers++;
		
		}
		LOGGER.info("Initial configured count of Devices are configured Successfully , count : " + count);
		return processedDomainControllers;
	}

}
