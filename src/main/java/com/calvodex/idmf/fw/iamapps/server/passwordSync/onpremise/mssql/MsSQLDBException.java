package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql;

import org.json.JSONObject;

/**
 * Failure of a password-sync operation on Microsoft SQL Server. The message is the eSTATUS of the
 * connector's status, which setErrorStatus fills from the server's error number when nothing more
 * precise was recorded.
 */
public class MsSQLDBException extends Exception {

	/** Login failed: wrong user name or password. */
	private static final int LOGIN_FAILED = 18456;
	/** The login is locked out. */
	private static final int LOGIN_LOCKED = 18486;
	/** The login does not exist or the admin may not see it. */
	private static final int LOGIN_NOT_FOUND = 15151;
	/** The new password fails the password policy (too short, too simple, too long, history). */
	private static final int[] PASSWORD_POLICY = {15114, 15115, 15116, 15117, 15118};
	/** The admin lacks the permission for ALTER LOGIN. */
	private static final int NO_PERMISSION = 15247;

	public MsSQLDBException(JSONObject status, int errorCode) {
		super(setErrorStatus(status, errorCode));
	}

	/**
	 * Records the eSTATUS for the error number unless one is recorded already, and gives the
	 * recorded eSTATUS. A number without its own message (0 for a connection that failed before
	 * the server answered) gives server_down or internal_error.
	 */
	public static String setErrorStatus(JSONObject status, int errorCode) {
		if (!status.has("eSTATUS")) {
			status.put("eSTATUS", getErrorKey(errorCode));
		}
		return status.optString("eSTATUS");
	}

	private static String getErrorKey(int errorCode) {
		switch (errorCode) {
			case LOGIN_FAILED:
				return "idm.nonad.pwdsync.mssql.invalid_credential";
			case LOGIN_LOCKED:
				return "idm.nonad.pwdsync.mssql.unlock_sql_login";
			case LOGIN_NOT_FOUND:
				return "idm.nonad.pwdsync.mssql.user_not_found";
			case NO_PERMISSION:
				return "idm.nonad.pwdsync.mssql.underprivileged_admin";
			case 0:
				return "idm.nonad.pwdsync.mssql.server_down";
			default:
				for (int policyError : PASSWORD_POLICY) {
					if (policyError == errorCode) {
						return "idm.nonad.pwdsync.mssql.password_complexity_mismatch";
					}
				}
				return "idm.nonad.pwdsync.mssql.internal_error";
		}
	}
}
