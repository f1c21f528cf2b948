package com.calvodex.apminsight.common.util;

public class Utils {

    /** The elements of first followed by those of second. */
    public static Object[] mergeArrays(Object[] first, Object[] second) {
        Object[] merged = new Object[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
