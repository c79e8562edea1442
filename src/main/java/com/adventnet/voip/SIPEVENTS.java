/*
 * Constants for the "SIPEvents" table: SIPEVENTID, SIPEVENT and BITMASK at positions 1 to 3.
 * SIPMethods also has a BITMASK column at position 3.
 */
package com.adventnet.voip;

public final class SIPEVENTS
{
    private SIPEVENTS() {}
    
    public static final String TABLE = "SIPEvents";
    public static final String SIPEVENTID = "SIPEVENTID";
    public static final int SIPEVENTID_IDX = 1;
    public static final String SIPEVENT = "SIPEVENT";
    public static final int SIPEVENT_IDX = 2;
    public static final String BITMASK = "BITMASK";
    public static final int BITMASK_IDX = 3;
}
