/*
 * Decides whether a log record passes the cloud upload filter. initFilterProperties loads the
 * stored criteria, on/off status, device availability, selected device IDs and matched application
 * IDs through UploadFilterImplUtil into fields. match reads only those fields.
 * setFilterProperties, unConfigure and reviewFilterDevices change the stored settings and then
 * reload them. The static singleton holds whichever instance was built last.
 */
package com.adventnet.sa.server.lc.upload;

import com.zoho.log360.agent.upload.filter.UploadFilter;
import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UploadFilterImpl implements UploadFilter {
    /**
     * Null when the criteria's crit array is empty; a record passing the device check then
     * matches.
     */
    private JSONCriteriaHandler handler;
    private boolean filterStatus;
    private boolean deviceAvailable;
    private HashSet<String> selectedDevices;
    private HashSet<String> appIds;
    private static final Logger LOGGER = Logger.getLogger(UploadFilterImpl.class.getName());
    private static UploadFilterImpl singleton;
    
    public UploadFilterImpl() {
    	singleton = this;
        initFilterProperties();
    }
    
    public static UploadFilterImpl getInstance() {
    	if(singleton == null) {
    		singleton = new UploadFilterImpl();
    	}
    	return singleton;
    }
    private void initFilterProperties(){
        try{
            // With no stored criteria the handler is left as it was, so unConfigure nulls it
            // itself.
            if(UploadFilterImplUtil.checkCriteriaAvailable("CloudUploadFilter")){
                String criteria = UploadFilterImplUtil.getCriteria("CloudUploadFilter");
                JSONObject json = new JSONObject(criteria);
                if(json.has("crit") && json.getJSONArray("crit").length() > 0){
                    handler = new JSONCriteriaHandler(UploadFilterImplUtil.getRenderJson(json));
                }else{
                    handler = null;
                }
            }
            // If any load throws, the fields not yet reached keep their earlier values.
            filterStatus = UploadFilterImplUtil.getFilterStatus();
            deviceAvailable = UploadFilterImplUtil.getDeviceAvailable();
            selectedDevices = UploadFilterImplUtil.getSelectedDevices();
            appIds = UploadFilterImplUtil.getMatchedAppIds();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"exception while getting saved Filter Criteria",e);
        }
    }

    public void setFilterProperties(String status, String filter , String devices){
        try{
            UploadFilterImplUtil.updateCriteria(status,"CloudFilterStatus");
            UploadFilterImplUtil.updateCriteria(filter,"CloudUploadFilter");
            UploadFilterImplUtil.updateCriteria(devices,"CloudUploadDevice");
            initFilterProperties();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"exception while setting Filter Properties",e);
        }
    }

    @Override
    public boolean match(Map log) {
        // Read once so the null check and the call use the same reference.
        JSONCriteriaHandler handler = this.handler;
        // Until selectedDevices is loaded, every record passes, even a null one.
        if(selectedDevices == null){
            return true;
        }
        if(log == null){
            return false;
        }
        if(filterStatus){
            boolean doFilterCheck = false;
            // HOSTID is checked first, and APPID only when HOSTID is absent; a record with HOSTID
            // "9" outside the set fails even if its APPID matches, and one with neither fails.
            if(deviceAvailable){
                if(log.get("HOSTID") != null){
                    if(selectedDevices.contains(log.get("HOSTID").toString())){
                        doFilterCheck = true;
                    }
                }else if(log.get("APPID") != null){
                    if(appIds.contains(log.get("APPID").toString())){
                        doFilterCheck = true;
                    }
                }
            }else{
                doFilterCheck = true;
            }
            if(doFilterCheck){
                if(handler != null){
                    return handler.isCriteriaMatched(log);
                }else{
                    return true;
                }
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    @Override
    public void unConfigure() {
        try{
            handler = null;
            UploadFilterImplUtil.deleteCriteria("CloudUploadFilter");
            UploadFilterImplUtil.deleteCriteria("CloudUploadDevice");
            UploadFilterImplUtil.deleteCriteria("CloudFilterStatus");
            initFilterProperties();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"exception while filter unConfigure",e);
        }
    }
    
    @Override
    public void reviewFilterDevices() {
    	UploadFilterImplUtil.renderFilterDevices();
		initFilterProperties();
    }
    
    public boolean isAlertRequired() {
        if(deviceAvailable) {
        	// Reloads the fields, then reports true when the filter is on and the devices that
        	// were available before are gone.
        	reviewFilterDevices();
        	if (filterStatus ) {
        		return !deviceAvailable;
        	}else {
        		return false;
        	}
        }else {
        	return false;
        }
    }
    
    /**
     * Uses the cached fields without reloading.
     */
    public boolean isDeviceEmpty() {
    	if(filterStatus) {
    		return !deviceAvailable;
    	}
    	return false;
    }
}
