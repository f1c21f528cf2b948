package com.calvodex.ads.fw.common.table.util;

public class UITableUtil {
}
