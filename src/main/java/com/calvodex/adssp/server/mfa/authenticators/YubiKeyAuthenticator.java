/*
 * Provides a YubiKey one-time-password second factor. It stores one device public ID per login,
 * keeps Yubico client credentials per policy, and checks each submitted OTP through a YubicoClient
 * built from the policy's stored, encrypted credentials. During enrollment the public ID of a
 * verified OTP is saved as the user's device. During authentication it is compared with the saved
 * ID. The interface methods need the session attributes ENROLLMENT_TOKEN (and MFA_PROPS for
 * authentication) to be set first, and several of them report success by throwing ADSSPException
 * with a marker message rather than returning.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.yubico.client.v2.ResponseStatus;
import com.yubico.client.v2.VerificationResponse;
import com.yubico.client.v2.YubicoClient;
import com.yubico.client.v2.exceptions.YubicoValidationFailure;
import com.yubico.client.v2.exceptions.YubicoVerificationException;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Rows in SSP_YUBIKEY_AUTH_TABLE are keyed by LOGIN_ID, so each login holds at most the one device
 * that setYubikeyDeviceId writes.
 */
public class YubiKeyAuthenticator implements MultiFactAuthenticatorInterface {
	
	public static final String SSP_YUBIKEY_AUTH_TABLE = "SSPYubikeyAuthenticator";
	public static final String SSP_YUBIKEY_CONFIG_TABLE = "SSPYubikeyConfiguration";
	public static final String YUBIKEY_CLIENT_ID = "YUBIKEY_CLIENT_ID";
	public static final String YUBIKEY_SECRET_KEY = "YUBIKEY_SECRET_KEY";
	public static final String YUBIKEY_DEVICE_ID = "YUBIKEY_DEVICE_ID";
	public static final String ENROLLED_TIME = "ENROLLED_TIME";
	public static final String MODIFIED_TIME = "MODIFIED_TIME";
	public static final String YK_AUTH_CODE="YK_AUTH_CODE";
	/**
	 * Value of the ALLOW_YUBIKEY_MULTIUSER_ENROLLMENT parameter that limits the device-conflict
	 * check to logins of the same domain.
	 */
	public static final int ALLOW_MULTIUSER_ENROLLMENT_DOMAIN_BASED=1;
	private static Logger logger = Logger.getLogger(YubiKeyAuthenticator.class.getName());
	
	/**
	 * Reads the public ID stored for the login. doAuthenticate compares it with the ID taken from
	 * a freshly verified OTP.
	 */
	public static String getYubikeyDeviceId(Long loginId) {
		Criteria crit = new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		return (String) DBUtil.getColumnValue(SSP_YUBIKEY_AUTH_TABLE, YUBIKEY_DEVICE_ID, crit);
	}
	
	/**
	 * Counts rows that hold the same device under a different LOGIN_ID, and allows enrollment only
	 * when that count is zero. Re-enrolling the same device for the same login is therefore
	 * allowed, because the login's own row is excluded. A null count or any exception gives false,
	 * which blocks enrollment.
	 */
	private static boolean isEnrollmentAllowed(Long loginId, String deviceId) {
		try {
			Integer count = null; 
			Criteria criteria = new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, YUBIKEY_DEVICE_ID), deviceId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID"), loginId, QueryConstants.NOT_EQUAL));
			
			String multiUserEnrollmentFlag = ADSSPPersUtil.getSyMParameter("ALLOW_YUBIKEY_MULTIUSER_ENROLLMENT");
			// A missing parameter means 0, so the check covers all domains. A non-numeric value
			// throws here, is caught below, and so refuses enrollment.
			int multiUserEnrollmentFlagValue = (multiUserEnrollmentFlag != null) ? Integer.parseInt(multiUserEnrollmentFlag) : 0;
			if (multiUserEnrollmentFlagValue == ALLOW_MULTIUSER_ENROLLMENT_DOMAIN_BASED) {
				// In domain-based mode a key held by a user in domain A does not block a user in
				// domain B. Logins for which isADSSPUser is true all share one fixed domain name,
				// so a key can be enrolled by only one of them.
				String domainName = (ADSSPRoleHandler.isADSSPUser(loginId)) 
									? "ADSelfService Plus Authentication"					//No I18N  to accept single yk user enrollment for ADSSP ALL USERS
									: DomainHandler.getDomainName(loginId);
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));  //trying to find if another user of same domain have enrolled with same key.
				// The join is needed because DOMAINNAME comes from AaaLogin, not from the YubiKey
				// table.
				SelectQuery selectQuery =  com.calvodex.ads.fw.db.util.DBUtil.getJoinQuery("AaaLogin", SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID", "LOGIN_ID" ,Join.INNER_JOIN, criteria);
				count = DBUtil.getCount(selectQuery);
				logger.log(Level.INFO,"isEnrollmentAllowed ::: Allowed yubikey multiple user enrollment for LoginId - "+loginId+" :: domain - "+StringUtil.maskValue(domainName));				//No I18N
			} else {
				// Default mode: any other login holding the device blocks enrollment, whatever its
				// domain.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(SSP_YUBIKEY_AUTH_TABLE));
				selectQuery.setCriteria(criteria);
				count = DBUtil.getCount(selectQuery);
			}
			
			return (count != null) ? (count == 0) : false;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "isEnrollmentAllowed ::: Exception - "+e.getMessage(),e);				//No I18N
		}
		return false;
	}
	
	/**
	 * Inserts or updates the login's device row, but only after isEnrollmentAllowed passes.
	 * ENROLLED_TIME is set only on insert, while an update sets MODIFIED_TIME and keeps the
	 * original enrollment time. Returns true only after the row is persisted. A refused device or
	 * any exception returns false.
	 */
	public static boolean setYubikeyDeviceId(Long loginId, String deviceId) {
		try {
			if (isEnrollmentAllowed(loginId, deviceId)) {
				Criteria criteria = new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
				DataObject dataObject = DBUtil.getPersistence().get(SSP_YUBIKEY_AUTH_TABLE,criteria);
				if (dataObject.isEmpty()) {
					Row row = new Row(SSP_YUBIKEY_AUTH_TABLE);
					row.set("LOGIN_ID", loginId);
					row.set(YUBIKEY_DEVICE_ID, deviceId);
					row.set(ENROLLED_TIME, System.currentTimeMillis());
					dataObject.addRow(row);
				} else {
					Row row = dataObject.getRow(SSP_YUBIKEY_AUTH_TABLE,criteria);
					row.set(YUBIKEY_DEVICE_ID, deviceId);
					row.set(MODIFIED_TIME, System.currentTimeMillis());
					dataObject.updateRow(row);
				}
				// One persistence update writes either the added row or the updated row.
				DBUtil.getPersistence().update(dataObject);
				return true;
			} else {
				logger.log(Level.INFO,"setYubikeyDeviceId ::: Enrollment is not allowed for the loginId - "+loginId);				//No I18N
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "setYubikeyDeviceId ::: Exception - "+ex.getMessage(),ex);				//No I18N
		}
		return false;
	}
	
	/**
	 * Tests the client ID and secret by verifying a fixed OTP. The configuration is accepted only
	 * when the service answers REPLAYED_OTP, which needs a request signed with these credentials.
	 * Any other status, a non-numeric client ID or an exception yields false.
	 */
	public static boolean isValidYubikeyConfiguration(String clientId, String secretKey) {
		String dummyReplayedOTP = "ccccccklnijrcltrcgijljehfcitekklervcinbhgnni";			//No I18N
		try {
			YubicoClient client = YubicoClient.getClient(Integer.parseInt(clientId), secretKey);
			VerificationResponse yubiKeyResponse = client.verify(dummyReplayedOTP);
			ResponseStatus status = yubiKeyResponse.getStatus();
			if(status != ResponseStatus.REPLAYED_OTP) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "setYubikeyDeviceId ::: isValidYubikeyConfiguration - "+e.getMessage(),e);				//No I18N
		}
		return false;
	}
	
	/**
	 * Checks the credentials before storing them, then replaces the secret in requestObject with
	 * its CryptoUtil-encrypted form, so the caller's object is changed. Failure throws an
	 * Exception whose message is a resource-bundle key, and setConfiguration looks that key up for
	 * display.
	 */
	public static boolean saveYubikeyConfiguration(Long policyId, Long configId, JSONObject requestObject) throws Exception {
		if (isValidYubikeyConfiguration(requestObject.optString(YUBIKEY_CLIENT_ID, null), requestObject.optString(YUBIKEY_SECRET_KEY, null))) {
			requestObject.put(YUBIKEY_SECRET_KEY, CryptoUtil.encrypt(requestObject.optString(YUBIKEY_SECRET_KEY, null)));
			return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,policyId,configId, SSP_YUBIKEY_CONFIG_TABLE, requestObject);
		} else {
			throw new Exception("adssp.mfa.yubico.signature.bad_signature");	//No I18N
		}
	}
	
	/**
	 * Returns an empty JSONObject rather than null when loading fails. getYubicoClient then fails
	 * to parse the client ID and returns null.
	 */
	public static JSONObject getYubikeyConfiguration(Long policyId) {
		JSONObject yubikeyProps = new JSONObject();
		try {
			yubikeyProps = MFAConfigurationHandler.getServerProps(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, policyId, SSP_YUBIKEY_CONFIG_TABLE);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "setYubikeyDeviceId ::: getYubikeyConfiguration - "+e.getMessage(),e);				//No I18N
		}
		
		return yubikeyProps;
	}
	
	/**
	 * Decrypts the secret that saveYubikeyConfiguration stored encrypted. Returns null when the
	 * configuration is missing or unreadable; for example, parseInt(null) throws and is caught
	 * here.
	 */
	public static YubicoClient getYubicoClient(Long policyId) {
		JSONObject clientDetails = getYubikeyConfiguration(policyId);
		try {
			Integer CLIENT_ID = Integer.parseInt(clientDetails.optString(YUBIKEY_CLIENT_ID, null));
			String SECRETKEY = CryptoUtil.decrypt(clientDetails.optString(YUBIKEY_SECRET_KEY, null));
			return YubicoClient.getClient(CLIENT_ID, SECRETKEY);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "setYubikeyDeviceId ::: getYubicoClient - "+e.getMessage(),e);				//No I18N
		}
		
		return null;
		
	}
	
	/**
	 * Returns the device's public ID from the OTP only when the service reports OK, and null when
	 * there is no client or the response is not OK. Library exceptions propagate so that callers
	 * can map verification and validation failures to different messages.
	 */
	public static String validateYubikeyOTP(String yubikeyOTP, Long policyId) throws Exception {
		YubicoClient client = getYubicoClient(policyId);
		if (client != null) {
			VerificationResponse yubiKeyResponse = client.verify(yubikeyOTP);
			if (yubiKeyResponse != null && yubiKeyResponse.isOk()) {
				return YubicoClient.getPublicId(yubikeyOTP);
			}
		}
		return null;
	}
	
	/**
	 * Deletes the device row and then the enrollment registration. If the delete succeeds and the
	 * second step throws, the row is already gone and the method returns false.
	 */
	public boolean remove(Long loginId) {
		try {
			DBUtil.delete(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID", loginId, 0);				//No I18N
			EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID);

			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "setYubikeyDeviceId ::: remove - "+ex.getMessage(),ex);				//No I18N
		}
		return false;
	}
	
	/**
	 * Writes STATUS and MESSAGE into responseObject. The result is an error if the OTP is empty,
	 * if the stored device ID or the verified public ID is null, or if the two differ. The
	 * specific Yubico exceptions are caught before the generic one so that server_unreachable and
	 * unable_to_verify can be told apart from invalid_code.
	 */
	public void validate(String yubikeyDeviceId , Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		String status = "success";
		String statusMsg = "adssp.common.text.success";
		String yubikeyOTP = requestObject.optString(YK_AUTH_CODE,"");
		if(!yubikeyOTP.isEmpty()) {
			try {
				String uniqueID = validateYubikeyOTP(yubikeyOTP, policyId);
				if (yubikeyDeviceId == null || uniqueID == null || !uniqueID.equals(yubikeyDeviceId)) {
					status = "error";
					statusMsg = "adssp.domain_user.enrollment.ykauth.invalid_code";
				}
			} catch (YubicoVerificationException ex) {
				ex.printStackTrace();
				status = "error";
				statusMsg = "adssp.domain_user.enrollment.ykauth.server_unreachable";
			} catch (YubicoValidationFailure ex) {
				ex.printStackTrace();
				status = "error";
				statusMsg = "adssp.domain_user.enrollment.ykauth.unable_to_verify";
			} catch(Exception ex) {
				ex.printStackTrace();
				status = "error";
				statusMsg = "adssp.domain_user.enrollment.ykauth.invalid_code";
			}
		} else {
			status = "error";
			statusMsg = "adssp.domain_user.enrollment.ykauth.invalid_code";
		}
		
		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", statusMsg);
	}
	
	/**
	 * The device row is written first, and the enrollment is registered with the current time only
	 * if that write succeeds. A device refused by isEnrollmentAllowed therefore leaves no
	 * registration behind.
	 */
	public boolean register(Long loginId, String yubikeyDeviceId) {
		try {
			if (!setYubikeyDeviceId(loginId, yubikeyDeviceId)) {
				return false;
			}
			
			EnrollmentHandler.register(loginId, MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, System.currentTimeMillis());
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "setYubikeyDeviceId ::: register - "+ex.getMessage(),ex);				//No I18N
		}
		return false;
	}

	/**
	 * Answers with the strings "TRUE" or "FALSE", based only on whether a device row exists for
	 * loginId. Errors give "FALSE".
	 */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId ,String loginName, String domainName, JSONObject requestObject) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			if (!DBUtil.isRowExist(SSP_YUBIKEY_AUTH_TABLE, criteria)) {
				return "FALSE";
			}
			return "TRUE";		//No I18N
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "setYubikeyDeviceId ::: isEnrolled - "+ex.getMessage(),ex);				//No I18N
		}
		return "FALSE";		//No I18N
	}

	/**
	 * Removes the enrollments through TOTPUtil.removeEnrollment using this authenticator's table.
	 * It then audits each affected user with status 1, or on any exception audits the same users
	 * with status 3 and the exception message before rethrowing.
	 */
	@Override
	public void disEnroll(String domainName,String[] users,boolean isIN, Long loginId, Long enrollmentTypeId, JSONObject disEnrollData) throws Exception {
		JSONObject usersEnrollmentType = disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
		try {
			TOTPUtil.removeEnrollment(domainName, users, isIN, loginId, SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID",
					MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID);		//No I18N
			for (int i = 0; i < users.length; i++) {
				// Only users whose value in USERS_VS_ENROLLMENT_TYPE has bit 0x8000 set are
				// audited. For example, 0x8001 & 0x8000 = 0x8000 is audited, 0x0001 gives 0 and is
				// skipped, and a user absent from the map reads as 0.
				if ((usersEnrollmentType.optLong(users[i]) & 0x8000L) == 0x8000L) {
					// For the fixed built-in domain name the technician policy's name is recorded;
					// for any other domain it is the user's own policy.
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"),		//No I18N
							disEnrollData.optString("INITIATER_DOMAIN_NAME"), 
							("ADSelfService Plus Authentication".equalsIgnoreCase(domainName)) ? 
									PolicyHandler.getPolicyName(PolicyHandler.getTechnicianPolicyID()) : 
										PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(domainName, users[i])), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"),		//No I18N
							disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"),		//No I18N
							MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, 
							MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).
							optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"),		//No I18N
							disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"),		//No I18N
							1,"adssp.common.text.success");		//No I18N
				}
			}
			
			logger.log(Level.INFO, "VCMobileAuthenticator DisEnrolled Users ::: "+Arrays.toString(users));				//No I18N
			logger.log(Level.INFO, "Yubikey DisEnrolled Users ::: "+Arrays.toString(users));				//No I18N
		} catch (Exception e) {
			// Failures in the removal or in the success audit both arrive here, so a partly
			// audited run can also be audited as failed.
			for (int i = 0; i < users.length; i++) {
				if ((usersEnrollmentType.optLong(users[i]) & 0x8000L) == 0x8000L) {
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"),		//No I18N
							disEnrollData.optString("INITIATER_DOMAIN_NAME"), 
							("ADSelfService Plus Authentication".equalsIgnoreCase(domainName)) ? 
									PolicyHandler.getPolicyName(PolicyHandler.getTechnicianPolicyID()) : 
										PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(domainName, users[i])), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"),		//No I18N
							disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"),		//No I18N
							MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, 
							MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).
							optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"),		//No I18N
							disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"),		//No I18N
							3,e.getMessage());		//No I18N
				}
			}
			throw e;
		}
	}

	/**
	 * Requires ENROLLMENT_TOKEN in the session. It enrolls a device from YK_AUTH_CODE, returns the
	 * enrollment UI details when no code is sent, or removes the enrollment.
	 */
	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession)requestObject.opt("SESSION");      //No I18N
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT"); //No I18N

		// && binds tighter than ||, so removal happens only when IS_EDIT is true, ACTION equals
		// REMOVE ignoring case, and the token is not in the state "not enrolled with enrollable
		// auths". For example, IS_EDIT=true, ACTION=remove and an enrolled token lead to removal.
		// A missing ACTION reads as "" and leads to enrollment.
		if (!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths() || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE")) {
			if(requestObject.has("YK_AUTH_CODE")) {			//No I18N
				String yubikeyDeviceId = null;
				try {
					yubikeyDeviceId = validateYubikeyOTP(requestObject.optString(YK_AUTH_CODE,""), enrollmentToken.getPolicyId());
				} catch (YubicoVerificationException e) {
					e.printStackTrace();
					responseObject.put("eSTATUS", "adssp.domain_user.enrollment.ykauth.server_unreachable");		//No I18N
					MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",		//No I18N
							MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,3
							,"adssp.domain_user.enrollment.ykauth.server_unreachable");			//No I18N
					return;
				} catch (Exception e) {
					e.printStackTrace();
					responseObject.put("eSTATUS", "adssp.domain_user.enrollment.ykauth.invalid_code");		//No I18N
					MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",		//No I18N
							MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,6
							,"adssp.domain_user.enrollment.ykauth.invalid_code");		//No I18N
					return;
					
				}
					
				// A null ID means the service did not report the OTP as OK.
				if(yubikeyDeviceId != null) {						
					// A false result usually means another login already holds the device, though
					// a persistence error also lands here.
					if (register(enrollmentToken.getLoginId(), yubikeyDeviceId)) {
						responseObject.put("sSTATUS", "SUCCESS");		//No I18N
						MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",		//No I18N
								MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,1
								,"adssp.common.text.success");		//No I18N
						
						// Success is signalled by this exception, so the caller must treat
						// REGISTRATION_SUCCESS as a normal result.
						throw new ADSSPException("REGISTRATION_SUCCESS");		//No I18N
					} else {
						responseObject.put("eSTATUS", "adssp.domain_user.enrollment.ykauth.device_already_inuse");		//No I18N
						MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",		//No I18N
								MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,6
								,responseObject.getString("eSTATUS"));		//No I18N
					}
					
				} else {
					responseObject.put("eSTATUS", "adssp.domain_user.enrollment.ykauth.invalid_code");		//No I18N
					MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",		//No I18N
							MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,6
							,responseObject.getString("eSTATUS"));		//No I18N
				}
			}else { // load verification registration component
				ResourceBundleMgr.getInstance().getBundle(requestObject);
				// The component, icon class and display name come from the authenticator details,
				// keyed by this authenticator's ID as a string.
				responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT",null));
				responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS",null));		//No I18N
				responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME",null));		//No I18N
				
			}	
			
		} else {//remove enrolled verification
			// A successful removal is signalled by throwing ADSSPException("SUCCESS"). A failed
			// one is audited with status 3 and reported through eSTATUS.
			if (remove(enrollmentToken.getLoginId())) {
				responseObject.put("sSTATUS", "Success");		//No I18N
				MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_DISENROLLMENT","DisEnroll",		//No I18N
						MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,1
						,"adssp.common.text.success");		//No I18N
				
				throw new ADSSPException("SUCCESS");		//No I18N
				
			} else {
				MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_DISENROLLMENT","DisEnroll",		//No I18N
						MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,3
						,"adssp.common.text.failure");		//No I18N
				responseObject.put("eSTATUS", "Failure");		//No I18N
			}
		}	
			
	}
	

	/**
	 * Requires ENROLLMENT_TOKEN and MFA_PROPS in the session. LOGIN_ID is copied into the request
	 * so that captcha validation and blocking receive it.
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		Long captchaBitValueForYK = MFAUtil.getDefaultCaptchaBitValues().getLong("YUBIKEY_AUTHENTICATOR");
		requestObject.put("LOGIN_ID",mfaProps.optLong("LOGIN_ID"));
		if (requestObject.has("YK_AUTH_CODE")) {
			// The captcha is skipped when HIDE_CAPTCHA contains the YubiKey bit. For example,
			// HIDE_CAPTCHA=6 with bit 2 gives 2, so it is skipped; with bit 8 it gives 0, so
			// validateCaptcha must pass.
			if((mfaProps.optLong("HIDE_CAPTCHA")&captchaBitValueForYK)!=0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)){
				JSONObject result = new JSONObject();
				// validate writes into a separate result object, so only the chosen fields reach
				// responseObject.
				validate(getYubikeyDeviceId(enrollmentToken.getLoginId()), enrollmentToken.getPolicyId(), requestObject, result);
				// validate sets "success" in lower case, which equalsIgnoreCase matches.
				if (result.optString("STATUS", null).equalsIgnoreCase("SUCCESS")) {		//No I18N
						responseObject.put("sSTATUS", result.optString("MESSAGE", null));		//No I18N
						MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,
								"adssp.domain_user.enrollment.yubikey_auth.heading", 1,"adssp.common.text.success");		//No I18N
						throw new ADSSPException("VERIFICATION_SUCCESS");		//No I18N
				} else {
					String tfaAuditStatus = result.optString("MESSAGE", null);		//No I18N
					int failureStatusType = 0;
					// A missing session flag counts as module blocking enabled.
					Boolean isModuleEnabled = (session.getAttribute("IS_MODULE_BLOCKING_ENABLED")!=null)?((Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED")).booleanValue():true;
					Boolean isVPNBackupVCEnabled = MFAUtil.isBackupVerificationEnabledForVPN(session,mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"),requestObject.optString("mfa_code"));		//No I18N
					// invalid_code and unable_to_verify share one audit message, with status 2
					// when blocking is enabled and 6 otherwise. server_unreachable uses 3. Any
					// other message keeps status 0 and its original text.
					if (tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.ykauth.invalid_code") || tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.ykauth.unable_to_verify")) {		//No I18N
						tfaAuditStatus = "adssp.login.yubikey.tfa.audit_invalid_verification_code";		//No I18N
						//Failure status type is 2 while module blocking is enabled, otherwise 6.
						failureStatusType = isModuleEnabled ? 2 : 6;
					} else if (tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.ykauth.server_unreachable")) {		//No I18N
						tfaAuditStatus = "adssp.login.yubikey.tfa.audit_server_unreachable";		//No I18N
						failureStatusType = 3;
					}
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,"adssp.domain_user.enrollment.yubikey_auth.heading",		//No I18N
								failureStatusType, tfaAuditStatus);
					responseObject.put("eSTATUS", result.optString("MESSAGE", null));		//No I18N
					// Blocking is applied only when module blocking is on and VPN backup
					// verification is not in use, and never for an unreachable server, so a
					// service outage does not count against the user. On this path the success
					// argument is always false.
					if(isModuleEnabled && !isVPNBackupVCEnabled ){
						if (!tfaAuditStatus.equalsIgnoreCase("adssp.login.yubikey.tfa.audit_server_unreachable")) { //No Blocking incase of server unreachable
							MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"), requestObject);		//No I18N
					   }
					}
				}
			}
		} else {
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT",null));
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS",null));		//No I18N

		}
		// CAPTCHA tells the client to show a captcha when the YubiKey bit is not in HIDE_CAPTCHA.
		// It is written on every path that does not throw.
		responseObject.put("CAPTCHA",(mfaProps.optLong("HIDE_CAPTCHA")&captchaBitValueForYK)==0);		//No I18N
	}
	
	/**
	 * The secret is removed from the props before they are put in the response.
	 */
	@Override
	public void getConfiguration(Long authId,Long policyId, JSONObject requestObject,JSONObject responseObject) throws Exception{
		JSONObject config = getYubikeyConfiguration(policyId);
		config.remove(YUBIKEY_SECRET_KEY);
		responseObject.put("YUBIKEY_PROPS",config);
	}
	
	/**
	 * Formats the enrolled time of this authenticator for the session's login in the request's
	 * LOCALE.
	 */
	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(),
				(Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), 
						MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)));
	}

	/**
	 * isYubikeyAuthValuesChanged is read outside the try block, so if it is missing the error
	 * propagates instead of becoming a status message. When values changed, the client-encrypted
	 * secret is turned into plain text and saveYubikeyConfiguration checks it and re-encrypts it
	 * with CryptoUtil. Otherwise an existing CONFIG_ID is only mapped to the policy.
	 * assignUnMappedPolicies runs on every path.
	 */
	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		Boolean isYubikeyAuthValuesChanged = requestObject.getBoolean("isYubikeyAuthValuesChanged");		//No I18N
		Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
		try {
			if(isYubikeyAuthValuesChanged) {
				// A CONFIG_ID of 0 is passed on as null, while a value such as 5 is passed
				// unchanged.
				if (configId != null && configId == 0) {
					configId = null;
				}
				requestObject.put(YUBIKEY_SECRET_KEY, ClientEncryptionHandler.getPlainText(requestObject.optString(YUBIKEY_SECRET_KEY, null)));
				return saveYubikeyConfiguration(policyId, configId , requestObject);
			} else {
				if(configId != null) {
					MFAConfigurationHandler.setAuthConfigVsPolicyMapping(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,policyId,configId);		//No I18N
				}
			}
			return true;
		} catch (Exception e) {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
			// The exception message is used as a bundle key; for example, the bad_signature key
			// from saveYubikeyConfiguration resolves to its localized text.
			responseObject.put("statusMessage", rb.getString(e.getMessage()));
			responseObject.put("messageType", "error");
			return false;
		} finally {
			MFAConfigurationHandler.assignUnMappedPolicies();
		}
	}
	
	/**
	 * Deletes this configuration's rows from the YubiKey config table before the interface's
	 * default removal runs.
	 */
	@Override
	public void removeConfiguration(Long configId, Long authId) throws Exception {
		DBUtil.delete(SSP_YUBIKEY_CONFIG_TABLE, "CONFIG_ID", configId, 0);
		MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
	}
}
