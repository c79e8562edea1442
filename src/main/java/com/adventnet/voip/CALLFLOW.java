/*
 * Lists the CallFlow table name and nine column names with consecutive 1-based indexes; CALLID and
 * PROTOCOLCODEINDEX reuse column name strings that also appear in other holders of this package.
 */
package com.adventnet.voip;

public final class CALLFLOW
{
	private CALLFLOW() {}
	public static final String TABLE = "CallFlow";
	public static final String CALLFLOWINDEX = "CALLFLOWINDEX";
	public static final int CALLFLOWINDEX_IDX = 1;
	public static final String CALLID = "CALLID";
	public static final int CALLID_IDX = 2;
	public static final String PROTOCOLCODEINDEX = "PROTOCOLCODEINDEX";
	public static final int PROTOCOLCODEINDEX_IDX = 3;
	/**
	 * Endpoint columns come as name and port pairs, source at 4 and 5 and destination at 6 and 7,
	 * leaving CAPTURETIME at 8 and OCOUNT last at 9.
	 */
	public static final String SOURCE = "SOURCE";
	public static final int SOURCE_IDX = 4;
	public static final String SOURCEPORT = "SOURCEPORT";
	public static final int SOURCEPORT_IDX = 5;
	public static final String DESTINATION = "DESTINATION";
	public static final int DESTINATION_IDX = 6;
	public static final String DESTINATIONPORT = "DESTINATIONPORT";
	public static final int DESTINATIONPORT_IDX = 7;
	public static final String CAPTURETIME = "CAPTURETIME";
	public static final int CAPTURETIME_IDX = 8;
	public static final String OCOUNT = "OCOUNT";
	public static final int OCOUNT_IDX = 9;
}
