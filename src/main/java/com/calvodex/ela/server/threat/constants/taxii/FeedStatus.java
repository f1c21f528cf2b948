/*
 * Feed polling states, each tied to a numeric code; the declaration order differs from the code
 * order, so ordinal() does not match getValue().
 */
package com.calvodex.ela.server.threat.constants.taxii;

public enum FeedStatus{
    POLL_WAITING(0L),
    IDLE(2L),
    POLLING(1L),
    POLL_FAILED(3L);

    long value;

    FeedStatus(long value) {
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }
}
