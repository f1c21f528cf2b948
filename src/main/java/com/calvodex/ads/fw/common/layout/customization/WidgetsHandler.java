package com.calvodex.ads.fw.common.layout.customization;

public class WidgetsHandler {
}
