package com.calvodex.ads.fw.common.export.itext.datasource;

public class ListDataSource {
}
