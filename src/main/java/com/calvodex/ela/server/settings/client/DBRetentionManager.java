/*
 * Reads and updates four retention periods that live in two stores: correlation, alert and audit
 * periods are keys in the SystemConfigurations table, and the DB period is the TIMESTAMP column of
 * the DataManagementTiming row whose TIMER_NAME is SYS_DATA_WINDOW. getRetentionDetails copies all
 * four into a response, while setRetentionDetails validates all four inputs before writing
 * anything. Only values that differ from what is stored are written, each write being followed by
 * its own technician audit entry.
 */
package com.calvodex.ela.server.settings.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.archive.config.ExtendedArchiveConfiguration;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBRetentionManager {
    
    private static final Logger LOGGER = Logger.getLogger(DBRetentionManager.class.getName());
    
    /**
     * Adds four string pairs to the builder in the order correlation, DB, alert, audit; any
     * exception, such as a missing timer row, is logged and reported as status 7427.
     */
    public static void getRetentionDetails(ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            responseBuilder.addKeyPair("CORRELATION_RETENTION", (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "CORRELATION_RETENTION_PERIOD"));
            // Criteria operator 0 is the same constant used for every equality match in this
            // class.
            Criteria criteria = new Criteria(new Column("DataManagementTiming", "TIMER_NAME"), "SYS_DATA_WINDOW", 0);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("DataManagementTiming", criteria);
            responseBuilder.addKeyPair("DB_RETENTION", (String) dobj.getFirstRow("DataManagementTiming").get("TIMESTAMP"));
            responseBuilder.addKeyPair("ALERT_RETENTION", (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "ALERT_RETENTION_PERIOD"));
            responseBuilder.addKeyPair("AUDIT_RETENTION", (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "AUDIT_RETENTION_PERIOD"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO,e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
    /**
     * Expects DB_PERIOD, CORR_PERIOD, ALERT_PERIOD and AUDIT_PERIOD as numeric strings; the values
     * are parsed here, so a non-numeric one fails in parseInt and surfaces as 7427 rather than the
     * validation status.
     */
    public static void setRetentionDetails(JSONObject reqJsonObject) throws BaseStatusCode {
        try {
            String dbRetention = reqJsonObject.optString("DB_PERIOD", null).trim();
            String corrRetention = reqJsonObject.optString("CORR_PERIOD", null).trim();
            String alertRetention = reqJsonObject.optString("ALERT_PERIOD", null).trim();
            String auditRetention = reqJsonObject.optString("AUDIT_PERIOD", null).trim();
            Integer dbRet = Integer.parseInt(dbRetention);
            Integer corrRet = Integer.parseInt(corrRetention);
            Integer alertRet = Integer.parseInt(alertRetention);
            Integer auditRet = Integer.parseInt(auditRetention);
            // Together the length and minimum checks accept 1 through 9999; for example "10000"
            // fails on length and "0" on the minimum, both giving 7432, and so does "00012" even
            // though it parses to 12.
            if (dbRetention.length() <= 4 && corrRetention.length() <= 4 && alertRetention.length() <= 4 && auditRetention.length() <= 4 && dbRet >= 1 && corrRet >= 1 && alertRet >= 1 && auditRet >= 1) {
                // Stored and requested values are compared as parsed Integers, so "7" against a
                // stored "007" counts as unchanged and nothing is written or audited.
                Integer originalCorrRet = Integer.parseInt((String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "CORRELATION_RETENTION_PERIOD"));
                if(!corrRet.equals(originalCorrRet)) {
                    ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "CORRELATION_RETENTION_PERIOD", corrRetention, true);
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.RETENTION_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_RETENTION_SETTINGS", "Correlation retention period", "ads.technician_audit.success.message").commitEntry();
                }
                Integer originalAlertRet = Integer.parseInt((String)ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "ALERT_RETENTION_PERIOD"));
                if(!alertRet.equals(originalAlertRet)) {
                    ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "ALERT_RETENTION_PERIOD", alertRetention, true);
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.RETENTION_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_RETENTION_SETTINGS", "Alert retention period", "ads.technician_audit.success.message").commitEntry();
                }
                Integer originalAuditRet = Integer.parseInt((String)ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "AUDIT_RETENTION_PERIOD"));
                if(!auditRet.equals(originalAuditRet)) {
                    ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "AUDIT_RETENTION_PERIOD", auditRetention, true);
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.RETENTION_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_RETENTION_SETTINGS", "Audit Retention", "ads.technician_audit.success.message").commitEntry();
                }
                // The settings are written one after another and this method does not undo earlier
                // writes if a later step throws.
                Criteria criteria = new Criteria(new Column("DataManagementTiming", "TIMER_NAME"), "SYS_DATA_WINDOW", 0);
                DataObject dobj = PersistenceDBUtil.getPersistence().get("DataManagementTiming", criteria);
                Row dbRow = dobj.getFirstRow("DataManagementTiming");
                // Parsing the stored TIMESTAMP means a row holding a non-numeric value makes the
                // whole update fail with 7427.
                Integer originalDBRet = Integer.parseInt((String)dbRow.get("TIMESTAMP"));
                if(!dbRet.equals(originalDBRet)) {
                    // The raw trimmed request string is stored rather than the parsed number, so
                    // the stored text keeps any leading zeros that were sent.
                    dbRow.set("TIMESTAMP", dbRetention);
                    dobj.updateRow(dbRow);
                    PersistenceDBUtil.getPersistence().update(dobj);
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.RETENTION_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_RETENTION_SETTINGS", "DB retention period", "ads.technician_audit.success.message").commitEntry();
                    // Runs only after the database row has been updated and audited, passing the
                    // new period as an int.
                    ExtendedArchiveConfiguration.getInstance().setActualIndexAvailableTime(Integer.parseInt(dbRetention), true);
                }
            }
            else{
                throw BaseStatusCode.getBaseStatusCode(7432);
            }
        } catch (BaseStatusCode e) {
            // keep the validation status instead of masking it as a generic failure
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.INFO,e.getMessage(), e);
            // Any failure other than a BaseStatusCode is logged at INFO and replaced by the
            // generic status 7427, which drops the original exception type for the caller.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
