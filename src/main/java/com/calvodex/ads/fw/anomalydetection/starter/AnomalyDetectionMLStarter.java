package com.calvodex.ads.fw.anomalydetection.starter;

public class AnomalyDetectionMLStarter {
}
