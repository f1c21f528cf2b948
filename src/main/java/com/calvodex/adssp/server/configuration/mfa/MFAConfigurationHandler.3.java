package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a policy's MFA settings from one request. Each section of AUTH_SETTINGS is checked and
 * then saved on its own. The exception message is a resource-bundle key, or for the licence errors
 * an already formatted text.
 */
public class MFAConfigurationHandler
{
	private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());

	public static final Long MAIL_VERIFICATION_ID = 2L;
	public static final Long DUO_VERIFICATION_ID = 4L;
	public static final Long SAML_IDP_VERIFICATION_ID = 11L;
	public static final Long[] WIN_TFA_UNSUPPORTED_MFA_METHODS = {FIDO_AUTH_VERIFICATION_ID};

	/**
	 * Sections run in a fixed order and each one saves before the next is checked. A later
	 * exception therefore leaves the earlier sections' changes saved. For example, enrollment
	 * details are written even if the RP factor check then fails.
	 */
	public static void setMFASettings(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		boolean isMFAModLicensed;
		// optLong yields 0 when POLICY_ID is absent, so every call below then uses policy 0.
		final Long policyId = requestObject.optLong("POLICY_ID");

		final ADSSPResourceBundle rb=ResourceBundleMgr.getInstance().getBundle((Locale)requestObject.opt("LOCALE"));
		LicenseManager licenseMgr=LicenseManager.getInstance();
		isMFAModLicensed = licenseMgr.isModuleLicensed("ENDPOINT_MFA");

		JSONObject authSettings = new JSONObject(requestObject.optString("AUTH_SETTINGS", null));
	
		Hashtable<String, List<Long>> configuredAuths = MFAConfigurationHandler.getConfiguredAuthDetails(policyId);
		// Every section's selected authenticators must come from this list, or the save is
		// rejected with select_only_configured.
		List enabledAuths = configuredAuths.get("ENABLED_AUTHS");
		
		if(authSettings.has("ENROLLMENT_AUTH_DETAILS"))
		{
			logger.log(Level.INFO,"setMFASettings : Updating MFA Enrollment details");

			JSONArray enrollmentDetails = authSettings.getJSONArray("ENROLLMENT_AUTH_DETAILS");
			checkAuthenticatorAllowed(policyId,enrollmentDetails,enabledAuths);
			setMandatory(policyId, enrollmentDetails, "SSPEnrollmentSettings",false);
			// Both flags must be sent together, or neither is updated. Hiding the enrollment tab
			// switches the ENROLLMENT privilege off. Both values are stored as "1"/"0" strings.
			if(authSettings.has("HIDE_ENROLLMENT_TAB") && authSettings.has("FORCE_ENROLLMENT"))
			{
				String hideEnrollmentTab = authSettings.optBoolean("HIDE_ENROLLMENT_TAB")?"1":"0";
				String forceEnrollment = authSettings.optBoolean("FORCE_ENROLLMENT")?"1":"0";
				PrivilegeAuthorizer.Handler.setPrivilegeAccess(PrivilegeAuthorizer.PERMISSION.ENROLLMENT,policyId,!authSettings.optBoolean("HIDE_ENROLLMENT_TAB"));
				MFAAdvancedConfigHandler.setModuleValues(policyId, new JSONObject().put("PERMIT_QA_CONFIG",hideEnrollmentTab).put("FORCE_ENROLLMENT",forceEnrollment),"ENROLLMENT");
			}
		}
		// Only the first of these three keys found is used. If a request carries more than one,
		// the rest are ignored. Unlike ENROLLMENT_AUTH_DETAILS above, setMandatory is called with
		// true here.
		JSONArray array = authSettings.has("SELFSERVICE_ENROLLMENT_AUTH_DETAILS") ? authSettings.getJSONArray("SELFSERVICE_ENROLLMENT_AUTH_DETAILS") : authSettings.has("ENDPOINT_ENROLLMENT_AUTH_DETAILS") ? authSettings.getJSONArray("ENDPOINT_ENROLLMENT_AUTH_DETAILS") :authSettings.has("APPLICATION_ENROLLMENT_AUTH_DETAILS") ? authSettings.getJSONArray("APPLICATION_ENROLLMENT_AUTH_DETAILS") : null;
		if(array !=null)
		{
			checkAuthenticatorAllowed(policyId,array,enabledAuths);
			setMandatory(policyId, array, "SSPEnrollmentSettings",true);
		}
		isMFAConfigurationSecure(authSettings);
		// Read once, so every section below is checked against the same HTTPS state.
		Boolean isSSLEnabledinAccessUrl = AccessURLHandler.isHttpsEnabled();
		Boolean isSSLEnabled = ADSSPPersUtil.checkSSLEnabled();

		// The RP details are ignored without error when reset password is not enabled for the
		// policy. The UA block below works the same way.
		if(authSettings.has("RP_MFA_AUTH_DETAILS") && PolicyHandler.isRPEnabled(policyId))
		{
			logger.log(Level.INFO,"setMFASettings : Updating RP/UA MFA details");
			// The factor count must lie between the mandatory count and the enabled count. For
			// example, 3 enabled and 1 mandatory allow 1 to 3; 0 enabled and the default of 1 is
			// rejected.
			final int mfaNoOfFactors = authSettings.optInt("RP_MFA_NO_OF_FACTORS", 1);
			JSONObject mfaAuthDetail = authSettings.getJSONObject("RP_MFA_AUTH_DETAILS");
			if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
			{
				throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(mfaAuthDetail,SAML_IDP_VERIFICATION_ID))
			{
				throw new Exception("adssp.configuration.mfa_settings.must_sslenabled");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(mfaAuthDetail,DUO_VERIFICATION_ID)){
				// Duo is blocked without HTTPS only when its web SDK version is 4. An unset
				// version counts as 2 and passes.
				if(DUOAuthenticator.getServerProps(policyId).optInt("WEB_SDK_VERSION",2)==4)
				{
					throw new Exception("adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings");
				}
			}
			JSONObject mfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
			if(mfaNoOfFactors > mfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
			}
			if(mfaNoOfFactors < mfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
			}
			MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("RP_MFA_NO_OF_FACTORS", mfaNoOfFactors));
			setIdentityDetails(policyId, mfaAuthDetail, "RESET_PASSWORD", "PRODUCT");
		}
		if(authSettings.has("UA_MFA_AUTH_DETAILS") && PolicyHandler.isUAEnabled(policyId))
		{
			logger.log(Level.INFO,"setMFASettings : Updating RP/UA MFA details");
			final int mfaNoOfFactors = authSettings.optInt("UA_MFA_NO_OF_FACTORS", 1);
			JSONObject mfaAuthDetail = authSettings.getJSONObject("UA_MFA_AUTH_DETAILS");
			if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
			{
				throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(mfaAuthDetail,SAML_IDP_VERIFICATION_ID))
			{
				throw new Exception("adssp.configuration.mfa_settings.must_sslenabled");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(mfaAuthDetail,DUO_VERIFICATION_ID)){
				if(DUOAuthenticator.getServerProps(policyId).optInt("WEB_SDK_VERSION",2)==4)
				{
					throw new Exception("adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings");
				}
			}
			JSONObject mfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
			if(mfaNoOfFactors > mfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
			}
			if(mfaNoOfFactors < mfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
			}
			MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("UA_MFA_NO_OF_FACTORS", mfaNoOfFactors));
			setIdentityDetails(policyId, mfaAuthDetail, "UNLOCK_ACCOUNT", "PRODUCT");
		}
		if(authSettings.has("TFA_DETAILS"))
		{
			logger.log(Level.INFO,"setMFASettings : Updating ADSSP login MFA details");
			JSONObject tfaAuthDetail = authSettings.optJSONObject("TFA_DETAILS");
			if(!isOnlyConfiguredAuths(tfaAuthDetail,enabledAuths))
			{
				throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
			}
			final int tfaNoOfFactors = authSettings.optInt("PRODUCT_MFA_NO_OF_FACTORS", 1);
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(tfaAuthDetail,SAML_IDP_VERIFICATION_ID))
			{
				throw new Exception("adssp.configuration.mfa_settings.must_sslenabled");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(tfaAuthDetail,DUO_VERIFICATION_ID)){
				if(DUOAuthenticator.getServerProps(policyId).optInt("WEB_SDK_VERSION",2)==4)
				{
					throw new Exception("adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings");
				}
			}
			JSONObject tfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(tfaAuthDetail);
			// For login TFA the factor checks apply only while IS_LOGON_TFA_ENABLED is true. This
			// lets an admin turn it off without a valid factor setup.
			if(tfaNoOfFactors > tfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_LOGON_TFA_ENABLED"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
			}
			if(tfaNoOfFactors < tfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_LOGON_TFA_ENABLED"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
			}
			// Turning login TFA off, or sending no factors, saves an empty detail set. That clears
			// every login identity for the policy and resets EXCLUDE_TFA_FOR_SAML to "0".
			if((!authSettings.optBoolean("IS_LOGON_TFA_ENABLED")) || (tfaAuthDetail == null || tfaAuthDetail.length() <= 0))
			{
				tfaAuthDetail = new JSONObject();
				MFAUtil.setRequestedPCValues(policyId, "SSPSECURITY", new JSONObject().put("EXCLUDE_TFA_FOR_SAML", "0"));
			}
			JSONObject sspSecurityTableSettings = new JSONObject().put("PRODUCT_MFA_NO_OF_FACTORS", tfaNoOfFactors);
			// With no factors left, passwordless login is forced off so it cannot stay on without
			// MFA.
			if(tfaAuthDetail.length() == 0)
			{
				sspSecurityTableSettings.put("PRODUCT_MFA_PWDLESS_LOGIN", false);
			}
			MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", sspSecurityTableSettings);
			setIdentityDetails(policyId, tfaAuthDetail, "LOGIN", "PRODUCT");
		}
		if(authSettings.has("SSO_APPS_MFA_DETAILS"))
		{
			logger.log(Level.INFO,"setMFASettings : Updating ADSSP SSO MFA details");
			JSONObject ssoMfaAuthDetail = authSettings.optJSONObject("SSO_APPS_MFA_DETAILS");
			// SSO MFA is saved only with the SSO MFA licence and an HTTPS access URL. Otherwise
			// only an empty detail set is accepted; anything else fails with the licence error
			// below.
			if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_MFA) && isSSLEnabledinAccessUrl)
			{
				if(!isOnlyConfiguredAuths(ssoMfaAuthDetail,enabledAuths))
				{
					throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
				}
				final int ssoNoOfFactors = authSettings.optInt("SSO_APPS_MFA_NO_OF_FACTORS", 1);
				if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(ssoMfaAuthDetail,SAML_IDP_VERIFICATION_ID))
				{
					throw new Exception("adssp.configuration.mfa_settings.must_sslenabled");
				}
				if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(ssoMfaAuthDetail,DUO_VERIFICATION_ID)){
					if(DUOAuthenticator.getServerProps(policyId).optInt("WEB_SDK_VERSION",2)==4)
					{
						throw new Exception("adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings");
					}
				}
				JSONObject ssoAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(ssoMfaAuthDetail);
				if(ssoNoOfFactors > ssoAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_SSO_APPS_MFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
				}
				if(ssoNoOfFactors < ssoAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_SSO_APPS_MFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
				}
				if((!authSettings.optBoolean("IS_SSO_APPS_MFA_ENABLED")) || (ssoMfaAuthDetail == null || ssoMfaAuthDetail.length() <= 0))
				{
					ssoMfaAuthDetail = new JSONObject();
				}
				JSONObject sspSecurityTableSettings = new JSONObject().put("SSO_APPS_MFA_NO_OF_FACTORS", ssoNoOfFactors);
				if(ssoMfaAuthDetail.length() == 0)
				{
					sspSecurityTableSettings.put("SSO_APPS_MFA_PWDLESS_LOGIN", false);
				}
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", sspSecurityTableSettings);
				setIdentityDetails(policyId, ssoMfaAuthDetail, "LOGIN", "SSO_APPLICATIONS");
			}
			else{
				if(!ssoMfaAuthDetail.isEmpty())
				{
					throw new Exception("adssp.common.text.license.not_free");
				}
			}
		}

		if(authSettings.has("WIN_TFA_DETAILS") || authSettings.has("VPN_MFA_DETAILS") || authSettings.has("OWA_TFA_DETAILS") || authSettings.has("SECURE_LINK_MAIL_SETTINGS"))
		{
			// Any endpoint key needs an HTTPS access URL and the ENDPOINT_MFA module. This check
			// runs before any endpoint setting is written.
			if(!isSSLEnabledinAccessUrl || !isMFAModLicensed)
			{
				throw new Exception("adssp.license.addon_buy.endpoint_mfa");
			}

			logger.log(Level.INFO,"setMFASettings : Updating Endpoint MFA details");
			if(authSettings.has("WIN_TFA_DETAILS") && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA))
			{
				JSONObject mfaAuthDetail = authSettings.optJSONObject("WIN_TFA_DETAILS");
				final List unsupportedAuth = Arrays.asList(WIN_TFA_UNSUPPORTED_MFA_METHODS);
				// Keys are authenticator ids as decimal strings. A non-numeric key makes
				// Long.parseLong throw. Unsupported methods are rejected before the
				// configured-auths check.
				for(Iterator iterator = mfaAuthDetail.keys(); iterator.hasNext();)
				{
					final String identityId = (String)iterator.next();
					if(unsupportedAuth.contains(Long.parseLong(identityId)))
						{throw new Exception("Not a Machine Login supported MFA factor");}
				}
				if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
				{
					throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
				}
				final int winTfaNoOfFactors = authSettings.optInt("SYSTEM_MFA_NO_OF_FACTORS", 1);
				JSONObject winTfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
				if(winTfaNoOfFactors > winTfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_WIN_TFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
				}
				if(winTfaNoOfFactors < winTfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_WIN_TFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
				}
				if((!authSettings.optBoolean("IS_WIN_TFA_ENABLED")) || (mfaAuthDetail == null || mfaAuthDetail.length() <= 0))
				{
					mfaAuthDetail = new JSONObject();
				}
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("SYSTEM_MFA_NO_OF_FACTORS", winTfaNoOfFactors));
				setIdentityDetails(policyId, mfaAuthDetail, "LOGON", "MACHINE");
				// The agent flag stays on when this policy still has machine-logon factors, or
				// when isMFAEnabledForAnyPolicy reports machine logon MFA.
				AgentSchedulerHandler.setCustomPropValue("WINDOWS_LOGON_TFA", mfaAuthDetail.length() > 0 || isMFAEnabledForAnyPolicy("LOGON", "MACHINE", null));
			}
			// The offline licence is checked from the flags alone, even when WIN_TFA_DETAILS or
			// OFFLINE_MFA_DETAILS is absent.
			if(!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA) && authSettings.optBoolean("IS_WIN_TFA_ENABLED") && authSettings.optBoolean("IS_OFFLINE_MFA_ENABLED"))
			{
				throw new Exception(MessageFormat.format(rb.getString("adssp.license.addon_buy.professional_endpoint_mfa_for_feature"), rb.getString("adssp.configuration.mfa.endpoint.offline_mfa.module_name")));
			}
			if(authSettings.has("OFFLINE_MFA_DETAILS") && authSettings.has("WIN_TFA_DETAILS"))
			{
				JSONObject mfaAuthDetail = authSettings.optJSONObject("WIN_TFA_DETAILS");
				JSONObject offlineMfaAuthDetail = authSettings.optJSONObject("OFFLINE_MFA_DETAILS");
				// Offline MFA is kept only if both it and Windows logon MFA are enabled with
				// non-empty details. The Windows details are re-read from the request, not taken
				// from the possibly emptied object above.
				if((!authSettings.optBoolean("IS_OFFLINE_MFA_ENABLED")) || (offlineMfaAuthDetail == null || offlineMfaAuthDetail.length() <= 0) || (!authSettings.optBoolean("IS_WIN_TFA_ENABLED")) || (mfaAuthDetail == null || mfaAuthDetail.length() <= 0))
				{
					offlineMfaAuthDetail = new JSONObject();
				}
				MFAUtil.setRequestedPCValues(policyId, "SSPOfflineMFASettings", new JSONObject().put("NO_OF_FACTORS", authSettings.optInt("OFFLINE_MFA_NO_OF_FACTORS", 1)));
				OfflineMFAHandler.setConfiguration(policyId, offlineMfaAuthDetail);
				AgentSchedulerHandler.setCustomPropValue("OFFLINE_MFA", offlineMfaAuthDetail.length() > 0 || isMFAEnabledForAnyPolicy("OFFLINE_LOGIN", "MACHINE", null));
			}
			// The VPN licence check is skipped when SECURE_LINK_MAIL_SETTINGS is present.
			if(!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA) && authSettings.optBoolean("IS_VPN_MFA_ENABLED")  && !authSettings.has("SECURE_LINK_MAIL_SETTINGS"))
			{
				throw new Exception(MessageFormat.format(rb.getString("adssp.license.addon_buy.professional_endpoint_mfa_for_feature"), rb.getString("adssp.configuration.mfa.endpoint.vpn_mfa.module_name")));
			}
			if(authSettings.has("VPN_MFA_DETAILS"))
			{
			  	JSONObject mfaAuthDetail = authSettings.optJSONObject("VPN_MFA_DETAILS");
				if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
				{
				    throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
				}
				final int vpnMfaNoOfFactors = authSettings.optInt("VPN_MFA_NO_OF_FACTORS", 1);
				JSONObject vpnMfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
				if(authSettings.optBoolean("IS_VPN_MFA_ENABLED")){
					// Mode 1, the default, needs the factor count to equal the enabled count
					// exactly. Every enabled factor must also pass RADIUS support. For example, 2
					// enabled factors need exactly 2.
					if(authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)==1)
					{
						if(vpnMfaNoOfFactors != vpnMfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_VPN_MFA_ENABLED"))
						{
							throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.factors_greater_than_enabled_auths");
						}
						for(Iterator iterator = mfaAuthDetail.keys(); iterator.hasNext();){
							Long authId = Long.parseLong((String) iterator.next());
							if(!RadiusMFAHandler.isRADIUSSupportedAuth(authId) && mfaAuthDetail.getJSONObject(String.valueOf(authId)).getBoolean("IS_ENABLED"))
							{
								throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.unsupported_modes");
							}	
						}
					}else if(authSettings.optInt("VPN_MFA_VERIFICATION_MODE")==2){
						if(mfaAuthDetail.getJSONObject(String.valueOf(MAIL_VERIFICATION_ID)).getBoolean("IS_ENABLED"))
						{
							throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.unsupported_modes");
						}
					}
				}
				// These two checks apply only in mode 2. The count may not exceed the enabled
				// factors, and a mail server must be configured.
				if(vpnMfaNoOfFactors > vpnMfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_VPN_MFA_ENABLED") && authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)==2)
				{
					throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.factors_greater_than_enabled_auths");
				}
				if(!MailHandler.isMailConfigured() && authSettings.optBoolean("IS_VPN_MFA_ENABLED") && authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)==2)
				{
					throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.mailsettings_not_configured");
				}
				if(vpnMfaNoOfFactors < vpnMfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_VPN_MFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
				}
				// Disabling VPN MFA, or sending no factors, clears the VPN login identities. The
				// factor count and mode are still saved.
				if((!authSettings.optBoolean("IS_VPN_MFA_ENABLED")) || (mfaAuthDetail == null || mfaAuthDetail.length() <= 0))
				{
					mfaAuthDetail = new JSONObject();
				}
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("VPN_MFA_NO_OF_FACTORS", vpnMfaNoOfFactors).put("VPN_MFA_VERIFICATION_MODE",  authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)));//No I18N
				setIdentityDetails(policyId, mfaAuthDetail, "LOGIN", "VPN");
			}

			// Secure-link mail content is saved only for enabled VPN MFA in mode 2. In other cases
			// the key is ignored here.
			if(authSettings.optBoolean("IS_VPN_MFA_ENABLED") && authSettings.has("SECURE_LINK_MAIL_SETTINGS") && authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)==2)//No I18N
			{
				JSONObject secureLinkNotProps = new JSONObject();
				JSONObject secureLinkMailSettings = authSettings.optJSONObject("SECURE_LINK_MAIL_SETTINGS");//No I18N
				// The %secureLink% macro must appear in the mail content, in any letter case.
				// Empty content is rejected.
				if(StringUtil.isEmpty(secureLinkMailSettings.optString("MAIL_CONTENT")) || !secureLinkMailSettings.optString("MAIL_CONTENT").toLowerCase().contains("%secureLink%".toLowerCase()))//No I18N
					{throw new Exception("adssp.configuration.mfa.endpoint.vpn_mfa.secure_link.mandatory_macro");}//No I18N
				secureLinkNotProps.put(Long.toString(36L), authSettings.optJSONObject("SECURE_LINK_MAIL_SETTINGS"));
				secureLinkNotProps.put("NOTIFICATION_IDS", new String[]{String.valueOf(36L)});//No I18N
				MFAUtil.setPolNotVals(policyId, secureLinkNotProps);
			}
			if(!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA) && authSettings.optBoolean("IS_OWA_TFA_ENABLED"))
			{
				throw new Exception(MessageFormat.format(rb.getString("adssp.license.addon_buy.professional_endpoint_mfa_for_feature"), rb.getString("adssp.configuration.mfa.endpoint.owa_mfa.module_name")));
			}
			if(authSettings.has("OWA_TFA_DETAILS"))
			{
			  	JSONObject mfaAuthDetail = authSettings.optJSONObject("OWA_TFA_DETAILS");
				if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
				{
				    throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
				}
				final int owaMfaNoOfFactors = authSettings.optInt("OWA_MFA_NO_OF_FACTORS", 1);
				JSONObject owaMfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
				if(owaMfaNoOfFactors > owaMfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_OWA_TFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
				}
				if(owaMfaNoOfFactors < owaMfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_OWA_TFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
				}
				if((!authSettings.optBoolean("IS_OWA_TFA_ENABLED")) || (mfaAuthDetail == null || mfaAuthDetail.length() <= 0))
				{
					mfaAuthDetail = new JSONObject();
				}
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("OWA_MFA_NO_OF_FACTORS", owaMfaNoOfFactors));
				setIdentityDetails(policyId, mfaAuthDetail, "LOGIN", "OWA");
			}
		}
		// Requests that save secure-link mail settings leave smart-card client auth untouched.
		if(!authSettings.has("SECURE_LINK_MAIL_SETTINGS"))//No I18n
		{
			handleSmartCardClientAuth(policyId, isSSLEnabled, responseObject);
		}
		HttpSession session = request.getSession();
		// The session's enrollment token is rebuilt so it reflects the new settings. It is dropped
		// when enrollment is no longer enabled for its policy and login.
		if(session.getAttribute("ENROLLMENT_TOKEN") != null)
		{
			EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
			if(EnrollmentHandler.isEnrollmentEnabled(enrollmentToken.getPolicyId(), enrollmentToken.getLoginId()))
			{
				enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject);
				session.setAttribute("ENROLLMENT_TOKEN",enrollmentToken);
			}
			else
			{
				session.removeAttribute("ENROLLMENT_TOKEN");
			}
		}
		else if(session.getAttribute("POLICY_ID") != null)
		{
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Long technicianPolicyId = (Long) session.getAttribute("POLICY_ID");
			if(EnrollmentHandler.isEnrollmentEnabled(technicianPolicyId, loginId))
			{
				EnrollmentToken prodEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, technicianPolicyId, requestObject);
				session.setAttribute("ENROLLMENT_TOKEN", prodEnrollmentToken);
			}
		}
		// Runs only after every section has been saved. It is not reached if any check above
		// throws.
		setDataForDeprecatedMFATable(policyId);
	}


}
