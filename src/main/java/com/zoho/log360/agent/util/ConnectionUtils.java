package com.zoho.log360.agent.util;

import com.zoho.log360.agent.exception.AgentException;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorised requests to the cloud service. An access key (the refresh token the user pastes) is
 * exchanged at &lt;host&gt;/getAccessToken?refToken=&lt;key without its data-centre tag&gt; for an
 * OAuth token, which is kept until it expires and sent as "Authorization: Zoho-oauthtoken ...".
 * An answer 401 drops the OAuth token and the request is sent once more with a fresh one.
 */
public class ConnectionUtils {

    private static final Logger LOGGER = Logger.getLogger(ConnectionUtils.class.getName());

    /**
     * Set when the threat service rejected its access key (TA106, TA109 or 401), so the user has
     * to enter a new one; cleared by the caller when a new key passes its test.
     */
    public static volatile boolean updateAccessKey = false;

    /** lifetime assumed when the service does not say, a little under the usual hour */
    private static final long DEFAULT_TOKEN_LIFETIME = 55L * 60 * 1000;

    private static final class LoginDetails {
        final String oAuthToken;
        final long expiresAt;

        LoginDetails(String oAuthToken, long expiresAt) {
            this.oAuthToken = oAuthToken;
            this.expiresAt = expiresAt;
        }

        boolean isValid() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    private static volatile LoginDetails threatLogin;
    private static volatile LoginDetails agentLogin;

    /**
     * Forgets the OAuth token of the threat service, so the next request fetches a new one.
     */
    public static void cleanThreatLoginDetails() {
        threatLogin = null;
    }

    /**
     * Forgets the OAuth token of the upload service.
     */
    public static void cleanLoginDetails() {
        agentLogin = null;
    }

    /**
     * Exchanges the access key for an OAuth token at the host.
     */
    static LoginDetails login(String hostUri, String accessKey, boolean threat) throws IOException {
        if (accessKey == null || accessKey.isEmpty()) {
            throw new AgentException(AgentException.ErrorCode.TOKEN_NOT_CONFIGURED, "No access key is stored");
        }
        if (hostUri == null) {
            throw new AgentException(AgentException.ErrorCode.HOST_NOT_CONFIGURED, "No host URL is configured for the access key");
        }
        String url = hostUri + "/getAccessToken?refToken=" + URLEncoder.encode(ThreatAnalyticsAgentConstants.trimAccessToken(accessKey), "UTF-8");
        HttpUtils.HttpResult result = HttpUtils.getUrlResponseString(url);
        JSONObject body = null;
        try {
            body = result.getContent().isEmpty() ? null : new JSONObject(result.getContent());
        } catch (JSONException ignored) {
        }
        String statusCode = body == null ? null : body.optString("STATUS_CODE", null);
        AgentException.ErrorCode errorCode = AgentException.ErrorCode.fromStatusCode(statusCode);
        if (errorCode != null) {
            if (threat && (errorCode == AgentException.ErrorCode.TA106 || errorCode == AgentException.ErrorCode.TA109)) {
                updateAccessKey = true;
            }
            throw new AgentException(errorCode, "The service refused the access key: " + result);
        }
        if (!result.isSuccess()) {
            if (threat && result.getStatus() == 401) {
                updateAccessKey = true;
            }
            throw new IOException("Access token request failed: " + result);
        }
        String token = body == null ? null : body.optString("oAuthAccessToken", null);
        if (token == null || token.isEmpty()) {
            throw new AgentException(AgentException.ErrorCode.INVALID_RESPONSE, "No oAuthAccessToken in " + result);
        }
        long lifetime = body.optLong("expiresIn", 0L) > 0 ? body.optLong("expiresIn") * 1000L - 60_000L : DEFAULT_TOKEN_LIFETIME;
        return new LoginDetails(token, System.currentTimeMillis() + Math.max(lifetime, 60_000L));
    }

    /**
     * Sends the request to the threat analytics service with the OAuth token of the stored threat
     * access key.
     */
    public static HttpUtils.HttpResult getAuthorizedThreatResponse(HttpRequestBase request) throws IOException {
        for (int attempt = 0; ; attempt++) {
            LoginDetails login = threatLogin;
            if (login == null || !login.isValid()) {
                String accessKey = AgentUtils.getThreatAuthToken();
                if (accessKey == null) {
                    throw new AgentException(AgentException.ErrorCode.TOKEN_NOT_CONFIGURED, "No threat analytics access key is stored");
                }
                login = login(ThreatAnalyticsAgentConstants.getThreatAnalyticsHostURI(), accessKey, true);
                threatLogin = login;
            }
            request.setHeader("Authorization", "Zoho-oauthtoken " + login.oAuthToken);
            HttpUtils.HttpResult result = HttpUtils.getResponse(request);
            if (result.getStatus() == 401 && attempt == 0) {
                LOGGER.log(Level.INFO, "OAuth token refused by the threat service, fetching a new one");
                cleanThreatLoginDetails();
                continue;
            }
            return result;
        }
    }

    /**
     * Sends the request to the upload service with the OAuth token of the agent's access key.
     */
    public static HttpUtils.HttpResult getAuthorizedResponse(HttpRequestBase request) throws IOException {
        for (int attempt = 0; ; attempt++) {
            LoginDetails login = agentLogin;
            if (login == null || !login.isValid()) {
                String accessKey = AgentUtils.getAuthToken();
                login = login(AgentUtils.getAgentHostURI(accessKey), accessKey, false);
                agentLogin = login;
            }
            request.setHeader("Authorization", "Zoho-oauthtoken " + login.oAuthToken);
            HttpUtils.HttpResult result = HttpUtils.getResponse(request);
            if (result.getStatus() == 401 && attempt == 0) {
                LOGGER.log(Level.INFO, "OAuth token refused by the upload service, fetching a new one");
                cleanLoginDetails();
                continue;
            }
            return result;
        }
    }

    /**
     * Checks an access key against the upload service without storing anything.
     */
    public static void testAccessKey(String accessKey) throws IOException {
        login(AgentUtils.getAgentHostURI(accessKey), accessKey, false);
    }
}
