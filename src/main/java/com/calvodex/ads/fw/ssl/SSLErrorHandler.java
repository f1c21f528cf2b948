/*
 * Maps the error codes that the SSL tools throw as exception messages to the message keys shown
 * for them. SSLHandler.applyCertificate passes each caught exception's message through
 * getErrorObject and puts the resulting STATUS_MESSAGE into its eSTATUS.
 */
package com.calvodex.ads.fw.ssl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Maps the error codes the SSL tools fail with (the message of their exceptions) to the message
 * keys shown for them.
 */
public class SSLErrorHandler {

    /**
     * Codes are matched by exact string against the keys of MESSAGES. Each code is thrown as the
     * message of an exception somewhere in the SSL tools.
     */
    public static final String INVALID_CERTIFICATE = "00006006";
    public static final String NO_PRIVATE_KEY = "00006010";
    public static final String WRONG_PASSWORD = "00006012";
    public static final String KEY_MISMATCH = "00006015";
    public static final String INVALID_FILE = "00006019";
    public static final String NO_CERTIFICATE = "00006025";
    public static final String FILE_NOT_FOUND = "00006030";
    public static final String UNKNOWN = "00006099";

    /**
     * Filled once by the static block and afterwards only read, by getErrorObject.
     */
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put(INVALID_CERTIFICATE, "ads.ssl_tool.message.invalid_certificate");
        MESSAGES.put(NO_PRIVATE_KEY, "ads.ssl_tool.message.no_private_key");
        MESSAGES.put(WRONG_PASSWORD, "ads.ssl_tool.message.incorrect_password");
        MESSAGES.put(KEY_MISMATCH, "ads.ssl_tool.message.key_mismatch");
        MESSAGES.put(INVALID_FILE, "ads.ssl_tool.message.invalid_file");
        MESSAGES.put(NO_CERTIFICATE, "ads.ssl_tool.message.no_certificate");
        MESSAGES.put(FILE_NOT_FOUND, "ads.ssl_tool.message.file_not_found");
        MESSAGES.put(UNKNOWN, "ads.ssl_tool.message.applyCertificate.failure");
    }

    private SSLErrorHandler() {
    }

    /** STATUS_CODE and STATUS_MESSAGE of the code; an unknown code gives the general failure. */
    public static JSONObject getErrorObject(String errorCode) {
        // A null or unmapped message falls back to UNKNOWN. For example, an exception with the
        // message "Connection refused" gives STATUS_CODE 00006099 and the general failure key.
        String code = errorCode != null && MESSAGES.containsKey(errorCode) ? errorCode : UNKNOWN;
        JSONObject error = new JSONObject();
        error.put("STATUS_CODE", code);
        error.put("STATUS_MESSAGE", MESSAGES.get(code));
        return error;
    }
}
