package com.calvodex.ads.fw.common.criteria;

public class CriteriaUtil {
}
