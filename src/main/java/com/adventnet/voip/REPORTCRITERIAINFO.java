/*
 * Constants for the "ReportCriteriaInfo" table and its two columns, REPORTID at position 1 and
 * CVID at position 2.
 */
package com.adventnet.voip;

public final class REPORTCRITERIAINFO
{
    private REPORTCRITERIAINFO() {}
    
    public static final String TABLE = "ReportCriteriaInfo";
    public static final String REPORTID = "REPORTID";
    public static final int REPORTID_IDX = 1;
    public static final String CVID = "CVID";
    public static final int CVID_IDX = 2;
}
