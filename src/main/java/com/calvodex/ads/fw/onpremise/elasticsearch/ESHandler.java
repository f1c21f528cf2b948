package com.calvodex.ads.fw.onpremise.elasticsearch;

public class ESHandler {
}
