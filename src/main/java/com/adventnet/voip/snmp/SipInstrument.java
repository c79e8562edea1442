/*
 * Supplies three Integer values, keyed by sub-ids 1 to 3, through InstrumentHandlerInterface.
 * getAttributes returns all of them, or only the requested ones, in a table keyed by sub-id. The
 * public setters replace the stored values directly, while setAttributes stores none of the values
 * it is given and only updates failedSubId.
 */
package com.adventnet.voip.snmp;

import com.adventnet.utilities.common.AgentException;
import com.adventnet.utils.agent.InstrumentHandlerInterface;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
* <CODE>SIP</CODE> Interface Instrumentation class
*/
public class SipInstrument implements InstrumentHandlerInterface {
	public SipInstrument(){
	}
	/**
	 * Starting values: the first is 0, the other two are 1.
	 */
	protected Integer  sipinvites =  new Integer(0);
	protected Integer  sipregistrations =  new Integer(1);
	protected Integer  siperrors =  new Integer(1);
	static final int SIPINVITES = 1;
	static final int SIPREGISTRATIONS = 2;
	static final int SIPERRORS = 3;

	/**
	 * Static, so every instance shares it; it holds the last sub-id that setAttributes visited.
	 */
	static Integer failedSubId  = new Integer(-1);
	public Integer getFailedSubId()
	{
		return failedSubId;
	}
	/*
	* sets the failed subID for which the instrumentaion method setAttributes failed
	* This can be retrieved by getFailedSubId method
	*/
	public void setFailedSubId(Integer subId)
	{
		failedSubId = subId;
	}
	public Hashtable getAttributes() throws Exception
	{
		Hashtable toReturn = new Hashtable();
		toReturn.put(new Integer(SIPINVITES),getSipinvites());
		toReturn.put(new Integer(SIPREGISTRATIONS),getSipregistrations());
		toReturn.put(new Integer(SIPERRORS),getSiperrors());
		return toReturn;
	}

	/**
	 * Keys with no matching case are skipped, so the result may be smaller than the request.
	 */
	public Hashtable getAttributes(Enumeration enums) throws Exception
	{
		Hashtable toReturn = new Hashtable();
		while (enums.hasMoreElements())
		{
			Integer key = (Integer) enums.nextElement();
			switch (key.intValue())
			{
				case SIPINVITES :
					toReturn.put(new Integer(SIPINVITES),getSipinvites());
				break;
				case SIPREGISTRATIONS :
					toReturn.put(new Integer(SIPREGISTRATIONS),getSipregistrations());
				break;
				case SIPERRORS :
					toReturn.put(new Integer(SIPERRORS),getSiperrors());
				break;
			}
		}
		return toReturn;
	}
	public void setAttributes(Hashtable values, Vector subIdList) throws AgentException
	{
		Object value = null;
		int size  = subIdList.size();
		for (int i=0;i<size;i++)
		{
			// The switch has no cases, so each listed sub-id is looked up but never applied; after
			// the loop failedSubId holds the last one, and a null element makes Hashtable.get
			// throw NullPointerException.
			failedSubId = (Integer) subIdList.elementAt(i);
			value = values.get(failedSubId);
			switch (failedSubId.intValue())
			{
			}
		}
	}
	public Integer getSipinvites() throws AgentException
	{
		return sipinvites;
	}
	public synchronized void setSipinvites(Integer value) 
	{
			this.sipinvites = value;
		
	}
	public Integer getSipregistrations() throws AgentException
	{
		return sipregistrations;
	}
	public synchronized void setSipregistrations(Integer value) 
	{
			this.sipregistrations = value;
		
	}
	public Integer getSiperrors() throws AgentException
	{
		return siperrors;
	}
	public synchronized void setSiperrors(Integer value) 
	{
			this.siperrors = value;
		
	}
}
