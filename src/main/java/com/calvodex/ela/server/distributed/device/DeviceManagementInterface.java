/*
 * Declares the device management operations: adding, converting, updating and deleting devices,
 * retrying an add, and querying allocated devices, status filters, server details and domain
 * names. Each method returns either a boolean or an org.json object or array. Callers pass a
 * Locale to the methods that build JSON replies for display. Most methods declare checked
 * exceptions, so callers must catch or rethrow them.
 */
package com.calvodex.ela.server.distributed.device;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Management Interface
 */
public interface DeviceManagementInterface {
    
    /**
     * Here mssyncstatus is a boxed Integer, while addDevice takes a primitive int devicestate. The
     * MSSyncStatus codes run from 0 to 3.
     */
    public JSONObject addDevices(String devicesToAdd, Long domainId, String category, String[] devices, Integer mssyncstatus, Long resourceId, Locale locale) throws Exception;
    public boolean addDevice(String devicename, String domainName, Long domainId, String category, String devicetype, int devicestate, boolean isdomainresource, int operation, Properties args) throws Exception;
    /**
     * Unlike addDevice, this declares only DataAccessException rather than a general Exception.
     */
    public boolean convertDeviceToLocalOrInherited(DataObject devicebean, String domainName, Long domainId, String category, int localOrInherited, Integer mssyncstatus) throws DataAccessException;
    /**
     * This is the only mutating method here that declares no checked exception and takes no
     * Properties or JSON input.
     */
    public boolean convertAllInheritedDevicesToLocal(boolean deleteInheritedDevices);
    public JSONObject deleteDevice(JSONObject configs, ResourceBundle bundle, Locale locale) throws Exception;
    /**
     * This Properties-based overload of deleteDevice returns a boolean instead of a JSON reply.
     */
    public boolean deleteDevice(Properties devicerequest) throws Exception;
    public boolean updateInheritedDevice(Properties inheritedDevices) throws Exception;
    public JSONObject retryAddDevice(Long devicename, Locale locale);
    /**
     * Here criteriaLength and count are primitive longs, so callers cannot pass null for them.
     */
    public JSONObject getAllocatedDevices(String domainname, String category, JSONObject filterJSON, JSONArray orderby, Locale locale, String criteria, long criteriaLength, long count);
    public JSONArray getStatusFilterJSON(ProductBundle bundle, Locale locale) throws JSONException;
    public JSONObject getServerDetails(Long resourceid, String tabname, Locale locale);
    /**
     * This takes no arguments and may throw either DataAccessException or JSONException.
     */
    public JSONArray getDomainNames() throws DataAccessException, JSONException;
}
