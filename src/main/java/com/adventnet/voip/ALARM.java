/*
 * Holds the Alarm table name and five column names, each paired with a consecutive 1-based index
 * from ALARMID at 1 to PROFILEID at 5, in declaration order.
 */
package com.adventnet.voip;

public final class ALARM
{
	private ALARM() {}
	public static final String TABLE = "Alarm";
	public static final String ALARMID = "ALARMID";
	public static final int ALARMID_IDX = 1;
	public static final String SEVERITY = "SEVERITY";
	public static final int SEVERITY_IDX = 2;
	public static final String MESSAGE = "MESSAGE";
	public static final int MESSAGE_IDX = 3;
	public static final String CREATEDTIME = "CREATEDTIME";
	public static final int CREATEDTIME_IDX = 4;
	public static final String PROFILEID = "PROFILEID";
	public static final int PROFILEID_IDX = 5;
}
