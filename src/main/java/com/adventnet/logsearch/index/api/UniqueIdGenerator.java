/*
 * Hands out document ids from one shared instance; each call returns a new random UUID string, so
 * ids carry no order.
 */
package com.adventnet.logsearch.index.api;

import java.util.UUID;

/**
 * Gives the ids of indexed documents.
 */
public class UniqueIdGenerator {

    private static final UniqueIdGenerator INSTANCE = new UniqueIdGenerator();

    private UniqueIdGenerator() {
    }

    public static UniqueIdGenerator getInstance() {
        return INSTANCE;
    }

    public String getNextId() {
        return UUID.randomUUID().toString();
    }
}
