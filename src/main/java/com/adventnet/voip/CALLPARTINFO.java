/*
 * Defines the CallPartInfo table name and nine column names, each matched to a consecutive 1-based
 * index from CALLPARTID at 1 to CODECID at 9.
 */
package com.adventnet.voip;

public final class CALLPARTINFO
{
	private CALLPARTINFO() {}
	public static final String TABLE = "CallPartInfo";
	public static final String CALLPARTID = "CALLPARTID";
	public static final int CALLPARTID_IDX = 1;
	/**
	 * CALLID at index 2 and CODECID at 9 reuse the column name strings of CallDetails and Codec,
	 * and CALLPARTID matches the first column of AddnCallPartDetails.
	 */
	public static final String CALLID = "CALLID";
	public static final int CALLID_IDX = 2;
	public static final String PARTICIPANTID = "PARTICIPANTID";
	public static final int PARTICIPANTID_IDX = 3;
	public static final String ISINITIATOR = "ISINITIATOR";
	public static final int ISINITIATOR_IDX = 4;
	public static final String CALLPARTIDENTIFIER = "CALLPARTIDENTIFIER";
	public static final int CALLPARTIDENTIFIER_IDX = 5;
	public static final String RTCPPORT = "RTCPPORT";
	public static final int RTCPPORT_IDX = 6;
	public static final String CNAME = "CNAME";
	public static final int CNAME_IDX = 7;
	public static final String PHONEID = "PHONEID";
	public static final int PHONEID_IDX = 8;
	public static final String CODECID = "CODECID";
	public static final int CODECID_IDX = 9;
}
