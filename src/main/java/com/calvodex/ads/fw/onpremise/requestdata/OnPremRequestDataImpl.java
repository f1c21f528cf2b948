package com.calvodex.ads.fw.onpremise.requestdata;

public class OnPremRequestDataImpl {
}
