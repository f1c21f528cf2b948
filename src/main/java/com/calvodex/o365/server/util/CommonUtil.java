package com.calvodex.o365.server.util;

public class CommonUtil {

    /**
     * done of total as a whole percentage, rounded down; 0 when total is 0 or less.
     */
    public static int getIntPercentage(int done, int total) {
        return total <= 0 ? 0 : (int) (done * 100L / total);
    }
}
