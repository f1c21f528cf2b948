package com.calvodex.ads.fw.api;

public class RestAPIErrorHandlerImpl {
}
