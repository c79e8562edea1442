/*
 * Holds one decoded Skinny message: its numeric message ID, the raw bytes it came from and an
 * insertion-ordered map of field names to string values. The header part is built by SniffPackHdr
 * with the tag SKINNY. Fields are supplied as a whole map through setSkinnyPropMap, read back one
 * by one by name, and rendered by toString as one line per field joined with <BR>.
 */
package com.adventnet.voip.server.qos.skinny;

import com.adventnet.voip.server.qos.SniffPackHdr;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class SkinnyMessage extends SniffPackHdr
{
	public int messageID;

	public VqmRow callFlowRow;
	private byte[] rawData;

	//All the fields and their values present in the particular skinny message
	private Map<String, String> skinnyPropMap = new LinkedHashMap<String, String>();

	public SkinnyMessage()
	{
		super("SKINNY");                 // No I18N
                this.skinnyPropMap = new LinkedHashMap<String, String>();   //To preserve the order
	}

	public void setMessageID(int id)
	{
		this.messageID = id;
	}

	public int getMessageID()
	{
		return this.messageID;
	}

	/**
	 * The given map is kept by reference, and its iteration order decides the order in which
	 * toString prints the fields.
	 */
	public void setSkinnyPropMap(Map<String, String> propMap)
	{
		this.skinnyPropMap = propMap;
	}

	public String getSkinnyProperty(String key)
	{
		return this.skinnyPropMap.get(key);
	}

	public void setSkinnyRawData(byte[] data)
	{
		this.rawData = data;
	}

	public byte[] getSkinnyRawData()
	{
		return this.rawData;
	}

        @Override
        public String toString()
        {
                // Example: message ID 0x8a with one field Jitter=5 renders as "Message ID:
                // 0x8a<BR>Jitter : 5".
                StringBuffer skinny = new StringBuffer("Message ID: "); //No I18N
                skinny.append("0x" + Integer.toHexString(this.messageID));

                String lineSep = "<BR>";
                String fieldSep = " : ";
		String key, value;
		Map.Entry<String, String> entry;
                for(Iterator<Entry<String, String>> it = this.skinnyPropMap.entrySet().iterator(); it.hasNext();)
                {
                        entry = it.next();
                        key = entry.getKey();
                        value = entry.getValue();
                        // IP fields hold the address as decimal long text, which goes through
                        // VoIPCommonUtil.getIPAddrAsString; Long.parseLong throws
                        // NumberFormatException if the stored value is not a plain number.
                        if(key.equals(SkinnyConstants.IP_ADDRESS) || key.equals(SkinnyConstants.REMOTE_IP_ADDRESS))
			{
				value = VoIPCommonUtil.getIPAddrAsString(Long.parseLong(value));
			}
                        skinny.append(lineSep + key + fieldSep + value);
                }
                return skinny.toString();
        }

}
