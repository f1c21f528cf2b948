package com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This interface holds the API details of all the device analysis features.
 */
public interface CAPDevicesAPI {
    
    // metadata fetching constants
    public static final String SEARCH_DATA = "SEARCH_DATA";
    /**
     * Each constant's value equals its name. Changing a value changes the key exchanged with
     * callers.
     */
    public static final String SORT_DATA = "SORT_DATA";
    public static final String SORT_COLUMN = "SORT_COLUMN";
    public static final String IS_ASCENDING = "IS_ASCENDING";
    public static final String SHOW_DIRECTORY_SELECTION = "SHOW_DIRECTORY_SELECTION";
    public static final String DIRECTORY_LIST_DISP_PROP = "DIRECTORY_LIST_DISP_PROP";
    public static final String DIRECTORY_LIST_VALUE_PROP = "DIRECTORY_LIST_VALUE_PROP";
    public static final String DIRECTORY_LIST = "DIRECTORY_LIST";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_DISP_NAME = "COLUMN_DISP_NAME";
    public static final String SEARCHABLE = "SEARCHABLE";
    public static final String SORTABLE = "SORTABLE";
    public static final String SELECT_COLUMN = "SELECT_COLUMN";

    /**
     * this method determines whether the access restriction is enabled or not.
     *
     * @return
     */
    public boolean isAccessRestrictionEnabled();

    /**
     * Stores the details of the selected devices used in ACL configuration
     *
     * @param factorTagId
     * @param dobj
     * @param selectedDevices
     * @throws DataAccessException
     */
    public void storeSelectedDevices(Object factorTagId, DataObject dobj, JSONObject selectedDevices) throws DataAccessException;

    /**
     * Returns the details of the devices selected for ACL configuration.
     *
     * @param factorTagId
     * @return
     */
    public JSONObject getSelectedDevices(Object factorTagId);

    /**
     * returns selected devices count
     *
     * @param factorTagId
     * @return
     */
    public int getSelectedDevicesCount(Object factorTagId);

    /**
     * Determines whether the device is matched or not.
     *
     * @param factorTagId
     * @param hostName
     * @param request
     * @return
     */
    public boolean isDeviceMapped(Object factorTagId, String hostName, HttpServletRequest request);
    
    /**
     * Returns the basic data of all devices.
     *
     */
    public JSONObject getDevicesViewData();

    /**
     * Returns the data of each device
     *
     */
    public JSONObject getDevicesReportData(String deviceId,JSONObject requestDetails);
    
}
