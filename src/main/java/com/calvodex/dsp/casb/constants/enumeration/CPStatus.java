/*
 * Three bare status constants, with no fields and no lookup helpers.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum CPStatus {
    AGENT_DISK_SPACE_STATUS,
    SYNC_STATUS,
    AGENT_ENABLED_STATUS;
}
