/*
 * Builds HTTP Basic credentials. preProcess transforms the fields through the base class, then
 * stores the Base64 of "username:password" under AUTH_TOKEN. getAuthorizationToken runs preProcess
 * on an empty object and returns that value, which the inherited header logic then uses.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Base64;

import org.json.JSONObject;

public class APFBasicCredentialProcessor extends APFBaseCredentialProcessor {

    public APFBasicCredentialProcessor(Row appAuthCredentialTypeRow) {
        super(appAuthCredentialTypeRow);
    }

    @Override
    public String getAuthorizationToken(BaseCredential credential) {
        JSONObject credentialObject = new JSONObject();
        credentialObject = this.preProcess(credential, credentialObject);
		return credentialObject.getString("AUTH_TOKEN");
    }

	@Override
	public JSONObject preProcess(BaseCredential baseCredential, JSONObject credentialObject) {
		JSONUtil.mergeJSON(baseCredential.credentialJson(Boolean.FALSE), credentialObject, Boolean.FALSE);
		credentialObject = super.preProcess(baseCredential, credentialObject);
			// USERNAME falls back to EMAIL and then "*", and PASSWORD falls back to "*". For
			// example, USERNAME "user" with PASSWORD "pw" encodes "user:pw". getBytes uses the
			// platform default charset.
			String authToken = credentialObject.optString("USERNAME", credentialObject.optString("EMAIL", "*"))+ ":" + credentialObject.optString("PASSWORD", "*");
			credentialObject.put("AUTH_TOKEN", Base64.getEncoder().encodeToString(authToken.getBytes()));
		return credentialObject;
	}
}
