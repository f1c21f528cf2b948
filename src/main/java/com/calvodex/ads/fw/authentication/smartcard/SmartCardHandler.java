package com.calvodex.ads.fw.authentication.smartcard;

public class SmartCardHandler {
}
