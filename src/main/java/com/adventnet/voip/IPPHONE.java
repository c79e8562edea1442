/*
 * Names the table "IPPhone" and its seven columns, each with an int position from 1 to 7 in
 * declaration order.
 */
package com.adventnet.voip;

public final  class  IPPHONE  {
	public static final String TABLE = "IPPhone";
	public static final String PHONEID = "PHONEID";
	/**
	 * PHONEID is first here, at 1, just as in ENDPOINTSLIST but unlike PARTICIPANT, where it is 8.
	 */
	public static final int PHONEID_IDX = 1;
	public static final String PHONETYPE = "PHONETYPE";
	public static final int PHONETYPE_IDX = 2;
	public static final String VENDOR = "VENDOR";
	public static final int VENDOR_IDX = 3;
	public static final String MAKE = "MAKE";
	public static final int MAKE_IDX = 4;
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX = 5;
	public static final String ICONURL = "ICONURL";
	public static final int ICONURL_IDX = 6;
	public static final String DISPLAYNAME = "DISPLAYNAME";
	public static final int DISPLAYNAME_IDX = 7;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private IPPHONE () {};
}
