/*
 * Names the CallFlowInfo table and its two columns, CALLFLOWINDEX at 1, which shares its name
 * string with a CallFlow column, and ADDITIONALINFO at 2.
 */
package com.adventnet.voip;

public final class CALLFLOWINFO
{
	private CALLFLOWINFO() {}
	public static final String TABLE = "CallFlowInfo";
	public static final String CALLFLOWINDEX = "CALLFLOWINDEX";
	public static final int CALLFLOWINDEX_IDX = 1;
	public static final String ADDITIONALINFO = "ADDITIONALINFO";
	public static final int ADDITIONALINFO_IDX = 2;
}
