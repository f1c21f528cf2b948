/*
 * Static entry points for technician auditing. Each method looks up the adapter from ObjectFactory
 * under TECHNICIAN_AUDIT_ADAPTER on every call and forwards to it, doing nothing when none is
 * registered. Callers bracket indexAuditLog between handlePreAudit and handlePostAudit, as
 * TechnicianAuditFilter does. getActionSelectQuery only builds a query; running it is left to the
 * caller.
 */
package com.calvodex.ads.fw.common.technicianaudit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.common.technicianaudit.adapter.TechnicianAuditAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Technician auditing: whether it is on (TECHNICIAN_AUDIT_ENABLED) and the product's
 * {@link TechnicianAuditAdapter} that stores the records.
 */
public class TechnicianAuditHandler {

    private TechnicianAuditHandler() {
    }

    public static boolean isTechnicianAuditEnabled() {
        // Because "true" is passed as the default, auditing stays on unless the parameter is set
        // to something other than "true" (case ignored). It is also off while no adapter is
        // registered.
        return Boolean.parseBoolean(AuthConfigHandler.getParam("TECHNICIAN_AUDIT_ENABLED", "true")) && getTechnicianAuditAdapter() != null;
    }

    public static TechnicianAuditAdapter getTechnicianAuditAdapter() {
        return (TechnicianAuditAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_AUDIT_ADAPTER");
    }

    public static boolean handlePreAudit() {
        TechnicianAuditAdapter adapter = getTechnicianAuditAdapter();
        // Without an adapter this returns false, and callers that gate on it then skip both
        // indexing and handlePostAudit.
        return adapter != null && adapter.handlePreAudit();
    }

    public static void handlePostAudit() {
        TechnicianAuditAdapter adapter = getTechnicianAuditAdapter();
        if (adapter != null) {
            adapter.handlePostAudit();
        }
    }

    public static JSONObject getAuditLog(TechnicianAuditLog auditLog) {
        return auditLog.toJSON();
    }

    public static void indexAuditLog(HttpServletRequest request, JSONObject auditLog) {
        TechnicianAuditAdapter adapter = getTechnicianAuditAdapter();
        if (adapter != null) {
            adapter.indexAuditLog(request, auditLog);
        }
    }

    /**
     * The audited actions (ADSTechnicianAuditModuleVsActions) with their action type
     * (ADSActionTypes) and possible statuses (ADSTechnicianAuditActionStatus).
     */
    public static SelectQueryImpl getActionSelectQuery() {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSTechnicianAuditModuleVsActions"));
        // The inner join drops actions that have no matching action type. The left join keeps
        // actions that have no status rows.
        query.addJoin(new Join("ADSTechnicianAuditModuleVsActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"ACTION_TYPE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSTechnicianAuditModuleVsActions", "ADSTechnicianAuditActionStatus", new String[]{"MODULE_ACTION_ID"}, new String[]{"MODULE_ACTION_ID"},
                Join.LEFT_JOIN));
        // A null table with "*" selects all columns of every joined table.
        query.addSelectColumn(Column.getColumn(null, "*"));
        return query;
    }
}
