package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.util.logging.Level;

public class APMInsightUtil {

    /** Events marked on an application's timeline through InsightUtil.markEvent. */
    public enum APMEvent {
    }

    /**
     * Stores whether the component is external and which monitored instance stands behind it.
     * With clearCache the application's cached component list is dropped, to be read again.
     */
    public static void updateComponentMetaInfo(Long componentId, long appId, Number isExt, Long mappedInstanceId, boolean clearCache) {
        try {
            SQLQueryAPI.executeUpdate("UPDATE APM_COMPONENTSINFO SET ISEXT = ?, MAPPEDINSTANCEID = ? WHERE COMPONENTID = ? AND APPLICATIONID = ?",
                    SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), isExt.intValue(), mappedInstanceId, componentId, appId);
            if (clearCache) {
                ResourceType.COMPONENT.removeRelevantCacheKeys(appId);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update component " + componentId + " of application " + appId, e);
        }
    }
}
