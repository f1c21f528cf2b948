/*
 * Implements the RADIUS second factor of a multi-factor login, with doAuthenticate as the
 * per-request entry point that either prepares the form through load or checks submitted input
 * through validate. The session attribute MFA_PROPS is the state shared by these methods: load
 * puts radiusUserName there, and a server challenge adds radiusState and radiusChallengePrompt so
 * that the next request answers that challenge. validate sends the user name and the password or
 * challenge answer to the RADIUS server through RADIUSUtil and reports STATUS and MESSAGE.
 * doAuthenticate turns that result into audit entries, enrollBlocking calls, response keys and
 * thrown ADSSPException values such as VERIFICATION_SUCCESS, CHOOSE_VERIFY or the message key. The
 * remaining methods serve the admin side: they return form text keys with the stored server
 * settings, save changed settings, and delete a configuration row.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.RADIUSConfigHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.RADIUSUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RADIUSAuthenticator implements MultiFactAuthenticatorInterface
{
    private static Logger logger = Logger.getLogger(RADIUSAuthenticator.class.getName());


    /**
     * Derives the RADIUS user name from the policy's server settings, the domain and the login
     * name, and stores it in MFA_PROPS, where doAuthenticate requires it before it will call
     * validate. Exceptions are logged and not rethrown, so if one occurs before the put,
     * radiusUserName stays unset and the next request loads the form again.
     */
    public void load(HttpSession session, Long policyId, String domainName, String loginName, JSONObject responseObject) throws Exception
    {
        try
        {
            String radiusUserName = "";
            JSONObject radiusServerProps = RADIUSConfigHandler.getServerProps(policyId, MFAConfigurationHandler.RADIUS_VERIFICATION_ID);
            radiusUserName = RADIUSConfigHandler.getRadiusUserName(radiusUserName, radiusServerProps, domainName, loginName, responseObject);
            // MFA_PROPS must already be in the session; the name stored here is what validate
            // later sends to the server.
            JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
            mfaProps.put("radiusUserName", radiusUserName);
            responseObject.put("RADIUS_USER_NAME", radiusUserName);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "RADIUSAuthenticator :: load :: Exception - ", e);
        }
    }

    /**
     * Performs one RADIUS exchange and writes the outcome to responseObject as STATUS and MESSAGE,
     * plus IS_CHALLENGE and RADIUS_REPLY_MESSAGE when the server answers with a challenge. The
     * session is read from the request's SESSION entry. Exceptions raised inside the try are not
     * rethrown: each becomes STATUS "error" with the exception message as MESSAGE.
     */
    public void validate(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        String state = null;
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        JSONObject serverProps = RADIUSConfigHandler.getServerProps(policyId, MFAConfigurationHandler.RADIUS_VERIFICATION_ID);
        String status, message, userName, radiusPassword;

		try
		{
            userName = mfaProps.optString("radiusUserName");
            // The submitted password arrives client-encrypted and is decrypted here; it is
            // requested with a null default when the field is absent.
            radiusPassword = ClientEncryptionHandler.getPlainText(requestObject.optString("radiusPassword", null));
            state = mfaProps.optString("radiusState", null);

            // With a challenge pending, the answer in radiusChallenge replaces the password, and
            // the stored state is sent along with it.
            if(state != null)
            {
                radiusPassword =  requestObject.optString("radiusChallenge");
            }
            else if(!(Boolean)serverProps.get("IS_PASSWORD_VERIFICATION_REQUIRED") && radiusPassword == null)
            {
                // When the policy does not require a password and none was sent, a fixed
                // placeholder is used so that the empty-input check below passes and the request
                // is still sent.
                radiusPassword = "dummy_pwd";
            }

            // Blank input such as "  " is rejected without contacting the server. This message key
            // passes through the catch block unchanged and later stops radiusState from being
            // removed.
            if(radiusPassword == null || "".equals(radiusPassword.trim()))
            {
                throw new Exception("adssp.common.error.empty_input_field");
            }

            JSONObject radiusResponse = RADIUSUtil.sendRequest(userName, radiusPassword, state, serverProps, false);
            status = radiusResponse.optString("STATUS", null);
            message = radiusResponse.optString("MESSAGE", null);

            logger.log(Level.FINE,"validate radiusResponse : "+radiusResponse.toString());

            if("radius_challenge".equalsIgnoreCase(status))
            {
                // For native app requests where MobileUtil reports the feature unsupported, a
                // challenge becomes an error carrying the localized access_challenged text instead
                // of being passed on.
                if(requestObject.optBoolean("IS_NATIVE_APP",false) && !MobileUtil.isThisFeatureSupported(requestObject,155L,153L))
                {
                    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
                    throw new Exception(rb.getString("adssp.login.radius.error.access_challenged"));
                }


                responseObject.put("IS_CHALLENGE", true);
                responseObject.put("RADIUS_REPLY_MESSAGE", radiusResponse.getString("RADIUS_REPLY_MESSAGE"));
                // The prompt is kept in MFA_PROPS so that doAuthenticate can show it again on
                // later requests while radiusState is set.
                mfaProps.put("radiusChallengePrompt", radiusResponse.getString("RADIUS_REPLY_MESSAGE"));
                if(radiusResponse.has("RADIUS_STATE")) // if challenge reply sends radius state message
                {
                    mfaProps.put("radiusState", radiusResponse.getString("RADIUS_STATE"));
                }
            }
        }
        catch (Exception e)
        {
            status = "error";
            message = e.getMessage();
            // A plain access reject is refined. With a pending challenge it becomes
            // access_challenge_rejected. Otherwise it becomes invalid_pwd when password
            // verification is required (true when the flag is missing) or auth_failed when it is
            // not. doAuthenticate keys its blocking on these three messages.
            if("adssp.login.radius.error.access_reject".equals(message))
            {
                if(mfaProps.has("radiusState"))
                {
                    message = "adssp.login.radius.error.access_challenge_rejected";
                }
                else
                {
                    message = serverProps.optBoolean("IS_PASSWORD_VERIFICATION_REQUIRED", true)?"adssp.login.radius.error.invalid_pwd":"adssp.login.radius.error.auth_failed";
                }
            }
            e.printStackTrace();
        }
        // Example: state set and the server rejects the answer, so the status is error and the
        // state is removed; state set and the answer is blank, so the state is kept; state set and
        // the server challenges again, so the state is kept and replaced when a new one is sent.
        if(!"radius_challenge".equalsIgnoreCase(status) && state != null && !"adssp.common.error.empty_input_field".equals(message)) // don't save/delete radiusState if form validation happened
        {
            mfaProps.remove("radiusState");
        }

        responseObject.put("STATUS", status);
        responseObject.put("MESSAGE", message);
    }

    @Override
    public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
    {
        // Returns "TRUE" for every user, whatever the arguments.
        return "TRUE";
    }

    @Override
    public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeID, JSONObject disEnrollData) throws Exception
    {

    }

    @Override
    public void doEnrollmentAction(JSONObject requestObject,JSONObject responseObject) throws Exception
    {

    }

    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        Long captchaBitValueForRAD = MFAUtil.getDefaultCaptchaBitValues().getLong("RADIUS_AUTHENTICATOR");
        if(mfaProps.has("radiusUserName") && ((requestObject.has("isAuthComponent") && (!mfaProps.has("radiusState") ||( mfaProps.has("radiusState") && requestObject.has("radiusChallenge"))))|| (requestObject.optBoolean("IS_NATIVE_APP",false) && !MobileUtil.isThisFeatureSupported(requestObject,155L,153L) && requestObject.has("radiusPassword"))))
        {
            // The captcha is skipped when this authenticator's bit is set in HIDE_CAPTCHA. For
            // example, with a bit value of 4 and HIDE_CAPTCHA of 6, 6 & 4 = 4 is non-zero, so no
            // captcha is checked.
            if( (mfaProps.optLong("HIDE_CAPTCHA")  & captchaBitValueForRAD )!=0 ||  SelfServiceUtil.validateCaptcha(requestObject, responseObject))
            {
                JSONObject result = new JSONObject();

                // The policy comes from the enrollment token, not from the request.
                validate(enrollmentToken.getPolicyId(), requestObject, result);

                if (result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"))
                {
                    responseObject.put("sSTATUS", result.optString("MESSAGE", null));

                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.RADIUS_VERIFICATION_ID, "adssp.login.tfa.radius_heading", 1, "adssp.common.text.success");

                    // enrollBlocking receives true here because the attempt succeeded.
                    MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), true,requestObject);

                    // Success is signalled by this exception, so none of the response keys below
                    // are set on this path.
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                }
                else
                {
					// A blank submission only reports its message; no audit entry or
					// enrollBlocking call is made for it.
					if ("error".equals(result.optString("STATUS", null)) && ("adssp.common.error.empty_input_field".equals(result.optString("MESSAGE"))))
					{
						responseObject.put("eSTATUS", result.has("RADIUS_REPLY_MESSAGE") ? result.getString("RADIUS_REPLY_MESSAGE") : result.optString("MESSAGE", null));
					}
					else if ("error".equals(result.optString("STATUS", null)) && ADSSPPersUtil.getSymParamInBool("RADIUS_AUTHN_AVOID_SESSION_DESTROY_ON_REJECT"))
					{
						// With the RADIUS_AUTHN_AVOID_SESSION_DESTROY_ON_REJECT parameter on,
						// every error, not only the three reject keys, is audited and passed to
						// enrollBlocking. The method then reaches the throw below.
						responseObject.put("eSTATUS", result.has("RADIUS_REPLY_MESSAGE") ? result.getString("RADIUS_REPLY_MESSAGE") : result.optString("MESSAGE", null));

						// Module blocking counts as enabled when the session attribute is absent.
						// It selects audit code 2 or 6 and decides whether enrollBlocking runs.
						Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;

						MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.RADIUS_VERIFICATION_ID, "adssp.login.tfa.radius_heading", isModuleEnabled ? 2 : 6, result.optString("MESSAGE", "adssp.common.text.failure"));

						if(isModuleEnabled)
						{
							JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS",null).equalsIgnoreCase("SUCCESS"), requestObject);

							// Once the account is reported blocked, the RADIUS keys are cleared.
							// The next request then fails the submission condition and goes back
							// through load.
							if(prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked"))
							{
								mfaProps.remove("radiusUserName");
								mfaProps.remove("radiusState");
								mfaProps.remove("radiusChallengePrompt");
							}
						}
					} 
					else
					{
						// Without that parameter, only the three reject keys produced by
						// validate's catch block are audited and passed to enrollBlocking; other
						// errors skip blocking.
						if ("adssp.login.radius.error.access_challenge_rejected".equals(result.optString("MESSAGE")) || "adssp.login.radius.error.invalid_pwd".equals(result.optString("MESSAGE")) || "adssp.login.radius.error.auth_failed".equals(result.optString("MESSAGE")))
						{
							Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;

							MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.RADIUS_VERIFICATION_ID, "adssp.login.tfa.radius_heading", isModuleEnabled ? 2 : 6, result.optString("MESSAGE", "adssp.common.text.failure"));

							if(isModuleEnabled)
							{
								JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS",null).equalsIgnoreCase("SUCCESS"), requestObject);

								if(prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked"))
								{
									mfaProps.remove("radiusUserName");
									mfaProps.remove("radiusState");
									mfaProps.remove("radiusChallengePrompt");
								}
							}
						} 
						else if(result.optBoolean("IS_CHALLENGE", false))
                        {
                            // A new challenge returns the prompt to the client without throwing,
                            // so the request completes normally.
                            responseObject.put("IS_CHALLENGE", true);
                            responseObject.put("CHALLENGE_PROMPT_TEXT", result.getString("RADIUS_REPLY_MESSAGE"));
                        }
					}

                    // Every non-challenge outcome ends in a throw. eSTATUS first holds the message
                    // key and is overwritten by the server's reply text when that is present.
                    if(!result.optBoolean("IS_CHALLENGE", false))
                    {
                        responseObject.put("eSTATUS", result.optString("MESSAGE", null));

                        if ("error".equals(result.optString("STATUS", null)) && ("adssp.login.radius.error.authentication_failed_no_respone".equals(result.optString("MESSAGE"))))
                        {
							// Audit code 3 is recorded only for the no-response message.
							MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.RADIUS_VERIFICATION_ID, "adssp.login.tfa.radius_heading", 3, result.optString("MESSAGE", "adssp.common.text.failure"));
                        }

                        if(result.has("RADIUS_REPLY_MESSAGE"))
                        {
                            responseObject.put("eSTATUS", result.getString("RADIUS_REPLY_MESSAGE"));
                        }
                        // When MFA_PROPS allows choosing another verification and the failure is
                        // not one of the three credential rejects, CHOOSE_VERIFY is thrown instead
                        // of the message key.
                        if(mfaProps.optBoolean("CHOOSE_VERIFICATION") && !("adssp.login.radius.error.access_challenge_rejected".equals(result.optString("MESSAGE")) || "adssp.login.radius.error.invalid_pwd".equals(result.optString("MESSAGE")) || "adssp.login.radius.error.auth_failed".equals(result.optString("MESSAGE"))))
                        {
                            throw new ADSSPException("CHOOSE_VERIFY");
                        }
                        throw new ADSSPException(result.optString("MESSAGE"));
                    }
                }
            }
        }
        else
        {
            // Prepares the form. LOAD and ICON_CLASS come from the authenticator details entry
            // keyed by the RADIUS verification id as a string.
            load(session, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), responseObject);
            responseObject.put("LOAD",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RADIUS_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT",null));
            responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RADIUS_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS",null));
        }
        // While a challenge is pending, every response that reaches this point carries the stored
        // prompt, so a reloaded page still asks for the challenge answer.
        if(mfaProps.has("radiusState"))
        {
            responseObject.put("IS_CHALLENGE", true);
            responseObject.put("CHALLENGE_PROMPT_TEXT", mfaProps.optString("radiusChallengePrompt"));
        }
        responseObject.put("IS_PASSWORD_VERIFICATION_REQUIRED",RADIUSConfigHandler.getServerProps(enrollmentToken.getPolicyId(), MFAConfigurationHandler.RADIUS_VERIFICATION_ID).optBoolean("IS_PASSWORD_VERIFICATION_REQUIRED", true));
        responseObject.put("UI_TEXT_PROPS",getUITextProps(requestObject.optBoolean("IS_MOBILE",false)));
        responseObject.put("RADIUS_USER_NAME",mfaProps.optString("radiusUserName",""));
        // CAPTCHA is true exactly when the bit test above would require the captcha check.
        responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA")  & captchaBitValueForRAD )==0);
    }

    @Override
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        JSONObject uiTextProps = new JSONObject();
        uiTextProps.put("HEADING_SERVER_NAME","adssp.login.tfa.radius_server_name_heading");
        uiTextProps.put("HEADING_SERVER_PORT","adssp.login.tfa.radius_server_port_heading");
        uiTextProps.put("HEADING_SERVER_PROTOCOL","adssp.login.tfa.radius_server_protocal_heading");
        uiTextProps.put("HEADING_SERVER_SECRET","adssp.login.tfa.radius_server_secret_heading");
        uiTextProps.put("HEADING_USERNAME","adssp.login.tfa.radius_user_name_heading");
        uiTextProps.put("HEADING_TIMEOUT","adssp.login.tfa.radius_time_out_heading");
        uiTextProps.put("UI_ID_PREFIX","RAD");
		uiTextProps.put("BUTTON_SAVE","adssp.common.button.save");

        uiTextProps.put("ERROR_INVALID_PORT","adssp_login_tfa_alert_invalid_radius_port");
        uiTextProps.put("ERROR_INVALID_SERVER","adssp_login_tfa_alert_invalid_radius_server");
        uiTextProps.put("ERROR_INVALID_PATTERN","adssp_login_tfa_alert_no_username_in_radius_pattern");
        uiTextProps.put("ERROR_INVALID_PATTERN_TWICE","adssp_login_tfa_alert_username_twice_in_radius_pattern");
        uiTextProps.put("AUTH_CONFIG_NAME","adssp_config_mfa_create_configuration_radius_text");
        responseObject.put("UI_TEXT_PROPS",uiTextProps);
        responseObject.put("RADIUS_PROPS", RADIUSConfigHandler.getConfiguration(authId, policyId));
    }

    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        try
        {
            String radiusUserName = "";
            HttpSession session = (HttpSession) requestObject.opt("SESSION");
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.RADIUS_VERIFICATION_ID)));
            JSONObject radiusServerPorps = RADIUSConfigHandler.getServerProps(enrollmentToken.getPolicyId(), MFAConfigurationHandler.RADIUS_VERIFICATION_ID);
            radiusUserName = RADIUSConfigHandler.getRadiusUserName(radiusUserName, radiusServerPorps, enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), responseObject);
            responseObject.put("RADIUS_USER_NAME", radiusUserName);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "RADIUSAuthenticator :: loadListViewData :: Exception - ", e);
        }

    }


    @Override
    public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        boolean isRadiusValuesChanged = requestObject.optBoolean("isRadiusValuesChanged");
        try
        {
            if(!isRadiusValuesChanged)
            {
                return true;
            }
            Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
            // The client-encrypted SERVER_SECRET is replaced in the request by its decrypted form
            // before the request goes to setServerProps.
            requestObject.put("SERVER_SECRET", ClientEncryptionHandler.getPlainText(requestObject.optString("SERVER_SECRET", null)));
            // A CONFIG_ID of 0 is treated like a missing one, so both pass null; for example,
            // CONFIG_ID 0 becomes null.
            if(configId != null && configId == 0L)
            {
                configId = null;
            }
            return RADIUSConfigHandler.setServerProps(MFAConfigurationHandler.RADIUS_VERIFICATION_ID, policyId, configId,requestObject, new HashMap<>());
        }
        finally
        {
            MFAConfigurationHandler.assignUnMappedPolicies();
        }
    }

    @Override
    public void removeConfiguration(Long configId, Long authId) throws Exception
    {
        DBUtil.delete("SSPRadiusConfiguration", "CONFIG_ID", configId,0);
        MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
    }

    /**
     * Mobile requests get the short heading key and other requests get the description key. Both
     * password prompt keys are always included next to the IS_PASSWORD_VERIFICATION_REQUIRED flag
     * that doAuthenticate sends.
     */
    private static JSONObject getUITextProps(Boolean isMobile) {
        JSONObject uiTextProps = new JSONObject();
        uiTextProps.put("PASSWORD_FIELD_ENABLED", "adssp.mfa.domain_user.radius.enter_radius_pwd_title");
        uiTextProps.put("PASSWORD_FIELD_DISABLED", "adssp.login.radius_auth.verification.click_continue");
        uiTextProps.put("AUTH_HEADING", isMobile ? "adssp.login.tfa.radius_heading" : "adssp.reset_unlock.accounts.radius.auth_desc");
        return uiTextProps;
    }
}
