/*
 * Names the "ProtocolCode" table and its five columns, pairing each column name with its position
 * counting from 1.
 */
package com.adventnet.voip;

public final class PROTOCOLCODE
{
    private PROTOCOLCODE() {}
    
    public static final String TABLE = "ProtocolCode";
    public static final String PROTOCOLCODEINDEX = "PROTOCOLCODEINDEX";
    public static final int PROTOCOLCODEINDEX_IDX = 1;
    public static final String CODE = "CODE";
    public static final int CODE_IDX = 2;
    public static final String STATUS = "STATUS";
    public static final int STATUS_IDX = 3;
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 4;
    /**
     * PROTOCOLINDEX is the last column here at position 5; the same name is the first column of
     * ProtocolMap.
     */
    public static final String PROTOCOLINDEX = "PROTOCOLINDEX";
    public static final int PROTOCOLINDEX_IDX = 5;
}
