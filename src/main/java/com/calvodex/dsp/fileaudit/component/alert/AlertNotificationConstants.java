/*
 * Shared string constants for alert notifications: key names for mail fields such as subject,
 * recipient, message and priority, the High and Normal priority values, and keys for alert rows,
 * threshold count and TUID.
 */
package com.calvodex.dsp.fileaudit.component.alert;

public class AlertNotificationConstants {
	public static final String IS_HIGH_PRIORITY_EMAIL = "IS_HIGH_PRIORITY_EMAIL";
	public static final String SUBJECT = "subject";
	public static final String TOADDRESS = "toAddress";
	public static final String MESSAGE = "message";
	public static final String PRIORITY = "priority";
	public static final String HIGH = "High";
	public static final String NORMAL = "Normal";
	
	public static final String ALERT_CONFIG_ROW = "ALERT_CONFIG_ROW";
	public static final String ALERT_ROW = "ALERT_ROW";
	public static final String THRESHOLD_COUNT = "ThresholdCount";
	public static final String TUID = "TUID";

	/**
	 * The private constructor keeps this class from being instantiated; it holds only static
	 * constants.
	 */
	private AlertNotificationConstants() {

	}
}
