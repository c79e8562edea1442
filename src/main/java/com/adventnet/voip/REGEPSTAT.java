/*
 * Holds the "RegEPStat" table name and its eight column names, each next to a position constant
 * counting from 1. The string value of every column constant equals the constant's own identifier.
 */
package com.adventnet.voip;

public final class REGEPSTAT
{
    private REGEPSTAT() {}
    
    public static final String TABLE = "RegEPStat";
    public static final String URL = "URL";
    public static final int URL_IDX = 1;
    /**
     * Positions 2 to 6 hold the five count columns, with the same names in the same order as
     * positions 2 to 6 of RegistrationStatDaySummary.
     */
    public static final String REGISTERINGCOUNT = "REGISTERINGCOUNT";
    public static final int REGISTERINGCOUNT_IDX = 2;
    public static final String SUCCESSREGCOUNT = "SUCCESSREGCOUNT";
    public static final int SUCCESSREGCOUNT_IDX = 3;
    public static final String FAILEDREGCOUNT = "FAILEDREGCOUNT";
    public static final int FAILEDREGCOUNT_IDX = 4;
    public static final String UNREGISTERINGCOUNT = "UNREGISTERINGCOUNT";
    public static final int UNREGISTERINGCOUNT_IDX = 5;
    public static final String UNREGCOUNT = "UNREGCOUNT";
    public static final int UNREGCOUNT_IDX = 6;
    public static final String LASTREGTIME = "LASTREGTIME";
    public static final int LASTREGTIME_IDX = 7;
    public static final String CURRENTREGSTAT = "CURRENTREGSTAT";
    public static final int CURRENTREGSTAT_IDX = 8;
}
