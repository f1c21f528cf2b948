/*
 * Passes both static calls unchanged to the class of the same name in
 * com.calvodex.ads.fw.service.util and returns its results as they are.
 */
package com.calvodex.ads.fw.common.service.util;

/**
 * Identifiers unique to this installation; see
 * {@link com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator}.
 */
public class ProductUniqueSeqGenerator {

    public static String getCurrentSeqNumber() {
        return com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator.getCurrentSeqNumber();
    }

    public static String generateUniqueIdentifier() {
        return com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator.generateUniqueIdentifier();
    }
}
