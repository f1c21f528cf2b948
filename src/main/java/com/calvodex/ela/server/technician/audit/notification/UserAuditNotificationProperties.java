package com.calvodex.ela.server.technician.audit.notification;

public class UserAuditNotificationProperties {
}
