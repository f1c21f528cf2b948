/*
 * Declares the hooks a product supplies for incident details. They adjust detail and table-row
 * JSON for the user's bundle and time zone, resolve user names and user lists, tell whether notes
 * apply to a request, and react to status changes.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's part in showing and changing incident details.
 */
public interface IncidentDetailsAdapter {

    void customizeData(JSONObject incidentDetails, Long userId, JSONObject request, ADSResourceBundle resourceBundle, TimeZone timeZone);

    void customizeTableData(JSONObject tableRow, ADSResourceBundle resourceBundle, TimeZone timeZone) throws BaseStatusCode;

    String getUserName(Long userId) throws BaseStatusCode;

    JSONArray getUsersList(Long userId, boolean isCreatedByUsersList) throws BaseStatusCode;

    boolean isNotesAvailable(JSONObject requestJson);

    /**
     * IncidentBasicDataUpdater.updateIncidentDetails calls this only when STATUS_ID really
     * changes, passing both values as strings; the builder already holds UPDATE_STATUS_ID, and its
     * final text is the name of the recorded activity.
     */
    void updateStatusAction(DataObject incidentDO, Row incidentRow, String newStatusUpdateActionValue, String oldStatusUpdateActionValue, StringBuilder activityName)
            throws DataAccessException;
}
