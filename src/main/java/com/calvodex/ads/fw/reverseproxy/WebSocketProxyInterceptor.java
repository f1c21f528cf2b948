package com.calvodex.ads.fw.reverseproxy;

public class WebSocketProxyInterceptor {
}
