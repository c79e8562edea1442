/*
 * Constants naming the "RegisteredIPPhones" table and its six columns, each paired with its
 * position counting from 1.
 */
package com.adventnet.voip;

public final class REGISTEREDIPPHONES
{
    private REGISTEREDIPPHONES() {}
    
    public static final String TABLE = "RegisteredIPPhones";
    public static final String REGPHONEID = "REGPHONEID";
    public static final int REGPHONEID_IDX = 1;
    public static final String URL = "URL";
    public static final int URL_IDX = 2;
    public static final String NAME = "NAME";
    public static final int NAME_IDX = 3;
    public static final String IPADDRESS = "IPADDRESS";
    public static final int IPADDRESS_IDX = 4;
    public static final String PORT = "PORT";
    public static final int PORT_IDX = 5;
    /**
     * PHONEID, last at position 6, shares its name with column 8 of PartState.
     */
    public static final String PHONEID = "PHONEID";
    public static final int PHONEID_IDX = 6;
}
