package com.calvodex.ads.fw.common.incident.export.handler;

public class DefaultIncidentExportParams {
}
