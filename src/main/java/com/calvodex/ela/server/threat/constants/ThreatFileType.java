/*
 * Marks a threat file as either a complete set or an update.
 */
package com.calvodex.ela.server.threat.constants;

public enum ThreatFileType {
    FULL,
    UPDATE
}
