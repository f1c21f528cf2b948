/*
 * Callbacks that StorageAnalyzer hands out for agent notification, per-server SID resolution and
 * PG query execution.
 */
package com.calvodex.dsp.fileanalysis.component;

import java.sql.ResultSet;

public interface StorageAnalyzerAdapter {
    public boolean notifyAgent(Long serverId, String type);
    public String resolveSid(String sid, Long serverId);
    public ResultSet executePGQuery(String query);
}
