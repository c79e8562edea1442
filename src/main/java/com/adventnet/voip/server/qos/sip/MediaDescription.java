/*
 * Parses one SDP media line and keeps it with the media-level lines that follow, as parallel type
 * and value lists in arrival order. The constructor splits the media line into type, ports,
 * protocol and payload numbers and accepts only audio. Further lines arrive through
 * addDescription, and getCodecDetails turns the rtpmap and ptime attributes into per-format
 * Properties, cached on the first call.
 */
package com.adventnet.voip.server.qos.sip;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class MediaDescription
{
	/**
	 * Index i of mediaTypes is the SDP letter of the value at index i of mediaValues; the
	 * constructor puts the media line at index 0.
	 */
	private ArrayList mediaTypes = new ArrayList();
	private ArrayList mediaValues = new ArrayList();
	private String mediaType;
	private int [] mediaPorts;
	private String protocol;
	private int [] mediaFormats;

	/**
	 * Built on the first getCodecDetails call and never rebuilt, so attributes added afterwards
	 * are ignored.
	 */
	private Hashtable codecDetails = null;

	public MediaDescription(String mediaNameAndTrans)
	{
		mediaTypes.add(SIPConstants.SDP_MEDIA_NAME_AND_TRANS);
		mediaValues.add(mediaNameAndTrans);

		// Example: "audio 49170/2 RTP/AVP 0 101" gives ports 49170 and 49172, protocol RTP/AVP and
		// formats 0 and 101; missing tokens make nextToken throw.
		StringTokenizer strTok = new StringTokenizer(mediaNameAndTrans);

		mediaType = strTok.nextToken();
		if(!("audio".equals(mediaType)))
			throw new IllegalArgumentException("The media type : ["+mediaType+"] is not supported.");
		String tempStr = strTok.nextToken();
		int slashIndex = tempStr.indexOf("/");
		if(slashIndex != -1)
		{
			int startPort = Integer.parseInt(tempStr.substring(0,slashIndex));
			int noOfPairs = Integer.parseInt(tempStr.substring(slashIndex+1));
			//port numbers are 16 bit, so at most 65536 / 2 pairs can be described
			if(noOfPairs < 0 || noOfPairs > 65536 / 2)
				throw new IllegalArgumentException("The number of ports : ["+noOfPairs+"] is not valid.");
			mediaPorts = new int[noOfPairs];
			for(int i=0;i<noOfPairs;i++)
				mediaPorts[i] = startPort + (i * 2);
		}
		else
		{
			mediaPorts = new int[1];
			mediaPorts[0] = Integer.parseInt(tempStr);
		}

		protocol = strTok.nextToken();
		int noOfMedias = strTok.countTokens();
		mediaFormats = new int[noOfMedias];
		for(int i=0;i<noOfMedias;i++)
		{
			mediaFormats[i] = Integer.parseInt(strTok.nextToken());
		}
	}

	public String getMediaString()
	{
		return (String)mediaValues.get(0);
	}

	public String getMediaType() { return mediaType; }
	public int [] getMediaPorts() { return mediaPorts; }
	public String getProtocol() { return protocol; }
	public int [] getMediaFormats() { return mediaFormats; }

	public void addDescription(String type, String value)
	{
		// Keeps index 0 as the single media line that getMediaString returns.
		if(type.equals(SIPConstants.SDP_MEDIA_NAME_AND_TRANS))
			throw new IllegalArgumentException("The media name and transport property cannot be set using addDescription method");
		mediaTypes.add(type);
		mediaValues.add(value);
	}

	public ArrayList getDescriptionTypes()
	{
		return mediaTypes;
	}

	public String getDescription(String type)
	{
		// Only the first value of a type is returned; repeated attribute lines need getAttributes.
		int posn = mediaTypes.indexOf(type);
		if(posn >= 0)
			return (String)mediaValues.get(posn);
		return null;
	}

	public String [] getAttributes()
	{
		ArrayList attribs = new ArrayList();
		for(int i=0;i<mediaTypes.size();i++)
		{
			if(mediaTypes.get(i).equals(SIPConstants.SDP_ATTRIB))
				attribs.add(mediaValues.get(i));
		}
		return (String [])(attribs.toArray(new String[0]));
	}

	public Properties getCodecDetails(int payloadType)
	{
		int codecIndex = -1;
		if(codecDetails == null)
		{
			codecDetails = new Hashtable();
			String [] mediaAttribs = getAttributes();

			Hashtable dynCodecInfo = new Hashtable();
			int packSize = -1;

			for(int i=0;i<mediaAttribs.length;i++)
			{
				String str = mediaAttribs[i];
				if(str.startsWith("rtpmap:"))
				{
					int colonIndex = str.indexOf(":");
					int spaceIndex = str.indexOf(" ");
					// "rtpmap:101 telephone-event/8000" yields 101 from between the colon and the
					// first space; a line with no space makes substring throw.
					int payloadID = Integer.parseInt(str.substring(colonIndex+1,spaceIndex));
					// Only dynamic numbers above 19 are recorded, keyed by their string form.
					if(payloadID > SIPConstants.MAX_STATIC_PAYLOADTYPE)
					{
						dynCodecInfo.put(str.substring(colonIndex+1,spaceIndex),str.substring(spaceIndex+1));
					}
				}
				else if(str.startsWith("ptime:"))
				{
					// The last ptime seen applies to every format.
					packSize = Integer.parseInt(str.substring(str.indexOf(":")+1));
				}
			}

			int noOfCodecs = mediaFormats.length;
			for(int i=0;i<noOfCodecs;i++)
			{
				Properties codecProps = new Properties();

				codecProps.put("SPECIFICATION","RTP");

				int mediaFormat = mediaFormats[i];
				if(mediaFormat <= SIPConstants.MAX_STATIC_PAYLOADTYPE)
				{
					codecProps.put("PAYLOADTYPE",new Integer(mediaFormat));
				}
				else
				{
					if(dynCodecInfo.containsKey(mediaFormat+""))
					{
						String codecDet = (String)dynCodecInfo.get(mediaFormat+"");
						// Splitting on space and slash turns "telephone-event/8000" into NAME and
						// SAMPLINGRATE 8000; a third token becomes NOOFCHANNELS.
						StringTokenizer strTok = new StringTokenizer(codecDet," /");
						String encName = strTok.nextToken();
						codecProps.put("PAYLOADTYPE",new Integer(mediaFormat));
						codecProps.put("NAME",encName);
						if(strTok.hasMoreTokens())
							codecProps.put("SAMPLINGRATE",new Integer(strTok.nextToken()));
						if(strTok.hasMoreTokens())
							codecProps.put("NOOFCHANNELS",new Integer(strTok.nextToken()));
					}
					else
					{
						// Such a format is still stored, with only SPECIFICATION and any
						// PACKETSIZE.
						System.err.println("Unable to create Codec with ID : "+mediaFormat);
					}
				}
				if(packSize != -1)
					codecProps.put("PACKETSIZE",new Integer(packSize));
				codecDetails.put(mediaFormat+"",codecProps);
			}
		}
		// Unlisted payload numbers return null.
		return (Properties)codecDetails.get(payloadType+"");
	}
}
