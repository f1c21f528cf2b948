package com.calvodex.ads.fw.api;

public interface RestAPIAuthorization {
}
