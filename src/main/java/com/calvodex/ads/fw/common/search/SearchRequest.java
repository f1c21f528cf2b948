package com.calvodex.ads.fw.common.search;

public class SearchRequest {
}
