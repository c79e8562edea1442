/*
 * Holds the table name "PartState" and its eight column names as string constants. Each name is
 * paired with an int giving that column's position, counting from 1 in declaration order, so
 * callers can refer to a column by name or by number.
 */
package com.adventnet.voip;

public final class PARTSTATE
{
    /**
     * The constructor is private so the class cannot be instantiated; it only carries constants.
     */
    private PARTSTATE() {}
    
    public static final String TABLE = "PartState";
    public static final String CALLPARTID = "CALLPARTID";
    public static final int CALLPARTID_IDX = 1;
    public static final String ISINITIATOR = "ISINITIATOR";
    public static final int ISINITIATOR_IDX = 2;
    public static final String QOSIDENTIFIER = "QOSIDENTIFIER";
    public static final int QOSIDENTIFIER_IDX = 3;
    public static final String URL = "URL";
    public static final int URL_IDX = 4;
    public static final String NAME = "NAME";
    public static final int NAME_IDX = 5;
    public static final String IPADDRESS = "IPADDRESS";
    public static final int IPADDRESS_IDX = 6;
    public static final String MEDIASTATUS = "MEDIASTATUS";
    public static final int MEDIASTATUS_IDX = 7;
    public static final String PHONEID = "PHONEID";
    public static final int PHONEID_IDX = 8;
}
