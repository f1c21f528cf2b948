package com.calvodex.ads.fw.roboupdate.process;

public class RoboUpdateProcessUtil {
}
