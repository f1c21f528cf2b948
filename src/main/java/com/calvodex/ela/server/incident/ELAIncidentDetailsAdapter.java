/*
 * Supplies the ELA-specific behaviour that the incident details framework calls through
 * IncidentDetailsAdapter. It decides whether a request asks for notes, and rewrites
 * epoch-millisecond time fields of incident details and table rows into display date strings in
 * place. It builds the user lists offered for incident filters from action permissions, and hands
 * status-action updates and user-name lookups to other helpers. The methods share no state beyond
 * the logger, so they can be called in any order.
 */
package com.calvodex.ela.server.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.adapter.IncidentDetailsAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAIncidentDetailsAdapter implements IncidentDetailsAdapter {
    private static final Logger LOGGER = Logger.getLogger(ELAIncidentDetailsAdapter.class.getName());

    public ELAIncidentDetailsAdapter() {
    }

    /**
     * Notes are wanted if INCIDENT_TAB_DATA carries a NOTES key. Otherwise the TAB_NAME array is
     * scanned for an entry equal to NOTES after trimming, and this includes the case where that
     * object exists without NOTES. Example: TAB_NAME ["EVIDENCE", " NOTES "] gives true, and a
     * request with neither key gives false.
     */
    public boolean isNotesAvailable(final JSONObject requestJson) {
        boolean isNotesAvailable = false;
        final JSONObject incidentTabData = requestJson.optJSONObject("INCIDENT_TAB_DATA");
        final JSONArray tabNames = requestJson.optJSONArray("TAB_NAME");
        if (incidentTabData != null && incidentTabData.has("NOTES")) {
            isNotesAvailable = true;
        }
        else if (tabNames != null) {
            for (int i = 0; i < tabNames.length(); ++i) {
                final String operation = tabNames.optString(i);
                if (operation.trim().equals("NOTES")) {
                    isNotesAvailable = true;
                    break;
                }
            }
        }
        return isNotesAvailable;
    }

    /**
     * Both time fields are replaced in the same JSON object, turning a millisecond value into a
     * display string. A missing, non-numeric or non-positive value falls back to -1 and is left as
     * it is. Because both puts share one try block, a JSONException on CLOSED_TIME also skips
     * CREATED_TIME, and the error is only logged.
     */
    public void customizeData(final JSONObject incidentDetails, final Long userId, final JSONObject request, final ADSResourceBundle resourceBundle, final TimeZone timeZone) {
        final Long closedTime = incidentDetails.optLong("CLOSED_TIME", -1L);
        try {
            if (closedTime > 0L) {
                incidentDetails.put("CLOSED_TIME", (Object)DateFormatUtil.convertTimeStampToDate(closedTime, DateFormatUtil.getDisplayDateformat()));
            }
            final Long createdTime = incidentDetails.optLong("CREATED_TIME", -1L);
            if (createdTime > 0L) {
                incidentDetails.put("CREATED_TIME", (Object)DateFormatUtil.convertTimeStampToDate(createdTime, DateFormatUtil.getDisplayDateformat(), timeZone));
            }
        }
        catch (JSONException jsonEx) {
            ELAIncidentDetailsAdapter.LOGGER.log(Level.SEVERE, "Exception while customizing data : ", (Throwable)jsonEx);
        }
    }

    /**
     * Returns null when the list is not for the created-by filter and the caller lacks
     * VIEW_ALL_INCIDENTS. The created-by list holds users allowed MANAGE_INCIDENT_RULES. The other
     * list holds users allowed either view action, matched against ADSActions.ACTION_NAME. Each
     * failure is logged and rethrown as its own status code, so a BaseStatusCode raised inside the
     * try reaches the caller as a different code.
     */
    public JSONArray getUsersList(final Long userId, final boolean isCreatedByUsersList) throws BaseStatusCode {
        try {
            JSONArray usersArray = null;
            // The short-circuit skips the permission lookup entirely for the created-by list.
            if (isCreatedByUsersList || UserAccessResource.getUserAccessResource(userId).isValidAction("VIEW_ALL_INCIDENTS")) {
                String[] actionNames = null;
                if (isCreatedByUsersList) {
                    actionNames = new String[] { "MANAGE_INCIDENT_RULES" };
                }
                else {
                    actionNames = new String[] { "VIEW_ALL_INCIDENTS", "VIEW_MY_INCIDENTS" };
                }
                final Criteria viewAccessCriteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), (Object)actionNames, 8);
                usersArray = AlertEditAndUpdateHandler.getUsersJSON("SERVER_VALUE", "CLIENT_VALUE", viewAccessCriteria);
            }
            return usersArray;
        }
        catch (JSONException e) {
            ELAIncidentDetailsAdapter.LOGGER.log(Level.INFO, "Exception while getting user list : ", (Throwable)e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        catch (BaseStatusCode e2) {
            ELAIncidentDetailsAdapter.LOGGER.log(Level.INFO, "Exception while getting user access resource in fetching user list : ", (Throwable)e2);
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        catch (DataAccessException e3) {
            ELAIncidentDetailsAdapter.LOGGER.log(Level.INFO, "Exception while getting user list : ", (Throwable)e3);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * The Long is unboxed for the lookup, so a null userId throws NullPointerException before
     * TechnicianUtil is reached.
     */
    public String getUserName(final Long userId) throws BaseStatusCode {
        final String userName = TechnicianUtil.getUserName((long)userId);
        return userName;
    }

    public void updateStatusAction(final DataObject incidentDO, final Row incidentRow, final String newStatusUpdateActionValue, final String oldStatusUpdateActionValue, final StringBuilder activityName) throws DataAccessException {
        IncidentStatusUpdaterActions.updateStatusAction(incidentDO, incidentRow, newStatusUpdateActionValue, oldStatusUpdateActionValue, activityName);
    }

    /**
     * Converts the created time and due date columns of one table row separately, each in its own
     * try block, so a failure on one still lets the other be formatted. Zero, negative or absent
     * values stay as raw numbers. For example, a row with no due date gets only its created time
     * converted.
     */
    public void customizeTableData(final JSONObject tableRow, final ADSResourceBundle adsResourceBundle, final TimeZone timeZone) throws BaseStatusCode {
        final String timeColumn = "ADSIncidents_CREATED_TIME";
        final String dueDateColumn = "ADSIncidents_DUE_DATE";
        final Long timeInMillis = tableRow.optLong(timeColumn, -1L);
        final Long dueDate = tableRow.optLong(dueDateColumn, -1L);
        if (timeInMillis > 0L) {
            try {
                tableRow.put(timeColumn, (Object)DateFormatUtil.convertTimeStampToDate(timeInMillis, DateFormatUtil.getDisplayDateformat(), timeZone));
            }
            catch (JSONException e) {
                ELAIncidentDetailsAdapter.LOGGER.log(Level.INFO, "Exception while adding date in json : ", (Throwable)e);
            }
        }
        if (dueDate > 0L) {
            try {
                tableRow.put(dueDateColumn, (Object)DateFormatUtil.convertTimeStampToDate(dueDate, DateFormatUtil.getDisplayDateformat(), timeZone));
            }
            catch (JSONException e) {
                ELAIncidentDetailsAdapter.LOGGER.log(Level.INFO, "Exception while adding date in json : ", (Throwable)e);
            }
        }
    }
}
