/*
 * Serves SNMP get, get-next and set requests for an alarm table whose rows are AlarmEntry objects
 * held in the inherited table model tModelComplete, which is filled at construction through an
 * AlarmTableXMLToVector reader. Each process*Request method first groups the incoming varbinds by
 * row instance, parsed from the OID after the column sub-identifier. It then hands each group to
 * processReadRequest or processWriteRequest, which fill in values or return VarBindAndFailure
 * records that end up on the request event. Every data column is read-only over SNMP; only the row
 * status column is accepted in a set, and it goes through the library's row-status validation,
 * which may create or destroy a row. Rows can also be added from code through
 * createAndAddNewAlarmEntry, and sendTraps turns changed columns into notifications.
 */
package com.adventnet.voip.snmp;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.agent.AgentNode;
import com.adventnet.snmp.snmp2.agent.AgentSnmpException;
import com.adventnet.snmp.snmp2.agent.AgentUtil;
import com.adventnet.snmp.snmp2.agent.BaseTableRequestHandler;
import com.adventnet.snmp.snmp2.agent.ChangeEvent;
import com.adventnet.snmp.snmp2.agent.VarBindAndFailure;
import com.adventnet.snmp.snmp2.agent.VarBindRequestEvent;
import com.adventnet.utilities.common.AgentException;
import com.adventnet.utils.agent.AgentTableModel;
import com.adventnet.utils.agent.RowStatusHandlerInterface;
import com.adventnet.utils.agent.utils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The members tModelComplete, listener, createChangeEvent and fireChangeEvent used below are
 * inherited from BaseTableRequestHandler, since none of them is declared here.
 */
public class AlarmTableRequestHandler extends BaseTableRequestHandler
{

    /**
     * Column sub-identifiers of the table, read from the OID position just after alarmTableOidRep;
     * they drive the switch statements, the values in objectHash and the keys sendTraps expects.
     */
    static final int ALARMID = 1;
    static final int ALARMPROFILE = 2;
    static final int ALARMSEVERITY = 3;
    static final int ALARMMESSAGE = 4;
    static final int ALARMCREATEDTIME = 5;
    static final int ALARMVALUE = 6;
    static final int ALARMSTARTPERIOD = 7;
    static final int ALARMENDTIME = 8;
    static final int ALARMTOTALCALLS = 9;
    static final int ALARMROWSTATUS = 10;
    /**
     * Passed as the column count to AgentUtil.validateAndSetRowStatus; it is one less than the ten
     * column IDs above.
     */
    static final int COLUMNCOUNT = 9;

    /**
     * Table entry OID of twelve sub-identifiers, so in a varbind OID index 12 holds the column and
     * indexes 13 onward hold the row instance; for example ...1.1.4.7 names alarmMessage of the
     * row whose alarm ID is 7.
     */
    private static final int[] alarmTableOidRep = {1,3,6,1,4,1,2162,100,3,11,1,1};

    /**
     * Returns the static array itself, not a copy, so a caller that changes it changes the prefix
     * every request method here uses to find columns and instances.
     */
    public static int[] getAlarmTableOidRep()
    {
        return alarmTableOidRep;
    }

  	public int[] getOidRep()
	{
		return getAlarmTableOidRep();
	}

    /**
     * Agent that supplies new AlarmEntry instances and the trap sender, and is also handed to the
     * row-status validation.
     */
    AdventNet_VQManager_Agent agentName = null;

    /**
     * Created once per handler and passed to AgentUtil.validateAndSetRowStatus on each row-status
     * set, so whatever that call keeps in it persists between requests.
     */
    private Hashtable virtualEntries = null;
    /**
     * Both maps are built lazily on first request by getObjectHash and getObjectTypeHash and
     * reused afterwards.
     */
    private java.util.Hashtable objectHash ,objectTypeHash;

    /**
     * Lists each column sub-identifier from 1 to 10, the row status column included.
     */
    protected int[] getSubidList()
    {
        int[] subidList = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        return subidList;
    }

    /**
     * Creates the table model and the row-status store before the reader is built, because the
     * reader is constructed and run immediately after.
     */
    public  AlarmTableRequestHandler(AdventNet_VQManager_Agent agentRef)
    {
        tModelComplete = new AgentTableModel();
        virtualEntries = new Hashtable();
        this.agentName = agentRef;

        // The file read is AlarmTable.xml inside xmlFiles/AdventNet-VQManager-MIB under the agent
        // directory.
        AlarmTableXMLToVector xmlToVector = new AlarmTableXMLToVector( AdventNet_VQManager_Agent.agentDir+File.separator+"xmlFiles"+ File.separator + "AdventNet-VQManager-MIB","AlarmTable.xml", agentName);
        // Any failure while reading the file is swallowed, so the handler still starts and serves
        // whatever the model holds.
        try{
            xmlToVector.readFromFile();
        }
        catch(Exception e){}
        // The reader is registered as update listener and then given a back reference to this
        // handler, after its initial read has finished.
        this.addUpdateListener(xmlToVector);

        xmlToVector.setTableRequestHandler(this);
        // Write-each-time is turned off; processSetRequest instead calls listener.writeIntoFile
        // once at the end of each set request.
        super.setWriteEachTime(false);
    }

    public  java.util.Hashtable getObjectHash()
    {
        // Maps each column's upper-case name to its sub-identifier, e.g. "ALARMMESSAGE" to 4.
        if(objectHash==null)
        {
            objectHash = new Hashtable();
            objectHash.put("ALARMID",new Integer(ALARMID));
            objectHash.put("ALARMPROFILE",new Integer(ALARMPROFILE));
            objectHash.put("ALARMSEVERITY",new Integer(ALARMSEVERITY));
            objectHash.put("ALARMMESSAGE",new Integer(ALARMMESSAGE));
            objectHash.put("ALARMCREATEDTIME",new Integer(ALARMCREATEDTIME));
            objectHash.put("ALARMVALUE",new Integer(ALARMVALUE));
            objectHash.put("ALARMSTARTPERIOD",new Integer(ALARMSTARTPERIOD));
            objectHash.put("ALARMENDTIME",new Integer(ALARMENDTIME));
            objectHash.put("ALARMTOTALCALLS",new Integer(ALARMTOTALCALLS));
            objectHash.put("ALARMROWSTATUS",new Integer(ALARMROWSTATUS));
        }
        return objectHash;
    }

    // 2 = integer type, 4 = octet string type
    public java.util.Hashtable getObjectTypeHash()
    {
        // Built on first call; each code matches how processReadRequest wraps the column: SnmpInt
        // for 2, and SnmpString, built from a String or a byte array, for 4.
        if(objectTypeHash==null)
        {
            objectTypeHash = new Hashtable();
            objectTypeHash.put("ALARMID",new Integer(2));
            objectTypeHash.put("ALARMPROFILE",new Integer(4));
            objectTypeHash.put("ALARMSEVERITY",new Integer(2));
            objectTypeHash.put("ALARMMESSAGE",new Integer(4));
            objectTypeHash.put("ALARMCREATEDTIME",new Integer(4));
            objectTypeHash.put("ALARMVALUE",new Integer(4));
            objectTypeHash.put("ALARMSTARTPERIOD",new Integer(4));
            objectTypeHash.put("ALARMENDTIME",new Integer(4));
            objectTypeHash.put("ALARMTOTALCALLS",new Integer(2));
            objectTypeHash.put("ALARMROWSTATUS",new Integer(2));
        }
        return objectTypeHash;
    }

    //for get request
    protected java.util.Vector processReadRequest(VarBindRequestEvent pe,AlarmEntry entry,Vector attributesList,Hashtable varbindIndexHash )
    {
		// Fills each varbind in attributesList, all of which address the given entry, from that
		// entry's getters, and returns one VarBindAndFailure per varbind that fails, carrying the
		// varbind's position taken from varbindIndexHash; varbinds that succeed produce no record.
		SnmpVarBind varb = null;
		Vector failedList = new Vector();
        int columnID   = 0;
        int index = 0;
		for(int i = 0;i<attributesList.size();i++)
		{
			varb = (SnmpVarBind)attributesList.elementAt(i);
			int[] oid = (int[])varb.getObjectID().toValue();
            // An OID with nothing after the table prefix has no column, so it is treated as
            // ALARMID, which the switch below always refuses.
            if(oid.length < alarmTableOidRep.length+1)
            {
                columnID = ALARMID;
            }
            else
            {
                // Index 12 is the column, e.g. 4 (alarmMessage) for ...1.1.4.7.
                columnID = oid[alarmTableOidRep.length];
            }
            SnmpVar snmpVar;

            // a row status varbind carrying the integer 6 is answered with 7
            if((columnID==10) && (((snmpVar = varb.getVariable()).getType())==2) && ((int)((Integer)snmpVar.getVarObject())==6))
            {
                varb.setVariable(new SnmpInt(7));
            }
            else
		{
                    try
                    {
			// Only active rows (row status 1) are readable; the row status column is exempt so a
			// manager can still see the state of an inactive row.
			if((!checkForRowStatus(entry)) && (columnID!=10))
			{
                            // inactive row: refuse the column when several varbinds are requested
                            if(pe.getVarBindList().size() > 1)
                            {
                                // The varbind is refused with noAccess, so a get-next does not
                                // stop on this row while it is not active.
                                SnmpOID objectId = AgentUtil.getColumnarOid(alarmTableOidRep,columnID,entry.getInstanceOID());
                                varb.setObjectID(objectId);
                                AgentUtil.throwNoAccess(pe.getVersion());
                            }
                            // The inactive row is refused with noAccess. In a get-next that
                            // failure moves the walk on to the next row.
                            AgentUtil.throwNoAccess(pe.getVersion());
			}
		    	    Object toReturn = null;

                    switch(columnID)
					{
						// The index column is never returned; in a get-next this makes every row
						// fail for column 1, so the walk ends with noNextObject.
						case ALARMID:
                            AgentUtil.throwNoSuchInstance(pe.getVersion());
							break;

						case ALARMPROFILE:
                            // A null attribute value is reported as noSuchInstance rather than as
                            // an empty value.
                            toReturn = entry.getAlarmProfile();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            SnmpString alarmProfileValue = new SnmpString((String)toReturn);
                            varb.setVariable(alarmProfileValue);
                            break;

						case ALARMSEVERITY:
                            toReturn = entry.getAlarmSeverity();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            SnmpInt alarmSeverityValue = new SnmpInt((Integer)toReturn);
                            varb.setVariable(alarmSeverityValue);
                            break;

						case ALARMMESSAGE:
                            toReturn = entry.getAlarmMessage();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            SnmpString alarmMessageValue = new SnmpString((String)toReturn);
                            varb.setVariable(alarmMessageValue);
                            break;

						case ALARMCREATEDTIME:
                            toReturn = entry.getAlarmCreatedTime();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            // The time columns are held as byte arrays and sent as octet strings,
                            // matching type code 4 in getObjectTypeHash.
                            SnmpString alarmCreatedTimeValue = new SnmpString((byte[])toReturn);
                            varb.setVariable(alarmCreatedTimeValue);
                            break;

						case ALARMVALUE:
                            toReturn = entry.getAlarmValue();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            SnmpString alarmValueValue = new SnmpString((String)toReturn);
                            varb.setVariable(alarmValueValue);
                            break;

						case ALARMSTARTPERIOD:
                            toReturn = entry.getAlarmStartPeriod();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            SnmpString alarmStartPeriodValue = new SnmpString((byte[])toReturn);
                            varb.setVariable(alarmStartPeriodValue);
                            break;

						case ALARMENDTIME:
                            toReturn = entry.getAlarmEndTime();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            SnmpString alarmEndTimeValue = new SnmpString((byte[])toReturn);
                            varb.setVariable(alarmEndTimeValue);
                            break;

						case ALARMTOTALCALLS:
                            toReturn = entry.getAlarmtotalCalls();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            SnmpInt alarmTotalCallsValue = new SnmpInt((Integer)toReturn);
                            varb.setVariable(alarmTotalCallsValue);
                            break;

						case ALARMROWSTATUS:
                            toReturn = entry.getAlarmRowStatus();
                            if(toReturn==null)
                                AgentUtil.throwNoSuchInstance(pe.getVersion());

                            SnmpInt alarmRowStatusValue = new SnmpInt((Integer)toReturn);
                            varb.setVariable(alarmRowStatusValue);
                            break;

						// Column numbers above 10 fall here and are reported as noSuchInstance.
						default:
                            AgentUtil.throwNoSuchInstance(pe.getVersion());
                            break;
					}
		}
                    catch(Exception exp)
                    {
                        // Failures are recorded against the varbind's position in the whole
                        // request, not its position within this row's list.
                        index =  ((Integer)varbindIndexHash.get(varb)).intValue();
                        if(exp instanceof AgentException)
                        {
                            AgentException ae = (AgentException)exp;
                            AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(),ae);
                            utils.handleError(ase);
                            failedList.addElement(new VarBindAndFailure(ase,index));
                        }
                        else if(exp instanceof AgentSnmpException)
                        {
                            utils.handleError(exp);
                            failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp,index));
                        }
                        else
                        {
                            utils.handleError(exp);
                            // Any exception that is neither AgentException nor AgentSnmpException
                            // becomes a generic AgentSnmpException with status 5.
                            failedList.addElement(new VarBindAndFailure(new AgentSnmpException("Exception occurred: ", (byte)5),index));
                        }
                    }

                    // Runs after success and failure alike: the OID is rewritten to this entry's
                    // column OID, so a get-next reply names the row actually read, and a failed
                    // attempt is overwritten when the next row is tried.
                    SnmpOID objectId = AgentUtil.getColumnarOid(alarmTableOidRep,columnID,entry.getInstanceOID());
                    varb.setObjectID(objectId);
                }
            }


		return failedList;

    }

    //for set request
	public Vector  processWriteRequest(String instanceString,Vector list,VarBindRequestEvent pe,Hashtable varbindIndexHash )
    {
		// Applies the varbinds of one row instance, given as instanceString, and returns their
		// failures; only the row status column is writable, every other known column fails
		// notWritable and an unknown column fails noCreation.
		SnmpVar indexVar[] = null;
		Hashtable trapHash = new Hashtable();
		Vector columnsList = new Vector();
		AlarmEntry entry = null;
		SnmpVarBind varb = null;
		Hashtable toSendHash = new Hashtable();
		Vector failedList = new Vector();
		Hashtable indexHash = new Hashtable();
		Integer index = new Integer(0);
        int[] instArray = utils.stringToIntArray(instanceString);

        try
        {
	    	indexVar = new SnmpVar[1];
	    	byte[] type = {2};
            // The instance must resolve as one integer index (type 2), the alarm ID; a null result
            // fails with wrongValue.
            indexVar = AgentUtil.resolveIndex( instArray,type);

           	if(indexVar==null)
           		AgentUtil.throwWrongValue(pe.getVersion());
        }
        catch(Exception ex)
        {
            // On an index failure only the row's first varbind is reported and nothing in the row
            // is written.
            varb = (SnmpVarBind)list.elementAt(0);
            index =  (Integer)varbindIndexHash.get(varb);
            failedList.addElement(new VarBindAndFailure((AgentSnmpException)ex,index));
            return failedList;
        }


		// Holds validateAndSetRowStatus's result; when true, the entry receives its alarm ID from
		// the resolved index.
		boolean forGoAndWait = false;
		entry = (AlarmEntry)tModelComplete.get(instArray);
		if(entry !=null)
		{
            try
            {
            	// An existing row that is not active starts with row status 3 (NOT_READY) queued,
            	// so it is written back as 3 unless a row status varbind in this request replaces
            	// it.
            	if(checkForRowStatus(entry)==false)
            		toSendHash.put(new Integer(ALARMROWSTATUS),new Integer(3));
            }
            catch(Exception exp)
			{
				exp.printStackTrace();
			}

		}

		// The loop breaks at the first failing varbind, so later varbinds for the same row are not
		// examined.
		int size = list.size();
        for(int i = 0;i<size;i++)
		{
            try
            {
				varb = (SnmpVarBind)list.elementAt(i);
				SnmpVar snmpVar = varb.getVariable();

				int[] oid = (int[])varb.getObjectID().toValue();
	            int columnID   = oid[alarmTableOidRep.length];//since Object id also returns instance prefixed with the oid

				index =  (Integer)varbindIndexHash.get(varb);
				// Remembers each column's request position so that a failure raised later by
				// setAttributes can be traced back to its varbind.
				indexHash.put(new Integer(columnID),index);

			    switch(columnID)
			    {
			      	case ALARMID:
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMPROFILE:
							
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMSEVERITY:
														
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMMESSAGE:
														
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMCREATEDTIME:
														
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMVALUE:
														
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMSTARTPERIOD:
														
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMENDTIME:
														
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMTOTALCALLS:
														
						AgentUtil.throwNotWritable(pe.getVersion());
						break;

			      	case ALARMROWSTATUS:
						SnmpInt varInt = (SnmpInt)snmpVar;
						int nRowStatus = varInt.intValue();
						// Drops the queued status 3 so that the requested value decides what is
						// written.
						if(toSendHash.size() > 0)
						{
                            toSendHash.remove(new Integer(ALARMROWSTATUS));
						}
                        if(entry == null)
                        {
                            // No row exists yet, so a fresh entry from the agent is kept in the
                            // field entryToAdd as the candidate for creation.
                            entryToAdd = this.agentName.getAlarmEntryInstance();
                        }
                        RowStatusHandlerInterface rowEntry = (RowStatusHandlerInterface)entry;
                        RowStatusHandlerInterface rowEntryToAdd = entryToAdd;
                        // Hands the existing row (null when absent), the candidate, the instance,
                        // the shared virtualEntries and the table model to the library, which
                        // validates the requested transition against them.
                        forGoAndWait = AgentUtil.validateAndSetRowStatus(snmpVar,pe,virtualEntries,rowEntry,rowEntryToAdd,instArray,tModelComplete,COLUMNCOUNT,agentName,"AlarmTableRequestHandler");
						if(forGoAndWait)
						{
                            if(entry == null)
                            {
                               // A newly created row becomes the entry that later receives
                               // setAttributes.
                               entry = entryToAdd;
                            }
                            // The alarm ID comes from the OID instance: setting row status on
                            // ...1.1.10.7 gives the row alarm ID 7.
                            entry.setAlarmID((Integer)indexVar[0].getVarObject());
						}
						
			      	// createAndWait (5) queues status 3; e.g. ...1.1.10.7 = 5 on an absent row
			      	// takes the candidate as the entry when validation returns true, and then
			      	// writes 3 to it through setAttributes.
			      	if(nRowStatus == 5){
				     toSendHash.put(new Integer(ALARMROWSTATUS),new Integer(3));
				   }
			     	if(nRowStatus == 6)
			     {
				    // destroy (6) empties the queue, so nothing is written to the entry after the
				    // loop.
				    entry = null;
				    toSendHash.clear();
				}
							// Removing before adding keeps ALARMROWSTATUS in columnsList exactly
							// once, at the end.
							columnsList.removeElement(new Integer(ALARMROWSTATUS));	
                                                columnsList.addElement(new Integer(ALARMROWSTATUS));
						break;

			      	default:
                        AgentUtil.throwNoCreation(pe.getVersion());
                        break;
			    }
            }
            catch(Exception exp)
			{
				// During rollback the queued values are dropped so the entry is not written.
				if(pe.isRollback())
				{
                    toSendHash.clear();
				}
				if(exp instanceof AgentException)
				{
					AgentException ae = (AgentException)exp;
					AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(),ae);
                    failedList.addElement(new VarBindAndFailure(ase,index));
					utils.handleError(ase);
				}
				else if(exp instanceof AgentSnmpException)
				{
						utils.handleError(exp);
						failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp,index));
				}
				else
				{
						utils.handleError(exp);
						failedList.addElement(new VarBindAndFailure(new AgentSnmpException("Exception occurred: ", (byte)5),index));
				}
					break;
            }
		}

		// Queued values are written in one call; an AgentException from it names the failing
		// column through getFailedSubId, which indexHash maps back to a request position.
		if(toSendHash.size() > 0)
		{
     	try
     	{
				entry.setAttributes(toSendHash,columnsList);
				if(trapHash.size() > 0)
				{
						sendTraps(trapHash);
				}
				}
				catch(Exception exp)
		{
				if(exp instanceof AgentException)
				{
					Integer temp = entry.getFailedSubId();
					temp = (Integer)indexHash.get(temp);
					AgentException ae = (AgentException)exp;
					AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(),ae);
                    failedList.addElement(new VarBindAndFailure(ase,temp));
				}
				else
				exp.printStackTrace();
		}
                }
		return failedList;
	}

    /*this method Must be implemented if the getrequest to
    table objects needs to be processed */
    protected void  processGetRequest(Vector varbinds,Vector nodes,VarBindRequestEvent pe)
    {
        // Groups the varbinds by row instance in first-seen order, then answers each group with
        // processReadRequest against the matching row, or with noSuchInstance for every varbind in
        // the group when the row is absent.
        AlarmEntry entry  = null;
        SnmpVarBind varb = null;
        AgentNode node = null;
        Hashtable instanceAttributesMap = new Hashtable();
        Vector instanceList = new Vector();
        String insString = null;
        int[] instArray = null;
        Vector attributesList = null;
        Vector failedList = new Vector();
        Hashtable varbindIndexHash = new Hashtable();
        Vector readFailedList = new Vector();
        int[] oid = null;
        int columnID  = 0;
        int index = 0;
        int varSize = varbinds.size();
        for(int i = 0;i<varSize;i++)
        {
            varb = (SnmpVarBind)varbinds.elementAt(i);
            node = (AgentNode)nodes.elementAt(i);
            varbindIndexHash.put(varb,new Integer(i));
            oid = (int[])varb.getObjectID().toValue();
            // A change event is fired for every varbind before validation, even for one that then
            // fails.
            ChangeEvent ce = createChangeEvent((byte)-96,node.getSubId(),varb,oid);
            fireChangeEvent(ce);
            try
            {
                // An OID needs the table prefix, a column and at least one instance
                // sub-identifier, 14 sub-identifiers in all; anything shorter fails
                // noSuchInstance.
                if(oid.length < alarmTableOidRep.length+2)
                        AgentUtil.throwNoSuchInstance(pe.getVersion());

                // Everything from index 13 on is the instance, e.g. {7} for ...1.1.4.7; its string
                // form keys instanceAttributesMap and instanceList.
                instArray = AgentUtil.getInstance(oid,alarmTableOidRep.length+1);
                insString = utils.intArrayToString(instArray);
                if(!instanceAttributesMap.containsKey(insString))
                {
                    instanceList.addElement(insString);
                    attributesList = new Vector();
                    attributesList.addElement(varb);
                    instanceAttributesMap.put(insString,attributesList);
                }
                else
                {
                    attributesList = (Vector)instanceAttributesMap.get(insString);
                    attributesList.addElement(varb);
                    instanceAttributesMap.put(insString,attributesList);
                }
            }
            catch(com.adventnet.snmp.snmp2.agent.AgentSnmpException e)
            {
                failedList.addElement(new VarBindAndFailure(e,i));
            }
        }
        for(int j = 0 ;j <instanceList.size();j++)
        {
            insString = (String)instanceList.elementAt(j);
            instArray = utils.stringToIntArray(insString);
            entry = (AlarmEntry)tModelComplete.get(instArray);
            attributesList = (Vector)instanceAttributesMap.get(insString);
            if(entry ==null)
            {
                for(int k=0;k<attributesList.size();k++)
                {
                    varb = (SnmpVarBind)attributesList.elementAt(k);
                    oid = (int[])varb.getObjectID().toValue();
                    columnID = oid[alarmTableOidRep.length];
                    if((columnID==10) && (varb.getVariable().getType()==2))
                        varb.setVariable(new SnmpInt(6));
                    try
                    {
                        AgentUtil.throwNoSuchInstance(pe.getVersion());
                    }
                    catch(com.adventnet.snmp.snmp2.agent.AgentSnmpException e)
                    {
                        index =  ((Integer)varbindIndexHash.get(varb)).intValue();
                        failedList.addElement(new VarBindAndFailure(e,index));
                    }
                }
            }
            else
            {
                // Failures from this row are merged into the request's overall list.
                readFailedList = processReadRequest(pe,entry,attributesList,varbindIndexHash);
                for(int failIndex =0;failIndex<readFailedList.size();failIndex++)
                {
                    VarBindAndFailure vbfail  = (VarBindAndFailure)readFailedList.elementAt(failIndex);
                    failedList.addElement(vbfail);
                }
            }


        }
        // The failed list is left unset on the event during rollback.
        if(!pe.isRollback()) pe.setFailedList(failedList);
    }


    /*this method Must be implemented if the setRequest to
    the table object needs to be processed */
    protected void  processSetRequest(Vector varbinds,Vector nodes,VarBindRequestEvent pe)
    {
        // Groups the varbinds by instance as processGetRequest does, writes each group through
        // processWriteRequest, and stops at the first instance that reports any failure, leaving
        // later instances unwritten.
        SnmpVarBind varb = null;
        AgentNode node = null;
        Hashtable instanceAttributesMap = new Hashtable();
        Vector instanceList = new Vector();
        String insString = null;
        int[] instArray = null;
        Vector attributesList = null;
        Vector failedList = new Vector();
        Hashtable varbindIndexHash = new Hashtable();
        Vector writeFailedList = new Vector();
        int[] oid = null;
        int varSize = varbinds.size();
        for(int i = 0;i<varSize;i++)
        {
            varb = (SnmpVarBind)varbinds.elementAt(i);
            node = (AgentNode)nodes.elementAt(i);
            varbindIndexHash.put(varb,new Integer(i));
            oid = (int[])varb.getObjectID().toValue();
            ChangeEvent ce = createChangeEvent((byte)-93,node.getSubId(),varb,oid);
            fireChangeEvent(ce);
            try
            {
                // An OID too short to carry an instance fails noCreation, and the grouping loop
                // stops at that varbind.
                if(oid.length < alarmTableOidRep.length+2)
                        AgentUtil.throwNoCreation(pe.getVersion());

                instArray = AgentUtil.getInstance(oid,alarmTableOidRep.length+1);
                insString = utils.intArrayToString(instArray);
                if(!instanceAttributesMap.containsKey(insString))
                {
                    instanceList.addElement(insString);
                    attributesList = new Vector();
                    attributesList.addElement(varb);
                    instanceAttributesMap.put(insString,attributesList);
                }
                else
                {
                    attributesList = (Vector)instanceAttributesMap.get(insString);
                    attributesList.addElement(varb);
                    instanceAttributesMap.put(insString,attributesList);
                }
            }
            catch(com.adventnet.snmp.snmp2.agent.AgentSnmpException e)
            {
                failedList.addElement(new VarBindAndFailure(e,i));
                pe.setFailedList(failedList);
                break;
            }
        }
        for(int instanceIndex = 0 ;instanceIndex <instanceList.size();instanceIndex++)
        {
            insString = (String)instanceList.elementAt(instanceIndex);
            attributesList = (Vector)instanceAttributesMap.get(insString);
            // Each call receives only its own instance's varbinds plus the request-wide position
            // map for error reporting.
            writeFailedList = processWriteRequest(insString,attributesList,pe,varbindIndexHash);
            int size = writeFailedList.size();
            if(size>0){
            for(int z=0;z<size;z++)
            {
                VarBindAndFailure vbfail  = (VarBindAndFailure)writeFailedList.elementAt(z);
                failedList.addElement(vbfail);

            }
            break;
            }
        }

        // When a listener is set, the table is written out once per set request, whether or not a
        // row failed.
        if(listener != null)
        listener.writeIntoFile();

        pe.setFailedList(failedList);
    }


	//this method Must be implemented if the getnextrequest to
    //the table objects needs to be processed
    protected void  processGetNextRequest(Vector varbinds,Vector nodes,VarBindRequestEvent pe)
    {
        // Answers each instance group with the first row after that instance on which every
        // varbind of the group reads without failure; varbinds without an instance go into a FIRST
        // group that starts from the table's first row.
        AlarmEntry entry  = null;
        SnmpVarBind varb = null;
        AgentNode node = null;
        Hashtable instanceAttributesMap = new Hashtable();
        Vector instanceList = new Vector();
        String insString = null;
        int[] instArray = null;
        Vector attributesList = null;
        Vector failedList = new Vector();
        Hashtable varbindIndexHash = new Hashtable();
        Vector readFailedList = new Vector();
        Vector firstVector = new Vector();
        int[] oid = null;
        int index = 0;
        int varSize = varbinds.size();
        for(int i = 0;i<varSize;i++)
        {
            varb = (SnmpVarBind)varbinds.elementAt(i);
            node = (AgentNode)nodes.elementAt(i);
            varbindIndexHash.put(varb,new Integer(i));
            oid = (int[])varb.getObjectID().toValue();
            ChangeEvent ce = createChangeEvent((byte)-95,node.getSubId(),varb,oid);
            fireChangeEvent(ce);
            // An OID with no instance, such as a table or column OID, asks for the first row.
            if(oid.length < alarmTableOidRep.length+2)
            {
                firstVector.addElement(varb);
            }
            else
            {
                instArray = AgentUtil.getInstance(oid,alarmTableOidRep.length+1);
                insString = utils.intArrayToString(instArray);
                if(!instanceAttributesMap.containsKey(insString))
                {
                    instanceList.addElement(insString);
                    attributesList = new Vector();
                    attributesList.addElement(varb);
                    instanceAttributesMap.put(insString,attributesList);
                }
                else
                {
                    attributesList = (Vector)instanceAttributesMap.get(insString);
                    attributesList.addElement(varb);
                    instanceAttributesMap.put(insString,attributesList);
                }
            }
        }

        if(firstVector.size()>0)
        {
            // FIRST is appended after all real instances, so it is processed last.
            instanceList.addElement("FIRST");
            instanceAttributesMap.put("FIRST",firstVector);
        }
        for(int j = 0 ;j <instanceList.size();j++)
        {
            insString = (String)instanceList.elementAt(j);
            attributesList = (Vector)instanceAttributesMap.get(insString);
            if(insString.equals("FIRST"))
            {
                entry = (AlarmEntry)tModelComplete.getFirstEntry();
            }
            else
            {
                instArray = utils.stringToIntArray(insString);
                // The search starts at the row after the requested instance.
                entry = (AlarmEntry)tModelComplete.getNext(instArray);
            }
            // Each row with any failure is skipped and the whole group retried on the next row;
            // e.g. an inactive row refuses non-status columns with noAccess, so the walk moves
            // past it.
            while(entry !=null)
            {
                readFailedList = processReadRequest(pe,entry,attributesList,varbindIndexHash);
                if(readFailedList.size()>0)
                {
                    entry = (AlarmEntry)tModelComplete.getNext(entry.getInstanceOID());
                }
                else
                {
                    break;
                }
            }
            // No row satisfied the group, so every varbind in it fails noNextObject.
            if(entry==null)
            {
                for(int k=0;k<attributesList.size();k++)
                {
                    varb = (SnmpVarBind)attributesList.elementAt(k);
                    try
                    {
                        AgentUtil.throwNoNextObject();
                    }
                    catch(com.adventnet.snmp.snmp2.agent.AgentSnmpException e)
                    {
                        index =  ((Integer)varbindIndexHash.get(varb)).intValue();
                        failedList.addElement(new VarBindAndFailure(e,index));
                    }
                }
            }
        }
        pe.setFailedList(failedList);
    }

    //This will call the sendTrap() method of the corresponding Trap handler for the traps to be send
    public void sendTraps(Hashtable trapHash)
    {
        // For each column key in trapHash, whose value is the row instance, names that object
        // under alarmTable and sends major, clear, critical and warning traps in that order;
        // columns other than ID, profile, message and value send nothing.
        Hashtable notifHash = new Hashtable();
        Vector objectVec = new Vector();
        Hashtable instanceHash = new Hashtable();

        Enumeration enums = trapHash.keys();
        while(enums.hasMoreElements())
        {
            Integer column = (Integer)enums.nextElement();
            int [] instance = (int[])trapHash.get(column);
            switch(column.intValue())
            {
                case ALARMID:
                    objectVec.addElement("alarmID");
                    notifHash.put("alarmTable",objectVec);
                    instanceHash.put("alarmTable",instance);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerMajorTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerClearTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerCriticalTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerWarningTrap(notifHash,instanceHash,null);
                    break;
                case ALARMPROFILE:
                    objectVec.addElement("alarmProfile");
                    notifHash.put("alarmTable",objectVec);
                    instanceHash.put("alarmTable",instance);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerMajorTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerClearTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerCriticalTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerWarningTrap(notifHash,instanceHash,null);
                    break;
                case ALARMMESSAGE:
                    objectVec.addElement("alarmMessage");
                    notifHash.put("alarmTable",objectVec);
                    instanceHash.put("alarmTable",instance);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerMajorTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerClearTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerCriticalTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerWarningTrap(notifHash,instanceHash,null);
                    break;
                case ALARMVALUE:
                    objectVec.addElement("alarmValue");
                    notifHash.put("alarmTable",objectVec);
                    instanceHash.put("alarmTable",instance);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerMajorTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerClearTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerCriticalTrap(notifHash,instanceHash,null);
                    agentName.getAdventNet_VQManager_AgentTrap().sendVqManagerWarningTrap(notifHash,instanceHash,null);
                    break;
                default:
                        break;
            }
            // objectVec and instanceHash are reused for every key, so they are emptied after each
            // one; notifHash keeps pointing at the same objectVec.
            objectVec.removeAllElements();
            instanceHash.clear();
        }

    }

    //-------------------------ROW STATUS IMPLEMENTATION---------------------------------------------------------//

        private AlarmEntry entryToAdd = null;
        /**
         * Row status codes; the literals 1, 3, 5 and 6 used above carry these meanings (ACTIVE,
         * NOT_READY, CREATE_AND_WAIT, DESTROY), and processReadRequest answers a DESTROY query
         * with VIRTUAL.
         */
        private static final int ACTIVE = 1,
            NOT_IN_SERVICE = 2,
            NOT_READY = 3,
            CREATE_AND_GO = 4,
            CREATE_AND_WAIT = 5,
            DESTROY = 6,
            VIRTUAL = 7;

        private void remove(AlarmEntry alarmentry) throws AgentSnmpException
        {
            // Rows are owned by the table model, so removal and insertion are delegated to it.
            this.tModelComplete.deleteRow(alarmentry);
        }

        private void  addRow(AlarmEntry alarmentry) throws AgentSnmpException
        {
            this.tModelComplete.addRow(alarmentry);
        }

        // Returns true if the row status of the entry is active (1)
        boolean checkForRowStatus(AlarmEntry alarmentry) throws AgentException
        {
                if(alarmentry.getAlarmRowStatus().intValue()==1)
                {
                        return true;
                }
                return false;
        }


        /**
        *  This will create the alarmentry with the valueForAlarmID as the instance.
        */
        public boolean createAndAddNewAlarmEntry (Integer valueForAlarmID,java.lang.String valueForAlarmProfile,java.lang.Integer valueForAlarmSeverity,java.lang.String valueForAlarmMessage,byte[] valueForAlarmCreatedTime,java.lang.String valueForAlarmValue,byte[] valueForAlarmStartPeriod,byte[] valueForAlarmEndTime,java.lang.Integer valueForAlarmtotalCalls,java.lang.Integer valueForAlarmRowStatus)
        {
            // The alarm ID alone forms the row instance, so it must be unique across rows for the
            // add to succeed.
            String instString = createInstanceForAlarmEntry(valueForAlarmID);
            return createAndAddAlarmEntry(instString,valueForAlarmID,valueForAlarmProfile,valueForAlarmSeverity,valueForAlarmMessage,valueForAlarmCreatedTime,valueForAlarmValue,valueForAlarmStartPeriod,valueForAlarmEndTime,valueForAlarmtotalCalls,valueForAlarmRowStatus);
        }
        
        /**
        * This will create / return a String for a given instance,given the index attributes of the entry.
        */
        
         public String createInstanceForAlarmEntry (Integer valueForAlarmID)
        {
            // Builds a one-element instance from the alarm ID and returns its string form, e.g. ID
            // 42 gives the instance {42}.
            int[] inst = null;
            int[] ins = null;

            int insInt = valueForAlarmID.intValue();
            ins = new int[]{insInt};
            inst = utils.addIntArrays(inst,ins);

            return utils.intArrayToString(inst);
        }
         
         
        /**
        * This will create the AlarmEntry for the given values and add it in the table model
        */
        public boolean createAndAddAlarmEntry(String instString,Integer valueForAlarmID,java.lang.String valueForAlarmProfile,java.lang.Integer valueForAlarmSeverity,java.lang.String valueForAlarmMessage,byte[] valueForAlarmCreatedTime,java.lang.String valueForAlarmValue,byte[] valueForAlarmStartPeriod,byte[] valueForAlarmEndTime,java.lang.Integer valueForAlarmtotalCalls,java.lang.Integer valueForAlarmRowStatus)
        {
            // Returns false without any change when a row already exists at the instance, so a
            // duplicate alarm ID is never added twice.
            int[] inst = utils.stringToIntArray(instString);
            if(tModelComplete.tableGet(inst) != null)
                return false;

            AlarmEntry entry = agentName.getAlarmEntryInstance();
            // An exception from a setter or from addRow is printed and false is returned.
            try
            {
                // The entry is filled completely, instance OID first, before addRow inserts it
                // into the table model.
                entry.setInstanceOID(inst);

                entry.setAlarmID(valueForAlarmID);

                entry.setAlarmProfile(valueForAlarmProfile);

                entry.setAlarmSeverity(valueForAlarmSeverity);

                entry.setAlarmMessage(valueForAlarmMessage);

                entry.setAlarmCreatedTime(valueForAlarmCreatedTime);

                entry.setAlarmValue(valueForAlarmValue);

                entry.setAlarmStartPeriod(valueForAlarmStartPeriod);

                entry.setAlarmEndTime(valueForAlarmEndTime);

                entry.setAlarmtotalCalls(valueForAlarmtotalCalls);

                entry.setAlarmRowStatus(valueForAlarmRowStatus);
			    addRow(entry);
            }
            catch(Exception ee)
            {
        		ee.printStackTrace();
        		return false;
            }
            return true;
    }

}
