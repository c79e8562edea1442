/*
 * Defines the AlarmInfo table name and its five column names with 1-based positions; ALARMID
 * reuses the name string declared in the Alarm holder, and CALLCOUNT the one in CallCausecodeStat.
 */
package com.adventnet.voip;

public final class ALARMINFO
{
	private ALARMINFO() {}
	public static final String TABLE = "AlarmInfo";
	public static final String ALARMID = "ALARMID";
	public static final int ALARMID_IDX = 1;
	public static final String PARAMVAL = "PARAMVAL";
	public static final int PARAMVAL_IDX = 2;
	public static final String STARTTIME = "STARTTIME";
	public static final int STARTTIME_IDX = 3;
	public static final String ENDTIME = "ENDTIME";
	public static final int ENDTIME_IDX = 4;
	public static final String CALLCOUNT = "CALLCOUNT";
	public static final int CALLCOUNT_IDX = 5;
}
