package com.calvodex.ads.fw.common.export.servlet;

public class ExportAPI {
}
