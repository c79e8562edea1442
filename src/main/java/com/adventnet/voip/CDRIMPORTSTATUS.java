/*
 * Holds the CDRImportStatus table name and four column names, CDRSTATID at 1, STATUS at 2,
 * STATUS_STR at 3 and DESCRIPTION at 4, each with its 1-based index.
 */
package com.adventnet.voip;

public final class CDRIMPORTSTATUS
{
	private CDRIMPORTSTATUS() {}
	public static final String TABLE = "CDRImportStatus";
	public static final String CDRSTATID = "CDRSTATID";
	public static final int CDRSTATID_IDX = 1;
	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 2;
	public static final String STATUS_STR = "STATUS_STR";
	public static final int STATUS_STR_IDX = 3;
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX = 4;
}
