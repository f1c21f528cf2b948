package com.calvodex.ads.fw.common.layout;

public class BaseWidgetEditHandler {
}
