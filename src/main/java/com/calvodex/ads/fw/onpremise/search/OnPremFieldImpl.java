package com.calvodex.ads.fw.onpremise.search;

public class OnPremFieldImpl {
}
