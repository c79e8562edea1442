/*
 * Describes the CallDetails table: its name plus eight column names, each paired with a
 * consecutive 1-based position from CALLID at 1 to PROTOCOLINDEX at 8.
 */
package com.adventnet.voip;

public final class CALLDETAILS
{
	private CALLDETAILS() {}
	public static final String TABLE = "CallDetails";
	public static final String CALLID = "CALLID";
	public static final int CALLID_IDX = 1;
	public static final String CALLIDENTIFIER = "CALLIDENTIFIER";
	public static final int CALLIDENTIFIER_IDX = 2;
	/**
	 * The four time columns occupy indexes 3 through 6 in the order init, start, end, ringing, so
	 * CALLRINGINGTIME comes after CALLENDTIME by position.
	 */
	public static final String CALLINITTIME = "CALLINITTIME";
	public static final int CALLINITTIME_IDX = 3;
	public static final String CALLSTARTTIME = "CALLSTARTTIME";
	public static final int CALLSTARTTIME_IDX = 4;
	public static final String CALLENDTIME = "CALLENDTIME";
	public static final int CALLENDTIME_IDX = 5;
	public static final String CALLRINGINGTIME = "CALLRINGINGTIME";
	public static final int CALLRINGINGTIME_IDX = 6;
	public static final String CALLSTATUS = "CALLSTATUS";
	public static final int CALLSTATUS_IDX = 7;
	public static final String PROTOCOLINDEX = "PROTOCOLINDEX";
	public static final int PROTOCOLINDEX_IDX = 8;
}
