/*
 * Answers every delta agent prompt with a fixed refusal: each consent question returns false,
 * halting is declined and no schedule time is supplied.
 */
package com.calvodex.ela.server.common.deltaagent;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.PatchInfo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public class ELAAgentInputProvider implements AgentInputProvider {

    @Override
    public boolean getConsentForImportCertificate(X509Certificate certificate) {
        return false;
    }

    @Override
    public LocalDateTime getScheduleTime(LocalDateTime scheduleTime, SimpleDateFormat dateFormat) {
        // The proposed scheduleTime and dateFormat are ignored; null is always returned.
        return null;
    }

    @Override
    public boolean getSelfSignedPatchConsent(PatchInfo patchInfo) {
        return false;
    }

    @Override
    public boolean getHotswapConsent(List<PatchInfo> patchList) {
        return false;
    }

    @Override
    public boolean haltAgent() {
        return false;
    }

    @Override
    public boolean getEULAConsentForPatch(PatchInfo patchInfo) {
        return false;
    }
}
