package com.calvodex.ads.fw.common.adsync.util;

public class AttributeChangesUtil {
}
