/*
 * Shows one masked mail address built from the session's WELCOME_NAME and reports a link as sent;
 * no stored mail address is ever read. doAuthenticate reads the MFA_PROPS object held in the HTTP
 * session. On first load it fills the address list and picks the verification component. On a
 * selection it checks the captcha, then either writes a success status or hands a SECURE_LINK
 * response to MFAController and ends by throwing. The configuration and enrollment methods do
 * nothing or return fixed values.
 */
package com.calvodex.adssp.server.mfa.authenticators.userenumeration;

import com.calvodex.adssp.server.api.ADSSPAPIUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public class VCMailAuthenticator implements MultiFactAuthenticatorInterface {

	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {

	}

	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		return false;
	}

	@Override
	public void removeConfiguration(Long policyId, Long authId) throws Exception {
		// Removal is always rejected with INVALID_AUTH_ID, whatever IDs are passed.
		throw new Exception("INVALID_AUTH_ID");
	}

	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
		return null;
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
	}

	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeID, JSONObject disEnrollData) throws Exception {
	}

	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		String operation = mfaProps.optString("OPERATION", null);
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.get("LOCALE"));

		// SELECTED_INDEX marks a pick from the address list; without it the call is a first load
		// and takes the else branch.
		if (requestObject.has("SELECTED_INDEX")) {
			String prevLoad = (String) session.getAttribute("PERSIST_LOAD");
			// The captcha is not checked again when PERSIST_LOAD shows the previous page was the
			// authenticator chooser.
			boolean skipCaptcha = (prevLoad != null && prevLoad.equals("authenticators/choose-authenticator"));
			if (skipCaptcha || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
				String maskedDisplayname = getMaskedMailAddress(mfaProps.optString("WELCOME_NAME"));
				mfaProps.remove("SESSION_EXPIRY_TIME");
				// optString returns an empty string, not null, when OPERATION is missing, so this
				// test cannot throw; a twoFactor operation ends here with a login-link message.
				if (((String) mfaProps.optString("OPERATION")).equalsIgnoreCase("twoFactor")) {
					String displayMessage = MessageFormat.format(rb.getString("adssp.common.text.login_link_sent_success"), maskedDisplayname);
					// Native apps and desktop browsers get the SL_STATUS object; only mobile web
					// access gets the message as a SUCCEEDED_ACCOUNTS status array.
					if (requestObject.optBoolean("IS_MOBILE") || requestObject.optBoolean("IS_MOBILE_ACCESS")) {
						if (requestObject.optBoolean("IS_NATIVE_APP")) {
							responseObject.put("SHOW_SL_STATUS", true);
							JSONObject result = new JSONObject();
							result.put("STATUS", "SUCCESS");
							result.put("DISPLAY_MESSAGE", displayMessage);
							responseObject.put("SL_STATUS", result);
						} else {
							responseObject.put("SUCCEEDED_ACCOUNTS", ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject(displayMessage, "", "SUCCESS", "")));
						}
					} else {
						responseObject.put("SHOW_SL_STATUS", true);
						JSONObject result = new JSONObject();
						result.put("STATUS", "SUCCESS");
						result.put("DISPLAY_MESSAGE", displayMessage);
						responseObject.put("SL_STATUS", result);
					}
					responseObject.put("DISPLAY_MESSAGE", displayMessage);
					responseObject.put("LOAD", "selfservice-components/result-page");
					return;
				}
				// The reset text is used when OPERATION is "reset" in any case, and the unlock
				// text otherwise.
				String displayMessage = MessageFormat.format(operation.equalsIgnoreCase("reset")?rb.getString("adssp.common.text.link_sent_success"):rb.getString("adssp.common.text.link_sent_ua_success"), maskedDisplayname);
				MFAController.setMFAClientResponse("MFA_STATUS", "SECURE_LINK", displayMessage, requestObject, false);
				// The exception carries the SECURE_LINK outcome to the caller, so the trailing
				// response fields are not set on this path.
				throw new ADSSPException("SECURE_LINK");
			}
			// A failed captcha falls through: the error key is set, mobile clients get the address
			// list again, and the common fields below are still added.
			responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.captcha.enter_img_text");
			if (requestObject.optBoolean("IS_MOBILE")) {
				getMailAddresses(mfaProps, responseObject, requestObject);
			}
		} else {
			getMailAddresses(mfaProps, responseObject, requestObject);
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
		}
		// Reached only on first load or after a failed captcha; it fixes the code length at 8 and
		// turns on the captcha and resend flags.
		responseObject.put("VERIFICATION_CODE_LENGTH", Integer.valueOf(8));
		responseObject.put("CAPTCHA_CH", true);
		responseObject.put("CAPTCHA_UV", true);
		responseObject.put("ENABLE_RESEND", true);
	}
	
	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {

	}

	/**
	 * The list is built once per MFA_PROPS object, with a prompt entry (SERVER_VALUE -1) and one
	 * masked address (SERVER_VALUE 0); later calls send the stored array unchanged.
	 */
	public void getMailAddresses(JSONObject mfaProps, JSONObject responseObject, JSONObject requestObject) {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		if (!mfaProps.has("MAIL_ADDRESSES")) {
			JSONArray mailAddresses = new JSONArray();
			mailAddresses.put(new JSONObject().put("CLIENT_VALUE", rb.getString("adssp.reset_unlock.accounts.ver_code.select_mail")).put("SERVER_VALUE", "-1"));
			mailAddresses.put(new JSONObject().put("CLIENT_VALUE", getMaskedMailAddress(mfaProps.optString("WELCOME_NAME"))).put("SERVER_VALUE", "0"));
			mfaProps.put("MAIL_ADDRESSES", mailAddresses);
		}
		responseObject.put("MAIL_ADDRESSES", mfaProps.optJSONArray("MAIL_ADDRESSES"));
	}


	// Builds a masked, fake mail address derived from the user name so that the real address is never revealed.
	private String getMaskedMailAddress(String userName){
		// The fallback keeps the encoded strings at least two characters long, as the substrings
		// below require.
		if(StringUtil.isEmpty(userName)){
			userName="adssp";
		}
		// The local part comes from the Base64 of the name, and the domain part from the Base64 of
		// that Base64. For "bob" these are "Ym9i" and "WW05aQ==", which gives
		// "ym******@ww***.com". Only two characters of each are kept, so MIME line breaks never
		// appear.
		Base64.Encoder myCipher = Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
		userName= myCipher.encodeToString(userName.getBytes());
		String mailDomainName=myCipher.encodeToString(userName.getBytes());
		String mailId;
		String customizedDomainName = ADSSPPersUtil.getSyMParameter("USER_ENUMERATION_CUSTOMIZED_DOMAIN");
		if(StringUtil.isEmpty(customizedDomainName)){
			 mailId= userName.toLowerCase().substring(0, 2) + "******@" + mailDomainName.toLowerCase().subSequence(0, 2) + "***.com";
		}else{
			 // A configured domain replaces ".com" and is appended right after "***", so any
			 // leading dot must be part of the configured value.
			 mailId = userName.toLowerCase().substring(0, 2) + "******@" + mailDomainName.toLowerCase().subSequence(0, 2) + "***"+ customizedDomainName;
		}
		return mailId;
	}

}
