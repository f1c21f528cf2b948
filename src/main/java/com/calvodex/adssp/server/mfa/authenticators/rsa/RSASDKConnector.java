/*
 * Wraps the RSA authentication agent SDK to run a SecurID passcode exchange for one user. The
 * policy constructor finds the configuration tied to the policy's RSA verification and builds a
 * session factory from that configuration's properties file. It then opens a user session and
 * caches both objects in the caller's session JSON under RSA_AUTH_SESSION_OBJECTS, so connectors
 * built later on the same JSON continue the same RSA session. The passcode, next-code and PIN
 * methods drive that cached session and turn its integer replies into RSAAuthnStatus values, and
 * clearAuthnSession drops the cache and closes everything. Static helpers report whether the SDK
 * classes load and whether a stored sdconf record exists for a configuration.
 */
package com.calvodex.adssp.server.mfa.authenticators.rsa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.mfa.authenticators.RSAAuthenticator;
import com.calvodex.adssp.server.util.StringUtil;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RSASDKConnector implements RSAConnector
{
    private static Logger logger = Logger.getLogger(RSASDKConnector.class.getName());
    /**
     * Factory and session come either from the policy constructor or from the cached JSON. They
     * stay null after the no-argument constructor or when the SDK is missing, so the session
     * methods need the policy constructor with the SDK loaded.
     */
    AuthSessionFactory rsaAuthSessionFactory = null;
    AuthSession rsaAuthSession = null;
    /**
     * Caller-owned JSON that holds shared state: the constructor stores the SDK objects in it and
     * clearAuthnSession removes them.
     */
    JSONObject rsaAuthSessionObject;
    String rsaUserName;
	
	/**
	 * Probes by loading the factory class by name. A missing class and a linkage Error both yield
	 * false, so callers get a boolean instead of an exception.
	 */
	public static boolean isRSASDKPresent() {
		try {
			Class.forName("com.rsa.authagent.authapi.AuthSessionFactory");
			return true;
		} catch (java.lang.Error e) {
			logger.log(Level.INFO, "RSASDKConnector :: RSASDKConnector :: ClassNotFoundException - Valid RSA SDK jars not present");
			return false;
		} catch (ClassNotFoundException e) {
			logger.log(Level.INFO, "RSASDKConnector :: isRSASDKPropsLoaded :: ClassNotFoundException - RSA SDK jars not present");
			return false;
		}
	}
	
	/**
	 * Returns only the bare file name when the record file exists under the path prefix, otherwise
	 * null; config 3 gives "sdconf_3.rec".
	 */
	public static String getNameOfSdconf(Long configId){
		String rsaSdConfPath = RSAAuthenticator.RSA_SDCONF_PATH_PREFIX + configId + ".rec";
		if(new File(rsaSdConfPath).exists()){
			return "sdconf_" + configId + ".rec";
		}
		return null;
	}

    /**
     * Leaves every field null, which suits calls such as test that need no RSA session.
     */
    public RSASDKConnector()
    {
 
    }
	
	/**
	 * Rejects the call with a message key when the SDK is absent, then checks the uploaded name
	 * through FileUtil against the rec extension.
	 */
	public void test(JSONObject params) throws Exception {
		if (!isRSASDKPresent()) {
			throw new Exception("adssp.configuration.mfa.authenticators.rsa.sdk.important_note_jar");
		}
		boolean isValidfileExtension = false;
		String recFileName = params.optString("FILE_NAME");
		isValidfileExtension = FileUtil.validateFileExtension(recFileName, "RSA_SD_CONF_PATH", "rec", 1000L,
				new String[] { "rec" });

		// Without a usable upload name, a record already stored for configId must exist on disk,
		// otherwise the invalid-file message key is thrown.
		if ((!isValidfileExtension || StringUtil.isEmpty(recFileName)) && params.optString("configId") != null) {
			String sdConfFile = RSAAuthenticator.RSA_SDCONF_PATH_PREFIX + params.optString("configId") + ".rec";
			if (!new File(sdConfFile).exists())
				throw new Exception("adssp.configuration.mfa.authenticators.rsa.sdk.alert_invalid_rsa_rec_file");
		}
	}

    public RSASDKConnector(Long policyId,JSONObject sessionObject,String rsaUserName) throws Exception
    {
        this.rsaUserName = rsaUserName;
        rsaAuthSessionObject = sessionObject;
        // Looks up the CONFIG_ID linking this policy to the RSA verification authenticator; that
        // ID chooses the properties file the SDK factory reads.
        Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId,0);
        criteria =criteria.and( new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), MFAConfigurationHandler.RSA_VERIFICATION_ID,0));
        Long configuredId = (Long)DBUtil.getColumnValue("SSPAuthConfigVsPolicies", "CONFIG_ID", criteria);
        // For config 4 this is the props prefix followed by "4.properties".
        String rsaPropLoc = RSAAuthenticator.RSA_SDK_PROPS_PATH_PREFIX + configuredId+".properties";
        
        // Only the first constructor call on a given session JSON opens an SDK session. Later
        // calls reuse the cached factory and session, so follow-up steps such as next code or new
        // PIN stay on the same RSA session.
        if(!rsaAuthSessionObject.has("RSA_AUTH_SESSION_OBJECTS")) {
            try {
            	// When the SDK is absent nothing is created or cached and the fields remain null.
            	if(isRSASDKPresent()) {
	                try{
	                    rsaAuthSessionFactory = !StringUtil.isEmpty(rsaPropLoc) ?
	                            AuthSessionFactory.getInstance(rsaPropLoc) : AuthSessionFactory.getInstance();
	                    rsaAuthSession = rsaAuthSessionFactory.createUserSession();
	                } catch (Error e) {
	                    logger.log(Level.SEVERE, "RSASDKConnector :: RSASDKConnector :: Error",e);
	                    throw new Exception("adssp.mfa.domain_user.rsa.error_unexpected");
	                } catch (Exception e) {
	                    logger.log(Level.SEVERE, "RSASDKConnector :: RSASDKConnector :: Exception",e);
	                    throw new Exception("adssp.mfa.domain_user.rsa.error_unexpected");
	                }
					// The cache entry holds the factory, the session and INTEG_TYPE 1; the else
					// branch below reads the first two back by these keys.
					JSONObject rsaAuthSessionObjs = new JSONObject();
					rsaAuthSessionObjs.put("RSA_API",rsaAuthSessionFactory);
					rsaAuthSessionObjs.put("RSA_API_SESSION",rsaAuthSession);
					rsaAuthSessionObjs.put("INTEG_TYPE",1);
					rsaAuthSessionObject.put("RSA_AUTH_SESSION_OBJECTS",rsaAuthSessionObjs);
            	}
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "RSASDKConnector :: RSASDKConnector :: Exception",e);
                throw e;
            }
        }else {
            // The casts rely on the cached entry having been written by this constructor.
            rsaAuthSessionFactory = (AuthSessionFactory)rsaAuthSessionObject.getJSONObject("RSA_AUTH_SESSION_OBJECTS").get("RSA_API");
            rsaAuthSession = (AuthSession)rsaAuthSessionObject.getJSONObject("RSA_AUTH_SESSION_OBJECTS").get("RSA_API_SESSION");
        }
    }

    /**
     * Submits a new PIN on the open session: reply 6 maps to PIN_ACCEPTED and 7 to PIN_REJECTED.
     * Any other reply is logged and thrown as a bare Exception, which the catch below logs again
     * and rethrows.
     */
    public RSAConnector.RSAAuthnStatus setPin(String pin) throws Exception
    {
        try {
            int status = rsaAuthSession.pin(pin);
            if(status == 6) {
                return RSAConnector.RSAAuthnStatus.PIN_ACCEPTED;
            }else if (status == 7) {
                return RSAConnector.RSAAuthnStatus.PIN_REJECTED;
            }
            else {
                logger.log(Level.SEVERE, "RSASDKConnector :: setPin :: Exception","Got invalid response to set pin from RSA SecurId server");
                throw new Exception();
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "RSASDKConnector :: setPin :: Exception",e);
            throw e;
        }
    }

    /**
     * Checks the passcode for the user name given to the constructor. Replies 0, 1, 5 and 2 map to
     * ACCESS_OK, ACCESS_DENIED, NEW_PIN_REQUIRED and NEXT_CODE_REQUIRED, and any other reply is
     * thrown.
     */
    public RSAConnector.RSAAuthnStatus verifyPasscode(String passCode) throws Exception
    {
        try {
            int status = rsaAuthSession.check(rsaUserName,passCode);
            switch(status)
            {
                case 0:
                    return RSAConnector.RSAAuthnStatus.ACCESS_OK;
                case 1:
                    return RSAConnector.RSAAuthnStatus.ACCESS_DENIED;
                case 5:
                    return RSAConnector.RSAAuthnStatus.NEW_PIN_REQUIRED;
                case 2:
                    return RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED;
                default:
                    logger.log(Level.SEVERE, "RSASDKConnector :: verifyPasscode :: Exception","Got invalid response to verify passcode from RSA SecurId server");
                    throw new Exception();
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "RSASDKConnector :: verifyPasscode :: Exception",e);
            throw e;
        }
    }

    /**
     * Continues a NEXT_CODE_REQUIRED exchange on the same session: reply 0 gives ACCESS_OK, 4
     * gives NEXT_CODE_BAD, and anything else is thrown.
     */
    public RSAConnector.RSAAuthnStatus verifyNextPasscode(String nextCode) throws Exception
    {
        try {
            int status = rsaAuthSession.next(nextCode);
            if(status == 4) {
                return RSAConnector.RSAAuthnStatus.NEXT_CODE_BAD;
            }
            else if(status == 0) {
                return RSAConnector.RSAAuthnStatus.ACCESS_OK;
            }
            else {
                logger.log(Level.SEVERE, "RSASDKConnector :: verifyPasscode :: Exception","Got invalid response to verify passcode from RSA SecurId server");
                throw new Exception();
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "RSASDKConnector :: verifyNextPasscode :: Exception",e);
            throw e;
        }
    }
    /**
     * The cache entry is removed first, so a later constructor on the same JSON opens a fresh
     * session even if close or shutdown fails. Failures are logged and not rethrown.
     */
    public void clearAuthnSession()
    {
        try {
            rsaAuthSessionObject.remove("RSA_AUTH_SESSION_OBJECTS");
            if(rsaAuthSession != null) {
                rsaAuthSession.close();
            }
            if(rsaAuthSessionFactory != null) {
                rsaAuthSessionFactory.shutdown();
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "RSASDKConnector :: clearAuthnSession :: Exception",e);
            e.printStackTrace();
        }
    }
    /**
     * Writes the outcome into rsaStatus, branching on getUserSelectable. Value 0 submits the
     * system PIN at once and ends the session. Values 1 and 2 keep the session open and report
     * NEW_PIN_REQUIRED with the PIN rules, so the caller can follow with setPin. Any other value
     * leaves rsaStatus untouched.
     */
    public void handlePinChange(JSONObject rsaStatus) throws Exception
    {
        PinData pinData = rsaAuthSession.getPinData();
        JSONObject statusMessage = new JSONObject();
        int pinGenerationType = pinData.getUserSelectable();
        if(pinGenerationType == 0)
        {
            int status = rsaAuthSession.pin(pinData.getSystemPin());
            // The PIN reply is read before the session is closed; the session is cleared whatever
            // the reply was.
            clearAuthnSession();
			RSAAuthnStatus pinStatus = status == 6 ? RSAAuthnStatus.PIN_ACCEPTED
					: RSAAuthnStatus.PIN_REJECTED;
			rsaStatus.put("STATUS", pinStatus);
            if(status == 6)
            {
                JSONObject rsaPinData = new JSONObject();
                rsaPinData.put("SYSTEM_PIN",pinData.getSystemPin());
                rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
            }
            else
            {
                // system PIN was not accepted
                statusMessage.put("statusMessage", "adssp.login.tfa.rsa_system_pin_not_accepted");
                statusMessage.put("status", "error");
                rsaStatus.put("statusObject", statusMessage);
            }
        }
        else if(pinGenerationType==1 || pinGenerationType ==2)
        {
            JSONObject rsaPinData = new JSONObject();
            rsaPinData.put("MIN_LEN",pinData.getMinPinLength());
            rsaPinData.put("MAX_LEN",pinData.getMaxPinLength());
            rsaPinData.put("IS_ALPHA_NUMERIC",pinData.isAlphanumeric());
            if(pinGenerationType == 2)
                rsaPinData.put("SYSTEM_PIN",pinData.getSystemPin());
            rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
            rsaStatus.put("STATUS",RSAConnector.RSAAuthnStatus.NEW_PIN_REQUIRED);
            statusMessage.put("statusMessage", "adssp.login.tfa.rsa_new_pin_required");
            statusMessage.put("status", "success");
            rsaStatus.put("statusObject",statusMessage);
        }
    }
}
