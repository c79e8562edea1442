/*
 * Receiver Report packet: the reporter's SSRC followed by its reception report blocks.
 */
package com.adventnet.voip.server.qos.rtcp;

public class RtcpRR extends RtcpCommHdr 
{
	//packetType = 201

	public long rrSSRC;
	public RtcpReportBlock [] reportBlocks;

	public RtcpRR()
	{
		packetType = 201;
		rtcpType = 201;
	}

	public String toString()
	{
		String retStr = super.toString()+"\n[Rtcp RR] -- SSRC : "+rrSSRC;

		// Each block goes on its own line; a null array prints only the SSRC.
		for(int i=0;reportBlocks != null && i < reportBlocks.length;i++)
			retStr += "\n"+reportBlocks[i].toString();
		return retStr;
	}
}
