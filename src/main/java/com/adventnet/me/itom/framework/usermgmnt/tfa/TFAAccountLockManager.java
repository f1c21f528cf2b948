/*
 * Failures are counted per user in FAILED_ATTEMPTS, and reaching MAX_ATTEMPTS puts a lock end time
 * into LOCKED_UNTIL; both maps are in memory and shared by all callers. An expired lock is cleared
 * only by the next isAccountLocked call.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Locks the second factor of a user after 5 wrong codes in a row, for 15 minutes; a right code
 * unlocks it.
 */
public class TFAAccountLockManager {

    private static final Logger LOGGER = Logger.getLogger(TFAAccountLockManager.class.getName());

    static final int MAX_ATTEMPTS = 5;
    static final long LOCK_TIME = 15L * 60 * 1000;

    private static final Map<Long, int[]> FAILED_ATTEMPTS = new ConcurrentHashMap<Long, int[]>();
    private static final Map<Long, Long> LOCKED_UNTIL = new ConcurrentHashMap<Long, Long>();

    public static boolean isAccountLocked(Long userId) {
        Long until = LOCKED_UNTIL.get(userId);
        // Expiry also resets the count, so the user gets five fresh tries: locked at T, a call at
        // T + 900,000 returns false and clears both maps.
        if (until != null && until <= System.currentTimeMillis()) {
            unlockAccount(userId);
            return false;
        }
        return until != null;
    }

    /**
     * The milliseconds the user stays locked, 0 when not locked.
     */
    public static long getRemainingLockTime(Long userId) {
        Long until = LOCKED_UNTIL.get(userId);
        // An expired lock not yet cleared gives 0, not a negative value.
        return until == null ? 0L : Math.max(0L, until - System.currentTimeMillis());
    }

    /**
     * Counts a wrong code; the fifth in a row locks the user.
     */
    public static void recordAttempt(Long userId, HttpServletRequest request) {
        // The one-element array is a mutable counter; locking on it keeps concurrent increments
        // for one user from being lost.
        int[] count = FAILED_ATTEMPTS.computeIfAbsent(userId, k -> new int[1]);
        synchronized (count) {
            count[0]++;
            // Failures past the fifth during a lock do not move its end time, since a lock is set
            // only when none exists.
            if (count[0] >= MAX_ATTEMPTS && !LOCKED_UNTIL.containsKey(userId)) {
                LOCKED_UNTIL.put(userId, System.currentTimeMillis() + LOCK_TIME);
                LOGGER.log(Level.INFO, "Second factor of user {0} locked after {1} wrong codes from {2}",
                        new Object[]{userId, count[0], request != null ? request.getRemoteAddr() : null});
            }
        }
    }

    public static void unlockAccount(Long userId) {
        FAILED_ATTEMPTS.remove(userId);
        LOCKED_UNTIL.remove(userId);
    }

    public static void clearLocks() {
        FAILED_ATTEMPTS.clear();
        LOCKED_UNTIL.clear();
    }
}
