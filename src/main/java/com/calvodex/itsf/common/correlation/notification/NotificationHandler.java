/*
 * Contract for changing notification profiles tied to correlation rules: enable or disable,
 * rebuild alert mail content, delete, or change status, addressed by rule ID or a JSON array.
 */
package com.calvodex.itsf.common.correlation.notification;

import java.util.Locale;

import org.json.JSONArray;

public interface NotificationHandler {

	boolean enableDisableCorrelationNotification(JSONArray arr, Boolean enable, Locale locale);

	void reconfigureAlertMailContent(Long ruleID, Locale locale);

	void deleteNotificationProfileUsingRuleID(Long ruleID);

	void changeNotificationProfileStatus(Long ruleID, boolean status);
}
