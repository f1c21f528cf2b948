/*
 * Resets a password, changes a password or unlocks an account on an IBM i system. It signs on with
 * the administrator credentials in the request, loads the target user profile and runs a CHGUSRPRF
 * command through a CommandCall. Each public operation follows the same order: openConnection
 * fills connection and prompt, loadUserInformation fills user, the command is built and run, and
 * closeConnection runs in a finally block. Results are not returned; they are written as message
 * keys under eSTATUS or sSTATUS in the shared status object, which getStatus later extends with a
 * DISPLAY_MESSAGE key. Authentication is handed to a separate IBMAS400Authentication instance.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.ibm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ExtendedIllegalArgumentException;
import com.ibm.as400.access.SystemValue;
import com.ibm.as400.access.User;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AS400Handler extends IDMBasePasswordSyncAppImpl {

	private static Logger logger = Logger.getLogger("IDMFLogger");
	/**
	 * Service number passed to connectService in openConnection to pick which host service is
	 * started at sign-on.
	 */
	public final int sIGNIN = 7;

	private AS400 connection;
	private User user;
	private CommandCall prompt;
	/**
	 * Shared result holder for every operation: failures write a message key under eSTATUS,
	 * successes under sSTATUS, and getStatus reads the same object.
	 */
	private JSONObject status;

	IBMAS400Authentication ibmauth=new IBMAS400Authentication();

	public AS400Handler() {
		connection = null;
		user = null;
		prompt = null;
		status = new JSONObject();
	}

	/**
	 * Returns early on success; each catch stores a message key under eSTATUS and then falls
	 * through to the throw, so the caller gets an IBMAS400Exception whose message equals the
	 * stored key.
	 */
	private void openConnection(JSONObject host) throws Exception {
		try {

			connection = new AS400();
			// Turning the GUI off stops the library from opening sign-on dialogs, so missing or
			// bad credentials come back as exceptions instead.
			connection.setGuiAvailable(false);
			connection.setSystemName((String) host.get("HOST_NAME"));
			connection.setUserId((String) host.get("USER_NAME"));
			connection.setPassword((String)(host.get("PASSWORD")));
			// Sign-on happens here, so unreachable hosts and rejected credentials surface at this
			// call and reach the catches below.
			connection.connectService(sIGNIN);
			prompt = new CommandCall(connection);

			logger.log(Level.INFO, "IBM i/AS400 connection established, system: {0}", (String) host.get("HOST_NAME"));
			
			return;
		} catch (ConnectException e) {
			status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.host_unreachable");

		} catch (UnknownHostException e) {
			status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.host_unreachable");

		} catch (ExtendedIllegalArgumentException e) {
			status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.invalid_credentials");

		} catch (AS400SecurityException e) {
			// Starts from user_not_found and refines it by the exception text; "character" is
			// tested first, so a message containing both "character" and "Password" maps to
			// invalid_credentials.
			status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.user_not_found");
			if (e.getMessage().contains("character"))
				status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.invalid_credentials");
			else if (e.getMessage().contains("disabled"))
				status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.user_id_diabled");
			else if (e.getMessage().contains("Password"))
				status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.user_password_invalid");
		}

		catch (Exception e) {
			status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.internal_error");
		}
		// Only reachable after a catch, and every catch has set eSTATUS, so this lookup finds a
		// value.
		throw new IBMAS400Exception((String) status.get("eSTATUS"));
	}

	/**
	 * Any failure, including a connection that was never created, is logged and swallowed, so the
	 * finally blocks that call this never throw from it.
	 */
	private void closeConnection() {
		try {

			connection.disconnectAllServices();
			connection = null;
			logger.log(Level.INFO, "IBM i/AS400 connection closed.");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
	}

	@Override
	public boolean authenticate(JSONObject host) throws Exception {
		return ibmauth.authenticate(host);

			
	}
		

	/**
	 * An AS400Exception, raised for an unknown profile name, closes the connection here and is
	 * rethrown as user_not_found; other exceptions propagate unchanged.
	 */
	private void  loadUserInformation(String username) throws Exception {
		try {
			user = new User(connection, username);
			user.loadUserInformation();
			// here if the user provided the invalid username then library is throwing AS400exception
		} catch (AS400Exception e) {
			closeConnection();
			throw new IBMAS400Exception("idm.nonad.pwdsync.ibmas400.user_not_found");
		}
	}

	/**
	 * At password levels above 1 the value is quoted and inner quotes are doubled, for example
	 * ab'c becomes 'ab''c'. At levels 0 and 1 it is returned bare and must match the pattern:
	 * Pass_1 passes, while "pass word" throws new_password_invalid.
	 */
	private String formatPassword(String password, int pwdLevel) throws Exception {
		if (pwdLevel > 1)
			return "'" + password.replace("'", "''") + "'";
		// password levels 0 and 1 only allow the characters of a CL name
		if (!password.matches("[A-Za-z0-9$@#_]+"))
			throw new IBMAS400Exception("idm.nonad.pwdsync.ibmas400.new_password_invalid");
		return password;
	}

	/**
	 * Any profile status other than *ENABLED, compared without case, counts as locked; for example
	 * *DISABLED gives true.
	 */
	private boolean accountIsLocked() {
		boolean isLocked = true;
		// the profile status tells whether the account is enabled.
		if        (user.getStatus().equalsIgnoreCase("*ENABLED")) {
			isLocked = false;
		}
		return isLocked;
	}

	@Override
	public JSONObject getStatus() {
		try{
		// eSTATUS wins when both keys exist; the display key is the status key plus "_message",
		// for example idm.nonad.pwdsync.ibmas400.password_reset_success_message.
		if (status.has("eSTATUS") ) {
			status.put("DISPLAY_MESSAGE",status.get("eSTATUS") + "_message");
		}
		else if (status.has("sSTATUS")) {
			status.put("DISPLAY_MESSAGE",status.get("sSTATUS") + "_message");
		}
		}
		catch (Exception e) {

			logger.log(Level.INFO, "Exception :: ", e);
		}
		return this.status;
	}

	@Override
	public void resetPassword(JSONObject details) throws Exception {
		try {
			openConnection(details);
			try {
				loadUserInformation((String) details.get("END_USER_NAME"));
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception :: ", e);
				status.put("eSTATUS", e.getMessage());
				return;
			}
			// QPWDLVL is read from the host and passed to formatPassword, which decides between
			// quoted and bare passwords.
			SystemValue sv = new SystemValue(connection, "QPWDLVL");
			int pwdLevel = (Integer) sv.getValue();
			logger.log(Level.INFO, "the Password level is {0}", pwdLevel);

			String password = formatPassword((String) details.get("NEW_PASSWORD"), pwdLevel);
			
			String cmd = "CHGUSRPRF USRPRF(" + user.getName() + ") PASSWORD(" + password + ")";
			// custom library support
			if(details.has("AS400_CUSTOM_LIBRARY_NAME"))
			 cmd = details.getString("AS400_CUSTOM_LIBRARY_NAME")+"/"+cmd;
			
			Boolean result = prompt.run(cmd);
			// A false result means the host rejected the command; its messages are logged by ID
			// and text before the failure key is set.
			if (!result) {
				AS400Message[] messagelist = prompt.getMessageList();
				for (int i = 0; i < messagelist.length; ++i) {
					logger.log(Level.INFO, " {0} : {1}", new Object[]{messagelist[i].getID(), messagelist[i].getText()});
				}
				throw new IBMAS400Exception("idm.nonad.pwdsync.ibmas400.new_password_invalid");
			} else {
				logger.log(Level.INFO, "Password Reset in IBM i/AS400 system for the user: {0} has done", (String) details.get("END_USER_NAME"));
				status.put("sSTATUS", "idm.nonad.pwdsync.ibmas400.password_reset_success");
			}
		} catch (IBMAS400Exception e) {
			status.put("eSTATUS", e.getMessage());
		}catch(Exception e){
			logger.log(Level.INFO, "Exception :: ", e);
			status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.internal_error");
		}
			finally {
			closeConnection();
		}
		
	}
	
	@Override
	public void changePassword(JSONObject details) throws Exception {
		try {
			openConnection(details);
			try {
				loadUserInformation((String) details.get("END_USER_NAME"));
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception :: ", e);
				status.put("eSTATUS", e.getMessage());
				return;
			}
			SystemValue sv = new SystemValue(connection, "QPWDLVL");
			int pwdLevel = (Integer) sv.getValue();
			logger.log(Level.INFO, "the Password level is {0}", pwdLevel);

			String password = formatPassword((String) details.get("NEW_PASSWORD"), pwdLevel);
			
			String cmd = "CHGUSRPRF USRPRF(" + user.getName() + ") PASSWORD(" + password + ")";
			// custom library support
			if(details.has("AS400_CUSTOM_LIBRARY_NAME"))
			 cmd = details.getString("AS400_CUSTOM_LIBRARY_NAME")+"/"+cmd;
			
			Boolean result = prompt.run(cmd);
			if (!result) {
				AS400Message[] messagelist = prompt.getMessageList();
				for (int i = 0; i < messagelist.length; ++i) {
					logger.log(Level.INFO, " {0} : {1}", new Object[]{messagelist[i].getID(), messagelist[i].getText()});
				}
				throw new IBMAS400Exception("idm.nonad.pwdsync.ibmas400.new_password_invalid");
			} else {
				logger.log(Level.INFO, "Password Reset in IBM i/AS400 system for the user: {0} has done", (String) details.get("END_USER_NAME"));
				status.put("sSTATUS", "idm.nonad.pwdsync.ibmas400.password_change_success");
			}
		} catch (IBMAS400Exception e) {
			status.put("eSTATUS", e.getMessage());
	  }catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
			status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.internal_error");
		}
			finally {
			closeConnection();
		}
		
	}

	@Override
	public void unlockUser(JSONObject details) throws Exception {
		try {
			openConnection(details);
			try {
				loadUserInformation((String) details.get("END_USER_NAME"));
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception :: ", e);
				status.put("eSTATUS", e.getMessage());
				return;
			}
			// An enabled profile is refused with account_not_locked instead of running the command
			// again.
			if (!accountIsLocked())
				throw new IBMAS400Exception("idm.nonad.pwdsync.ibmas400.account_not_locked");
			else {
				String cmd = "CHGUSRPRF USRPRF(" + user.getName() + ") STATUS(*ENABLED)";
				// custom library support
				if(details.has("AS400_CUSTOM_LIBRARY_NAME"))
				  cmd = details.getString("AS400_CUSTOM_LIBRARY_NAME")+"/"+cmd;
				
				Boolean result = prompt.run(cmd);
				// Unlike the password operations, the host message list is not logged on failure.
				if (!result) {
					throw new IBMAS400Exception("idm.nonad.pwdsync.ibmas400.account_unlock_failed");
				} else {
					logger.log(Level.INFO, "Account unlock in IBM i/AS400 system for the user: {0} has done", (String) details.get("END_USER_NAME"));
					status.put("sSTATUS", "idm.nonad.pwdsync.ibmas400.account_unlock_success");
				}

			}
		} catch (IBMAS400Exception e) {
			status.put("eSTATUS", e.getMessage());
		}catch(Exception e){
			status.put("eSTATUS", "idm.nonad.pwdsync.ibmas400.internal_error");
		}
			finally {
			closeConnection();
		}
		
	}

	@Override
	public boolean connectAccount(JSONObject details) throws Exception
	{
		// Account connection is checked with the same credential test as authenticate.
		return authenticate(details);
		
	}
	
}
