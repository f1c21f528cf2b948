package com.calvodex.ela.server.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.incident.adapter.IncidentUtilAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers incident permission checks from the actions granted to a user. MANAGE_INCIDENT_RULES
 * alone is enough for create, view, edit and delete, and for rule changes.
 */
public class ELAIncidentUtilAdapter implements IncidentUtilAdapter {

    private static final Logger LOGGER = Logger.getLogger(ELAIncidentUtilAdapter.class.getName());

    /**
     * Checks if the user is permitted to access all the incidents or not.
     */
    @Override
    public boolean isAccessGrantedForViewingAllIncidents(Long userId) throws Exception {
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        return userAccessResource.isValidAction("VIEW_ALL_INCIDENTS");
    }

    /**
     * Checks if the user is permitted to view only the assigned incidents or not.
     */
    @Override
    public boolean isAccessGrantedForViewingMyIncidents(Long userId) throws Exception {
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        return userAccessResource.isValidAction("VIEW_MY_INCIDENTS");
    }

    /**
     * Checks whether the user is having access to create a new incident.
     */
    @Override
    public boolean isAccessGrantedToCreateIncident(Long userId) throws Exception {
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        return userAccessResource.isValidAction("MANAGE_INCIDENT_RULES");
    }

    /**
     * Any failure while looking up the user's actions is logged and turned into a BaseStatusCode.
     * Callers never see the underlying exception.
     */
    @Override
    public boolean isAccessGrantedForAssigningTechnicians(Long userId) throws BaseStatusCode {
        UserAccessResource userAccessResource = null;
        try {
            userAccessResource = UserAccessResource.getUserAccessResource(userId);
            return userAccessResource.isValidAction("MANAGE_INCIDENT_RULES");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while getting action for assigning tech : ", ex);
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    /**
     * True when at least one ADSIncidentVsUser row links this incident to this user. Several
     * matching rows count the same as one.
     */
    private boolean isIncidentAssignedToUser(Long userId, Long incidentId) throws DataAccessException {

        SelectQuery incidentVsUserSelectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentVsUser"));
        incidentVsUserSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria incidentuserCriteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "INCIDENT_ID"), incidentId, 0);
        incidentuserCriteria = incidentuserCriteria.and(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId, 0);
        incidentVsUserSelectQuery.setCriteria(incidentuserCriteria);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(incidentVsUserSelectQuery);
        return dataObject.size("ADSIncidentVsUser") > 0;
    }

    /**
     * The operations for this incident id could be viewed by the given user.
     */
    @Override
    public boolean isAccessGrantedForViewIncident(Long userId, Long incidentId) throws Exception {
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        // && binds tighter than ||, so VIEW_MY_INCIDENTS grants access only for an assigned
        // incident. The database lookup runs only when both broader actions are missing.
        return userAccessResource.isValidAction("VIEW_ALL_INCIDENTS") ||
                userAccessResource.isValidAction("MANAGE_INCIDENT_RULES") ||
                userAccessResource.isValidAction("VIEW_MY_INCIDENTS") && isIncidentAssignedToUser(userId, incidentId);
    }

    /**
     * The operations for this incident id could be modified by the given user.
     */
    @Override
    public boolean isAccessGrantedForEditIncident(Long userId, Long incidentId) throws Exception {
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        // MANAGE_INCIDENT_RULES alone allows editing. Without it, MANAGE_INCIDENTS is needed
        // together with either VIEW_ALL_INCIDENTS, or VIEW_MY_INCIDENTS plus an assignment. The
        // assignment query runs last.
        return (userAccessResource.isValidAction("MANAGE_INCIDENT_RULES")) ||
                (userAccessResource.isValidAction("MANAGE_INCIDENTS") &&
                        (
                                userAccessResource.isValidAction("VIEW_ALL_INCIDENTS") ||
                                        userAccessResource.isValidAction("VIEW_MY_INCIDENTS") && (isIncidentAssignedToUser(userId, incidentId))
                        ));
    }

    /**
     * Checks if the user has access to delete the incidents or not.
     */
    @Override
    public boolean isAccessGrantedToDeleteIncidents(Long userID, Long[] incidentIds) throws Exception {
        // The ids are not consulted, so every id and an empty array get the same answer.
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userID);
        return userAccessResource.isValidAction("MANAGE_INCIDENT_RULES");
    }

    /**
     * Checks if the user is permitted to create or edit an incident rule or not.
     *
     * @param incidentRuleId if the id is absent, then the method is checking the access for creating an incident rule
     */
    @Override
    public boolean isAccessGrantedToCreateOrEditRule(Long userId, Long... incidentRuleId) {
        // A failed lookup denies access instead of propagating. The answer is the same whether or
        // not a rule id is passed.
        try {
            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
            return userAccessResource.isValidAction("MANAGE_INCIDENT_RULES");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while checking access for create or edit rule : ", e);
            return false;
        }
    }

    /**
     * Checks if the user can delete the passed incident rule id or not.
     */
    @Override
    public boolean isAccessGrantedToDeleteRules(Long userID, Long[] incidentRuleIds) {
        try {
            // A failed lookup returns false, and the rule ids do not change the answer.
            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userID);
            return userAccessResource.isValidAction("MANAGE_INCIDENT_RULES");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while checking access to delete rule : ", e);
            return false;
        }
    }

    /**
     * The incident feature is always allowed.
     */
    @Override
    public boolean isIncidentFeatureAllowed(Long userID) throws Exception {
        return true;
    }
}
