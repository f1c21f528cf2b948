/*
 * Resets and changes passwords for users of a Google domain through the Admin Directory API, as a
 * password-sync provider built on IDMBasePasswordSyncAppImpl. Each password operation first
 * resolves the user's primary email with getUserDetails. That call opens a service-account
 * connection into static transport, factory and credential fields. The operation then sends an
 * update carrying only the new password with the same credential. Outcomes are not returned: they
 * build up as eSTATUS or sSTATUS message keys in the instance's status object, which getStatus
 * later extends with a DISPLAY_MESSAGE key.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.google;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleHandler extends IDMBasePasswordSyncAppImpl {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    public static HttpTransport httpTransport;
    public static JacksonFactory jFactory;
    /**
     * Shared by all instances: getUserDetails, passwordOps and authenticate all read whichever
     * credential the latest openConnection built.
     */
    public static GoogleCredential credential;
    private JSONObject host;
    /**
     * Per-instance outcome store. An eSTATUS written by an earlier step stays in place, and later
     * steps may keep it instead of using their own default.
     */
    private JSONObject status = new JSONObject();
    private String domain;
    private String email;
    public String basePath = System.getProperty("user.dir") + File.separator;
    /**
     * Set by resetPassword or changePassword before passwordOps runs, and used to build the
     * success key.
     */
    String operation;

    /**
     * Delegates to the wrapped initializer first, then sets 30 * 60000 ms = 30-minute connect and
     * read timeouts on each request.
     */
    private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
        return new HttpRequestInitializer() {

            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                requestInitializer.initialize(httpRequest);
                httpRequest.setConnectTimeout(30 * 60000);
                httpRequest.setReadTimeout(30 * 60000);
            }
        };
    }

    /**
     * Builds the credential the same way as GoogleAuthentication.openConnection and reuses its
     * P12_KEY decoding, but writes this class's own static fields. USER_NAME and SERVICE_ACC_EMAIL
     * must be present, or org.json get throws.
     */
    private void openConnection(JSONObject details) throws Exception {
        String APPLICATION_NAME = "PASSWORD_SYNC";
        String SERVICE_ACCOUNT_EMAIL = (String) details.get("SERVICE_ACC_EMAIL");
        String SERVICE_ACCOUNT_USER = (String) details.get("USER_NAME");

        httpTransport = new NetHttpTransport();
        jFactory = new JacksonFactory();

        try {
            InputStream inputStream = null;
            if (details.has("P12_KEY")) {
                inputStream = new ByteArrayInputStream(GoogleAuthentication.getDecodedBytesFromEncodedBinaryURLString(details.optString("P12_KEY", null)));
            }
            credential = new GoogleCredential.Builder().setTransport(httpTransport)
                    .setJsonFactory(jFactory)
                    .setServiceAccountId(SERVICE_ACCOUNT_EMAIL)
                    .setServiceAccountScopes(Arrays.asList("https://www.googleapis.com/auth/admin.directory.user", "https://www.googleapis.com/auth/admin.directory.group", "https://www.googleapis.com/auth/admin.directory.orgunit"))
                    .setServiceAccountUser(SERVICE_ACCOUNT_USER)
                    .setServiceAccountPrivateKey(SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(),
                            inputStream, "notasecret", "privatekey",
                            "notasecret"))
                    .build();
        } catch (TokenResponseException e) {
            logger.log(Level.INFO, "Exception :: ", e);
            // Email is tested first, so text that contains both substrings maps to 00014.
            if (e.toString().contains("email")) {
                logger.log(Level.INFO, "Invalid Email");
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00014"));
            } else if (e.toString().contains("invalid_grant")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
                logger.log(Level.INFO, "Invalid Credentials (or) Grant");
            }
            throw new GoogleException(((String) status.get("eSTATUS")));
        } catch (GoogleJsonResponseException gje) {
            logger.log(Level.INFO, "Exception :: ", gje);
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00003"));
            logger.log(Level.INFO, "API is disabled");
            throw new GoogleException(((String) status.get("eSTATUS")));
        } catch (AuthenticationException ae) {
            logger.log(Level.INFO, "Exception :: ", ae);
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
            throw new GoogleException(((String) status.get("eSTATUS")));
        } catch (Exception e) {
            logger.log(Level.INFO, "Problem while connecting Google domain. {0} ", e.getMessage());
            logger.log(Level.INFO, "Exception :: ", e);
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
            throw new GoogleException(((String) status.get("eSTATUS")));
        }
    }

    @Override
    public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException, GoogleException {
        String APPLICATION_NAME = "PASSWORD_SYNC";
        try {
            openConnection(getHostInfo(details));
            // Only authenticate wraps the credential with the long timeouts; passwordOps and
            // getUserDetails use the credential directly.
            Directory service = new Directory.Builder(httpTransport, jFactory, setHttpTimeout(credential)).setApplicationName(APPLICATION_NAME).build();
            List<User> allUsers = new ArrayList<>();
            Directory.Users.List grequest = service.users().list().setCustomer("my_customer");
            // Walks every page until nextPageToken is null or empty; success only means no page
            // fetch failed.
            do {
                Users currentPage = grequest.execute();
                allUsers.addAll(currentPage.getUsers());
                grequest.setPageToken(currentPage.getNextPageToken());
            } while (grequest.getPageToken() != null && grequest.getPageToken().length() > 0);
            return true;
        } catch (Exception e) {
            // Overwrites any eSTATUS from openConnection with code 00004.
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
            logger.log(Level.INFO, "Problem while connecting Google domain. {0} ", e.getMessage());
            logger.log(Level.INFO, "Exception :: ", e);
            throw new GoogleException(((String) status.get("eSTATUS")));
        }
    }

    /**
     * Unlike the GoogleAuthentication version, APP_CONFIG_ID and every PARAMS value are cast to
     * String. A non-string value throws ClassCastException, which authenticate turns into code
     * 00004. When PARAMS is present, it must supply SERVICE_ACC_EMAIL.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception {
        host = new JSONObject();
        host.put("USER_NAME", (String) details.get("USER_NAME"));
        if(details.has("P12_KEY")){
            host.put("P12_KEY", (String) details.get("P12_KEY"));
        }
        if (details.has("APP_CONFIG_ID")) {
            host.put("APP_CONFIG_ID", (String) details.get("APP_CONFIG_ID"));
        }
        if (details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            while (it.hasNext()) {
                String pName = it.next().toString();
                host.put(pName, (String) parameter.get(pName));
            }
        } else {
            host.put("SERVICE_ACC_EMAIL", (String) details.get("SERVICE_ACC_EMAIL"));
        }
        return host;
    }

    /**
     * The lookup in getUserDetails also rebuilds the static credential, so the later update uses
     * whatever that call produced.
     */
    public void passwordOps(JSONObject details) throws Exception {
        try {
            String userEmail = getUserDetails(details).optString("Email", null);
            Directory service = new Directory.Builder(httpTransport, jFactory, GoogleHandler.credential).setApplicationName("PASSWORD_SYNC").build();
            User googleuser = new User();
            // Only the password field is set on the User, so the request body carries just that
            // field.
            googleuser.set("password", (String) details.get("NEW_PASSWORD"));
            Directory.Users.Update grequest = service.users().update(userEmail, googleuser);
            grequest.execute();
            // For example, operation password_reset gives
            // idm.nonad.pwdsync.google.password_reset_success.
            status.put("sSTATUS", "idm.nonad.pwdsync.google." + operation + "_success");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
            // Errors are logged, not rethrown. An existing eSTATUS, such as user_not_avil from the
            // lookup, is kept; otherwise reset_internal_error is used. Callers learn of the
            // failure only through getStatus.
            status.put("eSTATUS", status.optString("eSTATUS", "idm.nonad.pwdsync.google.reset_internal_error"));
        }
    }

    @Override
    public void resetPassword(JSONObject details) throws Exception {
        operation = "password_reset";
        passwordOps(details);
    }

    @Override
    public void changePassword(JSONObject details) throws Exception {
        operation = "password_change";
        passwordOps(details);
    }

    /**
     * Resolves the entry in the signed-in user's mapped attribute to exactly one Google user and
     * returns its primary email under the Email key. Every other outcome ends in a
     * GoogleException.
     */
    @Override
    public JSONObject getUserDetails(JSONObject details) throws Exception {
        try {
            try {
                // Called with details as given, not through getHostInfo, so SERVICE_ACC_EMAIL and
                // USER_NAME must be top-level keys. openConnection wraps its errors in
                // GoogleException, which the catch below logs and swallows. The lookup then goes
                // on with the credential already in the static field, while the eSTATUS that
                // openConnection stored is kept.
                openConnection(details);
            } catch (GeneralSecurityException e) {
                logger.log(Level.INFO, "Exception :: ", e);
            } catch (URISyntaxException e) {
                logger.log(Level.INFO, "Exception :: ", e);
            } catch (GoogleException e) {
                logger.log(Level.INFO, "Exception :: ", e);
            }
            String mappedUserValue = (String) details.get("END_USER_NAME");
            String appAttribName = (String) details.get("MAPPED_APP_ATTRIBUTE");
            // optBoolean yields false when the key is missing. Without auto-linking, a value that
            // is not a valid email, such as jdoe, becomes jdoe@ followed by DOMAIN_NAME.
            Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
            if (!isAutoLinked && !StrUtil.isValidEmailID(mappedUserValue)) {
                mappedUserValue = mappedUserValue + "@" + (String) details.get("DOMAIN_NAME");
            }
            logger.log(Level.INFO, "Mapped Attribute name for the provider is {0}", appAttribName);
            // Escapes the value for the quoted query: a\b becomes a\\b and O'Brien becomes
            // O\'Brien. Backslashes are doubled first, so the backslash added before a quote is
            // not doubled again.
            mappedUserValue = mappedUserValue.replaceAll("\\\\", "\\\\\\\\");
            mappedUserValue = mappedUserValue.replaceAll("'", "\\\\'");
            Directory service = new Directory.Builder(httpTransport, jFactory, GoogleHandler.credential).setApplicationName("PASSWORD_SYNC").build();
            // The query has the form attribute='value', using the attribute name from
            // MAPPED_APP_ATTRIBUTE.
            Users result = service.users().list().setCustomer("my_customer").setQuery(appAttribName + "='" + mappedUserValue + "'").execute();
            List<User> users = result.getUsers();
            // A null or empty list sets user_not_avil and more than one match sets
            // multiple_users_found. Both fall through to the throw at the end of the method.
            if (users == null || users.size() == 0) {
                status.put("eSTATUS", "idm.nonad.pwdsync.google.user_not_avil");
            } else if (users.size() > 1) {
                status.put("eSTATUS", "idm.nonad.pwdsync.google.multiple_users_found");
            } else {
                JSONObject userDetails = new JSONObject();
                userDetails.put("Email", users.get(0).getPrimaryEmail());
                return userDetails;
            }
        } catch (Exception e) {
            // A stored eSTATUS containing ERROR_KEY is replaced with configuration_outdated before
            // the method falls through to the throw.
            if (status.has("eSTATUS") && status.optString("eSTATUS", null).contains("ERROR_KEY")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.google.configuration_outdated");
            }
            logger.log(Level.INFO, "Exception :: ", e);
        }
        // Reached on every path except a single match. It throws the stored eSTATUS, or the
        // default key when none was set.
        throw new GoogleException(status.optString("eSTATUS", "idm.nonad.pwdsync.salesforce.reset.internal_error"));
    }

    /**
     * eSTATUS takes precedence over sSTATUS. For example, eSTATUS
     * idm.nonad.pwdsync.google.user_not_avil gives DISPLAY_MESSAGE
     * idm.nonad.pwdsync.google.user_not_avil_message. The same status object is returned, not a
     * copy.
     */
    @Override
    public JSONObject getStatus() {
        try {
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS") + "_message");
            } else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS") + "_message");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return status;
    }

    /**
     * Only applies the inherited proxy settings; no call is made to Google here.
     */
    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        try {
            setProxySettings();
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
            // Keeps an existing eSTATUS, otherwise records invalid_credential. An
            // INVALID_PROXY_SETTINGS message, matched ignoring case, then replaces it with the
            // proxy error key.
            status.put("eSTATUS", status.optString("eSTATUS", "idm.nonad.pwdsync.google.invalid_credential"));
            if (e.getMessage().equalsIgnoreCase("INVALID_PROXY_SETTINGS")) {
                status.put("eSTATUS", "idm.iamapps.pwdsync.error.proxy_error_message");
            }
            throw new GoogleException((String) status.get("eSTATUS"));
        }
    }
}
