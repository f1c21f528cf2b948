package com.calvodex.ads.fw.authentication;

/**
 * The login module used when a product configures none of its own.
 */
public class ADSDefaultAuthenticator extends ADSAuthenticator {
}
