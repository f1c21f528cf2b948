package com.zoho.za.ela.alerts;

public class AlertUtils {
}
