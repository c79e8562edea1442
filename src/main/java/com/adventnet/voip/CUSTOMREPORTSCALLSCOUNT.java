/*
 * Names the CustomReportsCallsCount table and three columns, REPORTID at 1, STATTIME at 2 and
 * CALLCOUNT at 3, the last sharing its name with the alarm and cause-code holders.
 */
package com.adventnet.voip;

public final class CUSTOMREPORTSCALLSCOUNT
{
	private CUSTOMREPORTSCALLSCOUNT() {}
	public static final String TABLE = "CustomReportsCallsCount";
	public static final String REPORTID = "REPORTID";
	public static final int REPORTID_IDX = 1;
	public static final String STATTIME = "STATTIME";
	public static final int STATTIME_IDX = 2;
	public static final String CALLCOUNT = "CALLCOUNT";
	public static final int CALLCOUNT_IDX = 3;
}
