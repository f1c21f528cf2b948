package com.calvodex.ads.fw.onpremise.file;

public class OnPremFileImpl {
}
