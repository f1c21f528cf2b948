package com.calvodex.ads.fw.logforward;

public class LogForwarderAPI {
}
