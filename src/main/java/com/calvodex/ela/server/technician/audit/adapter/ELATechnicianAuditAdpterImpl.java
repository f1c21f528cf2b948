/*
 * Turns a technician-audit log into an upper-cased JSON record, sends it to the audit notification
 * handler and indexes it into an elastic index named from the record's time. indexAuditLog skips a
 * request only when its parsed audit operation has both an empty STATUS and an empty PARAMS array.
 * The other adapter hooks are fixed: export yields null, pre-audit always returns true, post-audit
 * does nothing, and extra config gets two flags.
 */
package com.calvodex.ela.server.technician.audit.adapter;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.technicianaudit.adapter.TechnicianAuditAdapter;
import com.calvodex.ads.fw.common.technicianaudit.filter.RequestParserUtils;
import com.calvodex.ela.server.technician.audit.handler.ELATechnicianAuditNotificationHandler;
import com.calvodex.ela.server.technician.audit.handler.ELATechnicianAuditRequestHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ELATechnicianAuditAdpterImpl implements TechnicianAuditAdapter {

    private static final Logger LOGGER = Logger.getLogger(ELATechnicianAuditAdpterImpl.class.getName());

    @Override
    public void indexAuditLog(HttpServletRequest servletRequest, JSONObject auditLog) {
        JSONObject auditJson = null;
        if (servletRequest != null) {
            auditJson = RequestParserUtils.getAuditOperation(servletRequest);
        }

        // A null request or an unparsed operation still goes through; the record is dropped only
        // when both arrays are present and empty.
        if (auditJson == null || !auditJson.optJSONArray("STATUS").isEmpty() || !auditJson.optJSONArray("PARAMS").isEmpty()) {
            ELATechnicianAuditRequestHandler.addDefaultLogEntries(auditLog, servletRequest);

            // optLong gives 0 for a missing key, so a missing, zero or negative time falls back to
            // the current clock.
            long time = auditLog.optLong("time");
            if (time < 1) {
                time = System.currentTimeMillis();
            }
            auditLog.put("TIME", time);

            JSONObject result = new JSONObject();
            // If auditLog holds both "time" and "TIME", both map to "TIME" here and the later key
            // in iteration wins; e.g. time=0 with TIME=now can end with either value.
            auditLog.keySet().forEach(key -> result.put(key.toUpperCase(), auditLog.get(key)));

            ELATechnicianAuditNotificationHandler.notifyAudit(result);

            //Index to elastic
            String indexName = LogIndexer.getIndexName(DAEUtils.IndexType.TECHAUDITINDEX, "techaudit_", time);
            // The target index travels inside the record under "$in$", so the key must be set
            // before indexRecord is called.
            result.put("$in$", indexName);
            LogIndexingAPI.getInstance().indexRecord(result);
        }
    }

    @Override
    public ExportDataList getExportDataList(JSONObject exportDetails) throws Exception {
        return null;
    }

    @Override
    public boolean handlePreAudit() {
        return Boolean.TRUE;
    }

    @Override
    public void handlePostAudit() {

    }

    @Override
    public void loadAdditionalConfig(JSONObject additionalConfig) {
        // The framework reads these flags after this call: keys are upper-cased and escape
        // characters are kept.
        additionalConfig.put("removeEscapeChar", false);
        additionalConfig.put("uppercaseKeys", true);
    }
}
