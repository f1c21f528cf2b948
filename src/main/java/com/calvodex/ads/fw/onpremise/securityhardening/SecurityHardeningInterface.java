package com.calvodex.ads.fw.onpremise.securityhardening;

public interface SecurityHardeningInterface {
}
