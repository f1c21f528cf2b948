package com.calvodex.ads.fw.common.compliance.analyzer;

public class ComplianceAnalyzerHandler {
}
