package com.calvodex.ads.fw.common.reports;

public class Reports {
}
