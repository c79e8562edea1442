/*
 * Turns parsed CDR and CMR call records into VqmRow rows for call details, participants,
 * bandwidth, QoS and per-participant summaries, hands them to a VQDataStore and a VoIPIndexDO
 * cache, and feeds call statistics to a StatMaintainer. A single, lazily created instance owns
 * static maps that link a record's call identifier to the generated call id, participant
 * identifiers to participant ids, and call ids to call legs, codecs and already processed CMR
 * senders. processCDRRecord must see a call before processCMRRecord can attach bandwidth and QoS
 * to it, because the CMR path reads the participant ids, call legs and init time that the CDR path
 * stored. sync writes endpoint statistics and every store, then empties all maps and rebuilds the
 * cache, so records are only matched with records that arrived since the last sync. The three
 * instance entry points are synchronized on the one instance.
 */
package com.adventnet.voip.server.cdr;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.la.util.pe.Record;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.voip.server.cdr.util.VoIPCDRUtil;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.CommonCache;
import com.adventnet.voip.server.util.StatMaintainer;
import com.adventnet.voip.server.util.VQDataStore;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VoIPIndexDO;
import com.adventnet.voip.server.util.VqmRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains the callIdentifier <---> callID maps, the partIdentifier ---> callPartID map
 * and the callIdentifier ---> participant ids map.
 *
 * there is only one instance of this class.
 * <P>
 * Class acts as a catridge class which parse the incoming CDR and CMR records and moulds to individual components
 * <p>
 * @see VqmRow
 * @see CommonCache
 * @see VoIPCDRUtil
 * 
 *  */


public class CDRProcessor
{
    /**
     *A static instance of this class.
     */
    private static CDRProcessor cdrProcessor = null;
    
    private static final Logger LOGGER = Logger.getLogger(CDRProcessor.class.getName());
    
    /**
     * Contains callIdentifier vs callID as its key value pairs
     */
    private static Hashtable callIdenVsCallID = null;
    
    /**
     * Contains partIdentifier vs callPartID as its key value pairs.
     */
    private static Hashtable partIdenVsPartID = null;
    
    /**
     * Contains callIdentifier vs the list of caller and callee participant ids
     */
    private static Hashtable callIdenVspartIden = null;
    
    /**
     *Contains the callID vs codecID
     */
    private static Hashtable callIdenVscodecID = null;
    
    /**
     * Contains callID vs callIdentifier as its key value pairs
     */
    private static Hashtable<Object, String> callIdVsCallIden = null;
    
    /**
    * Contains callIdentifier as key and the call init time which can be used
    *  as rolling time.
    */
    private static Hashtable<String, Long> callIdenVscallInitTime = null;
    
    /**
     * Contains callID vs the CMR identifiers already processed for that call
     */
    private static Hashtable<Object, List> callVsProcessedParticipant = null;
    
    /**
    * used to hold the call leg identifier for the initiator(initCallLegIdentifier)
    * and callee(partCallLegIdentifier) for a call
    */
    
    private static Hashtable<Object, String> callIDVsInitCallLeg = null;//for init QOS
    /**
     * Filled together with callIDVsInitCallLeg from each CDR; processCMRRecord removes an entry
     * once a CMR for that leg is handled.
     */
    private static Hashtable<Object, String> callIDVsPartCallLeg = null;//for part QOS
    /**
     * Call identifiers whose bandwidth rows were already written from a CMR, so later CMRs of the
     * same call add no further PartBWInfo rows.
     */
    private static ArrayList callIdentifierList = null;
    /**
     * PartState rows keyed "INIT_" or "PART_" plus the call id (CallPartInfo column 2), read back
     * by updateCallEndStat with the same keys.
     */
    private static Hashtable<String, VqmRow> partStateHash = null;
    /**
     * Cisco syslog only: holds the CallPartInfo row of the first record of a call, keyed "INIT_"
     * or "PART_" plus the call id, until the second record of that call arrives.
     */
    private static Hashtable<String, VqmRow> callPartInfoHash = null;
    
    
    /**
     * In-memory rows indexed by initializeIndexes; replaced by a new instance on every sync,
     * unlike the maps, which are cleared in place.
     */
    private static VoIPIndexDO cache = null;
    /**
     * Receives every row this class builds; sync writes it out through store().
     */
    private static VQDataStore vqDataStore = null;
    /**
     * The CDR format id of Cisco syslog records, which describe one side of a call per record and
     * so need two records to complete a call.
     */
    private static final Integer CISCO_SYSLOG = 6;
    /**
     * Set last during initialization, so a null value means initialization has not yet succeeded
     * and getInstance retries it.
     */
    private static StatMaintainer statMaintainer = null;
    
    /**
     * Private so that getInstance is the only way to obtain the processor.
     */
    private CDRProcessor()
    {
    }
    
    public static synchronized CDRProcessor getInstance()
    {
        // The maps are static but created only here, on the first call. If initialization throws,
        // the instance is still returned and the next call runs this block again, because
        // statMaintainer is still unset.
        if (cdrProcessor == null || statMaintainer == null)
        {
            // On a retry this replaces the instance, but all state is static, so references
            // returned earlier still work on the same maps.
            cdrProcessor = new CDRProcessor();
            try
            {
                /*
                 * initialize the common VoIP cache
                 */
                CallHandler.initVoIPCache();
                callIdenVsCallID = new Hashtable();
                callIdVsCallIden = new Hashtable();
                partIdenVsPartID = new Hashtable();
                callIdenVspartIden = new Hashtable();
                callIdenVscodecID = new Hashtable();
                callIdenVscallInitTime = new Hashtable();
                partStateHash = new Hashtable();
                callPartInfoHash = new Hashtable();
                callIDVsInitCallLeg = new Hashtable();
                callIDVsPartCallLeg = new Hashtable();
                callIdentifierList = new ArrayList();
                callVsProcessedParticipant = new Hashtable();
                cache = new VoIPIndexDO();
                // Must run after the cache is created and before any row is added, because
                // cache.getRow lookups rely on these indexes.
                initializeIndexes();
                vqDataStore = new VQDataStore("CDRSyslogData");
                statMaintainer = new StatMaintainer(vqDataStore);
            }
            catch (Exception exp)
            {
                LOGGER.log(Level.SEVERE, "Unable to initialize the call handler cache..", exp);
            }
        }
        return cdrProcessor;
    }
    
    public synchronized void sync() throws DataAccessException
    {
    	try{
    	// Runs first because it reads the participant map, partStateHash and cached rows that the
    	// finally block empties.
    	updateCallEndStat();
    	// the common cache and the call cache, whose store holds the EndpointsList rows of the
    	// phones the records discovered (CallHandler.addSieveInfo)
    	CallHandler.sync();
    	statMaintainer.sync();
    	vqDataStore.store();
    	}finally{
    	    // Runs even when a store step throws, so no state carries into the next interval; a
    	    // CMR that arrives after sync for a call seen before it finds no participant list and
    	    // is dropped.
    	    callIdenVsCallID.clear();
            callIdVsCallIden.clear();
            partIdenVsPartID.clear();
            callIdenVspartIden.clear();
            callIdenVscallInitTime.clear();
            partStateHash.clear();
            callPartInfoHash.clear();
            callIdenVscodecID.clear();
            callIdentifierList.clear();
            callVsProcessedParticipant.clear();
            callIDVsInitCallLeg.clear();
            callIDVsPartCallLeg.clear();
            // A new cache replaces the old one and must get its indexes again before the next
            // record is processed.
            cache = new VoIPIndexDO();
            initializeIndexes();
    	}
    	
    }
    
  /**
   * Indexes column 1 of each cached table; for CallDetails that column is the call id, and for
   * PartBWInfo it is the participant id set in addBandwidthInfo.
   */
  private static void initializeIndexes() throws DataAccessException
  {
      final int[] callID=new int[]{1};
      cache.addIndex("CallDetails",callID);
      final int[] callPartSummary=new int[]{1};
      cache.addIndex("CallPartSummary",callPartSummary);
      final int[] partBWInfo=new int[]{1};
      cache.addIndex("PartBWInfo",partBWInfo);
  }


    public synchronized void processCDRRecord(Record cdrRecord)
   {  
       // A null or empty result means the record could not be parsed, and the method returns
       // without touching any state.
       Hashtable recordDetails = VoIPCDRUtil.processRecord(cdrRecord);
       if (recordDetails == null || recordDetails.size() <= 0)
       {  
           return;      //No need to proceed this further
       }
       try
       {
           String initURL = (String) recordDetails.get("CALLER_URL");
           String partURL = (String) recordDetails.get("CALLEE_URL");
           // A record whose caller and callee URLs are equal is dropped before any row is built.
           if (initURL != null && partURL != null)
           {
               if (initURL.equals(partURL))
               {
                   return;     //don't proceed further
               }
           }
           // CallHandler.sieve decides from the untrimmed URLs whether this pair is processed at
           // all; false drops the record.
           if (!CallHandler.sieve(initURL, partURL))
           {
               return;     //don't proceed further
           }
           initURL = VoIPCommonUtil.getTrimmedURL(initURL);
           partURL = VoIPCommonUtil.getTrimmedURL(partURL);
           String formatStrID = (String) recordDetails.get("CDR_FORMAT_ID");
           // A missing or non-numeric format id throws NumberFormatException, which is not caught
           // below and so reaches the caller.
           Integer formatID = Integer.parseInt(formatStrID);
          
           String callIdentifier = (String) recordDetails.get("CALL_IDENTIFIER");
           // Both sides are boxed Integers compared by reference; the match works because
           // Integer.valueOf returns a shared instance for values from -128 to 127, and 6 is in
           // that range. A new identifier is always handled; a known one is handled again only for
           // syslog, whose second record completes the call.
           if (callIdenVsCallID == null || !callIdenVsCallID.containsKey(callIdentifier) || formatID == CISCO_SYSLOG)
           {
               // addCallInfo returns null only for a syslog record whose identifier is already
               // mapped; the call id then comes from the map.
               VqmRow callDetails = addCallInfo(recordDetails, formatID);
               Object callID = null;
               Object callerPartId = null;
               Object calleePartId = null;
               ArrayList partInfo = new ArrayList();

               if (callDetails != null)
               {
                   callID = callDetails.get(1);
               }
               else
               {
                   callID = callIdenVsCallID.get(callIdentifier);
               }
              
               // Stored per call id so processCMRRecord can tell whether a CMR reports the
               // initiator or the partner leg; a later record for the same call overwrites them.
               String initCallLeg = (String) recordDetails.get("ORG_CALLER_IDENTIFIER");
               String partCallLeg = (String) recordDetails.get("DEST_CALLEE_IDENTIFIER");
             
               if (initCallLeg != null)
               {
                   callIDVsInitCallLeg.put(callID, initCallLeg);//initiator
               }
               if (partCallLeg != null)
               {
                   callIDVsPartCallLeg.put(callID, partCallLeg);//partner
               }
              
               VqmRow initDetails = null;
               VqmRow partDetails = null;
               VqmRow initBWInfo = null;
               VqmRow partBWInfo = null;
               VqmRow initState = null;
               VqmRow partState = null;
               int callOrigin = 0;

               if (formatID == CISCO_SYSLOG)
               {
                   // Only syslog records carry CALL_ORIGIN, and parseInt throws if it is missing.
                   callOrigin = Integer.parseInt((String) recordDetails.get("CALL_ORIGIN"));
               }
             
               // For syslog the caller side is added only when callOrigin is 2 and the callee side
               // only when it is 1, so each syslog record adds one side; other formats add both
               // sides whenever the URL is present.
               if (initURL != null && !(formatID == CISCO_SYSLOG && callOrigin != 2))//dont add the details if the call is incoming in case of Syslog
               {
                   initDetails = addCallParticipantInfo(callID, recordDetails, true);//true means the caller
                   callerPartId = initDetails.get(1);
                   initBWInfo = addBandwidthInfo(callIdentifier, callerPartId, recordDetails, true);//argument
                   //for initBandwidth;
                   initState = new VqmRow("PartState");
                   initState.set(4, initURL);
                   initState.set(6, recordDetails.get("CALLER_IP"));
                   initState.set(5, recordDetails.get("CALLER_NAME"));
                   initState.set(8, VoIPCommonUtil.getPhoneID(initURL));
                   // Column 2 of the CallPartInfo row is the call id, so call id 42 gives the key
                   // "INIT_42", which updateCallEndStat reads back.
                   partStateHash.put("INIT_" + initDetails.get(2), initState);
    
                   if (formatID == CISCO_SYSLOG)
                   {
                       // Kept so that the second syslog record of the call, which carries the
                       // other side, can still reach this row.
                       callPartInfoHash.put("INIT_" + callID, initDetails);
                   }
               }
               if (partURL != null && !(formatID == CISCO_SYSLOG && callOrigin != 1))//dont add
                   // the details if the call is outgoing in case of Syslog
               {
                   partDetails = addCallParticipantInfo(callID, recordDetails, false);//false
                   // means
                   // the
                   // part
                   // or
                   // callee
                   calleePartId = partDetails.get(1);
                   partBWInfo = addBandwidthInfo(callIdentifier, calleePartId, recordDetails, false);//argument
                   // for partBandWidth;
                   partState = new VqmRow("PartState");
                   partState.set(4, partURL);
                   partState.set(6, recordDetails.get("CALLEE_IP"));
                   partState.set(5, recordDetails.get("CALLEE_NAME"));
                   partState.set(8, VoIPCommonUtil.getPhoneID(partURL));
                   partStateHash.put("PART_" + partDetails.get(2), partState);
                   if (formatID == CISCO_SYSLOG)
                   {
                       callPartInfoHash.put("PART_" + callID, partDetails);
                   }
               }
               if (formatID == CISCO_SYSLOG)
               {
                   if (initURL != null && callOrigin == 2)
                   {
                       // Maps the participant identifier (column 5) to the participant id (column
                       // 1), which processCMRRecord uses to look up the sender of a CMR.
                       partIdenVsPartID.put(initDetails.get(5), initDetails.get(1));
                   }
                   if (partURL != null && callOrigin == 1)
                   {
                       partIdenVsPartID.put(partDetails.get(5), partDetails.get(1));
                   }
                   /*
                    * the call identifier was already seen, so this record completes the call
                    */
    
                   if (callIdenVsCallID.containsKey(callIdentifier))
                   {
                       // Removing the forward mapping lets a later record with the same identifier
                       // start a new call, while the reverse entry in callIdVsCallIden stays so
                       // findCallId can still resolve CMRs for this call.
                       callID = callIdenVsCallID.remove(callIdentifier);
                       if (callDetails != null)
                           cache.deleteRow(callDetails);
    
                       if (initURL != null)
                       {
                           if (initDetails == null)
                           {
                               // This record carries only the other side, so the row from the
                               // first record is taken from callPartInfoHash.
                               initDetails = callPartInfoHash.get("INIT_" + callID);
                           }
                           partIdenVsPartID.remove(initDetails.get(5));
                           partState = partStateHash.get("PART_" + initDetails.get(2));
    
                           callPartInfoHash.remove("INIT_" + callID);
                       }
    
                       if (partURL != null)
                       {
                           if (partDetails == null)
                           {
                               partDetails = callPartInfoHash.get("PART_" + callID);
                           }
                           partIdenVsPartID.remove(partDetails.get(5));
                           initState = partStateHash.get("INIT_" + partDetails.get(2));
                           callPartInfoHash.remove("PART_" + callID);
                       }

                       // The cached CallDetails row added by the first record is found through the
                       // column 1 index and reported as a completed call.
                       VqmRow tempCallDetailsRow = cache.getRow("CallDetails", 1, "CallDetails", callID);
                       statMaintainer.updateCompleteCallStat(tempCallDetailsRow);
                   }
                   else
                   {
                       // First syslog record of a call: maps the identifier both ways and caches
                       // the row, and the statistics wait for the second record.
                       callIdenVsCallID.put(callIdentifier, callID);
                       callIdVsCallIden.put(callID, callIdentifier);
                       cache.addRow(callDetails);
                   }
               }
               else//all records except cisco syslog
               {
    
                   // Non-syslog records describe the whole call, so the call is mapped and
                   // reported as complete at once.
                   callIdenVsCallID.put(callIdentifier, callID);
                   callIdVsCallIden.put(callID, callIdentifier);
    
                   String initName = (String) recordDetails.get("CALLER_NAME");
                   Long initIPAddress = (Long) recordDetails.get("CALLER_IP");
                   String partName = (String) recordDetails.get("CALLEE_NAME");
                   Long partIPAddress = (Long) recordDetails.get("CALLEE_IP");
                   
                   statMaintainer.updateCompleteCallStat(callDetails);
               }
               // Merges with the ids stored by an earlier record: a syslog record with origin 2
               // stores [c1, null], and the later origin-1 record brings callee c2 but no caller,
               // so the list becomes [c1, c2].
               ArrayList prevPartInfo = (ArrayList) callIdenVspartIden.get(callIdentifier);
               if (prevPartInfo != null && callerPartId == null)
                   callerPartId = prevPartInfo.get(0);
               if (prevPartInfo != null && calleePartId == null)
                   calleePartId = prevPartInfo.get(1);
               partInfo.add(0, callerPartId);
               partInfo.add(1, calleePartId);
               callIdenVspartIden.put(callIdentifier, partInfo);
           }
           else
           {
               // A second non-syslog record with a known identifier adds no rows.
               LOGGER.log(Level.INFO, "ignoring record parsing, if two CDR records containing same callIdentifier " + callIdentifier);
           }
       }
       catch (com.adventnet.persistence.DataAccessException dae)
       {
    	   // The record is dropped, but rows already written to the data store for it stay there.
    	   LOGGER.log(Level.FINE, "Exception while processing CDR record : " + recordDetails, dae);
       }
   }
 
    public synchronized boolean processCMRRecord(Record cmrRecord) throws DataAccessException
    {
        // An unparsable record is ignored but still reported as handled.
        Hashtable recordDetails = VoIPCDRUtil.processRecord(cmrRecord);
        if (recordDetails == null || recordDetails.size() <= 0)
            return true;
        Object callerId = null;
        Object calleeId = null;
        ArrayList participantInfo = new ArrayList();
        String callIdentifier = (String) recordDetails.get("CALL_IDENTIFIER");
        // Trimmed with getTrimmedURL before being used as a key into partIdenVsPartID and into the
        // processed list of the call.
        String cmrIdentifier = VoIPCommonUtil.getTrimmedURL((String) recordDetails.get("CMR_IDENTIFIER"));
        
        participantInfo = (ArrayList) callIdenVspartIden.get(callIdentifier);
        Object partId = partIdenVsPartID.get(cmrIdentifier);        
        boolean initQoS = true;
        // No participant list means no CDR for this call arrived since the last sync, so the CMR
        // is ignored.
        if (participantInfo != null)
        {
            if (partId != null && partId.equals(participantInfo.get(0)))
            {
                callerId = participantInfo.get(0);
                calleeId = participantInfo.get(1);
            }
            else
            {
                calleeId = participantInfo.get(1);
                callerId = participantInfo.get(0);
            }
            Object callId = callIdenVsCallID.get(callIdentifier);
            if (callId == null)
            {
                // A completed syslog call has had its forward mapping removed, so the id is found
                // through the reverse map.
                callId = findCallId(callIdentifier);
            }

            /*
             * We check whether the QOS got from the cdr record is the initiator side or
             * callee side by comparing the call leg identifier in cmr record with the cal
             * leg identifier stored in the hashtable;
             */
            String callLegIdentifier = (String) recordDetails.get("CALL_LEG_IDENTIFIER");
            // Without a leg identifier, initQoS stays true and the caller is treated as the sender
            // of the report.
            if (callLegIdentifier != null)
            {
                if (callIDVsInitCallLeg != null && callIDVsInitCallLeg.containsKey(callId)
                        && callIDVsInitCallLeg.get(callId).equals(callLegIdentifier))
                {
                    initQoS = true;
                    // The matched leg is removed, so a second CMR with the same leg for this call
                    // no longer matches the initiator and returns early unless it matches the
                    // partner leg.
                    callIDVsInitCallLeg.remove(callId);
                }
                else if (callIDVsPartCallLeg != null && callIDVsPartCallLeg.containsKey(callId)
                        && callIDVsPartCallLeg.get(callId).equals(callLegIdentifier))
                {
                    initQoS = false;
                    callIDVsPartCallLeg.remove(callId);
                }
                else
                {
                    return true;
                }
            }
            /*
             * A CMR record is processed only once per participant of a call;
             * the qos row is added for the side which sent the report.
             */
            List participantList = null;
            // Each call keeps the list of CMR identifiers already applied, and a repeated sender
            // is only logged.
            if (callVsProcessedParticipant != null && callVsProcessedParticipant.containsKey(callId))
            {
                participantList = callVsProcessedParticipant.get(callId);
            }
            //check cmrIdentifier exist in List                
            if (participantList != null && participantList.contains(cmrIdentifier))
            {
                LOGGER.log(Level.INFO, "ignoring the CMR record with same callIdentifier which is already parsed ");
            }
            else
            {

                if (participantList == null)
                {
                    participantList = new ArrayList();
                }
                participantList.add(cmrIdentifier);
                callVsProcessedParticipant.put(callId, participantList);
                // Bandwidth for both sides is written only for the first CMR of a call identifier
                // that passes the checks above.
                if (callIdentifierList == null || !callIdentifierList.contains(callIdentifier))
                {
                    /*
                     * the record carries the bandwidth of both
                     * participants, hence it is added twice.
                     */
                    callIdentifierList.add(callIdentifier);
                    addBandwidthInfo(callIdentifier, callerId, recordDetails, true);
                    addBandwidthInfo(callIdentifier, calleeId, recordDetails, false);
                    VqmRow tempCallDetailsRow = new VqmRow("CallDetails", (callIdenVscallInitTime.get(callIdentifier)));
                    tempCallDetailsRow.set(3, callIdenVscallInitTime.get(callIdentifier));
                    VoIPCommonUtil.fillGeneratedValues(tempCallDetailsRow);
                }
                // Column 3 of the QoS row is the sender: the caller for initiator-side reports,
                // the callee for partner-side reports.
                if (initQoS)//to pass the participant details according to the flag
                {
                    addQosInfo(callId, callerId, calleeId, recordDetails, callIdentifier, initQoS);
                }
                else
                {
                    addQosInfo(callId, calleeId, callerId, recordDetails, callIdentifier, initQoS);
                }
            }
        }//EOF participantInfo != null
        // Always returns true; database failures are thrown as DataAccessException.
        return true;
    }
    
    /**
     * Linear scan of the reverse map that returns the first call id whose identifier matches, or
     * null when none does; callIdentifier must be non-null.
     */
    private static Object findCallId(String callIdentifier)
    {
        for (Object key : callIdVsCallIden.keySet())
        {
            if (callIdentifier.equals(callIdVsCallIden.get(key)))
            {
                return key;
            }
        }
        return null;
    }
    
    /**
     * Builds the CallDetails row for a new call and records its init time, which the bandwidth and
     * QoS rows of the call later reuse.
     */
    private  VqmRow addCallInfo(Hashtable recordDetails, Integer formatID) throws com.adventnet.persistence.DataAccessException
    {
        String callIdentifier = (String) recordDetails.get("CALL_IDENTIFIER");
        // The second syslog record of a call gets no new CallDetails row; the caller then uses the
        // mapped call id.
        if (formatID == CISCO_SYSLOG && callIdenVsCallID.containsKey(callIdentifier))
        {
            return null;
        }
        Long callInitTime = (Long) recordDetails.get("CALL_INIT_TIME");
        // Column 1 is never set here; the caller reads it as the call id after fillGeneratedValues
        // has run.
        VqmRow callDetails = new VqmRow("CallDetails", callInitTime);
        callDetails.set(2, callIdentifier);
        callDetails.set(3, callInitTime);
        callDetails.set(6, recordDetails.get("CALL_RING_TIME"));
        callDetails.set(4, recordDetails.get("CALL_START_TIME"));
        callDetails.set(5, recordDetails.get("CALL_END_TIME"));
        callDetails.set(7, recordDetails.get("CALL_STATUS")); 
        callDetails.set(8, recordDetails.get("PROTOCOLINDEX"));
        VoIPCommonUtil.fillGeneratedValues(callDetails);
        // Kept per identifier because the rows of later CMRs are created with the same init time
        // as the call.
        callIdenVscallInitTime.put(callIdentifier, (Long) recordDetails.get("CALL_INIT_TIME"));//needed as rolling time for summary tables
        vqDataStore.addRow(callDetails);
        // The cache copy lets syslog completion and updateCallEndStat find the row by call id.
        cache.addRow(callDetails);
        return callDetails;
    }
    
      /**
       * Writes one CallQoS row and one CallPartSummary row for a single report and computes its
       * R-factor and MOS.
       */
      private void addQosInfo(Object callId, Object senderId, Object receiverId, Hashtable recordDetails, Object callIdentifier, boolean initQoS) throws DataAccessException
      {
    	  if (recordDetails.containsKey("JITTER"))//records without QoS values are skipped
          {
			  Long callInitTime = callIdenVscallInitTime.get(callIdentifier);
			  VqmRow callPartSummary = new VqmRow("CallPartSummary", callInitTime);
			  VqmRow qosDetails = new VqmRow("CallQoS",callInitTime);
			  qosDetails.set(2, callId);
			  qosDetails.set(3, senderId);
			  qosDetails.set(4, receiverId);
			  qosDetails.set(5, recordDetails.get("TIME_OF_REPORT"));
			  // The loss, jitter and delay strings are parsed here; a missing DELAY or PACKET_LOSS
			  // value makes the constructor throw.
			  qosDetails.set(6, new Float((String) recordDetails.get("PACKET_LOSS")));
			  qosDetails.set(7, new Integer((String) recordDetails.get("JITTER")));
			  qosDetails.set(8, new Integer((String) recordDetails.get("DELAY")));
			 
			  int delay = new Integer((String) recordDetails.get("DELAY")).intValue();
			  Float jitter = new Float((String) recordDetails.get("JITTER"));
			  Float loss = new Float((String) recordDetails.get("PACKET_LOSS"));
			  // The codec id is stored per call id and overwritten by each participant added, so
			  // for a call with both sides the callee's codec is used; codecRow may be null if the
			  // call id was never mapped.
			  VqmRow codecRow = CommonCache.getCodecRow((Long) callIdenVscodecID.get(callId));
			  // MOS is derived from the R-factor, and both are written back into recordDetails and
			  // then read from there as Doubles.
			  recordDetails.put("RFACTOR", VoIPCommonUtil.calculateRFactor(codecRow, jitter, delay, loss));
			  recordDetails.put("MOS", VoIPCommonUtil.calculateMos((((Double) recordDetails.get("RFACTOR")).doubleValue())));
			  qosDetails.set(9, new Float(((Double) recordDetails.get("RFACTOR")).doubleValue()));
			  qosDetails.set(10, new Float(((Double) recordDetails.get("MOS")).doubleValue()));

			  // A summary built from one report: minimum, maximum and current values are the same,
			  // and QOSCOUNT is 1.
			  callPartSummary.set("CALLID", callId);
			  callPartSummary.set("CALLPARTID", senderId);
			  callPartSummary.set("CALLINITTIME", callInitTime);
			  callPartSummary.set("FRACTIONLOSS", new Float((String) recordDetails.get("PACKET_LOSS")));
			  callPartSummary.set("JITTER", new Float ((String) recordDetails.get("JITTER")) );
			  callPartSummary.set("DELAY", new Float ((String) recordDetails.get("DELAY")) );
			  callPartSummary.set("RFACTOR", qosDetails.get(9));
			  callPartSummary.set("MOS", qosDetails.get(10));
			  callPartSummary.set("QOSCOUNT", Integer.valueOf(1));
			  callPartSummary.set("MIN_FRACTIONLOSS", new Float((String) recordDetails.get("PACKET_LOSS")));
			  callPartSummary.set("MAX_FRACTIONLOSS", new Float((String) recordDetails.get("PACKET_LOSS")));
			  callPartSummary.set("MIN_JITTER", new Integer((String) recordDetails.get("JITTER")));
			  callPartSummary.set("MAX_JITTER", new Integer((String) recordDetails.get("JITTER")));
			  callPartSummary.set("MIN_DELAY", new Integer((String) recordDetails.get("DELAY")));
			  callPartSummary.set("MAX_DELAY", new Integer((String) recordDetails.get("DELAY")));
			  callPartSummary.set("MAX_RFACTOR", qosDetails.get(9));
			  callPartSummary.set("MIN_RFACTOR", qosDetails.get(9));
			  callPartSummary.set("MAX_MOS", qosDetails.get(10));
			  callPartSummary.set("MIN_MOS", qosDetails.get(10));
			  VoIPCommonUtil.fillGeneratedValues(qosDetails);
			  VoIPCommonUtil.fillGeneratedValues(callPartSummary);
			  vqDataStore.addRow(qosDetails);
			  vqDataStore.addRow(callPartSummary);
			  // Only the summary is cached, so updateCallEndStat can find it by CALLPARTID; the
			  // QoS row goes to the data store alone.
			  cache.addRow(callPartSummary);
          }
      }
    
   
      /**
       * For each cached call, collects its participant ids, their summary and bandwidth rows and
       * their PartState rows, and passes them all to the StatMaintainer.
       */
      private void updateCallEndStat() throws DataAccessException
    {
    	Iterator it = cache.getRows("CallDetails");
    	while (it.hasNext())
    	{
            VqmRow tempCallDetailsRow = (VqmRow)it.next();
			// Column 1 of CallDetails holds the call id, which is cast to Long here.
			Long callId = (Long)tempCallDetailsRow.get(1);
			String callIdentiFier = callIdVsCallIden.get(callId); 
			
			List particiapantList = (List) callIdenVspartIden.get(callIdentiFier);
			VqmRow initSummaryRow = null;
			VqmRow partSummaryRow = null;
			VqmRow initBWInfo = null;
			VqmRow partBWInfo = null;
			
			Object initCallPartId = null;
			// A syslog call that saw only one side has a null entry in its list, and that side's
			// lookups are skipped, leaving null rows.
			if (particiapantList != null && particiapantList.size() >= 1)
				initCallPartId = particiapantList.get(0);
			Object partCallPartId = null;
			if (particiapantList != null && particiapantList.size() > 1)
				partCallPartId = particiapantList.get(1);
			
			if (initCallPartId != null)
			{
				initSummaryRow =cache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary",  initCallPartId);
				initBWInfo = cache.getRow("PartBWInfo",  "CALLPARTID", "PartBWInfo", initCallPartId);
			}
			if (partCallPartId != null)
			{
				partSummaryRow =cache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary",  partCallPartId);
				partBWInfo = cache.getRow( "PartBWInfo", "CALLPARTID","PartBWInfo",  partCallPartId);
			}
			// The PartState rows were stored under "INIT_" and "PART_" plus the call id, matching
			// the keys built in processCDRRecord.
			statMaintainer.updateEndpointStatTable( partStateHash.get("INIT_" + callId),partStateHash.get("PART_" + callId), tempCallDetailsRow, initSummaryRow, partSummaryRow,initBWInfo,partBWInfo);
    	}
    }
    
    /**
     * Adds the call participants details to the VQM cache..<BR>
     * @param callID  
     * @param recordDetails Details of call retrieves from the CDR or CMR
     * @param isInitiator boolean value indicating whether its the initiator or not
     * @return VqmRow  CallPartInfo row having the current call participant details
     * @throws DataAccessException
     */
      private VqmRow addCallParticipantInfo(Object callID, Hashtable recordDetails, boolean isInitiator)  throws DataAccessException
    {
        // The bundle is built from an empty request only to read the localized text for unknown
        // values; bnd stays null if that fails.
        HttpReqWrapper requestWrapper = new HttpReqWrapper("/", new HashMap(), new HashMap());
    	VQResourceBundle bnd = null;
        try
        {
        	bnd = new VQResourceBundle(requestWrapper);
        	}
        catch (Exception exp)
    	{
    		LOGGER.log(Level.INFO, "Exception while creating VQResourceBundle instance..");
        	exp.printStackTrace();
    	}
    	String prependStr = null;
        if (isInitiator)
        {
            prependStr = "CALLER_";
        }
        else
        {
            prependStr = "CALLEE_";
        }
        String callPartIden = (String) recordDetails.get(prependStr + "IDENTIFIER");
        String url    = (String) recordDetails.get(prependStr + "URL"); 
        String name   = (String) recordDetails.get(prependStr + "NAME");
    	// url and name must be non-null; a blank value is replaced by the localized unknown text.
    	if(url.trim().equals(""))
        	    url = bnd.getString("voip.server.cdr.CDRProcessor.UnknownMsg");
    	if(name.trim().equals(""))
    		name =  bnd.getString("voip.server.cdr.CDRProcessor.UnknownMsg");
    	
        // The record must carry IP, PORT and RTCP_PORT values for this side, because they are
        // unboxed here.
        long ipAddress = ((Long) recordDetails.get(prependStr + "IP")).longValue();
        int port = ((Integer) recordDetails.get(prependStr + "PORT")).intValue();
        int rtcpPort = ((Integer) recordDetails.get(prependStr + "RTCP_PORT")).intValue();
        
        long lastSeen = ((Long) recordDetails.get("CALL_INIT_TIME")).longValue();
        String phoneMake = (String) recordDetails.get(prependStr + "PHONE_MAKE");
        Long phoneID = null;
        // A known phone make maps to a phone row whose column 1 is the phone id; otherwise the
        // shared unknown phone id is used.
        if (phoneMake != null && !phoneMake.equals(""))
        {
            VqmRow phoneRow = CommonCache.constructPhoneRow(phoneMake);
            phoneID = (Long) phoneRow.get(1);
        }
        else
        {
            phoneID = CommonCache.unKnownPhoneID;
        }
        Long codecID = (Long) recordDetails.get(prependStr + "CODEC");
        if(codecID==null)
        	codecID=CommonCache.unKnownCodecID;
        
        // Overwritten for each side of the call, so the last side added decides the codec that
        // addQosInfo later uses.
        callIdenVscodecID.put(callID, codecID);
        
        // The URL is passed for both of the first two arguments of constructParticipantRow.
        VqmRow partDetails = CallHandler.constructParticipantRow(url, url, name, ipAddress, port,lastSeen,false);
        VqmRow callPartDetails = new VqmRow("CallPartInfo", Long.valueOf(lastSeen));
        callPartDetails.set(2, callID);
        // Column 5 holds the participant identifier used as the key of partIdenVsPartID, and
        // column 2 holds the call id used in the partStateHash keys.
        callPartDetails.set(5, callPartIden);
        callPartDetails.set(3, partDetails.get(1));
        callPartDetails.set(4, Boolean.valueOf(isInitiator));
        callPartDetails.set(6, Integer.valueOf(rtcpPort));
        callPartDetails.set(8, phoneID);
        callPartDetails.set(9, codecID);
        VoIPCommonUtil.fillGeneratedValues(callPartDetails);
        
        // Both rows go only to the data store; neither is cached.
        vqDataStore.addRow(callPartDetails);
        vqDataStore.addRow(partDetails);
       
        return callPartDetails;
        
    }
    
      /**
       * Builds a PartBWInfo row for one side from its PCOUNT and OCOUNT strings, or returns null
       * when either count is missing.
       */
      private VqmRow addBandwidthInfo(Object callIdentifier, Object callPartID, Hashtable recordDetails, boolean isInitiator) throws DataAccessException
    {
        String prependStr = null;
        if (isInitiator)
        {
            prependStr = "CALLER_";
        }
        else
        {
            prependStr = "CALLEE_";
        }
        if (recordDetails.containsKey(prependStr + "OCOUNT") && recordDetails.containsKey(prependStr + "PCOUNT"))
        //some part of Details could be empty. So we add bandWidth only when both details are present
        {
           // Taken from the init time that addCallInfo stored; for an unknown identifier it is
           // null.
           Long callInitTime = callIdenVscallInitTime.get(callIdentifier);
            VqmRow partBWInfo = new VqmRow("PartBWInfo", callInitTime);
            partBWInfo.set(1, callPartID);
            partBWInfo.set(2, callInitTime);
            // Column 3 holds PCOUNT and column 4 holds OCOUNT, each parsed from a String, so a
            // non-numeric value throws NumberFormatException.
            partBWInfo.set(3, new Long((String) recordDetails.get(prependStr + "PCOUNT")));
            partBWInfo.set(4, new Long((String) recordDetails.get(prependStr + "OCOUNT")));
            
            VoIPCommonUtil.fillGeneratedValues(partBWInfo);
            vqDataStore.addRow(partBWInfo);
            // Cached so updateCallEndStat can find the row through the column 1 index, which holds
            // the participant id.
            cache.addRow(partBWInfo);
            return partBWInfo;
        }
        else
        {
            return null;
        }
    }
}
