package com.calvodex.ads.fw.mobile.pushnotification;

public interface PushNotificationConstants {
}
