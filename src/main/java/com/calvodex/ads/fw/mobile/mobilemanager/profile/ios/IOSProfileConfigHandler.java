package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

public class IOSProfileConfigHandler {
}
