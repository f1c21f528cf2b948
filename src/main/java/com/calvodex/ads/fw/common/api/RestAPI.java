package com.calvodex.ads.fw.common.api;

public class RestAPI {
}
