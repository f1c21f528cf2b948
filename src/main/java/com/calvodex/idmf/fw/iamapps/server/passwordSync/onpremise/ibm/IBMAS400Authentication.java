/*
 * Checks an IBM i system's admin credentials by opening its sign-on service with them: success
 * returns true, and every failure ends in an IBMAS400Exception whose message is a resource key
 * chosen by the exception caught. The finally block disconnects on both paths.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.ibm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ExtendedIllegalArgumentException;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Checks the admin account of an IBM i (AS/400) system by signing on with it (HOST_NAME,
 * USER_NAME, PASSWORD). A refused sign-on is thrown as an IBMAS400Exception with the reason's
 * resource key.
 */
public class IBMAS400Authentication implements AuthenticationInterface {

	private static Logger logger = Logger.getLogger("IDMFLogger");

	@Override
	public boolean authenticate(JSONObject host) throws Exception {
		String errorKey;
		AS400 connection = new AS400();
		try {
			connection.setGuiAvailable(false);
			connection.setSystemName(host.getString("HOST_NAME"));
			connection.setUserId(host.getString("USER_NAME"));
			connection.setPassword(host.getString("PASSWORD"));
			// Opening the sign-on service is what tests host, user and password; failures surface
			// as the exceptions caught below.
			connection.connectService(AS400.SIGNON);
			logger.log(Level.INFO, "IBM i/AS400 sign-on checked, system: {0}", host.getString("HOST_NAME"));
			return true;
		} catch (ConnectException | UnknownHostException e) {
			errorKey = "idm.nonad.pwdsync.ibmas400.host_unreachable";
		} catch (ExtendedIllegalArgumentException e) {
			errorKey = "idm.nonad.pwdsync.ibmas400.invalid_credentials";
		} catch (AS400SecurityException e) {
			// String.valueOf turns a null message into "null", so the checks below cannot throw
			// and such a message gives user_not_found.
			String message = String.valueOf(e.getMessage());
			// The tests run in this order, so a message holding both "character" and "Password"
			// gives invalid_credentials.
			if (message.contains("character")) {
				errorKey = "idm.nonad.pwdsync.ibmas400.invalid_credentials";
			} else if (message.contains("disabled")) {
				errorKey = "idm.nonad.pwdsync.ibmas400.user_id_diabled";
			} else if (message.contains("Password")) {
				errorKey = "idm.nonad.pwdsync.ibmas400.user_password_invalid";
			} else {
				errorKey = "idm.nonad.pwdsync.ibmas400.user_not_found";
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "IBM i/AS400 sign-on failed", e);
			errorKey = "idm.nonad.pwdsync.ibmas400.internal_error";
		} finally {
			connection.disconnectAllServices();
		}
		// Reached only after a catch block set errorKey, since the try returns on success.
		throw new IBMAS400Exception(errorKey);
	}
}
