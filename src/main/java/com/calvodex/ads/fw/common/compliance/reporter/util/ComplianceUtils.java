package com.calvodex.ads.fw.common.compliance.reporter.util;

public class ComplianceUtils {
}
