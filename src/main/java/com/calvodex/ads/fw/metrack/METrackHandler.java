package com.calvodex.ads.fw.metrack;

public class METrackHandler {
}
