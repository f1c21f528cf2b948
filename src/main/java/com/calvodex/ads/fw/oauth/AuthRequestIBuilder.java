/*
 * Builds an OAuth 2 authorization-code URL. The constructor looks up the environment's endpoint
 * template in conf/oauth-providers.properties and fills its placeholders with the given params.
 * toString appends client_id, response_type=code and response_mode=query as URL-encoded query
 * parameters, plus redirect_uri, scope and state when known. The setters must be called before
 * toString for their values to appear. toString rebuilds the URL on every call.
 */
package com.calvodex.ads.fw.oauth;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the authorization-code request URL of a provider (conf/oauth-providers.properties) for
 * an OAuth 2 client; {@link #toString()} gives the URL.
 */
public class AuthRequestIBuilder {

    private static final Logger LOGGER = Logger.getLogger(AuthRequestIBuilder.class.getName());
    private static final String PROVIDERS_RESOURCE = "conf/oauth-providers.properties";

    private final String authorizeUrl;
    private final Oauth2Credentials credential;
    private OAuthState state = null;
    private String redirectUri = null;
    private String scope = null;

    /**
     * The properties file is reread on each construction. An unknown environment, or a missing or
     * unreadable file, ends in IllegalArgumentException because the lookup then finds nothing.
     */
    public AuthRequestIBuilder(String environment, BaseCredential credential, String[] params) {
        String endpoint = getProviders().getProperty(environment);
        if (endpoint == null) {
            throw new IllegalArgumentException("Unknown OAuth environment " + environment);
        }
        this.authorizeUrl = MessageFormat.format(endpoint.replace("'", "''"), (Object[]) params);
        // Throws ClassCastException when the credential is not an Oauth2Credentials.
        this.credential = (Oauth2Credentials) credential;
    }

    public void setState(OAuthState state) {
        this.state = state;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public String toString() {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("client_id", credential.getClientKey());
        query.put("response_type", "code");
        query.put("response_mode", "query");
        // An explicitly set redirect URI wins over the one carried by the state.
        String redirect = redirectUri != null ? redirectUri : (state != null ? state.getRedirectUrl() : null);
        if (redirect != null) {
            query.put("redirect_uri", redirect);
        }
        if (scope != null) {
            query.put("scope", scope);
        }
        if (state != null && state.getState() != null) {
            query.put("state", state.getState());
        }
        StringBuilder url = new StringBuilder(authorizeUrl);
        // Uses & when the template already has a query string, so ".../authorize?prompt=consent"
        // becomes ".../authorize?prompt=consent&client_id=..." instead of gaining a second "?".
        char separator = authorizeUrl.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // Null values, such as a missing client key, are skipped so that no
                // "client_id=null" is sent.
                if (entry.getValue() == null) {
                    continue;
                }
                url.append(separator).append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    /**
     * Returns empty properties when the resource is absent, which makes every environment unknown.
     */
    private static Properties getProviders() {
        Properties providers = new Properties();
        try (InputStream in = AuthRequestIBuilder.class.getClassLoader().getResourceAsStream(PROVIDERS_RESOURCE)) {
            if (in != null) {
                providers.load(in);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to read " + PROVIDERS_RESOURCE, e);
        }
        return providers;
    }
}
