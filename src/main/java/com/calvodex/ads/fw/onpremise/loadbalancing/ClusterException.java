package com.calvodex.ads.fw.onpremise.loadbalancing;

/**
 * Refusal of a cluster operation; the message is an i18n key.
 */
public class ClusterException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClusterException(String messageKey) {
        super(messageKey);
    }
}
