/*
 * Names the CallState table and three columns: CALLID at 1, sharing its name with the CallDetails
 * column, ISPENDINGREQUEST at 2 and LASTSIGNALINGTIME at 3.
 */
package com.adventnet.voip;

public final class CALLSTATE
{
	private CALLSTATE() {}
	public static final String TABLE = "CallState";
	public static final String CALLID = "CALLID";
	public static final int CALLID_IDX = 1;
	public static final String ISPENDINGREQUEST = "ISPENDINGREQUEST";
	public static final int ISPENDINGREQUEST_IDX = 2;
	public static final String LASTSIGNALINGTIME = "LASTSIGNALINGTIME";
	public static final int LASTSIGNALINGTIME_IDX = 3;
}
