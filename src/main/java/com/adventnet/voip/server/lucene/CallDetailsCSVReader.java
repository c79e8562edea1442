/*
 * Reads a directory of comma-separated exports of four call tables (call details, call legs,
 * per-leg quality summaries and participants) and joins them into flat call records keyed by call
 * id. getFiles calls parseEachFiles, which constructs a reader per matching file; the constructor
 * picks the table from the path, and parseStream and parseLine fill that table's static
 * Properties, mapping each row key to a HashMap of column name to value. getDocValues then hands
 * the four tables to getDocProp, which walks each call row, adds setup time, duration, status text
 * and protocol, attaches initiator and participant details through the leg table, and averages the
 * two legs' quality stats. All parse state is static, so one file must be parsed completely before
 * another starts.
 */
package com.adventnet.voip.server.lucene;

import com.adventnet.voip.server.util.CommonCache;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

public class CallDetailsCSVReader {
	String valueSeparator = ",";
	/**
	 * 1-based position of the column parseLine is handling; parseStream resets it to 0 before each
	 * line and parseLine increments it before use, so the first column reads index 0 of the name
	 * array.
	 */
	static int columnId = 0; //Tracks the Column position
	/**
	 * Row map being filled for the current line; parseStream makes a fresh one per line because
	 * each stored row keeps a reference to its map.
	 */
	static HashMap values = null;
	private static Logger out = Logger.getLogger(CallDetailsCSVReader.class.getName());
	/**
	 * Column names in file order: parseLine picks names by position, so columns must appear in
	 * exactly this order, and a line with more columns than names throws
	 * ArrayIndexOutOfBoundsException, which parseStream catches, ending that file's read.
	 */
	static String[]  callDetails = {"CALLID","CALLIDENTIFIER","CALLINITTIME","CALLSTARTTIME","CALLENDTIME","CALLRINGINGTIME","CALLSTATUS","PROTOCOLINDEX"};
/**
 * CALLPARTID must come before CALLID here and in callPartSummary, because parseLine saves the leg
 * id first and combines it with the call id when CALLID arrives.
 */
static	String[] callPartInfo = {"CALLPARTID","CALLID","PARTICIPANTID","ISINITIATOR","CALLPARTIDENTIFIER","RTCPPORT","CNAME","PHONEID","CODECID"};
 static	String[] callPartSummary = {"CALLPARTID","CALLID","CALLINITTIME","FRACTIONLOSS","JITTER","DELAY","RFACTOR","MOS","QOSCOUNT","MIN_FRACTIONLOSS","MAX_FRACTIONLOSS","MIN_JITTER","MAX_JITTER","MIN_DELAY","MAX_DELAY","MAX_RFACTOR","MIN_RFACTOR","MAX_MOS","MIN_MOS"};
 static String[] participant = {"PARTICIPANTID","PARTIDENTIFIER","URL","IPADDRESS","PORT","NAME","LASTSEENTIME","PHONEID"};
 /**
  * Key under which parseStream stores the current row, set by parseLine from the table's key
  * column.
  */
 static String propName=null;
 /**
  * Leg id held from the CALLPARTID column until the CALLID column builds the combined key.
  */
 static String calPartId = null;
	/**
	 * Table names, matched as substrings of file names to choose a table and used as keys of the
	 * map parseEachFiles returns.
	 */
	static String callDetailsRow = "CallDetails";
	static String callPartInfoRow = "CallPartInfo";
	static String callPartSummaryRow = "CallPartSummary";
	static String participantRow = "Participant";

	/**
	 * Each holds the last file parsed for its table; parseEachFiles reads them right after
	 * constructing a reader.
	 */
	static Properties callDetailsProp = null;
	static Properties callPartInfoProp = null;
	static Properties callPartSummaryProp = null;
	static Properties participantProp = null;

	static HashMap callDetailsHash = new HashMap();
	static HashMap callPartInfoHash = new HashMap();
	static HashMap callPartSummaryHash = new HashMap();
	static HashMap participantHash = new HashMap();

	/**
	 * Parses one export file into the static Properties of the table its path names; the instance
	 * keeps no result, so callers read the static field afterwards.
	 */
	public CallDetailsCSVReader(String csvFile){
		csvFile	= csvFile.replace('/', File.separatorChar);		
		InputSource input = null;
		BufferedReader br = null;
		columnId = 0;
		try{
			input = new InputSource(new FileReader(csvFile));
			if(input.getCharacterStream()!=null){
				br = new BufferedReader(input.getCharacterStream());
			}
			else if(input.getByteStream()!=null){
				br = new BufferedReader(new InputStreamReader(input.getByteStream()));
			}
			else{
				out.log( Level.INFO,"Invalid InputSource ::: "+csvFile);
			}
		}catch(Exception e){
			// If the file cannot be opened, br stays null and the readLine call in parseStream
			// throws NullPointerException, caught there, leaving the table's Properties empty.
			out.log( Level.SEVERE,"Exception in Reading ::: "+csvFile);
			e.printStackTrace();
		}
		// The whole path, directories included, is checked against the table names in this order,
		// and the first match wins; a path matching none leaves every Properties untouched.
		if(csvFile.indexOf(callDetailsRow)>-1){
			// A fresh Properties replaces any earlier one, so a second file of the same table does
			// not merge with the first.
			callDetailsProp = new Properties();
			parseStream(br, callDetails,callDetailsRow);
		}
		else if(csvFile.indexOf(callPartInfoRow)>-1){
			callPartInfoProp = new Properties();
			parseStream(br, callPartInfo,callPartInfoRow);
		}
		else if(csvFile.indexOf(callPartSummaryRow)>-1){
			callPartSummaryProp = new Properties();
			parseStream(br, callPartSummary,callPartSummaryRow);					
		}
		else if(csvFile.indexOf(participantRow)>-1){
			participantProp = new Properties();
			parseStream(br, participant,participantRow);
		}
		if(br != null){
			try{
				br.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parse CSV and process the load/add to prop.
	 * 
	 * @param br
	 * @param keys
	 * @param name
	 */
	public void parseStream(BufferedReader br, String[] keys, String name){
		String curLine = null;
		try{
			while ((curLine = br.readLine()) != null) {  
				values = new HashMap();
				curLine = curLine.trim();
				// Lines are trimmed first, so whitespace-only lines are skipped too.
				if ( curLine.length() == 0 ) {
					continue;
				}
				columnId = 0;
				parseLine( curLine , name);
				if(name.equalsIgnoreCase(callDetailsRow)){
					// Rows are keyed, not appended: a later row with the same key replaces the
					// earlier one.
					callDetailsProp.put(propName, values);
				}
				else if(name.equalsIgnoreCase(callPartInfoRow)){
					callPartInfoProp.put(propName, values);						
				}
				else if(name.equalsIgnoreCase(callPartSummaryRow)){
					callPartSummaryProp.put(propName, values);						
				}
				else if(name.equalsIgnoreCase(participantRow)){
					participantProp.put(propName, values);						
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Parses one CSV line column by column into values, recursing on the rest of the line.
	 * 
	 * @param curLine
	 * @param name
	 * @throws IOException
	 */
	public void parseLine( String curLine, String name ) throws IOException {
		columnId++ ;
		String firstToken = null;
		String remainderOfLine = null;
		String keyVal = null;
		// The split point is the first comma outside a leading double-quoted value.
		int commaIndex = locateFirstDelimiter( curLine);
		if( commaIndex > -1 ) { 
			firstToken = curLine.substring ( 0, commaIndex ).trim() ;
			remainderOfLine = curLine.substring( commaIndex + 1 ).trim(); // +1 skips the separator itself.
		}
		else {
			// No comma left: the rest of the line is the last column.
			firstToken = curLine;
		}

		// Only single quotes are stripped, so 'SIP' becomes SIP, while a double-quoted value keeps
		// its quote characters.
		if ( firstToken.startsWith( "'" ) && firstToken.endsWith( "'" ) ){
			firstToken = firstToken.substring( 1 , firstToken.length() - 1 );
		}
		if(name.equalsIgnoreCase(callDetailsRow)){
			keyVal = callDetails[columnId - 1];
		}
		else if(name.equalsIgnoreCase(callPartInfoRow)){
			keyVal = callPartInfo[columnId - 1];		
		}
		else if(name.equalsIgnoreCase(callPartSummaryRow)){
			keyVal = callPartSummary[columnId - 1];		
		}
		else if(name.equalsIgnoreCase(participantRow)){
			keyVal = participant[columnId - 1];		
		}

		// Row keys: CallDetails by CALLID, Participant by PARTICIPANTID, and the leg tables by
		// call id and leg id together.
		if(name.equalsIgnoreCase(callDetailsRow) && keyVal.equalsIgnoreCase("CALLID")){
			propName = firstToken;
		}
		else if((name.equalsIgnoreCase(callPartInfoRow) || name.equalsIgnoreCase(callPartSummaryRow)) && keyVal.equalsIgnoreCase("CALLPARTID")){
			calPartId = firstToken;
		}
		// Example: the leg row 7,42,... stores 7 in calPartId at column 1, then at column 2 sets
		// propName to 42-7, the form getCallPartId finds with prefix 42-.
		if((name.equalsIgnoreCase(callPartInfoRow) || name.equalsIgnoreCase(callPartSummaryRow)) && keyVal.equalsIgnoreCase("CALLID")){
			propName = firstToken+'-'+calPartId;
			calPartId = null;
		}
		else if(name.equalsIgnoreCase(participantRow) && keyVal.equalsIgnoreCase("PARTICIPANTID")){
			propName = firstToken;
		}
		values.put(keyVal , firstToken);
		// One recursion level per column; a trailing comma leaves an empty remainder that is not
		// null, so 5,abc, yields a third column with an empty value.
		if ( remainderOfLine   != null  ){
			parseLine( remainderOfLine ,  name ) ;
		}
	}

	/**
	 * Between the quotes in csv line considers separator as part of value.
	 * 
	 * @param curLine
	 * @return index of the first separator outside quotes, or -1
	 */
	private int locateFirstDelimiter(String curLine) {
		// Example: for "a,b",c the loop toggles out of the quote at index 4 and returns 5, keeping
		// the comma inside the quotes in the first value.
		if(curLine.startsWith("\"")){
			boolean inQuote = true;
			int numChars = curLine.length() ;
			// starting from the 2nd character since first is quote
	        for(int i=1; i<numChars; i++){
	          char curChar = curLine.charAt(i);
	          if( curChar == '\"' ){
	              inQuote = !inQuote ; // not(inQuote)
	          }
	          else if( curChar == ',' && !inQuote ){
	        	  return i;
	          }
	        }
	        // A quote that never closes makes the rest of the line one column.
	        return -1;
		}
		// Unquoted values: the first comma wins, wherever quotes appear later.
		return curLine.indexOf(',');
	}

	/**
	 * Picks the four tables by case-insensitive name; an absent table stays null, and getDocProp
	 * then skips the joins that need it.
	 */
	public static Properties getDocValues(Properties prop){
		Properties callDetailsProp = null;
		Properties callPartInfoProp = null;
		Properties callPartSummaryProp = null;
		Properties participantProp = null;
		Properties docProp = null;
		Set keys = prop.keySet();
		Iterator itr = keys.iterator();
		while (itr.hasNext()) {
			String propKey = (String)itr.next();
			if(propKey.equalsIgnoreCase(callDetailsRow)){
				callDetailsProp = (Properties)prop.get(propKey);
			}
			else if(propKey.equalsIgnoreCase(callPartInfoRow)){
				callPartInfoProp = (Properties)prop.get(propKey);						
			}
			else if(propKey.equalsIgnoreCase(callPartSummaryRow)){
				callPartSummaryProp = (Properties)prop.get(propKey);						
			}
			else if(propKey.equalsIgnoreCase(participantRow)){
				participantProp = (Properties)prop.get(propKey);						
			}			
		}
		docProp = getDocProp(getKeys(),getDocKeys(),callDetailsProp,callPartInfoProp,callPartSummaryProp,participantProp);
		return docProp;
	}

	public static Properties getDocProp(ArrayList keysToKeep,HashMap docKeyMap,Properties callDet,Properties callPart,
			Properties cPartsum,Properties part){
		Properties finalProp = new Properties();
		HashMap callHash = null;
		HashMap finalHash = null;
		HashMap partInfoHash = null;
		HashMap partHash = null;
		String[] callPartId = null;
		String partiId= null;
		String des = null;
		String callKey = null;
		String propKey = null;
		Long initTime = null;
		Long rTime = null;
		Long iTime = null;
		Long eTime = null;
		Long sTime = null;
		String isInitiator = null;
		// Without call details there is nothing to join, so the result is empty rather than null.
		if(callDet == null){
			return finalProp;
		}
		Set keys = callDet.keySet();
		Set hKey = null;
		Iterator itr = keys.iterator();
		Iterator itrCall = null;

		while (itr.hasNext()) {
			finalHash = new HashMap();
			propKey = (String)itr.next();
			callHash = (HashMap)callDet.get(propKey);
			hKey = callHash.keySet();
			itrCall = hKey.iterator();
			while(itrCall.hasNext()){
				callKey = (String)itrCall.next();
				// Copy the mapped call columns to the call details hash under their document key names
				if(keysToKeep.contains(callKey) && docKeyMap.get(callKey) != null){
					if(callKey.equalsIgnoreCase("CALLSTARTTIME") || callKey.equalsIgnoreCase("CALLENDTIME")){
						finalHash.put(docKeyMap.get(callKey).toString(),callHash.get(callKey).toString());
					}
					else{
						finalHash.put(docKeyMap.get(callKey).toString(),callHash.get(callKey).toString());
					}
				}
				else if(callKey.equalsIgnoreCase("PROTOCOLINDEX")){
					finalHash.put("Protocol",getProtocol(callHash.get(callKey).toString()));
				}
				else if(callKey.equalsIgnoreCase("CALLINITTIME") && finalHash.get(callKey) != null){
					initTime=new Long(finalHash.get(callKey).toString());
					finalHash.put("CallInitTime",initTime);
				}
				else if(callKey.equalsIgnoreCase("CALLRINGINGTIME") && finalHash.get(callKey) != null){
					rTime=new Long(finalHash.get(callKey).toString());
					finalHash.put("CallRingingTime",rTime);
				}		
			}
			// Adding the calculated field callsetup time to the call details hash
			if(finalHash.get("CallRingingTime") != null &&  !finalHash.get("CallRingingTime").toString().equalsIgnoreCase("NULL") && finalHash.get("CallInitTime") != null && !finalHash.get("CallInitTime").toString().equalsIgnoreCase("NULL")){
				// Values are CSV strings, and the literal NULL is skipped above; example: ringing
				// 1500 and init 1000 give a setup time of 500.
				rTime =new Long(finalHash.get("CallRingingTime").toString());
				long rt =rTime.longValue();
				iTime =new Long(finalHash.get("CallInitTime").toString());
				long it = iTime.longValue();
				finalHash.put("CallSetupTime(ms)",(rt-it));
			}
			// Adding the calculated field duration to the call details hash
			if(finalHash.get("CALLENDTIME") != null && !finalHash.get("CALLENDTIME").toString().equalsIgnoreCase("NULL")&& finalHash.get("CALLSTARTTIME") != null && !finalHash.get("CALLSTARTTIME").toString().equalsIgnoreCase("NULL")){				
				eTime =new Long(finalHash.get("CALLENDTIME").toString());
				long et = eTime.longValue();
				sTime = new Long(finalHash.get("CALLSTARTTIME").toString());
				long st = sTime.longValue();
				// The long division truncates before rounding, so 65900 ms gives a Duration of 65.
				finalHash.put("Duration",Math.round((et-st)/1000));
			}
			//Adding the Call Status description to the call details hash
			des = getCallStatusDesc(finalHash.get("StatusCode").toString(),callHash.get("PROTOCOLINDEX").toString());
			// StatusCode is the CALLSTATUS column renamed through getDocKeys; des is empty when
			// getCallStatusDesc cannot resolve the code.
			finalHash.put("CallStatus",des);
			//Adding the participant name,URL and IPAddress to the call details hash
			callPartId = callPart == null ? new String[2] : getCallPartId(propKey,callPart);
			for (int j=0;j<callPartId.length && callPartId[j] != null; j++){
				partInfoHash = (HashMap) callPart.get(callPartId[j]);
				// Only the value 1 marks the initiator; any other value fills the Participant
				// fields, so of two non-initiator legs only the later one is kept.
				isInitiator = partInfoHash.get("ISINITIATOR").toString();
				partInfoHash.get("CALLPARTID").toString();
				// The leg's PARTICIPANTID is used as the Participant key.
				partiId = partInfoHash.get("PARTICIPANTID").toString();
				// A leg whose participant is missing adds no name, URL or address, though its key
				// still selects quality stats below.
				partHash = part == null ? null : (HashMap)part.get(partiId);
				if (partHash != null ){
					if(isInitiator.equals("1")){
						finalHash.put("Initiator",partHash.get("NAME"));
						finalHash.put("InitiatorURL",partHash.get("URL"));
						// The address column holds a number that VoIPCommonUtil.getIPAddrAsString
						// turns into text; a non-numeric value throws NumberFormatException out of
						// getDocProp.
						Long ip =new Long(partHash.get("IPADDRESS").toString());
						finalHash.put("InitiatorIPAddress",VoIPCommonUtil.getIPAddrAsString(ip));
					}
					else{
						finalHash.put("Participant",partHash.get("NAME"));
						finalHash.put("ParticipantURL",partHash.get("URL"));
						Long ip =new Long((String)partHash.get("IPADDRESS"));
						finalHash.put("ParticipantIPAddress",VoIPCommonUtil.getIPAddrAsString(ip));
					}
				}
			}
			//Adding the QoSStats to the call details hash
			if(cPartsum!=null){
			// Summary rows use the same leg key format, so the same keys pick both legs' quality
			// rows; a missing row is passed as null and adds no weight.
			setQoSValues(callPartId[0] == null ? null : (HashMap)cPartsum.get(callPartId[0]),
					callPartId[1] == null ? null : (HashMap)cPartsum.get(callPartId[1]),finalHash);
			}
			finalProp.put(propKey, finalHash);
		}

		return finalProp;
	}

	/**
	 * Writes the five averaged stats as Float values; keys and finalKey are paired by index, so
	 * both arrays must keep the same order.
	 */
	public static void setQoSValues(HashMap init,HashMap part, HashMap finalHash){
		String[] keys = {"FRACTIONLOSS","JITTER","DELAY","RFACTOR","MOS"};
		String[] finalKey ={"PacketLoss","Jitter","Delay","RFactor","MOS"};
		float val;
		for(int i =0;i<finalKey.length;i++){
			val= getAvgQualityStat(keys[i],init,part);
			finalHash.put(finalKey[i],val);
		}
	}

	/**
	 * Averages a stat over both legs weighted by QOSCOUNT: counts 10 and 30 with jitter 2.0 and
	 * 4.0 give (20 + 120) / 40 = 3.5.
	 */
	public static float getAvgQualityStat(String statColumn,HashMap initQoSSummary,HashMap partQoSSummary){
		float initTotalStat = 0;
		float partTotalStat = 0;
		Integer init;
		Float qos;
		int partQoSCount = 0;
		int initQoSCount = 0;
		int totalQoSCount = 0;    

		// A missing summary or one without QOSCOUNT contributes zero count and zero total.
		if(initQoSSummary != null && initQoSSummary.get("QOSCOUNT") != null) {
			init = new Integer(initQoSSummary.get("QOSCOUNT").toString());
			initQoSCount = init.intValue();
			qos = new Float(initQoSSummary.get(statColumn).toString());
			initTotalStat = initQoSCount * qos.floatValue();
		}
		if(partQoSSummary != null && partQoSSummary.get("QOSCOUNT") != null) {
			init = new Integer(partQoSSummary.get("QOSCOUNT").toString());
			partQoSCount = init.intValue();
			qos = new Float(partQoSSummary.get(statColumn).toString());
			partTotalStat = partQoSCount * qos.floatValue();
		}
		totalQoSCount = (initQoSCount + partQoSCount);
		// No samples on either leg gives 0 instead of dividing by zero.
		if (totalQoSCount == 0) {
			return 0.0F;
		}
		return (initTotalStat + partTotalStat) / totalQoSCount;
	}

	/**
	 * Looks up the description by status code and protocol index through CommonCache; any
	 * exception, such as a non-numeric value or a missing row, is logged and the empty string
	 * returned.
	 */
	public static String getCallStatusDesc(String code,String index){
		String desc = "";
		Integer pIndex =null;
		Integer sCode = null;
		try{
			pIndex = new Integer(index);
			sCode = new Integer(code);
			VqmRow protocolRow = CommonCache.constructProtocolCodeRow(sCode,pIndex,null);
			desc = protocolRow.get("DESCRIPTION").toString();
		}catch (Exception ex){
			out.log( Level.SEVERE,"Error in getting Call Status description:::"+ex.getMessage());
		}
		return desc;
	}

	/**
	 * Collects the leg keys of one call from the leg table keys.
	 */
	public static String[] getCallPartId(String callId,Properties partInfo){
		Set keys = partInfo.keySet();
		Iterator itr = keys.iterator();
		String[] partId = new String[2];
		int i =0;
		while (itr.hasNext()) {
			String propKey = (String)itr.next();
			// keys are "<callId>-<callPartId>"
			if ((propKey.startsWith(callId + "-")) && i < 2){
				partId[i] = propKey;
				i++;
			}
		}
		return partId;			
	}

	/**
	 * An unknown protocol index (a CDR record's) gives UNKNOWN, as SniffUtil names it: the index
	 * takes no null value.
	 */
	public static String getProtocol(String value){
		String protocol = "UNKNOWN";
		// Exact string match, so any other text, such as a padded number, gives UNKNOWN.
		if(value.equals("10")){
			protocol = "SIP";
		}
		else if(value.equals("11")){
			protocol = "SKINNY";
		}
		else if(value.equals("14")){
			protocol = "H.323";
		}
		return protocol;
	}

	/**
	 * Allowed columns: getDocProp checks this list only against call detail column names, so only
	 * those entries have an effect.
	 */
	public static ArrayList getKeys(){
		ArrayList docKeys = new ArrayList();
		docKeys.add("CALLID");
		docKeys.add("CALLIDENTIFIER");
		docKeys.add("CALLINITTIME");
		docKeys.add("CALLSTARTTIME");
		docKeys.add("CALLRINGINGTIME");
		docKeys.add("CALLENDTIME");
		docKeys.add("CALLSTATUS");
		docKeys.add("PHONEID");
		docKeys.add("FRACTIONLOSS");
		docKeys.add("JITTER");
		docKeys.add("DELAY");
		docKeys.add("RFACTOR");
		docKeys.add("MOS");
		docKeys.add("URL");
		docKeys.add("IPADDRESS");
		docKeys.add("NAME");
		docKeys.add("ISINITIATOR");
		docKeys.add("PROTOCOLINDEX");
		return docKeys;
	}

	/**
	 * Maps a column name to its field name in the record; getDocProp reads it only for call detail
	 * columns, and CALLSTARTTIME and CALLENDTIME keep their names because the Duration step reads
	 * them under those names.
	 */
	public static HashMap getDocKeys(){
		HashMap docKeys = new HashMap();
		docKeys.put("CALLID","CALLID");
		docKeys.put("Initiator", "Initiator");
		docKeys.put("Participant", "Participant");
		docKeys.put("Initiator URL","InitiatorURL");
		docKeys.put("Participant URL", "ParticipantURL");
		docKeys.put("Initiator IPAddress", "InitiatorIPAddress");
		docKeys.put("Participant IPAddress", "ParticipantIPAddress");
		docKeys.put("CALLINITTIME", "CallInitTime");
		docKeys.put("CALLRINGINGTIME","CallRingingTime");
		docKeys.put("CALLSTARTTIME","CALLSTARTTIME");
		docKeys.put("CALLENDTIME","CALLENDTIME");
		docKeys.put("Duration","Duration");
		docKeys.put("Call Setup Time","CallSetupTime(ms)");
		docKeys.put("Call Status","CallStatus");
		docKeys.put("CALLSTATUS","StatusCode");
		docKeys.put("Protocol","Protocol");
		docKeys.put("CALLIDENTIFIER","CallIdentifier");
		docKeys.put("FRACTIONLOSS","PacketLoss");
		docKeys.put("JITTER","Jitter");
		docKeys.put("DELAY","Delay");
		docKeys.put("RFACTOR","RFactor");
		docKeys.put("MOS","MOS");
		return docKeys;
	}

	/**
	 * Returns one entry per table found, keyed by the table name; a path that is not a directory
	 * gives an empty map.
	 */
	public static Properties parseEachFiles(String path){		
		String fileName = null;
		String fName = null;
		File csvFile = null;
		File dir = new File(path);		
		Properties prop = new Properties();
		if(dir.isDirectory()){
			String[] filesToParse = dir.list();
			for(int j=0;j<filesToParse.length;j++){
				if((filesToParse[j].indexOf(callDetailsRow)>-1) || (filesToParse[j].indexOf(callPartInfoRow)>-1) || (filesToParse[j].indexOf(callPartSummaryRow)>-1) || (filesToParse[j].indexOf(participantRow)>-1)){
					fileName = path+File.separator+filesToParse[j];
					csvFile = new File(fileName);
					if(csvFile.exists()){								
						// The table name is the part before the first underscore:
						// CallDetails_1.csv gives CallDetails, a name without an underscore throws
						// StringIndexOutOfBoundsException, and a file whose prefix is not a table
						// name is parsed but not added.
						fName = filesToParse[j].substring(0,filesToParse[j].indexOf("_"));					
						// The construction must come before the checks below, since it is what
						// sets the static table field.
						new CallDetailsCSVReader(fileName);
						// If two files hold the same table, the one listed later replaces the
						// earlier, and the listing order is not specified.
						if(callDetailsProp != null && fName.equalsIgnoreCase(callDetailsRow)){
							prop.put(fName,callDetailsProp);
						}
						else if(callPartInfoProp != null && fName.equalsIgnoreCase(callPartInfoRow)){
							prop.put(fName,callPartInfoProp);
						}
						else if(callPartSummaryProp != null && fName.equalsIgnoreCase(callPartSummaryRow)){
							prop.put(fName,callPartSummaryProp);
						}
						else if(participantProp != null && fName.equalsIgnoreCase(participantRow)){
							prop.put(fName,participantProp);
						}
					}
				}
			}
		}
		return prop;
	}
	
	/**
	 * Returns null when no table file is found; otherwise the joined records keyed by call id,
	 * empty when no CallDetails file was found.
	 */
	public static Properties getFiles(String path){
		Properties csvToFile = null;
		Properties docProp = null;
			csvToFile = parseEachFiles(path);
			if(!csvToFile.isEmpty()){
				docProp = getDocValues(csvToFile);
			}
			out.log( Level.FINE,"File {0} docProp is {1}", new Object[]{path,docProp});
		return docProp;
	}
}
