/*
 * Runs password sync operations for SAP users over JCo: resolving the SAP account, resetting its
 * password, unlocking it, and linking an account by checking its credentials. Each operation first
 * calls SAPNetweaverAuthentication.authenticate with the host JSON, which writes the destination
 * file that the later JCoDestinationManager lookups read. Outcomes are recorded in the shared
 * status object as eSTATUS or sSTATUS message keys, and getStatus exposes them. Reset and unlock
 * record failures instead of throwing. Each operation's calls run between JCoContext.begin and
 * end, so its steps share one stateful session.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.sapnw;

import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLUtil;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SAPNetweaverHandler extends IDMBasePasswordSyncAppImpl{
	
	SAPNetweaverAuthentication sapnetweaverAuth = new SAPNetweaverAuthentication();
	private static Logger logger = Logger.getLogger("IDMFLogger");
	protected JSONObject host= null;
	/**
	 * The status object persists across calls on the same instance. Failure handlers keep an
	 * existing eSTATUS, so a key set earlier wins over the generic failure key.
	 */
	protected JSONObject status=new JSONObject();
	static String DESTINATION_NAME = "ABAP_AS_WITHOUT_POOL";
	/**
	 * SAP message numbers compared with JCoException.getMessageNumber for group 126 errors in
	 * resetPassword.
	 */
	private static final String UNAME_OR_PASSWORD_INCORRECT = "152";
	private static final String PASSWORD_CHANGE_FREQUENCY_RESTRICTION = "180";
	private static final String PASSWORD_LENGTH_RESTRICTION = "187";
	private static final String USER_LOCKED_OUT = "190";
	private static final String PRE_USED_PASSWORD = "193";
	private static final String RESTRICTED_PASSWORD = "194";
	private static final String PASSWORD_COMPLEXITY_RESTRICTION = "281";

	
	private void closeConnection() throws Exception 
    {
    }
	
	/**
	 * Any failure, including a specific credential key, becomes the generic internal_error key;
	 * the original is only logged.
	 */
	@Override
	public boolean authenticate(JSONObject host) throws Exception {
		try {
			sapnetweaverAuth.authenticate(host);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception :: ",e);
			throw new SAPNetweaverException("idm.nonad.pwdsync.sapnetweaver.internal_error");
		}
		return true;
	}
	
	/**
	 * Delegates to resetPassword and logs instead of rethrowing, so callers read the outcome from
	 * getStatus.
	 */
	@Override
	public void changePassword(JSONObject host) throws Exception {
		logger.log(Level.ALL,"Calling SAP Netweaver Change Password function");
		try{
			resetPassword(host);
		} catch(Exception e)
        {
			logger.log(Level.SEVERE,"Exception :: ",e);
        }
	}

	/**
	 * Resets the password in two steps. The admin destination sets a temporary password with
	 * BAPI_USER_CHANGE, then SUSR_USER_CHANGE_PASSWORD_RFC changes it from that temporary value to
	 * NEW_PASSWORD. Every outcome is stored in status; nothing is rethrown.
	 */
	@Override
	public void resetPassword(JSONObject host) throws Exception {
		JCoDestination destination=null;
		try{
			sapnetweaverAuth.authenticate(host);
			// getUserName reads this.host, so the field must be set before that call.
			this.host = host;
			String destinationName = DESTINATION_NAME+host.optString("APP_CONFIG_ID","");
			String userName = getUserName();
	        String newPassword = this.host.optString("NEW_PASSWORD",null);
	        // generatePassword may return null; the temporary password is then the Base64 form of
	        // the new password.
	        String tempPassword = generatePassword(host);
	        if(tempPassword==null){
		        tempPassword=SSOSAMLUtil.base64Encode(newPassword);
	        }
	        destination = JCoDestinationManager.getDestination(destinationName);
	        // The context keeps the admin change and the user change on one session until
	        // JCoContext.end runs in finally.
	        JCoContext.begin(destination);
	        // Set a temporary password as admin first, then change it to the new one as the user
	        JCoFunction changePassFunction = destination.getRepository().getFunctionTemplate("BAPI_USER_CHANGE").getFunction();
	        if(changePassFunction == null)
	        {
	        	logger.log(Level.ALL,"BAPI_USER_CHANGE API is not found in SAP");
				status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.password_change_failure");
		        return;
	        }
	        JCoParameterList changePassInput = changePassFunction.getImportParameterList();
	        JCoStructure sPassword = changePassInput.getStructure("PASSWORD");
	        JCoStructure sPasswordx = changePassInput.getStructure("PASSWORDX");
	        // set passwords
	        sPassword.setValue("BAPIPWD", tempPassword);
	        // The 'X' in PASSWORDX marks BAPIPWD in PASSWORD as a field to apply.
	        sPasswordx.setValue("BAPIPWD", 'X');
	        changePassInput.setValue("USERNAME", userName);
	        changePassInput.setValue("PASSWORD", sPassword);
	        changePassInput.setValue("PASSWORDX", sPasswordx);
	        // Errors from this admin call are not classified here; they reach the outer catch and
	        // set the generic failure key.
	        changePassFunction.execute(destination);
 
	        JCoFunction resetPassFunction = destination.getRepository().getFunction("SUSR_USER_CHANGE_PASSWORD_RFC");
	        if(resetPassFunction == null)
	        {
	        	logger.log(Level.ALL,"SUSR_USER_CHANGE_PASSWORD_RFC is not found in SAP");
				status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.password_change_failure");
		        return;
	        }
	        logger.log(Level.ALL,"SAP change pasword done...");
	        resetPassFunction.getImportParameterList().setValue("BNAME", userName);
	        // The user-level change needs the current password, which is the temporary one the
	        // admin call has just set.
	        resetPassFunction.getImportParameterList().setValue("PASSWORD", tempPassword);    
	        resetPassFunction.getImportParameterList().setValue("NEW_PASSWORD", newPassword);
	        try {
		        resetPassFunction.execute(destination);
				status.put("sSTATUS","idm.nonad.pwdsync.sapnetweaver.password_change_success");
	        	return;
	        } catch(JCoException je) {
	        	logger.log(Level.INFO,"Exception :: ",je);
	            // Group 126 errors are classified by message number; each branch records its key
	            // and returns without throwing.
	            if (je.getGroup() == 126 && PRE_USED_PASSWORD.equalsIgnoreCase(je.getMessageNumber()))	    		
	            {
					logger.log(Level.ALL,"Choose a password that is different from your last & passwords for user");
					status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.user_password_history_enforced");
		            return;
	            } else if (je.getGroup() == 126 && USER_LOCKED_OUT.equalsIgnoreCase(je.getMessageNumber()))
	            {
	    	        logger.log(Level.ALL,"User {0} is locked after too many failed logins, try to unlocking", userName);
	    	        // A locked account is unlocked, then the same resetPassFunction, with its
	    	        // parameters still set, is executed once more.
	    	        JCoFunction unlockFunction = destination.getRepository().getFunction("BAPI_USER_UNLOCK");
	    	        if(unlockFunction != null)
	    	        {
	        	        //BAPI usr lock details
	        	        unlockFunction.getImportParameterList().setValue("USERNAME", userName);
	        	        try
	        	        {
	        	        	unlockFunction.execute(destination);
	        	        	resetPassFunction.execute(destination);
	        	            logger.log(Level.ALL,"Reset Password is done after unlocking the user account");
	    					status.put("sSTATUS","idm.nonad.pwdsync.sapnetweaver.password_change_success");
	        	            return;
	        	        } catch(JCoException jcoe)
	        	        {	
	            			logger.log(Level.INFO,"Exception :: ",jcoe);
	        	            logger.log(Level.ALL,"Password is not yet changeable remotely, please unlock user in SAP GUI");
	    					status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.password_change_failure");
	        	            return ;	
	        	        }
	    	        } else {
	    	        	logger.log(Level.ALL,"BAPI_USER_UNLOCK API is not found in SAP");
						status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.password_change_failure");
			            return;
	    	        }
	            } else if (je.getGroup() == 126 && (UNAME_OR_PASSWORD_INCORRECT.equalsIgnoreCase(je.getMessageNumber()) 
	            		||PASSWORD_CHANGE_FREQUENCY_RESTRICTION.equalsIgnoreCase(je.getMessageNumber()) || PASSWORD_LENGTH_RESTRICTION.equalsIgnoreCase(je.getMessageNumber())
	            		|| PASSWORD_COMPLEXITY_RESTRICTION.equalsIgnoreCase(je.getMessageNumber()) || RESTRICTED_PASSWORD.equalsIgnoreCase(je.getMessageNumber())))
	    		{
					logger.log(Level.ALL,"Password is not satisfying the password complexity");
					status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.password_complexity_failed");
					return;
	    		}
	            else
	    		{
					logger.log(Level.ALL,"Password CHANGE_NOT_ALLOWED");
					status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.password_change_failure");
					return;
	    		}
	        }
	        

			} catch(Exception e)
	        {
				// Keeps an eSTATUS recorded earlier, such as user_not_found from getUserName, and
				// stores the generic failure key only when none exists.
				status.put("eSTATUS", status.optString("eSTATUS","idm.nonad.pwdsync.sapnetweaver.password_change_failure"));
				logger.log(Level.ALL,e.getMessage());
				logger.log(Level.SEVERE,"Exception :: ",e);
	        } finally {
		    	// destination stays null if the failure came before the lookup, so the context is
		    	// ended only once a destination was obtained.
		    	if (destination != null)
			    {
		    		logger.log(Level.INFO,"CONNECTION CLOSED....");
	                JCoContext.end(destination);
		    	}
	    		
	    	}
	}

	/**
	 * Resolves the SAP user, checks its lock state, and calls BAPI_USER_UNLOCK only when the user
	 * counts as locked. The result goes into status rather than being thrown.
	 */
	@Override
	public void unlockUser(JSONObject host) throws Exception {
		JCoDestination destination = null;
		try{
			sapnetweaverAuth.authenticate(host);
			this.host = host;
			String destinationName = DESTINATION_NAME+host.optString("APP_CONFIG_ID","");
			String userName = getUserName();
			// isUserLocked opens and ends its own context, so it runs before begin is called here.
			if(!isUserLocked(userName, destinationName))
			{
				status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.user_not_locked");
				return;
			}
			 destination = JCoDestinationManager.getDestination(destinationName);
	        JCoContext.begin(destination);
	        JCoFunction unlockFunction = destination.getRepository().getFunctionTemplate("BAPI_USER_UNLOCK").getFunction();
	        if(unlockFunction == null)
	        {
	        	logger.log(Level.ALL,"BAPI_USER_UNLOCK API is not found in SAP");
				status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.unlock_failure");
		        return;
	        }
	        JCoParameterList userInput = unlockFunction.getImportParameterList();
	        userInput.setValue("USERNAME", userName);
		    unlockFunction.execute(destination);
			logger.log(Level.ALL,"SAP UNLOCK ACCOUNT Action success");
			status.put("sSTATUS","idm.nonad.pwdsync.sapnetweaver.user_unlocked");

		} catch(Exception e)
	       {
				status.put("eSTATUS", status.optString("eSTATUS","idm.nonad.pwdsync.sapnetweaver.unlock_failure"));
				logger.log(Level.ALL,e.getMessage());
				logger.log(Level.SEVERE,"Exception :: ",e);
	        }  finally {
		    	if (destination != null)
			    {
		    		logger.log(Level.INFO,"CONNECTION CLOSED....");
	                JCoContext.end(destination);
		    	}
	    		
	    	}
	}
	
	
	/**
	 * Maps MAPPED_APP_ATTRIBUTE to a BAPI_USER_GETLIST selection row and returns the SAP user name
	 * when exactly one account matches; otherwise it throws. It requires this.host to be set and
	 * the destination file to be written by an earlier authenticate.
	 */
	public String getUserName() throws Exception
	{
		JCoDestination destination = null;
		try
		{
			 JSONObject attributeParams = new JSONObject();
			 // Keys are the supported mapped attribute names and values are the selection
			 // PARAMETER. Any other attribute yields a null parameter, which throws at the
			 // equalsIgnoreCase check and ends at the throw below.
			 attributeParams.put("USERNAME","USERNAME");
			 attributeParams.put("E_MAIL","ADDRESS");
	    	String mappedUserValue = this.host.optString("END_USER_NAME",null);
	    	String appAttribName = this.host.optString("MAPPED_APP_ATTRIBUTE",null);
			String destinationName = DESTINATION_NAME+host.optString("APP_CONFIG_ID","");
	    	logger.log(Level.INFO,"Mapped Attribute name for the provider is {0}",appAttribName);
			destination = JCoDestinationManager.getDestination(destinationName);
	        JCoContext.begin(destination);

	        JCoFunction function = destination.getRepository().getFunctionTemplate("BAPI_USER_GETLIST").getFunction();
	        JCoTable exp =	function.getTableParameterList().getTable("SELECTION_EXP");
	        if(function == null)
	        {
	        	throw new Exception("BAPI_USER_GETLIST API is not found in SAP");
	        }
        	String parameter = attributeParams.optString(appAttribName,null);
	        exp.appendRow();
	        exp.setValue("PARAMETER", parameter);
	        exp.setValue("OPTION", "EQ");
	        if(!parameter.equalsIgnoreCase("USERNAME")){
	        exp.setValue("FIELD", appAttribName);
	        }
	        exp.setValue("LOW",mappedUserValue);
	        function.execute(destination);
	        JCoTable userList = function.getTableParameterList().getTable("USERLIST");
	        int resultCount = userList.getNumRows();
	        // The return inside try still runs finally, so the context is ended before the name
	        // reaches the caller.
	        if(resultCount==1)
	        {
	        	logger.log(Level.INFO,"Mapped user name for {0} is {1}",new Object[] { mappedUserValue,userList.getString("USERNAME") });
		        return userList.getString("USERNAME");
	        }
	        else if(resultCount==0)
	        {
	        	 status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.user_not_found");
	        }
	        else if(resultCount>1)
	        {
	        	 status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.multiple_accounts_matched");
	        }
		} catch(Exception e)
	       {
	    		logger.log(Level.SEVERE,"Exception :: ",e);
	       } finally {
	    	   if (destination != null)
			    {
		    		logger.log(Level.INFO,"CONNECTION CLOSED....");
	                JCoContext.end(destination);
		    	}
	    		
	    	}
		
		// Reached on zero or multiple matches and on any exception. If no eSTATUS was recorded,
		// JSONObject.get throws JSONException for the missing key instead.
		throw new Exception((String)this.status.get("eSTATUS"));
    }
	
	//Check if user is locked in SAP
		public static boolean isUserLocked(String userName, String destinationName) throws Exception
		{
			JCoDestination destination = null;
			try
			{
				 destination = JCoDestinationManager.getDestination(destinationName);
		        JCoContext.begin(destination);
		        JCoFunction bapiUserExist = destination.getRepository().getFunctionTemplate("BAPI_USER_GET_DETAIL").getFunction();
		        if(bapiUserExist == null)
		        {
		        	throw new Exception("BAPI_USER_GET_DETAIL API is not found in SAP");
		        }
		        JCoParameterList userInput = bapiUserExist.getImportParameterList();
				userInput.setValue("USERNAME", userName);
				bapiUserExist.execute(destination);
				JCoStructure  resultData = bapiUserExist.getExportParameterList().getStructure("ISLOCKED");
				// Returns true unless both WRNG_LOGON and NO_USER_PW in the ISLOCKED structure
				// equal "U". For example, WRNG_LOGON "L" with NO_USER_PW "U" counts as locked.
				if(!"U".equals(resultData.getString("WRNG_LOGON"))||!"U".equals(resultData.getString("NO_USER_PW")))
						return true;
			
			}
			catch(Exception e)
			{
				// Any exception, including a missing function, is logged and reported as locked,
				// so unlockUser goes on to attempt the unlock.
				logger.log(Level.SEVERE,"Exception :: ",e);
				return true;
			} finally {
		    	if (destination != null)
			    {
		    		logger.log(Level.INFO,"CONNECTION CLOSED....");
	                JCoContext.end(destination);
		    	}
	    		
	    	}
			return false;
		}
		
	
	/**
	 * Adds DISPLAY_MESSAGE as the status key plus "_message", preferring eSTATUS over sSTATUS; for
	 * example, eSTATUS "k" gives "k_message". The live shared object is returned.
	 */
	@Override
	public JSONObject getStatus() {
		
			try{
				if(status.has("eSTATUS"))
					status.put("DISPLAY_MESSAGE",status.get("eSTATUS")+"_message");
				else if(status.has("sSTATUS"))
					status.put("DISPLAY_MESSAGE",status.get("sSTATUS")+"_message"); 		 

			} catch(Exception e)
	        {
				logger.log(Level.SEVERE,"Exception :: ",e);
	        }
		return status;
	}
	
	/**
	 * Validates the admin credentials through authenticate, then checks the end user's own
	 * USER_NAME and PASSWORD with SUSR_CHECK_LOGON_DATA. Returns true only on success; every
	 * failure path reaches the final throw.
	 */
	@Override
	public boolean connectAccount(JSONObject host) throws Exception {
		JCoDestination destination = null;
		try
		{
			String userId = host.optString("USER_NAME",null);
			String password = host.optString("PASSWORD",null);
			// authenticate reads USER_NAME and PASSWORD, so the admin values are swapped in
			// temporarily. If authenticate throws, the restore lines are skipped and host keeps
			// the admin values.
			host.put("USER_NAME", host.optString("ADMIN_USER_NAME",null)); //set admin credentials
			host.put("PASSWORD",host.optString("ADMIN_PASSWORD",null));
			 sapnetweaverAuth.authenticate(host);  //Validate admin credentials
			 host.put("USER_NAME",userId);  //Reset user credentials
			 host.put("PASSWORD",password);
			 String destinationName = DESTINATION_NAME+host.optString("APP_CONFIG_ID","");
			 //Validate User credentials	
			 destination = JCoDestinationManager.getDestination(destinationName);
		     JCoContext.begin(destination);
		     JCoFunction bapiUserValid = destination.getRepository().getFunctionTemplate("SUSR_CHECK_LOGON_DATA").getFunction();
		     if(bapiUserValid == null)
		     {
		        	throw new Exception("SUSR_LOGIN_CHECK_RFC API is not found in SAP");
		     }
		     JCoParameterList userChangeInput =bapiUserValid.getImportParameterList(); //input parameter
		     // The destination logs in with the admin credentials, while the user's ID and
		     // password are passed only as function parameters.
		     userChangeInput.setValue("AUTH_METHOD", 'P');
		     userChangeInput.setValue("USERID", userId);
		     userChangeInput.setValue("PASSWORD", password);
		     bapiUserValid.execute(destination);
		     return true;
		}
		catch ( JCoException  je )
	    {
			logger.log(Level.SEVERE,"Exception :: ",je);
			// Keys in group 126 select a specific status key. Any other JCoException leaves status
			// unchanged, so the final throw uses an earlier eSTATUS, or fails with JSONException
			// if there is none.
			if(je.getGroup() == 126 && "USER_OR_PASSWORD_INCORRECT".equals(je.getKey()))
			{
				status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.invalid_credential");
			}
			else if(je.getGroup() == 126 && "USER_OUTSIDE_VALIDITY".equals(je.getKey()))
			{
				status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.user_account_expired");
			}
			else if(je.getGroup() == 126 && "USER_LOCKED".equals(je.getKey()))
			{
				status.put("eSTATUS","idm.nonad.pwdsync.sapnetweaver.user_account_locked");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception :: ",e);
			// Keeps an earlier eSTATUS and stores account_linking_failed only when none exists.
			status.put("eSTATUS",status.optString("eSTATUS","idm.nonad.pwdsync.sapnetweaver.account_linking_failed"));
			
		}
		 finally {
		    	if (destination != null)
			    {
		    		logger.log(Level.INFO,"CONNECTION CLOSED....");
	                JCoContext.end(destination);
		    	}
	    		
	    	}
		throw new SAPNetweaverException((String)this.status.get("eSTATUS"));
	}
	
	/**
	 * Delegates to the application implementation from IDMAPIFactory; resetPassword treats a null
	 * return as no generated password.
	 */
	protected String generatePassword(JSONObject host) {
		IDMApplicationsInterface idmApplicationsImpl =  IDMAPIFactory.getIdmApplicationsImpl();
		return idmApplicationsImpl.generatePassword(host);
	}
}
