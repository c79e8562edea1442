/*
 * Holds the VQMScheduledReports table name and seven column names with their 1-based positions 1
 * to 7, as static constants on a class that can't be instantiated.
 */
package com.adventnet.voip;

public final class VQMSCHEDULEDREPORTS
{
	private VQMSCHEDULEDREPORTS()
	{
	}

	/**
	 * The table value is mixed case while every column value is upper case, so the two kinds of
	 * string don't follow one case convention.
	 */
	public final static String TABLE="VQMScheduledReports";

	public final static String SCHEDULEID="SCHEDULEID";
	public final static int SCHEDULEID_IDX=1;

	public final static String SCHEDULERNAME="SCHEDULERNAME";
	public final static int SCHEDULERNAME_IDX=2;

	public final static String CREATEDTIME="CREATEDTIME";
	public final static int CREATEDTIME_IDX=3;

	public final static String SCHEDULESTARTTIME="SCHEDULESTARTTIME";
	public final static int SCHEDULESTARTTIME_IDX=4;

	public final static String SCHEDULEENDTIME="SCHEDULEENDTIME";
	public final static int SCHEDULEENDTIME_IDX=5;

	public final static String DESCRIPTION="DESCRIPTION";
	public final static int DESCRIPTION_IDX=6;

	public final static String SCHEDULETYPE="SCHEDULETYPE";
	public final static int SCHEDULETYPE_IDX=7;

}
