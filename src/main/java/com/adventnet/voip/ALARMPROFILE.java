/*
 * Gives the AlarmProfile table name and three column names, each with a 1-based index in
 * declaration order, ALARMPROFILEID at 1 through PROFILEBASEDON at 3.
 */
package com.adventnet.voip;

public final class ALARMPROFILE
{
	private ALARMPROFILE() {}
	public static final String TABLE = "AlarmProfile";
	public static final String ALARMPROFILEID = "ALARMPROFILEID";
	public static final int ALARMPROFILEID_IDX = 1;
	public static final String PROFILENAME = "PROFILENAME";
	public static final int PROFILENAME_IDX = 2;
	public static final String PROFILEBASEDON = "PROFILEBASEDON";
	public static final int PROFILEBASEDON_IDX = 3;
}
