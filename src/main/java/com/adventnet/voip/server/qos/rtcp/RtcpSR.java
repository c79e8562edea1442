/*
 * Sender Report packet: the sender's SSRC, NTP and RTP timestamps, packet and octet counts,
 * followed by any report blocks.
 */
package com.adventnet.voip.server.qos.rtcp;

public class RtcpSR extends RtcpCommHdr 
{
	//packetType = 200

	public long srSSRC;
	public long srNtpSec;
	public long srNtpFrac;
	public long srRtpTS;
	public long srPackSent;
	public long srOctetSent;
	public RtcpReportBlock [] reportBlocks;

	public RtcpSR()
	{
		// Both the inherited packet type and the RTCP type are set to 200, the SR type code.
		packetType = 200;
		rtcpType = 200;		
	}	

	public String toString()
	{
		String retStr = super.toString()+"\n[RTCP SR] -- ";
		retStr += "SSRC : "+srSSRC+", ";
		retStr += "NTP SEC : "+srNtpSec+", ";
		retStr += "NTP Frac : "+srNtpFrac+", ";
		retStr += "RTP TS : "+srRtpTS+", ";
		retStr += "Pack Sent : "+srPackSent+", ";
		retStr += "Octet Sent : "+srOctetSent;
		// Report blocks print one per line; a null array means none are printed.
		for(int i=0;reportBlocks != null && i < reportBlocks.length;i++)
			retStr += "\n"+reportBlocks[i].toString();
		return retStr;
	}
}
