/*
 * Stores session-description lines as two parallel lists: one holds one-letter types and the other
 * holds their values. Entry i of each list belongs together, and insertion order is kept. The
 * constructor puts v, o and s at indexes 0 to 2, and addDescription refuses those letters, so the
 * fixed-index getters stay valid. Other lines are appended in the order they are added. Lookups
 * scan the type list by first match, by grouping each t with the r entries after it, or by
 * collecting every a.
 */
package com.adventnet.voip.server.qos.sip;

import java.net.InetAddress;
import java.util.ArrayList;

public class SessionDescription
{
	private ArrayList sessionTypes = new ArrayList();   //contains mandatory fields also
	private ArrayList sessionValues = new ArrayList();

	public SessionDescription(String protoVers, String owner, String sessionName)
	{
		this.sessionTypes.add("v");
		this.sessionTypes.add("o");
		this.sessionTypes.add("s");
		this.sessionValues.add(protoVers);
		this.sessionValues.add(owner);
		this.sessionValues.add(sessionName);
	}
	
	public String getProtocol()
	{
		return (String)this.sessionValues.get(0);         //No I18N
	}

	public String getOriginatorInfo()
	{
		return (String)this.sessionValues.get(1);
	}

	public String getSessionName()
	{
		return (String)this.sessionValues.get(2);
	}

	public void addDescription(String type, String value)    //the mandatory 'v', 'o' and 's' types are set only through the constructor
	{
		if(type.equals("v") || type.equals("o") || type.equals("s"))             //No I18n
		{
			throw new IllegalArgumentException("Cannot add protocol version, owner, session name using addDescription method");   //NO I18N
		}
		this.sessionTypes.add(type);
		this.sessionValues.add(value);
	}

	/**
	 * Returns the live list, not a copy, so adding or removing through it would break the index
	 * pairing with sessionValues.
	 */
	public ArrayList getDescriptionTypes()   //contains session types also
	{
		return this.sessionTypes;
	}

	public String getDescription(String type)      //no i18n
	{
		// indexOf finds only the first entry of a type, so for repeated types such as a or t only
		// the earliest value comes back, and null means the type is absent.
		int posn = this.sessionTypes.indexOf(type);
		if(posn >= 0)
		{
			return (String)this.sessionValues.get(posn);
		}
		return null;
	}

	public String getOriginatorAddress()
	{
		String origInfo = getOriginatorInfo();
		String addrStr = origInfo.substring(origInfo.lastIndexOf(" ")).trim();
		InetAddress addr = null;
		try
		{
			addr = InetAddress.getByName(addrStr);
		}
		catch(Exception e)
		{
			System.err.println("Unable to get the address of : "+addrStr);
			e.printStackTrace();
		}
		if(addr != null)
		{
			return addr.getHostAddress();
		}
		return addrStr;
	}

	public ArrayList[] getAllTimeDescriptions()
	{
		ArrayList masterList = new ArrayList();
		int noOfTypes = this.sessionTypes.size();
		// Example: types v,o,s,t,r,r,a,t give two lists, [t, r, r values] and [last t value], and
		// an r with no t before it is skipped; the inner loop advances i itself, which is why the
		// outer loop has no increment.
		for(int i=0; i<noOfTypes; )
		{
			String type = (String)this.sessionTypes.get(i);
			if(type.equals("t"))   //No I18n
			{
				ArrayList tdInfo = new ArrayList();
				tdInfo.add(this.sessionValues.get(i));
				i++;
				//collect the repeat times that follow this time description
				for(;i<noOfTypes && this.sessionTypes.get(i).equals("r");i++)
				{
					tdInfo.add(this.sessionValues.get(i));
				}
				masterList.add(tdInfo);
			}
			else
			{
				i++;
			}
		}
		return (ArrayList[])masterList.toArray(new ArrayList[0]);
	}

	public String[] getAttributes()
	{
		ArrayList attribs = new ArrayList();
		for(int i=0;i<this.sessionTypes.size();i++)
		{
			if(this.sessionTypes.get(i).equals("a")) //NO I18N
			{
				attribs.add(this.sessionValues.get(i));
			}
		}
		return (String[])attribs.toArray(new String[0]);
	}

}
