package com.calvodex.ads.fw.onpremise.db;

public class OnPremDBUtilImpl {
}
