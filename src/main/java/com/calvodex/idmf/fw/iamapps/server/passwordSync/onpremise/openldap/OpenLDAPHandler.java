/*
 * Carries out password sync against an OpenLDAP server by calling native functions from the
 * passwordSync library. Callers treat a returned "0" as success and pass any other string to
 * NativeErrorHandler to get a message key. Each public operation first calls openConnection, which
 * stores the host settings in the host field and checks the admin bind through domainAuthenticate.
 * A user lookup then sets the user field to the account that the later native calls target.
 * Results go into the shared status object as eSTATUS or sSTATUS, and getStatus adds a
 * DISPLAY_MESSAGE key derived from them.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NativeErrorHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OpenLDAPHandler extends IDMBasePasswordSyncAppImpl {

static {
// The native methods below bind to this library when the class initializes; if the library cannot
// be loaded, initialization fails with UnsatisfiedLinkError.
System.loadLibrary("passwordSync");  
}

private static Logger logger = Logger.getLogger("IDMFLogger");    
private final String iNITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
/**
 * Set by openConnection and by getHostInfo, and read by every native call, so openConnection must
 * run before loadUserInformation or any password call.
 */
private JSONObject host = null;
/**
 * Shared by all calls on this instance; keys are only added or overwritten here, never removed,
 * and getStatus checks eSTATUS before sSTATUS.
 */
private JSONObject status = new JSONObject();

/**
 * Holds the account value that getUserAccount returned; loadUserInformation resets it to null
 * before each lookup.
 */
private String user;
    
native public String domainAuthenticate(String domainUrl, String username, String password, String DomainName,String ldapPort, String sldapPort, boolean checkPwdModifyExt);	
/**
 * The result of getUserAccount is either an account value, the literal user_not_found or
 * multiple_accounts_matched, or null, as loadUserInformation handles it.
 */
native public static String getUserAccount(String hostName, String domainUserName, String domainPassword, String domainName,String ldapPort, String sldapPort, String endUser,String appAttribName);   native public String resetPassword(String hostName, String domainUserName, String domainPassword, String domainName,String ldapPort, String sldapPort, String endUserDn,String newPassword, boolean isLdapExtPwdModify);
native public String changePassword(String hostName, String domainUserName, String domainPassword, String domainName,String ldapPort, String sldapPort, String endUserDn,String newPassword, boolean isLdapExtPwdModify);
native public String userAuthenticate(String hostName, String ldapPort, String sldapPort, String endUserAccount, String password);

private String getConnection() throws Exception {
    // Ports go through String.valueOf so numeric and string JSON values both work; a missing
    // CHECK_PWD_MODIFY_EXT counts as false.
    return domainAuthenticate(host.getString("HOST_NAME"), host.getString("USER_NAME"), host.getString("PASSWORD"), host.getString("DOMAIN_NAME"), String.valueOf(host.get("LDAP_PORT")),String.valueOf(host.get("SSL_PORT")), host.optBoolean("CHECK_PWD_MODIFY_EXT"));
}

private void openConnection(JSONObject host) throws Exception{
    this.host = host;
    String err = getConnection();
    if(!err.equals("0")){
        String errorCode = NativeErrorHandler.findNonADNativeError(err, "idm.native.error.openldap");
        // findNonADNativeError hands back its input unchanged when no mapping exists, so the
        // generic host_error key is used in that case.
        if(err.equals(errorCode)) {
            status.put("eSTATUS", "idm.nonad.pwdsync.openldap.host_error");
        } else {
            status.put("eSTATUS", errorCode);
        }
        // The stored key becomes the exception message; resetPassword catches this type and copies
        // the message back into eSTATUS.
        throw new OpenLDAPException(status.getString("eSTATUS"));
    }
}	

private void closeConnection() {
    // Only logs a message: no connection handle is kept in Java, since every native call receives
    // the full credentials.
    logger.log(Level.INFO, "OpenLDAP connection closed.");
}

/**
 * Builds an LDAP {SSHA} value by taking SHA-1 of the UTF-8 password followed by an 8-byte random
 * salt and Base64-encoding digest plus salt. For example, 20 digest bytes plus 8 salt bytes make
 * 28 bytes, which encode to 40 characters, so 46 characters in all.
 */
private static String getSSHAPassword(String password) throws Exception {
    byte[] salt = new byte[8];
    new SecureRandom().nextBytes(salt);
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    md.update(password.getBytes(StandardCharsets.UTF_8));
    md.update(salt);
    byte[] digest = md.digest();
    byte[] hashWithSalt = new byte[digest.length + salt.length];
    System.arraycopy(digest, 0, hashWithSalt, 0, digest.length);
    System.arraycopy(salt, 0, hashWithSalt, digest.length, salt.length);
    return "{SSHA}" + Base64.getEncoder().encodeToString(hashWithSalt);
}

/**
 * Returns true only after setting user. Every other path records eSTATUS and throws
 * OpenLDAPException, so this method never returns false.
 */
private boolean loadUserInformation(String username) throws Exception{
    user = null;
    String userData = null;
    String appAttribName;
    if(host.optBoolean("IS_AUTO_LINKING_ENABLED")){
        // With auto-linking on, the lookup attribute comes from the app's mapping; APP_CONFIG_ID
        // must be stored as a Long or this cast throws ClassCastException.
        appAttribName =  IDMAttributeHandler.getMappedAttributeforApp((Long)host.get("APP_CONFIG_ID"));
    }
    else{
        appAttribName= "default";
    }
    logger.log(Level.INFO,"Mapped Attribute for Open LDAP Server is {0}",appAttribName);
    userData = getUserAccount(host.getString("HOST_NAME"), host.getString("USER_NAME"), host.getString("PASSWORD"), host.getString("DOMAIN_NAME"),String.valueOf(host.get("LDAP_PORT")), String.valueOf(host.get("SSL_PORT")), username,appAttribName);
    logger.log(Level.INFO,"User Status returned from Open LDAP Server is {0}",userData);
    if(userData != null){
        if(userData.equalsIgnoreCase("user_not_found")) {
            status.put("eSTATUS", "idm.nonad.pwdsync.openldap.user_not_found");
        } else if(userData.equalsIgnoreCase("multiple_accounts_matched")){
            status.put("eSTATUS", "idm.nonad.pwdsync.openldap.multiple_account_match");
        } else {
            user = userData;
            return true;
        } 
	
    } else {
        // A null result is reported the same way as user_not_found.
        status.put("eSTATUS", "idm.nonad.pwdsync.openldap.user_not_found");
    }
    throw new OpenLDAPException(status.getString("eSTATUS"));
}

/**
 * Replaces the host field with a fresh object holding copies of the connection fields. When PARAMS
 * is present, its entries are copied in place of DOMAIN_NAME and the two ports, each read with
 * getString.
 */
private JSONObject getHostInfo(JSONObject details) throws Exception {
    host = new JSONObject();
    host.put("HOST_NAME", details.getString("HOST_NAME"));
    host.put("USER_NAME", details.getString("USER_NAME"));
    host.put("PASSWORD", details.getString("PASSWORD"));     

    if(details.has("PARAMS")) {
        JSONObject parameter = details.getJSONObject("PARAMS");
        Iterator it = parameter.keys();
        while (it.hasNext()) {
            String pName = it.next().toString();
            host.put(pName, parameter.getString(pName));
        }
    } else {
        host.put("DOMAIN_NAME", details.getString("DOMAIN_NAME"));
        host.put("LDAP_PORT", String.valueOf(details.get("LDAP_PORT")));
        host.put("SSL_PORT", String.valueOf(details.get("SSL_PORT")));
    }
    return host;
}

@Override
public boolean authenticate(JSONObject details) throws Exception {
    JSONObject hostDetails = getHostInfo(details);
    // Added after getHostInfo builds the object, so the LDAP_EXT_PWD_MODIFY flag reaches
    // domainAuthenticate as CHECK_PWD_MODIFY_EXT.
    hostDetails.put("CHECK_PWD_MODIFY_EXT", details.optBoolean("LDAP_EXT_PWD_MODIFY"));
    openConnection(hostDetails);
    return true;
}

@Override
public void resetPassword(JSONObject details) throws Exception {
    try {
    // details itself becomes host, so NEW_PASSWORD read from host and END_USER_DN read from
    // details come from the same object.
    openConnection(details);
    if(loadUserInformation(details.getString("END_USER_NAME"))) {
        details.put("END_USER_DN", user);
    }
    // The password is hashed only when the password-modify extension is off. The method defaults
    // to SSHA, MD5 gets a {MD5} prefix on AuthUtil's output with an empty salt, and any other name
    // sends the password unchanged.
    String encryptMethod = details.optString("PASSWORD_HASH_METHOD", "SSHA");
    String newPassword = host.optString("NEW_PASSWORD", null);
    boolean isLdapExtPwdModify = details.optBoolean("LDAP_EXT_PWD_MODIFY");
    if(!isLdapExtPwdModify){
        if(encryptMethod.equalsIgnoreCase("MD5")) {
                newPassword = "{MD5}"+AuthUtil.getEncryptedPassword(newPassword, "", "MD5");
        } else if(encryptMethod.equalsIgnoreCase("SSHA")) {
                newPassword = getSSHAPassword(newPassword);
        }
    }
    String err = resetPassword(host.getString("HOST_NAME"), host.getString("USER_NAME"), host.getString("PASSWORD"), host.getString("DOMAIN_NAME"),String.valueOf(host.get("LDAP_PORT")), String.valueOf(host.get("SSL_PORT")), details.getString("END_USER_DN"),newPassword, isLdapExtPwdModify);
    if(!err.equals("0")) {
        String errorCode = NativeErrorHandler.findNonADNativeError(err, "idm.native.error.openldap");
        // No specific mapping was found, so the generic reset-failure key is used.
        if(err.equals(errorCode)) {
            status.put("eSTATUS", "idm.nonad.pwdsync.openldap.password_reset_failure");
        } else {
            status.put("eSTATUS", errorCode);
        }
    } else {
        logger.log(Level.INFO,"Password Reset in OpenLDAP Server for the user: {0} is done",details.getString("END_USER_NAME"));
        status.put("sSTATUS", "idm.nonad.pwdsync.openldap.password_reset_success");
    }
    } catch(OpenLDAPException ex) {
        if(ex.getMessage().equals("idm.nonad.pwdsync.openldap.user_password_invalid")){
            status.put("eSTATUS", "idm.nonad.pwdsync.openldap.server_outdated");
        }
        else{
        status.put("eSTATUS", ex.getMessage());
        }
    }
}   

@Override
public void changePassword(JSONObject details) throws Exception {
    // Follows the same steps as resetPassword but catches nothing, so a bind or lookup failure
    // reaches the caller as OpenLDAPException with eSTATUS already set.
    openConnection(details);
    if(loadUserInformation(details.getString("END_USER_NAME"))) {
        details.put("END_USER_DN", user);
    }
    String encryptMethod = details.optString("PASSWORD_HASH_METHOD", "SSHA");
    String newPassword = host.optString("NEW_PASSWORD", null);
    boolean isLdapExtPwdModify = details.optBoolean("LDAP_EXT_PWD_MODIFY");
    if(!isLdapExtPwdModify){
        if(encryptMethod.equalsIgnoreCase("MD5")) {
                newPassword = "{MD5}"+AuthUtil.getEncryptedPassword(newPassword, "", "MD5");
        } else if(encryptMethod.equalsIgnoreCase("SSHA")) {
                newPassword = getSSHAPassword(newPassword);
        }
    }
    String err = changePassword(host.getString("HOST_NAME"), host.getString("USER_NAME"), host.getString("PASSWORD"), host.getString("DOMAIN_NAME"),String.valueOf(host.get("LDAP_PORT")), String.valueOf(host.get("SSL_PORT")), details.getString("END_USER_DN"),newPassword, isLdapExtPwdModify);	
    if(!err.equals("0")){
        String errorCode = NativeErrorHandler.findNonADNativeError(err, "idm.native.error.openldap");
        // No specific mapping was found, so the generic change-failure key is used.
        if(err.equals(errorCode)) {
            status.put("eSTATUS", "idm.nonad.pwdsync.openldap.password_change_failure");
        } else {
            status.put("eSTATUS", errorCode);
        }
    } else {
        logger.log(Level.INFO,"Password Change in OpenLDAP Server for the user: {0} is done",details.getString("END_USER_NAME"));
        status.put("sSTATUS", "idm.nonad.pwdsync.openldap.password_change_success");	
    }
}

@Override
public JSONObject getStatus(){
    try{
        // Appends "_message" to the error key, or to the success key if there is no error. For
        // example, "idm.nonad.pwdsync.openldap.connect_error" becomes
        // "idm.nonad.pwdsync.openldap.connect_error_message". The status object itself is
        // returned.
        if (status.has("eSTATUS")) {
            status.put("DISPLAY_MESSAGE",status.get("eSTATUS")+"_message");
        } else if (status.has("sSTATUS")) {
            status.put("DISPLAY_MESSAGE",status.get("sSTATUS")+"_message");
        }
    }catch(Exception e){
        logger.log(Level.INFO,"Exception :: ",e);
    }
    return status;
}

@Override
public boolean connectAccount(JSONObject details) throws Exception{
    String username = details.getString("USER_NAME");
    String password = details.getString("PASSWORD");
    // The caller's details get the admin credentials before openConnection; details becomes host,
    // so the lookup binds as the admin.
    details.put("USER_NAME",details.getString("ADMIN_USER_NAME"));
    details.put("PASSWORD",details.getString("ADMIN_PASSWORD"));
    openConnection(details);
    if(loadUserInformation(username)){
        // The user's own name and password are written back into details, which is also host,
        // before the user-level bind.
        details.put("USER_NAME",username);
        details.put("USER_DN", user);
        details.put("PASSWORD",password);
        // Checks the end user's password by binding as the looked-up account rather than by the
        // given name.
        String err = userAuthenticate(host.getString("HOST_NAME"), String.valueOf(host.get("LDAP_PORT")), String.valueOf(host.get("SSL_PORT")), details.getString("USER_DN"), details.getString("PASSWORD"));
        if(!err.equals("0")){
            String errorCode = NativeErrorHandler.findNonADNativeError(err, "idm.native.error.openldap");
            if(err.equals(errorCode)) {
                status.put("eSTATUS","idm.nonad.pwdsync.openldap.connect_error");
            } else {
                status.put("eSTATUS", errorCode);
            }
            throw new OpenLDAPException(status.getString("eSTATUS"));

        } else {
            return true;
        }
    } else {
        return false;
    }   
}


}
