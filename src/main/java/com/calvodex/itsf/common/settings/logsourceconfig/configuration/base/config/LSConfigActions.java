/*
 * Declares what a log source configuration handler offers: configuring one or many sources,
 * updating, deleting, enabling and disabling them. It also declares hooks that run before and
 * after configure, update and delete, plus checks such as isAllowed and isAlreadyConfigured. Most
 * methods report failure by throwing BaseStatusCode.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.CredentialsManager;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import org.json.JSONArray;
import org.json.JSONObject;

public interface LSConfigActions  {

    public boolean configureLogStore(LogSourceInfo info, JSONObject requestInfo) throws BaseStatusCode;

    public JSONObject configure(JSONObject requestInfo, DeviceCategory category, UserAccessResource userAccessResource) throws BaseStatusCode;

    /**
     * Handles one source from the request and returns its LogSourceInfo, which the later hooks
     * take as input.
     */
    public LogSourceInfo configureSingleSource(JSONObject requestInfo, DeviceCategory category, UserAccessResource userAccessResource) throws BaseStatusCode;

    public void preConfigureAction(LogSourceInfo info) throws BaseStatusCode ;

    /**
     * The status flag carries the configuration outcome; BaseAppConfigHandler's version does not
     * read it.
     */
    public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode ;

    public void preUpdateAction(JSONObject requestInfo) throws BaseStatusCode ;

    public void postUpdateAction(JSONObject requestInfo) throws BaseStatusCode ;

    public void preDeleteAction(JSONObject requestInfo) throws BaseStatusCode ;

    /**
     * Unlike postUpdateAction, this hook receives a status flag along with the request.
     */
    public void postDeleteAction(boolean status, JSONObject requestInfo) throws BaseStatusCode ;

    public boolean finalizeResponse(ResponseBuilder responseBuilder, JSONObject requestInfo) throws BaseStatusCode ;

    /**
     * Returns the device array to configure, which may differ from the one passed in.
     */
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray deviceInfo,LogSourceInfo logsourceInfo) throws BaseStatusCode;

    /**
     * The identity varargs may be empty; BaseAppConfigHandler uses them as FORMAT_CONFIG_ID
     * criteria and adds a join to Hosts.
     */
    public void includeSelectQueryConfigurationInput( SelectQuery query, Long... identity) throws BaseStatusCode ;

    public boolean isAllowed(JSONObject processResponseInfo, LogSourceInfo info)  throws BaseStatusCode ;

    public boolean enable(ResponseBuilder responseBuilder, Long... identity) throws BaseStatusCode ;

    public boolean disable(ResponseBuilder responseBuilder, Long... identity) throws BaseStatusCode ;

    /**
     * A true result means the format is already configured; BaseAppConfigHandler also records the
     * duplicate in processResponseInfo.
     */
    public boolean isAlreadyConfigured( JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode ;

    public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode ;

    public boolean registerFormatConfig(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode ;

    /**
     * The only method here that declares no checked exception; it decides from the JSON and the
     * credentials manager.
     */
    public boolean isLogCollectionAllowed(JSONObject json, CredentialsManager credentialsManager);

	public boolean updateModificationInfo(ResponseBuilder responseBuilder,DataObject dataObject,	JSONObject inputJson, DeviceCategory category) throws BaseStatusCode;
	
	
	/**
	 * Receives both the old and the new category, and may also throw DataAccessException.
	 */
	public boolean updateLogStoreInfo(JSONObject requestInfo, DeviceCategory oldCategory, DeviceCategory category, DataObject response) throws BaseStatusCode, DataAccessException;
	
	public boolean updateSingleSource(JSONObject requestInfo, ResponseBuilder responseBuilder, DeviceCategory category) throws BaseStatusCode;
	/**
	 * Multi-source counterpart of updateSingleSource, with the same arguments.
	 */
	public boolean updateMultipleSource(JSONObject requestInfo, ResponseBuilder responseBuilder, DeviceCategory category) throws BaseStatusCode;
	
}
