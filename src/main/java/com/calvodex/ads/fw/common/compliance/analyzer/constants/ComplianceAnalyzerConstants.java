package com.calvodex.ads.fw.common.compliance.analyzer.constants;

public class ComplianceAnalyzerConstants {
}
