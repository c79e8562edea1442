/*
 * Names the table "Imported_DirLogs" and its twelve columns, each with an int position from 1 to
 * 12 in declaration order. The column names are a subset of those in IMPORTEDLOGS plus FILE_ID,
 * but the positions differ.
 */
package com.adventnet.voip;

public final  class  IMPORTED_DIRLOGS  {
	public static final String TABLE = "Imported_DirLogs";
	/**
	 * FILE_ID takes position 1, which pushes IL_ID to 2 here, one place later than in
	 * IMPORTEDLOGS.
	 */
	public static final String FILE_ID = "FILE_ID";
	public static final int FILE_ID_IDX = 1;
	public static final String IL_ID = "IL_ID";
	public static final int IL_ID_IDX = 2;
	public static final String FILE_NAME = "FILE_NAME";
	public static final int FILE_NAME_IDX = 3;
	public static final String LOCATION = "LOCATION";
	public static final int LOCATION_IDX = 4;
	/**
	 * STATUS sits at 5 here but at 12 in IMPORTEDLOGS.
	 */
	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 5;
	public static final String IMPORTED_TIME = "IMPORTED_TIME";
	public static final int IMPORTED_TIME_IDX = 6;
	public static final String SIZE = "SIZE";
	public static final int SIZE_IDX = 7;
	public static final String TIME_INTERVAL = "TIME_INTERVAL";
	public static final int TIME_INTERVAL_IDX = 8;
	public static final String RECORDS = "RECORDS";
	public static final int RECORDS_IDX = 9;
	public static final String TIME_TAKEN = "TIME_TAKEN";
	public static final int TIME_TAKEN_IDX = 10;
	public static final String RECORD_MARKER = "RECORD_MARKER";
	public static final int RECORD_MARKER_IDX = 11;
	public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
	public static final int LAST_MODIFIED_TIME_IDX = 12;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private IMPORTED_DIRLOGS () {};
}
