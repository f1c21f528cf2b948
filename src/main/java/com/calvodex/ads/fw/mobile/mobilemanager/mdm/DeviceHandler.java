package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

public class DeviceHandler {
}
