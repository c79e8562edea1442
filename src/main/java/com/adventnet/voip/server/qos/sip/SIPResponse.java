/*
 * Parsed SIP response: status-line version, code and reason, plus headers and body, tagged "SIP"
 * via the superclass.
 */
package com.adventnet.voip.server.qos.sip;

import com.adventnet.voip.server.qos.SniffPackHdr;

public class SIPResponse extends SniffPackHdr
{
	public String resVersion;
	public int resStatCode;
	public String resReason;
	public SIPHeader header;
	public SIPBody body;

	public SIPResponse()
	{
		super("SIP");
	}
}
