package com.calvodex.ads.fw.common.search.datamodel;

public interface SearchDataModel {
}
