package com.calvodex.ela.server.alert;

import java.util.Map;

/**
 * Matches a log record for an alert profile whose criteria are decided by code rather than by
 * its JSON criteria. The implementing class is named per profile in
 * JSONCriteriaHandler.alertProfileToClassMapping, created through its no-argument constructor and
 * called for every record of that profile.
 */
@SuppressWarnings("rawtypes")
public interface AlertValidator {

    /**
     * @param log the record's fields by name; an implementation may add fields to it
     * @return true when the record raises the alert
     */
    boolean checkAlertCriteria(Map log) throws Exception;
}
