package com.calvodex.itsf.common.correlation.core.constants;

/**
 * Kinds of correlation action. The values are primes, so one number can hold several kinds as
 * their product and each kind is tested by divisibility: COMMON is 1, and an action with unique
 * and shared fields has 2 x 3 = 6.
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
