/*
 * Names the CallQoSStat table and seventeen columns: CALLQOSSTATTIME at 1, then a min, max and
 * total column for each of delay, jitter, loss, R-factor and MOS, and QOSCOUNT last at 17.
 */
package com.adventnet.voip;

public final class CALLQOSSTAT
{
	private CALLQOSSTAT() {}
	public static final String TABLE = "CallQoSStat";
	public static final String CALLQOSSTATTIME = "CALLQOSSTATTIME";
	public static final int CALLQOSSTATTIME_IDX = 1;
	/**
	 * Each metric takes a block of three, so metric k counted from zero has min at 2+3k, max at
	 * 3+3k and total at 4+3k; loss is k=2, giving 8, 9 and 10.
	 */
	public static final String MIN_DELAY = "MIN_DELAY";
	public static final int MIN_DELAY_IDX = 2;
	public static final String MAX_DELAY = "MAX_DELAY";
	public static final int MAX_DELAY_IDX = 3;
	public static final String TOTALDELAY = "TOTALDELAY";
	public static final int TOTALDELAY_IDX = 4;
	public static final String MIN_JITTER = "MIN_JITTER";
	public static final int MIN_JITTER_IDX = 5;
	public static final String MAX_JITTER = "MAX_JITTER";
	public static final int MAX_JITTER_IDX = 6;
	public static final String TOTALJITTER = "TOTALJITTER";
	public static final int TOTALJITTER_IDX = 7;
	public static final String MIN_LOSS = "MIN_LOSS";
	public static final int MIN_LOSS_IDX = 8;
	public static final String MAX_LOSS = "MAX_LOSS";
	public static final int MAX_LOSS_IDX = 9;
	public static final String TOTALLOSS = "TOTALLOSS";
	public static final int TOTALLOSS_IDX = 10;
	public static final String MIN_RFACTOR = "MIN_RFACTOR";
	public static final int MIN_RFACTOR_IDX = 11;
	public static final String MAX_RFACTOR = "MAX_RFACTOR";
	public static final int MAX_RFACTOR_IDX = 12;
	public static final String TOTALRFACTOR = "TOTALRFACTOR";
	public static final int TOTALRFACTOR_IDX = 13;
	public static final String MIN_MOS = "MIN_MOS";
	public static final int MIN_MOS_IDX = 14;
	public static final String MAX_MOS = "MAX_MOS";
	public static final int MAX_MOS_IDX = 15;
	public static final String TOTALMOS = "TOTALMOS";
	public static final int TOTALMOS_IDX = 16;
	/**
	 * QOSCOUNT follows the last block, MOS at k=4 ending at 4+12=16, so it lands at 17.
	 */
	public static final String QOSCOUNT = "QOSCOUNT";
	public static final int QOSCOUNT_IDX = 17;
}
