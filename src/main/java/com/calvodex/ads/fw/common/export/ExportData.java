package com.calvodex.ads.fw.common.export;

public abstract class ExportData {
}
