/*
 * Names the CRCurrentScheduleStatus table and two columns, REPORTID at 1 and LASTDATATIME at 2,
 * both name strings shared with the history schedule holder.
 */
package com.adventnet.voip;

public final class CRCURRENTSCHEDULESTATUS
{
	private CRCURRENTSCHEDULESTATUS() {}
	public static final String TABLE = "CRCurrentScheduleStatus";
	public static final String REPORTID = "REPORTID";
	public static final int REPORTID_IDX = 1;
	public static final String LASTDATATIME = "LASTDATATIME";
	public static final int LASTDATATIME_IDX = 2;
}
