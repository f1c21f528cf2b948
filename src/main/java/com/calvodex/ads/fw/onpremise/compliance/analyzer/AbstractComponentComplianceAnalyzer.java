package com.calvodex.ads.fw.onpremise.compliance.analyzer;

public abstract class AbstractComponentComplianceAnalyzer {
}
