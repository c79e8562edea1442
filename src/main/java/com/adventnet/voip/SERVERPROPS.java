/*
 * Constants for the "ServerProps" table: SERVERPROPSID at position 1, followed by the
 * SERVERPROPKEY and SERVERPROPVALUE columns at positions 2 and 3.
 */
package com.adventnet.voip;

public final class SERVERPROPS
{
    private SERVERPROPS() {}
    
    public static final String TABLE = "ServerProps";
    public static final String SERVERPROPSID = "SERVERPROPSID";
    public static final int SERVERPROPSID_IDX = 1;
    public static final String SERVERPROPKEY = "SERVERPROPKEY";
    public static final int SERVERPROPKEY_IDX = 2;
    public static final String SERVERPROPVALUE = "SERVERPROPVALUE";
    public static final int SERVERPROPVALUE_IDX = 3;
}
