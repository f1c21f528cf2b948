package com.calvodex.ads.fw.onpremise.alarm;

public class DownTimeAlarm {
}
