package com.calvodex.ads.fw.onpremise.db;

/**
 * Base of a product's database helpers on an on-premise installation; the product implements the
 * framework's DBUtilAdapter on it.
 */
public class OnPremDBUtilImpl {
}
