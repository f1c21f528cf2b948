package com.calvodex.ads.fw.authentication;

public interface ADSAuthInterface {
}
