package com.calvodex.ads.fw.oauth;

import java.io.Serializable;

/**
 * The state of an authorization request: the value the provider hands back to the callback and,
 * where the request names none itself, the callback URL it is sent to.
 */
public class OAuthState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String state;
    private final String redirectUrl;

    public OAuthState(String state) {
        this(state, null);
    }

    public OAuthState(String state, String redirectUrl) {
        this.state = state;
        this.redirectUrl = redirectUrl;
    }

    public String getState() {
        return state;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    @Override
    public String toString() {
        return state;
    }
}
