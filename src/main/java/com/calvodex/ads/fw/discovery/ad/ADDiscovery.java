package com.calvodex.ads.fw.discovery.ad;

public class ADDiscovery {
}
