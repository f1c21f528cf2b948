package com.calvodex.dataengine.commons.datarepository;

/**
 * The kinds of data repository: audit logs, or generic data.
 */
public enum DRType {
    AUDIT_LOG, GENERIC;
}
