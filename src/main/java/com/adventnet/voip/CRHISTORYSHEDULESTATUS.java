/*
 * Holds the CRHistorySheduleStatus table name and three columns; a STATUS column at 2 sits between
 * REPORTID at 1 and LASTDATATIME, which is therefore 3 here rather than 2.
 */
package com.adventnet.voip;

public final class CRHISTORYSHEDULESTATUS
{
	private CRHISTORYSHEDULESTATUS() {}
	public static final String TABLE = "CRHistorySheduleStatus";
	public static final String REPORTID = "REPORTID";
	public static final int REPORTID_IDX = 1;
	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 2;
	public static final String LASTDATATIME = "LASTDATATIME";
	public static final int LASTDATATIME_IDX = 3;
}
