package com.calvodex.ads.fw.common.compliance.analyzer.db;

public class ComplianceDBUtil {
}
