/*
 * One reception report block from an SR or RR packet, holding loss counts, last sequence, jitter
 * and the LSR and DLSR values as plain public fields.
 */
package com.adventnet.voip.server.qos.rtcp;

public class RtcpReportBlock 
{
	public long rbSSRC;
	public int rbFracLost;
	public int rbTotalLost;
	public long rbLastSeq;
	public long rbJitter;
	public long rbLSR;
	public long rbDLSR;

	public String toString()
	{
		return "[RtcpReportBlock] -- "+"SSRC : "+rbSSRC+", "+"Frac Lost : "+rbFracLost+", "+"Tot Lost : "+rbTotalLost+", "+"Last Seq : "+rbLastSeq+", "+"Jitter : "+rbJitter+", "+"LSR : "+rbLSR+", "+"DLSR : "+rbDLSR;
	}
}
