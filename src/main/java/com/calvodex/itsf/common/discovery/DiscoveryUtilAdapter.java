/*
 * Declares the operations a platform-specific implementation supplies to the shared discovery
 * code: starting Windows discovery, picking a Discovery for a type, cancelling, reporting status
 * as JSON, creating and polling a file-reading listener, shaping workgroup and domain search
 * results, and refreshing a domain's users. Declarations only; every behaviour, including what
 * each exception means, comes from the implementing class.
 */
package com.calvodex.itsf.common.discovery;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.itsf.common.database.DefaultValueProvider;
import com.calvodex.itsf.common.discovery.windows.WindowsAttributes;
import com.calvodex.itsf.common.discovery.windows.WindowsDiscovery;
import com.calvodex.itsf.common.executors.queue.CommonQueue;
import com.calvodex.itsf.common.io.file.writer.FileFieldsProcessor;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DiscoveryUtilAdapter {
	void startWindowsDiscoveryImpl(DiscoveryParameters dParameters, WindowsDiscovery windowsDiscovery) throws Exception;
	Discovery getDiscoverClass(int type, DiscoveryParameters dParameters);
	void cancelDiscovery(String id);
	void setDomainDiscoveryStatus(boolean status);
	/**
	 * The ids and locale come in as plain parameters, and the answer is a JSONObject whose keys
	 * the implementation defines.
	 */
	JSONObject getObjectsDiscoveryStatus(int cid, int type, long lid, Locale locale);
	/**
	 * The listener is typed as Object, so the interface fixes no listener type and an
	 * implementation of isCompleted has to cast what it receives.
	 */
	Object createListener(CommonQueue<FileFieldsProcessor> readerQueue, DefaultValueProvider defaultValueProvider, ArrayList<WindowsAttributes> attributes);
	Boolean isCompleted(Object listener);
	void wgPostProcessResult(BaseClientTableRequestHandler requestHandler, ResponseBuilder builder) throws BaseStatusCode;
	void wgCustomizeSearchResults(JSONArray arr) throws BaseStatusCode;
	void domainCustomizeSearchResults(JSONArray arr) throws BaseStatusCode;
	/**
	 * The flags and numbers are passed straight to the implementation, which alone decides how
	 * incremental, firstSync, leg and sleepTimer are used.
	 */
	void refreshUsersInDomain(JSONObject domain,boolean incremental, boolean firstSync,int leg, int sleepTimer) throws Exception;

}
