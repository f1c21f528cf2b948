/*
 * Creates counters whose names combine the given name, the current Zaaid from the IAM adapter and
 * the thread id. It keeps one counter per thread in an InheritableThreadLocal, so threads started
 * after it is set see the same instance. The newcached methods create and store a counter, and the
 * static accessors that take a name then work on that stored counter. A thread must first call one
 * of them or setLocalCounter: with nothing stored, getLocalCounter returns null and each accessor
 * throws NullPointerException.
 */
package com.calvodex.dsp.casb.component.counter;

import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbLocalCounterUtil {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static final long DEFAULT_INITIAL_VALUE = 0;
    public static final long DEFAULT_THROTTLE_MAX_LIMIT = 100;
    public static final long DEFAULT_RESET_TIME_LIMIT = 1;

    public static long getDefaultThrottleLimit() {
        long limit = DEFAULT_THROTTLE_MAX_LIMIT;
        LOGGER.log(Level.INFO, "Casb - Counter - getDefaultThrottleLimit {0}", limit);
        return limit;
    }

    private CasbLocalCounterUtil() {

    }

    /**
     * Holds at most one counter per thread; removeLocalCounter clears it, which matters on pooled
     * threads that would otherwise keep the previous task's counter.
     */
    private static final InheritableThreadLocal<CasbCounter> LOCAL_COUNTER = new InheritableThreadLocal<>();

    public static CasbCounter newCounter(String counterName) throws Exception {
        counterName = CasbCommonUtils.mergeBy_(counterName, ((AdapterIamBase) ImplSwitcher.getInstance(AdapterIamBase.class)).getCurrentZaaid(), Thread.currentThread().getId());
        CasbCounter casbCounter = new CasbCounter(counterName);
        return casbCounter;
    }

    public static CasbCounter newAutoWaitCounter(String counterName, final Long inititalValue, final Long maxValue, final Long perNMin)
            throws Exception {
        counterName = CasbCommonUtils.mergeBy_(counterName, ((AdapterIamBase) ImplSwitcher.getInstance(AdapterIamBase.class)).getCurrentZaaid(), Thread.currentThread().getId());
        CasbCounter casbCounter = new CasbAutoWaitCounter(counterName, inititalValue, maxValue, perNMin);
        return casbCounter;
    }

    /**
     * Counter for storing in local
     * 
     * @param counterName
     * @throws Exception
     */
    public static CasbCounter newcachedCounter(String counterName) throws Exception {
        CasbCounter casbCounter = newCounter(counterName);
        return setLocalCounter(casbCounter);
    }

    /**
     * Counter with defaults for automatic wait & resume counting on max limit reach
     * 
     * @param counterName
     * @throws Exception
     */
    public static CasbCounter newcachedAutoWaitCounter(String counterName) throws Exception {
        // The defaults give an initial value of 0, a limit of 100 and a 1-minute window, so the
        // 101st count within a minute puts the caller to sleep.
        CasbAutoWaitCounter casbCounter = (CasbAutoWaitCounter) newAutoWaitCounter(counterName, DEFAULT_INITIAL_VALUE,
                getDefaultThrottleLimit(), DEFAULT_RESET_TIME_LIMIT);
        return setLocalCounter(casbCounter);
    }

    /**
     * Counter with params for automatic wait & resume counting on max limit reach
     * 
     * @param counterName
     * @throws Exception
     */
    public static CasbCounter newcachedAutoWaitCounter(String counterName, final Long inititalValue, final Long maxValue,
            final Long perNMin) throws Exception {
        CasbAutoWaitCounter casbCounter = (CasbAutoWaitCounter) newAutoWaitCounter(counterName, inititalValue, maxValue, perNMin);
        return setLocalCounter(casbCounter);
    }

    public static CasbCounter setLocalCounter(CasbCounter casbCounter) {
        LOCAL_COUNTER.set(casbCounter);
        // Reads the counter back from the thread slot, which returns the instance just passed in.
        return getLocalCounter();
    }

    public static CasbCounter getLocalCounter() {
        return LOCAL_COUNTER.get();
    }

    public static void removeLocalCounter() {
        LOCAL_COUNTER.remove();
    }

    /**
     * The name argument is not used here or in the methods below; each call goes to the current
     * thread's counter.
     */
    public static Long getValue(String name) {
        return getLocalCounter().getValue();
    }

    public static Long count(String name) {
        return getLocalCounter().count();
    }

    /**
     * Sets the value through resetTo, so an auto-wait counter clamps it below its limit.
     */
    public static CasbCounter init(String name, Long value) {
        return getLocalCounter().resetTo(value);
    }

    public static CasbCounter reset(String name) {
        return getLocalCounter().reset();
    }

    public static CasbCounter resetTo(String name, Long resetTo) {
        return getLocalCounter().resetTo(resetTo);
    }

}
