package com.calvodex.ads.fw.common.search.adapters;

public interface SearchCustomizationAdapter {
}
