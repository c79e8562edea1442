/*
 * Holds the "SnifferConf" table name and its sixteen column names, each paired with an int
 * position counting from 1 in declaration order, so the highest index is 16. Related columns are
 * not grouped together, so a column's position has to be read from its own constant rather than
 * worked out from its neighbours.
 */
package com.adventnet.voip;

public final class SNIFFERCONF
{
    private SNIFFERCONF() {}
    
    public static final String TABLE = "SnifferConf";
    public static final String SNIFFERID = "SNIFFERID";
    public static final int SNIFFERID_IDX = 1;
    public static final String HOSTNAME = "HOSTNAME";
    public static final int HOSTNAME_IDX = 2;
    /**
     * The columns whose names begin with IS are at positions 3, 10, 11, 12 and 13.
     */
    public static final String ISPROMISCUOUS = "ISPROMISCUOUS";
    public static final int ISPROMISCUOUS_IDX = 3;
    public static final String RTPQOS = "RTPQOS";
    public static final int RTPQOS_IDX = 4;
    public static final String INTERFACE = "INTERFACE";
    public static final int INTERFACE_IDX = 5;
    /**
     * The three port columns are spread across the table: SIPPORT at 6, SKINNYPORT at 14 and
     * H225PORT at 16.
     */
    public static final String SIPPORT = "SIPPORT";
    public static final int SIPPORT_IDX = 6;
    public static final String FILTERSTRING = "FILTERSTRING";
    public static final int FILTERSTRING_IDX = 7;
    public static final String MAXCAPTURESIZE = "MAXCAPTURESIZE";
    public static final int MAXCAPTURESIZE_IDX = 8;
    public static final String LOGLEVEL = "LOGLEVEL";
    public static final int LOGLEVEL_IDX = 9;
    public static final String ISENABLED = "ISENABLED";
    public static final int ISENABLED_IDX = 10;
    public static final String ISNATUSED = "ISNATUSED";
    public static final int ISNATUSED_IDX = 11;
    public static final String ISREGPROCESSED = "ISREGPROCESSED";
    public static final int ISREGPROCESSED_IDX = 12;
    public static final String ISRAWPACKETPROCESSED = "ISRAWPACKETPROCESSED";
    public static final int ISRAWPACKETPROCESSED_IDX = 13;
    public static final String SKINNYPORT = "SKINNYPORT";
    public static final int SKINNYPORT_IDX = 14;
    /**
     * RTCPQOS sits at position 15, far from RTPQOS at position 4, because positions follow
     * declaration order rather than related names.
     */
    public static final String RTCPQOS = "RTCPQOS";
    public static final int RTCPQOS_IDX = 15;
    public static final String H225PORT = "H225PORT";
    public static final int H225PORT_IDX = 16;
}
