package com.calvodex.ads.fw.common.threat;

public class Configuration {
}
