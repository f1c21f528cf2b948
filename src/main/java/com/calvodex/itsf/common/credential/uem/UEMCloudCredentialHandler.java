/*
 * Runs the OAuth 2 authorization-code flow against the UEM cloud accounts service and checks what
 * the resulting token may do. generateToken exchanges a one-time code for access and refresh
 * tokens. renewAuthToken looks up the configured UEM cloud integration in the database, reads its
 * stored credential and token, and stores a fresh access token. hasRequiredPermission calls the
 * Endpoint Central user-permission API with a bearer token. Each of these three calls parses the
 * JSON body and passes it to UEMCredentialHelper.manageErrorResponses before looking at the status
 * code, so an error body throws a BaseStatusCode even on status 200, and all three map transport
 * failures to the same status codes.
 */
package com.calvodex.itsf.common.credential.uem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.itsf.common.data.collection.uem.constants.UEMConstants;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.ITSFConnectionUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.IOException;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Handles OAuth 2 type credentials
 */
public class UEMCloudCredentialHandler extends Oath2CredentialHandler {

    public static final Logger LOGGER = Logger.getLogger(UEMCloudCredentialHandler.class.getName());

    /**
     * Protected so that instances come through getInstance; the type is handed to the parent
     * handler, and getCustomCredentialJson later reads it as credentialType.
     */
    protected UEMCloudCredentialHandler(CredentialType type) {
        super(type);
    }

    /**
     * Shared instance, created lazily on the first getInstance call.
     */
    private static UEMCloudCredentialHandler instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance; the type argument takes
     * effect only on the first call, and later calls return that same instance whatever type they
     * pass.
     */
    public static synchronized UEMCloudCredentialHandler getInstance(CredentialType type) {
        if (instance == null) {
            instance = new UEMCloudCredentialHandler(type);
        }
        return instance;
    }

    /**
     * Token endpoint on the accounts host for the given data center; both the code exchange and
     * the refresh post to it.
     */
    private String getAccessTokenURI(String dataCenter) {
        return UEMConstants.getAccountsBaseUrl(dataCenter) + "/oauth/v2/token";
    }

    /**
     * Permission endpoint on the Endpoint Central host of the data center, called by
     * hasRequiredPermission.
     */
    private String getUserPermissionURI(String dataCenter) {
        return UEMConstants.getEndpointCentralBaseUrl(dataCenter) + "/api/1.4/userManagement/users/getUserPermissions";
    }

    /**
     * Gets timestamp from expires_in param in millis.
     *
     * @param expiresAfter expiry time in seconds
     * @return expiry timestamp in millis
     */
    private Long getExpiryTime(int expiresAfter) {
        // Adds the lifetime to the current clock time: expires_in 3600 gives now plus 3,600,000
        // ms, and a missing expires_in reaches here as 0 through optInt, so the result is simply
        // the current time.
        Calendar expiresIn = Calendar.getInstance();
        expiresIn.add(Calendar.SECOND, expiresAfter);
        return expiresIn.getTimeInMillis();
    }

    /**
     * Exchanges an authorization code for tokens; additionalInfo must carry data_center and code,
     * and missing keys become empty strings through optString. The client key and secret come from
     * the cast Oauth2Credentials, so another credential type fails the cast and ends as the 65535
     * unknown-error status. Returns null when the server answers with a status other than 200 and
     * a body that has no error fields.
     */
    public Token generateToken(BaseCredential baseCredential, JSONObject additionalInfo) throws BaseStatusCode {
        try {
            Oauth2Credentials oauth2Credential = (Oauth2Credentials) baseCredential;

            // Every parameter, including the secret and the code, goes into the query string of
            // the URL; the POST itself is sent with no body.
            String codeToTokenURL = HttpUtil.constructUrl(
                    getAccessTokenURI(additionalInfo.optString("data_center"))
                    , new String[]{"client_id", oauth2Credential.getClientKey(), "grant_type", "authorization_code"
                    , "client_secret", oauth2Credential.getSecretKey(), "code", additionalInfo.optString("code")}
            );

            CloseableHttpClient client = ITSFConnectionUtil.getHttpClientWithProxy();
            // creating request
            HttpPost generateTokenRequest = new HttpPost(new URI(codeToTokenURL));
            generateTokenRequest.setHeader("Content-Type", "application/json");
            generateTokenRequest.setHeader("Accept", "*/*");

            // A null response is reported as an unreachable server, the same status the
            // IOException path uses, and the entity is read only after this check.
            CloseableHttpResponse generateTokenResponse = client.execute(generateTokenRequest);
            if (generateTokenResponse == null) {
                LOGGER.log(Level.WARNING, "UEM cloud generate token failed due to unreachable server");
                throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
            }

            // Reading the body before the status lets error fields be caught on any status; a body
            // that is not a JSON object throws JSONException, which ends in the generic 65535
            // status.
            JSONObject generateTokenResponseObject = new JSONObject(EntityUtils.toString(generateTokenResponse.getEntity()));

            // Throws for error_code, errorCode, error or a response_code of 204; that status code
            // passes unchanged through the BaseStatusCode clause below.
            UEMCredentialHelper.manageErrorResponses(generateTokenResponseObject);

            // checking response
            switch (generateTokenResponse.getStatusLine().getStatusCode()) {
                // optString and optInt give empty strings and 0 for absent fields, so a 200 reply
                // without tokens still yields a Token, with an expiry equal to the current time.
                case 200:
                    // extracting tokens from server response
                    return new Token(generateTokenResponseObject.optString("access_token")
                            , generateTokenResponseObject.optString("refresh_token")
                            , getExpiryTime(generateTokenResponseObject.optInt("expires_in")));
                default:
                    break;
            }

        } catch (SSLHandshakeException e) {
            // SSLHandshakeException is an IOException, so it has to be caught ahead of the
            // IOException clause to get its own status 2000001.
            LOGGER.log(Level.WARNING, "UEM cloud generate token failed due to SSL Exception : ", e);
            throw BaseStatusCode.getBaseStatusCode(2000001);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "UEM cloud generate token failed due to unreachable server", e);
            throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
        } catch (BaseStatusCode statusCode) {
            // Status codes thrown inside the try pass through here unchanged instead of being
            // rewrapped as 65535 by the generic clause below.
            throw statusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UEM cloud generate token failed : ", e);
            throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
        }

        // Reached only for a non-200 status whose body carried none of the error fields.
        return null;
    }

    /**
     * Renews the access token using the stored refresh token
     */
    public void renewAuthToken() throws BaseStatusCode {

        // Needs a saved UEM cloud integration and a stored token for its credential; without an
        // integration, getAuthenticationParams throws status 1000. The old refresh token is kept
        // in the renewed Token, since only access_token and expires_in are read from the reply.
        try {
            Map<String, String> integrationParams = getAuthenticationParams();

            // The same id identifies both the stored OAuth 2 credential and its token.
            Long credId = Long.valueOf(integrationParams.get("AUTH_CREDENTIAL_ID"));
            Oauth2Credentials baseCredential = (Oauth2Credentials) super.getCredential(credId);
            Token token = OAuthUtil.getTokenUsingCredentialId(credId);

            // DATA_CENTER comes from the integration's stored parameters; if no such parameter row
            // exists, the map gives null and that null is passed to UEMConstants.
            String refreshTokenURL = HttpUtil.constructUrl(getAccessTokenURI(integrationParams.get("DATA_CENTER")),
                    new String[]{"client_id", baseCredential.getClientKey(), "grant_type", "refresh_token",
                    "client_secret", baseCredential.getSecretKey(), "refresh_token", token.getRefreshToken()});

            CloseableHttpClient client = ITSFConnectionUtil.getHttpClientWithProxy();
            // creating request
            HttpPost refreshTokenRequest = new HttpPost(new URI(refreshTokenURL));
            refreshTokenRequest.setHeader("Content-Type", "application/json");
            refreshTokenRequest.setHeader("Accept", "*/*");

            CloseableHttpResponse refreshTokenResponse = client.execute(refreshTokenRequest);
            if (refreshTokenResponse == null) {
                LOGGER.log(Level.WARNING, "UEM cloud renew token failed due to unreachable server");
                throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
            }

            JSONObject refreshTokenResponseObject = new JSONObject(EntityUtils.toString(refreshTokenResponse.getEntity()));

            UEMCredentialHelper.manageErrorResponses(refreshTokenResponseObject);

            // checking response
            switch (refreshTokenResponse.getStatusLine().getStatusCode()) {
                // getString, unlike optString in generateToken, throws JSONException when
                // access_token is missing, which ends as status 65535, so a reply without an
                // access token never gets stored.
                case 200:
                    // extracting tokens from server response
                    Token renewedToken = new Token(refreshTokenResponseObject.getString("access_token"), token.getRefreshToken(),
                            getExpiryTime(refreshTokenResponseObject.optInt("expires_in")));
                    // Saves the renewed token under the same credential id; any status other than
                    // 200 with no error fields skips this step, and the method returns normally
                    // with the stored token unchanged.
                    OAuthUtil.storeToken(renewedToken, credId);
                    break;
            }

        } catch (SSLHandshakeException e) {
            LOGGER.log(Level.WARNING, "UEM cloud renew token failed due to SSL Exception : ", e);
            throw BaseStatusCode.getBaseStatusCode(2000001);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "UEM cloud renew token failed due to unreachable server", e);
            throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UEM cloud renew token failed : ", e);
            throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
        }

    }

    /**
     * Finds the UEM cloud log format configuration that has a credential attached and collects its
     * stored parameters. The inner join keeps only formats that have a log collection, and the
     * left join keeps a collection even when it has no parameter rows, so the map may hold only
     * AUTH_CREDENTIAL_ID. If several collections match, the credential id comes from the first
     * value the DataObject returns, parameters from every matched collection are merged, and a
     * repeated PARAM_NAME keeps the value seen last.
     */
    private Map<String, String> getAuthenticationParams() throws Exception {
        Map<String, String> integrationDetails = new HashMap<>();

        SelectQuery selectQuery = new SelectQueryImpl(new Table("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection",
                new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"},
                Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams",
                new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"},
                Join.LEFT_JOIN));

        Criteria c1 = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.UEM_CLOUD.getFormatID(), QueryConstants.EQUAL);
        // Compares AUTH_CREDENTIAL_ID with null through NOT_EQUAL, so that collections without a
        // credential are left out.
        Criteria c2 = new Criteria(new Column("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), null, QueryConstants.NOT_EQUAL);

        Criteria criteria = c1.and(c2);
        selectQuery.setCriteria(criteria);

        selectQuery.addSelectColumn(new Column("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(new Column("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));

        selectQuery.addSelectColumn(new Column("ITSStoreConfigParams", "STORE_CONFIG_ID"));
        selectQuery.addSelectColumn(new Column("ITSStoreConfigParams", "PARAM_NAME"));
        selectQuery.addSelectColumn(new Column("ITSStoreConfigParams", "PARAM_VALUE"));

        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);

        // An empty result means no UEM cloud integration with a credential exists, which is
        // reported as status 1000 rather than as an empty map.
        if (!dataObject.isEmpty()) {
            integrationDetails.put("AUTH_CREDENTIAL_ID", String.valueOf(dataObject.getFirstValue("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID")));

            Iterator rowIterator = dataObject.getRows("ITSStoreConfigParams");

            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                integrationDetails.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(1000, "logcollection.http.no_integration");
        }
        return integrationDetails;
    }

    /**
     * Removes the OAuth token rows for the credential before the parent removes the credential
     * itself. If the token delete throws, the parent is never called and the credential stays; a
     * BaseStatusCode from either step is logged and gives false.
     */
    @Override
    public boolean deleteCredential(Long authCredId, String... tableName) {
        try {
            DBUtil.deleteRow("ADSOAuthToken", new Criteria(Column.getColumn("ADSOAuthToken", "AUTH_CREDENTIAL_ID"), authCredId, QueryConstants.EQUAL));
            return super.deleteCredential(authCredId, tableName);
        } catch (BaseStatusCode e) {

            LOGGER.severe(e.getMessage());
            return false;
        }
    }

    /**
     * Builds the query that loads a credential together with its OAuth 2 keys and token rows,
     * joining both tables to ADSAuthCredentials on AUTH_CREDENTIAL_ID and selecting every column
     * of all three tables.
     */
    public com.adventnet.ds.query.SelectQuery getQuery() {
        com.adventnet.ds.query.SelectQuery query = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        query.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"},
                new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        query.addJoin(new Join("ADSAuthCredentials", "ADSOAuthToken",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        query.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "*"));
        query.addSelectColumn(Column.getColumn("ADSOAuthToken", "*"));
        return query;
    }

    /**
     * Checks the required permission for the integration
     *
     * @param token      OAuth accessToken
     * @param dataCenter the domain in which the user account is present
     * @return true if the required UEM read and write permissions are present
     */
    public boolean hasRequiredPermission(Token token, String dataCenter) throws BaseStatusCode {
        // A 200 reply is judged by UEMCredentialHelper.hasRequiredPermission; any other status
        // returns false, unless the body carried error fields, which throw first.
        try {

            CloseableHttpClient client = ITSFConnectionUtil.getHttpClientWithProxy();
            // creating get request
            HttpGet permissionRequest = new HttpGet(new URI(getUserPermissionURI(dataCenter)));
            permissionRequest.setHeader("Content-Type", "application/json");
            permissionRequest.setHeader("Accept", "*/*");
            // Uses the Bearer scheme, whereas the on-premise handler sends its key as the raw
            // Authorization value.
            permissionRequest.setHeader("Authorization", "Bearer " + token.getAccessToken());

            CloseableHttpResponse permissionResponse = client.execute(permissionRequest);
            if (permissionResponse == null) {
                LOGGER.log(Level.WARNING, "UEM cloud permission check failed due to unreachable server");
                throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
            }

            JSONObject permissionResponseObject = new JSONObject(EntityUtils.toString(permissionResponse.getEntity()));

            UEMCredentialHelper.manageErrorResponses(permissionResponseObject);

            // checking response
            switch (permissionResponse.getStatusLine().getStatusCode()) {
                case 200:
                    // Needs VulnerabilityMgmt_Read and PatchMgmt_Read in the read list and
                    // PatchMgmt_Write in the write list.
                    return UEMCredentialHelper.hasRequiredPermission(permissionResponseObject);

                default:
                    return false;
            }

        } catch (SSLHandshakeException e) {
            LOGGER.log(Level.WARNING, "UEM cloud permission check failed due to SSL Exception : ", e);
            throw BaseStatusCode.getBaseStatusCode(2000001);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "UEM cloud permission check failed due to unreachable server", e);
            throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UEM cloud permission check failed : ", e);
            throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
        }
    }

    /**
     * Builds the credential JSON for this handler, for example {TYPE: <this handler's type>,
     * CREDENTIAL_JSON: {CLIENT_KEY: k, SECRET_KEY: s}}, with TYPE read from the inherited
     * credentialType.
     */
    public JSONObject getCustomCredentialJson(String clientKey, String secretKey) {
        JSONObject credMgtJson = new JSONObject();

        credMgtJson.put("TYPE", credentialType.getType());

        JSONObject credentialsJson = new JSONObject();
        credentialsJson.put("CLIENT_KEY", clientKey);
        credentialsJson.put("SECRET_KEY", secretKey);

        credMgtJson.put("CREDENTIAL_JSON", credentialsJson);
        return credMgtJson;
    }
}
