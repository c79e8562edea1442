/*
 * Names the table "Packet" and its eight columns, each with an int position from 1 to 8 in
 * declaration order.
 */
package com.adventnet.voip;

public final  class  PACKET  {
	public static final String TABLE = "Packet";
	public static final String PACKETINDEX = "PACKETINDEX";
	public static final int PACKETINDEX_IDX = 1;
	public static final String PROTOCOL = "PROTOCOL";
	public static final int PROTOCOL_IDX = 2;
	public static final String DATASIZE = "DATASIZE";
	public static final int DATASIZE_IDX = 3;
	public static final String SOURCE = "SOURCE";
	public static final int SOURCE_IDX = 4;
	/**
	 * Each address is directly followed by its port: SOURCE and SOURCEPORT at 4 and 5, DESTINATION
	 * and DESTINATIONPORT at 6 and 7.
	 */
	public static final String SOURCEPORT = "SOURCEPORT";
	public static final int SOURCEPORT_IDX = 5;
	public static final String DESTINATION = "DESTINATION";
	public static final int DESTINATION_IDX = 6;
	public static final String DESTINATIONPORT = "DESTINATIONPORT";
	public static final int DESTINATIONPORT_IDX = 7;
	public static final String CAPTURETIME = "CAPTURETIME";
	public static final int CAPTURETIME_IDX = 8;
	
	/**
	 * The private constructor prevents instantiation.
	 */
	private PACKET () {};
}
