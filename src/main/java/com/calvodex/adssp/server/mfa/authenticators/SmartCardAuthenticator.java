/*
 * Provides a smart card second factor for an MFA flow: it stores and reads per-policy smart card
 * (CA) configurations, and verifies a user by checking a presented X.509 certificate against the
 * configured issuers, the user's directory entry and stored certificates, an optional OCSP check
 * and, for GINA clients, a signed timestamp. doAuthenticate reads the enrollment token and
 * MFA_PROPS from the HTTP session and calls authorizeUsingCertificates. That method looks the user
 * up with getUserDetailsAndCertificate and then calls one of the authenticateSmartcardWithAD
 * overloads. Outcomes reach the caller as eSTATUS message keys in the response object and as
 * ADSSPException codes thrown upward. Configuration storage is delegated to SmartCardConfigHandler
 * and DBUtil.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.SmartCardConfigHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

public class SmartCardAuthenticator implements MultiFactAuthenticatorInterface
{	
	static Logger logger=Logger.getLogger(SmartCardAuthenticator.class.getName());
	
	/**
	 * Delegates to getSmartCardConfig, which only logs its errors, so on failure responseObject
	 * simply lacks SMARTCARD_DETAILS and nothing is thrown.
	 */
	@Override
	public void getConfiguration(Long authId, Long policyId ,JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		getSmartCardConfig(requestObject, responseObject, policyId);
	}
    
	@Override
    public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
    	// optLong yields 0 when AUTHENTICATOR_ID is absent, and that 0 is passed on as the
    	// authenticator id.
    	Long authId = requestObject.optLong("AUTHENTICATOR_ID");
    	JSONObject result = addSmartCardConfig(requestObject, authId, policyId);  
    	// A result carrying eSTATUS becomes an exception with that message, so callers see a
    	// failed save only through the throw.
    	if(result.has("eSTATUS"))
    	{
    		throw new Exception((String)result.get("eSTATUS"));
    	}
    	return true;
    }
    
	@Override
    public void removeConfiguration(Long configId, Long authId) throws Exception
    {
    	// The handler's record is removed first, then the detail row and the policy mapping rows,
    	// all keyed by the same SMARTCARD_ID.
    	SmartCardConfigHandler.deleteSmartCardDetails(configId);
    	DBUtil.delete("ADSSmartCardDetails", "SMARTCARD_ID", configId,0);
    	DBUtil.delete("SSPSmartCardVsPolicy", new String[] { "SMARTCARD_ID" },new Long[]{configId}, new int[] { 0 },new boolean[]{true});
    }
    
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
    {
		// Returns TRUE for every user, so this authenticator counts everyone as enrolled; the
		// user's certificate is checked against the directory only at authentication time.
		return "TRUE";
    }
    
	/**
	 * Success and some failures are reported by throwing ADSSPException with VERIFICATION_SUCCESS
	 * or CHOOSE_VERIFY, so callers must treat those codes as results rather than errors; GINA
	 * failures return normally with eSTATUS and a CAPTCHA flag so the client can retry.
	 */
	@Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		// Bit mask for this authenticator inside the HIDE_CAPTCHA value; for example, a mask of 4
		// and HIDE_CAPTCHA of 5 gives 5 & 4 = 4, which is non-zero, so the captcha is skipped.
		Long captchaBitValueForSC = MFAUtil.getDefaultCaptchaBitValues().getLong("SMARTCARD_AUTHENTICATOR");
		// A missing IS_GINA attribute selects the non-GINA path.
		Boolean isGina = session.getAttribute("IS_GINA") != null ? (Boolean) session.getAttribute("IS_GINA") : false;
		JSONObject signatureData = new JSONObject();
		// GINA clients send the certificate and signature in the request, and both must be
		// non-empty before the certificate is taken from the request.
		if (isGina && !requestObject.optString("smartcardCertificate").isEmpty() && !requestObject.optString("signature").isEmpty()) {
			try {
				// The base64 text is decoded and parsed as X.509 and stored as a one-element chain
				// under CLIENT_AUTH_CERT, replacing any certificate already held in the session
				// properties.
				byte[] encodedCertBytes = Base64.getDecoder().decode(requestObject.optString("smartcardCertificate"));
				X509Certificate[] inputCertificate = { (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(encodedCertBytes)) };
				mfaProps.put("CLIENT_AUTH_CERT", inputCertificate);
				signatureData.put("signature", requestObject.optString("signature"));
				signatureData.put("X-Request-Date", requestObject.optString("X-Request-Date"));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "SmartCardAuthenticator::doAuthenticate() : " + e.getMessage(), e);
				responseObject.put("eSTATUS", "adssp.sca.login.failed.alert");
				MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID,"adssp.domain_user.enrollment.smart_card.heading", 3,
						"adssp.sca.login.failed.alert");
			}
		}
		// Non-GINA needs only a certificate already in the session properties; GINA also needs
		// signature data from this very request, so a certificate left from an earlier request is
		// not verified without a fresh signature.
		if ((mfaProps.opt("CLIENT_AUTH_CERT") != null) && (!isGina || !signatureData.isEmpty())) {
			// Non-GINA always skips the captcha; GINA skips it when the mask bit is set, otherwise
			// validateCaptcha must pass, and if it fails nothing is thrown here and only the
			// CAPTCHA flag below is added.
			if ((!isGina || (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForSC) != 0
					|| SelfServiceUtil.validateCaptcha(requestObject, responseObject))) {

				Hashtable hash = authorizeUsingCertificates(enrollmentToken.getPolicyId(), enrollmentToken.getObjectGUID(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(),
						(X509Certificate[]) mfaProps.opt("CLIENT_AUTH_CERT"), signatureData);
				if ((Boolean) hash.get("IS_AUTHORIZED")) {

					// Clearing CURRENT_STATE happens before the success throw, since no code after
					// the throw runs.
					mfaProps.put("CURRENT_STATE", "");
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID,"adssp.domain_user.enrollment.smart_card.heading", 1,
							"adssp.common.text.success");
					throw new ADSSPException("VERIFICATION_SUCCESS");
				} else {
					// The ErrorMessage key from authorization goes to eSTATUS and is audited with
					// status 6; only non-GINA ends with CHOOSE_VERIFY, while GINA falls through to
					// receive the CAPTCHA flag.
					responseObject.put("eSTATUS", hash.get("ErrorMessage"));
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID,"adssp.domain_user.enrollment.smart_card.heading", 6,
							hash.get("ErrorMessage").toString());
					if (!isGina) {
						throw new ADSSPException("CHOOSE_VERIFY");
					}
				}
			}
		} else {
			// Without a usable certificate, non-GINA fails with the login-failed alert; GINA
			// instead receives the smart card authenticator's VERIFICATION_AUTH_COMPONENT under
			// LOAD, or null when that entry has none.
			if (!isGina) {
				responseObject.put("eSTATUS", "adssp.sca.login.failed.alert");
				MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID,"adssp.domain_user.enrollment.smart_card.heading", 3,
						"adssp.sca.login.failed.alert");
				throw new ADSSPException("CHOOSE_VERIFY");
			} else {
				responseObject.put("LOAD",MFAConfigurationHandler.getAuthenticatorDetails()
							.getJSONObject(Long.toString(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
			}
		}
		if (isGina) {
			// True tells the GINA client a captcha is required, which is when the mask bit is
			// clear in HIDE_CAPTCHA.
			responseObject.put("CAPTCHA",
					(mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForSC) == 0);
		}
    }
    
	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
    	// The enrolled time for this login and the smart card authenticator is formatted in the
    	// request LOCALE; org.json get throws if LOCALE is missing.
    	responseObject.put("ENROLLED_TIME",EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale)requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID)));
    }
    
	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
		
	}

	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeID, JSONObject disEnrollData) throws Exception {
		
	}
    
    /**
     * Accepts the certificate either inline as base64 (CERTIFICATE_FILE with CERTIFICATE_NAME) or
     * as a File object (FILE with FILE_NAME), computes a SHA-2 digest of its bytes and stores it
     * with the parsed SMARTCARD_CONFIG for the policy and authenticator.
     */
    public JSONObject addSmartCardConfig(JSONObject requestObj, Long authId, Long policyId) throws Exception
    {
    	JSONObject result = new JSONObject();
    	File certFile = null;
    	String certFileName = null;
    	String licenseFileMD5Sum = null;
    	byte[] licenseFileContents = null;
    	try{
    		JSONObject smartCardConfig = new JSONObject();
    		JSONObject certDetails = requestObj.optJSONObject("SMART_CARD_CERT");
	    	if(certDetails.has("CERTIFICATE_FILE")){
	    		licenseFileContents = org.apache.commons.codec.binary.Base64.decodeBase64((certDetails.optString("CERTIFICATE_FILE",null)).getBytes());
	    		certFileName = certDetails.optString("CERTIFICATE_NAME",null);
	    		// The digest is computed over the decoded bytes, so both input forms give the same
	    		// value for the same certificate content.
	    		licenseFileMD5Sum = CipherUtil.getSHA2Sum(new ByteArrayInputStream(licenseFileContents));
	    	}
	    	else{
	    		certFile = (File)certDetails.opt("FILE");
		    	certFileName = certDetails.optString("FILE_NAME");
				licenseFileContents = Files.readAllBytes(certFile.toPath());
				licenseFileMD5Sum = CipherUtil.getSHA2Sum(certFile);
	    	}
	    	String config = requestObj.optString("SMARTCARD_CONFIG",null);
	    	// SMARTCARD_CONFIG must hold JSON object text; a null or malformed value throws here
	    	// and ends in the generic failure below.
	    	smartCardConfig = new JSONObject(config);		
			// The handler's result is returned unchanged and may carry eSTATUS, which
			// setConfiguration turns into an exception.
			result = SmartCardConfigHandler.addNewSmartCard(licenseFileContents, licenseFileMD5Sum, certFileName, smartCardConfig, policyId, authId);
			return result;
    	}
    	catch(Exception e)
    	{
    		// Every failure, including a missing SMART_CARD_CERT object, is replaced by this one
    		// message key and the original cause is not attached.
    		throw new Exception("ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
    	}
    }
    
    /**
     * Always returns null; the details reach the caller only through SMARTCARD_DETAILS in
     * responseObject.
     */
    public String getSmartCardConfig(JSONObject requestObject, JSONObject responseObject, Long policyId)
    {
    	try
    	{
    		JSONObject smartCardDetails = new JSONObject();
    		boolean isSmartCardEnabled = SmartCardConfigHandler.isAnySmartCardConfigEnabled();
        	smartCardDetails.put("IS_ENABLED", isSmartCardEnabled);
        	smartCardDetails.put("IS_SSL_ENABLED", SSLHandler.isSSLEnabled());
        	smartCardDetails.put("IS_CLUSTERING_ENABLED", ClusterUtil.isClusteringEnabled());
        	smartCardDetails.put("SMARTCARD_LIST", SmartCardConfigHandler.getSmartCardDetails(policyId, true));
        	// The count is the list length, or 0 when SMARTCARD_LIST is absent or not a JSON
        	// array.
        	smartCardDetails.put("SMARTCARD_LIST_COUNT", smartCardDetails.optJSONArray("SMARTCARD_LIST") != null ? smartCardDetails.optJSONArray("SMARTCARD_LIST").length():0);
        	responseObject.put("SMARTCARD_DETAILS", smartCardDetails);
    	}catch(Exception e)
    	{
    		// Errors are logged at INFO and SMARTCARD_DETAILS is left unset.
    		logger.log(Level.INFO, "", e);
    	}
    	return null;
    }
    
    /**
     * Returns a table with IS_AUTHORIZED and either the login and domain names or an ErrorMessage
     * key; the first certificate that passes every check ends the search.
     */
    private Hashtable<String,Object> authorizeUsingCertificates(Long policyID, String loggedUserObjectGUID, String loginName, String domainName, X509Certificate[] certArray, JSONObject signatureData)
	{
		ArrayList<Hashtable> smartCardHashList = SmartCardConfigHandler.getEnabledSmartCardList(policyID);
		// The user is looked up once before the loop; an empty result makes every matched
		// certificate fail with the user-certificate mismatch key.
		Properties userProps = getUserDetailsAndCertificate(loginName, domainName);
		Hashtable<String,Object> hash=new Hashtable<String, Object>();
		String errorMessage = "ads.login.smartcard_authentication_error.unable_to_authorize_using_smart_card_certificates";
		// Once set, the outer check skips all later configurations, so the OCSP settings of the
		// first matching configuration serve the rest of the chain.
		Boolean isCAMatched = false;
		for(Hashtable smartCardHash : smartCardHashList)
		{
			String caName = (String)smartCardHash.get("CA_DN");
			String ocspServerName = (String)smartCardHash.get("OCSP_SERVER_NAME");
			Integer ocspServerPort = (Integer)smartCardHash.get("OCSP_SERVER_PORT");
			if(isCAMatched == false){
				for(X509Certificate inputCertificate : certArray){
					if(caName.equals(inputCertificate.getIssuerDN().getName()) || isCAMatched == true) // once an issuer has matched, the remaining certificates of the chain are checked as well
					{
						isCAMatched = true;
						// The directory entry found by login name must have the same objectGUID as
						// the enrollment token, tying the certificate to the enrolling user.
						if(!userProps.isEmpty() && loggedUserObjectGUID.equals(userProps.get("objectGUID")))
						{
							String userDN = (String) userProps.get("distinguishedName");
							// "-" is the placeholder getUserDetailsAndCertificate stores for a
							// missing attribute.
							if(userDN != null && !userDN.equalsIgnoreCase("-"))
							{
								Hashtable userHash;
								// Non-GINA requests have no signature data and need only a
								// certificate match; GINA requests also need a valid signed date.
								if(signatureData.isEmpty()) {
									 userHash = authenticateSmartcardWithAD(userProps, inputCertificate, domainName);
								}else {
									 userHash = authenticateSmartcardWithAD(userProps, inputCertificate, domainName, signatureData);
								}
								if(userHash.containsKey("IS_AUTHORIZED") && (boolean)userHash.get("IS_AUTHORIZED") == true)
								{
									// OCSP is checked only when a server name other than "-" and a
									// non-zero port are configured.
									if(!"-".equals(ocspServerName) && ocspServerPort != null && ocspServerPort.intValue() != 0)
					                {
										try
					                    {
					                        String ocspMessage = SmartCardHandler.ocspValidate(inputCertificate, ocspServerName, ocspServerPort);
					                        // A non-SUCCESS answer moves on to the next
					                        // certificate of the chain, which is still examined
					                        // because isCAMatched is true; for a chain of leaf and
					                        // intermediate, a revoked leaf lets the intermediate
					                        // be tried.
					                        if(!ocspMessage.equals("SUCCESS"))
					                        {
					                        	errorMessage = "ads.login.smartcard_authentication_error.certificate_is_in_revocation_list";
					                        	continue;
					                        }
					                        hash.put("IS_AUTHORIZED", true);
					        				hash.put("LOGIN_NAME", loginName);
					        				hash.put("DOMAIN_NAME", (String) userHash.get("DOMAIN_NAME"));
					        				hash.put("DOMAIN_DNS_NAME", (String) userHash.get("DOMAIN_DNS_NAME"));
					        				hash.put("DOMAIN_FLAT_NAME", (String) userHash.get("DOMAIN_FLAT_NAME"));
					        				return hash;
					                    }
					                    catch (Exception e)
					                    {
					                    	// An OCSP connection failure is handled the same way,
					                    	// with its own message key.
					                    	errorMessage = "ads.login.smartcard_authentication_error.unable_to_bind_with_ocsp_server";
					                        logger.log(Level.SEVERE, "SmartCardAuthenticator :: authorizeUsingCertificates : Exception in OCSP Check : "+e.getMessage(), e);
					                        continue;
					                    }
									}
									else
									{
										hash.put("IS_AUTHORIZED", true);
				        				hash.put("LOGIN_NAME", loginName);
				        				hash.put("DOMAIN_NAME", (String) userHash.get("DOMAIN_NAME"));
				        				hash.put("DOMAIN_DNS_NAME", (String) userHash.get("DOMAIN_DNS_NAME"));
				        				hash.put("DOMAIN_FLAT_NAME", (String) userHash.get("DOMAIN_FLAT_NAME"));
				        				return hash;
									}
								}
								else if(userHash.containsKey("IS_AUTHORIZED") && (boolean)userHash.get("IS_AUTHORIZED") == false)
								{
									// The handler's own key is kept; a result without
									// IS_AUTHORIZED, which the handler returns after an unexpected
									// error, gets the generic key instead.
									errorMessage = (String)userHash.get("ErrorMessage");
								}
								else
								{
									errorMessage = "ads.login.smartcard_authentication_error.unable_to_authorize_using_smart_card_certificates";
								}
							}
							else
							{
								errorMessage = "ads.login.smartcard_authentication_error.unable_to_authorize_using_smart_card_certificates";
							}
						}
						else
						{
							errorMessage = "ads.login.smartcard_authentication_error.user_certificate_does_not_matches";
						}
					}
					else
					{
						// The first certificate examined decides the match: if its issuer differs
						// from CA_DN, the chain is left for this configuration and the next one is
						// tried; for a leaf issued by X and configurations Y then X, Y breaks at
						// once and X matches.
						errorMessage = "ads.login.smartcard_authentication_error.certificate_issuer_is_not_authorized";
						break;
					}
				}
			}
		}
		// Reached when nothing returned early; errorMessage holds the last failure recorded, or
		// the initial generic key when no configuration is enabled.
		hash.put("IS_AUTHORIZED", false);
		hash.put("ErrorMessage", errorMessage);
		return hash;
	}
    
    /**
     * Searches the domain for the account by samAccountName and returns its DN, objectGUID and all
     * stored certificates; the result is empty when nothing is found or the search fails.
     */
    public static Properties getUserDetailsAndCertificate(String mappingValue, String domainName){
    	Properties ret = new Properties();
		try {
			String[] props = {"distinguishedName", "userCertificate", "objectGUID"};
			ArrayList attributeList = new ArrayList();
			for(int i = 0; i < props.length; i++){
				attributeList.add(props[i]);
			}
			// The login name is LDAP-escaped before being placed in the filter, which limits
			// results to person user objects.
			String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+StringUtil.ldapEscape(mappingValue)+"))";
			Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
			// The search starts at the domain's DEFAULT_NAMING_CONTEXT using the credentials held
			// for that domain.
			ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String) domainDetails.get("DEFAULT_NAMING_CONTEXT"),attributeList, searchString);
			// Only the first match is used.
			if (list.size() > 0) {
				Properties p = (Properties) list.get(0);
				for(int i=0;i<props.length;i++){
					ArrayList values = (ArrayList) p.get(props[i]);
					String key = props[i];
					// userCertificate keeps every value as a list, empty when there are none,
					// because an account can hold several certificates; other attributes keep
					// their first value or "-".
					if(key.equals("userCertificate")){
						if (values != null && values.size() > 0) {
							ret.put(key, values);
						} else {
							ret.put(key, new ArrayList());
						}
					}
					else if(values != null && values.size() > 0) {
							ret.put(key, values.get(0));
					} 
					else {
						ret.put(key, "-");
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Exceptions are logged at INFO, and whatever was gathered so far is returned,
			// possibly empty.
			logger.log(Level.INFO, "", e);
		}
		return ret;
    }
    
    private static String getCertificateAttrValue(X509Certificate inputCertificate, String certAttribute)
	{
		String attValue = null;
		try 
		{
			if(certAttribute.startsWith("SAN"))
			{
				attValue = SmartCardHandler.getSANValue(inputCertificate.getSubjectAlternativeNames(), certAttribute);
			}
			else if(certAttribute.equalsIgnoreCase("CommonName") || certAttribute.equalsIgnoreCase("Subject"))
			{
				String cert = inputCertificate.getSubjectX500Principal().toString();
				int index = cert.indexOf("CN=");
				if(index != -1)
				{
					cert = cert.substring(index);
					index  = cert.indexOf(",");
					attValue =  cert.substring(3, index);
				}
			}
			else if(certAttribute.equalsIgnoreCase("emailaddress") || 	certAttribute.indexOf("email") > 0)
			{
				String cert = inputCertificate.getSubjectX500Principal().toString();
				int index = cert.indexOf("E=");
				if(index != -1)
				{
					cert = cert.substring(index);
					index = cert.indexOf(",");
					attValue = cert.substring(2, index);
				}
				index = cert.indexOf("EMAILADDRESS=");
				if(index != -1)
				{
					cert = cert.substring(index);
					index = cert.indexOf(",");
					attValue = cert.substring(13, index);
				}
			}
			else if(certAttribute.equals("DN") || certAttribute.toLowerCase().indexOf("distinguished") != -1)
			{
				attValue = inputCertificate.getSubjectX500Principal().getName();
			}
			else
			{
				String subject = inputCertificate.getSubjectX500Principal().toString();
				int index = -1;
				if (subject != null) {
					index = subject.indexOf(certAttribute);
				}
				if (index != -1) {
					subject = subject.substring(index);
					index = subject.indexOf(",");
					subject = subject.substring(0, index);
					String sNumber[] = subject.split("=");
					attValue = sNumber[1].trim();
				}
			}
			if (attValue != null && attValue.startsWith("\"") && attValue.endsWith("\"")){
				attValue = attValue.substring(1, attValue.length() - 1);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return attValue;
	}
    
    /**
     * Compares the presented certificate with each certificate stored for the user; a match
     * returns IS_AUTHORIZED true with the domain names and the matched certificate under
     * USER_AD_CERT.
     */
    public static Hashtable<String,Object> authenticateSmartcardWithAD(Properties userProp,X509Certificate inputCertificate, String domainName)
	{
		Hashtable<String,Object> hash = new Hashtable<String, Object>();
		try 
		{
			Boolean userHasCertificate = false;
			ArrayList certsList =  (ArrayList)userProp.get("userCertificate");
			for(int counter = 0;counter < certsList.size();counter++)
			{
				// Each stored value is a hex string converted to bytes by SmartCardHandler before
				// parsing.
				String certs = (String)certsList.get(counter);
				userHasCertificate = true;
				try
				{
					X509Certificate userADCert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(SmartCardHandler.hexStringToByteArray(certs)));							
					// X509Certificate.equals compares the encoded forms, so only a byte-identical
					// certificate matches; the first match returns at once.
					if(inputCertificate.equals(userADCert))
					{
						JSONObject domainJSON = ADSDomainHandler.getDomainDetails(domainName);
						hash.put("IS_AUTHORIZED", true);
						hash.put("DOMAIN_NAME", domainJSON.get("DOMAIN_NAME"));
						hash.put("DOMAIN_DNS_NAME", domainJSON.get("DOMAIN_DNS_NAME"));
						hash.put("DOMAIN_FLAT_NAME", domainJSON.get("DOMAIN_FLAT_NAME"));
						hash.put("USER_AD_CERT", userADCert);
						return hash;
					}
					else
					{
						// Later entries overwrite this result, so after the loop the error
						// reflects the last stored certificate.
						hash.put("IS_AUTHORIZED", false);
						hash.put("ErrorMessage","ads.login.smartcard_authentication_error.user_certificate_does_not_matches");
					}
				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "SmartCardAuthenticator :: authenticateSmartcardWithAD : "+e.getMessage(), e);
					// A stored value that cannot be parsed is recorded, and the loop goes on to
					// the next one.
					hash.put("IS_AUTHORIZED", false);
					hash.put("ErrorMessage","ads.login.smartcard_authentication_error.unable_to_find_user_provided_user_certificate_in_AD");
				}
			}
			// An empty certificate list gives its own not-found key.
			if(!userHasCertificate)
			{
				hash.put("IS_AUTHORIZED", false);
				hash.put("ErrorMessage","ads.login.smartcard_authentication_error.unable_to_find_provided_user_certificate_in_AD");
			}
			return hash;
		}
		catch (Exception e) 
		{
			// After an unexpected error the table is returned as filled so far, possibly without
			// IS_AUTHORIZED.
			logger.log(Level.SEVERE, "SmartCardAuthenticator :: authenticateSmartcardWithAD : "+e.getMessage(), e);
		}
		return hash;
	}
    
    /**
     * Runs the certificate match first and, only when it succeeds, also requires a signature over
     * the stored certificate and a request date close to server time.
     */
    public static Hashtable<String,Object> authenticateSmartcardWithAD(Properties userProp, X509Certificate inputCertificate, String domainName, JSONObject signatureData){
    	
    		Hashtable<String,Object> hash = authenticateSmartcardWithAD(userProp, inputCertificate, domainName);
			// A failed match is returned unchanged, without any signature check.
			if(hash.containsKey("IS_AUTHORIZED") && (boolean)hash.get("IS_AUTHORIZED") == true){
				try {
				X509Certificate userADCert = (X509Certificate) hash.get("USER_AD_CERT");
				// Missing signature data counts as a signature mismatch.
				if(signatureData.has("signature")){
					String base64Cert = Base64.getEncoder().encodeToString(userADCert.getEncoded());
					String date = signatureData.optString("X-Request-Date");
					StringBuilder signatureRequestData = new StringBuilder();
					if(StringUtil.isEmpty(date))
		            {
		            	logger.log(Level.WARNING, "SmartCardAuthenticator :: authenticateSmartcardWithAD : Invalid Date header");
		            	throw new Exception("INVALID_AUTH_REQUEST_DATA");
		            }
					else
					{
		            	 // The date must parse in this RFC 2822 style pattern; the absolute
		            	 // difference allows skew in both directions, so 60000 ms passes while
		            	 // 90000 ms or more fails with AUTH_FAILED.
		            	 SimpleDateFormat rfc2822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		            	 rfc2822DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		            	 Date dateObj = rfc2822DateFormat.parse(date);
		            	 long timeDiff = Math.abs(new Date().getTime() - dateObj.getTime());
		             	 if(timeDiff >= 90000) {
		             		logger.log(Level.WARNING, "SmartCardAuthenticator :: authenticateSmartcardWithAD : Time varies more than 90 seconds: Invalid request or the time is not in sync between the client and ADSelfService Plus server");
		            		throw new Exception("AUTH_FAILED");
		             	}            	
		            }
					// The signed text is the base64 DER of the directory certificate followed
					// directly by the date string with no separator, verified with SHA256withRSA
					// against that certificate's public key.
					signatureRequestData.append(base64Cert);
					signatureRequestData.append(date);
					Signature signature = Signature.getInstance("SHA256withRSA");
					signature.initVerify(userADCert.getPublicKey());
					signature.update(signatureRequestData.toString().getBytes());
					// The signature arrives as hex; text that is not valid hex throws and ends in
					// the catch below.
					byte[] signatureBytes = DatatypeConverter.parseHexBinary(signatureData.optString("signature"));

					if (!signature.verify(signatureBytes)) {
						logger.log(Level.WARNING, "Smart Card authentication failed due to Signature mismatch");
						hash.put("IS_AUTHORIZED", false);
						hash.put("ErrorMessage","ads.login.smartcard_authentication_error.signature_mismatch");
					}
				}else {
					hash.put("IS_AUTHORIZED", false);
					hash.put("ErrorMessage","ads.login.smartcard_authentication_error.signature_mismatch");
				}
			} catch (Exception e) {
				// Any failure here, including a bad date, clock skew or bad hex, is reported with
				// this one key, and the exception message only goes to the log.
				logger.log(Level.SEVERE, "SmartCardAuthenticator :: authenticateSmartcardWithAD : "+e.getMessage(), e);
				hash.put("IS_AUTHORIZED", false);
				hash.put("ErrorMessage","ads.login.smartcard_authentication_error.unable_to_find_user_provided_user_certificate_in_AD");
			}
			}
			else {
				logger.log(Level.INFO, "SmartCardAuthenticator :: authenticateSmartcardWithAD : Certificate verification failed");
			}
			return hash;
    }
}
