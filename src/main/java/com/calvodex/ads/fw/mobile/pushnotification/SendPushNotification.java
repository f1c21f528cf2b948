package com.calvodex.ads.fw.mobile.pushnotification;

public class SendPushNotification {
}
