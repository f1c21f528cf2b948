package com.calvodex.ads.fw.onpremise.compliance;

public class OnPremComplianceImpl {
}
