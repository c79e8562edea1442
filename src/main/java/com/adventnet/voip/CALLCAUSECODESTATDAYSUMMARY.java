/*
 * Carries the same three column names and indexes as the CallCausecodeStat holder; only the TABLE
 * string, CallCausecodeStatDaySummary, differs between the two.
 */
package com.adventnet.voip;

public final class CALLCAUSECODESTATDAYSUMMARY
{
	private CALLCAUSECODESTATDAYSUMMARY() {}
	public static final String TABLE = "CallCausecodeStatDaySummary";
	public static final String STATISTICSTIME = "STATISTICSTIME";
	public static final int STATISTICSTIME_IDX = 1;
	public static final String PROTOCOLCODEINDEX = "PROTOCOLCODEINDEX";
	public static final int PROTOCOLCODEINDEX_IDX = 2;
	public static final String CALLCOUNT = "CALLCOUNT";
	public static final int CALLCOUNT_IDX = 3;
}
