package com.calvodex.ads.fw.layout;

public interface ComponentGenerator {
}
