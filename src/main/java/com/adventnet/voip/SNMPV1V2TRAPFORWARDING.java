/*
 * Constants naming the "SNMPV1V2TrapForwarding" table and its eight columns, each paired with its
 * position counting from 1 in declaration order.
 */
package com.adventnet.voip;

public final class SNMPV1V2TRAPFORWARDING
{
    private SNMPV1V2TRAPFORWARDING() {}
    
    public static final String TABLE = "SNMPV1V2TrapForwarding";
    public static final String TRAPFORWARDID = "TRAPFORWARDID";
    public static final int TRAPFORWARDID_IDX = 1;
    /**
     * HOSTTYPE and HOSTNAME occupy positions 2 and 3, ahead of the port column at position 4.
     */
    public static final String HOSTTYPE = "HOSTTYPE";
    public static final int HOSTTYPE_IDX = 2;
    public static final String HOSTNAME = "HOSTNAME";
    public static final int HOSTNAME_IDX = 3;
    public static final String TRAPPORT = "TRAPPORT";
    public static final int TRAPPORT_IDX = 4;
    public static final String VERSION = "VERSION";
    public static final int VERSION_IDX = 5;
    public static final String COMMUNITY = "COMMUNITY";
    public static final int COMMUNITY_IDX = 6;
    /**
     * TIMEOUT and RETRIES close the table at positions 7 and 8.
     */
    public static final String TIMEOUT = "TIMEOUT";
    public static final int TIMEOUT_IDX = 7;
    public static final String RETRIES = "RETRIES";
    public static final int RETRIES_IDX = 8;
}
