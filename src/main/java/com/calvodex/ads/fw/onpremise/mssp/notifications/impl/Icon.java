package com.calvodex.ads.fw.onpremise.mssp.notifications.impl;

/**
 * Icons of admin notifications.
 */
public class Icon {

    public static final String WARNING = "WARNING";
}
