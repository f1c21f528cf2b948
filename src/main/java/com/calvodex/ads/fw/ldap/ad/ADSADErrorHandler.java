package com.calvodex.ads.fw.ldap.ad;

public class ADSADErrorHandler {
}
