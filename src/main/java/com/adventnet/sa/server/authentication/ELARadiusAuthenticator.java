/*
 * Runs one RADIUS login step inside a multi-factor login whose progress is kept in the HTTP
 * session. The callback handler supplies the name, password, service, servlet request and domain,
 * and the password is RSA-decrypted when the request flags it as encrypted. The code then checks
 * that the session still belongs to the same user and domain, loads or reuses the factor
 * configuration, checks the auth rule and the access restriction, and calls the inherited
 * authenticate. On success it either throws a LoginException naming the next factor or builds the
 * principal and clears the two-factor session attributes; initialize must run first to supply the
 * callback handler.
 */
package com.adventnet.sa.server.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.radius.RadiusAuthenticator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.authentication.AuthenticationUtil;
import com.calvodex.ela.server.security.cryptography.CryptoManager;
import com.calvodex.ela.server.security.cryptography.RSAKeyPairGenerator;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * This class extends RadiusAuthenticator
 *
 */
public class ELARadiusAuthenticator extends RadiusAuthenticator {

	private static final Logger LOGGER = Logger.getLogger(ELARadiusAuthenticator.class.getName());
	/**
	 * Reassigned from the request on every authenticate call, so it always refers to the session
	 * of the latest login attempt.
	 */
	public HttpSession session = null;
	
	/**
	 * Read once when the class loads; names the ADSAuthInterface implementation that authenticate
	 * instantiates by reflection.
	 */
	public static String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");
	
	/**
	 * Taken from the AUTHRULE_NAME request parameter on each call and checked against the current
	 * factor's AUTHDO_LIST.
	 */
	public String authRule = null;

	public ELARadiusAuthenticator(){
		super();
	}

	/**
	 * Stores the subject and callback handler for the later authenticate() call.
	 * 
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		// sharedState and options are only logged, not kept.
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		LOGGER.log(Level.FINEST, "intialized with subject : {0}, cbh : {1}, sharedState : {2} & options : {3}",
				new Object[] { subject, callbackHandler, sharedState, options });
	}

	/**
	 * Authenticates against RADIUS and advances the multi-factor
	 * authentication state kept in the session.
	 * 
	 * @exception LoginException
	 *                if an error occurs during the authentication.
	 */
	@Override
	public boolean authenticate() throws LoginException {
		try {
			if (callbackHandler == null) {
				throw new LoginException("No callbackHandler specified");
			}

			// The order of this array fixes the indexes 0 to 4 used to read each callback below.
			Callback callbacks[] = new Callback[] { new NameCallback("Login name : ", "loginname"),
					new PasswordCallback("Password : ", false), new ServiceCallback(), new ServletCallback(),
					new DomainCallback() };

			try {
				callbackHandler.handle(callbacks);
				loginName = ((NameCallback) callbacks[0]).getName();
				// A null password array makes new String throw, and the catch below turns that
				// into a LoginException.
				password = new String(((PasswordCallback) callbacks[1]).getPassword());
				String isPasswordEncrypted = request.getParameter("is_pass_encrypted");
				// The flag is matched case-insensitively, so "TRUE" also triggers decryption with
				// the server's RSA private key.
				if (isPasswordEncrypted != null && isPasswordEncrypted.equalsIgnoreCase("true")&& password!=null) {
					password = CryptoManager.decrypt(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING,
							password, new JSONObject().put("PRIVATE_KEY", RSAKeyPairGenerator.getPrivateKey()),
							CryptoManager.Cryptography.ASYMMETRIC);
				}
				serviceName = ((ServiceCallback) callbacks[2]).getServiceName();
				request = ((ServletCallback) callbacks[3]).getHttpServletRequest();
				domainName = ((DomainCallback) callbacks[4]).getDomainName();
				LOGGER.log(Level.FINE, "domainName :: [{0}]", domainName);
				// Without a servlet request, the local host name stands in for both the server
				// host and the remote host.
				serverHostName = request == null ? AuthUtil.getLocalHostName() : request.getServerName();
				hostName = request == null ? serverHostName : request.getRemoteHost();
				LOGGER.log(Level.FINEST, "loginName obtained via callbacks are : {0}", loginName);
			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, "Error occured while handling callbacks: ", exp);
				// Any callback or decryption failure becomes the same generic LoginException; the
				// cause is only logged.
				throw new LoginException("Error occured while handling callbacks");
			}

			// With no arguments, getSession creates a session when none exists, so session is
			// never null after this line.
			session = request.getSession();
			
			//Reject when the user or domain differs from the one already in the multi-factor session
			if (session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null
					|| session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") != null) {
				String classToInvoke = (String) session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
				String authInterface = (String) session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
				// Matching ignores case, so a session holding "alice"/"corp" accepts
				// "Alice"/"CORP". If only one attribute is set, equalsIgnoreCase(null) is false
				// and the login is rejected. On rejection the names are reset to the session's
				// values, so the catch and the finally record the failure against the session's
				// owner.
				if (!loginName.equalsIgnoreCase(classToInvoke) || !domainName.equalsIgnoreCase(authInterface)) {
					loginName = classToInvoke;
					domainName=authInterface;
					session.invalidate();
					throw new LoginException("ads.login.session_attrib_differs_exception");
				}
			}
			
			authRule = request.getParameter("AUTHRULE_NAME");
			// A class that cannot be loaded or instantiated falls through to the generic Exception
			// catch.
			Class classToInvoke = Class.forName(className);
			ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();
			
			this.accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			AuthenticationUtil.isValidAccount(accountDO, request);

			TreeMap multiFactorAuth = null;
			// The factor configuration is fetched once per session and reused, so progress marked
			// on it survives across requests.
			if (session.getAttribute("MULTI_FACTOR_AUTH") == null) {
				multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
				session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
			} else {
				multiFactorAuth = (TreeMap) session.getAttribute("MULTI_FACTOR_AUTH");
			}
			Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
			List authDOs = (List) ((JSONObject) multiFactorAuth.get(currentAuthFactor)).get("AUTHDO_LIST");
		
			if(!ADSAuthenticatorUtil.isValidAuthRule(authDOs ,authRule)) {
				throw new LoginException("ads.login.page.invalid_auth_rule");
			} 
			
			ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
			if(adsobject.getProductDataProviderImpl().isAccessRestricted(loginName,domainName)) {
				throw new LoginException("ads.login.page.complete_admin_security_actions");
			}
			
			// Reached only after every precheck above has passed.
			boolean authResult = super.authenticate();
			// The domain is remapped after the RADIUS check, so the session attributes and lookups
			// below use the mapped name.
			this.domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(this.domainName);

			if (authResult) {
				ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, currentAuthFactor, true);
				Long nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor,
						loginName, domainName);
				
				// When the next factor is SECOND_FACTOR_AUTH and this flag is true, that factor is
				// marked done and the next one is recomputed, which skips it.
				boolean isCustomTwoFactorAuthenticated = session
						.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null
								? (Boolean) session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED")
								: false;
				if (isCustomTwoFactorAuthenticated && nextFactorId.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH)) {
					ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, nextFactorId, true);
					nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName,
							domainName);  
				}
				
				session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
				session.setAttribute("MULTI_FACTOR_LOGIN_NAME", loginName);
				session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", domainName);
				session.setAttribute("TFA_LOGIN_NAME", loginName);
				session.setAttribute("TFA_DOMAIN_NAME", domainName);
				if (nextFactorId != null) {
					// Signals the next step rather than a failure, for example "FACTOR_AUTH~2".
					// The catch leaves the login status untouched for this prefix.
					throw new LoginException("FACTOR_AUTH~" + nextFactorId);
				}
				this.accountDO = authInterface.createUserPrincipal(this.request, this.loginName, this.serviceName,
						this.domainName);
				this.principal = new UserPrincipal(this.loginName);
				if (this.accountDO != null) {
					// The LOGIN_ID of the AaaLogin row is kept in the session for later requests.
					Row loginRow = accountDO.getRow("AaaLogin");
					Long loginId = (Long) loginRow.get("LOGIN_ID");
					session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
				}
				AuthenticationUtil.removeTFASessionAttributes(session);
			} else {
				// Returning false skips the AUTHENTICATION_MODE attribute that is set after the
				// try.
				return false;
			}
		} catch (LoginException exp) {
			// After a non-factor failure is recorded, a blocked user gets the user_blocked
			// exception in place of the original one. This applies even to a FACTOR_AUTH signal.
			if (!exp.getMessage().startsWith("FACTOR_AUTH~")) {
				ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, exp.getMessage());
			}
			if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
				throw new LoginException("ads.login.common.error.user_blocked");
			}
			throw exp;
		} catch (Exception exp) {
			// The thrown exception carries only a generic message; the original is logged at INFO.
			LOGGER.log(Level.INFO, "", exp);
			throw new LoginException("Error occured during authentication");
		} finally {
			// Runs on success and on failure, so the request always sees the final names, whether
			// reset or mapped.
			request.setAttribute("LOGIN_NAME", loginName);
			request.setAttribute("DOMAIN_NAME", domainName);
		}
		//sets session attribute to distinguish radius over http login
		session.setAttribute("AUTHENTICATION_MODE", 3);
		return true;
	}
}
