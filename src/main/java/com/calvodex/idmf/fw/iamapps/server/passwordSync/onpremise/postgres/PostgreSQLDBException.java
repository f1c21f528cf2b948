package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres;

import org.json.JSONObject;

/**
 * Failure of a password-sync operation on PostgreSQL. The message is the eSTATUS of the
 * connector's status, which setErrorStatus fills from the SQL state when nothing more precise was
 * recorded.
 */
public class PostgreSQLDBException extends Exception {

	public PostgreSQLDBException(JSONObject status, String errorState, String errorMessage) {
		super(setErrorStatus(status, errorState, errorMessage));
	}

	/**
	 * Records the eSTATUS for the SQL state unless one is recorded already, and gives the recorded
	 * eSTATUS. The state's class decides: 28P01 a wrong password, 28000 a refused login (no
	 * pg_hba.conf entry, or a role that may not log in), 42501 missing privileges, 42704 an
	 * unknown role, 08 a server that cannot be reached.
	 */
	public static String setErrorStatus(JSONObject status, String errorState, String errorMessage) {
		if (!status.has("eSTATUS")) {
			status.put("eSTATUS", getErrorKey(errorState, errorMessage == null ? "" : errorMessage));
		}
		return status.optString("eSTATUS");
	}

	private static String getErrorKey(String errorState, String errorMessage) {
		if ("28P01".equals(errorState)) {
			return "idm.nonad.pwdsync.postgres.invalid_password";
		}
		if ("28000".equals(errorState)) {
			return errorMessage.contains("pg_hba.conf") ? "idm.nonad.pwdsync.postgres.host_file_entry" : "idm.nonad.pwdsync.postgres.account_disabled";
		}
		if ("42501".equals(errorState)) {
			return "idm.nonad.pwdsync.postgres.underprivileged_admin";
		}
		if ("42704".equals(errorState)) {
			return "idm.nonad.pwdsync.postgres.user_not_found";
		}
		if (errorState != null && errorState.startsWith("08")) {
			return "idm.nonad.pwdsync.postgres.server_down";
		}
		return "idm.nonad.pwdsync.postgres.internal_error";
	}
}
