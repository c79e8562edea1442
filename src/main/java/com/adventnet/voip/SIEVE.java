/*
 * Constants naming the "Sieve" table and its four columns, each paired with its position counting
 * from 1.
 */
package com.adventnet.voip;

public final class SIEVE
{
    private SIEVE() {}
    
    public static final String TABLE = "Sieve";
    public static final String SIEVEID = "SIEVEID";
    public static final int SIEVEID_IDX = 1;
    public static final String URL = "URL";
    public static final int URL_IDX = 2;
    /**
     * The two discovery columns, time and mode, follow URL at positions 3 and 4.
     */
    public static final String DISCOVERYTIME = "DISCOVERYTIME";
    public static final int DISCOVERYTIME_IDX = 3;
    public static final String DISCOVERYMODE = "DISCOVERYMODE";
    public static final int DISCOVERYMODE_IDX = 4;
}
