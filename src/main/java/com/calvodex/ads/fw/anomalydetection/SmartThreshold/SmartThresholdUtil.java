package com.calvodex.ads.fw.anomalydetection.SmartThreshold;

public class SmartThresholdUtil {
}
