/*
 * Applies a side effect when an incident's status-update action changes. A non-empty action value
 * is resolved by reflection to a public static method of this class with the shared five-argument
 * signature and invoked; a null or empty value runs unspecified instead. closeAction stamps
 * CLOSED_TIME and extends the caller's activity name, while unspecified restores CLOSED_TIME to -1
 * only when the previous action was closeAction. Both write the changed row back into the passed
 * DataObject.
 */
package com.calvodex.ela.server.incident;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IncidentStatusUpdaterActions {

    private static final Logger LOGGER = Logger.getLogger(IncidentStatusUpdaterActions.class.getName());

    /**
     * A value naming no matching method is logged at INFO and swallowed. So is any exception
     * thrown by the invoked method, DataAccessException included, because reflection wraps it in
     * InvocationTargetException. Only the unspecified path lets DataAccessException reach the
     * caller.
     */
    public static void updateStatusAction(DataObject incidentDO, Row incidentRow, String newStatusUpdateActionValue, String oldStatusUpdateActionValue, StringBuilder activityName) throws DataAccessException {
        try {
            if(!StringUtil.isNullOrEmpty(newStatusUpdateActionValue)) {
                // The action value names the static method of this class to run
                Method statusUpdateMethod = IncidentStatusUpdaterActions.class.getMethod(newStatusUpdateActionValue, DataObject.class, Row.class, String.class, String.class, StringBuilder.class);
                // The receiver is null because every target is static. The action value itself is
                // passed along, so closeAction can append it.
                statusUpdateMethod.invoke(null, incidentDO, incidentRow, newStatusUpdateActionValue, oldStatusUpdateActionValue, activityName);
            } else {
                unspecified(incidentDO, incidentRow, newStatusUpdateActionValue, oldStatusUpdateActionValue, activityName);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            LOGGER.log(Level.INFO, "Exception while getting method from incident status update actions : ", ex);
        }
    }

    /**
     * Updates the closed time of the incident.
     */
    public static void closeAction(DataObject incidentDO, Row incidentRow, String newStatusUpdateActionValue, String oldStatusUpdateActionValue, StringBuilder activityName) throws DataAccessException {
        incidentRow.set("CLOSED_TIME", System.currentTimeMillis());
        incidentDO.updateRow(incidentRow);
        // For example, with activityName "STATUS" and action "closeAction", the builder ends as
        // "STATUS", then the repository's separator, then "CLOSEACTION".
        activityName.append(IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator()).append(newStatusUpdateActionValue.toUpperCase());
    }

    /**
     * Resets the closed time to -1 if the previous action was the close action.
     */
    public static void unspecified(DataObject incidentDO, Row incidentRow, String newStatusUpdateActionValue, String oldStatusUpdateActionValue, StringBuilder activityName) throws DataAccessException {
        // The literal is on the left, so a null old value simply fails the test. The match ignores
        // case.
        if("closeAction".equalsIgnoreCase(oldStatusUpdateActionValue)) {
            incidentRow.set("CLOSED_TIME", -1L);
            incidentDO.updateRow(incidentRow);
        }
    }
}
