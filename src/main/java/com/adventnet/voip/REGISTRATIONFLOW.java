/*
 * Constants for the nine-column "RegistrationFlow" table, giving one name and one position,
 * counting from 1, per column in declaration order.
 */
package com.adventnet.voip;

public final class REGISTRATIONFLOW
{
    private REGISTRATIONFLOW() {}
    
    public static final String TABLE = "RegistrationFlow";
    public static final String REGFLOWINDEX = "REGFLOWINDEX";
    public static final int REGFLOWINDEX_IDX = 1;
    /**
     * Columns 2 and 3 reuse names found elsewhere: REGISTRATIONID is column 1 of Registrations and
     * PROTOCOLCODEINDEX is column 1 of ProtocolCode.
     */
    public static final String REGISTRATIONID = "REGISTRATIONID";
    public static final int REGISTRATIONID_IDX = 2;
    public static final String PROTOCOLCODEINDEX = "PROTOCOLCODEINDEX";
    public static final int PROTOCOLCODEINDEX_IDX = 3;
    public static final String SOURCE = "SOURCE";
    public static final int SOURCE_IDX = 4;
    /**
     * Source and destination each take an address column followed by a port column, at positions 4
     * and 5 and at positions 6 and 7.
     */
    public static final String SOURCEPORT = "SOURCEPORT";
    public static final int SOURCEPORT_IDX = 5;
    public static final String DESTINATION = "DESTINATION";
    public static final int DESTINATION_IDX = 6;
    public static final String DESTINATIONPORT = "DESTINATIONPORT";
    public static final int DESTINATIONPORT_IDX = 7;
    public static final String CAPTURETIME = "CAPTURETIME";
    public static final int CAPTURETIME_IDX = 8;
    public static final String OCOUNT = "OCOUNT";
    public static final int OCOUNT_IDX = 9;
}
