/*
 * Drives an RSA SecurID authentication exchange over its REST API. Each verification call builds a
 * JSON request and POSTs it over HTTPS to the initialize or verify endpoint. It then checks that
 * the response echoes the request's message id and maps the attempt result to an RSAAuthnStatus.
 * The exchange state (attempt id and last message id) lives under RSA_AUTH_SESSION_OBJECTS in the
 * caller-supplied session object, so the first call goes to initialize and later ones go to verify
 * until clearAuthnSession removes it. verifyPasscode keeps any PIN data in a field that
 * handlePinChange later reads, so those two run in that order.
 */
package com.calvodex.adssp.server.mfa.authenticators.rsa;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.adssp.server.mfa.authenticators.RSAAuthenticator;
import com.calvodex.adssp.server.security.SecurityHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class RSAAPIConnector implements RSAConnector {

    private static Logger logger = Logger.getLogger(RSAAPIConnector.class.getName());
    private static final String API_INITIALIZE_ENDPOINT = "/mfa/v1_1/authn/initialize";
    private static final String API_VERIFY_ENDPOINT = "/mfa/v1_1/authn/verify";

    HttpSession session;
    String rsaUserName;

    private JSONObject rsaPinData;            //pin generation status json for securID_MetaData
    private JSONObject rsaConfigData;
    /**
     * Caller-owned JSON object that is changed in place: handleRequest adds
     * RSA_AUTH_SESSION_OBJECTS on a CHALLENGE and clearAuthnSession removes it, so the caller sees
     * the exchange state change.
     */
    private JSONObject rsaAuthSessionObject;

    /**
     * Leaves every field null; only test works on an instance built this way, since the other
     * methods read rsaConfigData and rsaAuthSessionObject.
     */
    public RSAAPIConnector() {

    }

    /**
     * Loads the REST API settings for the given policy once; every later request reuses them.
     */
    public RSAAPIConnector(Long policyId, JSONObject sessionObject, String rsaUserName) {
        this.rsaAuthSessionObject = sessionObject;
        this.rsaConfigData = RSAAuthenticator.getServerProps(policyId);
        this.rsaUserName=rsaUserName;
    }



    @Override
    public void test(JSONObject testApiParams) throws Exception {
        String host = testApiParams.optString("RESTAPI_AUTH_MANAGER_HOST_NAME");
        String port = testApiParams.optString("RESTAPI_PORT_NO");
        String clientId = testApiParams.optString("RESTAPI_CLIENT_ID");
        Boolean isHmacEnabled = testApiParams.optBoolean("RESTAPI_IS_HMAC_ENABLED");
        // Writes the parsed flag back so sendAPIRequest reads a real boolean; an absent flag
        // becomes false.
        testApiParams.put("RESTAPI_IS_HMAC_ENABLED", isHmacEnabled);
        String accessKey = testApiParams.optString("RESTAPI_ACCESS_KEY");
        String accessId = testApiParams.optString("RESTAPI_ACCESS_ID");

        // The access id is required only when HMAC signing is on, because only the signature uses
        // it; the client id must pass the same check as the host name.
        if(StringUtil.isValidHostName(host) && !StringUtil.isEmpty(port) && StringUtil.isValidHostName(clientId) && !StringUtil.isEmpty(accessKey) && (!isHmacEnabled || !StringUtil.isEmpty(accessId))) {

            try {
                // Opening and closing a plain socket first separates an unreachable host or port
                // from errors the API itself returns.
                InetAddress address = InetAddress.getByName(host);
                Socket socket = new Socket(address, Integer.parseInt(port));
                socket.close();
            } catch(Exception e) {
                throw new Exception("adssp.configuration.mfa.authenticators.rsa.restapi.alert_host_or_port_mismatch");
            }

            String messageId = UUID.randomUUID().toString();
            JSONObject apiRequest = new JSONObject();
            // The test request carries no client id, no credentials and empty attempt fields, so
            // it only exercises connectivity, acceptance of the client key and the message-id
            // echo.
            apiRequest.put("subjectName", "test_rsa_securid_api");

            JSONObject context = new JSONObject();
            context.put("authnAttemptId", "");
            context.put("messageId", messageId);
            context.put("inResponseTo", "");

            apiRequest.put("context", context);
            try {
                JSONObject responseForRequest = sendAPIRequest(API_INITIALIZE_ENDPOINT, apiRequest, testApiParams);

                JSONObject contextFromResponse = responseForRequest.getJSONObject("context");
                String inResponseTo = contextFromResponse.getString("inResponseTo");

                // This exception is thrown inside the try, so the generic catch below turns it
                // into the unexpected-failure key.
                if (!messageId.equals(inResponseTo)) {
                    throw new Exception("Possibility of Replay Attack has been detected!");
                }

            } catch (UnknownHostException e) {
                throw new Exception("adssp.configuration.mfa.authenticators.rsa.restapi.alert_unknownhost");
            } catch(MalformedURLException e) {
                throw new Exception("adssp.configuration.mfa.authenticators.rsa.restapi.alert_invalid_host_or_port");
            } catch(ConnectException e) {
                throw new Exception("adssp.configuration.mfa.authenticators.rsa.restapi.alert_host_or_port_mismatch");
            } catch (Exception e) {
                // sendAPIRequest throws with exactly this message on HTTP 401.
                if ("unauthorized".equals(e.getMessage())) {
                    throw new Exception("adssp.configuration.mfa.authenticators.rsa.restapi.alert_unauthorized");
                } else {
                    logger.log(Level.SEVERE, "RSAAPIConnector :: test :: Exception", e);
                    throw new Exception("adssp.configuration.mfa.authenticators.rsa.restapi.alert_test_failed_unexpected");
                }
            }
        } else {
            throw new Exception("adssp.configuration.mfa.authenticators.rsa.restapi.invalid_input");
        }
    }

    /**
     * Computes the HMAC-SHA256 client key, keyed by the access key, over five newline-joined
     * fields: POST, the SHA-512 hash of the body, the endpoint path (not the full URL), the Date
     * header value and the access id. The body is serialized with the same toString call
     * sendAPIRequest uses to write it, so the hash covers the text actually sent.
     */
    private String getAPIClientKey(String requestURI, String dateString, JSONObject requestJSONPayload, String accessId, String accessKey) throws Exception {

        String clientKeyHmac = "";
        String requestBodyHash = SecurityHandler.getSHA512Hash(String.valueOf(requestJSONPayload));
        String msgToHmac = "POST" + "\n" + requestBodyHash + "\n" + requestURI + "\n" + dateString + "\n" + accessId;

        try {
            clientKeyHmac = SecurityHandler.getHmacSHA256Hash(msgToHmac, accessKey);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "RSAAPIConnector :: getAPIClientKey :: Exception", e);
            throw new Exception("adssp.common.error.internal_error");
        }

        return clientKeyHmac;
    }

    /**
     * Formats the current time as day name, day, month abbreviation, year, time and a +0000
     * offset. The English locale keeps the names from following the JVM default, and UTC keeps the
     * offset fixed. The same string goes into the signature and the Date header, so both must come
     * from one call.
     */
    public static String getRFC2822FormattedDateTimeString() throws Exception {

        Date date = new Date();

        SimpleDateFormat rfc2822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        rfc2822DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = rfc2822DateFormat.format(date);

        return dateString;
    }

    /**
     * The third parameter may be the test parameters or a copy of the stored configuration; only
     * host, port, HMAC flag, access key and access id are read from it.
     */
    private JSONObject sendAPIRequest(String apiEndPoint, JSONObject requestJSONPayload, JSONObject rsaConfigData) throws Exception {

        String host = rsaConfigData.optString("RESTAPI_AUTH_MANAGER_HOST_NAME");
        String port = rsaConfigData.optString("RESTAPI_PORT_NO");
        Boolean isHmacEnabled = rsaConfigData.optBoolean("RESTAPI_IS_HMAC_ENABLED");
        String accessKey = rsaConfigData.optString("RESTAPI_ACCESS_KEY");
        String accessId = rsaConfigData.optString("RESTAPI_ACCESS_ID");
        // The scheme is fixed to HTTPS, and the port is appended as given.
        String uri = "https://" + host + ":" + port;
        String url = uri + apiEndPoint;

        String dateString = getRFC2822FormattedDateTimeString();
        String payload = requestJSONPayload.toString();

        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;

        try {

            // Without HMAC, the raw access key is sent as the client-key header. With HMAC, the
            // header holds a signature built from this request's endpoint, date and body.
            String clientKey = isHmacEnabled ? getAPIClientKey(apiEndPoint, dateString, requestJSONPayload, accessId, accessKey) : accessKey;

            connection = ADSURLConnection.openADSURLConnection(url);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("client-key", clientKey);
            connection.setRequestProperty("Date", dateString);

            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(payload);
            writer.flush();

            int responseCode = connection.getResponseCode();

            // Only HTTP 200 yields a parsed body; 401 gets the distinct message callers check for,
            // and every other code gets a generic one.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new JSONObject(RestAPIUtil.getString(connection.getInputStream()));
            }  else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new Exception("unauthorized");
            } else {
                throw new Exception("Error Response Code");
            }
        } catch(Exception e) {
            throw e;
        } finally {
            try {
                if(writer != null) {
                    writer.close();
                }
            } catch(Exception e) {
                throw e;
            }
        }
    }

    /**
     * Builds the request body from the client id, the subject name and one credential of the given
     * method. That credential's single collected input is named by the method id and carries the
     * code as its value, followed by a context block.
     */
    private JSONObject getRequestPayload(String methodId, String clientId, String messageId, String code) {

        // With no saved attempt, both ids are empty, which marks a new attempt. Otherwise the
        // saved authnAttemptId is resent and the server's last messageId is echoed as
        // inResponseTo.
        String authnAttemptId = rsaAuthSessionObject.has("RSA_AUTH_SESSION_OBJECTS")?rsaAuthSessionObject.getJSONObject("RSA_AUTH_SESSION_OBJECTS").getString("authnAttemptId"):"";
        String inResponseTo = rsaAuthSessionObject.has("RSA_AUTH_SESSION_OBJECTS")?rsaAuthSessionObject.getJSONObject("RSA_AUTH_SESSION_OBJECTS").getString("messageId"):"";
        
        JSONObject apiRequest = new JSONObject();
        apiRequest.put("clientId", clientId);
        apiRequest.put("subjectName", rsaUserName);

        JSONArray subjectCredentials = new JSONArray();
        JSONObject subjectCredential = new JSONObject();
        subjectCredential.put("methodId", methodId);

        JSONArray collectedInputs = new JSONArray();
        JSONObject collectedInput = new JSONObject();
        collectedInput.put("name", methodId);
        collectedInput.put("value", code);
        collectedInputs.put(collectedInput);

        subjectCredential.put("collectedInputs", collectedInputs);

        subjectCredentials.put(subjectCredential);

        apiRequest.put("subjectCredentials", subjectCredentials);

        JSONObject context = new JSONObject();
        context.put("authnAttemptId", authnAttemptId);
        context.put("messageId", messageId);
        context.put("inResponseTo", inResponseTo);

        apiRequest.put("context", context);

        return apiRequest;
    }

    /**
     * Sends one step of the exchange and returns a JSON object holding the status name, the
     * session field and, when gathered, PIN data. Any failure inside, including a message-id
     * mismatch or a missing response field, is logged and rethrown as one generic error key.
     */
    private JSONObject handleRequest(String method, String code) throws Exception {
        String clientId = rsaConfigData.optString("RESTAPI_CLIENT_ID");
        JSONObject rsaConfiguration = new JSONObject(rsaConfigData.toString());
        // PIN data is gathered in this local, which hides the field of the same name; callers copy
        // it out of the result.
        JSONObject rsaPinData = new JSONObject();

        // A saved attempt means the exchange is underway, so the verify endpoint is used;
        // otherwise it starts at initialize.
        String apiEndPoint = rsaAuthSessionObject.has("RSA_AUTH_SESSION_OBJECTS")?API_VERIFY_ENDPOINT:API_INITIALIZE_ENDPOINT;

        String messageIdForRequest = UUID.randomUUID().toString();
        JSONObject requestJSONPayload = getRequestPayload(method, clientId, messageIdForRequest, code);
        // Any attemptResponseCode other than SUCCESS or CHALLENGE leaves this default, unless a
        // PIN method set a PIN result below.
        String finalStatus = RSAAuthnStatus.ACCESS_DENIED.toString();

        try {
            // sending api request
            JSONObject responseForRequest = sendAPIRequest(apiEndPoint, requestJSONPayload, rsaConfiguration);

            JSONObject context = responseForRequest.getJSONObject("context");
            String inResponseTo = context.getString("inResponseTo");

            if (!messageIdForRequest.equals(inResponseTo)){
                logger.log(Level.SEVERE, "RSAAPIConnector :: handleChange :: Exception", "Possibility of Replay Attack has been detected!");
                throw new Exception("Possibility of Replay Attack has been detected!");
            }

            String status = (String) responseForRequest.get("attemptResponseCode");

            // For PIN methods, the first credential result picks PIN_ACCEPTED or PIN_REJECTED, but
            // the attempt code below can still override it. For example, SECURID_NEWPIN with
            // methodResponseCode SUCCESS and attemptResponseCode SUCCESS ends as ACCESS_OK. With a
            // CHALLENGE for SECURID_NEXT_TOKENCODE it ends as NEXT_CODE_REQUIRED.
            boolean isPinMethod = ("SECURID_NEWPIN".equals(method)) || ("SECURID_SYSTEM_GENERATED_PIN".equals(method));
            // if pin setting, read the result from credentialValidationResults
            if(isPinMethod) {

                JSONArray credentialValidationResults = responseForRequest.getJSONArray("credentialValidationResults");
                JSONObject credentialValidationResult = (JSONObject) credentialValidationResults.get(0);

                String methodResponseCode = credentialValidationResult.getString("methodResponseCode");

                // if pin is accepted it is PIN_ACCEPTED
                finalStatus = "SUCCESS".equals(methodResponseCode) ? RSAAuthnStatus.PIN_ACCEPTED.toString() : RSAAuthnStatus.PIN_REJECTED.toString();
            }

            if ("SUCCESS".equals(status)) {
                finalStatus = RSAAuthnStatus.ACCESS_OK.toString();
            } else if ("CHALLENGE".equals(status)) {
                // get challenges method, if challenge is present it contains what next auth method user should go through
                JSONArray requiredMethods = ((JSONObject) responseForRequest.getJSONObject("challengeMethods").getJSONArray("challenges").get(0)).getJSONArray("requiredMethods");
                // Only the first challenge and its first required method are read; that method id
                // picks the next step.
                JSONObject requiredMethod = (JSONObject) requiredMethods.get(0);
                String methodId = requiredMethod.getString("methodId");

                JSONObject contextFromResponse = responseForRequest.getJSONObject("context");
                String authnAttemptId = contextFromResponse.getString("authnAttemptId");
                String messageIdFromResponse = contextFromResponse.getString("messageId");

                // Saving the server's attempt id and message id into the shared session object is
                // what routes the next call to verify and fills its inResponseTo.
                JSONObject rsaAuthSessionObjs = new JSONObject();
                rsaAuthSessionObjs.put("authnAttemptId", authnAttemptId);
                rsaAuthSessionObjs.put("messageId", messageIdFromResponse);

                rsaAuthSessionObjs.put("INTEG_TYPE", 2);
                rsaAuthSessionObject.put("RSA_AUTH_SESSION_OBJECTS", rsaAuthSessionObjs);

                if ("SECURID_NEWPIN".equals(methodId)) {
                    //new securid pin
                    JSONObject version = (JSONObject) requiredMethod.getJSONArray("versions").get(0);
                    JSONArray methodAttributes = version.getJSONArray("methodAttributes");
                    // Method attributes are read by position. The first tells whether the PIN is
                    // system generated; for a user-chosen PIN, the second, third and fourth give
                    // the alphanumeric rule and the alphabetic and numeric character counts.
                    boolean isSystemGeneratedPin = methodAttributes.getJSONObject(0).getString("value").equals("true");

                    if (isSystemGeneratedPin) {
                        rsaPinData.put("isSystemGeneratedPin", isSystemGeneratedPin);
                    } else {
                        JSONObject prompt = version.getJSONObject("prompt");
                        rsaPinData.put("MIN_LEN",prompt.getInt("minLength"));
                        rsaPinData.put("MAX_LEN",prompt.getInt("maxLength"));
                        rsaPinData.put("IS_ALPHA_NUMERIC",methodAttributes.getJSONObject(1).getString("value").equals("REQUIRE_ALPHANUM"));
                        rsaPinData.put("PIN_ALPHABETIC_CHAR_COUNT",methodAttributes.getJSONObject(2).getString("value"));
                        rsaPinData.put("PIN_NUMERIC_CHAR_COUNT",methodAttributes.getJSONObject(3).getString("value"));
                    }
                    finalStatus = RSAAuthnStatus.NEW_PIN_REQUIRED.toString();

                } else if ("SECURID_NEXT_TOKENCODE".equals(methodId)) {
                    // next security code required
                    finalStatus = RSAAuthnStatus.NEXT_CODE_REQUIRED.toString();              

                } else if ("SECURID_SYSTEM_GENERATED_PIN".equals(methodId)) {
                    //get system pin from api
                    JSONArray methodAttributes = ((JSONObject) requiredMethod.getJSONArray("versions").get(0)).getJSONArray("methodAttributes");
                    // Here the second attribute holds the PIN the server generated; it is stored
                    // so handlePinChange can submit it back.
                    String systemGeneratedPin = methodAttributes.getJSONObject(1).getString("value");
                    rsaPinData.put("systemGeneratedPin", systemGeneratedPin);
                    finalStatus = RSAAuthnStatus.NEW_PIN_REQUIRED.toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "RSAAPIConnector :: handleRequest :: Exception", e);
            throw new Exception("adssp.mfa.domain_user.rsa.error_unexpected");
        }

        JSONObject responseJson = new JSONObject();
        responseJson.put("status", finalStatus);
        responseJson.put("session", session);

        // PIN data is attached only when a NEW_PIN_REQUIRED challenge filled it.
        if(!rsaPinData.keySet().isEmpty()) {
            responseJson.put("rsaPinData",rsaPinData);
        }
        return responseJson;
    }

    @Override
    public RSAAuthnStatus setPin(String pin) throws Exception{

        JSONObject statusJSON = handleRequest("SECURID_NEWPIN", pin);
        // Status strings in handleRequest always come from RSAAuthnStatus names, so valueOf maps
        // them back.
        RSAAuthnStatus status = RSAAuthnStatus.valueOf(statusJSON.getString("status"));
        return status;

    }

    @Override
    public RSAAuthnStatus verifyPasscode(String passCode) throws Exception{

        // Unlike the other verify calls, this one keeps any PIN data from the response in the
        // field, where handlePinChange reads it; a response without PIN data leaves the previous
        // value in place.
        JSONObject statusJSON = handleRequest("SECURID", passCode);
        RSAAuthnStatus status = RSAAuthnStatus.valueOf(statusJSON.getString("status"));

        if (statusJSON.has("rsaPinData")) {
            JSONObject rsaPinData = statusJSON.getJSONObject("rsaPinData");
            this.rsaPinData =rsaPinData;
        }
        return status;
    }

    @Override
    public RSAAuthnStatus verifyNextPasscode(String nextCode) throws Exception{

        JSONObject statusJSON = handleRequest("SECURID_NEXT_TOKENCODE", nextCode);
        RSAAuthnStatus status = RSAAuthnStatus.valueOf(statusJSON.getString("status"));
        return status;
    }

    @Override
    public void clearAuthnSession() {
        // Without the saved attempt, the next handleRequest starts over at the initialize endpoint
        // with empty context ids.
        rsaAuthSessionObject.remove("RSA_AUTH_SESSION_OBJECTS");
    }

    @Override
    public void handlePinChange(JSONObject rsaStatus) throws Exception {
        JSONObject statusMessage = new JSONObject();
        if (rsaPinData != null && rsaPinData.has("systemGeneratedPin")) {

            String pinGenerated = rsaPinData.getString("systemGeneratedPin");
            JSONObject statusJSON = handleRequest("SECURID_SYSTEM_GENERATED_PIN", pinGenerated);
            RSAAuthnStatus status = RSAAuthnStatus.valueOf(statusJSON.getString("status"));
            // The attempt is cleared whatever the result, so a later verification starts a fresh
            // one.
            clearAuthnSession();
            rsaStatus.put("STATUS", status);

            if (status.equals(RSAAuthnStatus.PIN_ACCEPTED)) {
                // The field is replaced so that only the accepted PIN is handed back as the
                // policy.
                rsaPinData = new JSONObject();
                rsaPinData.put("SYSTEM_PIN", pinGenerated);
                rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
            } else {
                statusMessage.put("statusMessage", "adssp.login.tfa.rsa_system_pin_not_accepted");
                statusMessage.put("status", "error");
                rsaStatus.put("statusObject", statusMessage);
            }
        } else if (rsaPinData != null) {
            rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
            rsaStatus.put("STATUS", RSAAuthnStatus.NEW_PIN_REQUIRED);
            statusMessage.put("statusMessage", "adssp.login.tfa.rsa_new_pin_required");
            statusMessage.put("status", "success");
            rsaStatus.put("statusObject", statusMessage);
        }
    }
}
