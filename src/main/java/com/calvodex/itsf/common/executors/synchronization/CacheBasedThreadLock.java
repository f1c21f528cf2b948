/*
 * Guards a task with a lock held as a key in the shared CacheHandler store rather than in memory.
 * getResult tries lock for up to 1000 ms, runs the subclass's execute only if that succeeded, and
 * always calls unlock afterwards, returning null on timeout.
 */
package com.calvodex.itsf.common.executors.synchronization;

import com.calvodex.ads.fw.common.cache.CacheHandler;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CacheBasedThreadLock<T> {
	private static final Logger LOGGER = Logger
			.getLogger(CacheBasedThreadLock.class.getName());

	private static final long DEFAULT_TIME_OUT = 1000;

	private static final long MILLI_NANO_CONVERSION = 1000000;

	private static final SecureRandom RANDOM = new SecureRandom();

	private String key;

	private boolean locked = false;

	public CacheBasedThreadLock(String key) throws Exception {
		if (key == null) {
			LOGGER.log(Level.SEVERE,
					"Locking key can't be null ,something went wrong");
			throw new Exception(
					"Locking key can't be null ,something went wrong");
		} else {
			this.key = key;
		}
	}

	protected abstract T execute() throws Exception;

	public T getResult() throws Exception {
		T result = null;
		try {
			if (lock(DEFAULT_TIME_OUT)) {
				result = execute();
			}
		} finally {
			unlock();
		}
		return result;
	}

	public boolean lock(long timeout) {
		long nano = System.nanoTime();
		// Milliseconds to nanoseconds, so the default 1000 becomes 1,000,000,000 ns to compare
		// with System.nanoTime differences.
		timeout *= MILLI_NANO_CONVERSION;
		try {
			do {
				if ((System.nanoTime() - nano) >= timeout) {
					return false;
				}
				// Each round sleeps 3 ms plus 0 to 499 random nanoseconds before checking the key
				// again, so the first check of the key comes only after one sleep.
				Thread.sleep(3, RANDOM.nextInt(500));
			} while (CacheHandler.containsKey(key));
			CacheHandler.put(key, true, 10l);
			locked = true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in cache based locking. ", e);
			throw new RuntimeException("Locking error", e);
		}
		return locked;
	}

	public void unlock() {
		if (locked) {
			CacheHandler.removeCache(key);
		}
	}
}
