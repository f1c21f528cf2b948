package com.calvodex.ads.fw.common.search.util;

public class SearchUtil {
}
