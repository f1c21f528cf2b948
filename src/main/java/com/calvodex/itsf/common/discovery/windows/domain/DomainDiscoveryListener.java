/*
 * Handles a domain reported by native discovery. addDetails reads DOMAIN_NAME and collects the
 * domain controllers from the same properties. Only if the domain validates does it put that list
 * in a static cache, run addDomainDetails and then notify the callback held in
 * DomainDiscoveryTempCache. The cache entry exists only between addDCCache and clearDCCache, so
 * getDCCache returns it only while that processing runs.
 */
package com.calvodex.itsf.common.discovery.windows.domain;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainDiscoveryListener extends ADSDomainHandler  {
	/**
	 * Shared by all instances and threads; keys are upper-cased domain names, so 'corp.local' and
	 * 'CORP.LOCAL' address one entry, and a null domain throws NullPointerException.
	 */
	private static final Map<String, List<String>> DCCACHE = new ConcurrentHashMap<>();
	private static final Logger LOGGER = Logger.getLogger(DomainDiscoveryListener.class.getName());

	@Override
	public void addDetails(Properties prop) {
		String domainName = prop.getProperty("DOMAIN_NAME");
		List<String> domainControllerList = DomainHandler.collectDCListFromNativeProperties(prop, domainName);
		if (DomainHandler.checkISValidDomainFromNative(prop, domainControllerList)) {
			addDCCache(domainName, domainControllerList);
			try {
				addDomainDetails(prop, new boolean[]{false});

				chekDomainCallback(domainName);
			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
			}
			// Runs after the catch, so the entry is removed even when addDomainDetails or the
			// callback throws an Exception.
			clearDCCache(domainName);
		} else {
			LOGGER.info("Invalid domain recived from native, domain name : " + domainName);
		}
	}

	private void chekDomainCallback(String domainName){
		DiscoveryParameters parameters = DomainDiscoveryTempCache.get();
		if(parameters != null && parameters.getCallBackInstance() != null){
			CommonCallBack instance =parameters.getCallBackInstance();
			CallBackArguments arguments = parameters.getCallBackArgs();
			// When the arguments come from the parameters, domain_name is written into that shared
			// object, overwriting any earlier domain's value.
			if(arguments == null){
				arguments = new CallBackArguments();
			}
			arguments.put("domain_name",domainName);
			instance.callBack(arguments);
		}
	}


	public static void addDCCache(String domain,List<String> dc){
		DCCACHE.put(domain.toUpperCase(),dc);
	}

	public static List<String> getDCCache(String domain){
		return DCCACHE.get(domain.toUpperCase());
	}

	public static void clearDCCache(String domain){
		DCCACHE.remove(domain.toUpperCase());
	}

}
