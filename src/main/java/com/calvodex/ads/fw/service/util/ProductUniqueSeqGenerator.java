package com.calvodex.ads.fw.service.util;

import com.calvodex.ads.fw.util.CommonUtil;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Identifiers unique to this installation. The sequence number tells this product apart from the
 * products integrated with it (their SEQUENCE_ID in ADSProductDetails); it is made once and kept
 * as the product parameter SEQUENCE_ID.
 */
public class ProductUniqueSeqGenerator {

    private static final String SEQUENCE_PARAM = "SEQUENCE_ID";
    private static String sequenceNumber = null;

    public static synchronized String getCurrentSeqNumber() {
        if (sequenceNumber == null) {
            String stored = CommonUtil.getProductParamValue(SEQUENCE_PARAM);
            if (stored == null) {
                stored = String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
                if (CommonUtil.getProductId() != null) {
                    CommonUtil.setProductParamValue(SEQUENCE_PARAM, stored);
                }
            }
            sequenceNumber = stored;
        }
        return sequenceNumber;
    }

    /**
     * A new identifier no other call gives.
     */
    public static String generateUniqueIdentifier() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
