package com.calvodex.ads.fw.common.search.export;

public class SearchExportData {
}
