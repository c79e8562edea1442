/*
 * Common RTCP header fields extended by the SR, RR, SDES and BYE classes, tagged "RTCP" through
 * the superclass constructor.
 */
package com.adventnet.voip.server.qos.rtcp;

import com.adventnet.voip.server.qos.SniffPackHdr;

public class RtcpCommHdr extends SniffPackHdr 
{
	public int rtcpVersion;
	public int rtcpPadding;
	public int rtcpPackCount;
	public int rtcpType;
	public int rtcpLength;

	public RtcpCommHdr()
	{
		super("RTCP");
	}

	public String toString()
	{
		// Appends the header fields after the superclass text; each subclass then appends its own
		// part after this.
		return super.toString() + "\n[RTCP Header] -- "
			+ "Version : "+rtcpVersion+", "
			+ "Padding : "+rtcpPadding+", "
			+ "Packet Count : "+rtcpPackCount+", "
			+ "Type : "+rtcpType+", "
			+ "Length : "+rtcpLength;
	}
}
