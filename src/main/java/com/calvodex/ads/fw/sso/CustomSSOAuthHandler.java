package com.calvodex.ads.fw.sso;

public class CustomSSOAuthHandler {
}
