package com.calvodex.ads.fw.appspane;

public class AppsPaneAPI {
}
