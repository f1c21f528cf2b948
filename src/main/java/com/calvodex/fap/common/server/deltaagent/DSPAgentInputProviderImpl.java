/*
 * Answers every agent callback with a fixed value: the agent is never halted, no schedule time is
 * given (null), and each consent request (self-signed patch, hot-swap, certificate import, EULA)
 * returns false whatever its argument.
 */
package com.calvodex.fap.common.server.deltaagent;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.PatchInfo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public class DSPAgentInputProviderImpl implements AgentInputProvider {

	@Override
	public boolean haltAgent() {
		return false;
	}

	@Override
	public LocalDateTime getScheduleTime(LocalDateTime localDateTime, SimpleDateFormat format) {
		return null;
	}

	@Override
	public boolean getSelfSignedPatchConsent(PatchInfo patchInfo) {
		return false;
	}

	@Override
	public boolean getHotswapConsent(List<PatchInfo> patchInfoList) {
		return false;
	}

	@Override
	public boolean getConsentForImportCertificate(X509Certificate x509Certificate) {
		return false;
	}

	@Override
	public boolean getEULAConsentForPatch(PatchInfo patchInfo) {
		return false;
	}
}
