package com.calvodex.ads.fw.common.api;

public interface RestAPIErrorHandler {
}
