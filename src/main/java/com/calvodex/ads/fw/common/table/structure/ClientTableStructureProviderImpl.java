package com.calvodex.ads.fw.common.table.structure;

public class ClientTableStructureProviderImpl {
}
