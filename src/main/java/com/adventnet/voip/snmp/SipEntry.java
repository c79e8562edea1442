/*
 * Holds one table row with three Integer columns, each starting at 1 and keyed by sub-ids 1 to 3.
 * getAttributes returns all the columns, or only the requested ones, in a table keyed by sub-id.
 * setAttributes writes only the status column and first records the sub-id it is applying in the
 * static failedSubId, so a caller can tell which one threw. The status column accepts only the
 * values 1 to 6.
 */
package com.adventnet.voip.snmp;

import com.adventnet.snmp.snmp2.agent.BaseTableEntry;
import com.adventnet.utilities.common.AgentException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SipEntry extends BaseTableEntry{

public SipEntry()
{
	;    
}
protected Integer  sipresponsecode =  new Integer(1)
;
protected Integer  sipcalls =  new Integer(1)
;
protected Integer  siprowstatus =  new Integer(1)
;
AdventNet_VQManager_Agent agentName=null;
public void setAgentRef(AdventNet_VQManager_Agent agentRef) {
	
	agentName=agentRef;
}
/**
 * Static, so every row shares it: a failing write on one row changes what getFailedSubId returns
 * on all of them.
 */
static Integer failedSubId  = new Integer(-1);
public Integer getFailedSubId()
{
	return failedSubId;
}
public void setFailedSubId(Integer subId)
{
	failedSubId = subId;
}
static final int SIPRESPONSECODE = 1;
static final int SIPCALLS = 2;
static final int SIPROWSTATUS = 3;

public Hashtable getAttributes() throws Exception
{
	Hashtable toReturn = new Hashtable();
	toReturn.put(new Integer(SIPRESPONSECODE),getSipresponsecode());
	toReturn.put(new Integer(SIPCALLS),getSipcalls());
	toReturn.put(new Integer(SIPROWSTATUS),getSiprowstatus());
	return toReturn;
}

/**
 * Unknown keys are skipped, so the result may hold fewer entries than were requested; a key that
 * isn't an Integer throws ClassCastException.
 */
public Hashtable getAttributes(Enumeration enums) throws Exception
{
	Hashtable toReturn = new Hashtable();
	while (enums.hasMoreElements())
	{
		Integer key = (Integer) enums.nextElement();
		switch (key.intValue())
		{
			case SIPRESPONSECODE :
				toReturn.put(new Integer(SIPRESPONSECODE),getSipresponsecode());
			break;
			case SIPCALLS :
				toReturn.put(new Integer(SIPCALLS),getSipcalls());
			break;
			case SIPROWSTATUS :
				toReturn.put(new Integer(SIPROWSTATUS),getSiprowstatus());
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
		// Recorded before the write so that, if setSiprowstatus throws, failedSubId still names
		// the sub-id that failed. Other sub-ids have no case and are passed over unchanged.
		failedSubId = (Integer) subIdList.elementAt(i);
		value = values.get(failedSubId);
		switch (failedSubId.intValue())
		{
			case SIPROWSTATUS :
				setSiprowstatus((Integer)value);
			break;
		}
	}
}

public Integer getSipresponsecode() throws AgentException
{
	return sipresponsecode;
}
public synchronized void setSipresponsecode(Integer value) throws AgentException
{
		this.sipresponsecode = value;
}

public Integer getSipcalls() throws AgentException
{
	return sipcalls;
}
public synchronized void setSipcalls(Integer value) 
{
		this.sipcalls = value;
	
}

public Integer getSiprowstatus() throws AgentException
{
	return siprowstatus;
}
public synchronized void setSiprowstatus(Integer value) throws AgentException
{
		// A null or out-of-range value throws AgentException with code 10 and leaves the stored
		// status as it was.
		if (value == null) 
		{
			throw new AgentException("",(byte)10);
		}
		int intVal = value.intValue();
		boolean toCheck = true;
		// only the RowStatus values 1..6 are accepted
		if (!(intVal == 1 || intVal == 2 || intVal == 3 || intVal == 4 || intVal == 5 || intVal == 6))
		{
			toCheck = false;
		}
		if (!toCheck)
		{
			throw new AgentException("",(byte)10);
		}
		this.siprowstatus = value;
}
/**
 * Runs the same check, but a rejected value is dropped silently and the old status stays.
 */
public void setrowStatus(Integer value){
try{setSiprowstatus(value);}catch(AgentException ae){}
}

}
