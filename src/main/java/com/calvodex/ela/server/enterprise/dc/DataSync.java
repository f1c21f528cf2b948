/*
 * Contract for writing the data kept under a key to a stream and for deleting synced files by
 * name.
 */
package com.calvodex.ela.server.enterprise.dc;

import com.calvodex.ela.server.enterprise.EnterpriseException;

import java.io.OutputStream;

public interface DataSync {

    public void sync(String key, OutputStream stream) throws EnterpriseException;

    public void deleteSyncData(String[] fileName) throws EnterpriseException;
}
