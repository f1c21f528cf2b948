package com.calvodex.ads.fw.common.export.adapter;

public interface ExportStartChecker {
}
