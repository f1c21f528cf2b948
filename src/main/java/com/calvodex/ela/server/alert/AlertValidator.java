package com.calvodex.ela.server.alert;

public class AlertValidator {
}
