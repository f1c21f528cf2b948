package com.calvodex.ads.fw.ssl;

public class SSLInterface {
}
