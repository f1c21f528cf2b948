package com.calvodex.ads.fw.onpremise.logretention;

public class LogRetentionHandler {
}
