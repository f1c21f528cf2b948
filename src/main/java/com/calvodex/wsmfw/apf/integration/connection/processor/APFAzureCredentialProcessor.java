/*
 * Turns a failed token response into an APFAuthException with a localized message. postProcess
 * reads the first entry of the response's error_codes array, and getCustomErrorMsg maps that
 * numeric code to an i18n key. The key is expanded through APFCommonUtil before the exception is
 * raised. Successful results pass through untouched.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;

import org.json.JSONObject;

public class APFAzureCredentialProcessor extends APFBaseCredentialProcessor {

	private static final String ERROR = "error";
	private static final String ERROR_CODES = "error_codes";

	public APFAzureCredentialProcessor(Row appAuthCredentialTypeRow) {
		super(appAuthCredentialTypeRow);
	}


	@Override
	public void postProcess(BaseCredential credential, JSONObject jsonObject, APFActionResult actionResult) throws Exception {

		if (!actionResult.getResultStatus()) {
			APFAuthException authException = new APFAuthException();
			// The failure result must be a JSONObject holding a non-empty error_codes array.
			// Otherwise the cast, getJSONArray or getInt throws its own exception instead of the
			// auth exception.
			JSONObject responseJSON = (JSONObject) actionResult.getResult();
			String errorMessage = getCustomErrorMsg(responseJSON.getJSONArray(ERROR_CODES).getInt(0));
			authException.setErrorMessage(errorMessage);
			// The whole code array is attached, even though only its first element chose the
			// message.
			authException.setErrorCodes(responseJSON.getJSONArray(ERROR_CODES));
			authException.throwAuthException();
		}
	}

	public static String getCustomErrorMsg(int errorCode) {
		String errorMsg;
		// Some codes share a key (90002 and 900023, 500014 and 7000112). Any unlisted code, say
		// 12345, falls to the general error key.
		switch (errorCode) {
			case 53003:
				errorMsg = "apf.application.credential.aad.token.error.access_blocked_policy";
				break;
			case 90002:
			case 900023:
				errorMsg = "apf.application.credential.aad.token.error.invalid_tenant";
				break;
			case 700016:
				errorMsg = "apf.application.credential.aad.token.error.app_not_found";
				break;
			case 500014:
			case 7000112:
				errorMsg = "apf.application.credential.aad.token.error.application_disabled";
				break;
			case 7000215:
				errorMsg = "apf.application.credential.aad.token.error.app_invalid_secret";
				break;
			case 7000222:
				errorMsg = "apf.application.credential.aad.token.error.app_secret_expired";
				break;
			default:
				errorMsg = "apf.application.credential.general.error_description";
		}
		return APFCommonUtil.getConstructedExceptionMessage(errorMsg, null);
	}
}
