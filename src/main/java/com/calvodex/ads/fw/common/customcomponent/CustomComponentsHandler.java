package com.calvodex.ads.fw.common.customcomponent;

public class CustomComponentsHandler {
}
