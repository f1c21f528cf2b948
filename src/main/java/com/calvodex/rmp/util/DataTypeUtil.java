/*
 * Copies a list of boxed integers into an int array; a null element throws on unboxing.
 */
package com.calvodex.rmp.util;

import java.util.ArrayList;

public class DataTypeUtil {

    public static int[] getArrayListAsIntArray(ArrayList<Integer> list) {
        int[] values = new int[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        return values;
    }
}
