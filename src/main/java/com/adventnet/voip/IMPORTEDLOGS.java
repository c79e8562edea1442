/*
 * Names the table "ImportedLogs" and its twenty columns, each with an int position from 1 to 20 in
 * declaration order. Several names recur in IMPORTED_DIRLOGS at different positions, so each
 * class's _IDX values are valid only against its own table name.
 */
package com.adventnet.voip;

public final  class  IMPORTEDLOGS  {
	public static final String TABLE = "ImportedLogs";
	/**
	 * IL_ID is at 1 here and reappears at 2 in IMPORTED_DIRLOGS, after FILE_ID, so the two
	 * IL_ID_IDX constants are not interchangeable.
	 */
	public static final String IL_ID = "IL_ID";
	public static final int IL_ID_IDX = 1;
	public static final String FILE_NAME = "FILE_NAME";
	public static final int FILE_NAME_IDX = 2;
	public static final String LOCATION = "LOCATION";
	public static final int LOCATION_IDX = 3;
	public static final String LOG_TYPE = "LOG_TYPE";
	public static final int LOG_TYPE_IDX = 4;
	public static final String REMOTE_CLIENT = "REMOTE_CLIENT";
	public static final int REMOTE_CLIENT_IDX = 5;
	public static final String IMPORTED_TIME = "IMPORTED_TIME";
	public static final int IMPORTED_TIME_IDX = 6;
	/**
	 * SIZE, RECORDS and TIME_TAKEN run 7, 8, 9 here, with TIME_INTERVAL at 10. IMPORTED_DIRLOGS
	 * orders them SIZE 7, TIME_INTERVAL 8, RECORDS 9 and TIME_TAKEN 10 instead.
	 */
	public static final String SIZE = "SIZE";
	public static final int SIZE_IDX = 7;
	public static final String RECORDS = "RECORDS";
	public static final int RECORDS_IDX = 8;
	public static final String TIME_TAKEN = "TIME_TAKEN";
	public static final int TIME_TAKEN_IDX = 9;
	public static final String TIME_INTERVAL = "TIME_INTERVAL";
	public static final int TIME_INTERVAL_IDX = 10;
	public static final String PROTOCOL = "PROTOCOL";
	public static final int PROTOCOL_IDX = 11;
	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 12;
	public static final String RECORD_MARKER = "RECORD_MARKER";
	public static final int RECORD_MARKER_IDX = 13;
	public static final String CALL_SERVER_NAME = "CALL_SERVER_NAME";
	public static final int CALL_SERVER_NAME_IDX = 14;
	public static final String CLEANUP_DURATION = "CLEANUP_DURATION";
	public static final int CLEANUP_DURATION_IDX = 15;
	public static final String REMOTE_HOSTNAME = "REMOTE_HOSTNAME";
	public static final int REMOTE_HOSTNAME_IDX = 16;
	public static final String REMOTE_USERNAME = "REMOTE_USERNAME";
	public static final int REMOTE_USERNAME_IDX = 17;
	public static final String REMOTE_PASSWORD = "REMOTE_PASSWORD";
	public static final int REMOTE_PASSWORD_IDX = 18;
	public static final String REMOTE_DIR = "REMOTE_DIR";
	public static final int REMOTE_DIR_IDX = 19;
	public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
	/**
	 * LAST_MODIFIED_TIME is last at 20 here, but at 12 in IMPORTED_DIRLOGS.
	 */
	public static final int LAST_MODIFIED_TIME_IDX = 20;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private IMPORTEDLOGS () {};
}
