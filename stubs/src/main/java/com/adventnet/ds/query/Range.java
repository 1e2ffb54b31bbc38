/*
 * Stand-in for the host's Range: a page of a query's rows. The start index counts from 1
 * (0 also means the first row); numberOfObjects is the row count.
 */
package com.adventnet.ds.query;

public class Range implements java.io.Serializable {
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
