package com.zoho.za.commons.persistence.queue;

import com.calvodex.ads.fw.util.queue.ObjectMessenger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A queue of raw records bounded by count and by their total size in bytes; the records still
 * queued at shutdown are kept in the dump file for the next start.
 */
public class ByteMessenger extends ObjectMessenger<byte[]> {

    private final long maxBytes;
    private final AtomicLong bytes = new AtomicLong();

    public ByteMessenger(String directory, String fileName, int maxQueueSize, long maxBytes) {
        super(directory, fileName, maxQueueSize);
        this.maxBytes = maxBytes;
    }

    @Override
    public boolean storeMessage(byte[] message) {
        if (bytes.get() + message.length > maxBytes || !super.storeMessage(message)) {
            return false;
        }
        bytes.addAndGet(message.length);
        return true;
    }

    @Override
    public byte[] getMessage() {
        byte[] message = super.getMessage();
        if (message != null) {
            bytes.updateAndGet(v -> Math.max(0, v - message.length));
        }
        return message;
    }
}
