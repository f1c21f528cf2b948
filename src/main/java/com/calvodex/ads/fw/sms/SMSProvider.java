package com.calvodex.ads.fw.sms;

public class SMSProvider {
}
