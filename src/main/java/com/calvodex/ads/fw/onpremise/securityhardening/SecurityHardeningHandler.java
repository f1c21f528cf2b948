package com.calvodex.ads.fw.onpremise.securityhardening;

public class SecurityHardeningHandler {
}
