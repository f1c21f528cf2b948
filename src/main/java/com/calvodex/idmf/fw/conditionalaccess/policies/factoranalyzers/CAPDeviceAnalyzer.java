/*
 * Decides whether the current request comes from a configured device platform or from a device
 * mapped to this factor, and stores and reads that factor's settings. Settings live as a JSON
 * string in FACTOR_VALUES of the IDMFConditionalAccessFactorsConfiguration row for factorTagId,
 * with keys named after UI_CONSTANTS. Selected device groups are held by the CAPDevicesAPI
 * obtained in the constructor. They are stripped from the JSON by createCondition and merged back
 * in by getConditionDetails. isMatches combines a platform test, which classifies the request
 * through DevicePlatform first by parsed device and OS family and then by raw user agent, with a
 * device-mapping test delegated to CAPDevicesAPI.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessRequestWrapper;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import ua_parser.Client;

/**
 * Matches requests against configured device platforms and mapped devices.
 */
public class CAPDeviceAnalyzer implements CAPFactorAnalyzerInterface {

    private static Logger logger = Logger.getLogger(CAPDeviceAnalyzer.class.getName());
    
    private Integer factorTagId;
    private CAPDevicesAPI devicesAPI;
    /**
     * Stays false when the devices API cannot be obtained; every use of devicesAPI below is
     * guarded by this flag, so a null devicesAPI is never called.
     */
    private boolean isAccessRestrictionEnabled=false;
    
    
    /**
     * The enum names, through toString, are the JSON keys in FACTOR_VALUES and in the UI payload.
     */
    private enum UI_CONSTANTS{
        DEVICE_RESTRICTION,
        SELECTED_DEVICE_GROUPS,
        PLATFORM_RESTRICTION,
        SELECTED_DEVICE_PLATFORMS
    }

    public CAPDeviceAnalyzer(Integer factorTagId) {
        this.factorTagId = factorTagId;
        
        try{
            devicesAPI = IDMAPIFactory.getInstance().getCAPDevicesAPI();
            isAccessRestrictionEnabled = devicesAPI.isAccessRestrictionEnabled();
        }catch(Exception ex){
            logger.log(Level.INFO, "Device Access Restriction Disabled", ex);
        }
    }

    @Override
    public JSONObject getConfigurationDetails() {
        JSONObject details=new JSONObject();
        try {
            
            details.put("IS_DEVICE_RESTRICTION_ENABLED", isAccessRestrictionEnabled);
            JSONArray devicePlatforms = new JSONArray();
            for(DevicePlatform platform : DevicePlatform.getDevicePlatformsForDisplay()){
                JSONObject platformDetail = new JSONObject();
                platformDetail.put("PLATFORM_TYPE", platform.getPlatformType());
                platformDetail.put("PLATFORM_DISPLAY_NAME", platform.getPlatformDisplayName());
                devicePlatforms.put(platformDetail);
            }
            details.put("DEVICE_PLATFORMS", devicePlatforms);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception", ex);
        }
        return details;
    }

    /**
     * Returns null when no configuration row exists for factorTagId or on any exception. With
     * fetchSelectedDevices true and restriction enabled, the selected devices are fetched from the
     * devices API and added under SELECTED_DEVICE_GROUPS, since they are not part of the stored
     * JSON.
     */
    private JSONObject getConditionDetails(boolean fetchSelectedDevices) {
        try {
            Criteria crit = new Criteria(new Column("IDMFConditionalAccessFactorsConfiguration", "FACTOR_TAG_ID"), factorTagId, 0);
            DataObject dob = CommonUtil.getPersistenceLite().get("IDMFConditionalAccessFactorsConfiguration", crit);
            Row row = dob.getFirstRow("IDMFConditionalAccessFactorsConfiguration");
            if(row==null){
                return null;
            }
            JSONObject conditionDetails = new JSONObject();
            JSONObject factorValues = new JSONObject((String) row.get("FACTOR_VALUES"));
            if(fetchSelectedDevices && isAccessRestrictionEnabled){
                factorValues.put(UI_CONSTANTS.SELECTED_DEVICE_GROUPS.toString(), devicesAPI.getSelectedDevices(factorTagId));
            }
            conditionDetails.put("FACTOR_VALUES", factorValues);
            return conditionDetails;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception", ex);
            return null;
        }
    }
    
    /**
     * Public reads include the selected devices; internal checks call the private variant with
     * false to skip that lookup.
     */
    @Override
    public JSONObject getConditionDetails() {
        return getConditionDetails(true);
    }

    @Override
    public Object createCondition(DataObject dobj, JSONObject fctrDetails) throws DataAccessException{
        // The row's FACTOR_TAG_ID is read before the row is added and is passed both to
        // storeSelectedDevices and back to the caller, so the device selections and this
        // configuration share one id.
        Row dvcrow = new Row("IDMFConditionalAccessFactorsConfiguration");
        
        if(isAccessRestrictionEnabled && fctrDetails.optBoolean(UI_CONSTANTS.DEVICE_RESTRICTION.toString())){
            devicesAPI.storeSelectedDevices(dvcrow.get("FACTOR_TAG_ID"), dobj, fctrDetails.optJSONObject(UI_CONSTANTS.SELECTED_DEVICE_GROUPS.toString()));
            // Removed so the stored FACTOR_VALUES holds only flags and platforms; the devices are
            // kept by the devices API and merged back on read.
            fctrDetails.remove(UI_CONSTANTS.SELECTED_DEVICE_GROUPS.toString());
        }
        
        dvcrow.set("FACTOR_VALUES", fctrDetails.toString());
        dobj.addRow(dvcrow);
        return dvcrow.get("FACTOR_TAG_ID");
    }

    @Override
    public boolean isMatches() {
        ConditionalAccessRequestWrapper parsedRequest = CAPUtil.getParsedRequest();
        try {
            JSONObject conditionDetails = getConditionDetails(false);
            JSONObject ruleObj = conditionDetails.optJSONObject("FACTOR_VALUES");
            boolean isDeviceRestrictionEnabled = ruleObj.optBoolean(UI_CONSTANTS.DEVICE_RESTRICTION.toString());
            boolean isPlatformRestrictionEnabled = ruleObj.optBoolean(UI_CONSTANTS.PLATFORM_RESTRICTION.toString());
            return (isPlatformRestrictionEnabled && isPlatformMatches(ruleObj, parsedRequest)) ||
                   (isDeviceRestrictionEnabled && isDeviceIdMatches(parsedRequest));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception", ex);
            return false;
        }
    }
    
    /**
     * False when no platforms were selected or the request's platform cannot be classified;
     * otherwise an exact string match of the platform type against the selected list.
     */
    private boolean isPlatformMatches(JSONObject configurationDetails, ConditionalAccessRequestWrapper parsedRequest){
        try{
            JSONArray selectedPlatforms = configurationDetails.optJSONArray(UI_CONSTANTS.SELECTED_DEVICE_PLATFORMS.toString());
            String deviceType = getDeviceType(parsedRequest);
            if(selectedPlatforms == null || deviceType == null){
                return false;
            }
            List<String> platforms = new ArrayList<>();
            for(int i=0; i<selectedPlatforms.length(); i++){
                platforms.add(selectedPlatforms.getString(i));
            }
            return platforms.contains(deviceType);
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception", ex);
            return false;
        }
    }
    
    private boolean isDeviceIdMatches(ConditionalAccessRequestWrapper parsedRequest) {
        try {
            // The flag is checked again here, so a device rule saved while restriction was enabled
            // does not match after it is disabled.
            return isAccessRestrictionEnabled && devicesAPI.isDeviceMapped(factorTagId, parsedRequest.getHostName(), IDMThreadLocal.getCurrentRequest());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception", ex);
            return false;
        }
    }
    
    /**
     * Device family, OS family and user agent are lower-cased before matching. Any failure, such
     * as missing client details or a missing user agent header, is logged and treated as an
     * unknown platform.
     */
    private String getDeviceType(ConditionalAccessRequestWrapper parsedRequest){
        try{
            Client clientDetails = parsedRequest.getClientDetails();
            String deviceName = clientDetails.device.family.toLowerCase();
            String osFamily = clientDetails.os.family.toLowerCase();
            String userAgentString = parsedRequest.getHeader(ConditionalAccessRequestWrapper.CONTEXT_HEADERS.USER_AGENT.toString()).toLowerCase();
            // parsed device/OS details take precedence over the raw user agent
            for(DevicePlatform platform : DevicePlatform.getDevicePlatformsForMatching()){
                if(platform.isPlatformMatches(deviceName, osFamily)){
                    return platform.getPlatformType();
                }
            }
            // Second pass, only reached when no platform matched the parsed device and OS family.
            for(DevicePlatform platform : DevicePlatform.getDevicePlatformsForMatching()){
                if(platform.isUserAgentMatches(userAgentString)){
                    return platform.getPlatformType();
                }
            }
            return null;
        }catch(Exception ex){
            logger.log(Level.INFO, "Exception", ex);
            return null;
        }
    }

    @Override
    public Integer getFactorTagId() {
        return factorTagId;
    }

    @Override
    public void setUsageStatisticsData(Properties usageProp) {
        JSONObject conditionDetails = getConditionDetails(false);
        if(conditionDetails != null)
        {
            JSONObject factorValue = conditionDetails.optJSONObject("FACTOR_VALUES");
            // The device count is reported only when restriction is enabled both globally and in
            // this factor's settings.
            if(isAccessRestrictionEnabled && factorValue.optBoolean(UI_CONSTANTS.DEVICE_RESTRICTION.toString())){
                usageProp.put("DEVICES_COUNT", devicesAPI.getSelectedDevicesCount(factorTagId));
            }
            // Platform usage is recorded as the JSON text of the selected platform list.
            if(factorValue.optBoolean(UI_CONSTANTS.PLATFORM_RESTRICTION.toString())){
                usageProp.put("PLATFORMS", factorValue.getJSONArray(UI_CONSTANTS.SELECTED_DEVICE_PLATFORMS.toString()).toString());
            }
        }
    }
    
}
