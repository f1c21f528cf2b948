package com.calvodex.ads.fw.instanotification;

public class InstaNotificationHandler {
}
