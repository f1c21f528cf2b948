package com.calvodex.ads.fw.common.export.itext;

public class JSONArrayBackedDataList {
}
