package com.calvodex.wsmfw.apf.acf.util.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Named locks shared by the whole server. lock does not wait: it tells whether the caller got the
 * lock, and only a caller that got it may unlock it.
 */
public class APFLockUtil {

	private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	/**
	 * A block run by synchronize; it may throw.
	 */
	@FunctionalInterface
	public interface LockedBlock {
		void run() throws Exception;
	}

	private static ReentrantLock getLock(String key) {
		return LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
	}

	public static boolean lock(String key) {
		return getLock(key).tryLock();
	}

	public static void unlock(String key) {
		ReentrantLock lock = LOCKS.get(key);
		if (lock != null && lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	/**
	 * Runs the block while holding the named lock, waiting for it if another thread has it.
	 */
	public static void synchronize(String key, LockedBlock block) throws Exception {
		ReentrantLock lock = getLock(key);
		lock.lock();
		try {
			block.run();
		} finally {
			lock.unlock();
		}
	}
}
