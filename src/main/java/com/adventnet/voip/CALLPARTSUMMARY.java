/*
 * Names the CallPartSummary table and nineteen columns with 1-based indexes: CALLPARTID, CALLID
 * and CALLINITTIME at 1 to 3, five metric columns at 4 to 8, QOSCOUNT at 9, then a min and max
 * bound for each metric at 10 to 19.
 */
package com.adventnet.voip;

public final class CALLPARTSUMMARY
{
	private CALLPARTSUMMARY() {}
	public static final String TABLE = "CallPartSummary";
	public static final String CALLPARTID = "CALLPARTID";
	public static final int CALLPARTID_IDX = 1;
	public static final String CALLID = "CALLID";
	public static final int CALLID_IDX = 2;
	public static final String CALLINITTIME = "CALLINITTIME";
	public static final int CALLINITTIME_IDX = 3;
	public static final String FRACTIONLOSS = "FRACTIONLOSS";
	public static final int FRACTIONLOSS_IDX = 4;
	public static final String JITTER = "JITTER";
	public static final int JITTER_IDX = 5;
	public static final String DELAY = "DELAY";
	public static final int DELAY_IDX = 6;
	public static final String RFACTOR = "RFACTOR";
	public static final int RFACTOR_IDX = 7;
	public static final String MOS = "MOS";
	public static final int MOS_IDX = 8;
	public static final String QOSCOUNT = "QOSCOUNT";
	public static final int QOSCOUNT_IDX = 9;
	/**
	 * The loss, jitter and delay pairs list the minimum first, so MIN_FRACTIONLOSS is 10 and
	 * MAX_FRACTIONLOSS 11, and the delay pair ends at 15.
	 */
	public static final String MIN_FRACTIONLOSS = "MIN_FRACTIONLOSS";
	public static final int MIN_FRACTIONLOSS_IDX = 10;
	public static final String MAX_FRACTIONLOSS = "MAX_FRACTIONLOSS";
	public static final int MAX_FRACTIONLOSS_IDX = 11;
	public static final String MIN_JITTER = "MIN_JITTER";
	public static final int MIN_JITTER_IDX = 12;
	public static final String MAX_JITTER = "MAX_JITTER";
	public static final int MAX_JITTER_IDX = 13;
	public static final String MIN_DELAY = "MIN_DELAY";
	public static final int MIN_DELAY_IDX = 14;
	public static final String MAX_DELAY = "MAX_DELAY";
	public static final int MAX_DELAY_IDX = 15;
	/**
	 * The R-factor and MOS pairs flip that order and put the maximum first, MAX_RFACTOR at 16 and
	 * MIN_RFACTOR at 17, MAX_MOS at 18 and MIN_MOS at 19, so positions here cannot be derived by
	 * assuming min precedes max.
	 */
	public static final String MAX_RFACTOR = "MAX_RFACTOR";
	public static final int MAX_RFACTOR_IDX = 16;
	public static final String MIN_RFACTOR = "MIN_RFACTOR";
	public static final int MIN_RFACTOR_IDX = 17;
	public static final String MAX_MOS = "MAX_MOS";
	public static final int MAX_MOS_IDX = 18;
	public static final String MIN_MOS = "MIN_MOS";
	public static final int MIN_MOS_IDX = 19;
}
