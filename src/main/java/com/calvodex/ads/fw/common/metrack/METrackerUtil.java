package com.calvodex.ads.fw.common.metrack;

public class METrackerUtil {
}
