package com.calvodex.ads.fw.ssl;

public class SSLAPI {
}
