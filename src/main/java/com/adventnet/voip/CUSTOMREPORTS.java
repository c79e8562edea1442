/*
 * Lists the CustomReports table name and seven column names with 1-based indexes, REPORTID at 1
 * through REPORTBASEDON at 7.
 */
package com.adventnet.voip;

public final class CUSTOMREPORTS
{
	private CUSTOMREPORTS() {}
	public static final String TABLE = "CustomReports";
	public static final String REPORTID = "REPORTID";
	public static final int REPORTID_IDX = 1;
	public static final String REPORTNAME = "REPORTNAME";
	public static final int REPORTNAME_IDX = 2;
	public static final String CREATEDTIME = "CREATEDTIME";
	public static final int CREATEDTIME_IDX = 3;
	/**
	 * REPORTSTARTTIME and REPORTENDTIME sit at 4 and 5 between CREATEDTIME at 3 and ISANDCONDITION
	 * at 6; REPORTID shares its name string with the schedule status and call count holders.
	 */
	public static final String REPORTSTARTTIME = "REPORTSTARTTIME";
	public static final int REPORTSTARTTIME_IDX = 4;
	public static final String REPORTENDTIME = "REPORTENDTIME";
	public static final int REPORTENDTIME_IDX = 5;
	public static final String ISANDCONDITION = "ISANDCONDITION";
	public static final int ISANDCONDITION_IDX = 6;
	public static final String REPORTBASEDON = "REPORTBASEDON";
	public static final int REPORTBASEDON_IDX = 7;
}
