/*
 * Names the table "PartRTCPInfo" and its ten columns, each with an int position from 1 to 10 in
 * declaration order. CALLPARTID is first, matching its position in PARTBWINFO.
 */
package com.adventnet.voip;

public final  class  PARTRTCPINFO  {
	public static final String TABLE = "PartRTCPInfo";
	public static final String CALLPARTID = "CALLPARTID";
	public static final int CALLPARTID_IDX = 1;
	public static final String SSRC = "SSRC";
	public static final int SSRC_IDX = 2;
	public static final String LASTSRTIME = "LASTSRTIME";
	public static final int LASTSRTIME_IDX = 3;
	public static final String LASTSRNTPMIDTIME = "LASTSRNTPMIDTIME";
	public static final int LASTSRNTPMIDTIME_IDX = 4;
	/**
	 * Each LAST-prefixed column comes directly before its plain counterpart: LASTPCOUNT 5 before
	 * PCOUNT 6, and LASTOCOUNT 7 before OCOUNT 8.
	 */
	public static final String LASTPCOUNT = "LASTPCOUNT";
	public static final int LASTPCOUNT_IDX = 5;
	public static final String PCOUNT = "PCOUNT";
	public static final int PCOUNT_IDX = 6;
	public static final String LASTOCOUNT = "LASTOCOUNT";
	public static final int LASTOCOUNT_IDX = 7;
	public static final String OCOUNT = "OCOUNT";
	public static final int OCOUNT_IDX = 8;
	/**
	 * ISRTCPINFO and ISRTPINFO close the sequence at 9 and 10.
	 */
	public static final String ISRTCPINFO = "ISRTCPINFO";
	public static final int ISRTCPINFO_IDX = 9;
	public static final String ISRTPINFO = "ISRTPINFO";
	public static final int ISRTPINFO_IDX = 10;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private PARTRTCPINFO () {};
}
