/*
 * States of the initial sync: added, sync requested, then sync response.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum WGinitSyncState
{
    ADDED,
    INIT_SYNC_REQ,
    INIT_SYNC_RESP;
}
