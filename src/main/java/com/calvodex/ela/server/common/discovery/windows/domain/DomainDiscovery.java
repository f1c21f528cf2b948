/*
 * Runs a single Active Directory domain discovery and then sets the stored domain discovery
 * status. A static flag is shared by every instance: startDiscovery sets it, writes the startup
 * configuration value, caches the parameters in DomainDiscoveryTempCache and starts ADDiscovery.
 * Its finally block always calls finalizeDiscoveryStatus and then clears the flag.
 * finalizeDiscoveryStatus runs a device domain ID migration when a migration flag is set, and sets
 * the status from that flag and the count of domain configuration rows. isDiscoveryStarted reads
 * the same flag.
 */
package com.calvodex.ela.server.common.discovery.windows.domain;

import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.discovery.ad.ADDiscovery;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.discovery.BaseDiscoveryImpl;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.windows.domain.DomainDiscoveryTempCache;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class DomainDiscovery extends BaseDiscoveryImpl{

	/**
	 * True while a startDiscovery call is running. It is static, so every instance and
	 * isDiscoveryStarted see the same value.
	 */
	private static final AtomicBoolean	STATUS		= new AtomicBoolean(false);

	private static final Logger		LOGGER		= Logger.getLogger(DomainDiscovery.class.getName());

	public DomainDiscovery(DiscoveryParameters param) throws IllegalArgumentException {
		super(param);
		if(!justifyParameters()) {
			throw new IllegalAccessError(param.toString()); //Developer Exception 
		}
	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public boolean justifyParameters() {
		return true;
	}

	/**
	 * it will warm up the server for Discovery
	 */
	public synchronized void startDiscovery() throws Exception{
		// A call made while a discovery is running returns at once and starts nothing.
		if(STATUS.get()) {
			LOGGER.info("Domain discovery is already in progress");
			return;
		}
		try {
			STATUS.set(true);
			ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_STARTUP", Boolean.TRUE, true);
			DomainDiscoveryTempCache.set(super.parameters);
			
			ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_STARTUP", Boolean.TRUE, true);
			ADDiscovery.startDomainDiscovery();
		}
		finally {
			// This runs even when ADDiscovery throws, so the status is set and the flag cleared
			// after a failed discovery too.
			finalizeDiscoveryStatus();
			STATUS.set(false);
		}
	}

	private static void finalizeDiscoveryStatus() {
		Object isMigratedVersion = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_MIGRATION_FLAG");
		// A missing value counts as no migration. Any text other than "true" (case ignored) also
		// counts as no migration, because of Boolean.valueOf.
		Boolean isMigration = isMigratedVersion == null ? false :Boolean.valueOf(isMigratedVersion.toString());
		try {
			if(isMigration) {
				DeviceUtil.startDeviceDomainIDMigration();
			}
			// Clearing the flag after a migration makes it run only once. If the migration throws,
			// this line is skipped and the flag stays set.
			ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_MIGRATION_FLAG", null,false);
		}
		catch(Exception exp) {
			exp.printStackTrace();
		}
		finally {
			// The status becomes false only when there is no migration and zero domain
			// configuration rows. During a migration it is set true whatever the count. The else
			// branch writes true only when the bean does not already hold true.
			if(! isMigration && DBUtil.getCount("ADSDomainConfiguration" ,  null) <= 0) {
				ServerDetailsBean.getInstance().setDoaminDiscoveryStatus(false);
				ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_STATUS", Boolean.FALSE, true);
				LOGGER.info("Domains are not discovered");
			}
			else if(! ServerDetailsBean.getInstance().getDoaminDiscoveryStatus()){
				ServerDetailsBean.getInstance().setDoaminDiscoveryStatus(true);
				ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_STATUS", Boolean.TRUE, true);
			}
		}
	}

	public static boolean isDiscoveryStarted() {
		return STATUS.get();
	}

}
