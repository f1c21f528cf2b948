package com.calvodex.ads.fw.authorization.authtoken;

public class ADSAuthTokenHandler {
}
