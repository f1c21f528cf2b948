/*
 * Reports whether NTLM single sign-on is active, as one NTLM_SSO_ENABLED flag in the configuration
 * details, derived from two stored server parameters.
 */
package com.calvodex.adssp.server.api.idmf.cafeatures;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureAnalyzer;

import org.json.JSONObject;

public class CAPNTLMFeatureAnalyzer extends CAPFeatureAnalyzer {

	public CAPNTLMFeatureAnalyzer(Object policyId, int featureId) {
		super(policyId, featureId);
	}

	public JSONObject getConfigurationDetails() {
		JSONObject configDetails = new JSONObject();
		try {
			boolean	IS_NTLM_SSO_ENABLED = false;
			String ssoAuthType = ADSMPersUtil.getSyMParameter("SSOAuthType");
			String singleSignOn = ADSMPersUtil.getSyMParameter("SingleSignOn");
			// Both parameters must match exactly, case included; a null or any other value leaves
			// the flag false.
			if("NTLM".equals(ssoAuthType) && "true".equals(singleSignOn)) {
				IS_NTLM_SSO_ENABLED = true;
			}
			configDetails.put("NTLM_SSO_ENABLED", IS_NTLM_SSO_ENABLED);
		}
		catch (Exception ex) {
			// If reading a parameter fails, the returned object has no flag at all rather than
			// false.
			ex.printStackTrace();
		}
		return configDetails;
	}
}
