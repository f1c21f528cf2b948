/*
 * Reacts to framework module updates by name. After a mail settings change it reloads the
 * notifier's mail server settings and records a technician audit entry. After a connection
 * settings change it applies the new bind IP.
 */
package com.calvodex.ela.server.impl;

import com.adventnet.sa.server.nf.NotifierSettings;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;
import com.calvodex.ela.server.common.header.ELAHeaderActionsHandler;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSFModuleChangeListener implements ModuleChangeListener {
    private static final Logger LOGGER = Logger.getLogger(ADSFModuleChangeListener.class.getName());

    @Override
    public void preUpdate(String s, Object o) throws Exception {
    }

    @Override
    public void postUpdate(String s, Object o) throws Exception {
        try {
            LOGGER.log(Level.INFO, "ADSFModuleChangeListener is called for the module :" + s);
            // Other module names do nothing. A null name makes the switch throw, and the catch
            // below logs it.
            switch (s) {
                case "MAIL_SETTINGS_CONFIG":
                    NotifierSettings.getInstance().updateMailServerSettings();
                    // The audit entry is committed only if the settings reload above did not
                    // throw.
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.MAIL_NOTIFICATION, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_MAIL_NOTIFICATION", "Mail settings", "ads.technician_audit.success.message").commitEntry();
                    break;
                case "CONNECTION_SETTINGS_CONFIG":
                    ELAHeaderActionsHandler.handleBindIPUpdate();
                    break;
            }

        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller never sees them.
            LOGGER.log(Level.INFO, "Exception occured during ADSFModuleChangeListener :", e);
        }
    }
}
