/*
 * Drives a form login. authenticate normalises the submitted login and domain, optionally decrypts
 * an RSA-encrypted password, runs the blocked-user and captcha checks, then routes the request to
 * the local password check or to Active Directory. Both paths first validate the account with
 * AuthenticationUtil.isValidAccount, record the attempt through ADSAuthenticatorUtil, write a
 * technician audit entry on failure and throw a LoginException whose message is a resource key.
 * The loginName, domainName, password, request, session, accountDO and serviceName fields are
 * inherited from ADSAuthenticator; authenticate rewrites the first three before either path reads
 * them.
 */
package com.calvodex.ela.server.common.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.security.cryptography.CryptoManager;
import com.calvodex.ela.server.security.cryptography.RSAKeyPairGenerator;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ELALoginAuthenticator extends ADSAuthenticator {

	@Override
	public boolean authenticate() throws LoginException {
		try {
    	JSONObject loginDetails = StrUtil.parseUserCredential(domainName,loginName);
        // When the parsed result has no domainName key, the built-in ADS_AUTHENTICATION domain is
        // used. The login name is lowercased, so "Admin" and "admin" resolve to the same account.
        domainName = loginDetails.has("domainName")?loginDetails.optString("domainName",null):ADSAuthenticator.ADS_AUTHENTICATION;
        loginName = loginDetails.optString("loginName",null).toLowerCase();
    		String isPasswordEncrypted = request.getParameter("is_pass_encrypted");
    		// The password is RSA-decrypted with the server's private key only when
    		// is_pass_encrypted is "true" in any case; otherwise it is used as sent.
    		if(isPasswordEncrypted!=null && isPasswordEncrypted.equalsIgnoreCase("true") && password!=null) {
    			password=CryptoManager.decrypt(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, password,new JSONObject().put("PRIVATE_KEY", RSAKeyPairGenerator.getPrivateKey()), CryptoManager.Cryptography.ASYMMETRIC);
    		}
			}
			catch(Exception e)
			{
				// Failures in parsing or decryption are only logged. Fields already reassigned
				// keep their new values, and the rest, such as the password when decryption fails,
				// stay as submitted.
				logger.log(Level.INFO, " Exception while parsing user credential :: ", e);
			}
			// Captcha and the blocked check are skipped only for admin-server requests in a
			// distributed setup.
			if(!ServerDetailsBean.getInstance().isDistributedSetup() ||
					!"true".equalsIgnoreCase((String) session.getAttribute("isAdminServerRequest"))){
    	  captchaAuthenticate();
      }
      
      boolean result;
      // The local domain goes to productAuthenticate. Any other domain needs the
      // ActiveDirectoryEnabled value to equal "true" in any case; otherwise the login is refused
      // before AD is contacted.
      if (domainName.equals(ADSAuthenticator.ADS_AUTHENTICATION)) {
          result = productAuthenticate();
      } else {
		
          String isADAuthEnabled = (String)ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "ActiveDirectoryEnabled");
          if (isADAuthEnabled == null || !isADAuthEnabled.equalsIgnoreCase("true")) {
              throw new LoginException("ads.login.common.error.invalid_login");
          }
          result = activeDirectoryAuthenticate();
      }
      return result;
    }
	
    protected void captchaAuthenticate() throws LoginException {
    	try {
	    // The blocked check runs before captcha verification, so a blocked user is refused without
	    // the captcha being evaluated.
	    if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
	        logger.log(Level.INFO, "Your account has been blocked. Please try after some time.");
	        throw new LoginException("ads.login.common.error.invalid_login");
	    }
	    
	    CaptchaUtil.verifyCaptchaOnLogin(loginName, domainName, request);
    	}
    	catch(LoginException le) {
    		
    		// Messages here are resource keys; the key is translated for the request locale into
    		// ERROR_MSG before the exception is rethrown.
    		request.setAttribute("ERROR_MSG",ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getLocale(request), le.getMessage()));
    		throw le;
    	}
	
    }
    
    @Override
    protected boolean productAuthenticate() throws LoginException {
        boolean result = false;
        logger.log(Level.INFO, "ELALoginAuthenticator productAuthenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            if (AuthenticationUtil.isValidAccount(accountDO, request)) 
            {
                Row pwdRow = accountDO.getFirstRow("AaaPassword");

                String pwdFrmDB = (String) pwdRow.get("PASSWORD");
                String salt = (String) pwdRow.get("SALT");
                String algorithm = (String) pwdRow.get("ALGORITHM");
                // The submitted password is hashed with the stored salt and algorithm and compared
                // to the stored hash as strings.
                String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorithm);
                result = pwdFrmDB.equals(encPwd);
                String loginStatus = result? "success":"failure";
                // The attempt is recorded only when isTFASkippable holds, so admin-server requests
                // in a distributed setup and demo mode leave the login status untouched.
                if (AuthenticationUtil.isTFASkippable(session)) {
                    ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, loginStatus);
                }
                // The blocked check follows the status update and runs even for a correct
                // password, so a blocked account is refused whatever the result.
                if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
                    logger.log(Level.INFO, "Your account has been blocked. Please try after some time.");
                    throw new LoginException("ads.login.common.error.invalid_login");
                }
                if(!result)
                {
                  // Failed logins are audited with the client address. A failure to look up the
                  // display name is logged, and the entry is still committed.
                  ELATechnicianAuditEntry entry=new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.TECHNICIAN, ELATechnicianAuditEntry.AuditActions.LOGIN_FAIL, "AUDIT_LOGIN_FAIL_TECHNICIAN", request.getRemoteAddr(), "ads.technician_audit.success.logon_failed");
                  Long userId=AuthUtil.getUserId(loginName, domainName);
                  entry.setUserId(userId);
                  try
                  {
                    entry.setUserName(UserHandler.getUserDisplayName(userId.longValue()));
                  }
                  catch(Exception e)
                  {
                    logger.log(Level.INFO, "Exception occurred", e);
                  }
                  entry.commitEntry();
                  throw new LoginException("ads.login.common.error.invalid_login");
                }
            }
        } catch (DataAccessException dae) {
            logger.log(Level.INFO, " DataAccessException :: ", dae);
            throw new LoginException("ads.login.common.error.invalid_login");
        }
        return result;
    } 
    
    @Override
    protected boolean activeDirectoryAuthenticate() throws LoginException {

        boolean result = false;
        logger.log(Level.INFO, "ELALoginAuthenticator Domain Authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
        try {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            if (AuthenticationUtil.isValidAccount(accountDO, request)) 
            {
              String authenticationStatus=null;
              try 
              {
               // The native call reports its outcome in the Status property; a missing Status or
               // any exception becomes the invalid_login key.
               Properties statusProp=ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
               authenticationStatus=statusProp.getProperty("Status");
               authenticationStatus = authenticationStatus==null? "ads.login.common.error.invalid_login":authenticationStatus;
              }
              catch(Exception e)
              {
                authenticationStatus="ads.login.common.error.invalid_login";
              }
              if(authenticationStatus.equals("ads.login.common.error.invalid_login"))
		{
		  ELATechnicianAuditEntry entry=new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.TECHNICIAN, ELATechnicianAuditEntry.AuditActions.LOGIN_FAIL, "AUDIT_LOGIN_FAIL_TECHNICIAN", request.getRemoteAddr(), "ads.technician_audit.success.logon_failed");
                  entry.setUserName(loginName);
                  entry.commitEntry();
		}
              // Status is recorded only for that key or "success". Other status texts bypass
              // updateLoginStatus and the audit entry but still throw below.
              if (authenticationStatus.equals("ads.login.common.error.invalid_login") || authenticationStatus.equalsIgnoreCase("success")) {
                  ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, authenticationStatus);
              }
              if (!authenticationStatus.equalsIgnoreCase(("success"))) {
                  if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
                      logger.log(Level.INFO, "Your account has been blocked. Please try after some time.");
                      throw new LoginException("ads.login.common.error.invalid_login");
                  }
                  else {
                  logger.log(Level.INFO, "Error message: " + authenticationStatus);
                  throw new LoginException("ads.login.common.error.invalid_login");
                  }
              }
            result = true;
          }
        } catch(DataAccessException e) {
            logger.log(Level.INFO, " DataAccessException :: " , e);
            throw new LoginException("ads.login.common.error.invalid_login");
        }
        return result;
    }
}
