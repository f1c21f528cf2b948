/*
 * Synchronises passwords and unlocks accounts in a ServiceNow instance through its REST Table API
 * for sys_user. authenticate finds the target user with a Basic-auth GET and requires exactly one
 * match. It stores that record's sys_id and locked_out value in fields, and the fields the record
 * returns decide whether the current operation may go ahead. changePassword, resetPassword and
 * unlockUser first set errorstat, then call authenticate and send a PATCH-style update to that
 * sys_id. Outcomes are not returned but recorded as message keys in the shared status object,
 * under eSTATUS for errors or sSTATUS for success, which getStatus exposes as DISPLAY_MESSAGE.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.servicenow;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;
import com.ning.http.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceNowHandler extends IDMBasePasswordSyncAppImpl {
	private static Logger logger = Logger.getLogger("IDMFLogger");
	/**
	 * Shared result holder written by every operation; getStatus returns it, and passwordOps and
	 * unlockUser replace it after a successful authenticate.
	 */
	JSONObject status = new JSONObject();
    HttpURLConnection urlConnection;
    String url;
    /**
     * sys_id of the single record matched by the last authenticate call; used as the path segment
     * of the update URL.
     */
    String id;
    /**
     * locked_out value as returned for that record; unlockUser sends its update only when this
     * equals the string "true".
     */
    String lockout_flag;
    /**
     * Holds complete "name=value" query fragments keyed by parameter name, so request URLs only
     * join them with & and encode nothing here.
     */
    static JSONObject QUERY_PARAMS;
    /**
     * Fields requested from sys_user; authenticate checks which of user_password and locked_out
     * come back to decide what is allowed.
     */
    static String [] SYSPARM_FIELDS = {"sys_id", "user_password", "locked_out"};
    static String DEFAULT_DOMAIN_SUFFIX = ".service-now.com";
    static boolean SYSPARM_INPUT_DISPLAY_VALUE = true;
    
    static{
    	try{
    	String fields = new String();
    	QUERY_PARAMS = new JSONObject();
    	QUERY_PARAMS.put("sysparm_input_display_value", "sysparm_input_display_value="+SYSPARM_INPUT_DISPLAY_VALUE);
    	// Builds a comma list with a trailing comma: the three fields give
    	// "sys_id,user_password,locked_out,", stored as
    	// "sysparm_fields=sys_id,user_password,locked_out,".
    	for(String s : SYSPARM_FIELDS) fields+=s+",";
        QUERY_PARAMS.put("sysparm_fields",  "sysparm_fields="+fields);
    	}catch(Exception e){
    		logger.log(Level.INFO, "Exception :: ", e);
    	}
    }

    public String getServiceNowURL(String domain) {
        if (!domain.contains(DEFAULT_DOMAIN_SUFFIX)) domain = domain + DEFAULT_DOMAIN_SUFFIX;
        return "https://" + domain + "/api/now/table/sys_user";

    }

	/**
	 * Operation tag spliced into message keys such as
	 * "idm.nonad.pwdsync.servicenow.password_reset_internal_error"; authenticate also tests it for
	 * "lockout" or "password", so it must be set before authenticate runs.
	 */
	String errorstat = "config";

    
    /**
     * Shared by changePassword and resetPassword: resolves the end user through authenticate, then
     * writes user_password on that record. Exceptions in the request, including those thrown by
     * authenticate, are caught and turned into eSTATUS keys rather than rethrown; a false return
     * from authenticate leaves its eSTATUS in place.
     */
    public void passwordOps(JSONObject details) throws Exception {

        DataOutputStream wr = null;

		try {
			
			if (authenticate(details)) {
				
				// Discards the keys authenticate stored, such as config_password_sync, which it
				// puts under eSTATUS even on success and which getStatus would otherwise show
				// instead of this update's result.
				status =new JSONObject();
				
				String username = (String) details.get("USER_NAME"); // service now admin username
				String adminpass = (String) details.get("PASSWORD"); // service now admin password
				String enduser = (String) details.get("END_USER_NAME"); // user name to modify the password
				String password = (String) details.get("NEW_PASSWORD"); // updated password
				String domain = (String) details.get("DOMAIN_NAME"); // domain name
				
				String userpass = username + ":" + adminpass;

				JSONObject data = new JSONObject();
				// HTTP Basic header: Base64 of "user:password", with bytes taken in the platform
				// default charset.
				String authencode = "Basic " + new String(Base64.encode(userpass.getBytes()));
				data.put("user_password", password);

				// Addresses the record by the sys_id authenticate just stored, e.g.
				// ".../sys_user/<sys_id>?sysparm_fields=...&sysparm_input_display_value=true".
				urlConnection = (HttpURLConnection) new URL(getServiceNowURL(domain) + "/" + id + "?" + QUERY_PARAMS.optString("sysparm_fields", null) + "&" + QUERY_PARAMS.optString("sysparm_input_display_value", null)).openConnection();
				// HttpURLConnection does not accept PATCH as a request method, so the request goes
				// out as POST and this header asks the server to treat it as PATCH.
				urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setRequestProperty("Authorization", authencode);
				urlConnection.setDoOutput(true);

				wr = new DataOutputStream(urlConnection.getOutputStream());

				wr.writeBytes(data.toString());
				wr.flush();
				// getInputStream throws an IOException for responses of 400 and above, which
				// routes a rejected update to the catch block; only one line of the body is read
				// and it is discarded.
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				in.readLine();

				in.close();
				
				// With errorstat "password_change" this stores
				// "idm.nonad.pwdsync.servicenow.password_change_success".
				status.put("sSTATUS", "idm.nonad.pwdsync.servicenow."+errorstat+"_success");
				
			}

		} catch (Exception e) {
			// An eSTATUS already stored by authenticate is kept, except one containing
			// INVALID_USER_OR_PASS, which becomes this operation's invalid_admin_password key;
			// with no eSTATUS, the operation's internal_error key is used.
			if(status.has("eSTATUS")){
            	if(status.optString("eSTATUS",null).contains("INVALID_USER_OR_PASS"))
            		status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+errorstat+"_invalid_admin_password");
            }
            else status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+errorstat+"_internal_error");
			logger.log(Level.INFO, "Problem while connecting servicenow. [{0}]", e.getMessage());
			
		} finally {
			if(wr!=null) wr.close();
		}
    }
   
    
    /**
     * Checks the admin credentials and domain by querying sys_user for the admin's own user_name.
     * Returns true if any record matches, or false with username_not_found if none does. Every
     * other outcome (401, another code, an error body or an exception) ends by throwing an
     * Exception whose message is the eSTATUS key. Resets errorstat to "config".
     */
    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
    	errorstat="config";
    	try {
    		
			String username = (String) details.get("USER_NAME"); // service now admin username
			String password = (String) details.get("PASSWORD"); // service now admin password
			String domain = (String) details.get("DOMAIN_NAME"); // domain name
			
			String query_username = username;

			String userpass = username + ":" + password;
			String authencode = "Basic " + new String(Base64.encode(userpass.getBytes()));
			
			String sysparamQuery = "user_name";
			
			// Applied before any connection is opened; an exception whose message is
			// INVALID_PROXY_SETTINGS is mapped to the proxy error key below.
			setProxySettings();
			
			// Only the value is encoded; the field name and the fixed fragments are appended raw.
			query_username = URLEncoder.encode(query_username, "UTF-8");

			// An admin named "admin" gives
			// "...sys_user?sysparm_query=user_name=admin&sysparm_fields=sys_id,user_password,locked_out,".
			urlConnection = (HttpURLConnection) new URL(getServiceNowURL(domain) + "?sysparm_query=" + sysparamQuery + "=" + query_username + "&" + QUERY_PARAMS.optString("sysparm_fields", null)).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization", authencode);
			
			// Sends the request; only 200 and 401 are handled, and any other code falls through to
			// the final throw.
			int response_code = urlConnection.getResponseCode();
			
			if(response_code == 401)  { // unauthorized
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
			}
			else if(response_code == 200){ // successfully connect to service now
				
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				String responseBody = IOUtils.toString(in);
				
				logger.log(Level.FINE, "ServiceNow Response body :: ", responseBody);

				JSONObject response = (JSONObject) new JSONTokener(responseBody).nextValue();
				
				if (response.has("result")){

					JSONArray result = (JSONArray) response.get("result");
						
					if(result.length() != 0){
					   return true;	
					}
					status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.username_not_found"); // username not found
					return false;
				}
				else if(response.has("error")) {
					logger.log(Level.INFO, "Service Now Error Response. {0}", response.toString());
					status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
			    }
			}

		} 
    	catch (UnknownHostException u) {
    		logger.log(Level.INFO, "Connection Error in Service Now. {0}", u.getMessage());
			status.put("eSTATUS",  "idm.nonad.pwdsync.servicenow."+errorstat+"_connection_error");
		}
    	catch (NoRouteToHostException n) {
			logger.log(Level.INFO, "Connection Error(Route) in Service Now. [{0}]", n.getMessage());
			status.put("eSTATUS",  "idm.nonad.pwdsync.servicenow."+errorstat+"_connection_error");
		}
    	catch (Exception e) {
			logger.log(Level.INFO, "Error in Service Now. [{0}]", e.getMessage());
			status.put("eSTATUS",  "idm.nonad.pwdsync.servicenow."+errorstat+"_internal_error");
			if (e.getMessage().equalsIgnoreCase("INVALID_PROXY_SETTINGS"))
			{
				status.put("eSTATUS", "idm.iamapps.pwdsync.error.proxy_error_message");
			}
		}
    	// Reached on every path that did not return, so the caller sees the eSTATUS key as the
    	// exception message.
    	throw new Exception((String) status.get("eSTATUS"));
	}

    /**
     * Resolves the target record and decides whether the errorstat operation may proceed. With
     * END_USER_NAME present it queries the field named by MAPPED_APP_ATTRIBUTE for that end user,
     * otherwise user_name for the admin. Zero matches (username_not_found) or several
     * (multiple_accounts_matched) return false; other failures throw an Exception carrying the
     * eSTATUS key.
     */
    @Override
    public boolean authenticate(JSONObject details) throws Exception {

		try {

			String username = (String) details.get("USER_NAME"); // service now admin username
			String adminpass = (String) details.get("PASSWORD"); // service now admin password
			String domain = (String) details.get("DOMAIN_NAME"); // domain name
			String query_username = username;
			String userpass = username + ":" + adminpass;
			String authencode = "Basic " + new String(Base64.encode(userpass.getBytes()));

			String sysparamQuery = "user_name";
			
			setProxySettings();

			if (details.has("END_USER_NAME")){
				query_username = (String)details.get("END_USER_NAME");
				sysparamQuery = (String)details.get("MAPPED_APP_ATTRIBUTE");
				logger.log(Level.INFO, "Mapped attribute in the service now is {0}", sysparamQuery);
			}

			query_username = URLEncoder.encode(query_username, "UTF-8");

			urlConnection = (HttpURLConnection) new URL(getServiceNowURL(domain) + "?sysparm_query=" + sysparamQuery + "=" + query_username + "&" + QUERY_PARAMS.optString("sysparm_fields", null)).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization", authencode);
			
			int response_code = urlConnection.getResponseCode();
		
			if(response_code == 401)  { // unauthorized
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
			}
			else if(response_code == 200){ // successfully connect to service now
				
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				String responseBody = IOUtils.toString(in);
				
				logger.log(Level.FINE, "ServiceNow Response body :: ", responseBody);

				JSONObject response = (JSONObject) new JSONTokener(responseBody).nextValue();

				if (response.has("result")){

					JSONArray result = (JSONArray) response.get("result");
					if (result.length() == 0) { // user not found
						status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.username_not_found");
						return false;
					}
					else{
						// user found
						if (result.length() > 1){
							status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.multiple_accounts_matched");
							return false;
					     }else{
					    	// Stored before the field checks, so id is updated even when this call
					    	// then throws.
					    	id = (String)((JSONObject)result.get(0)).get("sys_id");
					    	// The fields present decide the outcome: both allow every operation
					    	// (sSTATUS config_all); only user_password blocks unlock; only
					    	// locked_out blocks password change and reset; neither gives
					    	// user_unauthorized and a throw.
					    	if(((JSONObject)result.get(0)).has("user_password") && ((JSONObject)result.get(0)).has("locked_out")){
					    		lockout_flag = (String)((JSONObject)result.get(0)).get("locked_out");
					    		status.put("sSTATUS", "idm.nonad.pwdsync.servicenow.config_all");
					    		return true;
					    	}
					    	else if(((JSONObject)result.get(0)).has("user_password")){
					    		
					    		// With errorstat "lockout" and only user_password returned,
					    		// "unauthorized_lockout" is stored and control falls through to
					    		// the throw.
					    		if(!errorstat.contains("lockout")){
					    			// Stored under eSTATUS even though the method returns true,
					    			// which is why callers replace status afterwards.
					    			status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.config_password_sync");
					    			return true;
					    	    }
					    		else status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.unauthorized_"+errorstat);
					    	
					    	}else if(!((JSONObject)result.get(0)).has("locked_out")){
							    status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.user_unauthorized");
							}
							else{
								lockout_flag = (String)((JSONObject)result.get(0)).get("locked_out");
								// Both "password_change" and "password_reset" contain "password",
								// so either makes a record with only locked_out unauthorized.
								if(!errorstat.contains("password")){
									status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.config_account_unlock");
									return true;
								}
					    		else status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.unauthorized_"+errorstat);
							}
					    
					     }
					}  
                }
				else if(response.has("error")) {
					logger.log(Level.INFO, "Service Now Error Response. {0}", response.toString());
					status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
			    }
			}

		}
		catch (UnknownHostException u) {
    		logger.log(Level.INFO, "Connection Error in Service Now. {0}", u.getMessage());
			status.put("eSTATUS",  "idm.nonad.pwdsync.servicenow."+errorstat+"_connection_error");
		}
    	catch (NoRouteToHostException n) {
			logger.log(Level.INFO, "Connection Error(Route) in Service Now. [{0}]", n.getMessage());
			status.put("eSTATUS",  "idm.nonad.pwdsync.servicenow."+errorstat+"_connection_error");
		}
    	catch (Exception e) {
			logger.log(Level.INFO, "Error in Service Now. [{0}]", e.getMessage());
			
			status.put("eSTATUS",  "idm.nonad.pwdsync.servicenow."+errorstat+"_internal_error");
			if (e.getMessage().equalsIgnoreCase("INVALID_PROXY_SETTINGS"))
			{
				status.put("eSTATUS", "idm.iamapps.pwdsync.error.proxy_error_message");
			}
		}
		throw new Exception((String) status.get("eSTATUS"));
	}

	
	/**
	 * Tags the operation as password_change for message keys and authenticate's checks, then
	 * delegates.
	 */
	@Override
	public void changePassword(JSONObject details) throws Exception {
		errorstat = "password_change";
		passwordOps(details);
	}

	/**
	 * Tags the operation as password_reset for message keys and authenticate's checks, then
	 * delegates.
	 */
	@Override
	public void resetPassword(JSONObject details) throws Exception {
		errorstat = "password_reset";
		passwordOps(details);
	}
	
    /**
     * Authenticates with errorstat "lockout", then clears the lock by writing locked_out "false"
     * to the matched record. The update is sent only when the looked-up value is "true"; otherwise
     * lockout_off is stored as eSTATUS and no request is made. Errors end up in status, as in
     * passwordOps.
     */
    @Override
    public void unlockUser(JSONObject details) throws Exception {

        DataOutputStream wr = null;

		try {
            errorstat = "lockout";		
			if (authenticate(details)) {
				status =new JSONObject();
				// authenticate returns true with errorstat "lockout" only on the paths that also
				// set lockout_flag, so it is non-null here.
				if(lockout_flag.equals("true")){
				String username = (String) details.get("USER_NAME"); // service now admin username
				String adminpass = (String) details.get("PASSWORD"); // service now admin password
				String enduser = (String) details.get("END_USER_NAME"); // user name to unlock
				String domain = (String) details.get("DOMAIN_NAME"); // domain name
				String userpass = username + ":" + adminpass;

				JSONObject data = new JSONObject();
				String authencode = "Basic " + new String(Base64.encode(userpass.getBytes()));
				data.put("locked_out", "false");

				urlConnection = (HttpURLConnection) new URL(getServiceNowURL(domain) + "/" + id + "?" + QUERY_PARAMS.optString("sysparm_fields", null) + "&" + QUERY_PARAMS.optString("sysparm_input_display_value", null)).openConnection();
				urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setRequestProperty("Authorization", authencode);
				urlConnection.setDoOutput(true);

				wr = new DataOutputStream(urlConnection.getOutputStream());

				wr.writeBytes(data.toString());
				wr.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				in.readLine();

				in.close();

				status.put("sSTATUS", "idm.nonad.pwdsync.servicenow.lockout_success");
				}
				else status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.lockout_off");
				
				
			}

		}
		catch (Exception e) {
			if(status.has("eSTATUS")){
            	if(status.optString("eSTATUS",null).contains("INVALID_USER_OR_PASS"))
            		status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+errorstat+"_invalid_admin_password");
            }
            else status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+errorstat+"_internal_error");
			logger.log(Level.INFO, "Problem while unlocking account in servicenow. [{0}]", e.getMessage());
			
		} finally {
			if(wr!=null) wr.close();
		} 
	}
   
	/**
	 * Copies the error key into DISPLAY_MESSAGE when one exists, otherwise the success key, so
	 * eSTATUS wins over sSTATUS; the status object itself is returned.
	 */
	@Override
	public JSONObject getStatus() { 			
	   try {
		  
		    if(status.has("eSTATUS")){	
			  status.put("DISPLAY_MESSAGE", status.get("eSTATUS"));
		    }
		    else  if (status.has("sSTATUS")){	
			  status.put("DISPLAY_MESSAGE",status.get("sSTATUS"));

		    }
		   
	   } catch (Exception e) {
		    logger.log(Level.INFO, "Exception :: ", e);
	   }
		return status;
	}

}
