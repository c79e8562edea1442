/*
 * Source Description packet holding one chunk per described source, each chunk carrying its own
 * items.
 */
package com.adventnet.voip.server.qos.rtcp;

public class RtcpSDES extends RtcpCommHdr 
{
	//packetType = 202

	public RtcpSDESChunk [] sdesChunks;

	public RtcpSDES()
	{
		packetType = 202;
		rtcpType = 202;
	}

	public String toString()
	{
		String retStr = super.toString()+"\n[Rtcp SDES] -- ";
		// A null chunk array leaves only the header text.
		for(int i=0;sdesChunks != null && i < sdesChunks.length;i++)
			retStr += "\n"+sdesChunks[i].toString();
		return retStr;
	}
}
