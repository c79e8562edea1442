/*
 * Names the table "Participant" and its eight columns, each with an int position from 1 to 8 in
 * declaration order.
 */
package com.adventnet.voip;

public final  class  PARTICIPANT  {
	public static final String TABLE = "Participant";
	public static final String PARTICIPANTID = "PARTICIPANTID";
	public static final int PARTICIPANTID_IDX = 1;
	public static final String PARTIDENTIFIER = "PARTIDENTIFIER";
	public static final int PARTIDENTIFIER_IDX = 2;
	public static final String URL = "URL";
	public static final int URL_IDX = 3;
	public static final String IPADDRESS = "IPADDRESS";
	public static final int IPADDRESS_IDX = 4;
	/**
	 * PORT at 5 directly follows IPADDRESS at 4.
	 */
	public static final String PORT = "PORT";
	public static final int PORT_IDX = 5;
	public static final String NAME = "NAME";
	public static final int NAME_IDX = 6;
	public static final String LASTSEENTIME = "LASTSEENTIME";
	public static final int LASTSEENTIME_IDX = 7;
	public static final String PHONEID = "PHONEID";
	/**
	 * PHONEID is last here at 8, while it is first in ENDPOINTSLIST and IPPHONE, so its index
	 * cannot be carried from one class to another.
	 */
	public static final int PHONEID_IDX = 8;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private PARTICIPANT () {};
}
