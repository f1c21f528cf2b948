/*
 * Declares the product's permission checks for the incident feature: viewing, creating, editing
 * and deleting incidents, assigning technicians, and creating, editing or deleting rules.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

/**
 * The product's access rules for incidents and incident rules.
 */
public interface IncidentUtilAdapter {

    boolean isIncidentFeatureAllowed(Long userID) throws Exception;

    boolean isAccessGrantedForViewingAllIncidents(Long userId) throws Exception;

    boolean isAccessGrantedForViewingMyIncidents(Long userId) throws Exception;

    boolean isAccessGrantedToCreateIncident(Long userId) throws Exception;

    boolean isAccessGrantedForAssigningTechnicians(Long userId) throws BaseStatusCode;

    boolean isAccessGrantedForViewIncident(Long userId, Long incidentId) throws Exception;

    boolean isAccessGrantedForEditIncident(Long userId, Long incidentId) throws Exception;

    boolean isAccessGrantedToDeleteIncidents(Long userID, Long[] incidentIds) throws Exception;

    /**
     * The rule ids are varargs; IncidentRuleDataProvider passes the one rule being edited and
     * throws 7426 when this returns false.
     */
    boolean isAccessGrantedToCreateOrEditRule(Long userId, Long... incidentRuleId);

    boolean isAccessGrantedToDeleteRules(Long userID, Long[] incidentRuleIds);
}
