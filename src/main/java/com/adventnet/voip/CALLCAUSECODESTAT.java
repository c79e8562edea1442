/*
 * Supplies the CallCausecodeStat table name and three column names with 1-based indexes:
 * STATISTICSTIME at 1, PROTOCOLCODEINDEX at 2 and CALLCOUNT at 3.
 */
package com.adventnet.voip;

public final class CALLCAUSECODESTAT
{
	private CALLCAUSECODESTAT() {}
	public static final String TABLE = "CallCausecodeStat";
	public static final String STATISTICSTIME = "STATISTICSTIME";
	public static final int STATISTICSTIME_IDX = 1;
	public static final String PROTOCOLCODEINDEX = "PROTOCOLCODEINDEX";
	public static final int PROTOCOLCODEINDEX_IDX = 2;
	public static final String CALLCOUNT = "CALLCOUNT";
	public static final int CALLCOUNT_IDX = 3;
}
