/*
 * Names the table "PartBWInfo" and its five columns, with positions 1 to 5 in declaration order.
 */
package com.adventnet.voip;

public final  class  PARTBWINFO  {
	public static final String TABLE = "PartBWInfo";
	public static final String CALLPARTID = "CALLPARTID";
	public static final int CALLPARTID_IDX = 1;
	public static final String CALLINITTIME = "CALLINITTIME";
	public static final int CALLINITTIME_IDX = 2;
	/**
	 * PCOUNT and OCOUNT are 3 and 4 here, but 6 and 8 in PARTRTCPINFO.
	 */
	public static final String PCOUNT = "PCOUNT";
	public static final int PCOUNT_IDX = 3;
	public static final String OCOUNT = "OCOUNT";
	public static final int OCOUNT_IDX = 4;
	public static final String BWCOUNT = "BWCOUNT";
	public static final int BWCOUNT_IDX = 5;
	
	private PARTBWINFO () {};
}
