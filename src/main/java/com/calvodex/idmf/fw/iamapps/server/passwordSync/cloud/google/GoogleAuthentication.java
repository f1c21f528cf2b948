/*
 * Validates a Google domain service-account setup by building a credential from it and listing the
 * domain's users through the Admin Directory API. authenticate flattens the incoming details with
 * getHostInfo and passes them to openConnection, which stores a transport, JSON factory and
 * credential in static fields. It then builds a Directory client from those fields, wrapped by
 * setHttpTimeout. Because these fields are static, each openConnection call replaces them for
 * every reader. Every failure becomes a GoogleException whose formatted error is also kept under
 * eSTATUS in the instance's status object.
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
import com.google.api.client.util.Base64;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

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

/**
 * Class contains the authentication logic to validate the Google credentials
 * using Service Account Client
 *
 */
public class GoogleAuthentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    public static String authMode = "OTPVerification";
    private JSONObject host = null;
    /**
     * Holds the eSTATUS text that each failure path writes before throwing, so the thrown message
     * and the stored value match.
     */
    private JSONObject status = new JSONObject();
    public static HttpTransport httpTransport;
    public static JacksonFactory jFactory;
    /**
     * Written by openConnection and read by authenticate when it builds the Directory client, so
     * openConnection must run first.
     */
    public static GoogleCredential credential;
    public String basePath = System.getProperty("user.dir") + File.separator;

    /**
     * Reads the service account id from SERVICE_ACC_EMAIL and the user to act as from USER_NAME;
     * org.json get throws if either key is missing. The PKCS#12 key comes from P12_KEY as a base64
     * data string and is loaded from a keystore with a fixed alias and password. When P12_KEY is
     * absent the stream stays null. The credential asks for user, group and org-unit directory
     * scopes.
     */
    private void openConnection(JSONObject details) throws Exception {
        String APPLICATION_NAME = "IAM_AUTHENTICATE";
        String SERVICE_ACCOUNT_EMAIL = (String) details.get("SERVICE_ACC_EMAIL");
        String SERVICE_ACCOUNT_USER = (String) details.get("USER_NAME");

        // The static transport and factory are replaced before the credential is built, so they
        // change even when building fails.
        httpTransport = new NetHttpTransport();
        jFactory = new JacksonFactory();

        try {
            InputStream inputStream = null;
            if (details.has("P12_KEY")) {
                inputStream = new ByteArrayInputStream(getDecodedBytesFromEncodedBinaryURLString(details.optString("P12_KEY", null)));
            }
            credential = new GoogleCredential.Builder().setTransport(httpTransport)
                    .setJsonFactory(jFactory)
                    .setServiceAccountId(SERVICE_ACCOUNT_EMAIL)
                    .setServiceAccountScopes(Arrays.asList("https://www.googleapis.com/auth/admin.directory.user",
                            "https://www.googleapis.com/auth/admin.directory.group",
                            "https://www.googleapis.com/auth/admin.directory.orgunit"))
                    .setServiceAccountUser(SERVICE_ACCOUNT_USER)
                    .setServiceAccountPrivateKey(SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(),
                            inputStream, "notasecret", "privatekey",
                            "notasecret"))
                    .build();
        } catch (TokenResponseException e) {
            logger.log(Level.INFO, "Exception :: ", e);
            // Email is tested first, so exception text that contains both "email" and
            // "invalid_grant" maps to 00014, not 00002.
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

    /**
     * Delegates to the wrapped initializer first, here the credential, so requests stay
     * authorized. It then sets connect and read timeouts of 30 * 60000 ms = 1,800,000 ms, that is
     * 30 minutes, overriding any the delegate set.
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

    @Override
    public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException, GoogleException {
        String APPLICATION_NAME = "PASSWORD_SYNC";
        try {
            openConnection(getHostInfo(details));
            Directory service = new Directory.Builder(httpTransport, jFactory, setHttpTimeout(GoogleAuthentication.credential)).setApplicationName(APPLICATION_NAME).build();
            List<User> allUsers = new ArrayList<>();
            // my_customer is the Directory API alias for the customer of the account the
            // credential acts for.
            Directory.Users.List grequest = service.users().list().setCustomer("my_customer");
            // Fetches every page, feeding each nextPageToken back into the request until the token
            // is null or empty. Success only means all pages were fetched without an exception;
            // the collected users are not returned.
            do {
                Users currentPage = grequest.execute();
                allUsers.addAll(currentPage.getUsers());
                grequest.setPageToken(currentPage.getNextPageToken());
            } while (grequest.getPageToken() != null && grequest.getPageToken().length() > 0);
            return true;
        } catch (Exception e) {
            // Any failure, including a GoogleException already thrown by openConnection, is
            // reported as code 00004, overwriting the eSTATUS that openConnection set.
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
            logger.log(Level.INFO, "Problem while connecting Google domain. {0} ", e.getMessage());
            logger.log(Level.INFO, "Exception :: ", e);
            throw new GoogleException(((String) status.get("eSTATUS")));
        }
    }

    /**
     * Builds the flat map that openConnection reads: USER_NAME always, and P12_KEY and
     * APP_CONFIG_ID when present. APP_CONFIG_ID must hold a Long and is stored as its decimal
     * string. When PARAMS exists, its entries are copied and the top-level SERVICE_ACC_EMAIL is
     * not, so PARAMS must then carry SERVICE_ACC_EMAIL itself.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception {
        host = new JSONObject();
        host.put("USER_NAME", (String) details.get("USER_NAME"));
        if(details.has("P12_KEY")){
            host.put("P12_KEY", (String) details.get("P12_KEY"));
        }
        if (details.has("APP_CONFIG_ID")) {
            host.put("APP_CONFIG_ID", String.valueOf((Long) details.get("APP_CONFIG_ID")));
        }
        if (details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            while (it.hasNext()) {
                String pName = it.next().toString();
                // A PARAMS key that equals one already copied, such as USER_NAME, replaces the
                // earlier value.
                host.put(pName, (Object) parameter.get(pName));
            }
        } else {
            host.put("SERVICE_ACC_EMAIL", (String) details.get("SERVICE_ACC_EMAIL"));
        }
        return host;
    }

    /**
     * Get the byte array from an encoded binary URL string ("...base64,<content>").
     */
    public static byte[] getDecodedBytesFromEncodedBinaryURLString(String binaryString) {
        // Decoding starts just after the first "base64," marker, so for a value of the form
        // data:...;base64,XYZ only XYZ is decoded. Without the marker, indexOf gives -1, the start
        // becomes -1 + 7 = 6, and the first six characters are skipped.
        String encodingPrefix = "base64,";
        int contentStartIndex = binaryString.indexOf(encodingPrefix) + encodingPrefix.length();
        return Base64.decodeBase64(binaryString.substring(contentStartIndex));
    }
}
