/*
 * Names the table "IPTrafficFlow" and its thirteen columns. STATISTICSTIME is at 1, followed by
 * six pairs of P and O counts for IP, SIP, RTP, RTCP, SKINNY and H323 at positions 2 through 13.
 */
package com.adventnet.voip;

public final  class  IPTRAFFICFLOW  {
	public static final String TABLE = "IPTrafficFlow";
	public static final String STATISTICSTIME = "STATISTICSTIME";
	public static final int STATISTICSTIME_IDX = 1;
	/**
	 * In each pair the PCOUNT column takes the even position and its OCOUNT column the next odd
	 * one; for example, SIPPCOUNT is 4 and SIPOCOUNT is 5. A new pair should keep that pattern.
	 */
	public static final String IPPCOUNT = "IPPCOUNT";
	public static final int IPPCOUNT_IDX = 2;
	public static final String IPOCOUNT = "IPOCOUNT";
	public static final int IPOCOUNT_IDX = 3;
	public static final String SIPPCOUNT = "SIPPCOUNT";
	public static final int SIPPCOUNT_IDX = 4;
	public static final String SIPOCOUNT = "SIPOCOUNT";
	public static final int SIPOCOUNT_IDX = 5;
	public static final String RTPPCOUNT = "RTPPCOUNT";
	public static final int RTPPCOUNT_IDX = 6;
	public static final String RTPOCOUNT = "RTPOCOUNT";
	public static final int RTPOCOUNT_IDX = 7;
	public static final String RTCPPCOUNT = "RTCPPCOUNT";
	public static final int RTCPPCOUNT_IDX = 8;
	public static final String RTCPOCOUNT = "RTCPOCOUNT";
	public static final int RTCPOCOUNT_IDX = 9;
	public static final String SKINNYPCOUNT = "SKINNYPCOUNT";
	public static final int SKINNYPCOUNT_IDX = 10;
	public static final String SKINNYOCOUNT = "SKINNYOCOUNT";
	public static final int SKINNYOCOUNT_IDX = 11;
	public static final String H323PCOUNT = "H323PCOUNT";
	public static final int H323PCOUNT_IDX = 12;
	public static final String H323OCOUNT = "H323OCOUNT";
	public static final int H323OCOUNT_IDX = 13;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private IPTRAFFICFLOW () {};
}
