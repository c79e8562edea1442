/*
 * Names the ConcurrentCalls table and five columns with 1-based indexes: STATISTICSTIME at 1,
 * MINCALLS 2, MAXCALLS 3, TOTALCALLS 4 and NUMBEROFUPDATES 5.
 */
package com.adventnet.voip;

public final class CONCURRENTCALLS
{
	private CONCURRENTCALLS() {}
	public static final String TABLE = "ConcurrentCalls";
	public static final String STATISTICSTIME = "STATISTICSTIME";
	public static final int STATISTICSTIME_IDX = 1;
	/**
	 * Here the minimum precedes the maximum, unlike the R-factor and MOS pairs in CallPartSummary.
	 */
	public static final String MINCALLS = "MINCALLS";
	public static final int MINCALLS_IDX = 2;
	public static final String MAXCALLS = "MAXCALLS";
	public static final int MAXCALLS_IDX = 3;
	public static final String TOTALCALLS = "TOTALCALLS";
	public static final int TOTALCALLS_IDX = 4;
	public static final String NUMBEROFUPDATES = "NUMBEROFUPDATES";
	public static final int NUMBEROFUPDATES_IDX = 5;
}
