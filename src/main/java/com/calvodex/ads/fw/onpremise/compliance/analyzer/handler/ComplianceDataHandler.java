package com.calvodex.ads.fw.onpremise.compliance.analyzer.handler;

public interface ComplianceDataHandler {
}
