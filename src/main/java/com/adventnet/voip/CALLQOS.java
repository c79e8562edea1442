/*
 * Lists the CallQoS table name and ten column names with consecutive 1-based indexes, from QOSID
 * at 1 to MOS at 10.
 */
package com.adventnet.voip;

public final class CALLQOS
{
	private CALLQOS() {}
	public static final String TABLE = "CallQoS";
	public static final String QOSID = "QOSID";
	public static final int QOSID_IDX = 1;
	public static final String CALLID = "CALLID";
	public static final int CALLID_IDX = 2;
	public static final String SENDERID = "SENDERID";
	public static final int SENDERID_IDX = 3;
	public static final String RECEIVERID = "RECEIVERID";
	public static final int RECEIVERID_IDX = 4;
	/**
	 * After the four id columns at 1 to 4 and STATISTICSTIME at 5, the five metric columns run 6
	 * to 10 in the same order as CallPartSummary's metric columns, which sit at 4 to 8 there.
	 */
	public static final String STATISTICSTIME = "STATISTICSTIME";
	public static final int STATISTICSTIME_IDX = 5;
	public static final String FRACTIONLOSS = "FRACTIONLOSS";
	public static final int FRACTIONLOSS_IDX = 6;
	public static final String JITTER = "JITTER";
	public static final int JITTER_IDX = 7;
	public static final String DELAY = "DELAY";
	public static final int DELAY_IDX = 8;
	public static final String RFACTOR = "RFACTOR";
	public static final int RFACTOR_IDX = 9;
	public static final String MOS = "MOS";
	public static final int MOS_IDX = 10;
}
