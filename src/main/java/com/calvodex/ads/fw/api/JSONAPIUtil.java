package com.calvodex.ads.fw.api;

public class JSONAPIUtil {
}
