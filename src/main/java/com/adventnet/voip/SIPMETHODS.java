/*
 * Constants for the "SIPMethods" table: SIPMETHODID, SIPMETHOD and BITMASK at positions 1 to 3,
 * the same layout as SIPEvents.
 */
package com.adventnet.voip;

public final class SIPMETHODS
{
    private SIPMETHODS() {}
    
    public static final String TABLE = "SIPMethods";
    public static final String SIPMETHODID = "SIPMETHODID";
    public static final int SIPMETHODID_IDX = 1;
    public static final String SIPMETHOD = "SIPMETHOD";
    public static final int SIPMETHOD_IDX = 2;
    public static final String BITMASK = "BITMASK";
    public static final int BITMASK_IDX = 3;
}
