/*
 * Runs MSOnline PowerShell scripts to connect an admin account, reset or change a user's password
 * and unlock a user, recording outcomes in a status JSONObject that getStatus decorates with a
 * DISPLAY_MESSAGE key. Each operation builds a process-owning DynamicCRMHandler through the
 * command-line constructor, writes one script to it, and classifies the result by substring
 * matches on the static error handler's output. authenticate is handed to a
 * DynamicCRMAuthentication instance. resetPassword and changePassword set the operation field
 * before calling passwordOps, and connectAccount sets it to "connect", so status keys name the
 * operation. Callers read getStatus after an operation.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.dynamicscrm;

import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Exception;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.PowerShellStreamHandler;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class DynamicCRMHandler extends IDMBasePasswordSyncAppImpl {
	/**
	 * Receives every authenticate call.
	 */
	DynamicCRMAuthentication dynCRMAuth = new DynamicCRMAuthentication(); 

	private static Logger logger = Logger.getLogger("IDMFLogger");
	private JSONObject host;
	/**
	 * Holds eSTATUS and sSTATUS keys; nothing shown removes them, so after a failure and a later
	 * success both may be present and getStatus uses eSTATUS.
	 */
	private JSONObject status;
    private ProcessBuilder pb;
	Process p;
	boolean closed = false;
	PrintWriter writer;
	/**
	 * Static like the authentication class's handlers, so operations on this instance read the
	 * handlers of the process-owning instance they last constructed.
	 */
	static PowerShellStreamHandler outStream, errStream;
	/**
	 * Embedded in status keys, e.g. "password_reset" gives
	 * "idm.nonad.pwdsync.dynamicsCRM.password_reset_success".
	 */
	String operation;
	private Thread outThread, errThread;


	public DynamicCRMHandler() {
		host = null;
		status = new JSONObject();
	}

	
	/**
	 * Starts a PowerShell process and pipes its output and error streams to handlers
	 * @param commandList - command line used to start the process
	 */
	 DynamicCRMHandler(String[] commandList) {
	        pb = new ProcessBuilder(commandList);
	        try {
	            p = pb.start();
	        } catch (IOException ex) {
	            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
	        }
	        // Autoflush sends each command line straight to PowerShell's standard input.
	        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);

	        outStream = new PowerShellStreamHandler(p.getInputStream(), System.out);
	        errStream = new PowerShellStreamHandler(p.getErrorStream(), System.out);

	        outThread = new Thread(outStream);
	        errThread = new Thread(errStream);

	        // Both pipes are drained from the start so the process does not stall on full output
	        // buffers.
	        outThread.start();
	        errThread.start();
	 }



	/**
	 * Writes the whole script at once; the caller must not call this after close.
	 */
	public void execute(String command) {
		if(!closed) {
			writer.println(command);
			writer.flush();
		}else {
			throw new java.lang.IllegalStateException("Power console has ben closed.");
		}
	}
	
	public void close() throws IOException {
		// Makes close idempotent, which lets connectAccount close both in its body and in finally.
		if(closed) {
			return;
		}
		try{
			// exit ends the -NoExit session; waitFor and the joins then wait for it and the reader
			// threads.
			execute("exit");
			p.waitFor();
			outThread.join();
			errThread.join();
		
		}catch(Exception ex){
			logger.log(Level.INFO, "Exception :: ",ex);
		}finally{
			closed = true;
		}
	}
	
	
public String getUserName(String mail,String domain){
	if(!(StrUtil.isValidEmailID(mail)))
	{	
			mail= mail+"@"+domain;

	}

	return mail;
}
	
	
/**
	 * This method validate the host with the credentials provided
	 * @param details - JSONObject details
	 */
	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		
		return dynCRMAuth.authenticate(details);
		
	}
	
	
	
	
	/** 
	 * Sets a new password for the end user through MSOnline PowerShell and records the outcome in the status
	 * @param details - JSONObject with admin credentials, end user name and new password
	 * @throws Exception 
	 */
	
  public void passwordOps(JSONObject details) throws Exception{
	// Left null until the process starts, so finally closes only a process that exists.
	DynamicCRMHandler pc = null;
	host = details;
    try { 

    	String userName = (String) details.get("USER_NAME");
    	String password = (String) details.get("PASSWORD");
    	String endUserName = (String) details.get("END_USER_NAME");
    	String endUserNewPassword = (String) details.get("NEW_PASSWORD");
    	String hostName = (String) details.get("DOMAIN_NAME");
		// optBoolean gives false when the key is missing, so absent auto-linking means the end
		// user name gets the domain appended.
		Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
		String appAttribName=(String)details.get("MAPPED_APP_ATTRIBUTE");
		userName = getUserName(userName,hostName);
    	// With auto-linking on, the end user name is used as stored because it is matched against
    	// the mapped attribute.
    	if(!isAutoLinked){
    		endUserName = getUserName(endUserName,hostName);
	 	}
		// escapeSql doubles single quotes, e.g. O'Neil becomes O''Neil, before encodePSParam sees
		// the name.
		endUserName = StringEscapeUtils.escapeSql(endUserName);
		logger.log(Level.INFO,"Mapped Attribute name for the provider is::{0}",appAttribName);
		
        pc = new DynamicCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
        // Connects as the admin, takes Get-MsolUser matches whose mapped attribute equals the end
        // user name, reads their UserPrincipalName and sets the new password without forcing a
        // change at next sign-in.
        String scriptText= "import-module MSOnline\r\n" + "$Username = " + IDMCommonUtil.encodePSParam(userName) + "\r\n" + "$Password = ConvertTo-SecureString -AsPlainText " + IDMCommonUtil.encodePSParam(password)+ " -Force\r\n"
                 + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
                 + "Connect-MsolService -Credential $Livecred\r\n"
                 + "$userAppAttribute = " + IDMCommonUtil.encodePSParam(appAttribName) + "\r\n"
                 + "$upn = (Get-Msoluser -SearchString " + IDMCommonUtil.encodePSParam(endUserName) + " | where-Object {$_.$userAppAttribute -eq " + IDMCommonUtil.encodePSParam(endUserName)+ "}).UserPrincipalName\r\n"
                 + "Set-MsolUserPassword -userprincipalname $upn -NewPassword " + IDMCommonUtil.encodePSParam(endUserNewPassword)+ " -ForceChangePassword $false"; 
				pc.execute(scriptText);
 		if(errStream.output == null){
			status.put("sSTATUS","idm.nonad.pwdsync.dynamicsCRM."+operation+"_success");
		}
		else if(errStream.output != null){
			 // The first matching test wins; in the user-not-found test && binds tighter than ||,
			 // so "nullSet-MsolUserPassword" counts only together with "InvalidData".
			 if(errStream.output.contains("no valid module file") || errStream.output.contains("Module is not configured properly"))
				 status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.power_shell_error" );
			else if(errStream.output.contains("User Not Found") || errStream.output.contains("UserNotFound") || errStream.output.contains("nullSet-MsolUserPassword") && errStream.output.contains("InvalidData"))
				status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.user_not_found");
			else if(errStream.output.contains("InvalidArgument"))
				status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.multiple_accounts_matched");
			else if (errStream.output.contains("InvalidPasswordWeakException") || errStream.output.contains("You must choose a strong password "))
				status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.password_complex_mismatch");
			else 
				status.put("eSTATUS","idm.nonad.pwdsync.dynamicsCRM."+operation+"_failure");
 		}

    } catch (Exception e) {
    		// Any exception, including the JSONException org.json raises for a missing key in
    		// details, becomes the operation's failure key.
    		status.put("eSTATUS","idm.nonad.pwdsync.dynamicsCRM."+operation+"_failure");
			logger.log(Level.INFO, "Exception :: ",e);
    }finally{
    		// Closes the console whether the script succeeded or failed.
    		if(pc != null)
    			pc.close();
    	}

  }

	
	
/**
	 * This method reset the password of a user in host 
	 * @param details - JSONObject with admin credentials, end user name and new password
	 * @throws Exception 
	 */
	
	@Override
	public void resetPassword(JSONObject details) throws Exception {
		// Set before passwordOps so its status keys read password_reset.
		operation = "password_reset";
		passwordOps(details);
		
		
	}

	/**
	 * This method change the password of a user in host
	 * @param details - JSONObject with admin credentials, end user name and new password
	 * @throws Exception
	 */
	@Override
	public void changePassword(JSONObject details) throws Exception {
		// Gives password_change status keys, e.g.
		// "idm.nonad.pwdsync.dynamicsCRM.password_change_failure".
		operation = "password_change";
		passwordOps(details);
	}


   
    
    /**
	 * Connects to MSOnline with the given credentials
	 * @param details - JSONObject with host name, user name and password
	 * @return true when the connection succeeds
	 * @throws Exception carrying the error status key when the connection fails
	 */
    
    
	@Override
	public boolean connectAccount(JSONObject details) throws Exception {
		
	DynamicCRMHandler pc = null;
	// An unexpected error therefore yields "idm.nonad.pwdsync.dynamicsCRM.connect_internal_error".
	operation = "connect";
		try {
			// A failure here goes to the catch, which maps the message INVALID_PROXY_SETTINGS to
			// the proxy error key.
			setProxySettings();	
			// Reads HOST_NAME here, whereas passwordOps reads DOMAIN_NAME.
			String domain = (String) details.get("HOST_NAME");
			String email = (String) details.get("USER_NAME");
			String password = (String) details.get("PASSWORD");
			// Doubles single quotes, e.g. it's becomes it''s, before encodePSParam.
			password = password.replace("'", "''");
			email = getUserName(email,domain);
			pc= new DynamicCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
			String scriptText = "import-module MSOnline\r\n" + "$Username = "+IDMCommonUtil.encodePSParam(email)+"\r\n" + "$Password = ConvertTo-SecureString -AsPlainText "+IDMCommonUtil.encodePSParam(password)+" -Force\r\n"
					+ "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
					+ "Connect-MsolService -Credential $Livecred\r\n";	
			pc.execute(scriptText);
			// Closing first means the reader threads have finished; the close in finally then
			// returns at once.
			pc.close();

			if(errStream.output == null){
				return true;
			}
			else if(errStream.output != null){
				// Module errors map to the PowerShell error key; every other error text counts as
				// invalid credentials.
				if(errStream.output.contains("no valid module file") || errStream.output.contains("Module is not configured properly"))
					status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.power_shell_error");
				else if(errStream.output.contains("Your password must be changed"))
					status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.invalid_credential");
				else            //default will be wrong username or password
					status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.invalid_credential");
			}
			else {
				status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM.invalid_credential");
			}
		}catch(Exception e) {
			status.put("eSTATUS", "idm.nonad.pwdsync.dynamicsCRM."+operation+"_internal_error");
			if(e.getMessage().equalsIgnoreCase("INVALID_PROXY_SETTINGS")){
				status.put("eSTATUS", "idm.iamapps.pwdsync.error.proxy_error_message");
			}
			logger.log(Level.INFO, "Exception :: ",e);
		} finally{
    		if(pc != null)
    			pc.close();
    	}
    // Reached on every path except a null error output, carrying the eSTATUS key.
    throw new Office365Exception((String) status.get("eSTATUS"));
    }
      
    /**
	 * This method unlock the user in host
	 * @param details - JSONObject with admin credentials and end user name
	 * @throws Exception
	 */
	
	
	@Override
	public void unlockUser(JSONObject details) throws Exception {
		// Built before the try, so a launch failure leaves unlockUser as a RuntimeException with
		// no status set.
		DynamicCRMHandler pc = new DynamicCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
		host = details;
		try {
			String userName = (String) details.get("USER_NAME");
			String adminPassword = (String) details.get("PASSWORD");
			String endUserName = (String) details.get("END_USER_NAME");
			String hostName = (String) details.get("HOST_NAME");
			Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
			String appAttribName=(String)details.get("MAPPED_APP_ATTRIBUTE");
			userName = getUserName(userName,hostName);
			if(!isAutoLinked){
				endUserName = getUserName(endUserName,hostName);
			 }
			 // Lists disabled users whose mapped attribute equals the end user name; a blocked
			 // credential counts as locked.
			 String scriptText = "import-module MSOnline\r\n" + 
						"$Username = "+IDMCommonUtil.encodePSParam(userName)+"\r\n" + 
						"$Password = ConvertTo-SecureString -AsPlainText "+IDMCommonUtil.encodePSParam(adminPassword)+" -Force\r\n"+
		                   "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"+
		                   "Connect-MsolService -Credential $Livecred\r\n"+
		                   "$userAppAttribute = "+IDMCommonUtil.encodePSParam(appAttribName)+"\r\n"+
						   " Get-MsolUser -EnabledFilter DisabledOnly | where-object {$_.$userAppAttribute -eq "+IDMCommonUtil.encodePSParam(endUserName)+"}";
						pc.execute(scriptText);
			
			// No error output records that the account is not locked.
			if(errStream.output == null)
			     	status.put("eSTATUS","idm.nonad.pwdsync.dynamicsCRM.user_ac_not_locked");
			
			else if(errStream.output != null){
				// Here "InvalidData" alone counts as user not found, unlike the combined test in
				// passwordOps.
				if(errStream.output.contains("User Not Found") || errStream.output.contains("UserNotFound") || errStream.output.contains("InvalidData"))
		     		status.put("eSTATUS","idm.nonad.pwdsync.dynamicsCRM.user_not_found");
				else if(errStream.output.contains("InvalidArgument"))
					status.put("eSTATUS", "idm.nonad.pwdsync.office365.multiple_accounts_matched");
  	 			else
					status.put("eSTATUS","idm.nonad.pwdsync.dynamicsCRM.unlock_failure");
			}
			 else {
				if(outStream.output != null)
				 {
					outStream.output = null;
					errStream.output = null;
					pc = new DynamicCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
					 	scriptText = "import-module MSOnline\r\n"+
				    	   				"$Username = "+IDMCommonUtil.encodePSParam(userName)+"\r\n"+
						    		    "$Password = ConvertTo-SecureString -AsPlainText "+IDMCommonUtil.encodePSParam(adminPassword)+" -Force\r\n"+
						    		    "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"+
						    		    "Connect-MsolService -Credential $Livecred\r\n"+
										" set-MsolUser -Userprincipalname "+IDMCommonUtil.encodePSParam(endUserName)+" -BlockCredential $false";
									pc.execute(scriptText);
						if(errStream.output == null)
							status.put("sSTATUS","idm.nonad.pwdsync.dynamicsCRM.user_unlocked");
						else
							status.put("eSTATUS","idm.nonad.pwdsync.dynamicsCRM.unlock_failure");
				}
				else 
					status.put("eSTATUS","idm.nonad.pwdsync.dynamicsCRM.unlock_failure");
		 	}
	    } 
	    catch (Exception e){
			// Any exception is logged and reported as unlock_failure.
			logger.log(Level.INFO, "Exception :: ",e);
			status.put("eSTATUS","idm.nonad.pwdsync.dynamicsCRM.unlock_failure");
		}finally{
    		// pc is never null here because it is built before the try.
    		pc.close();
    	}
	}
	
	/**
	 * This method return the status of the operations eg. password change,reset etc.
	 * @return status  -JSON Object having status of the corressponding method
	 * 
	 */
	
	@Override
	public JSONObject getStatus() {
		try{
			// Appends "_message" to the status key, e.g. user_not_found becomes
			// user_not_found_message; eSTATUS takes precedence over sSTATUS.
			if(status.has("eSTATUS")){
				status.put("DISPLAY_MESSAGE", status.get("eSTATUS")+"_message");
			}else if(status.has("sSTATUS")){
				status.put("DISPLAY_MESSAGE", status.get("sSTATUS")+"_message");
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception :: ",e);
		}
		// Returns the live status object that operations keep writing to.
		return status;
	}
	
  
}
