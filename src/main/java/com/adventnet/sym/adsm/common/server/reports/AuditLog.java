/*
 * Writes one SSPUserAttemptsAudit row per call and stores it at once. The shorter overload stamps
 * the current time and hands over to the longer one, which also falls back to the current time
 * when it is given a null time.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

/**
 * The audit of end users' attempts (reset, unlock, login, enrollment ...), table SSPUserAttemptsAudit.
 */
public class AuditLog {

    public static void addUserAttemptsAuditLog(String loginName, String domainName, String auditType, String errMsg, int status, String ip, String accessMode, String policyName, String caRuleName) throws Exception {
        addUserAttemptsAuditLog(loginName, domainName, auditType, errMsg, Long.valueOf(System.currentTimeMillis()), status, ip, accessMode, policyName, caRuleName);
    }

    public static void addUserAttemptsAuditLog(String loginName, String domainName, String auditType, String errMsg, Long time, int status, String ip, String accessMode, String policyName, String caRuleName) throws Exception {
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("SSPUserAttemptsAudit");
        r.set("LOGIN_NAME", loginName);
        r.set("DOMAIN_NAME", domainName);
        r.set("IP", ip);
        // HOST is filled with the same value as IP; no separate host name is looked up.
        r.set("HOST", ip);
        r.set("POLICY_NAME", policyName);
        r.set("CA_RULE_NAME", caRuleName);
        // The null check lets callers pass no time and still get a row stamped with the moment of
        // writing.
        r.set("TIME", time == null ? Long.valueOf(System.currentTimeMillis()) : time);
        r.set("TYPE", auditType);
        r.set("STATUS", Integer.valueOf(status));
        r.set("ERROR_MESSAGE", errMsg);
        r.set("ACCESS_MODE", accessMode);
        dobj.addRow(r);
        // Each call stores its own row immediately, with nothing batched across calls.
        CommonUtil.getPersistence().add(dobj);
    }
}
