package com.adventnet.voip.server.qos;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.qos.h323.H323Handler;
import com.adventnet.voip.server.qos.skinny.SkinnyHandler;
import com.adventnet.voip.server.qos.skinny.SkinnyMessage;
import com.adventnet.voip.server.qos.util.SniffUtil;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.CommonCache;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Class Adds information in the Call Setup ,
 * This class Writes the RAW Packets into the File and Stores the Offset Information into the Database
 */
public class CallSetupInfo  {
private static Logger OUT=Logger.getLogger(CallSetupInfo.class.getName());
/**
 * Byte threshold after which the current packet file is closed.
 */
public static final int MAX_SIZE_PER_FILE = 10240000;
/**
 * Shared by writer and reader. Changing it moves where existing file numbers are looked up.
 */
public static int MAX_FILES_PER_DIR = 200;
/**
 * Server property that holds the number of the next packet file.
 */
private static final String MAX_FILE_PACKETS_DIR = "MAX_FILE_PACKETS_DIR";
private static int destFileName  = 0 ;
public static final String DIRECTORY = "packets";
public static VQResourceBundle bnd=null;
private static int destDirectoryName = 0;
private static BufferedOutputStream buffOutStrm = null;
private static boolean fileOpenStatus = false;
/**
 * Byte offset in the current file at which the next packet is written.
 */
private static long packetPosition = 0;
private static int noOfFileInDir = 0;
private static String fileForRead;
private static RandomAccessFile raf;
private static boolean firstCallFlowPack = true;
private static boolean INITIALIZE_FLAG = true; 
private static final String SEP = File.separator;
private static String no_PACKET_INFO;

    static {
	    try {
		    bnd = new VQResourceBundle();
	    }catch(Exception e) {
			OUT.log(Level.INFO, "Unable to initialize the VQResourceBundle",e);
	    }
	    no_PACKET_INFO = bnd.getString("voip.jsp.common.nodata");
    }

/**
 * For Initializing the First File to Write the RAW Packets
 */
private static void initializeRawPacketProcessing () {
	try {
		   File destDirectory = new File(System.getProperty("server.home")+SEP+DIRECTORY);	  
		   if (!destDirectory.isDirectory())
			 destDirectory.mkdir();
		   fileOpenStatus = true;
		   String maxFileNameInServerProps = VoIPCommonUtil.getServerPropsValue(MAX_FILE_PACKETS_DIR);
		   // A missing or non-numeric property throws here. The exception is logged, and no file
		   // is opened.
		   int maxFileNameInDB = Integer.valueOf(maxFileNameInServerProps).intValue();

           // A value of -1 means no packet files are recorded, so numbering starts at file 0 in
           // directory 0.
           if(maxFileNameInDB != -1) //Packet files already exist
           {
			   // The numbering continues from the stored value. If 398 is stored, the next file is
			   // 399, in directory 399/200 = 1, with count 199; openFileToWrite raises the count
			   // to 200, so the file stays in directory 1. This matches the reader's
			   // fileIndex/MAX_FILES_PER_DIR.
			   int directoryInfo = (maxFileNameInDB + 1)/MAX_FILES_PER_DIR;
			   destDirectoryName = directoryInfo;
			   noOfFileInDir = (maxFileNameInDB + 1 )% MAX_FILES_PER_DIR;
           }
		   if(maxFileNameInDB >= 0)
		   {
			   destFileName  = maxFileNameInDB + 1; //To ensure the file Name is not duplicated
			   // The next file number is persisted before any packet is written to it.
			   VoIPCommonUtil.setServerPropsValue(MAX_FILE_PACKETS_DIR, destFileName+""); 
         }
                openFileToWrite();	
               OUT.log(Level.INFO," Initialize method for Writing Raw packets to file is invoked ");
	}catch(Exception exp){
		OUT.log(Level.SEVERE," Exception occurred while initializing the  writing of  raw packets into file ",exp);
	}
}

/**
 * Method which opens the file and creates a BufferedOutputStream for the File to Write the Raw Packets
 */
private static void openFileToWrite () 
{
	try {
   	   noOfFileInDir++;
	   if(noOfFileInDir > MAX_FILES_PER_DIR){
		  destDirectoryName++;
		  noOfFileInDir = 1;
	   }
	   File destDirectory = new File(System.getProperty("server.home")+SEP+DIRECTORY+SEP+destDirectoryName);
	   if (!destDirectory.isDirectory())
		   destDirectory.mkdir();
       String fileName=destDirectory+SEP+destFileName;
       File newFile = new File(fileName);
       // Any leftover file with the same number is removed, so the new file starts empty. Offsets
       // recorded from packetPosition 0 then match the bytes on disk, even though the stream
       // appends.
       newFile.delete();
       newFile.createNewFile();
       buffOutStrm = new BufferedOutputStream(new FileOutputStream(newFile,true));//append the byte array at the end of the file
       OUT.log(Level.INFO," New file opened for writing the raw packets. File name {0}",new Object[]{fileName});
	}catch(Exception exp){
		OUT.log(Level.SEVERE," Exception occurred while trying to open a file for writing the raw packets ",exp);
	}
	
}
/**
 * Method for Closing the File Opened and Intialising the packet Position
 */
public static void closeOpenedFile () {
	try{
		  if(buffOutStrm != null)
		  {
		      // The file counter is advanced and persisted before the stream is closed, so the
		      // next openFileToWrite uses a fresh number. Resetting packetPosition to 0 lets
		      // writePacketToFile reopen on the next packet.
		      packetPosition = 0;
		      OUT.log(Level.INFO," Buffer Out Stream Flushed and Closed. File name - {0}", new Object[]{destFileName});
		      destFileName++;
		      String fileNo = destFileName + "";
		      VoIPCommonUtil.setServerPropsValue(MAX_FILE_PACKETS_DIR, fileNo);
		      buffOutStrm.flush();
		      buffOutStrm.close();
			  fileOpenStatus=false;
         } 
     } catch(Exception exp){
         OUT.log(Level.SEVERE," Exception occurred while trying to close the file for writing the raw packets ",exp);
      }
}

/**
 * This Method Flushes the BufferOutStream
 */
public static void flushBufferStream () {
  try{
	   if(buffOutStrm != null)
		   buffOutStrm.flush();
	   OUT.log(Level.FINE," Buffer Stream is Flushed ");
   }catch(Exception exp){
	   OUT.log(Level.SEVERE," Exception occurred while trying to flush the buffOutStrm ",exp);
   }
}

/**
 * This Method Adds a Row to the CallFlow 
 * @param sniffPackHdr SniffPackHdr 
 * @param callID Long CallID
 * @param callFlow VqmRow CallFlow VqmROw
 * @param  callInitTime for the Creation of the DataObject
 @return Long callFlowIndex
 * @throws DataAccessException 
 */
public static Object addCallSetupInfo(SniffPackHdr sniffPackHdr, Long callID, VqmRow callFlow,Long callInitTime) throws DataAccessException {
	int packType = sniffPackHdr.packetType;
    VqmRow protocolCode = CommonCache.constructProtocolCodeRow(new Integer(packType), sniffPackHdr.protocolIndex, SniffUtil.getProtocolCodeDesc(sniffPackHdr));
    if(callFlow == null)
       callFlow = new VqmRow("CallFlow",callInitTime);
    callFlow.set(2, callID);
    callFlow.set(4, Long.valueOf(sniffPackHdr.srcIP));
    callFlow.set(5, new Integer(sniffPackHdr.srcPort));
    callFlow.set(6, Long.valueOf(sniffPackHdr.destIP));
    callFlow.set(7, new Integer(sniffPackHdr.destPort));
    // Capture time in milliseconds is seconds times 1000 plus microseconds rounded to
    // milliseconds. For example, 5 s and 123600 µs give 5000 + 124 = 5124.
    callFlow.set(8, new Long((sniffPackHdr.timeOfCapSec*1000L) + Math.round((double)sniffPackHdr.timeOfCapUSec/(double)1000)));
    callFlow.set(3, protocolCode.get(1));
    callFlow.set(9, new Integer(sniffPackHdr.ipPacketSize));
    CallHandler.addRowToDB(callFlow);
    // The CALLFLOWINDEX of the added row is what writePacketToFile later stores with the raw
    // bytes.
    return callFlow.get("CALLFLOWINDEX");
}

/**
 * This Method Adds a Row to the CallFlowInfo Table
 * @param callFlowIdx Object CallFlowIndex
 * @param addnInfo String Additional Info
 * @param callInitTime for the Creation of the DataObject
 * @throws DataAccessException
 */
public static void addCallFlowInfo(Object callFlowIdx, String addnInfo,Long callInitTime) throws DataAccessException
{
	VqmRow callFlowInfo = new VqmRow("CallFlowInfo",callInitTime);
	callFlowInfo.set(1, callFlowIdx);
	callFlowInfo.set(2, addnInfo);
	CallHandler.addRowToDB(callFlowInfo);
}

/********************   WRITING RAW PACKET TO FILE METHODS******************/
/**
 * The Byte[] passed is Written into the File and the offest and length Information is Updated
 * The offset is increased with the length of the Packet added
 * @param rawPacket Raw Data
 * @param callFlowIndex CallFlowIndex
 */

public static void writePacketToFile(byte[] rawPacket , Object callFlowIndex,Long callInitTime)
{
     try{
 		 // File numbering is set up once, on the first packet written.
 		 if(INITIALIZE_FLAG)
		 {
			 initializeRawPacketProcessing();
			 INITIALIZE_FLAG = false;
		 }
		int lengthOfPack = rawPacket.length;
		// A new file is opened only after the previous one was closed, which leaves position 0 and
		// the status false.
		if(packetPosition == 0 && !fileOpenStatus)
		{
			 openFileToWrite();		
		}
        buffOutStrm.write(rawPacket,0,lengthOfPack);//Write the byte[] into the Last Opened File
        long startPosition = packetPosition;
        packetPosition = packetPosition + (long)lengthOfPack;
        VqmRow callFlowPack = new VqmRow("CallFlowPacket",callInitTime);
        callFlowPack.set("CALLFLOWINDEX", callFlowIndex);
        // The recorded position is the packet's start offset, taken before packetPosition
        // advances. For packets of 100 and 60 bytes, the positions are 0 and 100, and the next
        // packet starts at 160.
        callFlowPack.set("FILEINDEX", Integer.valueOf(destFileName));
		callFlowPack.set("PACKETLENGTH", new Long(lengthOfPack));
		callFlowPack.set("PACKETPOSITION", new Long(startPosition));
        CallHandler.addRowToDB(callFlowPack);
		OUT.log(Level.FINE,"Writing the raw packet to the file. File Name : {0} ; Packet Length : {1} ; Packet Position in the File {2}; Destination directory name {3}",
		new Object[]{destFileName,lengthOfPack,packetPosition,destDirectoryName});
		// The size check runs after the write, so a file can exceed MAX_SIZE_PER_FILE by up to one
		// packet. The next packet goes to a new file.
		if(packetPosition > MAX_SIZE_PER_FILE)
			closeOpenedFile();
	}catch(Exception exp){
	    OUT.log(Level.SEVERE," Exception occurred while trying to writing the raw packets into the files ",exp);
	}
}
/**
 * Method to get the Max or the min File Name from the Database for the DAY table 
 * @param minOrMax String
 * @return int FileIndex of the Calculated Max or Min from the CallFlowPacketTable
 * @throws Exception
 */
public static int getFileIndexinDB(String minOrMax) throws Exception
{
	int maxFileNameInDB = -1;
	RelationalAPI relAPI = RelationalAPI.getInstance();
	Connection conn = null;
	Statement stmt = null;
	ResultSet dataSet = null;
        ResultSet rs = null;
	String dayTable = null;
	String order = "ASC";
	// Only "max", ignoring case, selects the newest day table and max(FILEINDEX). Any other value
	// selects the oldest table and min(FILEINDEX).
	if(minOrMax.equalsIgnoreCase("max"))
	   order ="DESC";
	// only the two supported aggregate functions go into the SQL text
	String aggregate = order.equals("DESC") ? "max" : "min";

	String query = "SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME LIKE 'CallFlowPacket_%' order by TABLE_NAME "+order;
	try {
           conn = relAPI.getConnection();
	   stmt = conn.createStatement();
	   dataSet = stmt.executeQuery(query);
           if ( dataSet.next()) {
		dayTable = dataSet.getString(1);
		String selectMaxQuery = "select " +aggregate+"(FILEINDEX) from "+dayTable;
		OUT.log(Level.FINE,"query for getting the fileindex----> "+selectMaxQuery);
		rs  = stmt.executeQuery(selectMaxQuery);
		if(rs.next())	
		   maxFileNameInDB = rs.getInt(1);
	   }
	// A min or max below 1 is ambiguous, because file 0 may exist or the table may be empty. The
	// row count decides: an empty table gives -1, meaning no packet files; otherwise 0 is kept.
	if(maxFileNameInDB < 1 && dayTable != null)
	{
		String countQuery = "Select count(*) from "+dayTable;
		OUT.log(Level.FINE,"Select query count of CallFlowPacket {0}",new Object[] {countQuery});	
		dataSet = stmt.executeQuery(countQuery);
		if(dataSet.next())
		{
			long callFlowPackCount = dataSet.getLong(1);
            if(callFlowPackCount == 0)
				maxFileNameInDB = -1;
		}
	 }
	}catch(Exception exc) {
		exc.printStackTrace();
	}finally {
		if(dataSet != null)
		dataSet.close();
		if(rs != null)
		rs.close();
		if(stmt != null)
		stmt.close();
		if(conn != null)
		conn.close();
	}
	return maxFileNameInDB;
}
/** 
 * Method to get the RAW packet gather the Offset and Read from the File and Convert into a byte[].
 * @param callID Long
 * @param protocolIndex int
 * @param appendDateTableName String
 * @return HashMap
 */
public static HashMap getCallsFlowPacket(Long callID,int protocolIndex,String appendDateTableName)
{
   HashMap callFlowHash = new HashMap();

   int fileNameForRead = 0;

	 try{
 		String callFlowDayTab = "CallFlow"+appendDateTableName;
		String callFlowPackDayTab = "CallFlowPacket"+appendDateTableName;
		SelectQuery selQuery = new SelectQueryImpl(new Table(callFlowDayTab));
		selQuery.addSelectColumn(new Column(callFlowDayTab, "CALLFLOWINDEX"));
		selQuery.addSelectColumn(new Column(callFlowDayTab, "PROTOCOLCODEINDEX"));
		selQuery.addSelectColumn(new Column(callFlowPackDayTab, "CALLFLOWINDEX"));
		selQuery.addSelectColumn(new Column(callFlowPackDayTab, "FILEINDEX"));
		selQuery.addSelectColumn(new Column(callFlowPackDayTab, "PACKETPOSITION"));
        selQuery.addSelectColumn(new Column(callFlowPackDayTab, "PACKETLENGTH"));
		selQuery.addSelectColumn(new Column("ProtocolCode", "PROTOCOLCODEINDEX"));
		selQuery.addSelectColumn(new Column("ProtocolCode", "CODE"));		
		selQuery.addSelectColumn(new Column("ProtocolCode", "PROTOCOLINDEX"));
		Table callFlowTable = new Table(callFlowDayTab);
		Table callFlowPacketTable = new Table(callFlowPackDayTab);
		Criteria joinCri = new Criteria(new Column(callFlowDayTab, "CALLFLOWINDEX"), new Column(callFlowPackDayTab, "CALLFLOWINDEX"), 0);
		selQuery.addJoin(new Join(callFlowTable,callFlowPacketTable,joinCri,1));
		selQuery.addJoin(new Join(callFlowDayTab, "ProtocolCode", new String[]{"PROTOCOLCODEINDEX"}, new String[]{"PROTOCOLCODEINDEX"}, 1));
		selQuery.setCriteria(new Criteria(new Column(callFlowDayTab,"CALLID"), callID, 0));
		DataObject callFlowDO = VoIPCommonUtil.PERSISTENCE.get(selQuery);
		// Any failure here leaves the empty map as the result.
		return getDecodedRawPackets(appendDateTableName,callFlowDO);
 	}catch(Exception exp){
		 OUT.log(Level.SEVERE," Exception occurred while trying to get the Call Flow Packets  {0}",exp);
		 exp.printStackTrace();
 	}
return callFlowHash;
}

private static String constructHexaRawPacket(byte[] data){

	// A null array yields null rather than an empty string.
	if (data==null)	return null;

	int len = data.length;
	StringBuffer buf = new StringBuffer();
	for(int i=0;i<len;i++){
		buf.append(getHexaChar((data[i] & 0xf0) >>> 4));
		buf.append(getHexaChar((data[i] & 0x0f)));
		buf.append(" ");
		// Each byte becomes two lowercase hex digits and a space, for example 0x3A gives "3a ". A
		// <BR> follows every 32nd byte.
		if (i!=0 && (i+1)%32==0){
			buf.append("<BR>");
		}
	}
	
	return buf.toString();
}

private static char getHexaChar(int i){
	// Input is always a 4-bit nibble, 0 to 15.
	if (0<=i && i<=9)	return (char)('0'+i);
	else return (char)('a'+(i-10));
}

/**
 * This Method adds a row for the Unmoniotred Packets to the CallFlow
 * @param packetType packet type of the packet
 * @param srcIP Long srcIP
 * @param srcPort int srcPort 
 * @param destIP Long DestIP 
 * @param destPort int DestPort
 * @param callID Long Call ID
 * @param captureTime captureTime of the Packet
 * @param callInitTime for the Creation of the DataObject
 * @throws DataAccessException
 */
public static void addUnmonitorCallSetupInfo(int packetType,Long srcIP,int srcPort,Long destIP,int destPort,Long callID,Long captureTime,Long callInitTime) throws DataAccessException {
    // Unmonitored rows use protocol index 0 and no description. The packet size column is not set.
    VqmRow protocolCodeRow = CommonCache.constructProtocolCodeRow(new Integer(packetType), 0, null);
    VqmRow callFlow = new VqmRow("CallFlow",callInitTime);
    callFlow.set(2, callID);
    callFlow.set(4, srcIP);
    callFlow.set(5, new Integer(srcPort));
    callFlow.set(6, destIP);
    callFlow.set(7, new Integer(destPort));
    callFlow.set(8, captureTime);
    callFlow.set(3, protocolCodeRow.get(1));
    CallHandler.addRowToDB(callFlow);
}
/********************** DECODING RAW PACKETS FOR THE HASHMAP************************/
/**
 * 
 * @param appendTableName String For DateTrails
 * @param dObj DataObject for the CallFlowPacket Information  
 */
private static HashMap getDecodedRawPackets(String appendTableName,DataObject dObj)
{
	HashMap decodedCallFlows = new HashMap();
    String callFlowTable 	 = "CallFlow"+appendTableName;
	String callFlowPackTable = "CallFlowPacket"+appendTableName;
	try{
		if(dObj.size(callFlowPackTable) != 0)//Checking whether the DataObject has the CallFlowPackettable
		{
 			Iterator<Row>  callFlowPackItr = dObj.getRows(callFlowPackTable);
			ArrayList rawPackets = readRawDataFromFile(callFlowPackItr);//Reading the Byte[] from the File
	   	    Iterator<Row> callFlowRowItr   = dObj.getRows(callFlowTable);
			if(callFlowRowItr !=null)
			{
				while(callFlowRowItr.hasNext())
				{
					Row callFlowRow = callFlowRowItr.next();		
					// Raw packets are matched to CallFlow rows by order alone: each row that has a
					// packet row takes the next packet from the front of the list. Both iterators
					// must therefore return rows in the same order.
					Row callFlowPackRow = dObj.getRow(callFlowPackTable,callFlowRow);
					String callFlowStr = null;
					if(callFlowPackRow != null && rawPackets.size() != 0)
					{
						byte[] rawData = (byte[]) rawPackets.remove(0);
						Row protocolCodeRow = dObj.getRow("ProtocolCode",callFlowRow);
						int protocolIndex = (Integer)protocolCodeRow.get(5);
						if(protocolIndex == SniffUtil.SKINNY_PROTOCOL_INDEX)//Skinny packet
						{

							ByteBuffer buffer = ByteBuffer.allocateDirect(rawData.length);
							buffer.put(rawData);
							// Position is reset to 0 after put so that decoding starts at the
							// first byte.
							SkinnyMessage sm = SkinnyHandler.decodeSkinnyPacket(rawData.length,buffer.position(0), false);

							callFlowStr = String.valueOf(sm);
							callFlowStr = callFlowStr.replaceAll ("(?ims)\\\"","\\\\\"");
							callFlowStr = callFlowStr.replaceAll ("(?ims)\'","\\\\\'");
							callFlowStr = callFlowStr.replaceAll ("(?ims)\\<","&lt;");
							callFlowStr = callFlowStr.replaceAll ("(?ims)\\>","&gt;");
							// The decoded text and the hex dump are joined by the "#RAW#" marker.
							callFlowStr = callFlowStr+"#RAW#"+constructHexaRawPacket(rawData);

						 }
						 else if(protocolIndex == SniffUtil.H323_PROTOCOL_INDEX)//H323 packet
						 {
							int code = (Integer)protocolCodeRow.get(2);//Finding the Packet Type
							// The packet type is the top byte of the protocol code; for example,
							// 0x05000000 gives 5.
							int packType = ((code >> 24) & 0xFF);
							callFlowStr = H323Handler.getInstance().convertH323RawToAscii(rawData, packType);
							// When the H.323 text conversion yields null, the hex dump is shown
							// instead.
							if(callFlowStr == null) {
								callFlowStr = constructHexaRawPacket(rawData);
							} else {
								callFlowStr = callFlowStr.replaceAll (" ", "&nbsp;");
								callFlowStr = callFlowStr.replaceAll ("(?ims)\\\"","\\\\\"");
								callFlowStr = callFlowStr.replaceAll ("(?ims)\'","\\\\\'");
								callFlowStr = callFlowStr.replaceAll ("(?ims)\\r","");
								callFlowStr = callFlowStr.replaceAll ("(?ims)\\<","&lt;");
								callFlowStr = callFlowStr.replaceAll ("(?ims)\\>","&gt;");
								// Angle brackets are escaped before newlines become <br> tags, so
								// the tags added here survive. Carriage returns are dropped first
								// so CRLF yields a single break.
								callFlowStr = callFlowStr.replaceAll ("(?ims)\\n","\\<br\\>");
							}
						}//End of code for H323 packet
						else//code for Non Skinny and H323 packet
						{
							// Bytes are decoded with the platform default charset.
							callFlowStr = new String(rawData);
							callFlowStr = callFlowStr.replaceAll ("(?ims)\\\"","\\\\\"");
							callFlowStr = callFlowStr.replaceAll ("(?ims)\'","\\\\\'");
							callFlowStr = callFlowStr.replaceAll ("(?ims)\\r","");
							callFlowStr = callFlowStr.replaceAll ("(?ims)\\<","&lt;");
							callFlowStr = callFlowStr.replaceAll ("(?ims)\\>","&gt;");
							callFlowStr = callFlowStr.replaceAll ("(?ims)\\n","\\<br\\>");
						}
					}
					else {
							// Rows without a stored packet, or all rows when reading failed, get
							// the localized no-data text.
							callFlowStr = no_PACKET_INFO;
					}
                            decodedCallFlows.put((Long)callFlowRow.get(1),callFlowStr);
				 }
		   }
		  }
		}catch (DataAccessException dae) {
		OUT.log(Level.WARNING, "Exception while getting raw packet information.", dae);
		// On failure the map is emptied, so callers get no partial result.
		decodedCallFlows.clear();
	}
	return decodedCallFlows;
}	

/**
 * This method reads the raw data from the file.
 * The last opened file is kept open between calls.
 * @param packRowItr Iterator<Row> Iterator for the CallFlwoPacket Table
 */
private synchronized static ArrayList readRawDataFromFile(Iterator<Row> packRowItr){
	        ArrayList rawPackets = new ArrayList();
            try{
			while(packRowItr.hasNext())
			{
				Row packRow = packRowItr.next();
				long packetOffsetPosition = (Long)packRow.get(3);
				int packetLength = (Integer)packRow.get(4); 
				int fileIndex 	 = (Integer)packRow.get(2);
                // The directory follows the writer's layout of MAX_FILES_PER_DIR files per
                // directory; for example, file 450 is in directory 2.
                int dirIndex=fileIndex/MAX_FILES_PER_DIR;
				String fileNameStr = String.valueOf(fileIndex);

				if(fileForRead == null)//First time read to open the file
				{
					    raf = new RandomAccessFile(System.getProperty("server.home")+SEP+DIRECTORY+SEP+dirIndex+SEP+fileNameStr, "r");
						fileForRead = fileNameStr;
				}
				if(!fileForRead.equals(fileNameStr))
				{
					   raf.close();
					   fileForRead = null;
					   raf = new RandomAccessFile(System.getProperty("server.home")+SEP+DIRECTORY+SEP+dirIndex+SEP+fileNameStr, "r");
					   fileForRead = fileNameStr;
				}
			 OUT.log(Level.FINE,"FileNameForRead :{0}, Offset or PacketPosition : {1}, PacketLength : {2}",
			 new Object[]{fileForRead,packetOffsetPosition,packetLength});
			 OUT.log(Level.FINE,"FilePointer {0}",new Object[]{raf.getFilePointer()});					
			 raf.seek(packetOffsetPosition);//setting the Random access pointer to the Offset
			 OUT.log(Level.FINE," After SEEK {0}",new Object[]{raf.getFilePointer()});
			 byte[] packetData = new byte[packetLength];
			 // The whole packet must be read; a file that ends early is reported as an I/O failure.
			 raf.readFully(packetData);
			 rawPackets.add(packetData);
		  }
		}catch( IOException ioe){
			  OUT.log(Level.WARNING, "Exception while reading raw packet information from file.", ioe);
              // On an I/O failure no packets are returned, and every row shows the no-data text.
              rawPackets.clear();
		}
		return rawPackets;
}
}
