package com.calvodex.ads.fw.common.workinghours;

public class AdvancedWorkingHour {
}
