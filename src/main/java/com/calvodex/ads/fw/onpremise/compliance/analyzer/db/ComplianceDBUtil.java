package com.calvodex.ads.fw.onpremise.compliance.analyzer.db;

public class ComplianceDBUtil {
}
