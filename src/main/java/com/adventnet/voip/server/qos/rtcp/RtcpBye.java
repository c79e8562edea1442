/*
 * Data holder for an RTCP BYE packet: the departing SSRCs plus a reason string.
 */
package com.adventnet.voip.server.qos.rtcp;

public class RtcpBye extends RtcpCommHdr 
{
	//packetType = 203
	public long [] byeSSRCs;
	public String byeReason;

	public RtcpBye()
	{
		packetType = 203;
		rtcpType = 203;
	}

	public String toString()
	{
		String retStr = super.toString() + "\n[BYE] -- ";
		// The null check in the loop condition lets a BYE with no SSRC array print without
		// failing.
		for(int i=0;byeSSRCs != null && i < byeSSRCs.length;i++)
			retStr += "[SSRC-"+i+"] : "+byeSSRCs[i];
		retStr += "Reason : " + byeReason;
		return retStr;
	}
}
