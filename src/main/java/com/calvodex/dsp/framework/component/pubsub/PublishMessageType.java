/*
 * Message types that Publisher uses as keys for grouping its subscribers.
 */
package com.calvodex.dsp.framework.component.pubsub;

public enum PublishMessageType {
    BUSINESS_HOUR_SETTINGS;
}
