/*
 * A single SDES item: its numeric type code and its text value.
 */
package com.adventnet.voip.server.qos.rtcp;

public class RtcpSDESItem 
{
	public int sdesType;
	public String sdesValue;

	public String toString()
	{
		return "[SDESItem] -- "+"sdesType : "+sdesType+", "+"sdesValue : "+sdesValue;
	}
}
