/*
 * Keeps one shared, indexed in-memory store of live VoIP call rows and decides which rows also go
 * to the database-backed VQDataStore. Rows enter the index through addRow, updateRow and the
 * cache-only methods. addRowToDB queues rows for the data store, and it folds CallQoS and
 * PartBWInfo rows into running per-participant summaries held in the index. At call end,
 * callEndAction copies the call's related rows from the index into the data store, bumps
 * diagnostic counters and endpoint statistics, then removes the call from the index. sync pushes
 * StatMaintainer and the data store, and shutdown syncs before closing the index.
 */
package com.adventnet.voip.server.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton reached through getInstance; the index and StatMaintainer are static, so every method
 * works on the same shared state.
 */
public class VoIPCache {

    private static Logger LOGGER = Logger.getLogger(VoIPCache.class.getName()); 

    private static VoIPCache vCache = null;
    /**
     * Static index shared by all methods; the constructor's null check means indexes are
     * registered only the first time it is built.
     */
    private static VoIPIndexDO cache = null;

    // Maintain DB Store State
    private VQDataStore vqDataStore = null;
    /**
     * Built over the same VQDataStore that this class queues rows into, so statistics and rows are
     * written together by sync.
     */
    private static StatMaintainer statMaintainer = null;
    /**
     * Incremented by callEndAction only for a monitored call where both caller and callee have a
     * PartState row and at least one side has a QoS summary.
     */
    public static int noOfQoSCallProcessed=0;
    
   

    /**
     * Registers the lookups the rest of the class depends on; the int arrays are column positions.
     * The two-argument addIndex indexes a table on those columns. The five-argument form pairs
     * columns of the first table with columns of the last named table, so a lookup that starts
     * from the first table returns rows of the second. callEndAction uses this, for example, to go
     * from CallPartInfo to AddnCallPartDetails by call part ID.
     */
    private VoIPCache() throws Exception {
            
        if (cache == null) {
        	 LOGGER.log(Level.SEVERE, "Initializing VoIPCache...");
            cache = new VoIPIndexDO();
            vqDataStore = new VQDataStore("CallData");
            
            statMaintainer = new StatMaintainer(vqDataStore);

            int[] callID = {1};            
            int[] callIdentifier = {2};
            cache.addIndex("CallDetails", callIdentifier);   
            int[] callStateID = {1};
            cache.addIndex("CallState", callStateID);   
            // Links CallDetails column 1 to CallState column 1, the key addRow copies when it
            // creates the CallState row.
            cache.addIndex("CallDetails", callID, callID, callStateID, "CallState");
            
            int[] callPartIden = {5};
            int[] callPartID = {1};
            int[] partCallID = {2};
            int[] callParticipantID = {3};
            cache.addIndex("CallPartInfo", callPartIden);
            cache.addIndex("CallPartInfo", callParticipantID);
            cache.addIndex("CallPartInfo", partCallID);
            // CallDetails column 1 joined to CallPartInfo column 2 gives the participants of a
            // call, which callEndAction walks.
            cache.addIndex("CallDetails", callID, callID, partCallID, "CallPartInfo");
            
            
            int[] addnPartDetailsJoin={1};
            cache.addIndex("CallPartInfo", callPartID, callPartID, addnPartDetailsJoin, "AddnCallPartDetails");          
            cache.addIndex("AddnCallPartDetails", addnPartDetailsJoin);          

            int[] partRTCPSSRC={2};
            int[] partRTCPID={1};
            cache.addIndex("PartRTCPInfo", partRTCPSSRC);          
            cache.addIndex("CallPartInfo", callPartID, callPartID, partRTCPID, "PartRTCPInfo");          
           
            int[] participantPartJoinField = {1};
            int[] partStateQoSID = {3};
            int[] partStatePartJoin = {1};
            // This join starts from PartState, indexed on its column 3, and ties its column 1 to
            // CallPartInfo column 1.
            cache.addIndex("PartState", partStateQoSID, partStatePartJoin, participantPartJoinField, "CallPartInfo");
            
            int[] partBWInfo = {1};
            cache.addIndex("CallPartInfo", callPartID, callPartID,partBWInfo, "PartBWInfo");
            
            // Creating an index based on callPartID so that callPartSummary can be pulled based on callPartID
            int[] callPartSummary = {1};
            // Same call part key as PartBWInfo, so both summaries can be fetched by CALLPARTID at
            // call end.
            cache.addIndex("CallPartInfo", callPartID, callPartID,callPartSummary, "CallPartSummary");
            
            int[] participantID = {1};
            cache.addIndex("Participant", participantID);
        }
        
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. If the constructor
     * throws, vCache stays null and the next call tries again.
     */
    public synchronized static VoIPCache getInstance() throws Exception {
        if (vCache == null) {
            vCache = new VoIPCache();
        }
        return vCache;
    }

    /**
     * Add a row to the cache.
     */
    public void addRow(VqmRow rowToAdd) throws DataAccessException {
        // Generated values are filled before cloning, so the index receives a clone rather than
        // the caller's object.
        VoIPCommonUtil.fillGeneratedValues(rowToAdd);
        rowToAdd = (VqmRow) rowToAdd.clone();
        
        cache.addRow(rowToAdd);
        String tableName = rowToAdd.getTableName();
        
        // Each new CallDetails row gets a companion CallState row with the same call ID (column 1)
        // and column 2 set to true, matching the CallDetails to CallState join.
        if (tableName.equals("CallDetails")) {
            VqmRow callState = new VqmRow("CallState");
            callState.set(1, rowToAdd.get(1));
            callState.set(2, new Boolean(true));
            
            cache.addRow(callState);
        }
    }

    /**
     * Unlike addRow, this fills no generated values and creates no CallState row.
     */
    public void addRowToCacheOnly(VqmRow row) throws DataAccessException{
        row = (VqmRow) row.clone();
        cache.addRow(row);
    }
    
    /**
     * Update the row in the cache only.
     */
     public void updateRowToCacheOnly(VqmRow rowToUpdate) throws DataAccessException {
        rowToUpdate = (VqmRow) rowToUpdate.clone();
        cache.updateRow(rowToUpdate);
    }

    // Directly Add the row to DB but not to the in memory cache.
    public void addRowToDB(VqmRow rowToAdd) throws DataAccessException {
        // Fills generated values, then routes a clone; nothing is written to the index here,
        // except the running summaries built for PartBWInfo and CallQoS rows.
        VoIPCommonUtil.fillGeneratedValues(rowToAdd);
        addRowToDB(rowToAdd,true);
    }

    private void addRowToDB(VqmRow rowToAdd, boolean cloneRow) throws DataAccessException {
        if (cloneRow) {
           rowToAdd = (VqmRow) rowToAdd.clone();
        }

        String tableName = rowToAdd.getTableName();

        // PartBWInfo rows are not queued directly; they are merged into the running totals in the
        // index, which callEndAction later queues to the data store.
        if(tableName.equals("PartBWInfo")){
            updateBWSummary(rowToAdd);
        }else{

            // CallPartSummary rows are never queued here; their averages live in the index until
            // callEndAction writes them.
            if(!tableName.equals("PartBWInfo") && !tableName.equals("CallPartSummary")){
                vqDataStore.addRow(rowToAdd);     
            }

            // A CallQoS row is both queued and folded into the sender's CallPartSummary in the
            // index.
            if(tableName.equals("CallQoS")) {
                updateCallPartSummary(rowToAdd);
            }
            else if(tableName.equals("IPTrafficFlow")) {
                statMaintainer.updateTrafficInfo(rowToAdd);
            }
            else if (tableName.equals("ConcurrentCalls")) {
                statMaintainer.updateConcurrentCallInfo(rowToAdd);
            }
        }
    }
  
    /**
     * Touches only the index; nothing is queued for the data store.
     */
    public void updateRow(VqmRow rowToUpdate) throws DataAccessException {
        rowToUpdate = (VqmRow) rowToUpdate.clone();
        String tableName = rowToUpdate.getTableName();
        cache.updateRow(rowToUpdate);
    }
    public void updateCallAcceptEventImmedietly(VqmRow callDetails) throws DataAccessException{
    	updateRow(callDetails);
    }
    
    /**
     * rowToDelete is first merged into the cached call and queued, then every participant of the
     * call and its related rows are queued. Counters and endpoint statistics are updated next, and
     * the call row is removed from the index last, since all the lookups before that point need it
     * present.
     */
    public void callEndAction(VqmRow rowToDelete, int prevCallStat) throws DataAccessException{

        // This is not a complete row .. It ONLY contains the primary key
        // information. We use this information to pull out the row again from
        // the cache.

        VqmRow cacheRow = cache.getRow(rowToDelete);
        long partId = -1;
        // A call not in the index returns early with no rows queued and no statistics changed.
        if (cacheRow == null) {
            return;
        }
        // Take a clone of the row from the cache.
        cacheRow = (VqmRow) cacheRow.clone();
        rowToDelete = (VqmRow) rowToDelete.clone();

        // The first step is to copy the relevant information from the given
        // rowToDelete to the cache

        updateRow(rowToDelete);

        // The ending CallDetails row, with whatever end values it carries, is the version written
        // to the data store.
        vqDataStore.addRow(rowToDelete);

        VqmRow callerState = null, calleeState = null;
        VqmRow callerQoSSummary = null, calleeQoSSummary = null; 
        VqmRow  callerBWInfo = null, calleeBWInfo = null;
        
        Long callID = (Long) rowToDelete.get(1);
        
        int[] keyColIndex = {2, 5 };
        ArrayList keysToFetch = new ArrayList();
        keysToFetch.add((int) rowToDelete.get(7));
        keysToFetch.add(0);
   
        // Protocol codes come from columns 7 and 8 of the ending row; the protocol row's column 3
        // then picks the diagnostic bucket below.
        VqmRow protoRow = CommonCache.constructProtocolCodeRow((int) rowToDelete.get(7), (int) rowToDelete.get(8), null);
        // The call counts as unmonitored only when a protocol row exists and its column 3 equals
        // 8000.
        boolean isUnmonitoredCall = ((protoRow!= null)&&((int) protoRow.get(3)== 8000) )? true: false;
        Iterator callPartInfoItr = cache.getRows("CallPartInfo", "CALLID","CallPartInfo", callID);
        String initiatorRTCP="";
        String participantRTCP="";
        String initiatorRTP="";
        String participantRTP="";
        // A null iterator is treated like a call with no participants, so all role variables stay
        // null.
        while (callPartInfoItr != null && callPartInfoItr.hasNext()) {
            VqmRow callPartDetails = (VqmRow) callPartInfoItr.next();
            
            vqDataStore.addRow(callPartDetails);

            Long callPartID = (Long) callPartDetails.get(1);
            Iterator addnCallPartDetailsItr = cache.getRows("CallPartInfo", "CALLPARTID","AddnCallPartDetails", callPartID);

            while (addnCallPartDetailsItr != null && addnCallPartDetailsItr.hasNext()) {
                VqmRow addnDetails = (VqmRow) addnCallPartDetailsItr.next();
                vqDataStore.addRow(addnDetails);               
            }

            // Each participant row is queued and then dropped from the index, so a later call by
            // the same participant finds no cached row and handleParticipantRow adds it again.
            VqmRow participantRow = cache.getRow("Participant","PARTICIPANTID","Participant",callPartDetails.get("PARTICIPANTID"));
            partId=(Long) callPartDetails.get("PARTICIPANTID");
    		
    		if(participantRow!=null){
    			vqDataStore.addRow(participantRow);
                cache.deleteRow(participantRow);
    		}
    		
            VqmRow bwInfo = cache.getRow("PartBWInfo", "CALLPARTID", "PartBWInfo", callPartID);
            
            if(bwInfo != null) {
                vqDataStore.addRow(bwInfo); 
            }
            
            // For an unmonitored call, any summary is removed from the data store instead of
            // added.
            VqmRow partSummary = cache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary", callPartID); 
            if(partSummary != null) {
            	if(isUnmonitoredCall){
            	  vqDataStore.deleteRow(partSummary);
            	}
            	else{
            	  vqDataStore.addRow(partSummary);
            	}
            }
            
            // Column 4 marks the initiator. If a call has more than one participant in the same
            // role, the last one iterated overwrites the earlier ones.
            boolean isInitiator = ((Boolean) callPartDetails.get(4)).booleanValue();
            if (isInitiator) {
                callerState = cache.getRow("PartState", "CALLPARTID", "PartState", callPartID);
                callerQoSSummary = partSummary;
                if(callerQoSSummary == null) {
                  callerQoSSummary = cache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary", callPartID);            
                }
                
                callerBWInfo = bwInfo;
                if(callerBWInfo == null) {
                  callerBWInfo = cache.getRow("PartBWInfo","CALLPARTID","PartBWInfo", callPartID);
                }
                
                // If there are several RTCP rows, the flags of the last row win. With no rows the
                // strings stay empty, which the checks below treat like false.
                Iterator partRTCPInfItr = cache.getRows("PartRTCPInfo", 1,  "PartRTCPInfo", callPartID);
                while (partRTCPInfItr != null && partRTCPInfItr.hasNext()) {
                    VqmRow rtcpDetails = (VqmRow) partRTCPInfItr.next();
                    Boolean isRTCPInfo = (Boolean) rtcpDetails.get("ISRTCPINFO");
                    Boolean isRTPInfo = (Boolean) rtcpDetails.get("ISRTPINFO");
                    initiatorRTCP=isRTCPInfo.toString();
                    initiatorRTP=isRTPInfo.toString();
                }
            } else {
                calleeState = cache.getRow("PartState", "CALLPARTID", "PartState", callPartID);
                calleeQoSSummary = partSummary;
                if(calleeQoSSummary == null) {
                  calleeQoSSummary = cache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary", callPartID);            
                }
                
                calleeBWInfo = bwInfo;
                if(calleeBWInfo == null) {
                  calleeBWInfo = cache.getRow("PartBWInfo","CALLPARTID","PartBWInfo", callPartID);
                }
                
                Iterator partRTCPInfItr = cache.getRows("PartRTCPInfo", 1,  "PartRTCPInfo", callPartID);
                while (partRTCPInfItr != null && partRTCPInfItr.hasNext()) {
                    VqmRow rtcpDetails = (VqmRow) partRTCPInfItr.next();
                    Boolean isRTCPInfo = (Boolean) rtcpDetails.get("ISRTCPINFO");
                    Boolean isRTPInfo = (Boolean) rtcpDetails.get("ISRTPINFO");
                    participantRTCP=isRTCPInfo.toString();
                    participantRTP=isRTPInfo.toString();
                }
            }
        }
        		
        // A QoS call needs both PartState rows, a monitored protocol, and at least one QoS
        // summary.
        if((callerState != null) && (calleeState != null) && !isUnmonitoredCall && ((callerQoSSummary != null) || (calleeQoSSummary != null))){
        	noOfQoSCallProcessed++;
        }
        // Unmonitored calls and calls whose protocol column 3 is 8100 go to separate hourly
        // counters; other calls touch neither.
        if (isUnmonitoredCall){
        	DiagnosticInfo.hourlyUnmontiorcallCount++;
        }else if ((protoRow != null) && ((int) protoRow.get(3))== 8100){
        	DiagnosticInfo.hourlyMediaStopCallCount++;
        }
        
        // Checked strongest first. For example, both RTCP flags "true" with the initiator's RTP
        // "false" fails the first test and lands in hourlyOrgRTCPCallCount.
        if (participantRTCP.equals("true") && initiatorRTCP.equals("true") && participantRTP.equals("true") && initiatorRTP.equals("true")){
        	DiagnosticInfo.hourlyRTCPnRTPCallCount++;
        } else if (participantRTCP.equals("true") && initiatorRTCP.equals("true")){
        	DiagnosticInfo.hourlyOrgRTCPCallCount++;
        } else if ( participantRTP.equals("true") && initiatorRTP.equals("true")){
        	DiagnosticInfo.hourlyRTPCallCount++;
        } else {
        	DiagnosticInfo.hourlyOWNRTCPCallCount++;
        	// Only the fallback bucket is logged, at FINER, with all four flags, so a mixed-flag
        	// call can be traced.
        	LOGGER.log(Level.FINER, "VoIPCache:::  callID ::: {0} participantRTCP ::: {1} initiatorRTCP ::: {2} participantRTP ::: {3}  initiatorRTP ::: {4} ", new Object[]{callID, participantRTCP, initiatorRTCP, participantRTP, initiatorRTP});
        }
        
        // The concurrent call and ip traffic info has to be computed
        // for both monitored and unmonitored calls
        statMaintainer.updateCallEndStat(rowToDelete,prevCallStat);

        // Any of these arguments may be null when a role, state, summary or bandwidth row was
        // missing.
        statMaintainer.updateEndpointStatTable(callerState, calleeState,
                                               rowToDelete, callerQoSSummary, calleeQoSSummary, 
                                               callerBWInfo, calleeBWInfo);
        // Finally delete the row from the cache.
        cache.deleteRow(rowToDelete); // only the row having primary key values
                                      // should be passed

    }

    /**
     * Adds the row if its PARTICIPANTID is not yet cached, then updates either way. The caller's
     * object itself, not a clone, is what is stored.
     */
    public void handleParticipantRow(VqmRow participantRow) throws DataAccessException{    		
    		VqmRow participantInCache = cache.getRow("Participant","PARTICIPANTID","Participant",participantRow.get("PARTICIPANTID"));
    		if(participantInCache==null){
    			cache.addRow(participantRow);
    		}
    		cache.updateRow(participantRow);
    	
    }
    
    /**
     * Delete the specified row only from the cache
     */
    public void deleteRowFromCachOnly(VqmRow rowToDelete) throws DataAccessException {				
    		// The data store is left untouched, so nothing about this row is written at the next
    		// sync.
    		cache.deleteRow(rowToDelete); 
    }
    /**
     * Marks calls left over from a previous run with callStatus. Each row updates the end-of-call
     * statistics, then two statements over the collected call IDs are queued for the per-day
     * tables.
     */
    public void unmonitorCallsOnWarmStart(String dayTableName,
                                          Iterator<Row> callDetailsList,
                                          int callStatus)
            throws DataAccessException {
        // The suffix starts at the first underscore and keeps it, so "X_12" gives "_12". A name
        // without an underscore makes substring(-1) throw.
        String appendTableName = dayTableName.substring(dayTableName.indexOf("_"));
        StringBuilder callIDs = new StringBuilder();
        boolean isFirst = true;
        while(callDetailsList.hasNext()) {
            Row callDetailsRow = callDetailsList.next();
            // Columns 3, 7 and 1 are read as the init time, previous status and call ID; the casts
            // assume those types.
            long callInitTime = (long) callDetailsRow.get(3);
            int prevCallStatus = (int) callDetailsRow.get(7);
            long callID = (long) callDetailsRow.get(1);
            
            VqmRow vqmCallDetailsRow = new VqmRow("CallDetails",callInitTime);
            vqmCallDetailsRow.setAll(callDetailsRow.getValues());
            // The status is replaced before updateCallEndStat, so the statistics see a change from
            // prevCallStatus to callStatus.
            vqmCallDetailsRow.set(7,callStatus);
            statMaintainer.updateCallEndStat(vqmCallDetailsRow,prevCallStatus);
            // Builds a comma-separated ID list; for IDs 11 and 12 it becomes "11,12".
            if(isFirst) {
                isFirst=false;
            } else {
                callIDs.append(",");
            }
            callIDs.append(callID);
        }
        String deleteSummaryQuery = "DELETE FROM CallPartSummary"+appendTableName+" WHERE CALLID IN ("+callIDs.toString()+")";
        String updateCallStatQuery = "UPDATE CallDetails"+appendTableName+" SET CALLSTATUS = "+callStatus+" where CALLID IN ("+callIDs.toString()+")";
        
        // The status update is queued before the summary delete; both are tied to the CallDetails
        // table for that day.
        vqDataStore.add(updateCallStatQuery,"CallDetails",dayTableName,appendTableName);
        vqDataStore.add(deleteSummaryQuery,"CallDetails",dayTableName,appendTableName);
        
    }

    /**
     * Returns a clone, so callers can change the row without touching the index.
     */
    public VqmRow getRow(String idxTable, String idxCol, String retTable,Object idxValue) throws DataAccessException{
        VqmRow rowToRet = cache.getRow(idxTable, idxCol, retTable, idxValue);
        if(rowToRet != null) {
        	rowToRet = (VqmRow) rowToRet.clone(); 
        }
        return rowToRet;
    }

    public VqmRow getRow(String idxTable, int[] idxCols, String retTable,Object idxValue) throws DataAccessException{
        VqmRow rowToRet = cache.getRow(idxTable, idxCols, retTable, idxValue);
        if(rowToRet != null) {
        	rowToRet = (VqmRow) rowToRet.clone(); 
        }
        return rowToRet;
    }

    /**
     * Unlike getRow, these iterators return the index's own rows without cloning them.
     */
    public Iterator getRows(String tableName) throws DataAccessException {
        return cache.getRows(tableName);
    }

    public Iterator getRows(String idxTable, String idxCol, String retTable,Object idxValue) throws DataAccessException {
        return cache.getRows(idxTable, idxCol, retTable, idxValue);
    }

    /**
     * Keeps per-sender running averages and min/max values. Column 3 of the CallQoS row is the
     * call part used as the summary key, and column 2 is the call.
     */
    private void updateCallPartSummary(VqmRow callQoSRow) throws DataAccessException {
        Object senderID = callQoSRow.get(3);
        VqmRow callPartSummaryInCache = cache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary", senderID);
        boolean isFirstQoSInfo = false;
        
        // Delay and jitter arrive as Integer. They are widened to Float for averaging, while their
        // min and max stay Integer.
        Float delay   = (Float.valueOf((Integer) callQoSRow.get(8)));
        Float jitter  = (Float.valueOf((Integer) callQoSRow.get(7)));
        Float rfactor = (Float) callQoSRow.get(9);
        Float mos     = (Float) callQoSRow.get(10);
        Float loss    = (Float) callQoSRow.get(6); 
        Integer qosCount = new Integer(1);
        
        Integer delay_min = (Integer) callQoSRow.get(8);
        Integer delay_max = delay_min;
        
        Integer jitter_min = (Integer) callQoSRow.get(7);
        Integer jitter_max = jitter_min;
        
        Float rfactor_min = rfactor;
        Float rfactor_max = rfactor;
        
        Float mos_min = mos;
        Float mos_max = mos;
        
        Float loss_min = loss;
        Float loss_max = loss;
        
        Long callId = (Long) callQoSRow.get(2);
        
        // On the first sample the call must already be in the index, because its init time is read
        // from this row.
        VqmRow callRow = cache.getRow("CallDetails", "CALLID", "CallDetails", callId);
        
        if(callPartSummaryInCache == null) {
        	isFirstQoSInfo = true;
        	Long callInitTime = (Long) callRow.get(3);
            callPartSummaryInCache = new VqmRow("CallPartSummary", callInitTime);
            callPartSummaryInCache.set(1, senderID);
            callPartSummaryInCache.set(2, callId);
            // the CALLINITTIME column is part of the VQMPK. This is needed to identify the day table in which the callparts for this
            // call are available
            callPartSummaryInCache.set(3, callInitTime);
        }
        else {
        	
        	callPartSummaryInCache = (VqmRow) callPartSummaryInCache.clone();
        	
        	// A cached summary with no average delay (column 6) is overwritten by this sample as
        	// if it were the first, with count 1.
        	if(callPartSummaryInCache.get(6) != null)
            {
        	delay_min = Math.min(delay_min, (Integer) callPartSummaryInCache.get(14)); 
            delay_max = Math.max(delay_max, (Integer) callPartSummaryInCache.get(15)); 
            jitter_min = Math.min(jitter_min, (Integer) callPartSummaryInCache.get(12)); 
            jitter_max = Math.max(jitter_max, (Integer) callPartSummaryInCache.get(13));
            loss_min = Math.min(loss_min, (Float) callPartSummaryInCache.get(10));
            loss_max = Math.max(loss_max, (Float) callPartSummaryInCache.get(11));
            rfactor_min = Math.min(rfactor_min, (Float) callPartSummaryInCache.get(17));
            // For rfactor and mos the max column comes before the min (16/17 and 18/19), unlike
            // delay, jitter and loss.
            rfactor_max = Math.max(rfactor_max, (Float) callPartSummaryInCache.get(16)); 
            mos_min = Math.min(mos_min, (Float)callPartSummaryInCache.get(19));
            mos_max = Math.max(mos_max, (Float)callPartSummaryInCache.get(18));
            
            int qosCnt = ((Integer)callPartSummaryInCache.get(9)).intValue();
            // Weighted running mean. With qosCnt 2, a stored average of 10 and a new value of 16,
            // the result is (16 + 10*2)/3 = 12 and the count becomes 3.
            delay   = (delay + ((Float)callPartSummaryInCache.get(6)).floatValue()*qosCnt) / (qosCnt + 1);
            jitter  = (jitter + ((Float)callPartSummaryInCache.get(5)).floatValue()*qosCnt) / (qosCnt + 1);
            rfactor = (rfactor + ((Float)callPartSummaryInCache.get(7)).floatValue()*qosCnt) / (qosCnt + 1);
            mos     = (mos + ((Float)callPartSummaryInCache.get(8)).floatValue()*qosCnt) / (qosCnt + 1);
            loss    = (loss + ((Float)callPartSummaryInCache.get(4)).floatValue()*qosCnt) / (qosCnt + 1);
            qosCount = ((Integer)callPartSummaryInCache.get(9)).intValue() + 1;
            }

        }
            callPartSummaryInCache.set(6, delay);
            callPartSummaryInCache.set(5, jitter);
            callPartSummaryInCache.set(7, rfactor);
            callPartSummaryInCache.set(8, mos);
            callPartSummaryInCache.set(4, loss);
            callPartSummaryInCache.set(9, qosCount);
            
            callPartSummaryInCache.set(14, delay_min);
            callPartSummaryInCache.set(15, delay_max);
            callPartSummaryInCache.set(12, jitter_min);
            callPartSummaryInCache.set(13, jitter_max);
            callPartSummaryInCache.set(10, loss_min);
            callPartSummaryInCache.set(11, loss_max);
            callPartSummaryInCache.set(17, rfactor_min);
            callPartSummaryInCache.set(16, rfactor_max);
            callPartSummaryInCache.set(19, mos_min);
            callPartSummaryInCache.set(18, mos_max);
            
        
        // A new summary is added and then also updated; an existing one is only updated with the
        // changed clone.
        if(isFirstQoSInfo) {
        	cache.addRow(callPartSummaryInCache);
        }        

        cache.updateRow(callPartSummaryInCache);
    }

    
    /**
     * Returns list of call ids from the cache
     */
    public List getCallIds(){
      // Rows whose CALLID cannot be read are skipped silently, so the list may be shorter than the
      // table.
      List<Long> callIds = new ArrayList<Long>();
      Iterator it = cache.getRows("CallDetails");
      while(it.hasNext()){
        VqmRow callDetailsRow = (VqmRow) it.next();
        try{
          callIds.add((Long) callDetailsRow.get("CALLID"));
        }catch(Exception e){}
      }
      return callIds;
    }

    /**
     * Returns list of call part ids from the cache
     */
    public List getCallPartSummaryIds(){
      List<Long> callPartIds = new ArrayList<Long>();
      Iterator it = cache.getRows("CallPartSummary");
      while(it.hasNext()){
        VqmRow callPartSummaryRow = (VqmRow) it.next();
        try{
          callPartIds.add((Long) callPartSummaryRow.get("CALLPARTID"));
        }catch(Exception e){}
      }
      return callPartIds;
    }

    /**
     * Accumulates the two counters in columns 3 and 4 and the sample count in column 5. For
     * example, cached 100 and 5 with count 2 plus a new 40 and 1 gives 140, 6 and count 3.
     */
    private void updateBWSummary(VqmRow bwDetails) throws DataAccessException {
        
        VqmRow bwDetailsInCache =  cache.getRow("PartBWInfo", "CALLPARTID", "PartBWInfo", bwDetails.get("CALLPARTID"));
        int bwCount = 1;
        
        long pCount = ((Long) bwDetails.get(3)).longValue();
        long oCount= ((Long) bwDetails.get(4)).longValue();
        
        // For the first sample, the CallPartInfo and CallDetails rows must be cached so that
        // CALLINITTIME can be copied onto the row.
        if(bwDetailsInCache == null) {
            //Find the call from the call details and get its init time

            VqmRow callPartInfo = cache.getRow("CallPartInfo", "CALLPARTID", "CallPartInfo", bwDetails.get(1));
            VqmRow callDetails = cache.getRow("CallDetails", "CALLID", "CallDetails", callPartInfo.get(2));
            bwDetails.set("CALLINITTIME", callDetails.get(3));
        }
        else {
            pCount += ((Long) bwDetailsInCache.get(3)).longValue();
            oCount += ((Long) bwDetailsInCache.get(4)).longValue();
            bwCount = ((Integer) bwDetailsInCache.get(5)).intValue() + 1;
        }
        
        bwDetails.set(3, pCount);
        bwDetails.set(4, oCount);
        bwDetails.set(5, bwCount);
        
        if(bwDetailsInCache == null) {
            cache.addRow(bwDetails);
        }

        cache.updateRow(bwDetails);
    }
    
    /**
     * StatMaintainer is synced before the data store stores, and any exception from either is
     * rethrown wrapped as DataAccessException.
     */
    public synchronized void sync() throws DataAccessException {
        try {
            LOGGER.log(Level.FINEST, " Sync'ing the VoIP Cache to DB");
            statMaintainer.sync();
            vqDataStore.store();
        }catch (Exception exp) {
            throw new DataAccessException(exp);
        }
    }


    /**
     * Syncs first so that queued rows and statistics are written before the index shuts down.
     */
    public void shutdown() throws DataAccessException{
        sync();
        cache.shutdown();
    }
    /*
 * Used only for diagnostics 
 */
  public  static HashMap cacheDetails() {
  	
    // Static and uses the index directly, so getInstance must have run first.
    List<String> tablesList = cache.getTableNames();
    HashMap cacheTableDetails=new HashMap();
    cacheTableDetails.put("CACHE_TABLES_LENGTH",tablesList.size());
    
    int tableSize=0;
    for(int i=0;i<tablesList.size();i++){
     tableSize=0;
     tableSize=cache.size(tablesList.get(i));
    	
     // Names are matched by substring and the first matching branch wins. A size key is absent
     // when no table name matches it, and other tables count only toward CACHE_TABLES_LENGTH.
     if(tablesList.get(i).contains("CallDetails")) {
    		cacheTableDetails.put("CALLDETAILS_SIZE",tableSize);
    	}else if (tablesList.get(i).contains("Participant")) {
    		cacheTableDetails.put("PARTICIPANT_SIZE",tableSize);
    	}else if(tablesList.get(i).contains("PartState")) {
    		cacheTableDetails.put("PARTSTATE_SIZE",tableSize);
    	}
    	else if(tablesList.get(i).contains("PartBWInfo")) {
       		cacheTableDetails.put("PARTBWINFO_SIZE",tableSize);
       	}else if(tablesList.get(i).contains("CallState")) {
       		cacheTableDetails.put("CALLSTATE_SIZE",tableSize);
       	}
    }
   
    return cacheTableDetails;
  }
}
