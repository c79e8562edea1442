/*
 * Answers SNMP Get, GetNext and Set requests for three read-only integer scalars under the fixed
 * base OID sipOidRep. Get and GetNext take one snapshot of values per request from
 * instrumentHandler.getAttributes(), a Hashtable keyed by Integer subids 1 to 3, and write each
 * value into its varbind as an SnmpInt. GetNext first checks each varbind, then hands those that
 * pass to getNextExtract, which picks the object from the OID and rewrites the OID to
 * base.subid.0. Set checks each OID and then rejects it, because no object is writable. Every
 * method gathers failures as VarBindAndFailure entries that carry the varbind's index, and passes
 * them to the request event with setFailedList.
 */
package com.adventnet.voip.snmp;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpVar;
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

/**
 * This class handles Get, Set and Getnext requests.
 * 
 */

public class SipRequestHandler extends SimpleRequestHandler {    
    /**
     * Subids of the three scalars. Each one is the OID component right after the base, the subid
     * the agent node reports, and the Integer key looked up in the map that getAttributes returns.
     */
    static   final int SIPINVITES = 1;
    static   final int SIPREGISTRATIONS = 2;
    static   final int SIPERRORS = 3;
    /**
     * The base has ten components, so a scalar instance OID is the base plus a subid plus 0,
     * twelve components in all, for example 1.3.6.1.4.1.2162.100.3.13.2.0.
     */
    private static   final int[] sipOidRep = { 1, 3, 6, 1, 4, 1, 2162, 100, 3,13};

    /**
     * Returns the array itself, not a copy. Every request method reads it for length checks and to
     * build OIDs, so callers must not change its contents.
     */
    public static int[] getSipOidRep(){
        return sipOidRep;
    }

    /**
     * Registers this handler at the same base OID that the request methods check against.
     */
    @Override
    public int[] getOidRep() {
        return getSipOidRep();
    }

    /**
     * Lists the same three subids as the constants above, one per scalar object.
     */
    protected int[] getSubidList(){int[] subidList = {1,2,3};
    return subidList;} 

    SipInstrument instrument=null;
    private Hashtable objectHash;
    private Hashtable objectTypeHash;
    public AdventNet_VQManager_Agent agentName;
    
    /**
     * Keeps the reference and registers it through addInstrumentHandler. Get and GetNext read
     * their values through instrumentHandler.getAttributes().
     */
    public void setSipInstrument(SipInstrument sip){
        instrument=sip;
        addInstrumentHandler(sip);
    }

    public SipRequestHandler(AdventNet_VQManager_Agent agentRef){
        agentName = agentRef;
    }

    /**
     * Built on the first call and then cached, so every later call returns the same table that
     * maps each object name to its subid.
     */
    public Hashtable getObjectHash(){
        if(objectHash==null){
            objectHash = new Hashtable();
            objectHash.put("SIPINVITES", new Integer(SIPINVITES));
            objectHash.put("SIPREGISTRATIONS", new Integer(SIPREGISTRATIONS));
            objectHash.put("SIPERRORS", new Integer(SIPERRORS));
            
        }
        return objectHash;
    }

    /**
     * Built once, like getObjectHash, and maps every object name to the same type value, 2.
     */
    public Hashtable getObjectTypeHash(){
        if(objectTypeHash==null){
            objectTypeHash = new Hashtable();
       	    objectTypeHash.put("SIPINVITES", new Integer(2));
            objectTypeHash.put("SIPREGISTRATIONS", new Integer(2));
            objectTypeHash.put("SIPERRORS", new Integer(2));
            
        }
        return objectTypeHash;
    }



    /**
     * Fills each varbind from one attribute snapshot, chosen by its node's subid, and records one
     * failure per bad varbind without stopping at it.
     */
    protected void processGetRequest (Vector listOfVarbinds, Vector listOfNodes, VarBindRequestEvent pe) { 

        SnmpVarBind  varb =null;
        AgentNode node =null;
        Vector failedList = new Vector();

        int nodeSize = listOfNodes.size();
        Hashtable valuesHash = new Hashtable();
        int j=0;
        
        // Called once, before the loop, so all varbinds in one request see the same values.
        try{
            valuesHash=instrumentHandler.getAttributes();
        }
        catch(Exception exp){
            // Any failure while reading, including an unset handler, fails every varbind, indexes
            // 0 to n-1, with no-such-instance. The method returns before the loop, and this list
            // is set even during rollback.
            try{
                // The following method throws AgentSnmpException
                AgentUtil.throwNoSuchInstance(pe.getVersion());
            }
            catch(AgentSnmpException ex){
                for(j=0; j<listOfVarbinds.size(); j++) {
                    failedList.addElement(new VarBindAndFailure(ex, j));
                }
                pe.setFailedList(failedList);
                return;
            }
        }
        
        // Position i in listOfNodes and in listOfVarbinds refers to the same request varbind, and
        // i is the index recorded on failure.
        for (int i=0; i< nodeSize; i++) {
            try {
                
                node = (AgentNode) listOfNodes.elementAt (i);
                varb = (SnmpVarBind) listOfVarbinds.elementAt (i); 
                
                // A varbind with no matching node in the tree gets no-such-instance.
                if ( node == null)
                    {
                        // The following method throws AgentSnmpException
                        AgentUtil.throwNoSuchInstance(pe.getVersion());
                    }				
                int oid[] = (int[])(varb.getObjectID()).toValue();
                
                // Exactly twelve components are accepted. Both base.2 (eleven) and base.2.0.1
                // (thirteen) fail.
                if ( oid.length != sipOidRep.length + 2){
                    // The following method throws AgentSnmpException            
                    AgentUtil.throwNoSuchInstance(pe.getVersion());
                }
                
                int[] inst = AgentUtil.getInstance( oid, sipOidRep.length );
                
                // Scalar objects only have the instance 0
                if(inst[1] != 0)
                    AgentUtil.throwNoSuchInstance(pe.getVersion());
                
                Object toReturn = null;
                
                // The node's subid chooses the value. For example, a node with subid 3 reads key
                // 3, SIPERRORS.
                switch (node.getSubId()) {
                    
                    case SIPINVITES:
                        // A missing key gives no-such-instance. The value must be an Integer; any
                        // other type throws ClassCastException, which the generic branch below
                        // reports.
                        toReturn = valuesHash.get(new Integer(SIPINVITES));
                        if( toReturn == null ){
                            AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                        }
                      
                             SnmpInt invitesValue = 
                            new SnmpInt ( ((Integer)toReturn).intValue() );
                        
                        varb.setVariable( (SnmpVar)invitesValue );
                        break;
                        
                    case SIPREGISTRATIONS:
                        toReturn = valuesHash.get(new Integer(SIPREGISTRATIONS));
                        if( toReturn == null ){
                            AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                        }
                              
                            SnmpInt registrationsValue = 
                            new SnmpInt ( ((Integer)toReturn).intValue() );
                        
                        
                        varb.setVariable( (SnmpVar)registrationsValue );
                        break;
                        
                    case SIPERRORS:
                        toReturn = valuesHash.get(new Integer(SIPERRORS));
                        if( toReturn == null ){
                            AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                        }
                                 
                            SnmpInt errorsValue = 
                            new SnmpInt ( ((Integer)toReturn).intValue() );

                        
                        varb.setVariable( (SnmpVar)errorsValue );
                        break;
                        
                    default:
                        // The following method throws AgentSnmpException
                        AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                        
                }
            } // end of try for each varbind 
            
            catch ( Exception exp) {
                
                // Each branch adds exactly one failure at index i, and the loop then goes on, so
                // one bad varbind does not stop the others.
                if( exp instanceof AgentException ) {
                    // converting the AgentException to AgentSnmpException
                    
                    AgentException ae = (AgentException) exp;
                    
                    AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(), ae);
                    
                    // use this method to handle errors by yourself (by log-files etc.)
                    utils.handleError (ase);
                    failedList.addElement(new VarBindAndFailure(ase, i));
                }
                else {		
                    if( exp instanceof AgentSnmpException ) {		
                        
                        // handle errors by yourself (by log-files etc.)
                        utils.handleError (exp);
                        failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp, i));
                    }
                    else {				
                        
                        // handle errors by yourself (by log-files etc.)
                        utils.handleError (exp);
                        // Any other exception, such as a non-Integer value in the snapshot,
                        // becomes an AgentSnmpException with this message and error code 5.
                        failedList.addElement(new VarBindAndFailure (new AgentSnmpException 
                            ("Exception occurred: ", (byte) 5), i));
                        
                    }
                }			
            }
              
            // This also runs for failed varbinds that have a node, so each such response carries
            // the OID rebuilt from the base and the node's subid.
            if (node != null)
                varb.setObjectID(AgentUtil.getScalarSnmpOID( sipOidRep, node.getSubId() ));
          
        } // end of for each varbind
        // During a rollback the failures are still worked out, but they are not handed to the
        // event.
        if(!pe.isRollback()){
            pe.setFailedList(failedList);
        }
    }

    /**
     * Set validates the OID of each Varbind.
     * All objects of this group are read-only, so every set fails
     * as not writable.
     */

    protected void processSetRequest (Vector listOfVarbinds, Vector listOfNodes, VarBindRequestEvent pe) { 

        // Set never passes a value on. Each varbind is checked and then rejected, and the catch
        // blocks below end the loop at the first failure.
        SnmpVarBind  varb =null;
        AgentNode node =null;
        Vector failedList = new Vector();
        Hashtable toSendHash = new Hashtable();
        Vector indexList = new Vector();
        // When setAttributes validation fails, we need to find the index
        // in the given list of varbinds, for the failed subid
        // This hashtable is used to map the subid and vector index of the 
        // corresponding varbind
        Hashtable indexHash= new Hashtable();
        Vector tempBindVector = new Vector();

        int nodeSize = listOfNodes.size();
        
        // Every path through the try body throws: bad node, bad length, nonzero instance, known
        // subid (not writable) or unknown subid. So for a non-empty request the loop stops at
        // index 0 with exactly one failure, and later varbinds are not examined.
        for (int i=0; i< nodeSize; i++) {
            
            try {
                
                node = (AgentNode) listOfNodes.elementAt (i);
                varb = (SnmpVarBind) listOfVarbinds.elementAt (i); 
                
                // Unlike Get, a missing node is reported as no-creation, the error for a set on an
                // object that does not exist.
                if ( node == null)
                    {
                        // The following method throws AgentSnmpException
                        AgentUtil.throwNoCreation( pe.getVersion() );
                    }				
                int oid[] = (int[])(varb.getObjectID()).toValue();
                
                // The same twelve-component rule as Get applies, but a wrong length gives
                // no-creation here.
                if ( oid.length != sipOidRep.length + 2){
                    // The following method throws AgentSnmpException
                    
                    AgentUtil.throwNoCreation( pe.getVersion() );
                }
                
                int[] inst = AgentUtil.getInstance( oid, sipOidRep.length );
                
                // Scalar objects only have the instance 0
                if(inst[1] != 0)
                    AgentUtil.throwNoCreation(pe.getVersion());
                
                indexHash.put(new Integer(node.getSubId()), new Integer(i));
                SnmpVar var=varb.getVariable();
                // All three known subids are read-only, so each one fails as not writable. An
                // unknown subid gives no-such-instance.
                switch (node.getSubId()) {
                    
                    case SIPINVITES:
                         
                            AgentUtil.throwNotWritable( pe.getVersion() );
                            
                            break;
                        
                    case SIPREGISTRATIONS:
                        
                            AgentUtil.throwNotWritable( pe.getVersion() );
                            
                            break;
                        
                    case SIPERRORS:
                        
                            AgentUtil.throwNotWritable( pe.getVersion() );
                            
                            
                            break;
                        
                        default:
                        // The following method throws AgentSnmpException
                        AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                }
            } // end of try for each varbind 
            
            catch ( Exception exp) {
                
                if( exp instanceof AgentException ) {
                    // converting the AgentException to AgentSnmpException
                    
                    AgentException ae = (AgentException) exp;
                    
                    AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(), ae);
                    
                    // use this method to handle errors by yourself (by log-files etc.)
                    utils.handleError (ase);
                    failedList.addElement(new VarBindAndFailure(ase, i));
                    // This break, and the two below, end the whole varbind loop, not just this
                    // catch, so only the first failure is reported.
                    break;
                }
                else {		
                    if( exp instanceof AgentSnmpException ) {		
                        
                        // handle errors by yourself (by log-files etc.)
                        utils.handleError (exp);
                        failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp, i));
                        break;
                    }
                    else {				
                        
                        // handle errors by yourself (by log-files etc.)
                        utils.handleError (exp);
                        failedList.addElement(new VarBindAndFailure (new AgentSnmpException 
                            ("Exception occurred: ", (byte) 5), i));
                        break;
                    }
                }			
            }
        } // end of for each varbind
        if(toSendHash.size()>0){
            try{    
                instrumentHandler.setAttributes(toSendHash,indexList);
            }
            catch(Exception exp){
                if(exp instanceof AgentException){
                    Integer temp = instrumentHandler.getFailedSubId();    
                    temp=(Integer)indexHash.get(temp);
                    AgentException ae = (AgentException) exp;
                    AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(), 
                        ae);
                    failedList.addElement(new VarBindAndFailure(ase, temp));
                }
                else{
                    exp.printStackTrace();
                }
                pe.setFailedList(failedList);
                return;
            }      
        }
        // Set even during a rollback. Given the loop above, the list is empty only when
        // listOfNodes is empty.
        pe.setFailedList(failedList);
    }


    /**
     * Checks each varbind's OID, then delegates value lookup and OID rewriting to getNextExtract,
     * and merges both sets of failures.
     */
    protected void processGetNextRequest (Vector listOfVarbinds, Vector listOfNodes, VarBindRequestEvent pe) { 
        SnmpVarBind  varb =null;
        AgentNode node =null;
        Vector failedList = new Vector();
        Vector extractFailedList = new Vector();
        Vector varbVector = new Vector();

        int nodeSize = listOfNodes.size();
        
        for(int i=0; i< nodeSize; i++) {
            // Worked case: if varbind 0 fails, varbVector is still empty at i=1, so 0 < 1 adds a
            // null, and varbind 1 then lands at index 1.
            if (varbVector.size() < i) varbVector.addElement(null);
            
            try {
                node = (AgentNode) listOfNodes.elementAt(i);
                varb = (SnmpVarBind) listOfVarbinds.elementAt(i); 
                
                // With no node there is nothing after this OID in this group, so it fails as no
                // next object.
                if(node == null) {				
                    // The following method throws AgentSnmpException
                    AgentUtil.throwNoNextObject();
                }
                
                int oid[] = (int[])(varb.getObjectID()).toValue();
                
                int subid = node.getSubId();
                
                // Any OID of twelve or more components, such as base.1.0, is rejected. Only
                // shorter OIDs, such as base or base.2, reach getNextExtract.
                if (oid.length >= sipOidRep.length+2 ) {
                    
                    // We are throwing error, since we do not have any tabular objects
                    
                    AgentUtil.throwNoNextObject();
                    
                }
                
                node = node.getNearestLeafCell (oid);
                varbVector.addElement(varb);    
            }
            catch (Exception exp) {
                // AgentException is converted to AgentSnmpException, and AgentSnmpException is
                // kept as it is. Either way the failure is recorded at index i.
                if(exp instanceof AgentException) {
                    
                    // converting the AgentException to AgentSnmpException
                    AgentException ae = (AgentException) exp;
                    AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(), ae);
                    
                    // use this method to handle errors by yourself (by log-files etc.)
                    utils.handleError (ase);
                    failedList.addElement(new VarBindAndFailure(ase, i));
                    
                }
                else {
                    
                    if( exp instanceof AgentSnmpException ) {		
                        
                        // handle errors by yourself (by log-files etc.)
                        utils.handleError (exp);
                        failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp, i));
                        
                    }
                    else {				
                        
                        // handle errors by yourself (by log-files etc.)
                        utils.handleError (exp);
                        
                    }					
                    
                }
            }
        }
        
        // Only varbinds that passed the checks are extracted. Earlier failed varbinds hold a null
        // place in varbVector, so the positions getNextExtract reports match listOfVarbinds.
        if(varbVector.size()>0) {
            // Each index that getNextExtract reports is a position in varbVector, which the null
            // placeholders keep equal to the position in listOfVarbinds.
            extractFailedList = getNextExtract(pe, varbVector);
            
            for(int k=0;k<extractFailedList.size();k++){
                VarBindAndFailure vbfail = (VarBindAndFailure)extractFailedList.elementAt(k);
                failedList.addElement(vbfail);
            }
        }
        
        // Unlike Get, GetNext sets the list whether or not the event is a rollback.
        pe.setFailedList(failedList);
    }

    /**
     * Gets attributes from the instrument handler and fills them into
     * the given varbinds.
     */

    public Vector getNextExtract(VarBindRequestEvent pe, Vector varbVector) {

        
        // Fills the varbinds in place and returns only the failures, each indexed by its position
        // in varbVector.
        Vector failedList = new Vector();
        Hashtable valuesHash = new Hashtable();

        int size=varbVector.size();
 
        try{
            // One snapshot serves every varbind in the vector, as in processGetRequest.
            valuesHash=instrumentHandler.getAttributes();
        }
        catch(Exception exp){
            try{
                // The following method throws AgentSnmpException
                AgentUtil.throwNoSuchInstance(pe.getVersion());
            }
            catch(AgentSnmpException ex){
                // If reading fails, every non-null entry fails with no-such-instance at its own
                // index. Null placeholders are skipped because they were reported as failures
                // earlier.
                for(int j=0; j<size; j++) {
                    if (varbVector.elementAt(j) != null)
                        failedList.addElement(new VarBindAndFailure(ex, j));
                }
                return failedList;
            }
        }    

        SnmpVarBind  varb =null;

        int columnID=0;
        for (int j=0; j< size; j++) {
            try {
                varb=(SnmpVarBind)varbVector.elementAt(j);
                // The continue also skips the OID rewrite at the bottom of the loop, so
                // placeholders are never touched.
                if (varb == null) continue;
                
                int oid[] = (int[])(varb.getObjectID()).toValue();
                
                // The subid right after the base picks the object. For example, a request for
                // base.2 is answered from subid 2, and its OID becomes base.2.0. An OID with no
                // subid after the base starts at the first object.
                columnID = (oid.length > sipOidRep.length) ? oid[sipOidRep.length] : SIPINVITES;
                
                Object toReturn = null;
                
                // An unknown component, for example from base.7, gives no-such-instance, but the
                // bottom of the loop still rewrites that OID to base.7.0.
                switch (columnID) {
                    
                    case SIPINVITES :
                        
                        toReturn = valuesHash.get(new Integer(SIPINVITES));
                        // A missing key gives no-such-instance. Otherwise the stored Integer
                        // becomes the varbind's SnmpInt value.
                        if( toReturn == null ){
                            AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                        }
                        else{
                      
                             SnmpInt invitesValue = 
                            new SnmpInt((Integer)toReturn);
                        
                            
                        varb.setVariable( (SnmpVar)invitesValue );
                        }
                        break;
                        
                    case SIPREGISTRATIONS :
                        
                        toReturn = valuesHash.get(new Integer(SIPREGISTRATIONS));
                        if( toReturn == null ){
                            AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                        }
                        else{
                              
                            SnmpInt registrationsValue = 
                            new SnmpInt((Integer)toReturn);
                        
                           
                            varb.setVariable( (SnmpVar)registrationsValue );
                        }
                        break;
                        
                    case SIPERRORS :
                        
                        toReturn = valuesHash.get(new Integer(SIPERRORS));
                        if( toReturn == null ){
                            AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                        }
                        else{
                                 
                            SnmpInt errorsValue = 
                            new SnmpInt((Integer)toReturn);
                        
                       
                            varb.setVariable( (SnmpVar)errorsValue );
                        }
                        break;
                        
                    default:
                        
                        AgentUtil.throwNoSuchInstance ( pe.getVersion () );
                        
                }
                
            } // end of try for each varbind

            catch (Exception exp) {
                
                // The same mapping as Get applies: a converted AgentException, a kept
                // AgentSnmpException, or error code 5 for anything else, each recorded at index j.
                if(exp instanceof AgentException) {
                    
                    // converting the AgentException to AgentSnmpException
                    AgentException ae = (AgentException) exp;
                    AgentSnmpException ase = AgentUtil.convertToAgentSnmpException(pe.getVersion(), ae);
                    
                    // use this method to handle errors by yourself (by log-files etc.)
                    utils.handleError (ase);
                    failedList.addElement(new VarBindAndFailure(ase, j));
                    
                }
                else {
                    
                    if( exp instanceof AgentSnmpException ) {		
                        
                        // handle errors by yourself (by log-files etc.)
                        utils.handleError (exp);
                        failedList.addElement(new VarBindAndFailure((AgentSnmpException)exp, j));
                        
                    }
                    else {				
                        
                        // handle errors by yourself (by log-files etc.)
                        utils.handleError (exp);
                        failedList.addElement(
                            new VarBindAndFailure (new AgentSnmpException 
                                ("Exception occurred: ", (byte) 5), j));
                        
                    }					
                    
                }
            }
            
            // Runs after success or failure for each non-null varbind. For example, a request for
            // the base itself, or for any OID of ten or fewer components, is rewritten to
            // base.1.0.
            varb.setObjectID(AgentUtil.getScalarSnmpOID( sipOidRep, columnID ));
        }
        // processGetNextRequest appends these entries after its own checking failures.
        return failedList;
    }
}
