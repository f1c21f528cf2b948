/*
 * Authenticates, resets and changes passwords, unlocks accounts and connects accounts against an
 * AD LDS directory by calling native methods from the passwordSync library. Each operation first
 * calls openConnection, which stores the given details as host and checks them through the native
 * domainAuthenticate. Operations on an end user then call loadUserInformation, which sets the user
 * and objectClass fields read by the native call that follows. Connection and lookup failures
 * throw ADLDSException. Failures of the last native call in reset, change and unlock only set
 * eSTATUS, so callers must read getStatus to learn the outcome.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.adlds;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NativeErrorHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.json.JSONObject;

public class ADLDSHandler extends IDMBasePasswordSyncAppImpl
{
	static{
		// The library loads when the class is initialised; the native methods below cannot run
		// without it.
		System.loadLibrary("passwordSync");
	}
	private static Logger logger = Logger.getLogger("IDMFLogger");
	private final String iNITCTX="com.sun.jndi.ldap.LdapCtxFactory";
	private JSONObject host=null;
	private JSONObject status = new JSONObject();
	private String user;
	private String objectClass;
	public native String domainAuthenticate(String hostname,String userName,String password,String baseDN,String port,String sslPort,boolean isDN);
	public native static JSONObject getUserAccount(String hostName,String adminDN,String adminPassword,String baseDN,String port, String sslPort,String username,boolean isDN, String mappedAppAttribute);
	public native String resetPassword(String hostname,String adminDN,String adminPassword,String baseDN,String port,String sslPort, String endUserDN, String newPassword, JSONObject params);
	public native String changePassword(String hostname,String adminDN,String adminPassword,String baseDN,String port,String sslPort,  String endUserDN, String newPassword, JSONObject params);
	public native String unlockUserAccount(String hostname,String adminDN,String adminPassword,String baseDN,String port, String sslPort, String endUserDN, JSONObject params);
	public native String userAuthenticate(String hostname, String port, String sslPort, String userName, String userPwd);
	
	public static boolean isValidDN(String name) {
	        boolean b = false;

	        try {
	            // LdapName accepts only a DN with valid syntax, so CN=Admin,DC=local gives true
	            // and a plain admin gives false; the result is passed as isDN to the native calls.
	            new LdapName(name);
	            b = true;
	        } catch (InvalidNameException e) {
	        	
	        	logger.log(Level.INFO, "{0} is not valid DN", name);
	        }

	        return b;
	    }
	
	private String getConnection() throws Exception
	{
		boolean isDN=isValidDN(host.getString("USER_NAME"));
		
		// String.valueOf lets ports arrive as numbers or strings, so 389 and "389" both pass on as
		// "389".
		String users=domainAuthenticate(host.getString("HOST_NAME"), host.getString("USER_NAME"),
				host.getString("PASSWORD"), 
				host.getString("DOMAIN_NAME"), String.valueOf(host.get("LDAP_PORT")),String.valueOf(host.get("SSL_PORT")),isDN);
		
		return users;
		
		
	}
	
	private void openConnection(JSONObject host) throws Exception
	{
		this.host=host;
		String err=getConnection();
		
		// Any result other than "0" is handled as a failure. When the lookup returns the code
		// unchanged, no specific message exists and the generic host_error key is used instead.
		if(!err.equals("0"))
		{
			
			String errorCode = NativeErrorHandler.findNonADNativeError( err, "idm.native.error.adlds" );
			if( err.equals( errorCode ) )
			{
				status.put( "eSTATUS", "idm.nonad.pwdsync.adlds.host_error" );
			}
			else
			{
				status.put( "eSTATUS", errorCode );
			}

			throw new ADLDSException( status.getString( "eSTATUS" ) );
			
		}
		
	
	}
	
	private void closeConnection()
	{
		logger.log(Level.INFO, "AD LDS connection closed.");
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean loadUserInformation(String username) throws Exception
	{
		// Clearing the fields first keeps a previous lookup's DN and objectClass out of this one.
		user = null;
		objectClass = null;
		logger.log(Level.INFO, "Mapped Attribute for AD LDS Server is::{0} ",host.getString("MAPPED_APP_ATTRIBUTE"));
		boolean isDN=isValidDN(host.getString("USER_NAME"));
		JSONObject obj=getUserAccount(host.getString("HOST_NAME"), host.getString("USER_NAME"),
				host.getString("PASSWORD"), 
				host.getString("DOMAIN_NAME"), String.valueOf(host.get("LDAP_PORT")),String.valueOf(host.get("SSL_PORT")), username, isDN,
				host.getString("MAPPED_APP_ATTRIBUTE"));
		
		logger.log(Level.INFO, "User Status returned from ADLDS Server is {0}",obj);
		// The method returns true only when a distinguishedName comes back. Every other path ends
		// in the ADLDSException below, and a null result is recorded as connect_error.
		if(obj!=null){
			if(obj.has("errorCode"))
			{
				String errorCode = obj.optString("errorCode", null);
				if(errorCode.equalsIgnoreCase("user_not_found"))
				{
					status.put( "eSTATUS","idm.nonad.pwdsync.adlds.user_not_found");
				}
				else if(errorCode.equalsIgnoreCase("multiple_accounts_matched"))
				{
					status.put( "eSTATUS","idm.nonad.pwdsync.adlds.multiple_account_match");
				}
			}
			else if(obj.has("distinguishedName"))
			{
				user = obj.optString("distinguishedName", null);
				objectClass = obj.optString("objectClass", null);
				return  true;
			}
			else
			{	
				status.put( "eSTATUS","idm.nonad.pwdsync.adlds.user_not_found");
			}
			
			
		}
		else{
			status.put( "eSTATUS","idm.nonad.pwdsync.adlds.connect_error");
		}
		throw new ADLDSException( status.getString( "eSTATUS" ) );
		
	
	}
	
	private JSONObject getHostInfo(JSONObject details) throws Exception
	{
		// With PARAMS present, every parameter is copied into host, so DOMAIN_NAME and the ports
		// must come from there; without it, only DOMAIN_NAME and the two ports are taken from the
		// top level.
		this.host =new JSONObject();
		
		host.put("HOST_NAME", details.getString("HOST_NAME"));
		host.put("USER_NAME", details.getString("USER_NAME"));
		host.put("PASSWORD", details.getString("PASSWORD"));
		if(details.has("PARAMS"))
		{
			JSONObject parameter = details.getJSONObject("PARAMS");
			Iterator it = parameter.keys();
			while (it.hasNext()) {
			    String pName = it.next().toString();
			    host.put(pName, parameter.getString(pName));
			}
		}
		else
		{
			host.put("DOMAIN_NAME", details.getString("DOMAIN_NAME"));
		    host.put("LDAP_PORT",String.valueOf(details.get("LDAP_PORT")));
		    host.put("SSL_PORT",String.valueOf(details.get("SSL_PORT")));
		}
		
		return host;
		
	}
	

	public boolean authenticate(JSONObject details) throws Exception {
		// A connection failure surfaces as the ADLDSException thrown from openConnection; reaching
		// the return means the check passed.
		openConnection(getHostInfo(details) );
		
		return true;
	}

	@SuppressWarnings("static-access")
	public void resetPassword(JSONObject details) throws Exception {
		// Unlike authenticate, the raw details become host, so NEW_PASSWORD, DOMAIN_NAME, the
		// ports and MAPPED_APP_ATTRIBUTE must be top-level keys.
		openConnection(details);
		
		// loadUserInformation either returns true or throws, so END_USER_DN always holds the DN
		// found by the lookup when the native call runs.
		if(loadUserInformation(details.getString("END_USER_NAME")))
		{
			details.put("END_USER_DN", user);
		}
		
		boolean isDN=isValidDN(host.getString("USER_NAME"));
		
		JSONObject props = new JSONObject();
        props.put("objectClass", objectClass);
        props.put("isDN", isDN);
       
		
		String err=resetPassword(host.getString("HOST_NAME"), host.getString("USER_NAME"),
				host.getString("PASSWORD"), 
				host.getString("DOMAIN_NAME"), String.valueOf(host.get("LDAP_PORT")),String.valueOf(host.get("SSL_PORT")),
				details.getString("END_USER_DN"), host.getString("NEW_PASSWORD"),props);
		
		// A failure here is not thrown; it is only recorded as eSTATUS, with
		// password_reset_failure used when the error code has no mapped message.
		if(!err.equals("0"))
		{
			
			String errorCode = NativeErrorHandler.findNonADNativeError( err, "idm.native.error.adlds" );
			if( err.equals( errorCode ) )
				status.put( "eSTATUS", "idm.nonad.pwdsync.adlds.password_reset_failure" );
			else
				status.put( "eSTATUS", errorCode );
			
		}else{
			logger.log(Level.INFO,"Password Reset in AD LDS Server for the user: {0} is done",details.getString("END_USER_NAME"));
			status.put( "sSTATUS", "idm.nonad.pwdsync.adlds.password_reset_success" );
		}
		
	}
	
	@SuppressWarnings("static-access")
	public void changePassword(JSONObject details) throws Exception {

		openConnection(details);
		
		if(loadUserInformation(details.getString("END_USER_NAME")))
		{
			details.put("END_USER_DN", user);
		}
		
		boolean isDN=isValidDN(host.getString("USER_NAME"));
		JSONObject props = new JSONObject();
        props.put("objectClass", objectClass);
        props.put("isDN", isDN);
	    
		String err=changePassword(host.getString("HOST_NAME"), host.getString("USER_NAME"),
				host.getString("PASSWORD"), 
				host.getString("DOMAIN_NAME"), String.valueOf(host.get("LDAP_PORT")),String.valueOf(host.get("SSL_PORT")),
				details.getString("END_USER_DN"), host.getString("NEW_PASSWORD"),props);
		
		if(!err.equals("0"))
		{
			String errorCode = NativeErrorHandler.findNonADNativeError( err, "idm.native.error.adlds" );
			if( err.equals( errorCode ) )
				status.put( "eSTATUS", "idm.nonad.pwdsync.adlds.password_reset_failure" );
			else
				status.put( "eSTATUS", errorCode );
		}else{
			logger.log(Level.INFO,"Password Change in AD LDS Server for the user: {0} is done",details.getString("END_USER_NAME"));
			status.put( "sSTATUS", "idm.nonad.pwdsync.adlds.password_change_success" );
		}
	
		
	}
	
	@SuppressWarnings("static-access")
	public void unlockUser(JSONObject details) throws Exception {

	    openConnection(details);
		
		if(loadUserInformation(details.getString("END_USER_NAME")))
		{
			details.put("END_USER_DN", user);
		}
		
		boolean isDN=isValidDN(host.getString("USER_NAME"));
		JSONObject props = new JSONObject();
        props.put("objectClass", objectClass);
        props.put("isDN", isDN);
	    
		// Unlocking sends no password, only the DN and the objectClass and isDN properties.
		String err=unlockUserAccount(host.getString("HOST_NAME"), host.getString("USER_NAME"),
				host.getString("PASSWORD"), 
				host.getString("DOMAIN_NAME"), String.valueOf(host.get("LDAP_PORT")),String.valueOf(host.get("SSL_PORT")),
				details.getString("END_USER_DN"), props);
		
		if(!err.equals("0"))
		{
			String errorCode = NativeErrorHandler.findNonADNativeError( err, "idm.native.error.adlds" );
			
			logger.log(Level.INFO, "Account Unlock failed {0}",errorCode);
			
			if( err.equals( errorCode ) )
				status.put( "eSTATUS", "idm.nonad.pwdsync.adlds.account_unlock_failure" );
			else
				status.put( "eSTATUS", errorCode );
		}else{
			logger.log(Level.INFO,"Account Unlock in AD LDS system for the user: {0} is done",details.getString("END_USER_NAME"));
			status.put( "sSTATUS", "idm.nonad.pwdsync.adlds.account_unlock_success");
		}
	
	}

	public JSONObject getStatus()
	{
		
		try
		{
		
			if(status.has("eSTATUS"))
			{
				// The suffix turns each key into its display key, so
				// idm.nonad.pwdsync.adlds.user_not_found becomes
				// idm.nonad.pwdsync.adlds.user_not_found_message. eSTATUS wins, and neither key is
				// ever removed.
				status.put("DISPLAY_MESSAGE", status.get("eSTATUS")+"_message");
			}
			else if(status.has("sSTATUS"))
			{
				status.put("DISPLAY_MESSAGE", status.get("sSTATUS")+"_message");
			}
		}
		catch( Exception e )
		{
			logger.log(Level.INFO, "Exception :: ", e );
		}
		
		return status;
	}

	public boolean connectAccount(JSONObject details) throws Exception {
		
		boolean userExist=false;
		String username = details.getString( "USER_NAME" );
		String password = details.getString( "PASSWORD" );
		
		// The admin credentials replace USER_NAME and PASSWORD so that openConnection uses them.
		// The caller's details object is changed in place, and if the connection or lookup throws,
		// it keeps the admin values.
		details.put( "USER_NAME", details.getString( "ADMIN_USER_NAME" ) );
		details.put( "PASSWORD", details.getString( "ADMIN_PASSWORD" ) );
		
		openConnection(details);
		if(loadUserInformation(username))
		{
			userExist=true;
			details.put( "USER_DN", user );

			// The end user's own name and password are put back, and userAuthenticate then checks
			// the password against the DN found by the lookup rather than the typed name.
			details.put( "USER_NAME", username );
			details.put( "PASSWORD", password );
			String err=userAuthenticate(host.getString("HOST_NAME"),String.valueOf(host.get("LDAP_PORT")),
					String.valueOf(host.get("SSL_PORT")), details.getString( "USER_DN" ), details.getString( "PASSWORD" ));
			
			if(!err.equals("0"))
			{
				
				String errorCode = NativeErrorHandler.findNonADNativeError( err, "idm.native.error.adlds" );
				if( err.equals( errorCode ) )
					status.put( "eSTATUS", "idm.nonad.pwdsync.adlds.connect_error" );
				else
					status.put( "eSTATUS", errorCode );
				throw new ADLDSException( status.getString( "eSTATUS" ) );
			}

		}
		// loadUserInformation returns true or throws, so reaching this line always returns true.
		return userExist;
	}

}
