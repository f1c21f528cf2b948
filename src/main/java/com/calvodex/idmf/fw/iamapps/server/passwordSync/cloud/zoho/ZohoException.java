package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zoho;

/**
 * Failure of a password-sync operation on Zoho. The message is a resource key, either given or
 * that of an error code of the Zoho API.
 */
public class ZohoException extends Exception {

	/** Error codes of the Zoho API, with the message shown for each. */
	public enum ErrorCode {
		API102("idm.nonad.pwdsync.zoho.invalid_authtoken"),
		API106("idm.nonad.pwdsync.zoho.authtoken_missing"),
		AUTH001("idm.nonad.pwdsync.zoho.invalid_credential"),
		U101("idm.nonad.pwdsync.zoho.user_not_found");

		private final String idmMessage;

		ErrorCode(String idmMessage) {
			this.idmMessage = idmMessage;
		}

		public String getIDMMessage() {
			return idmMessage;
		}

		/** The code of the name, e.g. "API102"; null for a name that is no code. */
		public static ErrorCode get(String name) {
			for (ErrorCode code : values()) {
				if (code.name().equalsIgnoreCase(name)) {
					return code;
				}
			}
			return null;
		}
	}

	public ZohoException(String message) {
		super(message);
	}

	public ZohoException(ErrorCode errorCode) {
		super(errorCode.getIDMMessage());
	}
}
