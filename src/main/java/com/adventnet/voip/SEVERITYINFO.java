/*
 * Constants for the "SeverityInfo" table: SEVERITYVALUE, MESSAGE and IMAGE at positions 1, 2 and
 * 3, counting from 1.
 */
package com.adventnet.voip;

public final class SEVERITYINFO
{
    private SEVERITYINFO() {}
    
    public static final String TABLE = "SeverityInfo";
    public static final String SEVERITYVALUE = "SEVERITYVALUE";
    public static final int SEVERITYVALUE_IDX = 1;
    public static final String MESSAGE = "MESSAGE";
    public static final int MESSAGE_IDX = 2;
    public static final String IMAGE = "IMAGE";
    public static final int IMAGE_IDX = 3;
}
