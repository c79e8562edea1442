/*
 * Constants for the "RegistrationStatDaySummary" table and its six columns, each paired with its
 * position counting from 1.
 */
package com.adventnet.voip;

public final class REGISTRATIONSTATDAYSUMMARY
{
    private REGISTRATIONSTATDAYSUMMARY() {}
    
    public static final String TABLE = "RegistrationStatDaySummary";
    /**
     * REGSTATTIME at position 1 is followed by five count columns that match positions 2 to 6 of
     * RegEPStat by name and order.
     */
    public static final String REGSTATTIME = "REGSTATTIME";
    public static final int REGSTATTIME_IDX = 1;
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
}
