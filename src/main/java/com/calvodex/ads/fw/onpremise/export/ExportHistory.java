package com.calvodex.ads.fw.onpremise.export;

public class ExportHistory {
}
