package com.calvodex.ads.fw.notificationsettings;

public class NotificationSettingsHandler {
}
