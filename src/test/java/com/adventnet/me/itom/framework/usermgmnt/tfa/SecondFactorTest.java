/*
 * Checks TOTPInfo.checkCode against fixed code and time pairs. A code is accepted for its own step
 * and for the step after it, but not two steps later, and -1 is refused. It also checks that
 * TFAAccountLockManager locks a user on the MAX_ATTEMPTS-th recorded attempt and that
 * unlockAccount clears the lock. The lock state persists between tests, so it is cleared after
 * each one.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SecondFactorTest {

    /** The RFC 6238 test secret "12345678901234567890" in Base32. */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @After
    public void clearLocks() {
        TFAAccountLockManager.clearLocks();
    }

    @Test
    public void codesFollowRfc6238WithinOneStep() {
        TOTPInfo totp = new TOTPInfo(SECRET);
        // checkCode takes the code and the time in epoch milliseconds.
        assertTrue(totp.checkCode(287082L, 59000L));
        assertTrue(totp.checkCode(81804L, 1111111109000L));
        // One TIME_STEP later, the earlier code still passes because it is now the code of the
        // step before.
        assertTrue("the code of the step before", totp.checkCode(81804L, 1111111109000L + TOTPInfo.TIME_STEP));
        assertFalse("two steps later", totp.checkCode(81804L, 1111111109000L + 2 * TOTPInfo.TIME_STEP));
        assertFalse("no code given", totp.checkCode(-1L, 59000L));
    }

    @Test
    public void fifthWrongCodeLocksUntilARightOne() {
        Long user = 42L;
        // MAX_ATTEMPTS - 1 recorded attempts leave the user unlocked, and the next attempt locks
        // the account.
        for (int i = 1; i < TFAAccountLockManager.MAX_ATTEMPTS; i++) {
            TFAAccountLockManager.recordAttempt(user, null);
        }
        assertFalse(TFAAccountLockManager.isAccountLocked(user));
        TFAAccountLockManager.recordAttempt(user, null);
        assertTrue(TFAAccountLockManager.isAccountLocked(user));
        // Just after locking, the remaining time is within a minute of the full LOCK_TIME.
        assertTrue(TFAAccountLockManager.getRemainingLockTime(user) > TFAAccountLockManager.LOCK_TIME - 60000L);

        TFAAccountLockManager.unlockAccount(user);
        assertFalse(TFAAccountLockManager.isAccountLocked(user));
        // Once unlocked, the remaining time reads 0.
        assertEquals(0L, TFAAccountLockManager.getRemainingLockTime(user));
    }
}
