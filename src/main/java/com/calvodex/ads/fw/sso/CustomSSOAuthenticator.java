package com.calvodex.ads.fw.sso;

public interface CustomSSOAuthenticator {
}
