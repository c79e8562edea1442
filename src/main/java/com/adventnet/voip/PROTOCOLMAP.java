/*
 * Constants for the two-column "ProtocolMap" table, giving each column name with its position
 * counting from 1.
 */
package com.adventnet.voip;

public final class PROTOCOLMAP
{
    private PROTOCOLMAP() {}
    
    public static final String TABLE = "ProtocolMap";
    public static final String PROTOCOLINDEX = "PROTOCOLINDEX";
    public static final int PROTOCOLINDEX_IDX = 1;
    public static final String PROTOCOLNAME = "PROTOCOLNAME";
    public static final int PROTOCOLNAME_IDX = 2;
}
