package com.calvodex.ads.fw.common.table.structure;

public class ADSUITableAddOnStructureProvider {
}
