package com.calvodex.ela.server.correlation.core.constants;

/**
 * Kinds of correlation action. The values are primes, so an action type holds several kinds as
 * their product and each kind is tested by divisibility.
 */
public enum ActionType {
    COMMON(1),
    UNIQUE(2),
    SHARED(3);

    private final int value;

    ActionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
