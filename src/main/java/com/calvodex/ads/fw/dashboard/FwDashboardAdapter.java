package com.calvodex.ads.fw.dashboard;

public class FwDashboardAdapter {
}
