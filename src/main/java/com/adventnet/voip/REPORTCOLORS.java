/*
 * Constants naming the "ReportColors" table and its five columns, each paired with its position
 * counting from 1.
 */
package com.adventnet.voip;

public final class REPORTCOLORS
{
    private REPORTCOLORS() {}
    
    public static final String TABLE = "ReportColors";
    public static final String COLORID = "COLORID";
    public static final int COLORID_IDX = 1;
    public static final String REPORTNAME = "REPORTNAME";
    public static final int REPORTNAME_IDX = 2;
    /**
     * The red, green and blue values are three separate columns at positions 3, 4 and 5.
     */
    public static final String REDVALUE = "REDVALUE";
    public static final int REDVALUE_IDX = 3;
    public static final String GREENVALUE = "GREENVALUE";
    public static final int GREENVALUE_IDX = 4;
    public static final String BLUEVALUE = "BLUEVALUE";
    public static final int BLUEVALUE_IDX = 5;
}
