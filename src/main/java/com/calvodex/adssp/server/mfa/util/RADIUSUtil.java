/*
 * Authenticates a user against a RADIUS server whose host, port, secret, protocol, timeout and
 * retry count come from a JSON settings object. sendRequest drives each attempt: getRADIUSClient
 * opens a new client, getAttributeList builds the request attributes for PAP, CHAP, MSCHAP or
 * MSCHAP2, and the reply code is turned into a status, a message key and any State or
 * Reply-Message text needed for a challenge round. isValidRadiusServer reuses sendRequest with a
 * throwaway login to check whether a configured server answers at all.
 */
package com.calvodex.adssp.server.mfa.util;

import com.theorem.radius3.Attribute;
import com.theorem.radius3.AttributeList;
import com.theorem.radius3.ClientReceiveException;
import com.theorem.radius3.ClientSendException;
import com.theorem.radius3.RADIUSClient;
import com.theorem.radius3.RADIUSEncrypt;
import com.theorem.radius3.RADIUSException;
import com.theorem.radius3.dictionary.DefaultDictionary;
import com.theorem.radius3.radutil.Util;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

/**
 * This class holds the methods for authenticating user against a RADIUS
 * server.
 */
@SuppressWarnings("unchecked")
public class RADIUSUtil {

    private static Logger logger = Logger.getLogger(RADIUSUtil.class.getName());

    /**
     * The negative codes are local failure markers, so they can never clash with a RADIUS reply
     * code and callers can test for them with a sign check.
     */
    public static final int SEND_FAILED = -1;

    public static final int RECEIVE_FAILED = -2;

    public static final int UNKNOWN_RADIUS_HOST = -3;

    public static final int UNKNOWN_EXCEPTION = -4;

    /**
     * Accept, reject and challenge are the standard RADIUS reply packet codes returned by
     * authenticate.
     */
    public static final int ACCESS_ACCEPT = 2;

    public static final int ACCESS_REJECT = 3;

    public static final int ACCESS_CHALLENGE = 11;

    public static final int ACCESS_BADPACKET = 0;

    /**
     * These string constants are the key names read from the serverProps JSON object.
     */
    public static final String SERVER_NAME = "SERVER_NAME";

	public static final String SERVER_PORT = "SERVER_PORT";
	
    public static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";

    public static final String SERVER_SECRET = "SERVER_SECRET";

    public static final String RADIUS_USER_NAME = "RADIUS_USER_NAME";

    public static final String TIME_OUT = "TIME_OUT";

    public static final String AUTH_RETRIES = "AUTH_RETRIES";

    public static final String IS_DEFAULT = "IS_DEFAULT";
    
    private static RADIUSClient getRADIUSClient(JSONObject serverProps)throws UnknownHostException,SocketException {
    	RADIUSClient radClient = null;
    	String radiusServer = serverProps.optString(SERVER_NAME);
        // The secret falls back to a built-in default when no secret is configured.
        String radiusSecret = serverProps.optString(SERVER_SECRET,"testing123");
        String timeout = serverProps.optString(TIME_OUT,"5");
    	int port = serverProps.optInt(SERVER_PORT, 1812);        		
        if (timeout == null) {
            radClient = new RADIUSClient(radiusServer, port, radiusSecret);
        } else {
            // TIME_OUT is in seconds and the client takes milliseconds, so the default "5" becomes
            // 5000; a non-numeric value throws NumberFormatException, which sendRequest records as
            // UNKNOWN_EXCEPTION.
            radClient = new RADIUSClient(radiusServer, port, radiusSecret, Integer.parseInt(timeout) * 1000);
        }
        radClient.addDictionary(new DefaultDictionary());
        radClient.setDebug(false);
        return radClient;    	
    }

    private static AttributeList getAttributeList(String username, String password, String state, String authType,RADIUSClient radClient)throws Exception {
        AttributeList aList = new AttributeList();
        // The NAS identity attributes are best effort: if the local host lookup fails, the error
        // is only logged and the request goes out without them.
        try {
            InetAddress ourIP = null;
            String clientId = "localhost";
            InetAddress clientAddress = null;
            clientAddress = InetAddress.getLocalHost();
            if (clientAddress != null) {
                clientId = clientAddress.getCanonicalHostName();
                // NAS-Identifier
                aList.addAttribute(32, clientId);
                ourIP = InetAddress.getByName(clientId);
                // NAS-IP-Address
                aList.addAttribute(4, ourIP);
            }
            // NAS-Port
            aList.addAttribute(5, 1);
            logger.log(Level.INFO, "NAS_IP_Address  enabled ");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while adding NAS_IP_Address ", ex);
        }

        // State is sent only when continuing a challenge, echoing the value the server returned in
        // the previous reply.
        if (state != null) {
            logger.log(Level.INFO, "Setting state : " + state);
            // State
            aList.addAttribute(24, state);
        }
        // Message-Authenticator
        aList.addAttribute(80);
        logger.log(Level.INFO, "Mesage Authenticator enabled ");

        // For PAP, attribute 1 (User-Name) carries the name, and attribute 2 (User-Password)
        // carries the password encrypted with this client's secret and request authenticator. That
        // ties the list to the client passed in, so a new list is built for every new client.
        if (authType.equals("PAP")) {
            byte arrByte[] = username.getBytes();
            Attribute attribute = new Attribute(1, arrByte);
            aList.addAttribute(attribute);
            arrByte = password.getBytes();
            byte[] encryptedByte = RADIUSEncrypt.encrypt(arrByte, radClient.getSecret(), radClient.getRequestAuthenticator());
            attribute = new Attribute(2, encryptedByte);
            aList.addAttribute(attribute);
            logger.log(Level.FINEST, "User name is=" + username + " alist is=" + aList);
        } else if (authType.equals("CHAP")) {
            // For CHAP only the name goes into the list; sendRequest passes the password bytes to
            // authenticate separately.
            aList.addAttribute(1, username.getBytes());
        } else if (authType.equals("MSCHAP")) {
            aList.addAttribute(1, Util.toUTF8(username));
            try {
                // The password bytes are decoded as ISO-8859-1 before the UTF-8 conversion. If the
                // library throws RADIUSException, the error is only logged and the list is
                // returned without the MSCHAP attributes.
                radClient.createMSCHAP(Util.toUTF8(new String(password.getBytes(), "ISO-8859-1")), aList);
            } catch (RADIUSException re) {
                logger.log(Level.INFO, "Can't access the DES encoding algorithm -:", re);
            }
        } else if (authType.equals("MSCHAP2")) {
            aList.addAttribute(1, Util.toUTF8(username));
            try {
                radClient.createMSCHAP2(RADIUSClient.getBytes(username), Util.toUTF8(new String(password.getBytes(), "ISO-8859-1")), aList);
            } catch (RADIUSException re) {
                logger.log(Level.INFO, "Can't access the DES encoding algorithm -:", re);
            }
        } else {
            logger.log(Level.INFO, "Unknown authentication type: " + authType);
            // An unknown protocol reaches sendRequest as a generic exception, so it ends as
            // UNKNOWN_EXCEPTION after every retry has failed in the same way.
            throw new Exception("Invalid Authentication Type");
        }
        return aList;    	
    }
    
    /**
     * Returns RESPONSE_CODE, STATUS and MESSAGE, plus RADIUS_STATE and RADIUS_REPLY_MESSAGE for
     * reject or challenge replies. Unless skipFailureException is true, any outcome that sets an
     * error key throws LoginException with that key instead of returning.
     */
    public static JSONObject sendRequest(String name, String password, String state, JSONObject serverProps, Boolean skipFailureException) throws LoginException {
		JSONObject response = new JSONObject();
    	String status = "failure";
    	String message = "adssp.common.text.failure";
        String errorMsg = null;
		boolean isSuccess = false;
    	try {
    		boolean flg = false;
            RADIUSClient r = null;
            int responseCode = ACCESS_REJECT;
            int retries = serverProps.optInt(AUTH_RETRIES,1);
            String authType = serverProps.optString(SERVER_PROTOCOL,"PAP");
            // flg stops the loop once the server gives a definite answer or the host cannot be
            // resolved. Send, receive and other failures try again. With AUTH_RETRIES 3 and the
            // server silent every time, three attempts run and responseCode ends as
            // RECEIVE_FAILED.
            for (int l = 0; l < retries && !flg; l++) {
                try {
                	// A new client is created on every attempt, and the finally block below closes
                	// it whether or not the attempt succeeded.
                	r = getRADIUSClient(serverProps);
                    logger.log(Level.FINEST, "\n---------------------------- Authentication (" + authType + ")----------------------------");
                    logger.log(Level.INFO, "Authenticating: " + name);
                    AttributeList aList = getAttributeList(name, password, state, authType, r);
                    if (authType.equals("CHAP")) {
                        responseCode = r.authenticate(password.getBytes(), aList);
                    } else {
                        responseCode = r.authenticate(aList);
                    }
                    // Any other code, such as ACCESS_BADPACKET, leaves flg false, so the loop
                    // retries and the last attempt's code is the one reported.
                    if (responseCode == ACCESS_ACCEPT || responseCode == ACCESS_REJECT || responseCode == ACCESS_CHALLENGE) {
                        flg = true;
                        if (responseCode == ACCESS_CHALLENGE || responseCode == ACCESS_REJECT) {
                            AttributeList responseAttributes = r.getAttributes();
                            if ((responseAttributes != null) && (responseAttributes.size() > 0)) {
                            	// State
                            	if (responseAttributes.exists(24)) {
                            		// The server's State value is saved so the caller can pass it
                            		// back as the state argument when answering the challenge.
                            		response.put("RADIUS_STATE", responseAttributes.getStringAttribute(24));
                                } else {
                                	logger.log(Level.WARNING, "RADIUS state attribute not present for challenge response");
                                }

                            	// Reply-Message
                            	if (responseAttributes.exists(18)) {
                                    response.put("RADIUS_REPLY_MESSAGE", responseAttributes.getStringAttribute(18));
                                }
                            } else {
                            	logger.log(Level.WARNING, "RADIUS response attributes null or empty for challenge response");
                            }
                        }
                    }
                } catch (UnknownHostException ex) {
                    logger.log(Level.INFO, "Unknown RADIUS Host Server", ex);
                    responseCode = UNKNOWN_RADIUS_HOST;
                    flg = true;

                } catch (ClientReceiveException ex) {
                    logger.log(Level.INFO, "Radius authentication failed (ClientReceiveException) : ", ex);
                    responseCode = RECEIVE_FAILED;
                } catch (ClientSendException ex) {
                    logger.log(Level.INFO, "Radius authentication failed (ClientSendException) : ", ex);
                    responseCode = SEND_FAILED;
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Radius authentication failed (Unknown Exception): ", ex);
                    responseCode = UNKNOWN_EXCEPTION;
                } finally {
                    if (r != null) {
                        r.close();
                    }
                }
            }
            // The raw code is always stored, so callers such as isValidRadiusServer can read it
            // even when skipFailureException suppresses the exception.
            response.put("RESPONSE_CODE", responseCode);
            switch (responseCode) {
                case UNKNOWN_EXCEPTION:
                    logger.log(Level.SEVERE, "RADIUS Authentication Failed");
                    errorMsg = "adssp.login.radius.error.authentication_failed";
                    break;
                case RECEIVE_FAILED:
                    logger.log(Level.SEVERE, "RADIUS Authentication Failed");
                    errorMsg = "adssp.login.radius.error.authentication_failed_no_respone";
                    break;
                case SEND_FAILED:
                    logger.log(Level.SEVERE, "RADIUS Authentication Failed");
                    errorMsg = "adssp.login.radius.error.authentication_submit_failed";
                    break;
                case UNKNOWN_RADIUS_HOST:
                    logger.log(Level.SEVERE, "Unknown RADIUS Host Server");
                    errorMsg = "adssp.login.radius.error.unknown_host";
                    break;
                case ACCESS_ACCEPT:
                    logger.log(Level.SEVERE, "Authenticated");
                    isSuccess = true;
                    break;
                case ACCESS_CHALLENGE:
                    logger.log(Level.INFO, "Access is challenged.");
                    status = "radius_challenge";
                    message = null;
                    // If the server sent no Reply-Message, a resource key for a generic challenge
                    // heading is used, so the challenge always has text to show.
                    response.put("RADIUS_REPLY_MESSAGE", (response.has("RADIUS_REPLY_MESSAGE") ? response.getString("RADIUS_REPLY_MESSAGE") : "adssp.login.radius.verification.access_challenge.heading"));
                    break;
                case ACCESS_REJECT:
                    logger.log(Level.SEVERE, "Access Rejected");
                    errorMsg = "adssp.login.radius.error.access_reject";
                    break;
                case ACCESS_BADPACKET:
                    logger.log(Level.SEVERE, "Received bad packet");
                    errorMsg = "adssp.login.radius.error.bad_packet";
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Radius failed: ", e);
            throw new LoginException(e.getMessage());
        } finally {
        	// With skipFailureException false, this throw takes the place of the normal return for
        	// every error code; with it true, the response is returned with STATUS still
        	// "failure".
        	if (errorMsg != null && !skipFailureException) {
        		throw new LoginException(errorMsg);
        	}
        }
		if (isSuccess) {
			status = "success";
			message = "adssp.common.text.success";
		}
		response.put("STATUS", status);
		response.put("MESSAGE", message);
        return response;
    }

    /**
     * The probe uses a fixed user name and a time-based password, so a real server is expected to
     * reject it. Any non-negative code, including Access-Reject, counts as a reachable server.
     */
    public static boolean isValidRadiusServer(JSONObject requestObject, HashMap<String, String> authBasedErrHandling) throws Exception {
        boolean result = false;
        int intResult = 0;
        String tempUserName = "tespADSSP";
        String tempPassword = System.currentTimeMillis() + "pass";
        try {
            JSONObject response = sendRequest(tempUserName, tempPassword, null, requestObject, true);
            intResult = response.getInt("RESPONSE_CODE");
            result = intResult >= 0 ? true : false;
        } catch (Exception e) {
            // If sendRequest threw, intResult keeps its starting value of 0, none of the checks
            // below match, and false is returned.
            result = false;
            e.printStackTrace();
        } finally {
            // Host, send and receive failures are raised as exceptions carrying a localized text
            // from authBasedErrHandling. When the map has no entry for the key, the key itself is
            // used as the message.
            if (intResult == UNKNOWN_RADIUS_HOST) {
                throw new Exception(authBasedErrHandling.get("adssp.admin.configuration.mfa.radius.error.unknown_host") != null ? authBasedErrHandling.get("adssp.admin.configuration.mfa.radius.error.unknown_host") : "adssp.admin.configuration.mfa.radius.error.unknown_host");
            } else if (intResult == SEND_FAILED) {
                throw new Exception(authBasedErrHandling.get("adssp.admin.configuration.mfa.radius.error.authentication_submit_failed") != null ? authBasedErrHandling.get("adssp.admin.configuration.mfa.radius.error.authentication_submit_failed") : "adssp.admin.configuration.mfa.radius.error.authentication_submit_failed");
            } else if (intResult == RECEIVE_FAILED) {
                throw new Exception(authBasedErrHandling.get("adssp.admin.configuration.mfa.radius.error.no_response") != null ? authBasedErrHandling.get("adssp.admin.configuration.mfa.radius.error.no_response") : "adssp.admin.configuration.mfa.radius.error.no_response");
            }
        }
        return result;
    }
}
