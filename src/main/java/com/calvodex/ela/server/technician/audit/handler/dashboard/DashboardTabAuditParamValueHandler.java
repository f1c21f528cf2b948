/*
 * Builds audit change-log values for dashboard tab updates and removals. A tab ID arrives as a
 * string, is parsed to a long and is resolved to its tab name through TabsHandler with the current
 * I18N bundle, while a new name is used exactly as given. Old and new values each come back as a
 * one-element JSON array holding a TAB_NAME change-log object.
 */
package com.calvodex.ela.server.technician.audit.handler.dashboard;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import org.json.JSONArray;

public class DashboardTabAuditParamValueHandler {
    public static Object getUpdateTabOldValue(Object tabID) throws Exception {
        // The cast needs the ID to arrive as a String, and Long.parseLong throws
        // NumberFormatException for non-numeric text.
        Long tabId = Long.parseLong((String) tabID);
        JSONArray resultJson = new JSONArray();
        return resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("TAB_NAME", TabsHandler.getTabName(tabId, I18N.getInstance().getBundle())));
    }

    public static Object getUpdateTabNewValue(Object tabName) {
        JSONArray resultJson = new JSONArray();
        return resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("TAB_NAME", tabName));
    }

    public static String getTabName(Object tabId) throws Exception {
        Long tabID = Long.parseLong((String) tabId);
        return TabsHandler.getTabName(tabID, I18N.getInstance().getBundle());
    }

    public static Object getRemoveTabResourceName(Object tabId) throws Exception {
        return getTabName(tabId);
    }
}
