/*
 * Holds the CallFlowPacket table name and four column names with 1-based indexes; CALLFLOWINDEX
 * comes first, followed by FILEINDEX, PACKETPOSITION and PACKETLENGTH at 2 to 4.
 */
package com.adventnet.voip;

public final class CALLFLOWPACKET
{
	private CALLFLOWPACKET() {}
	public static final String TABLE = "CallFlowPacket";
	public static final String CALLFLOWINDEX = "CALLFLOWINDEX";
	public static final int CALLFLOWINDEX_IDX = 1;
	public static final String FILEINDEX = "FILEINDEX";
	public static final int FILEINDEX_IDX = 2;
	public static final String PACKETPOSITION = "PACKETPOSITION";
	public static final int PACKETPOSITION_IDX = 3;
	public static final String PACKETLENGTH = "PACKETLENGTH";
	public static final int PACKETLENGTH_IDX = 4;
}
