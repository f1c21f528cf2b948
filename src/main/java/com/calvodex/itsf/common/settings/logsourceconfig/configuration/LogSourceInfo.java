/*
 * Mutable holder that carries the state of one log source configuration between processing steps.
 * This state includes request JSON, response builder, credentials, network identity, format,
 * category, IDs and flags. Each member is a plain getter or setter with no validation or copying.
 * Values therefore pass only between code holding the same instance, and a field must be set
 * before a later step reads it. Defaults are false flags, null objects and IDs, an empty source
 * product and ENABLED collection status.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.BaseCredential;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import org.json.JSONObject;

/**
 * LogSourceInfo holds helper data object
 *
 */
public final class LogSourceInfo
{
    /**
     * Read through isAdsSync and written through setAdsSyncFlag, whose names differ from the
     * field's.
     */
    private boolean adsSyncFlag  = false;

    /**
     * Exposed as isSynceddevice and setSynceddevice, and stays false until a caller sets it.
     */
    private boolean isSynceddevice  = false;

    /**
     * Read through doPrednsVerification rather than a get or is accessor.
     */
    private boolean prednsVerification = false;

    /**
     * Boxed and null until set, so unboxing the getter's result before setConfiguredDeviceID runs
     * throws NullPointerException.
     */
    private Long configuredDeviceID	= null;

    private Long logsourceGroup	    = null;

    /**
     * Boxed Integer that stays null until setInitiateSourceIdentity is called.
     */
    private Integer initiateSourceIdentity  = null;

    /**
     * Exposed as getCollectorId and setCollectorId despite the shorter field name.
     */
    private Long colId = null;

    private DataObject logsourceConfigDO = null;

    private BaseCredential credential   = null;

    private NetworkNodeInfo logsourceIdentityInfo = null;

    private LogFormats logFormat = null;

    private DeviceCategory deviceCategory = null;

    /**
     * Starts as an empty string, so getSourceProduct returns non-null unless a caller explicitly
     * sets null.
     */
    private String sourceProduct = "";

    /**
     * getLogcollectionStatus returns ENABLED unless a caller sets another value.
     */
    private LogCollectionStatus logcollectionStatus	 = LogCollectionStatus.ENABLED;

    private UserAccessResource accessResource  = null;

    private JSONObject requestedInfo = null;

    private ResponseBuilder response = null;

    /**
     * Written through setFormatConfigID with capital ID but read through getFormatConfigId.
     */
    private Long formatConfigId = null;

    public BaseCredential getCredential()
    {
        return credential;
    }

    public void setCredential(BaseCredential baseCredential)
    {
        // Stores the reference as given, so later changes to the credential object are visible
        // through this holder.
        this.credential = baseCredential;
    }

    public NetworkNodeInfo getLogsourceIdentityInfo()
    {
        return logsourceIdentityInfo;
    }

    public void setLogsourceIdentityInfo(NetworkNodeInfo logsourceIdentityInfo)
    {
        this.logsourceIdentityInfo = logsourceIdentityInfo;
    }

    public LogFormats getLogFormat()
    {
        return logFormat;
    }

    public void setLogFormat(LogFormats logFormat)
    {
        this.logFormat = logFormat;
    }

    public String getSourceProduct()
    {
        return sourceProduct;
    }

    public void setSourceProduct(String sourceProduct)
    {
        this.sourceProduct = sourceProduct;
    }

    public LogCollectionStatus getLogcollectionStatus()
    {
        return logcollectionStatus;
    }

    public void setLogcollectionStatus(LogCollectionStatus logcollectionStatus)
    {
        this.logcollectionStatus = logcollectionStatus;
    }

    public Long getLogsourceGroup()
    {
        return logsourceGroup;
    }

    public void setLogsourceGroup(Long logsourceGroup)
    {
        this.logsourceGroup = logsourceGroup;
    }

    public DataObject getLogsourceConfigDO()
    {
        return logsourceConfigDO;
    }

    public void setLogsourceConfigDO(DataObject logsourceConfigDO)
    {
        // The DataObject is held by reference, so rows added to it elsewhere appear here without
        // another set call.
        this.logsourceConfigDO = logsourceConfigDO;
    }

    public void setFormatConfigID(Long formatConfigurationId){
        this.formatConfigId = formatConfigurationId;
    }

    public Long getFormatConfigId(){
        return formatConfigId;
    }

    public JSONObject getRequestedInfo()
    {
        return requestedInfo;
    }

    public void setRequestedInfo(JSONObject requestedInfo)
    {
        // Keeps the caller's JSONObject itself, so edits made through either reference are shared.
        this.requestedInfo = requestedInfo;
    }

    public ResponseBuilder getResponse()
    {
        return response;
    }

    public void setResponse(ResponseBuilder response)
    {
        this.response = response;
    }

    public DeviceCategory getDeviceCategory()
    {
        return deviceCategory;
    }

    public void setDeviceCategory(DeviceCategory deviceCategory)
    {
        this.deviceCategory = deviceCategory;
    }

    public boolean isAdsSync(){
        return adsSyncFlag;
    }

    public void setAdsSyncFlag(boolean flag){
        this.adsSyncFlag = flag;
    }

    public Long getConfiguredDeviceID(){
        return this.configuredDeviceID;
    }

    public void setConfiguredDeviceID(Long configuredDeviceID){
        this.configuredDeviceID=configuredDeviceID;
    }

    public Integer getInitiateSourceIdentity(){
        return this.initiateSourceIdentity;
    }

    public void setInitiateSourceIdentity(Integer initiateSourceIdentity){
        this.initiateSourceIdentity=initiateSourceIdentity;
    }

    public void setCollectorId(Long collectorId){
        this.colId = collectorId;
    }

    public Long getCollectorId(){
        return this.colId;
    }

    public UserAccessResource getAccessResource()
    {
        return accessResource;
    }

    public void setAccessResource(UserAccessResource accessResource)
    {
        this.accessResource = accessResource;
    }

    public boolean isSynceddevice(){
        return isSynceddevice;
    }

    public void setSynceddevice(boolean flag){
        this.isSynceddevice= flag;
    }

    public void setPrednsVerification(boolean predns){
        this.prednsVerification=predns;
    }

    /**
     * Returns the flag stored by setPrednsVerification, false by default.
     */
    public boolean doPrednsVerification(){
        return this.prednsVerification;
    }
}
