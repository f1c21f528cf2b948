package com.calvodex.ads.fw.authentication;

public class ADSAuthenticatorUtil {
}
