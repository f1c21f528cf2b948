package com.calvodex.ads.fw.iamapps.handler;

public class IAMAppHandler {
}
