/* Stand-in for the platform's query range: a 1-based start index and a row count. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
