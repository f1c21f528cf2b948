package com.calvodex.ads.fw.common.compliance.analyzer.db;

/**
 * The compliance analyser tables under their common package; see
 * {@link com.calvodex.ads.fw.onpremise.compliance.analyzer.db.ComplianceDBUtil}.
 */
public class ComplianceDBUtil extends com.calvodex.ads.fw.onpremise.compliance.analyzer.db.ComplianceDBUtil {
}
