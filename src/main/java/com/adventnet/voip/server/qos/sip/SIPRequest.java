/*
 * Parsed SIP request: request-line parts, a method code, headers and a body, tagged "SIP" through
 * the superclass constructor.
 */
package com.adventnet.voip.server.qos.sip;

import com.adventnet.voip.server.qos.SniffPackHdr;

public class SIPRequest extends SniffPackHdr
{
	public int reqID;
	public String reqURI;
	public String reqVersion;
	public String reqMessage;
	public SIPHeader header;
	public SIPBody body;

	public SIPRequest()
	{
		super("SIP");
	}
}
