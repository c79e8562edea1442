/*
 * Tracks live VoIP calls in the shared VoIPCache as signalling events arrive (init, accept,
 * update, end), keeps participant QoS identifiers in PartState rows, and limits monitoring by
 * license. Two limits apply: the set of endpoint phone IDs in phoneIDList is capped at
 * MAX_CLIENTS, and active calls are capped at maxCONCURRENTCALLS. initVoIPCache must run before
 * anything else, because voipCache and persBean stay null until then, and it calls loadSieve to
 * read the limits and fill phoneIDList. sieve and the addSieveInfo overloads admit phone IDs, and
 * unsieve removes them. Static counters for concurrent calls, per-protocol processed calls and
 * media direction are shared by every method; updateConcCallDetails and logProcessedCallCount
 * flush them.
 */
package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.voip.server.qos.CallSetupInfo;
import com.adventnet.voip.server.qos.h323.H323Handler;
import com.adventnet.voip.server.qos.skinny.SkinnyHandler;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Every member is static, so all callers share one set of call counters, license flags and
 * endpoint set. Only initVoIPCache, the constructParticipantRow overloads and the blocks that lock
 * phoneIDList are synchronized.
 */
public class CallHandler
{

    /**
     * Assigned once by initVoIPCache; each call-handling method dereferences it without a null
     * check.
     */
    public static VoIPCache voipCache = null;
    /**
     * End status given to a call that is dropped at accept time because the concurrent-call limit
     * is reached. processCallEndEvent does not decrement currentActiveCalls for this status,
     * because such a call was never counted.
     */
    private static final int UNMONITOR_STATUS_CODE = 8004;
    /**
     * minConcCalls and maxConcCalls hold the lowest and highest currentActiveCalls seen since the
     * last updateConcCallDetails, which reseeds both with the current count.
     */
    private static int minConcCalls = 0;
    private static int maxConcCalls = 0;
    private static int currentActiveCalls = 0;
    /**
     * Sum of currentActiveCalls taken after each updateConcurrentCall. It is stored with
     * noOfConcCallUpdates, the number of samples in that sum.
     */
    private static int totalConcCalls = 0;
    private static int noOfConcCallUpdates = 0;
    /**
     * Incremented on every failed concurrentcallLicenseChk and never reset in this class;
     * dropCallsFromLicensing exposes it.
     */
    private static int droppedCalls = 0;
    /**
     * Set from VoIPCommonUtil.PERSISTENCE in initVoIPCache; every Sieve and ServerProps write in
     * this class goes through it.
     */
    private static Persistence persBean = null;

    /**
     * The null check makes repeat calls do nothing. persBean must be assigned before loadSieve,
     * because loadSieve queries and deletes through it.
     */
    public static synchronized void initVoIPCache() throws Exception
    {
        if (voipCache == null)
        {
            voipCache = VoIPCache.getInstance();
            persBean = VoIPCommonUtil.PERSISTENCE;
            loadSieve();
        }
    }

    public static VqmRow processCallInitEvent(String callIdentifier, Long callInitTime,
            Integer callStatus,
            VqmRow callInitInfo, VqmRow callPartInfo, VqmRow caller, VqmRow callee,
            Integer protoIndex)
            throws DataAccessException
    {
        // A repeated init for an identifier already in the cache returns that cached row itself,
        // not a clone, and leaves every counter unchanged.
        VqmRow callInCache = voipCache.getRow("CallDetails", "CALLIDENTIFIER", "CallDetails",
                callIdentifier);
        if (callInCache != null)
        {
            return callInCache;
        }
        // Column 2 holds the identifier, 3 the init time, 7 the status and 8 the protocol index.
        // incrementProcessedCallCount and the accept path read the protocol index back from column
        // 8.
        VqmRow callDetails = new VqmRow("CallDetails", callInitTime);
        callDetails.set(2, callIdentifier);
        callDetails.set(3,callInitTime);
        callDetails.set(7, callStatus);
        callDetails.set(8, protoIndex);

        // Copies the new call's column 1 into column 2 of both CallPartInfo rows, which links them
        // to this call; getCallPartInfos later finds them by CALLID.
        callInitInfo.set(2, callDetails.get(1));
        callPartInfo.set(2, callDetails.get(1));

        // The call row is added before its part rows, so the parts are stored after the call they
        // point to.
        voipCache.addRow(callDetails);
        voipCache.addRow(callInitInfo);
        voipCache.addRow(callPartInfo);
        
        // The PartState column 2 copies the part's column 4, the initiator flag that
        // getCallPartInfoFromDirection matches on. Column 3 is the QoS identifier "<participant
        // column 4>:<part column 6>"; for example, 3232235777 and 5004 give "3232235777:5004".
        // Columns 4, 5, 6 and 8 take the participant's URL, name, IP and phone ID, in the order
        // constructParticipantRow fills them.
        VqmRow callerPartState = new VqmRow("PartState");
        callerPartState.set(1, callInitInfo.get(1));
        callerPartState.set(2, callInitInfo.get(4));
        callerPartState.set(3, caller.get(4) + ":" + callInitInfo.get(6) );
        callerPartState.set(4, caller.get(3));
        callerPartState.set(5, caller.get(6));
        callerPartState.set(6, caller.get(4));
        callerPartState.set(8, caller.get(8));

        VqmRow calleePartState = new VqmRow("PartState");
        calleePartState.set(1, callPartInfo.get(1));
        calleePartState.set(2, callPartInfo.get(4));
        calleePartState.set(3, callee.get(4) + ":" + callPartInfo.get(6) );
        calleePartState.set(4, callee.get(3));
        calleePartState.set(5, callee.get(6));
        calleePartState.set(6, callee.get(4));
        calleePartState.set(8, callee.get(8));

        // PartState rows go to the cache only and are not persisted. addQoSInfo and
        // getCallPartInfoFromQoSID later find them by QOSIDENTIFIER.
        voipCache.addRowToCacheOnly(callerPartState);
        voipCache.addRowToCacheOnly(calleePartState);
        
        incrementProcessedCallCount(protoIndex.intValue());
        
        // Adds the gap between now and callInitTime, so callInitTime is read as epoch
        // milliseconds; an init stamped 1500 ms ago adds 1500.
        DiagnosticInfo.protocol_Call_Time = DiagnosticInfo.protocol_Call_Time + (System.currentTimeMillis() - callInitTime.longValue());
        // Built from the per-protocol counters, which logProcessedCallCount resets, so the total
        // covers only the current logging interval.
        DiagnosticInfo.totalProcessedCallCount = noOfSipCallProcessed + noOfSkinnyCallProcessed + noOfH323CallProcessed;
        
        return callDetails;
    }

    /**
     * CallState column 2 is a pending flag, so only the first accept for a call does any work. A
     * repeat accept returns a clone of callDetails, while the first returns the instance passed
     * in. After the accept is written, the concurrent-call limit decides between counting the call
     * as active and ending it at once as unmonitored.
     */
    public static VqmRow processCallAcceptEvent(VqmRow callDetails, VqmRow callInitInfo,
            VqmRow callPartInfo, VqmRow callee) throws DataAccessException
    {
        // The CallState row must already be cached for this call, because column 2 is unboxed on
        // the next line.
        VqmRow callState = voipCache.getRow("CallState", "CALLID", "CallState",callDetails.get(1));
        boolean isPending = ((Boolean) callState.get(2)).booleanValue();
        if(!isPending)
        {
            return (VqmRow) callDetails.clone();
        }
        // The accept is written before the flag is cleared.
        voipCache.updateCallAcceptEventImmedietly(callDetails);

        // The flag is cleared in the cache only; that alone makes a later accept take the early
        // return.
        callState.set(2, Boolean.FALSE);
        voipCache.updateRowToCacheOnly(callState);
        if (callInitInfo != null)
        {
            voipCache.updateRow(callInitInfo);
        }
        if (callPartInfo != null)
        {
            voipCache.updateRow(callPartInfo);
        }
        // When callee is given, callPartInfo must be non-null too, because
        // updatePartStateWithQosIden reads its columns 1 and 6.
        if (callee != null)
        {
            updatePartStateWithQosIden(callee,callPartInfo);
        }
        // The check runs before this call is counted. With a limit of 5 and 5 calls active it
        // returns false, which drops the call and adds one to droppedCalls.
        boolean isConcCallLicChk = concurrentcallLicenseChk();
        if(isConcCallLicChk == false)
        {
            Long srcIP = null;
            Long desIP = null;
            int srcPort = -1;
            int destPort = -1;
            Long callID = (Long)callDetails.get(1);
            Iterator partInfos = getCallPartInfos(callID);
            // Takes the source IP from the PartState whose initiator flag is true and the
            // destination IP from the other one. If several parts share a flag, the last one read
            // wins. The ports stay at -1.
            while (partInfos.hasNext())
            {
                VqmRow partState = getPartStateRow((VqmRow) partInfos.next());
                if (((Boolean)partState.get(2)).booleanValue()) {
                    srcIP = (Long)partState.get(6); 
                }
                else {
                    desIP = (Long)partState.get(6);
                }
            }
            long callEndTime = ((Long)callState.get(3)).longValue();
            // Ending with UNMONITOR_STATUS_CODE keeps processCallEndEvent from decrementing
            // currentActiveCalls, which matches this call never having been incremented.
            processCallEndEvent((String)callDetails.get(2), callEndTime, UNMONITOR_STATUS_CODE);
            CallSetupInfo.addUnmonitorCallSetupInfo(UNMONITOR_STATUS_CODE, srcIP, srcPort, desIP, destPort, callID, callEndTime, (Long)callDetails.get("CALLINITTIME"));
            Integer protoIndx = (Integer)callDetails.get(8);
            // Clears per-protocol state keyed by the call identifier. Skinny and H.323 have
            // branches here; other protocol indexes clear nothing.
            if(protoIndx.intValue() == SKINNY_PROTOCOL_INDEX)
            {
                SkinnyHandler.getInstance().clearSkinnyHash((String)callDetails.get(2));
            }
            else if(protoIndx.intValue() == H323_PROTOCOL_INDEX)
            {
                H323Handler.getInstance().clearH323Hash((String)callDetails.get(2));
            }
        }
        else
        {
        updateConcurrentCall(true);
        }
        return callDetails;
    }

    /**
     * Writes the caller's row back to the cache as is and returns the same instance.
     */
    public static VqmRow processCallUpdateEvent(VqmRow callDetails) throws DataAccessException
    {
            voipCache.updateRow(callDetails);
            return callDetails;
    }

    /**
     * Returns the cached instance, not a clone, so setters on it change cache state directly;
     * updateSignalingTime depends on this.
     */
    public static VqmRow getCallStateRow(long callID) throws DataAccessException
    {
        return voipCache.getRow("CallState", "CALLID","CallState", new Long(callID));
    }
    
    public static VqmRow processCallEndEvent(String callIdentifier, Long callEndTime,
            Integer callStatus) throws DataAccessException
    {
        // An identifier not in the cache yields null with no side effects.
        VqmRow callDetails = voipCache.getRow("CallDetails", "CALLIDENTIFIER", "CallDetails",
                callIdentifier);
        if (callDetails == null)
        {
            return null;
        }
        /*
         * Counts the call's media as uni- or bi-directional
         */
        callMediaStatusUpdate((Long)callDetails.get(1));
        /* Sets the call end time of the call based on the packet time*/
        int prevCallStat = ((Integer) callDetails.get(7)).intValue();
        // With no end time, a recorded start time in column 4 is also cleared, so the stored call
        // then has neither a start nor an end time.
        if(callEndTime == null)
        {
            Long callStartTime = (Long)callDetails.get(4);
            if(callStartTime != null)
            {
                callDetails.set(4, null);
            }
        }
        callDetails.set(5, callEndTime);
        callDetails.set(7, callStatus);
        voipCache.callEndAction(callDetails,prevCallStat);
        // The active count drops only when the previous status was 999 and the new status is not
        // UNMONITOR_STATUS_CODE. A call dropped by the license check is ended with
        // UNMONITOR_STATUS_CODE and is skipped.
        if(prevCallStat == 999 && callStatus.intValue() != UNMONITOR_STATUS_CODE)
        {
            updateConcurrentCall(false);
        }
        return callDetails;
    }

    /**
     * Sets the part's phone ID in column 8 of the cached row and writes it back; returns false
     * when the call part is not cached.
     */
    public static boolean updatePartPhoneInfo(Long callPartID, Long phoneID)
            throws DataAccessException
    {
        VqmRow callPartInfo = voipCache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo",
                callPartID);
        if (callPartInfo == null)
        {
            return false;
        }
        callPartInfo.set(8, phoneID);
        voipCache.updateRow(callPartInfo);
        return true;
    }

    /**
     * Checks only that a row with the same CALLPARTID is cached, then replaces it with the
     * caller's row.
     */
    public static boolean updateCallPartInfo(VqmRow callPartInfo) throws DataAccessException
    {
        Long callPartID = (Long) callPartInfo.get(1);
        VqmRow callPartInfoInCache = voipCache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo",
                callPartID);
        if (callPartInfoInCache == null)
        {
            return false;
        }
        voipCache.updateRow(callPartInfo);
        return true;
    }

    /**
     * Allows at most one RTCP row per call part. It returns false when the part is unknown or
     * already has RTCP info, and stores a new row in the cache only.
     */
    public static boolean addCallPartRTCPInfo(VqmRow callPartRTCPInfo) throws DataAccessException
    {
        Long callPartID = (Long) callPartRTCPInfo.get(1);
        VqmRow callPartInfoInCache = voipCache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo",
                callPartID);
        VqmRow partRTCPInfoInCache = voipCache.getRow("PartRTCPInfo", "CALLPARTID", "PartRTCPInfo",
                callPartID);
        if (callPartInfoInCache == null)
        {
            return false;
        }
        if (partRTCPInfoInCache != null)
        {
            return false;
        }
        else
        {
            voipCache.addRowToCacheOnly(callPartRTCPInfo);
            return true;
        }
    }
    
    /**
     * Returns a clone, so changes take effect only after they are passed to
     * updateCallPartRTCPInfo.
     */
    public static VqmRow getCallPartRTCPInfo(Long callPartID) throws DataAccessException
    {
        VqmRow partRTCPInfo = voipCache.getRow("PartRTCPInfo", "CALLPARTID", "PartRTCPInfo", callPartID);
        if (partRTCPInfo != null)
        {
            partRTCPInfo = (VqmRow) partRTCPInfo.clone();
        }
        return partRTCPInfo;
    }

    public static boolean updateCallPartRTCPInfo(VqmRow partRTCPInfo) throws DataAccessException
    {
        VqmRow partRTCPInfoInCache = voipCache.getRow("PartRTCPInfo", "CALLPARTID", "PartRTCPInfo",
                partRTCPInfo.get(1));
        if (partRTCPInfoInCache == null)
        {
            return false;
        }
        voipCache.updateRow(partRTCPInfo);
        return true;
    }
    
    /**
     * Builds a key-to-value map (columns 2 and 3) of the part's existing additional details. Each
     * supplied row is then stamped with callPartID in column 1 and either updated, when its key
     * already exists, or added. The caller's array rows are changed in place. A Hashtable rejects
     * null keys and values, so cached detail rows need non-null columns 2 and 3.
     */
    public static boolean addAddnCallPartDetails(Long callPartID, VqmRow[] partDetails) throws DataAccessException
    {
        VqmRow callPartInfo = voipCache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo",callPartID);
        if (callPartInfo == null)
        {
            return false;
        }
        Iterator partDetItr = voipCache.getRows("CallPartInfo", "CALLPARTID", "AddnCallPartDetails", callPartID);
        Hashtable partCollectedDetails = new Hashtable();
        while( partDetItr != null && partDetItr.hasNext()){
            VqmRow tempRow = (VqmRow)partDetItr.next();
            partCollectedDetails.put(tempRow.get(2),tempRow.get(3));
        }
        for(int i = 0; i < partDetails.length; i++)
        {
            partDetails[i].set(1,callPartID);
            String key = (String)partDetails[i].get(2);
            String value = (String)partDetails[i].get(3);
            if(partCollectedDetails.containsKey(key))
            {
            	if(partCollectedDetails.get(key) != value)
            	{
            		voipCache.updateRow(partDetails[i]);
            	}
            }
            else
            {
            	voipCache.addRow(partDetails[i]);
            }
        }
        return true;
    }
    
    /**
     * Returns clones of the part's detail rows, or an empty array when it has none.
     */
    public static VqmRow[] getAdditionalCallPartDetails(Long callPartID) throws DataAccessException
    {
        Iterator callPartDetails = voipCache.getRows("CallPartInfo", "CALLPARTID", "AddnCallPartDetails", callPartID);
        ArrayList list = new ArrayList();
        if (callPartDetails != null) {
            while (callPartDetails.hasNext()) {
                VqmRow tempRow = (VqmRow) callPartDetails.next();
                list.add(tempRow.clone());
            }
        }
        return (VqmRow[]) list.toArray(new VqmRow[0]);
    }

    /**
     * Resolves both QoS identifiers to PartState rows and stores their column 1, the call part
     * IDs, as sender and receiver in columns 3 and 4. The row is then written straight to the
     * database. If either identifier is unknown it returns false and writes nothing.
     */
    public static boolean addQoSInfo(String senderQoSIden, String receiverQoSIden,
            VqmRow qosDetails) throws DataAccessException
    {
        VqmRow senderInfo = voipCache.getRow("PartState", "QOSIDENTIFIER", "PartState",senderQoSIden);
        VqmRow receiverInfo = voipCache.getRow("PartState", "QOSIDENTIFIER", "PartState",receiverQoSIden);
        if (senderInfo == null || receiverInfo == null)
        {
            return false;
        }
        qosDetails.set(3, senderInfo.get(1));
        qosDetails.set(4, receiverInfo.get(1));
        voipCache.addRowToDB(qosDetails);
        return true;
    }

    /**
     * Here columns 3 and 4 must already hold call part IDs; both must be cached CallPartInfo rows
     * before the row is written to the database.
     */
    public static boolean addQoSInfo(VqmRow qosDetails) throws DataAccessException
    {
        VqmRow senderInfo = voipCache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo",
                qosDetails.get(3));
        VqmRow receiverInfo = voipCache.getRow("CallPartInfo", "CALLPARTID",
                "CallPartInfo",qosDetails.get(4));
        if (senderInfo == null || receiverInfo == null)
        {
            return false;
        }
        voipCache.addRowToDB(qosDetails);
        return true;
    }
    
    /**
     * Writes one PartBWInfo row per call with the part ID, callInitTime, pCount and oCount in
     * columns 1 to 4. It writes nothing when the call part is not cached.
     */
    public static final boolean addBWInfo(Long callPartID, long callInitTime, long pCount, long oCount) throws DataAccessException
    {
        VqmRow callPartInfo = voipCache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo",
                callPartID);
        if (callPartInfo == null)
        {
            return false;
        }
        VqmRow bwDetails = new VqmRow("PartBWInfo", Long.valueOf(callInitTime));
        bwDetails.set(1, callPartID);
        bwDetails.set(2, Long.valueOf(callInitTime));
        bwDetails.set(3, Long.valueOf(pCount));
        bwDetails.set(4, Long.valueOf(oCount));
        voipCache.addRowToDB(bwDetails);
        return true;
    }
    
    public static final void sync() throws DataAccessException
    {
        // CommonCache is synced before the call cache.
        CommonCache.sync();
        voipCache.sync();
    }

    public static final void shutdown() throws DataAccessException
    {
        voipCache.shutdown();
    }
    
    /**
     * Returns a clone, so changes to the result do not reach the cache.
     */
    public static VqmRow getCallDetailsFromCallIdentifier(String callIden) throws DataAccessException
    {
        VqmRow callDetails = voipCache.getRow("CallDetails", "CALLIDENTIFIER", "CallDetails", callIden);
        if (callDetails != null) {
            callDetails = (VqmRow) callDetails.clone();
        }
        return callDetails;
    }

    public static VqmRow getCallDetailsFromCallID(Long callID) throws DataAccessException
    {
        VqmRow callDetails = voipCache.getRow("CallDetails", "CALLID", "CallDetails", callID);
        if (callDetails != null) {
            callDetails = (VqmRow) callDetails.clone();
        }
        return callDetails;
    }

    public static VqmRow getCallPartInfoFromCallPartIden(String callPartIden) throws DataAccessException
    {
        VqmRow callPartInfo = voipCache.getRow("CallPartInfo", "CALLPARTIDENTIFIER", "CallPartInfo", callPartIden);
        if (callPartInfo != null) {
            callPartInfo = (VqmRow) callPartInfo.clone();
        }
        return callPartInfo;
    }

    /**
     * Matches a PartState row by QOSIDENTIFIER and yields the related CallPartInfo row, the cached
     * instance rather than a clone.
     */
    public static VqmRow getCallPartInfoFromQoSID(String qosIdentifier) throws DataAccessException
    {
        return voipCache.getRow("PartState", "QOSIDENTIFIER", "CallPartInfo", qosIdentifier);
    }
    
    /**
     * Tries three lookups in order. First the SSRC through the RTCP row, which gives a list of
     * one. Next every part whose QoS identifier equals srcTransAddr. Last, for each part matching
     * destTransAddr, the other side of that part's call.
     */
    public static ArrayList getSourceCallPartInfoList(long ssrc, String srcTransAddr, String destTransAddr) throws DataAccessException
    {
        ArrayList srcCallPartInfoList = new ArrayList();
        Long srcSSRC = new Long(ssrc);
        VqmRow srcCallPartRow = getCallPartInfoFromSSRC(srcSSRC);
        
        if (srcCallPartRow != null) 
        {
            srcCallPartInfoList.add(srcCallPartRow);
            return srcCallPartInfoList;
        }
        Iterator srcCall = voipCache.getRows("PartState", "QOSIDENTIFIER", "CallPartInfo", srcTransAddr);
        if (srcCall == null || !srcCall.hasNext())
        {
            Iterator destRow = voipCache.getRows("PartState", "QOSIDENTIFIER", "CallPartInfo", destTransAddr);
            while (destRow != null && destRow.hasNext()) 
            {
                VqmRow destCallPartRow = (VqmRow)destRow.next();
                Long callID = (Long)destCallPartRow.get(2);
                Boolean destDirection = (Boolean)destCallPartRow.get(4);
                // Picks the opposite direction of the same call: a destination part with initiator
                // flag true yields the call's non-initiator part. A null result is added to the
                // list as is.
                srcCallPartInfoList.add(getCallPartInfoFromDirection(callID, !destDirection.booleanValue()));
            }
        }
        else
        {
            while (srcCall.hasNext()) {
                srcCallPartInfoList.add((VqmRow)srcCall.next());
            }
        }
        return srcCallPartInfoList;
    }
    
    /**
     * Two steps: the SSRC finds a PartRTCPInfo row, whose column 1 call part ID then finds the
     * CallPartInfo row. Returns null if either step finds nothing.
     */
    public static VqmRow getCallPartInfoFromSSRC(Long ssrc) throws DataAccessException
    {
        VqmRow partRTCPInfo = voipCache.getRow("PartRTCPInfo", "SSRC", "PartRTCPInfo", ssrc);
        if (partRTCPInfo != null) {
            return voipCache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo", partRTCPInfo.get(1));
        }
        return null;
    }
    
    public static VqmRow getCallPartInfoFromCallPartId(Long callPartID) throws DataAccessException
    {
        return voipCache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo", callPartID);
    }

    /**
     * Returns a clone of the first part of the call whose column 4 initiator flag equals
     * isInitiator, or null when there is none.
     */
    public static VqmRow getCallPartInfoFromDirection(Long callID, boolean isInitiator)
            throws DataAccessException
    {
        Iterator callPartRows = voipCache.getRows("CallPartInfo", "CALLID", "CallPartInfo", callID);
        if (callPartRows != null)
        {
            while (callPartRows.hasNext())
            {
                VqmRow callPartInfo = (VqmRow) callPartRows.next();
                if (callPartInfo.get(4).equals(Boolean.valueOf(isInitiator)))
                {
                    return (VqmRow) callPartInfo.clone();
                }
            }
        }
        return null;
    }

    public static Iterator getCallPartInfos(Long callID) throws DataAccessException
    {
        return voipCache.getRows("CallPartInfo", "CALLID", "CallPartInfo", callID);
    }

    /**
     * Passes a null participantId, so a new Participant row is built.
     */
    public static synchronized VqmRow constructParticipantRow( String partIdentifier,
    		String url, String name, long ipAddress, int port, long lastSeenTime,
    		boolean storeInCache ) throws DataAccessException
    {
    	return constructParticipantRow( partIdentifier, url, name, ipAddress, port,
    			lastSeenTime, null, storeInCache );
    }
    
    /**
     * Passes a null participantId and stores the row in the cache.
     */
    public static synchronized VqmRow constructParticipantRow( String partIdentifier,
    		String url, String name, long ipAddress, int port, long lastSeenTime )
    	throws DataAccessException
    {
    	return constructParticipantRow( partIdentifier, url, name, ipAddress,
    			port, lastSeenTime, null );
    }
    
		/**
		 * Passes storeInCache as true.
		 */
		public static synchronized VqmRow constructParticipantRow( String partIdentifier,
			String url, String name, long ipAddress, int port, long lastSeenTime,
			Long participantId ) throws DataAccessException
		{
			return constructParticipantRow( partIdentifier, url, name, ipAddress,
					port, lastSeenTime, participantId, true );
		}
    
    /**
     * With a participantId, the cached Participant row is fetched and overwritten in place, so it
     * must exist. Without one, a new row is made and VoIPCommonUtil.fillGeneratedValues fills its
     * generated columns. handleParticipantRow runs only when storeInCache is true.
     */
    public static synchronized VqmRow constructParticipantRow( String partIdentifier,
        String url, String name, long ipAddress, int port, long lastSeenTime,
        Long participantId, boolean storeInCache ) throws DataAccessException
    {
        VqmRow partRow;
        if (participantId != null)
        {
            partRow = voipCache.getRow("Participant", "PARTICIPANTID", "Participant", participantId);
        }
        else
        {
            partRow = new VqmRow("Participant", Long.valueOf(lastSeenTime));
        }
        partRow.set(2, partIdentifier);
        partRow.set(3, url);
        partRow.set(4, Long.valueOf(ipAddress));
        partRow.set(5, Integer.valueOf(port));
        partRow.set(6, name);
        partRow.set(7, Long.valueOf(lastSeenTime));
        // The phone ID comes from the URL through VoIPCommonUtil.getPhoneID, the same
        // normalisation used for sieve keys.
        partRow.set(8, VoIPCommonUtil.getPhoneID(url));
        if (participantId == null)
        {
        	VoIPCommonUtil.fillGeneratedValues(partRow);
        }
				if ( storeInCache )
				{
		      voipCache.handleParticipantRow( partRow );
				}
        return partRow;
			}
    
    /**
     * Does nothing for an unknown call identifier. The CallState row is changed in the cache only,
     * through updateRowToCache.
     */
    public static void updateSignalingTime(long lastPacketTime, String callIDVal) throws DataAccessException
    {
    	VqmRow callDetailsRow = getCallDetailsFromCallIdentifier(callIDVal);
    	if(callDetailsRow != null)
    	{
    		long callID = ((Long)callDetailsRow.get(1)).longValue();
    		VqmRow callState = getCallStateRow(callID);
    		callState.set("LASTSIGNALINGTIME", lastPacketTime);
    		updateRowToCache(callState);
    	}
        
    }
    /**
     * MAX_CLIENTS is the endpoint limit and maxCONCURRENTCALLS the active-call limit. loadSieve
     * sets both, and Integer.MAX_VALUE means unlimited in every check below.
     */
    private static int MAX_CLIENTS = 0;
    private static int maxCONCURRENTCALLS = 0;
    /**
     * Used as a set: keys are lowercase phone IDs and values are always null.
     */
    private static HashMap phoneIDList = new HashMap();
    /**
     * licCheckInitPhoneID and licCheckPartPhoneID choose which side of a call sieve checks.
     * isAutoDiscovered decides whether unseen IDs may be added without a manual flag. All three
     * default to true until readLicenseInfo loads them.
     */
    private static boolean licCheckInitPhoneID = true;
    private static boolean licCheckPartPhoneID = true;
    private static boolean isAutoDiscovered = true;

    public static int getMAXCLIENTS()
    {
        return MAX_CLIENTS;
    }
		
		/**
		 * Writes the three ServerProps values, storing IS_AUTO_DISCOVERED as the OR of the two
		 * flags; for example (true, false) stores true. The static flags change only through the
		 * readLicenseInfo call at the end.
		 */
		public static void setLicense( boolean useInitPhoneID, boolean usePartPhoneID ) throws DataAccessException
		{
			UpdateQuery updateQuery = new UpdateQueryImpl( "ServerProps" );
			boolean isAutoDiscovered =  useInitPhoneID || usePartPhoneID;
			updateQuery.setUpdateColumn( "SERVERPROPVALUE", useInitPhoneID );
			updateQuery.setCriteria( new Criteria( new Column( "ServerProps", 2 ), "LIC_INIT_PHONEID", QueryConstants.EQUAL ) );
			persBean.update( updateQuery );
			updateQuery = new UpdateQueryImpl( "ServerProps" );
			updateQuery.setUpdateColumn( "SERVERPROPVALUE", usePartPhoneID );
			updateQuery.setCriteria( new Criteria( new Column( "ServerProps", 2 ), "LIC_PART_PHONEID", QueryConstants.EQUAL ) );
			persBean.update( updateQuery );
			updateQuery = new UpdateQueryImpl( "ServerProps" );
			updateQuery.setUpdateColumn( "SERVERPROPVALUE", isAutoDiscovered );
			updateQuery.setCriteria( new Criteria( new Column( "ServerProps", 2 ), "IS_AUTO_DISCOVERED", QueryConstants.EQUAL ) );
			persBean.update( updateQuery );
			readLicenseInfo();
		}
    
    /**
     * Reads the three properties in one OR query through the cached persistence. Boolean.valueOf
     * yields true only for "true" in any letter case, and a missing row leaves its flag unchanged.
     */
    public static void readLicenseInfo() throws DataAccessException
    {    
      Criteria licCrit = new Criteria( new Column( "ServerProps", 2 ), "LIC_INIT_PHONEID", QueryConstants.EQUAL );
      licCrit  = licCrit.or( new Column( "ServerProps", 2 ), "LIC_PART_PHONEID", QueryConstants.EQUAL );
      licCrit  = licCrit.or( new Column( "ServerProps", 2 ), "IS_AUTO_DISCOVERED", QueryConstants.EQUAL );
      DataObject licDO = VoIPCommonUtil.CACHEDPERSISTENCE.get( "ServerProps", licCrit );
      Iterator<Row> itr = licDO.getRows( "ServerProps" );
      while( itr.hasNext() )
	    {   
        Row licRow = itr.next();
		    if( "LIC_INIT_PHONEID".equals(licRow.get( 2 )) )
		    {
		        licCheckInitPhoneID = Boolean.valueOf( (String)licRow.get( 3 ) ).booleanValue();
		    }
		    else if( "LIC_PART_PHONEID".equals( licRow.get( 2 ) ))
		    {
		    	  licCheckPartPhoneID = Boolean.valueOf( (String)licRow.get( 3 ) ).booleanValue();
		    }
		    else if( "IS_AUTO_DISCOVERED".equals( licRow.get( 2 ) ))
	    	{
	    		  isAutoDiscovered = Boolean.valueOf( (String)licRow.get( 3 ) ).booleanValue();
	    	}
	    }
    }

    /**
     * Sets the two limits from the module properties and loads the endpoint set. A positive
     * endpoint limit with an empty Sieve table seeds the set from participant URLs in past calls.
     * A non-empty table is loaded and trimmed to the limit. An unlimited count deletes the
     * auto-discovered Sieve rows and empties the set.
     */
    public static void loadSieve() throws DataAccessException
    {
        Properties sieveProps = Wield.getInstance().getModuleProperties("VoIP");
        String licenseUserType = Wield.getInstance().getUserType();
        String phCount = sieveProps.getProperty("ipphonecount");
        String maxConcurrentcalls = sieveProps.getProperty("concurrentcalls");		
        String trialEPCount =  VoIPCommonUtil.getServerPropsValue("TRY_MONEP_CNT");
        // Integer.parseInt throws NumberFormatException unless TRY_MONEP_CNT holds a number.
        int trialEPCountInt = Integer.parseInt(trialEPCount);
        readLicenseInfo();
        synchronized(phoneIDList)
        {
            // For user type "T" with a non-zero trial count, that count replaces the ipphonecount
            // property as the endpoint limit.
            if( licenseUserType.equals("T") && trialEPCountInt != 0 )
        	  {
                phCount = VoIPCommonUtil.getServerPropsValue("TRY_MONEP_CNT");
        	  }
            // A missing concurrentcalls property makes the call limit unlimited.
            if(maxConcurrentcalls != null)
            {
        	maxCONCURRENTCALLS = Integer.parseInt(maxConcurrentcalls);		
            }
        	else
                {
                maxCONCURRENTCALLS = Integer.MAX_VALUE;
                }
            
            	// A null count or "unlimited" goes to the final else branch.
            	if( phCount != null && !phCount.equals("unlimited") )
		        {
                MAX_CLIENTS = Integer.parseInt(phCount);
                Table sieveTable = new Table("Sieve");
                SelectQuery selQuery = new SelectQueryImpl( sieveTable );
                // The Sieve row count chooses between seeding from call history and loading the
                // stored table.
                Column sieveCountCol = new Column("Sieve", "SIEVEID").count();
                selQuery.addSelectColumn(sieveCountCol);
                Connection conn = null;
                DataSet ds = null;
                int sieveCount = 0;
                try
                {
                    conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
                    ds = VoIPCommonUtil.RELATIONALAPI.executeQuery(selQuery, conn);
                    if (ds.next()) {
                        sieveCount = ((Integer)ds.getValue(1)).intValue();
                    }
                }
                catch (Exception sqe)
                {
                    throw new DataAccessException("Exception while getting URL list.", sqe);
                }
                finally
                {
                    VoIPCommonUtil.safeClose(ds, conn);
                }
                // Picks up to MAX_CLIENTS distinct participant URLs through Range(1, MAX_CLIENTS).
                // If only the initiator flag is set, the join keeps initiator parts; if only the
                // participant flag is set, it keeps non-initiator parts. If both or neither are
                // set, there is no join and every participant URL qualifies.
                if (sieveCount == 0)
                {
							Table partTable = new Table("Participant");
							SelectQuery partSelQuery = new SelectQueryImpl( partTable );
							Column partUrlCol = new Column("Participant", "URL").distinct();
							Join join = new Join( "Participant", "CallPartInfo", new String[] {"PARTICIPANTID"}, new String[] {"PARTICIPANTID"}, Join.INNER_JOIN );
							Range range = new Range( 1, MAX_CLIENTS );
							if(licCheckInitPhoneID && !licCheckPartPhoneID )
							{
								Criteria crit = new Criteria( new Column( "CallPartInfo", 4 ), true, QueryConstants.EQUAL );
		        		partSelQuery.setCriteria( crit );
		        		partSelQuery.addJoin( join );
							}
							else if( licCheckPartPhoneID && !licCheckInitPhoneID )
							{
								Criteria crit = new Criteria( new Column( "CallPartInfo", 4 ), false, QueryConstants.EQUAL );
        				partSelQuery.setCriteria( crit );
        				partSelQuery.addJoin( join );
							}
                    partSelQuery.addSelectColumn(partUrlCol);	
    		        partSelQuery.setRange(range);
                    try
                    {
                        conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
                        ds = VoIPCommonUtil.RELATIONALAPI.executeQuery(partSelQuery, conn);
                        synchronized(phoneIDList)
                        {
                            persBean.constructDataObject();
                            phoneIDList.clear();
                            ArrayList toAddPhoneIDs = new ArrayList();
                            while (ds.next())
                            {
                                // Sends IDs in batches of 100 through addSieveInfo, which persists
                                // them and still enforces MAX_CLIENTS.
                                toAddPhoneIDs.add(ds.getValue(1));
                                if(toAddPhoneIDs.size() >= 100) {
                                    addSieveInfo(toAddPhoneIDs, false);
                                    toAddPhoneIDs.clear();
                                }
                            }
                            addSieveInfo(toAddPhoneIDs, false);
                        }
                    }
                    catch (Exception sqe)
                    {
                        throw new DataAccessException("Exception while getting URL list.", sqe);
                    }
                    finally
                    {
                        VoIPCommonUtil.safeClose(ds, conn);
                    }
                }
                else
                { 
                    // Rows are read in ascending SIEVEID order, so the first MAX_CLIENTS are kept
                    // and later ones are deleted in batches of 100. With a limit of 3 and 5 rows,
                    // rows 4 and 5 are unsieved.
                    SelectQuery sSelQuery = new SelectQueryImpl( sieveTable );
                    sSelQuery.addSelectColumn( new Column("Sieve", "*") );
                    sSelQuery.addSortColumn( new SortColumn("Sieve", "SIEVEID", true) );
                    Iterator itr = ((DataObject)persBean.get(sSelQuery)).getRows("Sieve");
                    synchronized(phoneIDList) 
                    {
                        ArrayList toDeletePhoneIDs = new ArrayList();
                        phoneIDList.clear();
                        while( itr != null && itr.hasNext())
                        {
                            Row sieveRow = (Row)itr.next();
                            String sipPhoneID = ((String)sieveRow.get(2)).toLowerCase();
                            if(phoneIDList.size() < MAX_CLIENTS){
                                phoneIDList.put(sipPhoneID, null);
                            } else {
                                toDeletePhoneIDs.add(sipPhoneID);
                                if(toDeletePhoneIDs.size() == 100) {
                                    unsieve(toDeletePhoneIDs);
                                    toDeletePhoneIDs.clear();
                                }
                            }
                        }
                        unsieve(toDeletePhoneIDs);
                    }
                }
            }    
		    else
		    {
		        // Deletes only Sieve rows in mode 0 (AUTO_DIS_PHONEID); manual and imported rows
		        // stay in the table but are not loaded into memory.
		        Column sieveMode = new Column("Sieve", 4);
		        Criteria epCrit = new Criteria(sieveMode,0,QueryConstants.EQUAL);
			  	persBean.delete(epCrit);
                phoneIDList.clear();
			  	MAX_CLIENTS = Integer.MAX_VALUE;
			    }
            }
        	}

  public static boolean sieve(String initPhoneID, String partPhoneID) throws DataAccessException {
		// Treats the IDs as auto-discovered.
		return sieve(initPhoneID, partPhoneID, false);
  }
	
	/**
	 * A side is checked when auto discovery is off or its license flag is on. A checked side with
	 * a null or empty ID passes, and an unchecked side stays false. Example: with auto discovery
	 * on, the init flag on and the part flag off, the result is simply the init ID's admission.
	 * With both sides unchecked it is false.
	 */
	public static boolean sieve(String initPhoneID, String partPhoneID, boolean isManualDiscovered) throws DataAccessException
    {
		boolean initSieve = false;
		boolean partSieve = false;
		if( !isAutoDiscovered || licCheckInitPhoneID )
		{
		    if( initPhoneID != null && !(initPhoneID.equals("")))
		    {
	            initSieve = addSieveInfo(initPhoneID, isManualDiscovered);
	        }
	        else
	        {
	            initSieve = true;
	        }
		}
		if( !isAutoDiscovered || licCheckPartPhoneID )
		{
		    if( partPhoneID != null && !(partPhoneID.equals("")))
		    {
	            partSieve = addSieveInfo(partPhoneID, isManualDiscovered);
	        }
	        else
	        {
	            partSieve = true;
	        }
		}
        return initSieve || partSieve;
    }
    
    /**
     * Routes one ID to the initiator or participant side and leaves the other side null.
     */
    public static boolean sieve( String phoneID, boolean isInitiator) throws DataAccessException
    {
        if(isInitiator)
        {
            return sieve(phoneID, null);
        }
        else
        {
            return sieve(null, phoneID);
        }
    }
    
    
    /**
     *@param phoneIDsToAdd --- list of phoneIds to be added to the cache
     *@param endpointType --- "IMPORTED_ENDPOINT" denotes that the user has manually added an end point from the WebUI
     *                    --- "REGEX_PARSED" is accepted but adds nothing
     */
  
    public static boolean addSieveInfo(List phoneIDsToAdd, String endpointType) throws DataAccessException
    {
        // An endpointType of null throws here. Imported IDs are stored with mode IMPORTED_PHONEID
        // (2) without checking MAX_CLIENTS, and a non-empty import first switches auto discovery
        // off.
        if(endpointType.equals("IMPORTED_ENDPOINT"))
        {    
            int arrSize = phoneIDsToAdd.size();
            try
            { 
                if(arrSize > 0)
                {
            VoIPCommonUtil.VQMLOG.log(Level.INFO, "CallHandler ::: User Manually imported {0} phoneIds to the Endpoints List "  , new Object[]{Integer.valueOf(arrSize)} );
                    VoIPCommonUtil.setServerPropsValue("IS_AUTO_DISCOVERED","false");
                }
            }
            catch(Exception exp)
            {
                // A failure to change the property is printed, and the import continues.
                exp.printStackTrace();
            }
            DataObject dObj = persBean.constructDataObject();
        for(int i = 0; i < arrSize; i++)
        {
                // Each ID is lowercased and then normalised by getPhoneID before the duplicate
                // check; IDs already in the set are skipped.
                String phoneID = ((String)phoneIDsToAdd.get(i)).toLowerCase();
                Row sieveRow = new Row("Sieve");
                phoneID = VoIPCommonUtil.getPhoneID(phoneID);
            if(!phoneIDList.containsKey(phoneID))
            {
                sieveRow.set(2, phoneID);
                sieveRow.set(3, new Long(System.currentTimeMillis()));
                    sieveRow.set(4, Integer.valueOf(IMPORTED_PHONEID));
                dObj.addRow(sieveRow);
                    addEnpointsList(phoneID);
                    synchronized(phoneIDList){
                        phoneIDList.put(phoneID, null);
                    } 
                // Flushes every 100 rows so that one data object does not grow without limit.
                if(dObj.size("Sieve") >= 100) {
                    persBean.add(dObj);
                    dObj = persBean.constructDataObject();
                }
            }
        }
        persBean.add(dObj);
        // Rebuilds the EndpointsList table from the Sieve table whenever the set is non-empty
        // afterwards.
        if(!phoneIDList.isEmpty())
        {
            deleteEndpointsList();
        }
        }
        else if(endpointType.equals("REGEX_PARSED"))
        {
        }
        return true;
    }
    
    /**
     * Exact key match, so callers must pass the lowercase, normalised form.
     */
    public static boolean isPhoneIDInSieve(String phoneID)
    {
        if (phoneIDList.containsKey(phoneID)){
            return true;
        }
        return false;
        }
    /**
     * Puts the phone ID in columns 1 and 2, -1 in column 3 and the localised text
     * voip.server.util.CallHandler.notavailable_msg in column 4, then writes the row to the
     * database.
     */
    private static void addEnpointsList(String phoneID) throws DataAccessException
    {
        VqmRow epListRow = new VqmRow ("EndpointsList");
        epListRow.set(1,phoneID);
        epListRow.set(2,phoneID);
        epListRow.set(4,VoIPCommonUtil.vqmBUNDLE.getString("voip.server.util.CallHandler.notavailable_msg"));
        epListRow.set(3,-1); 
        addRowToDB(epListRow);    
    }
    /**
     * Turns all three license properties on and reloads the static flags from them; unsieve calls
     * it once the set becomes empty.
     */
    private static void enableAutoDiscovery() throws Exception
    {
         VoIPCommonUtil.setServerPropsValue("IS_AUTO_DISCOVERED","true");
        VoIPCommonUtil.setServerPropsValue("LIC_INIT_PHONEID","true");
        VoIPCommonUtil.setServerPropsValue("LIC_PART_PHONEID","true");
        readLicenseInfo();
    }
    /**
     * Empties EndpointsList with a raw TRUNCATE statement, then adds one row per Sieve row. The
     * "primary key not null" criteria selects every Sieve row. Any failure is wrapped in
     * DataAccessException, and the connection is closed either way.
     */
    private static void deleteEndpointsList() throws DataAccessException
    { 
        Connection conn = null;
        try
        {    
            conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
            String delQuery = "TRUNCATE EndpointsList";
            VoIPCommonUtil.RELATIONALAPI.execute(conn, delQuery);
            
            Column sievePK = new Column("Sieve",1);
            Criteria crit = new Criteria(sievePK , null , QueryConstants.NOT_EQUAL);
            DataObject dObj = VoIPCommonUtil.PERSISTENCE.get("Sieve", crit);
            Iterator<Row> itr = dObj.getRows("Sieve");
            while( itr.hasNext() )
            {
                Row sieveRow = itr.next();
                String endPoint = ((String)sieveRow.get(2)).toLowerCase();
                addEnpointsList(endPoint);   
            }
            voipCache.sync();
        }
        catch (Exception e)
        {
            throw new DataAccessException("Exception while updating Endpoints information.", e);
        }
        finally
        {
            VoIPCommonUtil.safeClose(null, conn);
        }
    }

	/**
	 * With unlimited endpoints the result depends only on the concurrent-call limit. Otherwise new
	 * IDs are added until the set reaches MAX_CLIENTS and the rest are ignored. If auto discovery
	 * is off and the add is not manual, the first new ID ends the call with false.
	 */
	public static boolean addSieveInfo(List phoneIDsToAdd, boolean isManualDiscovered) throws DataAccessException
    {
		if(MAX_CLIENTS == Integer.MAX_VALUE && maxCONCURRENTCALLS == Integer.MAX_VALUE)
		{
			return true;
		}
		else if(MAX_CLIENTS == Integer.MAX_VALUE && maxCONCURRENTCALLS != Integer.MAX_VALUE)
		{
			return concurrentcallLicenseChk();
		}
		
		// Mode 1 marks a manual add; 0 is AUTO_DIS_PHONEID.
		int modeInt = isManualDiscovered ? 1 : AUTO_DIS_PHONEID;
        int arrSize = phoneIDsToAdd.size();
        DataObject dObj = persBean.constructDataObject();
		// A full set returns false at once. With MAX_CLIENTS 2 and two IDs stored, nothing is
		// added.
		if(phoneIDList.size() < MAX_CLIENTS)
		{
		    for(int i = 0; i < arrSize && phoneIDList.size() < MAX_CLIENTS; i++)
            {
            	String phoneID = ((String)phoneIDsToAdd.get(i)).toLowerCase();
            	Row sieveRow = new Row("Sieve");
                phoneID = VoIPCommonUtil.getPhoneID(phoneID);
            	if(!phoneIDList.containsKey(phoneID))
            	{
        			if( isAutoDiscovered || isManualDiscovered )
    				{
                        sieveRow.set(2, phoneID);
                        sieveRow.set(3, new Long(System.currentTimeMillis()));
                        sieveRow.set(4, Integer.valueOf(modeInt));
                        dObj.addRow(sieveRow);
                    addEnpointsList(phoneID);
                    synchronized(phoneIDList){
                    	phoneIDList.put(phoneID, null);
                }
                    if(dObj.size("Sieve") >= 100) {
                        persBean.add(dObj);
                        dObj = persBean.constructDataObject();
                }
                }
                else
                {
            			return false;
            		}
                }
			}
             persBean.add(dObj);
            // Once IDs are admitted, the result is the concurrent-call check, or true when calls
            // are unlimited.
            boolean licChkConcurrentcalls = true;
            if(maxCONCURRENTCALLS != Integer.MAX_VALUE)
            {
            	licChkConcurrentcalls = concurrentcallLicenseChk();
            }
            return licChkConcurrentcalls;
        }
    return false;
	}
	    
	/**
	 * The ID is normalised and lowercased first. A known ID, or any ID when endpoints are
	 * unlimited, needs only the concurrent-call check. An unseen ID also needs room below
	 * MAX_CLIENTS and either auto discovery or a manual flag; with 10 of 10 slots used it returns
	 * false.
	 */
	public static boolean addSieveInfo(String phoneID, boolean isManualDiscovered) throws DataAccessException
	{
		phoneID = VoIPCommonUtil.getPhoneID(phoneID);
		phoneID = phoneID.toLowerCase();
		if((MAX_CLIENTS == Integer.MAX_VALUE || phoneIDList.containsKey(phoneID)) && maxCONCURRENTCALLS == Integer.MAX_VALUE)
		{
			return true;
		}
		else if((MAX_CLIENTS == Integer.MAX_VALUE || phoneIDList.containsKey(phoneID)) && maxCONCURRENTCALLS != Integer.MAX_VALUE)
		{
			return concurrentcallLicenseChk();
		}
		
		int modeInt = isManualDiscovered ? 1 : AUTO_DIS_PHONEID;
		
		if(phoneIDList.size() < MAX_CLIENTS)
		{
		    DataObject dObj = persBean.constructDataObject();
        	Row sieveRow = new Row("Sieve");
		    if( isAutoDiscovered || isManualDiscovered )
				{
		            sieveRow.set(2, phoneID);
		            sieveRow.set(3, new Long(System.currentTimeMillis()));
                sieveRow.set(4, Integer.valueOf(modeInt));
        		    dObj.addRow(sieveRow);
                addEnpointsList(phoneID);
		        persBean.add(dObj);
		        phoneIDList.put(phoneID, null);
			}
			else
			{
				return false;
			}
			boolean licChkConcurrentcalls = true;
            		if(maxCONCURRENTCALLS != Integer.MAX_VALUE)
            		{
            			licChkConcurrentcalls = concurrentcallLicenseChk();
        		}
            		return licChkConcurrentcalls;
		}
		return false;
	}

    /**
     * Holds the phoneIDList lock for the whole removal, including the database deletes.
     */
    public static void unsieve(String phoneID) throws DataAccessException
    {
        synchronized(phoneIDList)
        {
            ArrayList toDeletePhoneIDs = new ArrayList();
            toDeletePhoneIDs.add(phoneID);
            unsieve(toDeletePhoneIDs);
        }
    }
    
    /**
     * Both checks use lowercase forms: the old ID must be in the set and the new one must not be.
     * The Sieve row gets the new URL and a fresh DISCOVERYTIME, and the in-memory key is swapped.
     */
    public static void updateSieve(String oldPhoneID, String newPhoneID) throws DataAccessException 
    {
        String lowerOldPhoneID = oldPhoneID.toLowerCase();
        String lowerNewPhoneID = newPhoneID.toLowerCase();
        synchronized(phoneIDList)
        {
            if(!phoneIDList.containsKey(lowerOldPhoneID))
            {
                throw new DataAccessException("The IP Phone with URL : " + oldPhoneID +" is not managed.");
            }
            else if(phoneIDList.containsKey(lowerNewPhoneID))
            {
                throw new DataAccessException("The IP Phone with URL : " + newPhoneID +" is already managed.");
            }
            UpdateQuery updQuery = new UpdateQueryImpl("Sieve");
            Criteria updCrit = new Criteria(new Column("Sieve", 2), oldPhoneID, QueryConstants.EQUAL);
            updQuery.setCriteria(updCrit);
            updQuery.setUpdateColumn("URL", lowerNewPhoneID);
            updQuery.setUpdateColumn("DISCOVERYTIME", new Long(System.currentTimeMillis()));
            persBean.update(updQuery);
            phoneIDList.remove(lowerOldPhoneID);
            phoneIDList.put(lowerNewPhoneID, null);
        }
    }

    /**
     * An empty list does nothing. Otherwise matching rows are deleted from Sieve by URL and from
     * EndpointsList by PHONEID with IN criteria, and the lowercase keys leave the set. An emptied
     * set turns auto discovery back on.
     */
    public static void unsieve(List toDeletePhoneIDs) throws DataAccessException
    {
        int noOfUrls = toDeletePhoneIDs.size();
        if(noOfUrls > 0) {
            String[] inValues = new String[noOfUrls];
            for(int i = 0;i < noOfUrls;i++){
                inValues[i] = String.valueOf(toDeletePhoneIDs.get(i));
            }
            try
            {
                Criteria sieveDelCrit = new Criteria(new Column("Sieve", "URL"), inValues, QueryConstants.IN);
                persBean.delete(sieveDelCrit);
                Criteria epListDelCrit = new Criteria(new Column("EndpointsList", "PHONEID"), inValues, QueryConstants.IN);
                persBean.delete(epListDelCrit);
                for(int i = 0;i < noOfUrls;i++){
                    phoneIDList.remove(((String)toDeletePhoneIDs.get(i)).toLowerCase());
                }
                if(phoneIDList.isEmpty())
                {
                     enableAutoDiscovery();
                }
            }
            catch (Exception e)
            {
                throw new DataAccessException("Exception while updating URL information.", e);
            }
        }
    }
	
    public static void addRowToDB(VqmRow rowToAdd) throws DataAccessException
    {
        voipCache.addRowToDB(rowToAdd);
    }
    
    /**
     * Updates the cache only; nothing is written to the database here.
     */
    public static void updateRowToCache(VqmRow rowToUpdate) throws DataAccessException
    {
        voipCache.updateRowToCacheOnly(rowToUpdate);
    }

    /**
     * True only when the call has at least one part and every part's media status is "ENDED".
     * Statuses ENDED and STARTED give false, and so does a call with no parts.
     */
    public static boolean isRTPStopped(Long callID) throws DataAccessException
    {
        Iterator partInfos = getCallPartInfos(callID);
        boolean allEnded = true;
        boolean anyEnded = false;
        while (partInfos.hasNext())
        {
            VqmRow partState = getPartStateRow((VqmRow) partInfos.next());
            String mediaStatus = (String) partState.get(7);
            if (mediaStatus.equals("ENDED"))
            {
                anyEnded = true;
            }
            else
            {
                allEnded = false;
            }
        }
        return (allEnded && anyEnded);
    }

	/**
	 * Finds the PartState row by the part's column 1 call part ID and returns the cached instance.
	 */
	public static VqmRow getPartStateRow(VqmRow callPartInfo) throws DataAccessException
	{
	    return voipCache.getRow("PartState", "CALLPARTID","PartState", callPartInfo.get(1));
	}
	
    /**
     * The name is always refreshed. The QoS identifier is rebuilt as "<participant column 4>:<part
     * column 6>". When it changes, the row is removed from the cache and added back with the new
     * identifier and IP, so QOSIDENTIFIER lookups find it under the new value. The final update
     * stores the name either way.
     */
    public static void updatePartStateWithQosIden(VqmRow participant,VqmRow callPartInfo) throws DataAccessException
    {
        VqmRow partStateInCache = getPartStateRow(callPartInfo);
        partStateInCache.set("NAME", participant.get(6));
       
        String qosIdenInCache = (String)partStateInCache.get(3);
        String newQoSIden = participant.get(4) + ":" + callPartInfo.get(6);
        if (!qosIdenInCache.equals(newQoSIden))
        {
            voipCache.deleteRowFromCachOnly(partStateInCache);
            partStateInCache.set(3, newQoSIden);
            partStateInCache.set(6, participant.get(4));
            voipCache.addRowToCacheOnly(partStateInCache);
        }
          voipCache.updateRowToCacheOnly(partStateInCache);
    }
	    
	/**
	 * Same re-keying as above, but uses the given identifier and leaves the stored IP and name
	 * unchanged.
	 */
	public static void updatePartStateWithQosIden(String qosIdentifier, VqmRow callPartInfo) throws DataAccessException
	{
	    VqmRow partStateInCache = getPartStateRow(callPartInfo);
	    String qosIdenInCache = (String)partStateInCache.get(3);
	    if (!qosIdenInCache.equals(qosIdentifier))
	    {
	        voipCache.deleteRowFromCachOnly(partStateInCache);
	        partStateInCache.set(3, qosIdentifier);
	        voipCache.addRowToCacheOnly(partStateInCache);
	    }
        voipCache.updateRowToCacheOnly(partStateInCache);
	}

    /**
     * Returns the identifier of every CallDetails row now in the cache, or an empty list when the
     * cache returns no iterator.
     */
    public static List getCallIdentifierListOfNonEndedCalls() throws DataAccessException
    {
        List callIdenList = new ArrayList();
        Iterator iter = voipCache.getRows("CallDetails");
        if (iter != null)
        {
            while (iter.hasNext())
            {
                VqmRow callDetails = (VqmRow) iter.next();
                callIdenList.add((String) callDetails.get("CALLIDENTIFIER"));
            }
        }
        return callIdenList;
    }
    
    /**
     * Each start or end moves currentActiveCalls by one and widens the max or min. Every update
     * adds the new count to totalConcCalls. Example: 2 active, then a start gives 3, max 3 if it
     * was 2, and a total increase of 3.
     */
    public static void updateConcurrentCall(boolean isCallStarted)
    {
        if(isCallStarted)
        {
            currentActiveCalls++;
            if(currentActiveCalls > maxConcCalls)
            {
                maxConcCalls = currentActiveCalls;
            }
        }
        else
        {
            currentActiveCalls--;
            if(currentActiveCalls < 0)
            {
                System.exit(0);
            }
            if(currentActiveCalls < minConcCalls)
            {
                minConcCalls = currentActiveCalls;
            }
        }
        noOfConcCallUpdates++;
        if(currentActiveCalls >= 0)
        {
		    totalConcCalls = totalConcCalls + currentActiveCalls;
	    }
    }
    
    public static void unmonitorCallsOnWarmStart(String dayTableName, Iterator callList, int callStatus) throws DataAccessException
    {
        voipCache.unmonitorCallsOnWarmStart(dayTableName, callList, callStatus);
    }
    
    /**
     * The capture time is multiplied by 1000 for the row key and column 1, so 1700 becomes
     * 1700000.
     */
    public static void updateConcCallDetails(long pktCaptureTime) throws DataAccessException
    {
        VqmRow concCallsRow = new VqmRow("ConcurrentCalls", Long.valueOf(pktCaptureTime * 1000));
        concCallsRow.set(1, Long.valueOf(pktCaptureTime * 1000));
        concCallsRow.set("MINCALLS",Integer.valueOf(minConcCalls));
        concCallsRow.set("MAXCALLS",Integer.valueOf(maxConcCalls));
        // noOfConcCallUpdates is reset to 1 after each flush. If nothing changed since then, the
        // total is just the current count.
        if(noOfConcCallUpdates == 1) 
        {
            totalConcCalls = currentActiveCalls;
        }
		concCallsRow.set("TOTALCALLS",Integer.valueOf(totalConcCalls));
		concCallsRow.set("NUMBEROFUPDATES", Integer.valueOf(noOfConcCallUpdates));
		addRowToDB(concCallsRow);
		
		//For diagnostics purpose updates the min/max concurrent call counts
		DiagnosticInfo.minConCalls = minConcCalls;
		DiagnosticInfo.maxConCalls = maxConcCalls;
		
		// Seeds the next interval with the current level as its first sample. Example: 4 active at
		// flush, then one start gives min 4, max 5, total 9 and 2 updates.
		minConcCalls = currentActiveCalls;
		maxConcCalls = currentActiveCalls;
		totalConcCalls = currentActiveCalls;
		noOfConcCallUpdates = 1;
    }
    
    /**
     * Returns the cached CallDetails rows themselves, not clones, and records how many there are
     * in DiagnosticInfo.
     */
    public static ArrayList getActiveCalls() throws DataAccessException
    {
        ArrayList listReturn = new ArrayList();
        Iterator itr = voipCache.getRows("CallDetails");
        while(itr.hasNext())
        {
            listReturn.add((VqmRow)itr.next());
        }
        
        DiagnosticInfo.noOfActiveCalls = listReturn.size();
        
        return listReturn;
        
    }

    /**
     * Per-protocol counts since the last logProcessedCallCount, which resets them.
     */
    private static int noOfSipCallProcessed = 0;
    private static int noOfSkinnyCallProcessed = 0;
    private static int noOfH323CallProcessed = 0;
    
    /**
     * Compared with the protocol index in CallDetails column 8.
     */
    private static final int SIP_PROTOCOL_INDEX = 10;
    private static final int SKINNY_PROTOCOL_INDEX = 11;
    private static final int H323_PROTOCOL_INDEX = 14;
    /**
     * Sieve column 4 mode values: 0 is auto-discovered, 1 (a literal in addSieveInfo) is manual,
     * and 2 is imported.
     */
    private static final int IMPORTED_PHONEID = 2;
    private static final String IMPORTED_ENDPOINT = "IMPORTED_ENDPOINT";
    private static final int AUTO_DIS_PHONEID = 0;
    private static final String AUTO_DISCOVERED = "AUTO_DISCOVERED";
    
    /**
     * Protocol indexes other than the three constants are not counted.
     */
    private static void incrementProcessedCallCount (int protocolIndex)
    {
        switch(protocolIndex)
        {
            case SIP_PROTOCOL_INDEX :
                noOfSipCallProcessed++;
                break;
            case SKINNY_PROTOCOL_INDEX :
                noOfSkinnyCallProcessed++;
                break;
            case H323_PROTOCOL_INDEX :
                noOfH323CallProcessed++;
                break;
            default :
                break;
        }
    }
    
    /**
     * Counters are logged and reset only when at least one is non-zero. The directory scan and the
     * media log run on every call, and a failure in either is logged and does not stop the other.
     */
    public static void logProcessedCallCount()
    {
        // Logs only when there is some change in counts
        boolean toLog = (   noOfSipCallProcessed != 0 
                         || noOfSkinnyCallProcessed != 0
                         || noOfH323CallProcessed != 0
                         || VoIPCache.noOfQoSCallProcessed != 0 );
        
        if(toLog)
        {
            String logMessage = " Processed Calls Info ::: SIP : " + noOfSipCallProcessed 
                                                                  + " Skinny : " + noOfSkinnyCallProcessed 
                                                                  + " H.323 : " + noOfH323CallProcessed 
                                                                  + " Calls with QoS information : " + VoIPCache.noOfQoSCallProcessed;
            VoIPCommonUtil.VQMLOG.log(Level.INFO,logMessage);
            noOfSipCallProcessed = 0;
            noOfSkinnyCallProcessed = 0;
            noOfH323CallProcessed = 0;
            VoIPCache.noOfQoSCallProcessed = 0;
        }
        
        try{
        	vqdataDirectories();
        }catch(Exception exp){
            VoIPCommonUtil.VQMLOG.log(Level.INFO,"Exception while trying to read number of directories present under vqdata..",(Throwable)exp);
        }
        
        try{
            CallHandler.mediaDetailsUpdate();                	
        }catch(Exception e){
            VoIPCommonUtil.VQMLOG.log(Level.INFO,"Error while getting the details of Media tranmitted calls..",(Throwable)e);
        }
    
    }
    
    /**
     * Counts the entries in CallData, CommonData and native under a vqdata folder beside the
     * parent of the working directory. File.list returns null for a missing folder, which counts
     * as 0. A count above 10 in any folder brings a banner with the counts that went over.
     */
    public static void vqdataDirectories() throws Exception
    {
       String vqdata_HOME = (new File("../")).getCanonicalPath()+File.separator+"vqdata"+File.separator;
    
       String callData_path = vqdata_HOME + "CallData"+File.separator;
        String commonData_path = vqdata_HOME + "CommonData"+File.separator;
        String native_path = vqdata_HOME + "native"+File.separator;
        
        File callData_loc = new File(callData_path);
        File commonData_loc = new File(commonData_path);
        File native_loc = new File(native_path);
        
        String[] dirList_CallData = callData_loc.list();
        String[] dirList_CommonData = commonData_loc.list();
        String[] dirList_native= native_loc.list();
        
        int CallData_length = 0;
        int CommonData_length = 0;
        int native_length = 0;
        
        if(dirList_CallData != null){
            CallData_length = dirList_CallData.length;
        }
        if(dirList_CommonData != null){
        	CommonData_length = dirList_CommonData.length;
        }
        if(dirList_native != null){
            native_length = dirList_native.length;
        }
        VoIPCommonUtil.VQMLOG.log(Level.INFO,"No.of Directories present under CallData-> {0} ,CommonData-> {1} and under native --> {2}",new Object[]{Integer.valueOf(CallData_length),Integer.valueOf(CommonData_length),Integer.valueOf(native_length)});
        
        if(CommonData_length > 10 || CallData_length >10 || native_length > 10 )
        {
            VoIPCommonUtil.VQMLOG.log(Level.INFO,"\n\n\t\t######################### DIRECTORIES COUNT EXCEEDED #########################\t\t");
        	if(CallData_length > 10)
        	{
            VoIPCommonUtil.VQMLOG.log(Level.INFO,"##### No.of Directories present under CallData has exceeded 10, the count is -> {0}", new Object[]{Integer.valueOf(CallData_length)});
        	}
           	if(CommonData_length > 10)
        	{
            VoIPCommonUtil.VQMLOG.log(Level.INFO,"##### No.of Directories present under CommonData has exceeded 10, the count is -> {0}", new Object[]{Integer.valueOf(CommonData_length)});
        	}
           	if(native_length > 10 )
        	{
            VoIPCommonUtil.VQMLOG.log(Level.INFO,"##### No.of Directories present under native has exceeded 10, the count is -> {0}" , new Object[]{Integer.valueOf(native_length)});
        	}
           	VoIPCommonUtil.VQMLOG.log(Level.INFO,"\n\t\t######################### DIRECTORIES COUNT EXCEEDED #########################\t\t\n");
        }
    }
    /**
     * Uses strict less-than: with a limit of 3, calls pass while 0 to 2 are active. Each failure
     * adds to droppedCalls and logs the total so far.
     */
    private static boolean concurrentcallLicenseChk()
    {
	    if(currentActiveCalls < maxCONCURRENTCALLS)
	    {
		    return true;
	    }
	    droppedCalls++;
	    VoIPCommonUtil.VQMLOG.log(Level.INFO,"Exceeds max concurrent calls license limit: {0} and Number of dropped call(s) from monitoring: {1} " ,new Object[]{Integer.valueOf(maxCONCURRENTCALLS),Integer.valueOf(droppedCalls)});
			return false;
    }
    /**
     * Total calls dropped by the concurrent-call limit since start-up.
     */
    public static int dropCallsFromLicensing()
	{
		return droppedCalls;
	}
	
    public static int getEndpointsCount()
    {
        if (phoneIDList.isEmpty() ){
            return 0;
    }
        return phoneIDList.size();
    }
		
		/**
		 * Totals over all ended calls; nothing in this class resets them. mediaDetailsUpdate logs
		 * them.
		 */
		private static int uniDirectionalMedia = 0;
	  private static int biDirectionalMedia = 0;
		
		/**
		 * A call counts as bi-directional when every part's PartState media status is STARTED or
		 * ENDED. It counts as uni-directional when some but not all parts are. Example: STARTED
		 * and ENDED give bi, STARTED and any other status give uni, and parts with neither status
		 * add nothing.
		 */
		private static void callMediaStatusUpdate(Long callID) throws DataAccessException
		{
			Iterator partInfos = getCallPartInfos(callID);
			boolean allHaveMedia = true;
			boolean anyHasMedia = false;
			while (partInfos != null && partInfos.hasNext())
			{
				VqmRow partState = getPartStateRow((VqmRow) partInfos.next());
				String mediaStatus = (String) partState.get(7);
				if (mediaStatus.equals("STARTED") || mediaStatus.equals("ENDED"))
				{
					anyHasMedia = true;
				}
				else
				{
					allHaveMedia = false;
				}
			}
			if (allHaveMedia && anyHasMedia)
			{
				biDirectionalMedia++;
			}else if (allHaveMedia || anyHasMedia) {
			    uniDirectionalMedia++;
			}
		}
		
		public static void mediaDetailsUpdate()
		{
			VoIPCommonUtil.VQMLOG.log(Level.INFO,"Total number of calls with Bi-Directional Media(RTP/RTCP): {0} and Calls with Uni-Directional Media: {1}" ,new Object[]{Integer.valueOf(biDirectionalMedia),Integer.valueOf(uniDirectionalMedia)});
		}
        /**
         * Passes VoIPCache's own detail map straight through.
         */
        public static HashMap cacheDetails(){
             return VoIPCache.cacheDetails();
        }
    
    
    
}
