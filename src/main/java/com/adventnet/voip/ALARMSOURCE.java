/*
 * Names the AlarmSource table and its two columns, ALARMID at index 1 and SOURCE at 2.
 */
package com.adventnet.voip;

public final class ALARMSOURCE
{
	private ALARMSOURCE() {}
	public static final String TABLE = "AlarmSource";
	public static final String ALARMID = "ALARMID";
	public static final int ALARMID_IDX = 1;
	public static final String SOURCE = "SOURCE";
	public static final int SOURCE_IDX = 2;
}
