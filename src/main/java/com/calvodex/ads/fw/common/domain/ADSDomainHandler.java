package com.calvodex.ads.fw.common.domain;

public class ADSDomainHandler {
}
