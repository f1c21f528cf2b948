/*
 * Contract for sending one audit event notification, returning whether it succeeded.
 */
package com.calvodex.ela.server.technician.audit.notification;

import org.json.JSONObject;

public interface TechnicianAuditNotifier {
	boolean sendNotification(JSONObject auditData);
}
