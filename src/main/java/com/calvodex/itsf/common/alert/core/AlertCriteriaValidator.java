package com.calvodex.itsf.common.alert.core;

/**
 * Checker of logs against an alert profile's criteria, held by the AlertProfile it belongs to; no
 * members are read from it yet.
 */
public class AlertCriteriaValidator {
}
