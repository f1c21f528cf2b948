package com.calvodex.ads.fw.authentication;

import java.io.Serializable;

/**
 * One authenticator of the multi-factor login (an ADSAuthenticators row): its id, the auth rule
 * name the login form submits, its factor level and the pages that run and configure it.
 */
public class ADSAuthDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final Long factorLevel;
    private final String redirectURL;
    private final String configURL;

    public ADSAuthDO(Long id, String name, Long factorLevel, String redirectURL, String configURL) {
        this.id = id;
        this.name = name;
        this.factorLevel = factorLevel;
        this.redirectURL = redirectURL;
        this.configURL = configURL;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getFactorLevel() {
        return factorLevel;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public String getConfigURL() {
        return configURL;
    }
}
