/*
 * Stand-in for the vendor framework's result range: the first row (1-based; 0 is taken as 1) and
 * the number of rows.
 */
package com.adventnet.ds.query;

public class Range
{
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects)
    {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() { return startIndex; }
    public int getNumberOfObjects() { return numOfObjects; }
}
