/*
 * Answers SNMP GET, GETNEXT and SET requests for five read-only integer scalars, sub-ids 1 to 5
 * under a fixed group OID. Values come from a single getAttributes call on the inherited
 * instrumentHandler, which returns a hashtable keyed by sub-id; setCallsummaryInstrument passes
 * the instrument to addInstrumentHandler and must be called before requests arrive. GET and
 * GETNEXT fill each varbind with an SnmpInt from that table and then rewrite the varbind's OID to
 * the scalar's own OID. SET rejects every known scalar as not writable. Each failure is recorded
 * against its varbind position in a VarBindAndFailure list that is handed to the event.
 */
package com.adventnet.voip.snmp;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.agent.AgentNode;
import com.adventnet.snmp.snmp2.agent.AgentSnmpException;
import com.adventnet.snmp.snmp2.agent.AgentUtil;
import com.adventnet.snmp.snmp2.agent.SimpleRequestHandler;
import com.adventnet.snmp.snmp2.agent.VarBindAndFailure;
import com.adventnet.snmp.snmp2.agent.VarBindRequestEvent;
import com.adventnet.utilities.common.AgentException;
import com.adventnet.utils.agent.utils;

import java.util.Hashtable;
import java.util.Vector;

public class CallsummaryRequestHandler extends SimpleRequestHandler{
/**
 * Sub-ids of the five scalars, appended to callsummaryOidRep; they are the case labels in every
 * switch below and the keys of the instrument's value table.
 */
static final int SUCCESSFULCALLS = 1;
static final int UNSUCCESSFULCALLS = 2;
static final int ERRORCALLS = 3;
static final int GOODQUALITYCALLS = 4;
static final int POORQUALITYCALLS = 5;

/**
 * Group prefix of ten elements; a scalar instance is this prefix plus sub-id plus instance, twelve
 * elements in all, which the length checks rely on.
 */
private static final int[] callsummaryOidRep = {1,3,6,1,4,1,2162,100,3,12};

/**
 * Returns the shared static array itself, not a copy, so a caller that changes an element changes
 * the prefix every request is matched against.
 */
public static int[] getCallsummaryOidRep() {
	
        return callsummaryOidRep;
}

 public int[] getOidRep() {
	
    	return getCallsummaryOidRep();
}
protected int[] getSubidList()
{
	// Builds a fresh array on each call, so changing the returned array does not touch the
	// constants.
	int subidList[] = {SUCCESSFULCALLS,UNSUCCESSFULCALLS,ERRORCALLS,GOODQUALITYCALLS,POORQUALITYCALLS};
	return subidList;
}
/**
 * The request methods below read values through the inherited instrumentHandler, not through this
 * field.
 */
CallsummaryInstrument instrument = null;
public  void setCallsummaryInstrument (CallsummaryInstrument instrument)
{
	this.instrument=instrument;
	addInstrumentHandler(instrument);
}
 public AdventNet_VQManager_Agent agentName;
 
 public CallsummaryRequestHandler(AdventNet_VQManager_Agent agentRef){
 	agentName = agentRef;
}

private Hashtable objectHash,objectTypeHash;
/**
 * Builds the table on the first call, mapping each scalar's upper-case name to its sub-id; later
 * calls return the same table.
 */
public Hashtable getObjectHash()
{
	if (objectHash == null)
	{
		objectHash = new Hashtable();
			objectHash.put("SUCCESSFULCALLS",new Integer(SUCCESSFULCALLS));		
			objectHash.put("UNSUCCESSFULCALLS",new Integer(UNSUCCESSFULCALLS));		
			objectHash.put("ERRORCALLS",new Integer(ERRORCALLS));		
			objectHash.put("GOODQUALITYCALLS",new Integer(GOODQUALITYCALLS));		
			objectHash.put("POORQUALITYCALLS",new Integer(POORQUALITYCALLS));					
	}
	return objectHash;
}
/**
 * Same lazy pattern, mapping each of the five names to type code 2; all five share that code.
 */
public Hashtable getObjectTypeHash()
{
	if (objectTypeHash == null)
	{
		objectTypeHash = new Hashtable();
			objectTypeHash.put("SUCCESSFULCALLS",new Integer(2));		
			objectTypeHash.put("UNSUCCESSFULCALLS",new Integer(2));		
			objectTypeHash.put("ERRORCALLS",new Integer(2));		
			objectTypeHash.put("GOODQUALITYCALLS",new Integer(2));		
			objectTypeHash.put("POORQUALITYCALLS",new Integer(2));					
	}
	return objectTypeHash;
}
/**
 * Resolves each GET varbind against a value table fetched once up front, so all bindings in one
 * request see the same snapshot.
 */
protected void processGetRequest(Vector listOfVarbinds,Vector listOfNodes,VarBindRequestEvent pe)
{
	SnmpVarBind varb = null;
	AgentNode node = null;
	Vector failedList = new Vector();
	int  nodeSize = listOfNodes.size();
	Hashtable valuesHash = new Hashtable();
	try
	{
		// If the fetch throws, every varbind in the request is marked noSuchInstance and nothing
		// is filled.
		valuesHash = instrumentHandler.getAttributes();
	}
	catch (Exception ex) 
	{
		try 
		{
			// throwNoSuchInstance throws an AgentSnmpException for the request's SNMP version;
			// catching it here turns that one exception into a failure at each position j.
			AgentUtil.throwNoSuchInstance(pe.getVersion());
		}
		catch(AgentSnmpException exp)
		{
			for (int j=0;j<listOfVarbinds.size();j++) 
			{
				failedList.addElement(new VarBindAndFailure(exp,j));
			}
			pe.setFailedList(failedList);
			return ;
		}
	}
	for (int i=0;i<nodeSize;i++)
	{
		try
		{
			node = (AgentNode) listOfNodes.elementAt(i);
			varb = (SnmpVarBind) listOfVarbinds.elementAt(i);
			// A null node means the OID matched no known object in this group.
			if (  node == null)
			{
				AgentUtil.throwNoSuchInstance(pe.getVersion());
			}
			
			// Example: prefix.4.0 has 10 + 2 = 12 elements and passes the check below; prefix.4
			// (11) or prefix.4.0.1 (13) fails with noSuchInstance.
			int oid[] = (int[]) varb.getObjectID().toValue();
			
			//check for the instance length
			if (oid.length != (callsummaryOidRep.length  + 2 ) )
			{
				AgentUtil.throwNoSuchInstance(pe.getVersion());
			}
			
			// inst holds the elements after the group prefix; only its second element, the
			// instance, is checked below.
			int inst[] = AgentUtil.getInstance(oid,callsummaryOidRep.length);
			
			// a scalar instance must be .0
			if (inst[1] != 0)
			{
				AgentUtil.throwNoSuchInstance(pe.getVersion());
			}
			Object toReturn = null;
			
			// Each case looks up its own sub-id in the snapshot; a missing entry gives
			// noSuchInstance instead of a null value, and a value that isn't an Integer fails the
			// cast and gets the generic error in the catch below.
			switch (node.getSubId())
			{
							/*
				* Retrieve the value from hashtable
				*/
				case SUCCESSFULCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(SUCCESSFULCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value0 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value0);
							
				}
				break;
					case UNSUCCESSFULCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(UNSUCCESSFULCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value1 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value1);
							
				}
				break;
					case ERRORCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(ERRORCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value2 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value2);
							
				}
				break;
					case GOODQUALITYCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(GOODQUALITYCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value3 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value3);
							
				}
				break;
					case POORQUALITYCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(POORQUALITYCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value4 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value4);
							
				}
				break;
				default:
				AgentUtil.throwNoSuchInstance(pe.getVersion());
			}
		}
		catch (Exception exp)
		{
			// Failures are sorted three ways: an AgentException is converted for the request's
			// version, an AgentSnmpException is kept as is, and anything else becomes an
			// AgentSnmpException with error status 5; each is logged through utils.handleError and
			// tied to position i.
			if (exp instanceof AgentException)
			{
				AgentException ae = (AgentException)exp;
				AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(),ae);
				utils.handleError(ase);
				failedList.addElement(new VarBindAndFailure(ase,i));
			}
			else if (exp instanceof AgentSnmpException)
			{
				utils.handleError(exp);
				failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp,i));
			}
			else 
			{
				utils.handleError(exp);
				failedList.addElement(new VarBindAndFailure(new AgentSnmpException("Exception occurred: ",(byte)5),i));
			}
		}
		/*
		* Set the object id of the variable binding
		*/
		if (node != null)
		    varb.setObjectID(AgentUtil.getScalarSnmpOID(callsummaryOidRep,node.getSubId()) );
	}
	// During rollback the failure list is not set, so only a normal pass reports errors.
	if (!pe.isRollback()) 
	{
		pe.setFailedList(failedList);
	}
}
 /**
  * Checks each SET varbind as GET does, but reports a missing node or a bad instance as
  * noCreation; every known scalar then fails as notWritable. The loop stops at the first failure,
  * so at most one binding is reported from it.
  */
 protected void processSetRequest(Vector listOfVarbinds,Vector listOfNodes,VarBindRequestEvent pe)
 {
		 SnmpVarBind varb = null;
		AgentNode node = null;
		Vector failedList = new Vector();
		Hashtable toSendHash  = new Hashtable();
		Vector indexList = new Vector();
		Hashtable indexHash = new Hashtable();
		Vector rollbackStack = new Vector();
		int  nodeSize = listOfNodes.size();
		for (int i=0;i<nodeSize;i++)
		{
			try
			{
				node = (AgentNode) listOfNodes.elementAt(i);
				varb = (SnmpVarBind) listOfVarbinds.elementAt(i);
				if (  node == null)
				{
					AgentUtil.throwNoCreation(pe.getVersion());
				}
				
				int oid[] = (int[]) varb.getObjectID().toValue();
				
				//check for the instance length
				if( oid.length != (callsummaryOidRep.length  + 2 ) )
				{
						AgentUtil.throwNoCreation(pe.getVersion());
				}
				
				int inst[] = AgentUtil.getInstance(oid,callsummaryOidRep.length);
				
				// a scalar instance must be .0
				if( inst[1] != 0)
				{
						AgentUtil.throwNoCreation(pe.getVersion());
				}
				
				/*
				* Remember the position of each sub-id so that a failure
				* reported by the instrument can be mapped to its varbind.
				*/
				indexHash.put(new Integer (node.getSubId()),new Integer(i));
				Object value = varb.getVariable();
				/*
				* All scalars of this group are read-only.
				*/
				switch (node.getSubId())
				{
							case SUCCESSFULCALLS:
					{
										AgentUtil.throwNotWritable(pe.getVersion());
							
					}
					break;
								case UNSUCCESSFULCALLS:
					{
										AgentUtil.throwNotWritable(pe.getVersion());
							
					}
					break;
								case ERRORCALLS:
					{
										AgentUtil.throwNotWritable(pe.getVersion());
							
					}
					break;
								case GOODQUALITYCALLS:
					{
										AgentUtil.throwNotWritable(pe.getVersion());
							
					}
					break;
								case POORQUALITYCALLS:
					{
										AgentUtil.throwNotWritable(pe.getVersion());
							
					}
					break;
												// An unknown sub-id inside the group is reported as
												// noSuchInstance, unlike the other checks in this
												// method.
												default:
				AgentUtil.throwNoSuchInstance(pe.getVersion());
				}
			}
			catch (Exception exp)
			{
				if (exp instanceof AgentException)
				{
					AgentException ae = (AgentException)exp;
					
					AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(),ae);
					
					utils.handleError(ase);
					
					failedList.addElement(new VarBindAndFailure(ase,i));
				
					
					// This break leaves the for loop, not a switch, so later varbinds are not
					// examined once one fails.
					break;
				}
				else if(exp instanceof AgentSnmpException)
				{
					utils.handleError(exp);
					failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp,i));
					break;
				}
				else 
				{
					utils.handleError(exp);
					failedList.addElement(new VarBindAndFailure(new AgentSnmpException("Exception occurred: ",(byte)5),i));
					break;
				}
			}
		}
		
		// using toSendHash we invoke setAttributes()
		if (toSendHash.size() > 0)
		{
		 	try
			{
				instrumentHandler.setAttributes(toSendHash,indexList);
			}
			catch (Exception exp)
			{
				if (exp instanceof AgentException)
				{
					// getFailedSubId names the sub-id the instrument was working on when it threw;
					// indexHash maps it back to a varbind position, e.g. sub-id 3 recorded at
					// position 1 yields a failure at position 1.
					Integer temp = instrumentHandler.getFailedSubId();
					temp = (Integer) indexHash.get(temp);
					AgentException ae = (AgentException)exp;
					AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(),ae);
					failedList.addElement(new VarBindAndFailure(ase,temp));
				}
				else
				{
					// Exceptions that are not AgentException are only printed, so the failure list
					// set next has no entry for them.
					exp.printStackTrace();
				}
				pe.setFailedList(failedList);
				return ;
			}
		}
		/*
		* Final exit
		*/
		pe.setFailedList(failedList);
 }

/**
 * GETNEXT first filters the bindings, then getNextExtract fills the ones that remain. A binding
 * that already names an instance (12 or more elements) has no next object within this group and
 * fails with noNextObject; shorter OIDs are kept.
 */
protected void processGetNextRequest(Vector listOfVarbinds,Vector listOfNodes,VarBindRequestEvent pe)
{
	SnmpVarBind varb = null;
	AgentNode node = null;
	Vector failedList = new Vector();
	Vector extractFailedList = new Vector();
	Vector varbVector = new Vector();
	int  nodeSize = listOfNodes.size();
	
	for (int i=0;i<nodeSize;i++)
	{
		// Pads varbVector with null for each earlier binding that failed, so index i here equals
		// position i in listOfVarbinds; e.g. if binding 0 fails, binding 1 is stored at index 1
		// after a null at index 0.
		if (varbVector.size() < i) varbVector.addElement(null);
		try
		{
			node = (AgentNode) listOfNodes.elementAt(i);
			varb = (SnmpVarBind) listOfVarbinds.elementAt(i);
			if (  node == null)
			{
				AgentUtil.throwNoNextObject();
			}
			
			int oid[] = (int[]) varb.getObjectID().toValue();
			
			//check for the instance exist
			int nodeSubId = node.getSubId();
			if(oid.length >= (callsummaryOidRep.length  + 2) )
			{
				AgentUtil.throwNoNextObject();
			}
			node = node.getNearestLeafCell(oid);
			varbVector.addElement(varb);
		}
		catch (Exception exp)
		{
			if (exp instanceof AgentException)
			{
				AgentException ae = (AgentException)exp;
				AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(),ae);
				utils.handleError(ase);
				failedList.addElement(new VarBindAndFailure(ase,i));
				
			}
			else if(exp instanceof AgentSnmpException)
			{
				utils.handleError(exp);
				failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp,i));
			}
			else 
			{
				// Other exceptions are only logged; no failure is recorded for that position.
				utils.handleError(exp);
			}
		}
	}
	// Extraction failures carry varbVector indices, which match request positions because of the
	// padding above; they are appended after the filter failures.
	if(varbVector.size() > 0)
	{
		extractFailedList = getNextExtract(pe,varbVector);
		for(int index=0;index < extractFailedList.size();index++)
		{
			VarBindAndFailure vbfail = (VarBindAndFailure)extractFailedList.elementAt(index);
			failedList.addElement(vbfail);
		}
	}
	pe.setFailedList(failedList);
}

/**
 * Fills each non-null binding with the value of the scalar that follows its OID and returns the
 * failures by position; if the fetch fails, every non-null position is marked noSuchInstance.
 */
public Vector getNextExtract(VarBindRequestEvent pe,Vector varbVector)
{
	Vector failedList = new Vector();
	Hashtable valuesHash = new Hashtable();
	
	int size = varbVector.size();
	
	try
	{
		valuesHash = instrumentHandler.getAttributes();
	}
	catch (Exception ex) 
	{
		try 
		{
			AgentUtil.throwNoSuchInstance(pe.getVersion());
		}
		catch(AgentSnmpException exp)
		{
			for (int j=0;j<size;j++) 
			{
				if (varbVector.elementAt(j) != null)
					failedList.addElement(new VarBindAndFailure(exp,j));
			}
			return failedList;
		}
	}
	/*
	* The values of all scalars are fetched at once and stored in
	* a hashtable; each variable binding is then filled by its columnID.
	*/
	SnmpVarBind varb = null;
	int columnID = 0;
	for (int j=0;j<size;j++)
	{
		try
		{
			varb = (SnmpVarBind) varbVector.elementAt(j);
			if (varb == null) continue;
			
			int oid[] = (int[]) varb.getObjectID().toValue();
			
			// The element right after the prefix picks the scalar; the bare group OID has no such
			// element, so it starts at SUCCESSFULCALLS. Example: prefix gives 1 and prefix.3 gives
			// 3, each answered with that scalar's value; an element outside 1 to 5 reaches default
			// and fails with noSuchInstance.
			columnID = (oid.length > callsummaryOidRep.length) ? oid[callsummaryOidRep.length] : SUCCESSFULCALLS;
			Object toReturn = null;
			switch (columnID)
			{
						/*
				* Retrieve the value from hashtable
				*/
				case SUCCESSFULCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(SUCCESSFULCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value0 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value0);
							
				}
				break;
					case UNSUCCESSFULCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(UNSUCCESSFULCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value1 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value1);
							
				}
				break;
					case ERRORCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(ERRORCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value2 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value2);
							
				}
				break;
					case GOODQUALITYCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(GOODQUALITYCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value3 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value3);
							
				}
				break;
					case POORQUALITYCALLS:
				{
					
								toReturn = valuesHash.get(new Integer(POORQUALITYCALLS));
								if (toReturn == null)
								{
									AgentUtil.throwNoSuchInstance(pe.getVersion());
								}
								SnmpInt value4 = new SnmpInt(((Integer)toReturn));
								varb.setVariable(value4);
							
				}
				break;
				default:
				AgentUtil.throwNoSuchInstance(pe.getVersion());
			}
		}
		catch (Exception exp)
		{
			if (exp instanceof AgentException)
			{
				AgentException ae = (AgentException)exp;
				AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(),ae);
				utils.handleError(ase);
				failedList.addElement(new VarBindAndFailure(ase,j));
			}
			else if (exp instanceof AgentSnmpException) 
			{
				utils.handleError(exp);
				failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp,j));
			}
			else 
			{
				utils.handleError(exp);
				failedList.addElement(new VarBindAndFailure(new AgentSnmpException("Exception occurred: ",(byte)5),j));
			}
		}
		/*
		* Set the object id of the variable binding
		*/
		    varb.setObjectID(AgentUtil.getScalarSnmpOID(callsummaryOidRep,columnID));
	}
	// Positions in this list are indices into varbVector, and null entries are skipped.
	return failedList;
}
}
