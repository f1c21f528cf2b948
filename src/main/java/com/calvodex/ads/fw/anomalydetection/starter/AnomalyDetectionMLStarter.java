package com.calvodex.ads.fw.anomalydetection.starter;

import com.calvodex.ads.fw.anomalydetection.SmartThreshold.SmartThresholdUtil;

import java.util.logging.Logger;

/**
 * Prepares the anomaly detection models when notifications start: the learnt smart thresholds
 * are loaded.
 */
public class AnomalyDetectionMLStarter {

    private static final Logger LOGGER = Logger.getLogger(AnomalyDetectionMLStarter.class.getName());
    private static volatile boolean configured = false;

    public synchronized void configureMLModule() {
        if (!configured) {
            SmartThresholdUtil.loadSmartThresholdBaseModels();
            configured = true;
            LOGGER.info("Anomaly detection models ready");
        }
    }
}
