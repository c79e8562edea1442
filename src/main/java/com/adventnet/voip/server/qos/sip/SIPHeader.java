/*
 * Stores SIP header fields in arrival order as parallel name and value lists, keeping repeated
 * fields such as several Via lines. Names are trimmed and upper-cased on entry, and lookups
 * normalise the same way, so matching ignores case and surrounding spaces.
 */
package com.adventnet.voip.server.qos.sip;

import java.util.ArrayList;

public class SIPHeader
{
	private ArrayList fieldNames = new ArrayList();
	private ArrayList fieldValues = new ArrayList();

	public void addHeaderInfo(String fieldName, String fieldValue)
	{
		fieldNames.add(fieldName.trim().toUpperCase());
		fieldValues.add(fieldValue);
	}

	public int getTotalHeaders()
	{
		return fieldNames.size();
	}

	//Returns a String []
	//String[0] -- Field Name
	//String[1] -- Field Value
	public String [] getHeaderAt(int posn)
	{
		String [] str = new String[2];
		str[0] = (String)fieldNames.get(posn);
		str[1] = (String)fieldValues.get(posn);
		return str;
	}

	public ArrayList getFieldNames() { return fieldNames; }
	public ArrayList getFieldValues() { return fieldValues; }

	public String getValue(String fieldName)
	{
		fieldName = fieldName.trim().toUpperCase();
		int index = fieldNames.indexOf(fieldName);
		if(index >= 0)
			return (String)fieldValues.get(index);

		// The second try uses the compact letter, so asking for "Via" still finds a value stored
		// under "v".
		index = fieldNames.indexOf(SIPConstants.getCompactHdrNotation(fieldName));
		if(index >= 0)
			return (String)fieldValues.get(index);
		return null;
	}

	public String [] getFieldValuesFor(String fieldName)
	{
		fieldName = fieldName.trim().toUpperCase();
		ArrayList retVal = new ArrayList();
		for(int i=0;i<fieldNames.size();i++)
		{
			// Unlike getValue, this matches only the full name, not the compact form.
			if(fieldNames.get(i).equals(fieldName))
				retVal.add(fieldValues.get(i));
		}
		return (String [])(retVal.toArray(new String[0]));
	}
}
