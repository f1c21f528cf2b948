package com.calvodex.ads.fw.common.reports.adapter;

public interface ReportsResponseAdapter {
}
