package com.calvodex.ads.fw.layout;

public class Layout {
}
