package com.calvodex.ads.fw.common.incident.data.updater;

public class IncidentBasicDataUpdater {
}
