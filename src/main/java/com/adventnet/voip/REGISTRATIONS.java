/*
 * Constants for the nine-column "Registrations" table, giving each column name with its position
 * counting from 1 in declaration order.
 */
package com.adventnet.voip;

public final class REGISTRATIONS
{
    private REGISTRATIONS() {}
    
    public static final String TABLE = "Registrations";
    public static final String REGISTRATIONID = "REGISTRATIONID";
    public static final int REGISTRATIONID_IDX = 1;
    public static final String REGIDENTIFIER = "REGIDENTIFIER";
    public static final int REGIDENTIFIER_IDX = 2;
    /**
     * Columns 3 and 4 share their names with the first column of Registrar and the first column of
     * RegisteredIPPhones.
     */
    public static final String REGISTRARID = "REGISTRARID";
    public static final int REGISTRARID_IDX = 3;
    public static final String REGPHONEID = "REGPHONEID";
    public static final int REGPHONEID_IDX = 4;
    public static final String FROMURL = "FROMURL";
    public static final int FROMURL_IDX = 5;
    public static final String REGTIME = "REGTIME";
    public static final int REGTIME_IDX = 6;
    public static final String EXPIRES = "EXPIRES";
    public static final int EXPIRES_IDX = 7;
    public static final String STATUS = "STATUS";
    public static final int STATUS_IDX = 8;
    /**
     * PROTOCOLINDEX closes the table at position 9; it has the same name as ProtocolMap's first
     * column and ProtocolCode's fifth column.
     */
    public static final String PROTOCOLINDEX = "PROTOCOLINDEX";
    public static final int PROTOCOLINDEX_IDX = 9;
}
