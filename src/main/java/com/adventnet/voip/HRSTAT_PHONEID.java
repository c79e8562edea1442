/*
 * Names the table "HRSTAT_PHONEID" and its twenty columns, each with an int position from 1 to 20
 * in declaration order. It holds the same column names as DRSTAT_PHONEID plus STATTIME at position
 * 2, which pushes PHONEID to 3 and every IS-prefixed column one place later. For example,
 * ISTOTALOCTETS is 12 here but 11 in DRSTAT_PHONEID.
 */
package com.adventnet.voip;

public final  class  HRSTAT_PHONEID  {
	public static final String TABLE = "HRSTAT_PHONEID";
	public static final String STATID = "STATID";
	public static final int STATID_IDX = 1;
	/**
	 * STATTIME takes position 2, in the same spot as in HRSTAT_IP. The two classes therefore share
	 * indices for every column except the third, which is PHONEID here and IPADDRESS there.
	 */
	public static final String STATTIME = "STATTIME";
	public static final int STATTIME_IDX = 2;
	public static final String PHONEID = "PHONEID";
	public static final int PHONEID_IDX = 3;
	public static final String ISINCALLS = "ISINCALLS";
	public static final int ISINCALLS_IDX = 4;
	public static final String ISOUTCALLS = "ISOUTCALLS";
	public static final int ISOUTCALLS_IDX = 5;
	public static final String ISTOTALCALLS = "ISTOTALCALLS";
	public static final int ISTOTALCALLS_IDX = 6;
	public static final String ISINDURATION = "ISINDURATION";
	public static final int ISINDURATION_IDX = 7;
	public static final String ISOUTDURATION = "ISOUTDURATION";
	public static final int ISOUTDURATION_IDX = 8;
	public static final String ISTOTALDURATION = "ISTOTALDURATION";
	public static final int ISTOTALDURATION_IDX = 9;
	public static final String ISINOCTETS = "ISINOCTETS";
	public static final int ISINOCTETS_IDX = 10;
	public static final String ISOUTOCTETS = "ISOUTOCTETS";
	public static final int ISOUTOCTETS_IDX = 11;
	public static final String ISTOTALOCTETS = "ISTOTALOCTETS";
	public static final int ISTOTALOCTETS_IDX = 12;
	public static final String ISPOORMOS = "ISPOORMOS";
	public static final int ISPOORMOS_IDX = 13;
	public static final String ISPOORDELAY = "ISPOORDELAY";
	public static final int ISPOORDELAY_IDX = 14;
	public static final String ISPOORJITTER = "ISPOORJITTER";
	public static final int ISPOORJITTER_IDX = 15;
	public static final String ISPOORLOSS = "ISPOORLOSS";
	public static final int ISPOORLOSS_IDX = 16;
	public static final String ISGOODMOS = "ISGOODMOS";
	public static final int ISGOODMOS_IDX = 17;
	public static final String ISGOODDELAY = "ISGOODDELAY";
	public static final int ISGOODDELAY_IDX = 18;
	public static final String ISGOODJITTER = "ISGOODJITTER";
	public static final int ISGOODJITTER_IDX = 19;
	public static final String ISGOODLOSS = "ISGOODLOSS";
	/**
	 * ISGOODLOSS at 20 is the highest position. Appending a column means giving it 21 and leaving
	 * these values untouched.
	 */
	public static final int ISGOODLOSS_IDX = 20;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private HRSTAT_PHONEID () {};
}
