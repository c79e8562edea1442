/*
 * Holds a parsed SIP message body: one session-level description plus its media descriptions in
 * the order added. getIPAddress picks the media address, preferring a connection line on an audio
 * media description, then the session connection line, then the session's originator address.
 */
package com.adventnet.voip.server.qos.sip;

import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SIPBody
{
	private SessionDescription sessDesc = null;
	private ArrayList mediaDescs = new ArrayList();

	public SIPBody(SessionDescription sessDesc)
	{
		this.sessDesc = sessDesc;
	}

	public void addMediaDescriptor(MediaDescription medDesc)
	{
		mediaDescs.add(medDesc);
	}

	public SessionDescription getSessionDescriptor()
	{
		return sessDesc;
	}

	public ArrayList getMediaDescriptors()
	{
		return mediaDescs;
	}

	public long getIPAddress()
	{
		for(int i=0;i<mediaDescs.size();i++)
		{
		   	MediaDescription medDesc = (MediaDescription)mediaDescs.get(i);
			if("audio".equals(medDesc.getMediaType()))
			{
				String connInfo = medDesc.getDescription(SIPConstants.SDP_CONNECTION_INFO);
				if(connInfo != null)
				{
					// The network type and address type tokens are skipped and the third token is
					// converted to a long.
					StringTokenizer strTok = new StringTokenizer(connInfo," ");
					strTok.nextToken();
					strTok.nextToken();
					return VoIPCommonUtil.getIPAddrAsLong(strTok.nextToken());
				}
			}
		}
		// Falls back to the session-level connection line when no audio media description has one.
		String connInfo = sessDesc.getDescription(SIPConstants.SDP_CONNECTION_INFO);
		if(connInfo != null)
		{
			StringTokenizer strTok = new StringTokenizer(connInfo," ");
			strTok.nextToken();
			strTok.nextToken();
			return VoIPCommonUtil.getIPAddrAsLong(strTok.nextToken());
		}
		return VoIPCommonUtil.getIPAddrAsLong(sessDesc.getOriginatorAddress());
	}
}
