package com.calvodex.ads.fw.common.search.handlers;

public class TagHandler {
}
