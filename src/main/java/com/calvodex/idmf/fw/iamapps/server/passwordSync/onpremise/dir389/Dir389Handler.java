/*
 * Performs password reset, password change, account unlock and account connection against a 389
 * Directory Server for the password-sync framework. Each operation first runs loadUserInformation,
 * which opens an admin connection through the shared Dir389Authentication instance, searches for
 * exactly one entry whose mapped attribute equals the escaped end-user name, and stores that
 * entry's DN in user. The operation then modifies that entry and closes the connection in a
 * finally block. Results accumulate as eSTATUS or sSTATUS keys in status, which getStatus copies
 * to DISPLAY_MESSAGE. The user, operation, status and connection fields are shared, so overlapping
 * calls on one instance interfere.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.dir389;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.json.JSONObject;

public class Dir389Handler extends IDMBasePasswordSyncAppImpl {
	
	 private static Logger logger = Logger.getLogger("IDMFLogger");
	 private final String iNITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
	 private JSONObject host = null;
	 private JSONObject status = null;
	 private DirContext dir389connection = null;
	 /**
	  * DN of the entry matched by loadUserInformation; every modify call targets it.
	  */
	 private String user;
	 /**
	  * Set to "reset" or "change" before passwordOps; it forms part of the log text and the
	  * success key.
	  */
	 String operation;
	 
	 /**
	  * After getHostInfo runs, this object and the handler refer to the same host settings object.
	  */
	 Dir389Authentication dir389auth = new Dir389Authentication();

	 public Dir389Handler()
	 {
	     dir389connection = null;
	     host = null;
	     status=new JSONObject();
	 }
	
	
	/*
     * Method to Initialize Host Connection
     */
    private void openConnection(JSONObject host) throws Exception {
		dir389connection = dir389auth.openConnection(host);
    }
    
    /*
     * Method to Close Ldap Connection
     */
    private void closeConnection(){
        // Failures are only logged, including the NullPointerException raised when no connection
        // was opened. This keeps the finally blocks from replacing the outcome already recorded.
        try{
            dir389connection.close();
            dir389connection = null;
            logger.log(Level.INFO, "Dir389 connection closed.");
        }catch(Exception e){
            logger.log(Level.INFO, "Exception :: ", e);
        }
    }
	
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        return dir389auth.authenticate(details);
    }
    
    
    /*
     * Method to get host info
     */ 
    private JSONObject getHostInfo(JSONObject details) throws Exception {
		host = dir389auth.getHostInfo(details);
        return host;
    }
    
    /*
     * Escapes the LDAP filter special characters of a value (RFC 4515)
     */
    private static String escapeLdapFilterValue(String value) {
        // A null value is returned unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Single pass, so replacement text is never escaped again; for example, "a*b(c)" becomes
        // "a\2ab\28c\29".
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /*
     * Method to Get user(End User) Info
     */
    private boolean loadUserInformation(JSONObject details) throws Exception {
		try {
			openConnection(getHostInfo(details));
		}
        catch (Dir389Exception e) {
            // Every Dir389Exception from connecting is reported as server_outdated, replacing the
            // more specific key chosen in Dir389Authentication.
            status.put("eSTATUS", "idm.nonad.pwdsync.dir389.server_outdated");
            throw new Dir389Exception((String) status.get("eSTATUS"));
        }
        catch (Exception e) {
            status.put("eSTATUS", "idm.nonad.pwdsync.dir389.internal_error");
            throw new Dir389Exception((String) status.get("eSTATUS"));
        }
		
        String dn = null;
        int resultCount = 0;
        String username = (String)details.get("END_USER_NAME");
		String mappedAppAttribute = (String)details.get("MAPPED_APP_ATTRIBUTE");
		logger.log(Level.INFO, "Mapped Attribute name for the provider is {0}",mappedAppAttribute);
		
		// Only the value is escaped; the attribute name is used as given, with no enclosing
		// parentheses. For example, uid and j*doe give uid=j\2adoe.
		String userSearchFilter = mappedAppAttribute+"="+escapeLdapFilterValue(username);
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Subtree search under DOMAIN_NAME. Result names are relative to that base, so the base is
		// appended to form the DN.
		NamingEnumeration results = dir389connection.search((String) host.get("DOMAIN_NAME"), userSearchFilter, constraints);
		while (results != null && results.hasMore()) {
			SearchResult sr = (SearchResult) results.next();
			// For example, result uid=jdoe,ou=People under base dc=corp gives
			// uid=jdoe,ou=People,dc=corp; with several results the last DN is kept.
			dn = sr.getName() + "," + (String) host.get("DOMAIN_NAME");
			resultCount++;
		}
		// No match gives user_not_found. When a DN was found, a count of at most 1 means exactly
		// one match, which succeeds; more gives multiple_accounts_matched.
		if (dn == null) {
			status.put("eSTATUS", "idm.nonad.pwdsync.dir389.user_not_found");
		}
        else if (resultCount <= 1) {
            user = dn;
            return true;
        }
		else {
			status.put("eSTATUS", "idm.nonad.pwdsync.dir389.multiple_accounts_matched");
		}
		
		// Only the single-match case returns, and it returns true, so callers' false branches are
		// never taken from here.
		throw new Dir389Exception((String) status.get("eSTATUS"));	
    }
	
    public void passwordOps(JSONObject details) throws Exception {
		try {
			if (loadUserInformation(details)) {
				ModificationItem[] mods = new ModificationItem[1];
				// MD5 is the default. SSHA produces a SHA-1 digest with an empty salt and a {SHA}
				// prefix. Any other method sends the new password unchanged.
				String encryptMethod = details.optString("ENCRYPT_METHOD", "MD5");
				String password = (String) details.get("NEW_PASSWORD");
				if (encryptMethod.equalsIgnoreCase("MD5")) {
					password = "{MD5}" + AuthUtil.getEncryptedPassword(password, "", "MD5");
				}
				else if (encryptMethod.equalsIgnoreCase("SSHA")) {
					password = "{SHA}" + AuthUtil.getEncryptedPassword(password, "", "SHA-1");
				}
				Attribute passwordAttr = new BasicAttribute("userpassword", password);
				// REPLACE_ATTRIBUTE overwrites all existing userpassword values with this one.
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, passwordAttr);
				dir389connection.modifyAttributes(this.user, mods);
				logger.log(Level.INFO, "Password {0} in Dir389 system for the user: {1} has done", new Object[]{ operation, (String) details.get("END_USER_NAME") });
				status.put("sSTATUS", "idm.nonad.pwdsync.dir389.password_" + operation + "_success");
			}
		}
		catch (Exception e) {
			// Errors are recorded, not rethrown, so callers learn the outcome only from getStatus.
			// A message containing 50 is reported as insufficient rights; otherwise a key already
			// set by loadUserInformation is kept, or internal_error is used.
			String message = e.getMessage();
			if (message.contains("50")) {
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.insufficient_right_to_user");
			}
			else {
				status.put("eSTATUS", status.optString("eSTATUS", "idm.nonad.pwdsync.dir389.internal_error"));
			}
			logger.log(Level.INFO, "Problem while resetting password in Dir389 server: [{0}]", message);
		}
		finally {
			closeConnection();
		}
    }
    /* Method to Reset password in Dir389 system */
	@Override
	public void resetPassword(JSONObject details) throws Exception {
		// Reset and change send the same modification; they differ only in the logged text and the
		// success key.
		operation="reset";
		passwordOps(details);
	}

	/* Method to Change password in Dir389 system */
	@Override
	public void changePassword(JSONObject details) throws Exception {
		operation="change";
		passwordOps(details);
	}

	/* Method to Unlock a Account in Dir389 system */
	@Override
	public void unlockUser(JSONObject details) throws Exception {
		try {
			ModificationItem[] mods = new ModificationItem[1];
			if (loadUserInformation(details)) {
				try {
					// The two attributes are removed in separate calls. If the first removal
					// fails, for example because the attribute is absent, the second is not
					// attempted and the error branch below sets the status.
					mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("accountUnlockTime"));
					dir389connection.modifyAttributes(this.user, mods);
					mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("passwordRetryCount"));
					dir389connection.modifyAttributes(this.user, mods);
					status.put("sSTATUS", "idm.nonad.pwdsync.dir389.account_unlock_success");
				}
				catch (Exception e) {
					String message = e.getMessage();
					if (message.contains("No Such Attribute")) {
						status.put("eSTATUS", "idm.nonad.pwdsync.dir389.account_not_locked");
					}
					else if (message.contains("50")) {
						status.put("eSTATUS", "ads.nonad.pwdsync.dir389.insufficient_right_to_user");
					}
					else {
						status.put("eSTATUS", "idm.nonad.pwdsync.dir389.internal_error");
					}
					logger.log(Level.INFO, "Exception :: ", e);
				}
				// Logged even when the inner removal failed and set eSTATUS.
				logger.log(Level.INFO, "Account unlock in dir389 system for the user: {0} has done", (String) details.get("END_USER_NAME"));
			}
		}
		catch (Dir389Exception e) {
			// optString keeps any eSTATUS already stored and falls back to the exception's message
			// only when none exists.
			status.put("eSTATUS", status.optString("eSTATUS", e.getMessage()));
		}
		catch (Exception e) {
			status.put("eSTATUS", status.optString("eSTATUS", "idm.nonad.pwdsync.dir389.internal_error"));
		}
		finally {
			closeConnection();
		}
	}

	@Override
	public JSONObject getStatus() {
		try {
            // Because status persists across calls, both keys can be present; eSTATUS takes
            // precedence over sSTATUS.
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS"));
            }
            else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS"));
            }
        }
		catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return status;
	}
	
	@Override
	public boolean connectAccount(JSONObject details) throws Exception {
		String username = (String) details.get("USER_NAME");
        String password = (String) details.get("PASSWORD");
        // Looks up the end user with the admin credentials, then binds as the found DN with the
        // user's own password. The caller's details object is modified along the way and has
        // USER_NAME restored only on success.
        details.put("USER_NAME", (String) details.get("ADMIN_USER_NAME"));
        details.put("PASSWORD", (String) details.get("ADMIN_PASSWORD"));
        details.put("END_USER_NAME", username);
        if (loadUserInformation(details)) {
            details.put("USER_NAME", this.user);
            details.put("PASSWORD", password);
            if (authenticate(details)) {
                details.put("USER_NAME", username);
                return true;
            }
        }
        return false;
	}

}
