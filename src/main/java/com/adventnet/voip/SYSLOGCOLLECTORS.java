/*
 * Constants naming the "SyslogCollectors" table and its four columns, each paired with its
 * position counting from 1.
 */
package com.adventnet.voip;

public final class SYSLOGCOLLECTORS
{
    private SYSLOGCOLLECTORS() {}
    
    public static final String TABLE = "SyslogCollectors";
    /**
     * This is the only column name here that contains an underscore, so its index constant is
     * SYSLOG_ID_IDX.
     */
    public static final String SYSLOG_ID = "SYSLOG_ID";
    public static final int SYSLOG_ID_IDX = 1;
    public static final String PORT = "PORT";
    public static final int PORT_IDX = 2;
    public static final String NAME = "NAME";
    public static final int NAME_IDX = 3;
    public static final String STATUS = "STATUS";
    public static final int STATUS_IDX = 4;
}
