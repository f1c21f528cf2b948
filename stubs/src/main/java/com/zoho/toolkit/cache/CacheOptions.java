/* Stand-in for the platform cache toolkit's options: capacity, size bound and expiry after write. */
package com.zoho.toolkit.cache;

import java.time.Duration;

public class CacheOptions<K, V> {

    final int initialCapacity;
    final long maximumSize;
    final Duration expireAfter;

    private CacheOptions(Builder builder) {
        this.initialCapacity = builder.initialCapacity;
        this.maximumSize = builder.maximumSize;
        this.expireAfter = builder.expireAfter;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private int initialCapacity = 16;
        private long maximumSize = -1;
        private Duration expireAfter;

        public Builder initialCapacity(int initialCapacity) {
            this.initialCapacity = initialCapacity;
            return this;
        }

        public Builder maximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        /** Entries expire this long after they were written. */
        public Builder expireAfter(Duration expireAfter) {
            this.expireAfter = expireAfter;
            return this;
        }

        public <K, V> CacheOptions<K, V> build() {
            return new CacheOptions<>(this);
        }
    }
}
