package com.calvodex.ads.fw.layout;

public interface ComponentDataProvider {
}
