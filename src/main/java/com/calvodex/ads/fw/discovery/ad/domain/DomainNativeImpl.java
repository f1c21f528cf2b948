package com.calvodex.ads.fw.discovery.ad.domain;

public class DomainNativeImpl {
}
