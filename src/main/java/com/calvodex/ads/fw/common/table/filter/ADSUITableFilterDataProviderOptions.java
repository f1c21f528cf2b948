package com.calvodex.ads.fw.common.table.filter;

public class ADSUITableFilterDataProviderOptions {
}
