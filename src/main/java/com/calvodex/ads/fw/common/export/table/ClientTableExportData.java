package com.calvodex.ads.fw.common.export.table;

public class ClientTableExportData {
}
