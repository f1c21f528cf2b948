package com.calvodex.ads.fw.common.export;

public class ExportManager {
}
