package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

public class SAMLAuthnRequestBuilder {
}
