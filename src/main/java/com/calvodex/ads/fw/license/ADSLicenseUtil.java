package com.calvodex.ads.fw.license;

/**
 * Base of a product's licence utilities.
 */
public class ADSLicenseUtil {
}
