package com.calvodex.ads.fw.common.reports.impl;

public class DefaultPromotionImpl {
}
