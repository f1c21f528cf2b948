package com.calvodex.ads.fw.sso.cookie;

public class CookieSSOAuthenticator {
}
