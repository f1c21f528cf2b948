package com.calvodex.ads.fw.globalsearch;

public class GlobalSearchDefaultImpl {
}
