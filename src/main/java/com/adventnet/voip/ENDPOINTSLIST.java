/*
 * Names the table "EndpointsList" and its five columns, with positions 1 to 5 in declaration
 * order. PHONEID comes first here, unlike in PARTICIPANT, where it sits at position 8.
 */
package com.adventnet.voip;

public final  class  ENDPOINTSLIST  {
	public static final String TABLE = "EndpointsList";
	public static final String PHONEID = "PHONEID";
	public static final int PHONEID_IDX = 1;
	public static final String URL = "URL";
	public static final int URL_IDX = 2;
	public static final String IPADDRESS = "IPADDRESS";
	public static final int IPADDRESS_IDX = 3;
	public static final String NAME = "NAME";
	public static final int NAME_IDX = 4;
	public static final String LASTSEENTIME = "LASTSEENTIME";
	public static final int LASTSEENTIME_IDX = 5;
	
	private ENDPOINTSLIST () {};
}
