/*
 * Gives the CallStat table name and ten column names with 1-based indexes: CALLSTATTIME at 1,
 * eight call count columns at 2 to 9, and TOTALDURATION at 10.
 */
package com.adventnet.voip;

public final class CALLSTAT
{
	private CALLSTAT() {}
	public static final String TABLE = "CallStat";
	public static final String CALLSTATTIME = "CALLSTATTIME";
	public static final int CALLSTATTIME_IDX = 1;
	public static final String INITCALLS = "INITCALLS";
	public static final int INITCALLS_IDX = 2;
	public static final String SUCCESSFULLCALLS = "SUCCESSFULLCALLS";
	public static final int SUCCESSFULLCALLS_IDX = 3;
	public static final String UNANSWEREDCALLS = "UNANSWEREDCALLS";
	public static final int UNANSWEREDCALLS_IDX = 4;
	public static final String ERRORCALLS = "ERRORCALLS";
	public static final int ERRORCALLS_IDX = 5;
	public static final String UNMONITOREDCALLS = "UNMONITOREDCALLS";
	public static final int UNMONITOREDCALLS_IDX = 6;
	/**
	 * The count columns fall into two runs by declaration, INITCALLS through UNMONITOREDCALLS at 2
	 * to 6, then GOODCALLS, TOLERABLECALLS and POORCALLS at 7 to 9.
	 */
	public static final String GOODCALLS = "GOODCALLS";
	public static final int GOODCALLS_IDX = 7;
	public static final String TOLERABLECALLS = "TOLERABLECALLS";
	public static final int TOLERABLECALLS_IDX = 8;
	public static final String POORCALLS = "POORCALLS";
	public static final int POORCALLS_IDX = 9;
	public static final String TOTALDURATION = "TOTALDURATION";
	public static final int TOTALDURATION_IDX = 10;
}
