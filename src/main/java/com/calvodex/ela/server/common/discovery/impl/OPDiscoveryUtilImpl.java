/*
 * Plugs the server's own discovery classes into the common discovery framework through
 * DiscoveryUtilAdapter. It starts Windows discovery, picks a discovery implementation from a
 * module number, and routes cancellation and status queries to the matching handlers. It also
 * keeps the domain discovery flag in both the in-memory ServerDetailsBean and the configuration
 * table. It creates the Windows listener whose completion isCompleted later checks, and it
 * forwards domain user refresh to the common handler. The three table-result hooks leave their
 * input untouched.
 */
package com.calvodex.ela.server.common.discovery.impl;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ela.server.application.mysqlserver.discovery.MySQLDiscovery;
import com.calvodex.ela.server.application.mysqlserver.discovery.MySQLDiscoveryHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.discovery.listener.ObjectDiscoveryListener;
import com.calvodex.ela.server.common.discovery.windows.OnPremWindowsDiscovery;
import com.calvodex.ela.server.common.discovery.windows.WindowsDiscoveryListener;
import com.calvodex.ela.server.common.discovery.windows.domain.DomainDiscovery;
import com.calvodex.ela.server.common.discovery.windows.workgroup.WorkGroupDiscovery;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.itsf.common.database.DefaultValueProvider;
import com.calvodex.itsf.common.discovery.Discovery;
import com.calvodex.itsf.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.DiscoveryUtilAdapter;
import com.calvodex.itsf.common.discovery.windows.WindowsAttributes;
import com.calvodex.itsf.common.discovery.windows.WindowsDiscovery;
import com.calvodex.itsf.common.executors.queue.CommonQueue;
import com.calvodex.itsf.common.io.file.writer.FileFieldsProcessor;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.discovery.SQLDiscovery;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPDiscoveryUtilImpl implements DiscoveryUtilAdapter {
	
	public void startWindowsDiscoveryImpl(DiscoveryParameters discoveryProperties, WindowsDiscovery windowsDiscoveryClass) throws Exception {
		OnPremWindowsDiscovery.startDiscovery(discoveryProperties, windowsDiscoveryClass);
	}
	

	/**
	 * Maps a module number to a new discovery object built from the same parameters; for example,
	 * 5 yields a MySQLDiscovery. Any number outside 1 to 5 falls to default and returns null, so
	 * callers must handle null.
	 */
	public Discovery getDiscoverClass(int module, DiscoveryParameters discoveryPropertiesObject) {
		Discovery discryObj = null;
		switch (module) {
		case 1: // servers
			discryObj = new WindowsDiscovery(discoveryPropertiesObject);
			break;
		case 2: // domain
			discryObj = new DomainDiscovery(discoveryPropertiesObject);
			break;
		case 3: // workgroup
			discryObj = new WorkGroupDiscovery(discoveryPropertiesObject);
			break;
		case 4: // MS SQL
			discryObj = new SQLDiscovery(discoveryPropertiesObject);
			break;	
		case 5: // MySQL
			discryObj = new MySQLDiscovery(discoveryPropertiesObject);
			break;
		default:
			break;
		}
		return discryObj;
	}
	
	/**
	 * Cancellation goes to the MySQL discovery handler alone, whatever kind of discovery the task
	 * name belongs to.
	 */
	public void cancelDiscovery(String taskName) {
		MySQLDiscoveryHandler.getInstatnce().cancelDiscovery(taskName);
	}
	
	/**
	 * Updates the cached flag first and then persists it under the key exactly as spelled, so
	 * readers of either copy see the same value; the primitive is boxed to a Boolean for the table
	 * write.
	 */
	public void setDomainDiscoveryStatus(boolean status) {
		ServerDetailsBean.getInstance().setDoaminDiscoveryStatus(status);
		ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_STATUS", (status?Boolean.TRUE:Boolean.FALSE), true);
	}
	
	public JSONObject getObjectsDiscoveryStatus(int taskID, int object, long domainID, Locale locale) {
		return DomainHandler.getObjectsDiscoveryStatus(taskID, object, domainID, locale);
	}
	
	public Object createListener(CommonQueue<FileFieldsProcessor> queue, DefaultValueProvider defaultValueProvider, ArrayList<WindowsAttributes> attributeDetails) {
		return new WindowsDiscoveryListener(queue, defaultValueProvider, attributeDetails);
	}
	
	/**
	 * The argument must be an ObjectDiscoveryListener: any other object raises ClassCastException,
	 * and null raises NullPointerException when isCompleted is called.
	 */
	public Boolean isCompleted(Object obj) {
		return ((ObjectDiscoveryListener)obj).isCompleted();
	}

	/**
	 * This hook and the two below it are empty, so table responses and search results pass through
	 * unchanged.
	 */
	public void wgPostProcessResult(BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseJSONBuilder) throws BaseStatusCode {
	}

	public void wgCustomizeSearchResults(JSONArray searchResults) throws BaseStatusCode {
	}

	public void domainCustomizeSearchResults(JSONArray resultJsonArray) throws BaseStatusCode {
	}

	public void refreshUsersInDomain(JSONObject domainJSON, boolean isManualTrigger, boolean isCallbackRequired, int domainID, int discoveryTypes) throws Exception {
		// DiscoveryHandler here is the imported common framework class, not this package's wrapper
		// of the same name; all arguments are passed on unchanged.
		DiscoveryHandler.startWindowsObjectDiscovery(domainJSON, isManualTrigger, isCallbackRequired, domainID, discoveryTypes);
	}
}
