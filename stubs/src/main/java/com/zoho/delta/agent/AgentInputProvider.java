/* Stand-in for the update agent's callback that asks the product for consents and a schedule (the update service is absent). */
package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public interface AgentInputProvider {

    boolean getConsentForImportCertificate(X509Certificate certificate);

    LocalDateTime getScheduleTime(LocalDateTime scheduleTime, SimpleDateFormat dateFormat);

    boolean getSelfSignedPatchConsent(PatchInfo patchInfo);

    boolean getHotswapConsent(List<PatchInfo> patchList);

    boolean haltAgent();

    boolean getEULAConsentForPatch(PatchInfo patchInfo);
}
