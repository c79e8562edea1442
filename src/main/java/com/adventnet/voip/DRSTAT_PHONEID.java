/*
 * Names the table "DRSTAT_PHONEID" and its nineteen columns, each with an int position from 1 to
 * 19 in declaration order. The layout matches DRSTAT_IP column for column, except that PHONEID
 * takes position 2 where that class has IPADDRESS, so the seventeen IS-prefixed columns keep the
 * same indices in both.
 */
package com.adventnet.voip;

public final  class  DRSTAT_PHONEID  {
	public static final String TABLE = "DRSTAT_PHONEID";
	public static final String STATID = "STATID";
	public static final int STATID_IDX = 1;
	public static final String PHONEID = "PHONEID";
	/**
	 * PHONEID is at 2 here but at 3 in HRSTAT_PHONEID, 1 in ENDPOINTSLIST and 8 in PARTICIPANT.
	 * Always take the index constant from the class that matches the table being read.
	 */
	public static final int PHONEID_IDX = 2;
	public static final String ISINCALLS = "ISINCALLS";
	public static final int ISINCALLS_IDX = 3;
	public static final String ISOUTCALLS = "ISOUTCALLS";
	public static final int ISOUTCALLS_IDX = 4;
	public static final String ISTOTALCALLS = "ISTOTALCALLS";
	public static final int ISTOTALCALLS_IDX = 5;
	public static final String ISINDURATION = "ISINDURATION";
	public static final int ISINDURATION_IDX = 6;
	public static final String ISOUTDURATION = "ISOUTDURATION";
	public static final int ISOUTDURATION_IDX = 7;
	public static final String ISTOTALDURATION = "ISTOTALDURATION";
	public static final int ISTOTALDURATION_IDX = 8;
	public static final String ISINOCTETS = "ISINOCTETS";
	public static final int ISINOCTETS_IDX = 9;
	public static final String ISOUTOCTETS = "ISOUTOCTETS";
	public static final int ISOUTOCTETS_IDX = 10;
	public static final String ISTOTALOCTETS = "ISTOTALOCTETS";
	public static final int ISTOTALOCTETS_IDX = 11;
	public static final String ISPOORMOS = "ISPOORMOS";
	public static final int ISPOORMOS_IDX = 12;
	public static final String ISPOORDELAY = "ISPOORDELAY";
	public static final int ISPOORDELAY_IDX = 13;
	public static final String ISPOORJITTER = "ISPOORJITTER";
	public static final int ISPOORJITTER_IDX = 14;
	public static final String ISPOORLOSS = "ISPOORLOSS";
	public static final int ISPOORLOSS_IDX = 15;
	public static final String ISGOODMOS = "ISGOODMOS";
	public static final int ISGOODMOS_IDX = 16;
	public static final String ISGOODDELAY = "ISGOODDELAY";
	public static final int ISGOODDELAY_IDX = 17;
	public static final String ISGOODJITTER = "ISGOODJITTER";
	public static final int ISGOODJITTER_IDX = 18;
	public static final String ISGOODLOSS = "ISGOODLOSS";
	/**
	 * ISGOODLOSS at 19 is the last position, so a column appended after it would take 20.
	 */
	public static final int ISGOODLOSS_IDX = 19;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private DRSTAT_PHONEID () {};
}
