/*
 * Checks a set of credentials against a 389 Directory Server over LDAP or LDAPS, using JNDI simple
 * binds. getHostInfo flattens the request into a host JSON object. openConnection stores that
 * object in the shared host field and calls getConnection, which builds the JNDI environment from
 * it and proves the bind by looking up the DOMAIN_NAME entry. For LDAPS, a first failure installs
 * the server certificate into the trust store and retries once. Failures are mapped to message
 * keys kept under eSTATUS in the status object and rethrown as Dir389Exception.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.dir389;

import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.json.JSONObject;

public class Dir389Authentication implements AuthenticationInterface {
	
	private static Logger logger = Logger.getLogger("IDMFLogger");
    private final String iNITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * Connection settings read by getConnection, so openConnection must assign them before any
     * connect attempt.
     */
    private JSONObject host = null;
    /**
     * Holds the eSTATUS key of the latest failure; each new failure overwrites it within the same
     * instance.
     */
    private JSONObject status = null;
    private DirContext connection = null;
	
    public Dir389Authentication()
    {
        host = null;
        status = new JSONObject();
    }
    
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
		// Reaching the next line means the bind and the base lookup both succeeded; the context is
		// closed at once because only the bind matters. Any failure propagates as an exception, so
		// this method has no false path.
		openConnection(getHostInfo(details));
        connection.close();
        connection = null;
        logger.log(Level.INFO, "Dir389 connection closed.");
        return true;
    }
    
    /*
     * Method to make Ldap Connection to Dir 389 
     */
    private DirContext getConnection() throws Exception {
    	//ADD Host Security info
        Hashtable env = new Hashtable();
        InitialDirContext ctx = null;
        env.put(Context.INITIAL_CONTEXT_FACTORY, iNITCTX);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // getBoolean also accepts the strings "true" and "false", which is how getHostInfo stores
        // this flag.
        String port_type = host.getBoolean("ENABLE_LDAP_SSL") ? "ldaps" : "ldap";		//LDAPS : LDAP
        String systemname = port_type + "://" + host.getString("HOST_NAME") + ":" + String.valueOf(host.get("PORT_NO"));
        env.put(Context.PROVIDER_URL, systemname);
        env.put(Context.SECURITY_PRINCIPAL, host.getString("USER_NAME"));
        env.put(Context.SECURITY_CREDENTIALS, host.getString("PASSWORD"));
        // Constructing the InitialDirContext performs the simple bind with the principal and
        // password above, so wrong credentials fail here.
        ctx = new InitialDirContext(env);
        DirContext connection = ctx;
        // Confirms that the configured base entry exists; a missing entry raises
        // NameNotFoundException.
        ctx.lookup(host.getString("DOMAIN_NAME"));				//Test Bind
        logger.log(Level.INFO, "Dir389 connection established, URL:{0}", systemname);
        return connection;
    }
    
    /*
     * Method to Initialize Host Connection
     */
    public DirContext openConnection(JSONObject host) throws Exception {
        try {
            this.host = host;
            String port_type = host.getBoolean("ENABLE_LDAP_SSL") ? "ldaps" : "ldap";
            if (port_type.equalsIgnoreCase("LDAPS")) {
                try {
		                    connection = getConnection();
		                }
		            catch (Exception e) {
			                // If PORT_NO is absent, parseInt(null) throws NumberFormatException
			                // from inside this catch block. That exception skips the inner retry
			                // and reaches the outer NumberFormatException handler.
			                TrustStoreUtil.installCertificateToTrustStore(host.optString("HOST_NAME", null), Integer.parseInt(host.optString("PORT_NO", null)));
			                try {
			                    connection = getConnection();
			                }
			                catch (Exception ex) {
			                    // A failed retry loses the original JNDI exception type; the outer
			                    // Dir389Exception handler copies this formatted message into
			                    // status.
			                    throw new Dir389Exception(ADSErrorHandler.getFormattedError("00011"));
			                }
		                }
            }
		            else {
						connection = getConnection();
					}
            return connection;
        }
        catch (Dir389Exception e) {
			// The specific JNDI exception handlers below must stay ahead of the final catch
			// (Exception) so each one gets its own message key.
			status.put("eSTATUS", e.getMessage());
		}
		catch (UnknownHostException e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
		}
        catch (NumberFormatException e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));
		}
        catch (CommunicationException e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
		}
        catch (AuthenticationException e) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00013"));
            // Replaces the generic authentication key with a more specific one when the server
            // message contains 49.
            if (e.getMessage().contains("49")) {
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_password_invalid");
			}
        }
        catch (NameNotFoundException e) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00006"));
        }
        catch (Exception e) {
            String message = e.getMessage();
            // The checks run in order and the first match wins; a message containing both 48 and
            // 34 is reported as invalid credentials.
            if (message.contains("Exceed password retry limit")) {
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_account_locked");
			}
			else if (message.contains("Account inactivated")) {
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_account_inactivated");
			}
			else if (message.contains("48")) {
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_credential_invalid");
			}
			else if (message.contains("34")) {
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_dn_wrong");
			}
			else {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
			}
            logger.log(Level.INFO, "Problem while connecting Dir389 system. [{0}]", message);
        }
        // Every handled failure ends here, so the method either returns a bound context or throws
        // with the stored key.
        throw new Dir389Exception(status.getString("eSTATUS"));
    }
    
    /*
     * Method to get host info
     */
    public JSONObject getHostInfo(JSONObject details) throws Exception {
        // Replaces the shared host field. When PARAMS is present, DOMAIN_NAME, PORT_NO and
        // ENABLE_LDAP_SSL must come from PARAMS, because the top-level values are then ignored.
        host = new JSONObject();
        host.put("HOST_NAME", details.getString("HOST_NAME"));
        host.put("USER_NAME", details.getString("USER_NAME"));
        host.put("PASSWORD", details.getString("PASSWORD"));
        if (details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            while (it.hasNext()) {
                String pName = it.next().toString();
                host.put(pName, parameter.getString(pName));
            }
        }
        else {
            host.put("DOMAIN_NAME", details.getString("DOMAIN_NAME"));
            // String.valueOf stores numeric and text ports alike as text.
            host.put("PORT_NO", String.valueOf(details.get("PORT_NO")));
            host.put("ENABLE_LDAP_SSL", details.get("ENABLE_LDAP_SSL").toString());
        }
        return host;
    }
	
}
