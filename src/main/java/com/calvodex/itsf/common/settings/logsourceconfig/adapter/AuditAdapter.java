/*
 * Declares audit hooks for host, port and FIM settings changes, plus a generic entry built from
 * action, module type and request strings. Port hooks take the port as an int with a protocol or
 * extra string, and the modify hook takes both the old and new port.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

public interface AuditAdapter {
    void hostAddAudit(String ip, String lastUsername);

    void hostDeleteAudit(String hostNameIP, String lastUsername);

    void hostUpdateAudit(String host);

    void portAddAudit(int port, String protocol);

    void portDeleteAudit(int portName, String protocolId);

    void portEnableAudit(int portName, String protocolId);

    void portDisableAudit(int portName, String protocolId);

    void portRestartAudit(int portName, String temp);

    void portModifyAudit(int oldPort, int newPort, String temp);

    void addAuditEntry(String action, String moduleType, String request);

    void fimAddAudit(String settingsName);

    void fimModifyAudit(String settingsName);

    void fimDeleteAudit(String settingsName);

    void fimDisableAudit(String settings);

    void fimEnableAudit(String settings);
}
