/*
 * Authenticates a login sent over the API and answers with JSON. apiAuthenticateUser decodes the
 * Base64 username and password and loads the user's login data through ProxyUserCredentials. It
 * rejects a user whose user_status is false, then calls authenticate and, on success, attaches the
 * auth data, user data and permissions to the reply. authenticate picks the domain from the login
 * name or the form and loads that domain's stored credentials. It then either compares a salted
 * password hash against the local account tables (after isValidAccount checks the account) or
 * binds through a domain controller using the inherited ADAuthenticator logic. The object is used
 * as a singleton, so the accountDO field is shared by every call.
 */
package com.calvodex.fap.secureserverapi.handler;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProxyAuthentication extends ADAuthenticator {
    
    /**
     * Set on each local authentication. Because one instance serves all callers, concurrent logins
     * write to this same field.
     */
    protected DataObject accountDO = null;
	/**
	 * Declared volatile for the double-checked locking in getInstance.
	 */
	private static volatile ProxyAuthentication instance = null;

	private static Logger logger = Logger.getLogger(ProxyAuthentication.class.getName());

	public static ProxyAuthentication getInstance() {
		if(instance == null) {
			synchronized (ProxyAuthentication.class) {
				if(instance == null) {
					instance = new ProxyAuthentication();
				}
			}
		}
		return instance;
	}
	
	/**
	 * The reply map holds message_type, status and, unless the user is rejected as inactive,
	 * message_response.authentication. That authentication map holds auth_data, user_data and
	 * user_permissions only when authenticate returns true. A failure to decode the password, or
	 * any exception from authenticate, sets status to "failure".
	 */
	public void apiAuthenticateUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		I18NUtils.getInstance();
		String userName = null;
		String password = null;
		HashMap<Object, Object> loginJson = new HashMap<Object, Object>();
	
		HashMap<Object, Object> authentication = new HashMap<Object, Object>();
		HashMap<Object, Object> message_response = new HashMap<Object, Object>();
		String domainName =  request.getParameter("domainName");
		
		String auth_type = request.getParameter("auth_type");
		// Choosing local authentication forces the local domain label, whatever domainName the
		// request carried.
		if(auth_type.equals("local_authentication")){
			domainName = "DataSecurityPlus Authentication";
		}
			try {

				String encodeduserName = (String)request.getParameter("username");
				// Both username and password arrive Base64-encoded and are turned into text with
				// the platform default charset.
				byte[] decodedBytes = Base64.getDecoder().decode(encodeduserName);
				userName = new String(decodedBytes);
			}catch(Exception ex) {
				message_response.put("status", "failure");
				logger.log(Level.WARNING, "Exception in getting pass{0} ", ex);
			}
			// The returned map is read below under the keys user_data, auth_data and
			// user_permissions.
			HashMap<String, HashMap> userMap = ProxyUserCredentials.getLoginDataForUser(userName, domainName);
			message_response.put("message_type", "authentication");
			message_response.put("status", "success");
			
			HashMap userstatus = userMap.get("user_data");
			// Only an explicit false user_status rejects the user; a map without that key goes on
			// to the password check.
			if((userstatus.containsKey("user_status")) && !(boolean)userstatus.get("user_status")) {
				message_response.put("status", "failure");
				message_response.put("error_description", "Unauthorized Access.\n"
				+ "Please Configure using Administrator.");
				logger.log(Level.WARNING, "No such admin user found");
			}else {
				try {
					String encodedPassword = (String)request.getParameter("password");
					byte[] decodedBytes = Base64.getDecoder().decode(encodedPassword);
					password = new String(decodedBytes);
					}catch(Exception ex) {
						message_response.put("status", "failure");
						logger.log(Level.WARNING, "Exception in getting pass{0} ",ex);
					}
					try {
					// "System" is passed as the service name used to look up a local account. A
					// wrong password reaches this caller as a LoginException caught below. A false
					// result, which authenticate returns after swallowing another exception,
					// leaves loginJson empty while status stays as it was.
					boolean auth_result = authenticate(userName,"System",domainName,password);
					if(auth_result) {
						loginJson.put("auth_data", new JSONObject(userMap.get("auth_data")));
			   			loginJson.put("user_data", new JSONObject(userMap.get("user_data")));
						loginJson.put("user_permissions", new JSONObject(userMap.get("user_permissions")));
						}
					}catch(Exception e) {
						message_response.put("status", "failure");
						logger.log(Level.WARNING, "Exception in authenticating username and pass{0} ",e);
					}
					// The authentication wrapper is added even when loginJson is empty.
					authentication.put("authentication", loginJson);
					message_response.put("message_response", authentication);
				}	 
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(message_response));	
	}
	
	private boolean authenticate(String loginName,String serviceName,String domainName,String password)throws LoginException {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		boolean result = false;
		try { 
			
			 // The backslash form is checked first, so "CORP\a@b" splits at the backslash into
			 // domain "CORP" and login "a@b".
			 int backSlashindex = loginName.indexOf("\\");
	         int atIndex = loginName.indexOf("@");
			 String userDomainName = null;
			 Long userDomainID = null;
			 Properties properties = new Properties();
			 Long sourceId;
		
		     if(backSlashindex != -1){
		         userDomainName = loginName.substring(0, backSlashindex);
		         loginName = loginName.substring(backSlashindex + 1);
		
		         // The domain id is tried three ways: upper-cased, then as typed, then as the
		         // form's domain. For "corp\alice" the lookups are "CORP", then "corp", then
		         // domainName.
		         userDomainID = DomainDetailsAPI.getDomainID(userDomainName.toUpperCase());
		         if(userDomainID == null) {
		             userDomainID = DomainDetailsAPI.getDomainID(userDomainName);
		            		if(userDomainID == null) {
		            			userDomainID = DomainDetailsAPI.getDomainID(domainName);
		            		}
		         }
		         sourceId = DspSourceManager.getInstance().getSourceIDFromDomainID(userDomainID);
		         properties = DspSourceManager.getInstance().getSource(sourceId).getCredentialAsProp();
		     }
		     else if(atIndex != -1){
		            userDomainName = loginName.substring(atIndex + 1);
		            loginName = loginName.substring(0, atIndex);
		            userDomainID = DomainDetailsAPI.getDomainID(userDomainName);
		            
		            if(userDomainID == null) {
		            
		                userDomainID = DomainDetailsAPI.getDomainID(domainName);
		            		}
		            	sourceId = DspSourceManager.getInstance().getSourceIDFromDomainID(userDomainID);
						properties = DspSourceManager.getInstance().getSource(sourceId).getCredentialAsProp();
		        }
		    else if(domainName != null && !domainName.equals("DataSecurityPlus Authentication")){
						sourceId = DspSourceManager.getInstance().getSourceIDFromDomainID(DomainDetailsAPI.getDomainID(domainName));
						properties = DspSourceManager.getInstance().getSource(sourceId).getCredentialAsProp();
		    	}
		    	
		        
		    if(properties.get("DOMAIN_CONTROLLER_LIST") != null){
		           ArrayList list = (ArrayList)properties.get("DOMAIN_CONTROLLER_LIST");
		        }
		
		    // The source's flat name replaces domainName. With empty properties this is null, so
		    // the local label below sends the login down the local account path.
		    domainName=  properties.getProperty("DOMAIN_FLAT_NAME");
		        
		    if(domainName == null){
		        domainName = "DataSecurityPlus Authentication";
		    }
		    	if(domainName.equals("DataSecurityPlus Authentication")){
			    	try {
				        // isValidAccount throws before any password comparison if the account
				        // tables are missing, the user is disabled or locked out, or the hash
				        // algorithm is unsupported.
				        accountDO = AuthDBUtil.getAccountDO(loginName, serviceName,domainName);
				        isValidAccount(accountDO);
				        Row pwdRow = accountDO.getFirstRow("AaaPassword");
		        
						String pwdFrmDB = (String)pwdRow.get("PASSWORD");
						String salt = (String)pwdRow.get("SALT");
						String algorithm = (String)pwdRow.get("ALGORITHM");
		        
				        // The supplied password is hashed with the stored salt and algorithm, and
				        // the result is compared as a string with the stored hash.
				        String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorithm);
				        result = pwdFrmDB.equals(encPwd);
				        if(!result) {
				           throw new LoginException(rb.getString("fap.FAPADAuthenticator.Invalid_loginNamepassword"));
				        }
		        
			    	}catch(DataAccessException dae){
			        throw new PAMException(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"), dae);
			        
			    	}catch(LoginException e) {
			    		throw new LoginException(rb.getString(e.getMessage()));
			        }
		        
		        } else {
		        	// The flag is rewritten as the string "true" or "false". If the property is
		        	// absent, toString throws and the generic handler below returns false.
		        	if(Boolean.parseBoolean(properties.get("IS_AUTHENTICATION_REQUIRED").toString())) {
		        		properties.put("IS_AUTHENTICATION_REQUIRED", "true");
		        		}
		        	else {
		        		properties.put("IS_AUTHENTICATION_REQUIRED", "false");
		        		}
			        // A reachable domain controller is looked up first with the stored source
			        // credentials. If none is found, the lookup is retried with the user's own
			        // name and password written into properties.
			        String dcName = ADHandler.getValidDcName(properties);
			        if(dcName == null)
			        {
						logger.log(Level.INFO, "GetValidDcName failed . Trying to use user entered credentials ...");
						properties.put("USER_DISTINGUISHED_NAME", loginName);
						properties.put("USER_NAME", loginName);
						properties.put("PASSWORD", password);
			            dcName = ADHandler.getValidDcName(properties);
			        }
			        if(dcName != null) {
			            // The bind is done by the inherited ADAuthenticator method. If no
			            // controller was found, result stays false and the LoginException below is
			            // thrown.
			            result = super.authenticateUser(dcName, domainName, loginName, password, false);
			            
			        }
			            
			         
			         if(!result) {
				           throw new LoginException(rb.getString("fap.FAPADAuthenticator.Invalid_loginNamepassword"));
				        }
			        
			        logger.log(Level.FINE, "Authentication Result for User {0} is {1}", new Object[]{loginName, result});
			        }
	        
	        
		    } catch (LoginException loginException) {	
		    	
		        String message = "fap.auditing.logon.failure";
		        if(loginException.getMessage() == null) {
		            message = "fap.auditing.logon.failure";
		        } else if(loginException.getMessage().contains(rb.getString("fap.FAPADAuthenticator.Invalid_loginNamepassword"))) {
		        	message = "fap.auditing.logon.Invalid_loginNamepassword";
        		} else if(loginException.getMessage().contains(rb.getString("fap.FAPADAuthenticator.No_such_account_configured_for"))) {
		            message = "fap.auditing.logon.No_such_account_configured_for";
        		} 
		        // Every login failure is rethrown as a new LoginException carrying the same
		        // message, so apiAuthenticateUser sees it as an exception rather than a false
		        // result.
		        throw new LoginException(loginException.getMessage());
		    } catch (Exception e) { 
		    	
		        String message = "fap.auditing.logon.failure";
		        if(e.getMessage() == null) {
		            message = "fap.auditing.logon.failure";
		        } else if(e.getMessage().contains(rb.getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"))) {
                    message = "fap.auditing.logon.DataAccessException_occured_while_fetching_account";  
		        }
		        // Any other failure is only printed, and the method falls through to return
		        // result.
		        e.printStackTrace();
       
        	}
			return result;
		}
    /**
     * Checks run in this order: null object, AaaAccount, AaaPassword and AaaUserStatus tables
     * present, status not DISABLED, no active lockout, algorithm bcrypt or MD5. The first failed
     * check throws; if all pass, the method returns true.
     */
    private static boolean isValidAccount(DataObject accountDO) throws LoginException {
    	
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            if(accountDO == null) {
                throw new PAMException(rb.getString("fap.FAPADAuthenticator.Account_DO_fetched_is_null"));
            } else if(!accountDO.containsTable("AaaAccount")) {
                throw new LoginException(rb.getString("fap.FAPADAuthenticator.No_such_account_configured_for"));
                } else if(!accountDO.containsTable("AaaPassword")) {
                    throw new LoginException(rb.getString("fap.FAPADAuthenticator.No_password_configured_for_this"));
                } else if(!accountDO.containsTable("AaaUserStatus")) {
                    throw new LoginException(rb.getString("fap.FAPADAuthenticator.no_such_user_is_configured"));
                } else {
                    Row userStatusRow = accountDO.getRow("AaaUserStatus");
                    String userStatus = (String)userStatusRow.get("STATUS");
                    if("DISABLED".equalsIgnoreCase(userStatus)) {
                    	
                        throw new LoginException(rb.getString("fap.FAPADAuthenticator.user_is_disabled_in_exchange_reporter_plus"));
                    }
                    Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
                    // A BADLOGIN status stays locked while UPDATEDTIME plus the interval in
                    // minutes has not yet passed, and an interval of zero or less never unlocks.
                    // With an interval of 30 and an update at time T, the lock holds until T +
                    // 1,800,000 ms. After that the status is reset to ACTIVE and saved.
                    if((pstatsRow != null) && pstatsRow.get("STATUS").equals("BADLOGIN")) {
                        int updateInterval = (Integer)accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
                        long statusUpdatedTime = (Long)accountDO.getFirstValue("AaaPasswordStatus", "UPDATEDTIME");
                        if((updateInterval == -1) || (updateInterval <= 0) || (statusUpdatedTime + updateInterval * 60 * 1000 >= System.currentTimeMillis())) {
                            logger.info("AAA :: Login failed due to lockout ");
                            
                            throw new LoginException("Account Locked Out");
                        } else {
                            logger.info("AAA :: Setting user status as ACTIVE ");
                            Row passStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
                            passStatusRow.set("STATUS", "ACTIVE");
                            passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                            accountDO.updateRow(passStatusRow);
                            // The saved object is assigned to the parameter, which in this static
                            // method shadows the instance field, so the caller's accountDO
                            // reference is not replaced.
                            accountDO = DataAccess.update(accountDO);
                            logger.info("AAA :: Setting user status as ACTIVE - Completed");
                            
                        }
                    }
                    Row passwordRow = accountDO.getFirstRow("AaaPassword");
                    String algorithm = (String)passwordRow.get("ALGORITHM");
                    // Any other algorithm, or a missing one, is rejected with a PAMException.
                    if((algorithm == null) || (!algorithm.equals("bcrypt") && !algorithm.equals("MD5"))) {
                        
                        throw new PAMException(rb.getString("fap.FAPADAuthenticator.Unknown_algorithm_only_MD5_is"));
                    }
                }
            } catch (DataAccessException dae) {
                   dae.printStackTrace();
                   // A database failure is printed, then rethrown wrapped in a PAMException with
                   // the localized fetch-failure message.
                   throw new PAMException(ResourceBundleMgr.getInstance().getBundle().getString("fap.FAPADAuthenticator.DataAccessException_occured_while_fetching_account"), dae);
               }
            

	return true;
	} 
													
}
