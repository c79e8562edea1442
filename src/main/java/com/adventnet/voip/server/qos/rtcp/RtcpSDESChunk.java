/*
 * One SDES chunk: a source SSRC with an initially empty table of its items.
 */
package com.adventnet.voip.server.qos.rtcp;

import java.util.Hashtable;

public class RtcpSDESChunk 
{
	public long chunkSSRC;
	public Hashtable sdesItems = new Hashtable();

	public String toString()
	{
		return "[RtcpSDESChunk] -- "+"SSRC : "+chunkSSRC+", "+"SDES Items : "+sdesItems;
	}
}
