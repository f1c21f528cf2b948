package com.calvodex.ela.server.logflowrate;

public class LogFlowRateUtil {
}
