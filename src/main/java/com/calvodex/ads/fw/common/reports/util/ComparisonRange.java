package com.calvodex.ads.fw.common.reports.util;

public enum ComparisonRange {
}
