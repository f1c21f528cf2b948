package com.calvodex.ads.fw.common.workinghours.util;

public class AdvancedWorkingHourUtil {
}
