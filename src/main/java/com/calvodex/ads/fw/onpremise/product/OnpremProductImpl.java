package com.calvodex.ads.fw.onpremise.product;

public class OnpremProductImpl {
}
