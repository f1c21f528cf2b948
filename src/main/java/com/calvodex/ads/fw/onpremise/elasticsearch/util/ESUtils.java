package com.calvodex.ads.fw.onpremise.elasticsearch.util;

public class ESUtils {
}
