package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

public class SyslogForwarder {
}
