package com.adventnet.sym.adsm.common.webclient.api.authentication;

/**
 * Names of the API authentication.
 */
public interface AuthConstants {

    String AUTH_TOKEN = "AUTH_TOKEN";
    String AUTH_TOKEN_EXPIRY = "AUTH_TOKEN_EXPIRY";
}
