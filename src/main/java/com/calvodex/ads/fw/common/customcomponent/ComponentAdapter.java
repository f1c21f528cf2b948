package com.calvodex.ads.fw.common.customcomponent;

public interface ComponentAdapter {
}
