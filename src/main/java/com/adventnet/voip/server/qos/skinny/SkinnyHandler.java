/*
 * Tracks Skinny signalling between phones and the call manager, turns decoded messages into call,
 * call-flow and QoS records, and decodes raw Skinny payloads. decodeSkinnyPacket fills a
 * SkinnyMessage's ID, packetType and property map, and handleSkinnyMessage then files the message
 * under the phone-side "IP_port" key. Messages are buffered in a SkinnyParticipant until its RTP
 * addresses, or an end or tone message, yield a call identifier. Buffered messages are then
 * replayed through processSkinnyCall, which creates, accepts, rings, ends and measures calls
 * through CallHandler and CallSetupInfo. All state sits in static tables that the single instance
 * creates and clearSkinnyHash prunes per call.
 */
package com.adventnet.voip.server.qos.skinny;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.voip.server.qos.CallSetupInfo;
import com.adventnet.voip.server.qos.util.SniffUtil;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.CommonCache;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  SKINNY SIGNALLING PROTOCOL - HANDLES SKINNY REQUEST FOR ADDING RECORD ITS CORRESPONDING DETAILS
 *
 */

public class SkinnyHandler implements SkinnyConstants{ 

	private static Logger out = Logger.getLogger(SkinnyHandler.class.getName());
	
	/**
	 * Single shared handler, created on the first getInstance call; its constructor is what
	 * allocates the static tables below.
	 */
	private static SkinnyHandler skinnyHandler = null;
	
	/**
	 * Maps a call identifier to the "messageID_IP" strings already written to the call flow, so
	 * repeated info and statistics messages are recorded once per side; cleared per call by
	 * clearSkinnyHash.
	 */
	private static Hashtable restrictCallFlowHash = null;
	
	/**
	 * Maps a phone-side "IP_port" key to the SkinnyParticipant that buffers that phone's messages
	 * and collects its call details; a call normally has one entry per side, sharing one
	 * skinnyCallID.
	 */
	private static Hashtable skinnyPartHash = null;

	/**
	 * Message IDs sent by a phone, whose key is taken from the source address.
	 */
	private static ArrayList phoneToCCMList = null;

	/**
	 * Message IDs sent to a phone, whose key is taken from the destination address.
	 */
	private static ArrayList ccmToPhoneList = null;
	

	/**
	 * Assigns the static tables, so they are empty when the first instance is built and then live
	 * as long as the class.
	 */
	private SkinnyHandler() {
		
		skinnyPartHash = new Hashtable();
		
		restrictCallFlowHash = new Hashtable();

		phoneToCCMList = new ArrayList(Arrays.asList(PHONE_TO_CALLMANAGER));

		ccmToPhoneList = new ArrayList(Arrays.asList(CALLMANAGER_TO_PHONE));
	}

	/**
	 * Later calls return the same object, so every caller shares the participant and call-flow
	 * tables.
	 */
	public static SkinnyHandler getInstance() {

		if(skinnyHandler == null) {

			skinnyHandler = new SkinnyHandler();
		}
		
		return skinnyHandler;
	}


	/**
	 * Entry point for a decoded message: it is processed at once when its participant already has
	 * a usable call identifier, and buffered otherwise.
	 */
	public void handleSkinnyMessage(SkinnyMessage skinnyMsg) {
		
		String key = getIPPortKey(skinnyMsg);

		// The key is null for any message ID that is in neither direction list, so such messages
		// never reach the tables.
		if(key == null) {
			
			out.log(Level.FINE, "Discarding skinny pck with no key. MsgID:{0} :: Props:{1}", new Object[]{skinnyMsg.messageID, skinnyMsg.toString()});

			return;
		}

		// Non-null only when a participant exists for the key and is the initiator or has been
		// enabled for callee processing.
		String skinnyCallID = getCallIdentifier(key);
		
		if(skinnyCallID != null) {

			if(skinnyPartHash.containsKey(key)) {

				SkinnyParticipant sp = (SkinnyParticipant) skinnyPartHash.get(key);

				processSkinnyCall(skinnyMsg, key, skinnyCallID, sp);
			}

			else {

				out.log(Level.FINE, "No SkinnyParticipant found. Discarding Skinny Packet {0} with key {1}", new Object[]{skinnyMsg.messageID, key});
			}
				
		}
		
		else if(!discardOrKeepInHash(skinnyMsg, key)) {

			processSkinnyListInHash(key); 
		}
		
	}

	/**
	 * Buffers a message under its key; returns true when the message was dropped or only stored,
	 * and false when storing it made a call identifier available.
	 */
	private boolean discardOrKeepInHash(SkinnyMessage skinnyMsg, String key) { 
		
		SkinnyParticipant sp = null;

		if(!skinnyPartHash.containsKey(key)) { 

			// Only these messages may start a new participant entry
			if(skinnyMsg.messageID == 0x0003 || skinnyMsg.packetType == 0x10026 || skinnyMsg.packetType == 0x20026 || skinnyMsg.packetType == 0x40111 || skinnyMsg.packetType == 0x1008f || skinnyMsg.packetType == 0x20085 || skinnyMsg.packetType == 0x50086 || skinnyMsg.packetType == 0x3008f || skinnyMsg.packetType == 0x1014a || skinnyMsg.packetType == 0x3014a) {

				// A new participant is created only for the message and packet types listed above,
				// where packetType carries a state in its upper 16 bits, so 0x40111 is message
				// 0x0111 with Call State 4.
				sp = new SkinnyParticipant();
			}

			else {

				out.log(Level.FINE, "Discarding Skinny Packet {0} with key {1}", new Object[]{skinnyMsg.messageID, key});

				return true;
			}

		}

		else {

			sp = (SkinnyParticipant)skinnyPartHash.get(key); 
		}

		out.log(Level.FINE, "STORING IN MEMORY SINCE NO CALL ID : {0} :: key :{1}", new Object[]{skinnyMsg.messageID, key});
			
		try {

			// A CallFlow row stamped with the capture time is attached now, so the flow entry
			// keeps this time even when the message is replayed later; on an exception it is only
			// printed and callFlowRow is left unset.
			long callInitTime = skinnyMsg.getTimeOfCaptureInMillis();
		
			VqmRow callFlow = new VqmRow("CallFlow", Long.valueOf(callInitTime));

			VoIPCommonUtil.fillGeneratedValues(callFlow);
			
			skinnyMsg.callFlowRow = callFlow;
		}
		
		catch(Exception e){
			
			e.printStackTrace();
		}

		
		// Messages are appended in arrival order, and processSkinnyListInHash drains them from
		// index 0, so they are replayed in that same order.
		sp.msgList.add(skinnyMsg);

		// The participant is updated before the identifier is checked again, because this update
		// is what may set skinnyCallID or processCallee.
		updateSkinnyParticipantInfo(sp, skinnyMsg, key); 

		skinnyPartHash.put(key, sp);		

		String skinnyCallID = getCallIdentifier(key);

		if(skinnyCallID != null) {

			return false;
		}

		// A Stop Media Transmission that arrives before any identifier exists discards the whole
		// buffer for this key.
		if(skinnyMsg.messageID == 0x008b) {

			out.log(Level.FINE, "Clearing the memory stored skinny packets for key : {0}.", key);

			skinnyPartHash.remove(key);
		}

		// Logs half the entry count, counting two participant keys per call.
		out.log(Level.FINE, "Skinny Call count IN MEMORY : {0}", (skinnyPartHash.size()/2));

		return true;
	}

    /**
     * Replays the buffered messages for hashKey, then those of every other participant with the
     * same skinnyCallID (the other side of the call), emptying each list as it goes.
     */
    private void processSkinnyListInHash(String hashKey) { 

		if(skinnyPartHash.containsKey(hashKey)) {

			out.log(Level.FINE, "Releasing stored Skinny Messages to process. {0}", hashKey);
			
			SkinnyParticipant sp = (SkinnyParticipant) skinnyPartHash.get(hashKey);

			while(sp.msgList.size() != 0) {

				SkinnyMessage sm = (SkinnyMessage) sp.msgList.remove(0);

				processSkinnyCall(sm, hashKey, sp.skinnyCallID, sp);

				out.log(Level.FINE, "PROCESSED SKINNY {0} FROM HASH", sm.messageID);
			}

			// Iterates over a copy of the keys because processSkinnyCall can reach
			// clearSkinnyHash, which removes entries while this loop runs; the null check skips
			// entries removed that way.
			Set keys = new HashSet(skinnyPartHash.keySet());

			for(Iterator iter = keys.iterator();iter.hasNext();) {

				String key = (String) iter.next();
			
				SkinnyParticipant sp1 = (SkinnyParticipant)skinnyPartHash.get(key);

				if (sp1 != null && !hashKey.equals(key) && sp.skinnyCallID.equals(sp1.skinnyCallID)) {
				
					out.log(Level.FINE, "Releasing callee end Skinny Messages to process. {0}", key);

					while(sp1.msgList.size() != 0) {

						SkinnyMessage sm = (SkinnyMessage) sp1.msgList.remove(0);
				
						// hashKey rather than key is passed, and processSkinnyCall uses that
						// argument only in log messages.
						processSkinnyCall(sm, hashKey, sp1.skinnyCallID, sp1);

						out.log(Level.FINE, "PROCESSED SKINNY {0} FROM HASH", sm.messageID);
					}
				}
			}
		}
	}

	/**
	 * Applies one message to the call it belongs to: it creates the call row for start messages,
	 * ends, rings, accepts or measures the call for the others, and then records the message in
	 * the call flow.
	 */
	private void processSkinnyCall(SkinnyMessage skinnyMsg, String key, String skinnyCallID, SkinnyParticipant sp) {

		out.log(Level.FINE, "PROCESSING SKINNY MSG : {0} : Call ID : {1} : From : {2}", new Object[]{skinnyMsg.messageID, skinnyCallID, key});

		String calleePartIden = "PART/" + skinnyCallID; //NO I18N

		String callerPartIden = "INIT/" + skinnyCallID; //NO I18N

		long pckCapTime = skinnyMsg.getTimeOfCaptureInMillis();
		
		try {
			// The signalling time is updated before any filtering, so even messages that are
			// discarded below update the call's last signalling time.
			CallHandler.updateSignalingTime(pckCapTime, skinnyCallID);
			VqmRow callDetailsRow = CallHandler.getCallDetailsFromCallIdentifier(skinnyCallID);
			if(callDetailsRow != null) {
				long callInitTime = ((Long)callDetailsRow.get(3)).longValue();
				// Drops packets captured before the recorded call start, which can happen when
				// older buffered messages are replayed after the call was created.
				if (callInitTime > pckCapTime) {
					out.log(Level.INFO, "Discarding the Skinny packet captured before call initiation : MsgID: {0}, Key: {1}", 
							new Object[]{skinnyMsg.messageID, key});
					return;
				}
			} else 
			{
				// With no call row yet, only keypad (0x0003), Call State 4, softkey event 1 and
				// call-info messages with call type 1 or 3 create one; addCallDetailsRow returns
				// null when the call is refused.
				if (skinnyMsg.messageID == 0x0003 || skinnyMsg.packetType == 0x40111 || skinnyMsg.packetType == 0x10026 || skinnyMsg.packetType == 0x1008f || skinnyMsg.packetType == 0x3008f || skinnyMsg.packetType == 0x1014a || skinnyMsg.packetType == 0x3014a) {

					callDetailsRow = addCallDetailsRow(skinnyMsg, callDetailsRow, sp);
				} 
				else {
					// Before a call exists, end-type messages clear every participant with this
					// identifier, and any other message is dropped.
					if (skinnyMsg.messageID == 0x0007 || skinnyMsg.packetType == 0x90026 || skinnyMsg.packetType == 0x60111 || skinnyMsg.packetType == 0x70111 || skinnyMsg.packetType == 0xD0111 || skinnyMsg.packetType == 0xE0111 || skinnyMsg.packetType == 0x230082 || skinnyMsg.packetType == 0x250082 || skinnyMsg.packetType == 0x2b0082) {
						out.log(Level.FINE, "Clearing Skinny Hash for CallIdentifier {0}", new Object[]{skinnyCallID});
						clearSkinnyHash(skinnyCallID); 
					}
					return; 
				}
			}
			if(callDetailsRow == null) {
				return;
			}

			// Same end-type set as above except 0xD0111, which clears the buffers before a call
			// exists but does not end an existing call.
			if (skinnyMsg.messageID == 0x0007 || skinnyMsg.packetType == 0x90026 || skinnyMsg.packetType == 0x60111 || skinnyMsg.packetType == 0x70111 || skinnyMsg.packetType == 0xE0111 || skinnyMsg.packetType == 0x230082 || skinnyMsg.packetType == 0x250082 || skinnyMsg.packetType == 0x2b0082) {
				int callStatus = ((Integer)callDetailsRow.get("CALLSTATUS")).intValue();
				// A call already set to status 999 by the Start Media Transmission branch is not
				// ended by these messages; only Stop Media Transmission ends it then.
				if(callStatus != 999) {
					callDetailsRow = endCall(skinnyCallID, null, skinnyMsg.packetType, callDetailsRow);
				}
			} 
			
			else if(skinnyMsg.messageID == 0x008b) {
				// Stop Media Transmission always ends the call, using the capture time and status
				// code 1000; endCall also clears the participants.
				callDetailsRow = endCall(skinnyCallID, pckCapTime, 1000, callDetailsRow);
			}

			else if(skinnyMsg.messageID == 0x0085) {

				// Column 6 is filled only once, by the first ring message whose Ring Type is not 1
				// (packetType 0x10085), and that triggers a call update event.
				if (callDetailsRow.get(6) == null && !(skinnyMsg.packetType == 0x10085)) {

					callDetailsRow.set(6, Long.valueOf(pckCapTime));

					CallHandler.processCallUpdateEvent(callDetailsRow);						
				}
			}

			else if(skinnyMsg.messageID == 0x008a) {
				
				int callStatus = ((Integer)callDetailsRow.get("CALLSTATUS")).intValue();
				// The guard makes only the first Start Media Transmission set column 4 to the
				// capture time, set the status to 999 and fire the accept event.
				if(callStatus != 999) {

					callDetailsRow.set(4, Long.valueOf(pckCapTime));		
					callDetailsRow.set(7, Integer.valueOf(999));
					
					callDetailsRow = CallHandler.processCallAcceptEvent(callDetailsRow,null,null,null);
				}
			}
			else if(skinnyMsg.messageID == 0x0023) {
				// Statistics messages become QoS rows, with the direction chosen by which side of
				// the call sent them.
				populateQoSFromSkinny(skinnyCallID, skinnyMsg, callDetailsRow, sp.isInitiator);
			}

			out.log(Level.FINE,"Call Details Row -> Skinny MsgID:{0}::CallID::{1}::::Row::{2} ",new Object[]{skinnyMsg.messageID, skinnyCallID, callDetailsRow});			
			// Every message that gets this far, including the ones that ended the call, is offered
			// to the call flow, subject to restrictSkinnyCallFlow.
			addCallFlowForSkinny(skinnyCallID, skinnyMsg, callDetailsRow);
		}

		catch(Exception e)
		{
			// Any failure is only printed, so the rest of the steps for this message are skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Decodes a skinny message from the buffer and stores its properties in the returned message.
	 * @param dataSize size of the skinny data
	 * @param buffer buffer holding the packet
	 * @param processHeader whether the sniff header is decoded first
	 * @return the decoded message
	 */
	public static SkinnyMessage decodeSkinnyPacket(int dataSize, ByteBuffer buffer, boolean processHeader) {

		SkinnyMessage skinnyMsg = new SkinnyMessage();

		// With processHeader false, initialPos stays 0, so the remaining-length checks and the
		// final position treat dataSize as counting from buffer index 0.
		int initialPos = 0;

		if(processHeader){
			// The sniff header is read first; then dataSize bytes are copied as the raw packet and
			// the position is moved back so field decoding starts at the payload.
			SniffUtil.decodeSniffHdr(skinnyMsg, dataSize, buffer);
			initialPos = buffer.position();
			byte[] rawPck= new byte[dataSize];
			buffer.get(rawPck);			
			buffer.position(initialPos);
			skinnyMsg.setSkinnyRawData(rawPck);
		}
		// Skinny integers are read little-endian; the order is switched to big-endian only around
		// IP addresses and byte strings, and the finally block leaves the buffer big-endian.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		try {
		
			skinnyMsg.setMessageID(buffer.getInt());
			// Messages with no state field keep this default, so their packetType upper half is
			// 0x5555; for example, 0x0113 yields packetType 0x55550113.
			int skinnyState = 0x5555;
			// A LinkedHashMap keeps the fields in decode order for logging and the call flow.
			Map<String, String> skinnyProp = new LinkedHashMap<String, String>();
			if(skinnyMsg.messageID == 0x0111) {
				skinnyState = buffer.getInt();	
				skinnyProp.put("Call State", skinnyState+"");
				skinnyProp.put("Line Instance", buffer.getInt()+"");
				skinnyProp.put("Call Identifier", buffer.getInt()+"");
			}
			else if(skinnyMsg.messageID == 0x0086) {
				// An absolute read of the third int, which leaves the position unchanged.
				skinnyState = buffer.getInt(buffer.position()+8);				
				skinnyProp.put("Lamp Mode", skinnyState+"");
			}
			else if(skinnyMsg.messageID == 0x0088) {
				skinnyState = buffer.getInt();
				skinnyProp.put("Speaker Mode", skinnyState+"");
			}
			else if(skinnyMsg.messageID == 0x0085) {
				skinnyState = buffer.getInt();				
				skinnyProp.put("Ring Type", skinnyState+"");
			}
			else if(skinnyMsg.messageID == 0x0003) { /** Keypad Button **/

				skinnyState = buffer.getInt();
				skinnyProp.put("Keypad Button", skinnyState +"");				

				// The trailing line and call fields are read only when at least 8 bytes of this
				// message remain, since shorter variants end after the button.
				if((initialPos + dataSize)-buffer.position() >= 8) {

					skinnyProp.put("Line Instance", buffer.getInt()+"");					
					skinnyProp.put("Call Identifier", buffer.getInt()+"");
				}
			} 
			else if(skinnyMsg.messageID == 0x011d) { /** Dialled Number **/
			
				buffer.order(ByteOrder.BIG_ENDIAN);
				byte[] bArr = new byte[24];
				buffer.get(bArr);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				skinnyProp.put("Dialled Number", SniffUtil.trimByteArray(bArr));
				skinnyProp.put("Line Instance", buffer.getInt()+"");
				skinnyProp.put("Call Identifier", buffer.getInt()+"");

			}		
			else if(skinnyMsg.messageID == 0x0026) { /** Soft key Codes**/

				skinnyState = buffer.getInt();
				skinnyProp.put("Softkey event", skinnyState +"");
			}
			else if(skinnyMsg.messageID == 0x0082) { /** Start Tone **/
					
				skinnyState = buffer.getInt();
				skinnyProp.put("Tone", skinnyState +"");

				// Needs 12 bytes left and reads the call identifier 8 bytes ahead with an absolute
				// get, skipping the two ints before it without advancing.
				if((initialPos + dataSize)-buffer.position() >= 12) {
					skinnyProp.put("Call Identifier", buffer.getInt(buffer.position() + 8)+"");
				} 

			} 
			else if(skinnyMsg.messageID == 0x0083) { /** Stop Tone **/
						
				if((initialPos + dataSize)-buffer.position() >= 8) {
					skinnyProp.put("Line Instance", buffer.getInt()+"");
					skinnyProp.put("Call Identifier", buffer.getInt()+"");
				} 


			}
			else if(skinnyMsg.messageID == 0x0105) { /** Open Receive Channel **/
					
				skinnyProp.put("Conference ID", buffer.getInt() +"");
				skinnyProp.put("Pass through party", buffer.getInt() +"");
				skinnyProp.put("MS Packet", buffer.getInt() +"");					
				skinnyProp.put("Payload Capability", buffer.getInt()+"");
				skinnyProp.put("Echo cancel type", buffer.getInt() +"");
				skinnyProp.put("G723 Bit Rate", buffer.getInt() +"");

				if((initialPos + dataSize)-buffer.position() >= 4) {

					skinnyProp.put("Call Identifier", buffer.getInt()+"");
				}
			}
			else if(skinnyMsg.messageID == 0x0022) { /** Open Receive Channel Ack **/
					
				skinnyProp.put("Open Receive Channel Status", buffer.getInt()+"");
			
				buffer.order(ByteOrder.BIG_ENDIAN);
				// The address is read in network order and stored as an unsigned value in text,
				// which is what Long.parseLong expects in updateSkinnyParticipantInfo.
				skinnyProp.put("IP Address", VoIPCommonUtil.getUnsignedInt(buffer.getInt()) +"");
				buffer.order(ByteOrder.LITTLE_ENDIAN);				
                skinnyProp.put("Media Port", buffer.getInt()+"");
				skinnyProp.put("Pass through party", buffer.getInt()+"");			
			}
			else if(skinnyMsg.messageID == 0x0106) { /** Close Receive Channel **/
					
				skinnyProp.put("Conference ID", buffer.getInt() +"");
				skinnyProp.put("Pass through party", buffer.getInt() +"");

				if((initialPos + dataSize)-buffer.position() >= 4) {
					skinnyProp.put("Call Identifier", buffer.getInt()+"");
				} 
			}	
			else if(skinnyMsg.messageID == 0x008a) { /** Start Media Transmission **/

				skinnyProp.put("Conference ID", buffer.getInt() +"");
				skinnyProp.put("Pass through party", buffer.getInt() +"");
				
				buffer.order(ByteOrder.BIG_ENDIAN);
				skinnyProp.put("Remote IP Address", VoIPCommonUtil.getUnsignedInt(buffer.getInt()) +"");		
				buffer.order(ByteOrder.LITTLE_ENDIAN);		
				
				skinnyProp.put("Remote Media Port", buffer.getInt()+"");
				skinnyProp.put("MS Packet", buffer.getInt() +"");
				skinnyProp.put("Payload Capability", buffer.getInt()+"");
				skinnyProp.put("Precedence", buffer.getInt()+"");
			    skinnyProp.put("Silence suppression", buffer.getInt()+"");
				byte[] bArr = new byte[4];
				buffer.get(bArr);
				// Four bytes are consumed, but only the first two are turned into the frame count.
				int maxFramesPerPck = SniffUtil.bytesToShort(bArr,0);
				skinnyProp.put("Max frames per packet", maxFramesPerPck+"");
				skinnyProp.put("G723 Bit Rate", buffer.getInt() +"");
	
				if((initialPos + dataSize)-buffer.position() >= 4) {
					skinnyProp.put("Call Identifier", buffer.getInt()+"");
				}
			}
			else if(skinnyMsg.messageID == 0x008b) { /** Stop Media Transmission **/
			
				skinnyProp.put("Conference ID", buffer.getInt() +"");
				skinnyProp.put("Pass through party", buffer.getInt() +"");				

				if((initialPos + dataSize)-buffer.position() >= 4) {
					skinnyProp.put("Call Identifier", buffer.getInt()+"");
				}
			}
			else if(skinnyMsg.messageID == 0x0113) {
				skinnyProp.put("Line Instance", buffer.getInt()+"");
				skinnyProp.put("Call Identifier", buffer.getInt()+"");
			}
			else if(skinnyMsg.messageID == 0x0107) {
				buffer.order(ByteOrder.BIG_ENDIAN);
				byte[] bArr = new byte[24];
				buffer.get(bArr);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				skinnyProp.put("Directory Number", SniffUtil.trimByteArray(bArr));
				skinnyProp.put("Call Identifier", buffer.getInt()+"");
				skinnyProp.put("Stats processing type", buffer.getInt()+"");
			} 
			else if(skinnyMsg.messageID == 0x0023) {
				buffer.order(ByteOrder.BIG_ENDIAN);
				byte[] bArr = new byte[24];
				buffer.get(bArr);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				skinnyProp.put("Directory Number", SniffUtil.trimByteArray(bArr));
				skinnyProp.put("Call Identifier", buffer.getInt()+"");
				skinnyProp.put("Stats processing type", buffer.getInt()+"");
				skinnyProp.put("Packets Sent", buffer.getInt()+"");			
				skinnyProp.put("Octets Sent", buffer.getInt()+"");
		       	skinnyProp.put("Packets Received", buffer.getInt()+"");
				skinnyProp.put("Octets Received", buffer.getInt()+"");			
				skinnyProp.put("Packets Lost", buffer.getInt()+"");
		    	skinnyProp.put("Jitter", buffer.getInt()+"");
				skinnyProp.put("Latency", buffer.getInt()+"");

			} /** For call details **/
			else if(skinnyMsg.messageID == 0x008f) {
				// Fixed-width layout: a 40-byte caller name, a 24-byte caller number, a 40-byte
				// callee name and a 24-byte callee number, then line, call identifier and call
				// type, then the original callee name and number.
				buffer.order(ByteOrder.BIG_ENDIAN);
				byte[] bArr = new byte[40];
				buffer.get(bArr);
				String callerName = SniffUtil.trimByteArray(bArr);
				bArr = new byte[24];
				buffer.get(bArr);
				String callerNo = SniffUtil.trimByteArray(bArr);
				bArr = new byte[40];
				buffer.get(bArr);
				String calleeName = SniffUtil.trimByteArray(bArr);			
				bArr = new byte[24];
				buffer.get(bArr);
				String calleeNo = SniffUtil.trimByteArray(bArr);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				skinnyProp.put("Caller Name", callerName);
				skinnyProp.put("Caller Number", callerNo);			
				skinnyProp.put("Callee Name", calleeName);
				skinnyProp.put("Callee Number", calleeNo);
				skinnyProp.put("Line Instance", buffer.getInt()+"");
				skinnyProp.put("Call Identifier", buffer.getInt()+"");
				int callType = buffer.getInt();
				buffer.order(ByteOrder.BIG_ENDIAN);
				bArr = new byte[40];
				buffer.get(bArr);
				String orgCalleeName = SniffUtil.trimByteArray(bArr);
				bArr = new byte[24];
				buffer.get(bArr);
				String orgCalleeNo = SniffUtil.trimByteArray(bArr);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				// An empty original callee number falls back to the current callee number.
				if(orgCalleeNo.equals("")) {
					orgCalleeNo = calleeNo;
				}
				skinnyProp.put("Call Type", callType+"");
				skinnyProp.put("Original Callee Name", orgCalleeName);
				skinnyProp.put("Original Callee Number", orgCalleeNo);
				// The call type becomes the state, so call type 1 gives packetType 0x1008f.
				skinnyState = callType;
			} /** Call details with variable length fields **/
			else if(skinnyMsg.messageID == 0x014a) {
				// Variable-length call info: three ints, 20 skipped bytes, then zero-separated
				// strings.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				skinnyProp.put("Line Instance", buffer.getInt()+"");
				skinnyProp.put("Call Identifier", buffer.getInt()+"");
				int callType = buffer.getInt();
				skinnyProp.put("Call Type", callType+"");		
				buffer.position(buffer.position() + 20);
				byte[] bArr;
				// Copies the smaller of dataSize and the bytes left, so get never underflows; the
				// finally block then moves the position to the end of this message.
				if(dataSize > buffer.remaining()){
					bArr = new byte[buffer.remaining()];
				}
				else{
					bArr = new byte[dataSize];
				}
				buffer.get(bArr);
				
				ArrayList variables = variableByteArray(bArr);				
				// The names are taken only when at least 12 strings were split out, using
				// positions 0, 1, 8, 9 and 10.
				if(variables.size() >= 12){
					skinnyProp.put("Caller Number",(String) variables.get(0));
					skinnyProp.put("Callee Number",(String) variables.get(1));
					String callerName = (String) variables.get(8);
					skinnyProp.put("Caller Name",callerName);
					String calleeName = (String) variables.get(9);
					skinnyProp.put("Callee Name",calleeName);
					String orgCalleeName = (String) variables.get(10);
					skinnyProp.put("Original Callee Name",orgCalleeName);	
				}

				skinnyState = callType;				
			} 
				
		

			// packetType combines the state and the ID; for example, message 0x0111 with Call
			// State 4 gives (4 << 16) | 0x0111 = 0x40111.
			skinnyMsg.packetType = (skinnyState<<16) | skinnyMsg.messageID;
				
			skinnyMsg.setSkinnyPropMap(skinnyProp);

			out.log(Level.FINE, "Decoded SKINNY : {0} : PROPS : [{1}]", new Object[]{skinnyMsg.messageID, skinnyProp});				

		}
		catch(Exception e){
			// On a decoding failure, such as a buffer underflow, packetType and the property map
			// are not assigned by this method, and the message is still returned.
			e.printStackTrace();			
		}
		finally{
			// The position always moves to the end of this message and the order is reset, so
			// whoever reads the shared buffer next starts in a known state.
			buffer.position(initialPos + dataSize);
			buffer.order(ByteOrder.BIG_ENDIAN);
		}
		return skinnyMsg;
	}

	/**
	 * Works out from each buffered message which side the participant is, its addresses, numbers,
	 * SCCP and RTCP ports, codec and, once enough is known, its call identifier.
	 */
	private void updateSkinnyParticipantInfo(SkinnyParticipant sp, SkinnyMessage skinnyMsg, String key) {

		if(skinnyMsg.messageID == 0x008f || skinnyMsg.messageID == 0x014a) {

			// Only valid strings overwrite earlier values, so a later message with empty fields
			// does not erase known names or numbers.
			if(SniffUtil.isValidString(skinnyMsg.getSkinnyProperty("Caller Name"))) { 
				sp.callerName = skinnyMsg.getSkinnyProperty("Caller Name"); 
			}	
				
			if(SniffUtil.isValidString(skinnyMsg.getSkinnyProperty("Callee Name"))) {
				sp.calleeName = skinnyMsg.getSkinnyProperty("Callee Name");
			}
			
			if(SniffUtil.isValidString(skinnyMsg.getSkinnyProperty("Caller Number"))) {
				sp.callerNo = skinnyMsg.getSkinnyProperty("Caller Number");
			}
			
			if(SniffUtil.isValidString(skinnyMsg.getSkinnyProperty("Callee Number"))) { 
				sp.calleeNo = skinnyMsg.getSkinnyProperty("Callee Number");	
			}
			
			int callType = Integer.parseInt(skinnyMsg.getSkinnyProperty("Call Type"));

			// Call type 2 marks the initiator; types 1 and 3 on a non-initiator record this
			// message's source as the caller and its destination (this phone) as the callee.
			if(callType == 2) { 

				sp.isInitiator = true;			
			}

			else if((callType == 1 || callType == 3) && !sp.isInitiator) {
				
				sp.callerIP = skinnyMsg.srcIP;
				sp.calleeIP = skinnyMsg.destIP;
				sp.calleeSccpPort = skinnyMsg.destPort;	
			}

			out.log(Level.FINE, "Updated Skinny Participant Info -> {0}", sp.toString());
		}

		else if(skinnyMsg.messageID == 0x0003 || skinnyMsg.packetType == 0x10026) {
			
			// Keypad and softkey event 1 come from the phone itself, so it is the initiator and
			// the message's source is the caller.
			sp.isInitiator = true;
			sp.callerIP = skinnyMsg.srcIP;
			sp.calleeIP = skinnyMsg.destIP;
			sp.calleeSccpPort = skinnyMsg.destPort;
			
			out.log(Level.FINE, "Updated Skinny Participant Info -> {0}", sp.toString());

		}

		else if(skinnyMsg.messageID == 0x82 || skinnyMsg.messageID == 0x7 || skinnyMsg.packetType == 0x90026) {

			// Only Start Tone carries a Tone property, so 0x7 and softkey event 9 always take this
			// branch, using the key itself as the identifier; processSkinnyCall then clears these
			// buffers if no call row exists.
			String tone = skinnyMsg.getSkinnyProperty("Tone");

			if(tone == null || tone.equals("35") || tone.equals("37") || tone.equals("43")) {

				sp.skinnyCallID = key;
				sp.processCallee = true;		
			}

			out.log(Level.FINE, "Updated Skinny Participant Info -> {0}", sp.toString());
		}
		else if(skinnyMsg.messageID == 0x0111) {

			String callState = skinnyMsg.getSkinnyProperty("Call State");

			// Call States 6, 7 and 14 also set the key as identifier; Call State 4 on a
			// non-initiator only records the addresses.
			if(callState.equals("6") || callState.equals("7") || callState.equals("14")) {

				sp.skinnyCallID = key;
				sp.processCallee = true;
			}

			else if(callState.equals("4") && !sp.isInitiator) {

				sp.callerIP = skinnyMsg.srcIP;
				sp.calleeIP = skinnyMsg.destIP;
				sp.calleeSccpPort = skinnyMsg.destPort;
			}

			out.log(Level.FINE, "Updated Skinny Participant Info -> {0}", sp.toString());
		}
		else if(skinnyMsg.messageID == 0x011d) {
				
			sp.isInitiator = true;
			sp.calleeNo = skinnyMsg.getSkinnyProperty("Dialled Number");

			out.log(Level.FINE, "Updated Skinny Participant Info -> {0}", sp.toString());

		}
		else if(skinnyMsg.messageID == 0x0107) {

			// The directory number fills whichever number of this side is still unset: the
			// caller's for the initiator and the callee's otherwise.
			if (sp.isInitiator && !SniffUtil.isValidString(sp.callerNo)) {
				sp.callerNo = skinnyMsg.getSkinnyProperty("Directory Number");
			}

			else if (!sp.isInitiator && !SniffUtil.isValidString(sp.calleeNo)) {
				sp.calleeNo = skinnyMsg.getSkinnyProperty("Directory Number");
			}

			out.log(Level.FINE, "Updated Skinny Participant Info -> {0}", sp.toString());

		}
		else if(skinnyMsg.messageID == 0x8a) {
		
			int rtpPort = Integer.parseInt(skinnyMsg.getSkinnyProperty("Remote Media Port"));
			String ipAdd = skinnyMsg.getSkinnyProperty("Remote IP Address");			
			// The first of 0x8a and 0x22 stores its "ip_port" as partialCallID, and the second
			// joins the two with the caller's media first, so both sides build the same string,
			// such as caller 167772161_16384 and callee 167772162_20000 giving
			// "167772161_16384_167772162_20000".
			String callID = ipAdd + "_" + rtpPort;

			if(sp.isInitiator) {

				// RTCP is taken as RTP port plus one, so 16384 gives 16385.
				sp.calleeRtcpPort = rtpPort+1;
				sp.calleeIP = Long.parseLong(ipAdd);

				if(sp.partialCallID == null) {
					sp.partialCallID = callID;
				}

				else {

					sp.skinnyCallID = sp.partialCallID + "_" + callID;
					// Once the identifier is complete, the opposite-role participant with the same
					// identifier is looked up and both are enabled.
					enableCalleeProcessing(sp);
				}
			}

			else {

				sp.callerRtcpPort = rtpPort+1;  
				sp.callerIP = Long.parseLong(ipAdd);	
					
				if(sp.partialCallID == null) {
					sp.partialCallID = callID;
				}

				else {

					sp.skinnyCallID = callID + "_" + sp.partialCallID;
					enableCalleeProcessing(sp);

					if(!sp.processCallee) {

						/** A call from a non-Skinny endpoint has no initiating participant with this caller IP **/
						sp.processCallee = isNonSkinnyEndpointInitiatedCall(sp.callerIP);

						out.log(Level.FINE, "Non-Skinny Endpoint initiated call. Enabling callee processing.");
					}
				}
			}
	
			// -1 marks an unset codec; the codec row is looked up only once, and a failure leaves
			// -1, which addCallDetailsRow maps to the unknown codec.
			if(sp.codecIdx == -1) {
				VqmRow codecRow = null;
				Properties codecProps = null;
				try {
					codecProps = getCodecProps(skinnyMsg);
					codecRow =  CommonCache.constructCodecRow(codecProps);
					sp.codecIdx = ((Long)codecRow.get(1)).longValue();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		
			out.log(Level.FINE, "Updated Skinny Participant Info -> {0}", sp.toString());

		}

		else if(skinnyMsg.messageID == 0x22) {

			int rtpPort = Integer.parseInt(skinnyMsg.getSkinnyProperty("Media Port"));
			
			String ipAdd = skinnyMsg.getSkinnyProperty("IP Address");
			
			String callID = ipAdd + "_"+ rtpPort;

			if(sp.isInitiator) {

				// On the initiator, the acknowledged local media address is the caller's own.
				sp.callerIP = Long.parseLong(ipAdd);
				sp.callerRtcpPort = rtpPort+1;

				if(sp.partialCallID == null) {
					sp.partialCallID = callID;
				}

				else {

					sp.skinnyCallID = callID + "_" + sp.partialCallID;
					enableCalleeProcessing(sp);
				}

			}

			else {
		
				if(sp.partialCallID == null) {
					sp.partialCallID = callID;	
				}

				else {

					sp.skinnyCallID = sp.partialCallID + "_" + callID;
					enableCalleeProcessing(sp);

					if(!sp.processCallee) {

						/** A call from a non-Skinny endpoint has no initiating participant with this caller IP **/
						sp.processCallee = isNonSkinnyEndpointInitiatedCall(sp.callerIP); 

						out.log(Level.FINE, "Non-Skinny Endpoint initiated call. Enabling callee processing.");
					}
				}

				// On a non-initiator, the acknowledged local address is the callee's, so it is
				// recorded after the identifier has been built.
				sp.calleeIP = Long.parseLong(ipAdd);
				sp.calleeRtcpPort = rtpPort+1;
			}	

			out.log(Level.FINE, "Updated Skinny Participant Info -> {0}", sp.toString());
		}
	}

	/**
	 * Builds the codec lookup properties from Start Media Transmission fields; a missing or
	 * non-numeric field throws, which the caller catches.
	 */
	private Properties getCodecProps(SkinnyMessage skinnyMsg) {

		Properties codecProps = new Properties();

		codecProps.put("PAYLOADTYPE", new Integer(skinnyMsg.getSkinnyProperty("Payload Capability")));

		String bitsPerSample = skinnyMsg.getSkinnyProperty("G723 Bit Rate");
		bitsPerSample = bitsPerSample.trim();

		// Bits per sample is added only when the G723 Bit Rate field is non-empty.
		if(bitsPerSample != null && !bitsPerSample.equals("")){
			codecProps.put("BITSPERSAMPLE", new Integer(bitsPerSample));			
		}

		codecProps.put("FRAMESIZE", new Float(skinnyMsg.getSkinnyProperty("Max frames per packet")));

		codecProps.put("PACKETSIZE", new Integer(skinnyMsg.getSkinnyProperty("MS Packet")));
		codecProps.put("SPECIFICATION", "CISCO");
			
		return codecProps;
	}

	/**
	 * Creates the call, its two participant rows and its phone row; missing numbers fall back to
	 * IP text and missing names to those numbers, so a caller with no number or name shows its IP
	 * in both.
	 */
	private VqmRow addCallDetailsRow(SkinnyMessage skinnyMsg, VqmRow callDetailsRow, SkinnyParticipant sp) throws DataAccessException {

		String skinnyCallID = sp.skinnyCallID;
		String userAgent = "Cisco";

		String callerURL = sp.callerNo;
		String calleeURL = sp.calleeNo;

		String callerName = sp.callerName;
		String calleeName = sp.calleeName;
		
		if(!SniffUtil.isValidString(callerURL)) {
			
			callerURL = VoIPCommonUtil.getIPAddrAsString(sp.callerIP);
		}

		if(!SniffUtil.isValidString(calleeURL)) {
			
			calleeURL = VoIPCommonUtil.getIPAddrAsString(sp.calleeIP);
		}

		if(!SniffUtil.isValidString(callerName)){
	
			callerName = callerURL;
		}

		if(!SniffUtil.isValidString(calleeName)){
		
			calleeName = calleeURL;
		}		

		out.log(Level.FINE, "Participants Info at Skinny CallInitiation -> callerURL:{0}:: calleeURL:{1} :: callerName:{2} :: calleeName:{3}", new Object[]{callerURL, calleeURL, callerName, calleeName});
		
		// When sieve refuses the pair, every participant of this call is cleared and null is
		// returned, which stops processSkinnyCall for this message.
		if(CallHandler.sieve(callerURL, calleeURL)) {

			long callInitTime = skinnyMsg.getTimeOfCaptureInMillis(); 

			String callerPartIden = "INIT/" + skinnyCallID; //NO I18N
			String calleePartIden = "PART/" + skinnyCallID; //NO I18N

			VqmRow phoneInfo = CommonCache.constructPhoneRow(userAgent);
			VqmRow caller = CallHandler.constructParticipantRow(callerPartIden, callerURL, callerName, sp.callerIP, skinnyMsg.srcPort, callInitTime);
			VqmRow callee = CallHandler.constructParticipantRow(calleePartIden, calleeURL, calleeName, sp.calleeIP, sp.calleeSccpPort, callInitTime);
			Long codecIdx = sp.codecIdx;

			// An unset codec (-1) is recorded as CommonCache.unKnownCodecID.
			if (codecIdx == -1) {
				codecIdx = CommonCache.unKnownCodecID;				
			}

			// Caller and callee participant rows differ only in their identifiers, participant
			// ids, the flag in column 4 (true for the caller) and their RTCP ports.
			VqmRow callInitInfo = new VqmRow("CallPartInfo", Long.valueOf(callInitTime));													
			callInitInfo.set(5,callerPartIden);
			callInitInfo.set(3,caller.get(1));
			callInitInfo.set(4,Boolean.valueOf(true));			
			callInitInfo.set(6,Integer.valueOf(sp.callerRtcpPort));
			callInitInfo.set(8, phoneInfo.get(1));
			callInitInfo.set(9, codecIdx);

			VqmRow callPartInfo = new VqmRow("CallPartInfo", Long.valueOf(callInitTime));

			callPartInfo.set(5,calleePartIden);
			callPartInfo.set(3,callee.get(1));
			callPartInfo.set(4,Boolean.valueOf(false));
			callPartInfo.set(6,Integer.valueOf(sp.calleeRtcpPort));
			callPartInfo.set(8, phoneInfo.get(1));
			callPartInfo.set(9, codecIdx);

			callDetailsRow = CallHandler.processCallInitEvent(skinnyCallID, callInitTime, skinnyMsg.packetType, callInitInfo, callPartInfo, caller, callee, 11);

		}

		else{

			out.log(Level.FINE,"The License limit of Monitored IP phones reached. Hence discarding a call from caller {0} to callee {1}.",new Object[]{callerURL, calleeURL});

			clearSkinnyHash(skinnyCallID);

			return null;	
		}
		return callDetailsRow;
	}


	/**
	 * The end event is fired only when a call row was given, but the participants for the
	 * identifier are cleared in every case; capTime is null for end-type messages and the capture
	 * time for Stop Media Transmission.
	 */
	public VqmRow endCall(String callIdentifier, Long capTime, Integer callStatusCode, VqmRow callDetailsRow) throws DataAccessException {
			
		if(callDetailsRow != null) {
			callDetailsRow = CallHandler.processCallEndEvent(callIdentifier, capTime, callStatusCode);
		}

		clearSkinnyHash(callIdentifier);

		return callDetailsRow;
	}


	/**
	 * A non-initiator stays unidentified, and its messages stay buffered, until callee processing
	 * has been enabled for it.
	 */
	private String getCallIdentifier(String key) {

		String skinnyCallID = null;

		if (skinnyPartHash.containsKey(key)) {

			SkinnyParticipant sp = (SkinnyParticipant)skinnyPartHash.get(key);
			
			out.log(Level.FINE, "IsInitiatior : {0} :: processCallee : {1} :: key : {2}", new Object[]{sp.isInitiator, sp.processCallee, key});

			if(sp.isInitiator || sp.processCallee) {
				skinnyCallID = sp.skinnyCallID;
			}

		}

		return skinnyCallID;

	}
		

	/**
	 * Turns a statistics message into a QoS row, only for calls whose status is 999.
	 */
	private void populateQoSFromSkinny(String skinnyCallID, SkinnyMessage skinnyMsg, VqmRow callDetailsRow, boolean isInitiator) {
		try {	
			int callStatus = ((Integer)callDetailsRow.get("CALLSTATUS")).intValue();
			if(callStatus != 999) {
				return;
			}

			String callerPartIden = "INIT/" + skinnyCallID; //NO I18N
			String calleePartIden = "PART/" + skinnyCallID; //NO I18N			

			VqmRow srcCallPartRow = null;
			VqmRow destCallPartRow = null;

			// The side that sent the statistics is the source: for a message on the initiator's
			// key the source is INIT and the destination PART, and the reverse otherwise.
			if(isInitiator) {
				srcCallPartRow = CallHandler.getCallPartInfoFromCallPartIden(callerPartIden); 
				destCallPartRow = CallHandler.getCallPartInfoFromCallPartIden(calleePartIden); 
			}

			else {
				srcCallPartRow = CallHandler.getCallPartInfoFromCallPartIden(calleePartIden);
				destCallPartRow = CallHandler.getCallPartInfoFromCallPartIden(callerPartIden);
			}

			Long callID = (Long)callDetailsRow.get(1);

			Long srcCallPartID = (Long)srcCallPartRow.get(1);

			Long destCallPartID = (Long)destCallPartRow.get(1);

			int pcount = Integer.parseInt(skinnyMsg.getSkinnyProperty("Packets Sent"));
			int ocount = Integer.parseInt(skinnyMsg.getSkinnyProperty("Octets Sent"));
			int pckRec = Integer.parseInt(skinnyMsg.getSkinnyProperty("Packets Received"));
			long callInitTime = ((Long)callDetailsRow.get(3)).longValue();
			CallHandler.addBWInfo(srcCallPartID, callInitTime, pcount, ocount);
			int pckLoss = Integer.parseInt(skinnyMsg.getSkinnyProperty("Packets Lost"));
			int delay = Integer.parseInt(skinnyMsg.getSkinnyProperty("Latency"));				
			int jitter = Integer.parseInt(skinnyMsg.getSkinnyProperty("Jitter"));

			float pckLossPercent = 0;

			// Loss is a percentage of the packets expected, for example 5 lost and 95 received
			// giving 5 * (100 / 100) = 5.0; zero loss keeps 0 and skips the division.
			if(pckLoss > 0){
				pckLossPercent = pckLoss *(100f/(pckRec+pckLoss));
			}			

			// The R-factor uses the destination participant's codec, and MOS is then derived from
			// that R-factor.
			VqmRow codecRow = CommonCache.getCodecRow((Long)destCallPartRow.get(9));
			out.log(Level.FINE, "CODEC ROW for QoS {0}", codecRow);
			double rFactor = VoIPCommonUtil.calculateRFactor(codecRow, jitter, delay, pckLossPercent);				
			double mos = VoIPCommonUtil.calculateMos(rFactor);			
			VqmRow qosRow = new VqmRow("CallQoS", Long.valueOf(callInitTime));					
			qosRow.set(2,callID);				
			qosRow.set(3,destCallPartID);
			qosRow.set(4,srcCallPartID);
			qosRow.set(5,Long.valueOf(skinnyMsg.getTimeOfCaptureInMillis()));
			qosRow.set(6,new Float(pckLossPercent));
			qosRow.set(7, new Integer(jitter));
			qosRow.set(8, new Integer(delay));
			qosRow.set(9, new Float( (float) rFactor));
			qosRow.set(10, new Float((float) mos));

			out.log(Level.FINE, "QoS for SKINNY: {0}", qosRow);

			CallHandler.addQoSInfo(qosRow);	
		}
		catch(DataAccessException dae){

			out.log(Level.WARNING, "Exception while adding Skinny Call QoS details..", dae);

			dae.printStackTrace();
		}

		catch(Exception e) {

			out.log(Level.WARNING, "Exception while adding Skinny Call QoS details..", e);

			e.printStackTrace();
		}
	}

	
   /**
    * Records the message in the call flow under the call's id and start time, adds the dialled
    * number for 0x011d, and writes the raw packet bytes.
    */
   private void addCallFlowForSkinny(String skinnyCallID, SkinnyMessage skinnyMsg, VqmRow callDetails) {

	Object callFlowIdx = null;

	if(!restrictSkinnyCallFlow(skinnyCallID, skinnyMsg)) { 

		try {
		  Long callInitTime = (Long) callDetails.get("CALLINITTIME");				
		  callFlowIdx = CallSetupInfo.addCallSetupInfo(skinnyMsg, (Long)callDetails.get(1), skinnyMsg.callFlowRow, callInitTime);		 

		  if(skinnyMsg.messageID == 0x011d)
		   CallSetupInfo.addCallFlowInfo(callFlowIdx, skinnyMsg.getSkinnyProperty("Dialled Number"), callInitTime);
		
		  CallSetupInfo.writePacketToFile(skinnyMsg.getSkinnyRawData(), callFlowIdx, callInitTime); 
	   }

	   catch(DataAccessException dae){

		out.log(Level.WARNING, "Exception while adding Skinny Call flow", dae);
			
		dae.printStackTrace();
		}
	}
  }

	/**
	 * Returns true to suppress a repeat: call-info messages (0x107, 0x8f, 0x14a) are keyed by
	 * destination IP and statistics (0x23) by source IP, so the value for 0x8f is "143_" plus the
	 * destination IP; every other message is never suppressed.
	 */
	private boolean restrictSkinnyCallFlow(String skinnyCallID, SkinnyMessage skinnyMsg) {
		ArrayList list = null;
		String value = skinnyMsg.messageID + "_";

		if(skinnyMsg.messageID == 0x107 || skinnyMsg.messageID == 0x8f || skinnyMsg.messageID == 0x14a) {
			value = value + skinnyMsg.destIP;
		}
		else if(skinnyMsg.messageID == 0x23) {
			value = value + skinnyMsg.srcIP;
		}
		else {
			return false;
		}

		// The first value seen for a call starts its list and passes.
		if(!restrictCallFlowHash.containsKey(skinnyCallID)) {
			list = new ArrayList();
			list.add(value);
			restrictCallFlowHash.put(skinnyCallID, list);
			return false;
		}
		list = (ArrayList) restrictCallFlowHash.get(skinnyCallID);
		if(list.indexOf(value) == -1) {
			list.add(value);
			restrictCallFlowHash.put(skinnyCallID, list);
			return false;
		}		
		return true;
	}

	/**
	 * Finds the first participant of the opposite role carrying the same identifier, enables
	 * callee processing on both, and gives the initiator the other side's callee SCCP port.
	 */
	private void enableCalleeProcessing(SkinnyParticipant sp1) {
	
		String callIdentifier = sp1.skinnyCallID;

		Set keys = skinnyPartHash.keySet();
		
		for(Iterator iter = keys.iterator();iter.hasNext();) {
			String key = (String) iter.next();	
			SkinnyParticipant sp2 = (SkinnyParticipant)skinnyPartHash.get(key);
		
			if (sp1.isInitiator == sp2.isInitiator) {
				continue;
			}

			if(callIdentifier.equals(sp2.skinnyCallID)) {
				sp1.processCallee = true;
				sp2.processCallee = true;
				if(sp1.isInitiator){
					sp1.calleeSccpPort = sp2.calleeSccpPort;
				}
				skinnyPartHash.put(key, sp2);
				break;
			}
		}
	}

	/**
	 * True unless some initiator participant has this caller IP, so an empty table also yields
	 * true.
	 */
	private boolean isNonSkinnyEndpointInitiatedCall(long callerIP) {

		Set keys = skinnyPartHash.keySet();
		
		boolean toReturn = true;
		
		for(Iterator iter = keys.iterator();iter.hasNext();) {

			String key = (String) iter.next();	

			SkinnyParticipant sp = (SkinnyParticipant)skinnyPartHash.get(key);
		
			if(sp.isInitiator && (callerIP == sp.callerIP)) {

				toReturn = false;

				break;
			}
		}

		return toReturn;
	}


	/**
	 * Keys on the phone's side of the connection: the source for phone-to-manager messages and the
	 * destination for the reverse, so both directions of one phone share a key.
	 */
	private String getIPPortKey(SkinnyMessage skinnyMsg) {

		String key = null;

		if (phoneToCCMList.contains(skinnyMsg.messageID)) {

			key = skinnyMsg.srcIP + "_" + skinnyMsg.srcPort;
		}

		else if(ccmToPhoneList.contains(skinnyMsg.messageID)) {

			key = skinnyMsg.destIP + "_" + skinnyMsg.destPort;
		}

		return key;
	}


	/**
	 * Drops the call-flow dedup list and every participant with this identifier; participants
	 * without an identifier are kept.
	 */
	public void clearSkinnyHash(String skinnyCallIdentifier) {
		restrictCallFlowHash.remove(skinnyCallIdentifier);

		Set keys = skinnyPartHash.keySet();
	
		for(Iterator iter = keys.iterator();iter.hasNext();) {

			String key = (String) iter.next();	

			SkinnyParticipant sp = (SkinnyParticipant)skinnyPartHash.get(key);
	
			if (skinnyCallIdentifier.equals(sp.skinnyCallID)) {

				out.log(Level.FINE, "Removing SkinnyParticipant - key : {0} skinnyCallIdentifier : {1} from skinny HASH", new Object[]{key, skinnyCallIdentifier});
	
				// Removing through the iterator is what lets entries be deleted while the key view
				// is being iterated.
				iter.remove();
			}
		}
	}

	/**
	 * Splits bytes on zero bytes: each zero ends a field, two zeros in a row give an empty string,
	 * and unterminated trailing bytes form a last field, so 'A','B',0,0,'C' gives three entries
	 * with an empty middle one.
	 */
	private static ArrayList variableByteArray(byte bArr[]){

	ArrayList arrList = new ArrayList();
	int count = bArr.length;
	int offset = 0;
	int length = 0;
	byte[] byteArray = null;
	for(int i=0;i<count;i++){			
		if(bArr[i] == 0){
			if(length > 0){
				byteArray = new byte[length];
				System.arraycopy(bArr,offset,byteArray,0,length);
				arrList.add(SniffUtil.trimByteArray(byteArray));
			}else{
				arrList.add("");
			}
			offset = i+1;	
			length = 0;							
		}
		else{
			length++;		
		}
	}
	if(length > 0){
		byteArray = new byte[length];
		System.arraycopy(bArr,offset,byteArray,0,length);
		arrList.add(SniffUtil.trimByteArray(byteArray));
	}

	return arrList;
}

}
