package com.calvodex.ads.fw.common.compliance.analyzer.data;

public class ComplianceData {
}
