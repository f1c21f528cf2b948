package com.calvodex.ads.fw.common.logtypefields;

public class LogtypeFieldHandler {
}
