package com.calvodex.ads.fw.common.export;

public class ExportHandler {
}
