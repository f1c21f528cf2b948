package com.calvodex.ads.fw.layout.customization;

public class TabsHandler {
}
