/*
 * Collects the health state of one file server as fifteen HealthObject entries, one per checked
 * area, keyed by the server id given at construction. The constructor stores the id and then fills
 * every entry with a new HealthObject built from a fixed dotted string, so all getters return an
 * object before any check has run. Code that performs the checks then swaps entries in through the
 * setters, and the Lombok getters and toString expose the result.
 */
package com.calvodex.dsp.fileaudit.objects.troubleshoot;

import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Lombok generates a getter for every field and a toString listing them all; since no setter
 * exists for serverID, it keeps the value passed to the constructor.
 */
@Getter
@ToString
public class ServerHealthObject {

    private Long serverID;
    /**
     * Each HealthObject field starts as the default from initialize and is only replaced through
     * its setter; a setter called with null makes the matching getter return null.
     */
    private HealthObject serverDetail;
    private HealthObject lastEventDetails;
    private HealthObject eventTemp;
    private HealthObject shareDetails;
    private HealthObject auditProfileDetail;
    private HealthObject auditTable;
    private HealthObject auditMetaTable;
    private HealthObject auditBackupMetaTable;
    private HealthObject tempAuditData;
    private HealthObject auditArchiveDetail;
    private HealthObject alertProfileDetails;
    private HealthObject alertTable;
    private HealthObject alertMetaTable;
    private HealthObject tempAlertData;
    private HealthObject alertRetentionDetail;

    public ServerHealthObject(@NonNull Long serverID) {
        this.serverID = serverID;
        initialize();
    }

    /**
     * Builds one new HealthObject per area, each from its own string, so a freshly constructed
     * instance shares no entry with any other instance.
     */
    private void initialize() {
        auditTable = new HealthObject("dsp.fileaudit.health.server.audit_table");
        alertTable = new HealthObject("dsp.fileaudit.health.server.alert_table");

        auditMetaTable = new HealthObject("dsp.fileaudit.health.server.audit_meta_table");
        alertMetaTable = new HealthObject("dsp.fileaudit.health.server.alert_meta_table");

        auditBackupMetaTable = new HealthObject("dsp.fileaudit.health.server.archive_table");

        tempAuditData = new HealthObject("dsp.fileaudit.health.server.audit_temp");
        tempAlertData = new HealthObject("dsp.fileaudit.health.server.alert_temp");
        eventTemp = new HealthObject("dsp.fileaudit.health.server.event_temp");

        auditProfileDetail = new HealthObject("dsp.fileaudit.health.server.audit_profile");
        alertProfileDetails = new HealthObject("dsp.fileaudit.health.server.alert_profile");

        auditArchiveDetail = new HealthObject("dsp.fileaudit.health.server.archive_setting");
        alertRetentionDetail = new HealthObject("dsp.fileaudit.health.server.alert_retention");

        serverDetail = new HealthObject("dsp.fileaudit.health.server.server_detail");
        lastEventDetails = new HealthObject("dsp.fileaudit.health.server.last_event_detail");
        shareDetails = new HealthObject("dsp.fileaudit.health.server.share_detail");
    }

    /**
     * Each setter replaces the whole entry rather than updating the default object in place.
     */
    public void setServerDetail(HealthObject serverDetail) {
        this.serverDetail = serverDetail;
    }

    public void setLastEventDetails(HealthObject lastEventDetails) {
        this.lastEventDetails = lastEventDetails;
    }

    public void setEventTemp(HealthObject eventTemp) {
        this.eventTemp = eventTemp;
    }

    public void setShareDetails(HealthObject shareDetails) {
        this.shareDetails = shareDetails;
    }

    public void setAuditProfileDetail(HealthObject auditProfileDetail) {
        this.auditProfileDetail = auditProfileDetail;
    }

    public void setAuditTable(HealthObject auditTable) {
        this.auditTable = auditTable;
    }

    public void setAuditMetaTable(HealthObject auditMetaTable) {
        this.auditMetaTable = auditMetaTable;
    }

    public void setAuditBackupMetaTable(HealthObject auditBackupMetaTable) {
        this.auditBackupMetaTable = auditBackupMetaTable;
    }

    public void setTempAuditData(HealthObject tempAuditData) {
        this.tempAuditData = tempAuditData;
    }

    public void setAuditArchiveDetail(HealthObject auditArchiveDetail) {
        this.auditArchiveDetail = auditArchiveDetail;
    }

    public void setAlertProfileDetails(HealthObject alertProfileDetails) {
        this.alertProfileDetails = alertProfileDetails;
    }

    public void setAlertTable(HealthObject alertTable) {
        this.alertTable = alertTable;
    }

    public void setAlertMetaTable(HealthObject alertMetaTable) {
        this.alertMetaTable = alertMetaTable;
    }

    public void setTempAlertData(HealthObject tempAlertData) {
        this.tempAlertData = tempAlertData;
    }

    /**
     * This setter has no public modifier, so only classes in the same package can replace the
     * retention entry.
     */
    void setAlertRetentionDetail(HealthObject alertRetentionDetail) {
        this.alertRetentionDetail = alertRetentionDetail;
    }
}
