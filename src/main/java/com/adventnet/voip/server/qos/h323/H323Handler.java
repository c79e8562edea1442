/*
 * Turns H.323 signaling records, already parsed by the sniffer, into call init, accept, update and
 * end events through CallHandler. decodeH323Packet reads a leading type and sends types 1 and 2 to
 * handleH225Packet and type 3 to handleH245Packet. handleH225Packet creates the call through
 * handleH225SetupMessage and then reads fast-start and tunnelled H.245 entries, which go to
 * handleH245OpenLogicalChannelMessage and handleH245Packet. Three static hashtables shared by
 * every method link connection keys to call identifiers, and each call to its logical channel
 * numbers and caller/callee properties; clearH323Hash purges them when a call ends. Fields are
 * read strictly in sequence, so the order of the reads must match the record layout.
 */
package com.adventnet.voip.server.qos.h323;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.voip.server.qos.CallSetupInfo;
import com.adventnet.voip.server.qos.SniffPackHdr;
import com.adventnet.voip.server.qos.Sniffer;
import com.adventnet.voip.server.qos.util.SniffUtil;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.CommonCache;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>H323Handler</code> handles the H323 call signaling packets.
 * 
 */
public class H323Handler implements H323Constants {
	/**
	 * Shared by every instance and static method; log messages at FINE trace each field as it is
	 * decoded.
	 */
	private static Logger out = Logger.getLogger(H323Handler.class.getName());
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static H323Handler h323Handler = null;
	/**
	 * Indexed by a 4-bit nibble value 0 to 15 in byteArrayToHex.
	 */
	private static final char[] HEX_CHAR_ARRAY =   { '0', '1', '2', '3', '4', '5', '6', '7',
												 	'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static final int H323 = 1001; 
	/**
	 * Keys are either "srcIP_srcPort_destIP_destPort" for a signaling connection or "ip_port" for
	 * an H.245 address, with each IP written as a decimal long. Several keys may map to one call.
	 */
	private static Hashtable ipPortVsCallID = null; // Key - IP_port, Value - CallIdentifier
	/**
	 * Lists hold channel numbers as decimal Strings, in the order the OLC records were seen;
	 * duplicates are not filtered.
	 */
	private static Hashtable callIDVsH245LCNo = null; // Key - CallIdentifier, Value - list of H245 forward logical channel numbers
	/**
	 * Holds callerURL, calleeURL, callerName, calleeName, callerIP and calleeIP, with IPs as
	 * decimal long strings. It is filled at Setup, and later handlers read it without a null
	 * check.
	 */
	private static Hashtable callIDVsH323Prop = null; // Key - CallIdentifier, Value - Properties
	 
	/**
	 * Constructs a new <code>H323Handler</code>.
	 */
	private H323Handler(){
		// The static maps are only allocated here, so getInstance must run before any other method
		// touches them.
		ipPortVsCallID = new Hashtable();
		callIDVsH245LCNo = new Hashtable();
		callIDVsH323Prop = new Hashtable();
	}
	
	/**
	 * Creates the Instance of <code>H323Handler</code>
	 * @return <code>H323Handler</code>
	 */
	public static H323Handler getInstance(){
		if(h323Handler == null){
			h323Handler = new H323Handler();
		}
		return h323Handler;
	}

	/**
	 * Processes the H323 packet that has been captured already by the sniffer.
	 * 
	 * @param dataSize - Captured packet size. This gives the H323 packet size.
	 * @param buffer - ByteBuffer holding the actual packet.
	 * @param sniffHdr - SniffHeader holding necessary meta data.
	 * @return boolean - Always true; DataAccessExceptions are logged.
	 */
	public boolean decodeH323Packet(int dataSize, ByteBuffer buffer, SniffPackHdr sniffHdr){
		// The start position is saved so the finally block can jump to initialPos+dataSize however
		// much was read. For example, start 100 and size 60 put the next record at 160. The jump
		// also happens if a BufferUnderflowException is thrown, but that exception still
		// propagates.
		int initialPos = buffer.position();
		// Record integers are little-endian. Every IP-address read below switches to big-endian
		// briefly and then switches back.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int h323Type = buffer.getInt();
		out.log(Level.FINE,"H323 packet type {0} of size {1} received.",new Object[]{h323Type,dataSize});
		out.log(Level.FINE,"H323 packet source {0}@{1} destination {2}@{3}",
				new Object[]{VoIPCommonUtil.getIPAddrAsString(sniffHdr.srcIP),sniffHdr.srcPort,VoIPCommonUtil.getIPAddrAsString(sniffHdr.destIP),sniffHdr.destPort});
		String h323CallID = null;
		try{
	        switch (h323Type) {
	            case 1:
	            case 2:
	            	handleH225Packet(buffer, sniffHdr, h323Type);
	                break;

	            case 3:  
	                // An H.245 connection is recognised only by an "ip_port" key registered from
	                // an H.225 message. Either endpoint may be the one that was registered, so the
	                // source is tried first and then the destination.
	                String h245Key = sniffHdr.srcIP + "_" + sniffHdr.srcPort; // NO I18N
	                h323CallID = (String) ipPortVsCallID.get(h245Key);
	                if(h323CallID == null){
	                	h245Key = sniffHdr.destIP + "_" + sniffHdr.destPort; // NO I18N
	                	h323CallID = (String) ipPortVsCallID.get(h245Key);
	                }
	                out.log(Level.FINE,"H323 Call Identifier for H245 packet processing: {0}.",new Object[]{h323CallID});
	                // H.245 traffic on a connection that no Setup or H.225 message announced is
	                // skipped.
	                if(h323CallID != null){
	                	handleH245Packet(buffer, sniffHdr, h323CallID, false, false);
	                }
	                break;
		            
	            default:
	               break;
	        }
		}catch (DataAccessException ex){
			out.log(Level.WARNING,"Exception occured on dealing H323 calls",ex);
		}finally{
			// Restores the big-endian order the rest of the sniffer expects, even on an early
			// return inside the handlers.
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.position(initialPos+dataSize);
		} 
		return true;
	}
	
	/**
	 * Handles the H225 packets that are already captured and parsed.
	 *   
	 * @param buffer - ByteBuffer holding the actual packet.
	 * @param sniffHdr - SniffHeader holding necessary meta data.
	 * @param h323Type - Integer representing the packet type.
	 * @throws DataAccessException
	 */
	private void handleH225Packet(ByteBuffer buffer, SniffPackHdr sniffHdr, int h323Type) throws DataAccessException{
		String h323CallID = null;
		// This direction-specific key was stored by handleH225SetupMessage. The reverse key is
		// tried as a fallback.
		String key = sniffHdr.srcIP + "_" + sniffHdr.srcPort + "_" + sniffHdr.destIP + "_" + sniffHdr.destPort;
		int h225Type = buffer.getInt();
    	boolean isSetupMsg = false;
    	int state = 255; 
    	int pckType = h323Type;

		// No 16-byte identifier is read for type 8, so its call is found through the signaling
		// connection key, in either direction.
		if(h225Type == 8){
			h323CallID = (String) ipPortVsCallID.get(key);
			if(h323CallID == null){
				key = sniffHdr.destIP + "_" + sniffHdr.destPort + "_" + sniffHdr.srcIP + "_" + sniffHdr.srcPort;
				h323CallID = (String) ipPortVsCallID.get(key);
			}
		}
		else{
			// Every other type carries a 16-byte identifier, which becomes a 32-character
			// upper-case hex string used as the call key everywhere.
			byte[] bArr = new byte[16];
			buffer.get(bArr);
			h323CallID = byteArrayToHex(bArr);
		}
		
		out.log(Level.FINE,"H225 Message Type : {0} with Call Identifier : {1} received.",new Object[]{h225Type,h323CallID});
		
		if(h323CallID != null){
			// Shift binds tighter than |, so this packs 0x01 in the top byte, state 255 in bits 16
			// to 23 and the message type below. For example, type 2 gives 0x01FF0002.
			sniffHdr.packetType = 0x1000000 | state << 16 | h225Type;
			
			VqmRow callDetailsRow = CallHandler.getCallDetailsFromCallIdentifier(h323CallID);
			if(callDetailsRow != null){
				// Column 3 holds the call's init time. A packet captured earlier than that is
				// dropped before any further field is read.
				long callInitTime = (Long) callDetailsRow.get(3);
				if(callInitTime > sniffHdr.getTimeOfCaptureInMillis()){
					out.log(Level.INFO,"Discarding the H225 packet {0} with callIdentifier:{1} captured before call initiation.",new Object[]{h225Type,h323CallID});
					return;
				}
			}
			
			// Type 0 builds or updates the call. The fast-start entries and parallel H.245 entries
			// after it are read only when a row came back.
			if (h225Type == 0) {
				isSetupMsg = true;
				callDetailsRow = handleH225SetupMessage(buffer, sniffHdr, h323CallID);
				out.log(Level.FINE,"Constructed CallDetails Row {0}",new Object[]{callDetailsRow});
				// A null row means the license sieve refused the call. The rest of the record is
				// then left unread, and decodeH323Packet realigns the buffer.
				if (callDetailsRow != null){
					// Each fast-start entry is an OLC record flagged as fast start. A -1 from any
					// entry abandons the packet, so the call flow and signaling time are not
					// recorded.
					int fastStart = buffer.getInt();
		        	for (int i = 0; i < fastStart; i++){
	                	if(-1 == handleH245OpenLogicalChannelMessage(buffer, sniffHdr, h323CallID, isSetupMsg, true)){
	                		return;
	                	}
		        	}
		        	
					int parallelH245Control = buffer.getInt();
		        	for (int i = 0; i < parallelH245Control; i++){
		        		if(-1 == handleH245Packet(buffer, sniffHdr, h323CallID,true,isSetupMsg)){
                		return;
		        		}
		        	}
		        	
					// When fast-start entries are present, the call-flow type becomes 5 for packet
					// type 2 or 4 for packet type 1, in place of the packet type.
					if (fastStart > 0 && h323Type == 2){
						pckType=5;
					}
					else if(fastStart > 0 && h323Type == 1){
						pckType=4;	
					}
		        	out.log(Level.FINE,"H225 Message FastStart count : {0} ParallelH245Control count : {1}.",new Object[]{fastStart,parallelH245Control});
				}
			}
			else{
				// Messages other than Setup are ignored until a Setup has created the call row.
				if(callDetailsRow == null) {
					return;	
				}
				int callStatus = (Integer) callDetailsRow.get("CALLSTATUS");
				
				if((h225Type == 8)){
					// -1 means no reason is present. Any other value replaces the 255 state byte;
					// for example, reason 16 on type 8 gives 0x01100008.
					int reason = buffer.getInt();
					if (reason != -1) {
						sniffHdr.packetType = 0x1000000 | reason << 16 | h225Type;
					}
					// For type-2 packets the tunnelled H.245 count of a type-8 message sits after
					// the reason, so it is read here rather than in the shared block below.
					if (h323Type == 2){
						int h245MsgCount = buffer.getInt();
						
						out.log(Level.FINE,"Tunnelled H245 packet count {0}.",new Object[]{h245MsgCount});
			        	for (int i = 0; i < h245MsgCount; i++){
			        		if(-1 == handleH245Packet(buffer, sniffHdr, h323CallID, true,isSetupMsg)){
                    		return;
			        		}
			        	}
					}
					// Status 999 is the active status set by the accept paths. An active call with
					// no reason or reason 11 ends with code 1000; every other case passes the
					// packed packet type as the status code. The call flow is still added below
					// with the earlier row.
					if ((reason == -1 || reason == 11) && callStatus == 999) {
						endCall(h323CallID, sniffHdr.getTimeOfCaptureInMillis(), 
								1000, callDetailsRow); 
					} else {
						endCall(h323CallID, sniffHdr.getTimeOfCaptureInMillis(), 
								sniffHdr.packetType, callDetailsRow); 
					}
				}
				else if (h225Type == 1 || h225Type == 2 || h225Type == 3){
					// Column 6 is stamped with the capture time only once, on the first type-3
					// message, followed by an update event.
					if (h225Type == 3 && callDetailsRow.get(6) == null) {
						callDetailsRow.set(6, sniffHdr.getTimeOfCaptureInMillis());
						CallHandler.processCallUpdateEvent(callDetailsRow);
					}
					
			    	if(h225Type == 2){
			    		// Type 2 carries a length-prefixed callee alias. A zero or negative length
			    		// leaves calleeAlias null, so nothing is replaced.
			    		int calleeNameLen = buffer.getInt();
			    		String calleeAlias = null;
			    		if(calleeNameLen > 0){
			    			byte[] bArr = readBytes(buffer, calleeNameLen);
			    			calleeAlias = SniffUtil.trimByteArray(bArr);
			    		}
			    		
			    		// The properties must exist from Setup. A callee alias that differs from
			    		// the stored name replaces the callee participant and records the source
			    		// IP as the callee IP.
			    		Properties h323Prop = (Properties)callIDVsH323Prop.get(h323CallID);
			    		String calleeName = h323Prop.getProperty("calleeName"); // NO I18N
			    		if(SniffUtil.isValidString(calleeAlias) && !(calleeName.equals(calleeAlias))){
				    		String calleeURL = h323Prop.getProperty("calleeURL");	// NO I18N
				    		h323Prop.setProperty("calleeName", calleeAlias);		// NO I18N
				    		h323Prop.setProperty("calleeIP", sniffHdr.srcIP+"");	// NO I18N	    	
					    	
				    		String calleePartIden = "PART/"+h323CallID;
				    		VqmRow callPartInfo = CallHandler.getCallPartInfoFromCallPartIden("PART/"+h323CallID);
				    		Long participantId = null;
				    		if (callPartInfo != null) {
				    			participantId = (Long)callPartInfo.get("PARTICIPANTID");
				    		}
				    		VqmRow callee = CallHandler.constructParticipantRow(calleePartIden,
				    				calleeURL, calleeAlias, sniffHdr.srcIP, sniffHdr.srcPort, sniffHdr.getTimeOfCaptureInMillis(),participantId);
				    		// Column 3 of the call part info points at column 1 of the newly built
				    		// participant row. callPartInfo is not null-checked here.
				    		callPartInfo.set(3, callee.get(1));
				    		CallHandler.updateCallPartInfo(callPartInfo);
				    		
				    		// The participant state is updated with the alias in column 5 and the
				    		// source IP in column 6, so it matches the new participant.
				    		VqmRow calleePartState = CallHandler.getPartStateRow(callPartInfo);
		            		calleePartState.set(5, calleeAlias);
		            		calleePartState.set(6, sniffHdr.srcIP);
		            		CallHandler.updateRowToCache(calleePartState);
							
			    		}
			    	}
			    	// The H.245 address is a big-endian IP followed by a little-endian port. A
			    	// zero IP means no address, and then the port is not present and not read.
			    	buffer.order(ByteOrder.BIG_ENDIAN);
			    	int ipadd = buffer.getInt();
			    	buffer.order(ByteOrder.LITTLE_ENDIAN);
			    	if(ipadd != 0){
			    		long h245IP = VoIPCommonUtil.getUnsignedInt(ipadd);
			    		int h245Port = VoIPCommonUtil.getUnsignedShort(buffer.getShort());
			    	
			    		// Registering "ip_port" lets later type-3 packets on that H.245 connection
			    		// resolve to this call.
			    		ipPortVsCallID.put(h245IP + "_" + h245Port, h323CallID);
			    	
			    		out.log(Level.FINE,"H245 Address got from H225 pck {0}@{1}",new Object[]{VoIPCommonUtil.getIPAddrAsString(h245IP),h245Port});
			    	}
			    	
	            	// Fast-start entries after CallProceeding-style messages go through the same
	            	// OLC handling as in Setup. Here isSetupMsg is false, so a channel number
	            	// already recorded for the call can make the call active.
	            	int fastStart = buffer.getInt();
		        	for (int i = 0; i < fastStart; i++){
	                	if(-1 == handleH245OpenLogicalChannelMessage(buffer, sniffHdr, h323CallID, isSetupMsg, true)){
	                		return;
	                	}
		        	}
		        	
					if (fastStart > 0 && h323Type == 2){
						pckType=5;
					}
					else if(fastStart > 0 && h323Type == 1){
						pckType=4;	
					}
		        	
		        	out.log(Level.FINE,"H225 Message FastStart count : {0}",new Object[]{fastStart});
	            }
			}
			
			// Type-2 packets end with tunnelled H.245 records. Type 8 read its records earlier,
			// and a null row means nothing more is valid to read.
			if (h323Type == 2 && callDetailsRow != null && h225Type != 8){
				int h245MsgCount = buffer.getInt();
				out.log(Level.FINE,"Tunnelled H245 packet count {0}.",new Object[]{h245MsgCount});
	        	for (int i = 0; i < h245MsgCount; i++){
	        		if(-1 == handleH245Packet(buffer, sniffHdr, h323CallID, true,isSetupMsg)){
                    		return;
	        		}
	        	}
			}
			
			if (callDetailsRow != null) {
				// This must come after every field is read, because the raw-packet bytes follow
				// them in the buffer.
				addCallFlowForH323(h323CallID, sniffHdr, callDetailsRow, buffer, pckType);
			}
			// Reached with a null row only when the Setup was refused by the sieve.
			CallHandler.updateSignalingTime(sniffHdr.getTimeOfCaptureInMillis(), h323CallID);
			
		}
	}
	
	/**
	 * Handles the H245 packets that are already captured and parsed.
	 *   
	 * @param buffer - ByteBuffer holding the actual packet.
	 * @param sniffHdr - SniffHeader holding necessary meta data.
	 * @param h323CallID - Call Identifier for the call.
	 * @param isTunneledH245 - Whether a tunneled H245 packet processing request.
	 * @throws DataAccessException
	 */
	private int handleH245Packet(ByteBuffer buffer, SniffPackHdr sniffHdr, 
			String h323CallID, boolean isTunneledH245, boolean isSetupMsg) throws DataAccessException 
	{
		// -1 tells the calling loop to stop reading, because the remaining layout can no longer be
		// followed for an unknown call.
		VqmRow callDetailsRow = CallHandler.getCallDetailsFromCallIdentifier(h323CallID);
		if(callDetailsRow == null) {
			out.log(Level.FINE, "CallDetails row is NULL. H245 Message dropped");
			return -1;
		}

		CallHandler.updateSignalingTime(sniffHdr.getTimeOfCaptureInMillis(), h323CallID);
			
		// Each H.245 record starts with a category and a message type. Only (0, 3) and (1, 5) have
		// further fields read here.
		int h245Type = buffer.getInt();
    	int h245MsgType = buffer.getInt();
    	
		if(!isTunneledH245){
			// Incrementing the h245Type by 3 so that it will not conflict with h225
			int state = 255; 
			// + binds tighter than <<, so the top byte is h245Type+3, which keeps it apart from
			// the 0x01 used for H.225. For example, type 1 and message 5 give 0x04FF0005.
			sniffHdr.packetType = h245Type + 3 << 24 |
									state << 16 | h245MsgType;
			// The early-capture check applies only to standalone H.245 packets; tunnelled ones
			// were already checked by their H.225 message.
			long callInitTime = (Long)callDetailsRow.get(3);
			if(callInitTime > sniffHdr.getTimeOfCaptureInMillis()){
				out.log(Level.INFO,"Discarding the H245 packet {0} with callIdentifier:{1} captured before call initiation.",new Object[]{h245Type,h323CallID});
				return -1;
			}
		}

    	out.log(Level.FINE,"H245 Type : {0} Message Type : {1}",new Object[]{h245Type,h245MsgType});
		if (h245Type == 0) {
			if(h245MsgType == 3){
				handleH245OpenLogicalChannelMessage( buffer, sniffHdr, h323CallID, isSetupMsg,false );
			}
		}
		else if (h245Type == 1) {
			boolean callToActive = false;
        	// The acknowledged channel number must match one recorded by an earlier OLC for this
        	// call before the ack can activate the call.
        	if (h245MsgType == 5){
                String fwdLogicalChNo = buffer.getInt()+"";
                if(callIDVsH245LCNo.containsKey(h323CallID)){
                	ArrayList lcList = (ArrayList)callIDVsH245LCNo.get(h323CallID);
                	for(int i =0;i<lcList.size();i++){
                		if(fwdLogicalChNo.equals((String)lcList.get(i))){
                			callToActive = true;
                			break;
                		}
                	}
                }
                
                out.log(Level.FINE,"H245 OpenLogicalChannelAck Logical Channel No : {0} Matching channel : {1}",new Object[]{fwdLogicalChNo,callToActive});
                
        		// The media address uses the same layout as elsewhere: a big-endian IP, then a
        		// little-endian port only when the IP is non-zero.
        		buffer.order(ByteOrder.BIG_ENDIAN);
        		int ipadd = buffer.getInt();
        		buffer.order(ByteOrder.LITTLE_ENDIAN);
        		if(ipadd != 0){
        			long longIP = VoIPCommonUtil.getUnsignedInt(ipadd);
        			String mediaIP = VoIPCommonUtil.getIPAddrAsString(longIP);
        			int rtcpPort = VoIPCommonUtil.getUnsignedShort(buffer.getShort());
        			
        			int callStatus = (Integer)callDetailsRow.get("CALLSTATUS");
        			out.log(Level.FINE,"H323 Media IPAddress : {0} RTCP Port : {1} ::: Call Status : {2}",
        					new Object[]{mediaIP,rtcpPort,callStatus});
        			// Only the ack of a known logical channel makes a not yet active call active
        			if(callStatus != 999 && callToActive){
	        			VqmRow callee = null;
	                	VqmRow callInitInfo = CallHandler.getCallPartInfoFromCallPartIden("INIT/"+h323CallID);
	                	VqmRow callPartInfo = CallHandler.getCallPartInfoFromCallPartIden("PART/"+h323CallID);
	                	
	                	Properties h323Prop = (Properties)callIDVsH323Prop.get(h323CallID);
	                	String callerIP = h323Prop.getProperty("callerIP"); // NO I18N
	                	boolean isInitiator = false;
	                	if(callerIP.equals(longIP+"")) {
	                		isInitiator = true;
	                	}
	                	
	                	if(isInitiator){
	                		callInitInfo.set(6,rtcpPort); 
	            			String qosIdentifier = longIP + ":" + rtcpPort;		//NO I18N
	           				CallHandler.updatePartStateWithQosIden(qosIdentifier,callInitInfo);
	        			}
	        			else{
	                		callPartInfo.set(6,rtcpPort); 
	            			String qosIdentifier = longIP + ":" + rtcpPort;		//NO I18N
	            			CallHandler.updatePartStateWithQosIden(qosIdentifier,callPartInfo);
	        			}
	        			
	        			// The call becomes active: column 4 gets the accept time and column 7 gets
	        			// status 999. Later OLCs on an active call are dropped.
	        			callDetailsRow.set(4, sniffHdr.getTimeOfCaptureInMillis());
	        			callDetailsRow.set(7, 999);
	        			CallHandler.processCallAcceptEvent(callDetailsRow,callInitInfo,callPartInfo,callee);
	        			
	        			// Returning -1 from a tunnelled record stops the H.225 handler from
	        			// reading further records. Standalone packets fall through and get a
	        			// call-flow entry.
	        			if(isTunneledH245){
	        				return -1;
	        			}
        			}
        		}
        	}
		}
		
		// Tunnelled records are not given their own call-flow entry; the enclosing H.225 packet
		// records one.
		if (!isTunneledH245) {
			addCallFlowForH323(h323CallID, sniffHdr, callDetailsRow, buffer, 3);
		}
		return 0;
	}
	
	/**
	 * Handles the OpenLogicalChannel message from H245
	 *   
	 * @param buffer - ByteBuffer holding the actual packet.
	 * @param sniffHdr - SniffHeader holding necessary meta data.
	 * @param h323CallID - Call Identifier for the call.
	 * @param isSetupMsg - Whether it is from Setup Message.
	 * @param fastStart - Whether it is a fast start message.
	 * @throws DataAccessException
	 */
	private int handleH245OpenLogicalChannelMessage(ByteBuffer buffer, SniffPackHdr sniffHdr,
			String h323CallID, boolean isSetupMsg, boolean fastStart) throws DataAccessException 
	{
        // The channel number is consumed before the call lookup, so the buffer has moved on even
        // when -1 is returned.
        String fwdLogicalChNo = buffer.getInt()+"";
        VqmRow callDetailsRow = CallHandler.getCallDetailsFromCallIdentifier(h323CallID);
		if(callDetailsRow == null) {
			return -1;	
		}
        
		buffer.order(ByteOrder.BIG_ENDIAN);
		int ipadd = buffer.getInt();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		out.log(Level.FINE,"H245 OpenLogicalChannel Logical Channel No : {0}",new Object[]{fwdLogicalChNo});
		// With a zero IP, neither the port nor the codec is read, the channel is not recorded, and
		// 0 is returned.
		if(ipadd != 0){
			long longIP = VoIPCommonUtil.getUnsignedInt(ipadd);
			String mediaIP = VoIPCommonUtil.getIPAddrAsString(longIP);
			int rtcpPort = VoIPCommonUtil.getUnsignedShort(buffer.getShort());
			int codecID = buffer.getInt();

			out.log(Level.FINE,"H323 Media IPAddress : {0} RTCP Port : {1} Codec ID : {2}",new Object[]{mediaIP,rtcpPort,codecID});
			
			int callStatus = (Integer)callDetailsRow.get("CALLSTATUS");
			// Returning -1 makes the calling loop stop reading further entries for this packet.
			if(callStatus == 999){
				out.log(Level.FINE,"H323 Call is ACTIVE. Hence dropping the H245 OLC Message");
				return -1;
			}

			// The codec is looked up by payload type within the H323 specification. Failure leaves
			// the unknown codec set at Setup in place.
			Properties codecProps = new Properties();
			codecProps.put("PAYLOADTYPE", new Integer(codecID)); // NO I18N
			codecProps.put("SPECIFICATION", "H323"); // NO I18N
			VqmRow codecRow = null;
			boolean codecError = false;
			try {
				codecRow = CommonCache.constructCodecRow( codecProps );
			} catch ( Exception e ) {
				codecError = true;
				e.printStackTrace();
			}
			if(codecRow == null){
				out.log(Level.INFO,"Unable to find the Codec used in H323 Call.");
				codecError = true;
			}
			
        	VqmRow callInitInfo = CallHandler.getCallPartInfoFromCallPartIden("INIT/"+h323CallID);
        	VqmRow callPartInfo = CallHandler.getCallPartInfoFromCallPartIden("PART/"+h323CallID);
        	Properties h323Prop = (Properties)callIDVsH323Prop.get(h323CallID);
        	String callerIP = h323Prop.getProperty("callerIP"); // NO I18N
        	boolean isInitiator = false;
        	// Entries inside a Setup always belong to the caller. Otherwise the media IP is
        	// compared with the stored caller IP.
        	if(callerIP.equals(longIP+"") || isSetupMsg) {
        		isInitiator = true;
        	}

        	VqmRow callee = null;
			if(isInitiator){
				callInitInfo.set(6,rtcpPort); 
    			String qosIdentifier = longIP + ":" + rtcpPort;		//NO I18N
   				CallHandler.updatePartStateWithQosIden(qosIdentifier,callInitInfo);
			}
			else{
				callPartInfo.set(6,rtcpPort);

				String calleeIP = h323Prop.getProperty("calleeIP"); // NO I18N
				// If the callee's media comes from an IP other than the stored one, a new callee
				// participant is built. Its port is 0 and it keeps the same participant id, and
				// the new IP is remembered.
				if(calleeIP != null && !(calleeIP.equals(longIP+""))){
					String calleeURL = h323Prop.getProperty("calleeURL");	// NO I18N
					String calleeName = h323Prop.getProperty("calleeName");	// NO I18N
					h323Prop.setProperty("calleeIP", longIP+"");			// NO I18N

					String calleePartIden = "PART/"+h323CallID;
					callee = CallHandler.constructParticipantRow(calleePartIden,
							calleeURL, calleeName, longIP, 0, sniffHdr.getTimeOfCaptureInMillis(), 
							(Long)callPartInfo.get("PARTICIPANTID"));

					callPartInfo.set(3, callee.get(1));
        			CallHandler.updatePartStateWithQosIden(callee,callPartInfo);
				}
			}
			// The codec is only written when constructCodecRow returned a row without throwing.
			if (!codecError) {
				callInitInfo.set(9,codecRow.get(1));
				callPartInfo.set(9,codecRow.get(1));
			}
			// Both rows are written even when only one side changed, so the codec column stays
			// equal on both sides.
			CallHandler.updateCallPartInfo(callInitInfo);
    		CallHandler.updateCallPartInfo(callPartInfo);

			
			// A fast-start entry outside Setup whose channel number is already listed for the call
			// accepts the call at once and returns -1. In every other case the number is appended,
			// so repeats can appear in the list.
			ArrayList lcList = new ArrayList();
			if(callIDVsH245LCNo.containsKey(h323CallID)){
				lcList = (ArrayList)callIDVsH245LCNo.get(h323CallID);
				for(int i =0;i<lcList.size();i++){
					if(fastStart && !isSetupMsg){
						if(fwdLogicalChNo.equals((String)lcList.get(i))){
						
							callDetailsRow.set(4, sniffHdr.getTimeOfCaptureInMillis());
							callDetailsRow.set(7, 999);
		        			CallHandler.processCallAcceptEvent(callDetailsRow,callInitInfo,callPartInfo,callee);
							
							return -1;
						}
					}
            	}
				lcList.add(fwdLogicalChNo);
				callIDVsH245LCNo.put(h323CallID,lcList);
                
			}
			else{
				lcList.add(fwdLogicalChNo);
				callIDVsH245LCNo.put(h323CallID,lcList);
			}
		}
		return 0;
	}
	
	/**
	 * Handles the Setup message of H225 from H323
	 *   
	 * @param buffer - ByteBuffer holding the actual packet.
	 * @param sniffHdr - SniffHeader holding necessary meta data.
	 * @param h323CallID - Call Identifier for the call.
	 * @throws DataAccessException
	 */
	private  VqmRow handleH225SetupMessage(ByteBuffer buffer, SniffPackHdr sniffHdr, String h323CallID) throws DataAccessException{
		String callerURL = null;
		String calleeURL = null;
		String callerName = null;
		String calleeName = null;
		Properties h323Prop = new Properties();
		
		long srcIP = sniffHdr.srcIP;
		long destIP = sniffHdr.destIP;
		int srcPort = sniffHdr.srcPort;
		int destPort = sniffHdr.destPort;
		
		String callerIPAdd = VoIPCommonUtil.getIPAddrAsString(srcIP);
		String calleeIPAdd = VoIPCommonUtil.getIPAddrAsString(destIP);
		
		// Key of this signaling connection in capture direction. handleH225Packet later looks it
		// up for messages without an identifier.
		String key = srcIP + "_" + srcPort + "_" + destIP + "_" + destPort;
		
		out.log(Level.FINE,"H225 Setup Message key : {0}",new Object[]{key});
		
		// Three address blocks follow: caller, callee and H.245. Each is a big-endian IP and, only
		// when that IP is non-zero, a little-endian port. A non-zero caller or callee address
		// overrides the sniffed one.
		buffer.order(ByteOrder.BIG_ENDIAN);
		int ipadd = buffer.getInt();
		if(ipadd != 0){
			srcIP = VoIPCommonUtil.getUnsignedInt(ipadd);
			callerIPAdd = VoIPCommonUtil.getIPAddrAsString(srcIP);
	    	buffer.order(ByteOrder.LITTLE_ENDIAN);
			srcPort = VoIPCommonUtil.getUnsignedShort(buffer.getShort());
			buffer.order(ByteOrder.BIG_ENDIAN);

			out.log(Level.FINE,"H225 Setup : caller Address : {0}@{1}",new Object[]{callerIPAdd,srcPort});
		}
		
    	ipadd = buffer.getInt();
		if(ipadd != 0){
			destIP = VoIPCommonUtil.getUnsignedInt(ipadd);
			calleeIPAdd = VoIPCommonUtil.getIPAddrAsString(destIP);
	    	buffer.order(ByteOrder.LITTLE_ENDIAN);
			destPort = VoIPCommonUtil.getUnsignedShort(buffer.getShort());
			buffer.order(ByteOrder.BIG_ENDIAN);

			out.log(Level.FINE,"H225 Setup : callee Address : {0}@{1}",new Object[]{calleeIPAdd,destPort});
		}
		
    	ipadd = buffer.getInt();
		if(ipadd != 0){
	    	long h245IP = VoIPCommonUtil.getUnsignedInt(ipadd);
	    	buffer.order(ByteOrder.LITTLE_ENDIAN);
	    	int h245Port = VoIPCommonUtil.getUnsignedShort(buffer.getShort());
	    	out.log(Level.FINE,"H225 Setup : H245 Address : {0}@{1}",new Object[]{VoIPCommonUtil.getIPAddrAsString(h245IP),h245Port});
		
	    	ipPortVsCallID.put(h245IP + "_" + h245Port, h323CallID);
		}
		
		
		// Four length-prefixed strings follow in a fixed order: caller URL, caller name, callee
		// URL and callee name. A length of 0 or below means the string is absent.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int aliasLen = buffer.getInt();
		if(aliasLen > 0){
			byte[] bArr = readBytes(buffer, aliasLen);
			callerURL = SniffUtil.trimByteArray(bArr);
		}

		aliasLen = buffer.getInt();
		if(aliasLen > 0){
			byte[] bArr = readBytes(buffer, aliasLen);
			callerName = SniffUtil.trimByteArray(bArr);
		}
		
		aliasLen = buffer.getInt();
		if(aliasLen > 0){
			byte[] bArr = readBytes(buffer, aliasLen);
			calleeURL = SniffUtil.trimByteArray(bArr);
		}
		
		aliasLen = buffer.getInt();
		if(aliasLen > 0){
			byte[] bArr = readBytes(buffer, aliasLen);
			calleeName = SniffUtil.trimByteArray(bArr);
		}

		// Fallback order for the URL is the name, then the dotted IP string. For example, a
		// rejected caller URL with an accepted name "alice" gives callerURL "alice". The names
		// then fall back to the URLs.
		if(!SniffUtil.isValidString(callerURL)){
			if(SniffUtil.isValidString(callerName)){
				callerURL = callerName;
			}
			else{
				callerURL = callerIPAdd;
			}
		}
		
		if(!SniffUtil.isValidString(calleeURL)){
			if(SniffUtil.isValidString(calleeName)){
				calleeURL = calleeName;
			}
			else{
				calleeURL = calleeIPAdd;
			}
		}
		
		if(!SniffUtil.isValidString(callerName)){
			callerName = callerURL;
		}
		
		if(!SniffUtil.isValidString(calleeName)){
			calleeName = calleeURL;
		}
		
    	VqmRow callDetails = CallHandler.getCallDetailsFromCallIdentifier(h323CallID);
    	
    	String callerPartIden = "INIT/"+h323CallID;
		String calleePartIden = "PART/"+h323CallID;
    	long pckCapTime = sniffHdr.getTimeOfCaptureInMillis();
    	
    	// A Setup for a call that already exists only refreshes the callee participant and
    	// properties. It also registers this leg's connection key, and the sieve is not consulted
    	// again.
    	if(callDetails != null){	//Forwarded Setup Message
    		VqmRow callPartInfo = CallHandler.getCallPartInfoFromCallPartIden(calleePartIden);
            VqmRow callee = CallHandler.constructParticipantRow(calleePartIden,
            		calleeURL, calleeName, destIP, destPort, pckCapTime, (Long)callPartInfo.get("PARTICIPANTID"));
            callPartInfo.set(3, callee.get(1));
    		CallHandler.updateCallPartInfo(callPartInfo);
    		out.log(Level.FINE,"H225 Setup : Callee Participant updated : {0}",new Object[]{callee});

			h323Prop = (Properties)callIDVsH323Prop.get(h323CallID);
    		h323Prop.setProperty("calleeURL", calleeURL);	// NO I18N
    		h323Prop.setProperty("calleeName", calleeName);	// NO I18N
    		h323Prop.setProperty("calleeIP", destIP+"");	// NO I18N
    		callIDVsH323Prop.put(h323CallID,h323Prop);
	
    		ipPortVsCallID.put(key, h323CallID);

			out.log(Level.FINE,"H225 Setup : Call Identifier {0} ::: Properties : {1}",new Object[]{h323CallID,h323Prop});
    		return callDetails;
    	}
    	else{ //ReInvitation or Initial Setup Msg
    		
    		// A refused call has its hash entries purged, and null makes the caller skip the rest
    		// of the record.
    		if ( !CallHandler.sieve( callerURL, calleeURL ) ) {
    			out.log(Level.INFO,"The License limit of Monitored IP phones/Concurrent calls reached. Hence discarding a call from caller {0} to callee {1}.",new Object[]{callerURL,calleeURL});
    			clearH323Hash(h323CallID);
    			return null;
    		}
    		
			h323Prop.setProperty("callerURL", callerURL);		// NO I18N
    		h323Prop.setProperty("calleeURL", calleeURL);		// NO I18N
    		h323Prop.setProperty("callerName", callerName);		// NO I18N
    		h323Prop.setProperty("calleeName", calleeName);		// NO I18N
    		h323Prop.setProperty("callerIP", srcIP+"");			// NO I18N
    		h323Prop.setProperty("calleeIP", destIP+"");		// NO I18N
			callIDVsH323Prop.put(h323CallID,h323Prop);

			out.log(Level.FINE,"H225 Setup : Call Identifier {0} ::: Properties : {1}",new Object[]{h323CallID,h323Prop});
			String userAgent = "H323"; // NO I18N
        	VqmRow phoneInfo = CommonCache.constructPhoneRow( userAgent );
			VqmRow caller = CallHandler.constructParticipantRow(callerPartIden,
					callerURL, callerName, srcIP, srcPort, pckCapTime);
			VqmRow callee = CallHandler.constructParticipantRow(calleePartIden,
					calleeURL, calleeName, destIP, destPort, pckCapTime);

			// New rows use column 5 for the identifier, column 3 for the participant reference and
			// column 4 for the initiator flag. Column 6 holds RTCP port 0 and column 9 the unknown
			// codec until an OLC fills them; column 8 holds the phone row.
			VqmRow callInitInfo = new VqmRow("CallPartInfo", pckCapTime); // NO I18N
			callInitInfo.set(5, callerPartIden);
			callInitInfo.set(3, caller.get(1));
			callInitInfo.set(4, true);
			callInitInfo.set(6, 0);
			callInitInfo.set(8, phoneInfo.get(1));
			callInitInfo.set(9, CommonCache.unKnownCodecID);

			VqmRow callPartInfo = new VqmRow("CallPartInfo", pckCapTime); // NO I18N
			callPartInfo.set(5, calleePartIden);
			callPartInfo.set(3, callee.get(1));
			callPartInfo.set(4, false);
			callPartInfo.set(6, 0);
			callPartInfo.set(8, phoneInfo.get(1));
			callPartInfo.set(9, CommonCache.unKnownCodecID);

    		// The packed packet type from handleH225Packet is passed as the init event's status.
    		callDetails = CallHandler.processCallInitEvent( 
    				h323CallID, pckCapTime, sniffHdr.packetType, callInitInfo, 
    				callPartInfo, caller, callee, 14 );
    		out.log(Level.FINE,"Call Initiated with Details : {0}",new Object[]{callDetails});
    		// Registered only after the call row exists, so later messages on this connection
    		// resolve to a live call.
    		ipPortVsCallID.put(key, h323CallID);
    		out.log(Level.FINE,"Call Initiated H323Hash : ipPortVsCallID : {0} ####### callIDVsH245LCNo : {1}.",new Object[]{ipPortVsCallID,callIDVsH245LCNo});
    	}
    	return callDetails;
	}
	
	/**
	 * Terminates the running H323 call
	 *   
	 * @param callIdentifier - Call Identifier for the call.
	 * @param capTime - Time at which the call ended.
	 * @param callStatusCode - Status code for call end.
	 * @param callDetailsRow - Corresponding CallsDetails Row.
	 * @throws DataAccessException
	 */
	public VqmRow endCall(String callIdentifier, Long capTime, Integer callStatusCode, 
			VqmRow callDetailsRow) throws DataAccessException {
		// The row passed in is replaced by the one processCallEndEvent returns. The hashes are
		// cleared afterwards so no later packet can resolve to this call.
		callDetailsRow = CallHandler.processCallEndEvent(callIdentifier, capTime, callStatusCode);
		out.log(Level.FINE, "H323 call of call identifier {0} ended with status code : {1}",new Object[]{callIdentifier,callStatusCode});
		clearH323Hash(callIdentifier);
		return callDetailsRow;
	}
	
	// SETUP, CALLPROCEEDING, ALERTING, CONNECT, RELEASECOMPLETE, H245MSGS
	private void addCallFlowForH323(String h323CallIdentifier, SniffPackHdr sniffHdr,
			VqmRow callDetails, ByteBuffer buffer, int pckType) {
		
		Object callFlowIdx = null;
        try {
        	// Every call-flow entry is tied to the call by column 1 and the init time, and its
        	// type is the pckType chosen by the caller.
        	Long callInitTime = (Long)callDetails.get("CALLINITTIME");
        	callFlowIdx = CallSetupInfo.addCallSetupInfo(sniffHdr, (Long)callDetails.get(1), null, callInitTime);
        	out.log(Level.FINE,"H323 call flow added. Call Identifier {0} CallFlow Idx : {1} Raw Pck persit : {2}",
    				new Object[]{h323CallIdentifier,callFlowIdx, Sniffer.isRawPacketProcessed});
        	CallSetupInfo.addCallFlowInfo(callFlowIdx, pckType+"", callInitTime);
        	
            // When raw packets are kept, a little-endian length and that many bytes are read from
            // the current position. This is why callers invoke this method last. A short buffer
            // throws from readBytes, and this catch does not handle that.
            if ( Sniffer.isRawPacketProcessed ) {
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int rawPckLen = buffer.getInt();
                out.log(Level.FINE,"H323 callflow raw packet length : {0}",new Object[]{rawPckLen});
                if ( rawPckLen > 0 ) {
    				byte rawPck [] = readBytes(buffer, rawPckLen);
    				CallSetupInfo.writePacketToFile(rawPck, callFlowIdx, callInitTime);
                }
            }
        } catch (DataAccessException dae) {
        	out.log(Level.WARNING,"Exception while adding H323 Call flow",dae);
        	dae.printStackTrace();
        }
	}
	
	/**
	 * Removes all the hash entries created for H323 call.
	 */
	public void clearH323Hash(String callIdentifier){
		// remove the entries from all the hashmap handled by H323 Module.
		Set keys = ipPortVsCallID.keySet();
		// Removal goes through the iterator so every connection and H.245 key mapped to this call
		// can be dropped while iterating.
		Iterator iter = keys.iterator();
		while(iter.hasNext()){
			String key =(String)iter.next();
			String callId = (String)ipPortVsCallID.get(key);
			if(callIdentifier.equals(callId)){
				out.log(Level.FINE,"Removing from H323 hash - key : {0} CallIdentifier : {1}.",new Object[]{key,callId});
				iter.remove();
			}
		}
		callIDVsH245LCNo.remove(callIdentifier);
		callIDVsH323Prop.remove(callIdentifier);
		out.log(Level.FINE,"clearH323Hash : ipPortVsCallID : {0} ####### callIDVsH245LCNo : {1}.",new Object[]{ipPortVsCallID,callIDVsH245LCNo});
	}
	/**
	 * Reads the given number of bytes from the buffer, failing before
	 * allocation when the buffer does not hold that many bytes.
	 */
	private static byte[] readBytes(ByteBuffer buffer, int len) {
		// Callers pass only positive lengths, read from the packet. The check rejects a length
		// larger than what remains before allocating an array that size.
		if (len > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bArr = new byte[len];
		buffer.get(bArr);
		return bArr;
	}

	/**
     * Converts the given byte array to its hex String.
     *
     * @param byteArray ByteArray
     * @return String - <code>String</code> representation of given ByteArray 
     */
	private String byteArrayToHex(byte byteArray[]) {
        if (byteArray == null) {
            return null;
        }
        int len = byteArray.length;
        StringBuffer hexString = new StringBuffer(2 * len);
        for (int i = 0; i < len; i++) {
			// Masking with 0xF0 before the shift avoids sign extension. For example, byte -1
			// (0xFF) gives "FF", and 16 bytes give 32 characters.
			hexString.append(HEX_CHAR_ARRAY[(byteArray[i] & 0xF0) >> 4]);
			hexString.append(HEX_CHAR_ARRAY[byteArray[i] & 0xF]);
		}
        return hexString.toString();
    }

    /**
     * Converts raw H323 bytes to an ASCII String.
     *
     * @param ascii raw bytes to be converted
     * @param len number of bytes
     * @return String the converted <code>String</code>
     */
    public native String convertH323RawToAscii(byte[] ascii,int len);

}
