/*
 * Lists the targets a modification can concern. getName gives the string used as TARGET in the
 * sync payloads, which equals the constant name except for SYSLOG_PORTS, sent as SYSLOGPORT.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.sync;

public enum LCModifiedCategory {
    APPLICATION, DEVICE, FILTER, FIM, ADDON, SYSLOG_PORTS, REMOTE_ADDON_DEVICE, REMOTE_APP_DEVICE, LOG_FORMAT;

    public String getName() {
        switch (this) {
            case FIM:
                return "FIM";
            case DEVICE:
                return "DEVICE";
            case APPLICATION:
                return "APPLICATION";
            case FILTER:
                return "FILTER";
            case ADDON:
                return "ADDON";
            case SYSLOG_PORTS:
                return "SYSLOGPORT";
            case REMOTE_ADDON_DEVICE:
                return "REMOTE_ADDON_DEVICE";
            case REMOTE_APP_DEVICE:
                return "REMOTE_APP_DEVICE";
            case LOG_FORMAT:
                return "LOG_FORMAT";
        }
        // Reached only if a constant lacks a case above.
        return null;
    }
}
