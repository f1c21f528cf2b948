package com.calvodex.ads.fw.onpremise.compliance.analyzer;

public class ComplianceAnalyzerUtil {
}
