package com.calvodex.ads.fw.common.api.jsonapi;

public class JSONAPIPayload {
}
