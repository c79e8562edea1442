/*
 * Names the AddnCallPartDetails table and its three columns, pairing each column name string with
 * its 1-based position, from CALLPARTID at 1 to PARTVALUE at 3.
 */
package com.adventnet.voip;

public final class ADDNCALLPARTDETAILS
{
	private ADDNCALLPARTDETAILS() {}
	public static final String TABLE = "AddnCallPartDetails";
	public static final String CALLPARTID = "CALLPARTID";
	public static final int CALLPARTID_IDX = 1;
	public static final String PARTKEY = "PARTKEY";
	public static final int PARTKEY_IDX = 2;
	public static final String PARTVALUE = "PARTVALUE";
	public static final int PARTVALUE_IDX = 3;
}
