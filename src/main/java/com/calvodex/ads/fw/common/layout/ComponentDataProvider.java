package com.calvodex.ads.fw.common.layout;

public interface ComponentDataProvider {
}
