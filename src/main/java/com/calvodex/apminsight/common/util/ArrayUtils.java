package com.calvodex.apminsight.common.util;

/**
 * Utility class meant to perform several operations on an array
 *
 */
public class ArrayUtils {

    /**
     * This method insert the given element into the given array to the specified position.
     *
     * @param queryParams Actual array
     * @param divider     seconds multiplier/divider
     * @param position    position where the element to be inserted
     * @return Modified Array with the given element inserted at the specified position
     */
    public static Object[] insertElement(Object[] queryParams, Number divider, int position) {
        Object[] returnArray = new Object[queryParams.length + 1];
        System.arraycopy(queryParams, 0, returnArray, 0, position);
        returnArray[position] = divider;
        // The tail from position shifts right by one, e.g. [a, b] with position 1 gives [a,
        // divider, b]. Position must be 0 to length, else arraycopy throws.
        System.arraycopy(queryParams, position, returnArray, position + 1, queryParams.length - position);
        return returnArray;
    }
}
