/*
 * Normalizes a parsed call detail record held in a Hashtable before it is passed on. recordParsed
 * first handles each entry whose key starts with "$" and a known prefix: such a directive names a
 * target field inside braces and carries its argument as the value, and the handler removes it and
 * rewrites the target field (date or duration to milliseconds, string building, value mapping, IP
 * or hex conversion). It then fills defaults: a generated call identifier, derived party
 * identifiers, status, end time, "Unknown" parties and integer ports. Date and duration patterns
 * are compiled once per pattern into two caches, and each cached formatter is locked while it
 * parses. The public convert*Fields helpers instead use the single fixed pattern held in
 * dateFormat.
 */
package com.adventnet.voip.server.cdr;

import com.adventnet.la.util.pe.ParserEngineContext;
import com.adventnet.la.util.pe.ParserEngineHandler;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CDRHandler implements ParserEngineHandler
{
	private static final Logger logger = Logger.getLogger(CDRHandler.class.getName());
	
	/**
	 * Shared by all instances; only used to add a suffix to generated call identifiers.
	 */
	private static final Random rand = new Random();
	
	/**
	 * kk is the 1-24 hour field, so a value such as "05-01-2000 24:00:00" parses to midnight at
	 * the start of the next day; used only by the public convert*Fields helpers.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");

	/**
	 * Cache of FORMATDT and FORMATDT_CY patterns, keyed by pattern text, parsing in the default
	 * time zone.
	 */
	private Hashtable<String, SimpleDateFormat> dateFormaters = new Hashtable<String, SimpleDateFormat>();
	
	/**
	 * Cache of FORMATDUR patterns; these formatters are set to GMT so a time-of-day string parses
	 * to its offset from the epoch, which is the duration in milliseconds.
	 */
	private Hashtable<String, SimpleDateFormat> durationFormaters = new Hashtable<String, SimpleDateFormat>();
	
	public Hashtable recordParsed(ParserEngineContext context, String host, Hashtable cdrDetails) 
	{
		Enumeration<String> en = cdrDetails.keys();
		while(en.hasMoreElements())
		{
			String key = en.nextElement();
			// Each prefix below ends in "{" or has a different character right after "$REPLACE" or
			// "$FORMATDT", so no prefix matches another and the order of the tests does not
			// matter; keys with "$" but no known prefix stay in the record.
			if(key.startsWith("$"))
			{
				//keys look like $FORMATDT{<field>}, the value holds the format

				if(key.startsWith("$FORMATDT{"))
				{
					convertDate(key, cdrDetails);
				}
				else if(key.startsWith("$FORMATDUR{"))
				{
					convertDuration(key, cdrDetails);
				}
				else if(key.startsWith("$FORMATDT_CY{"))
				{
					convertforYear(key, cdrDetails);
				}
				else if(key.startsWith("$APPEND{"))
				{
					appendString(key, cdrDetails);
				}
				else if(key.startsWith("$REPLACE{"))
				{
					replaceString(key, cdrDetails);
				}
				else if(key.startsWith("$REPLACE_IF{"))
				{
					replaceStringIf(key, cdrDetails);
				}
				else if(key.startsWith("$IPADDR_TO_LONG{"))
				{
					replaceIPAddrToLong(key, cdrDetails);
				}
				else if(key.startsWith("$REPLACE_HEX_TO_INT{"))
				{
					replaceHexToInt(key, cdrDetails);
				}
				else if(key.startsWith("$TEKELEC_STATUS{"))
				{
					changeStatus(key, cdrDetails);
				}
			}
		}
		
		// Defaults are applied after the directives so they see converted values, e.g. a
		// CALL_STATUS written as a string by the hex or status directives is turned into an
		// Integer below.
		String callIdentifier = (String)cdrDetails.get("CALL_IDENTIFIER");
		if(callIdentifier == null || callIdentifier.equals(""))
		{
			// Current milliseconds concatenated with a random number from 0 to 99999, e.g. 1234
			// and 56 give "123456".
			callIdentifier = System.currentTimeMillis()+""+rand.nextInt(100000);
			cdrDetails.put("CALL_IDENTIFIER", callIdentifier);
		}
		
		if(!cdrDetails.containsKey("CALLER_IDENTIFIER"))
		{
			// Built as caller id, "/", call identifier, so caller "100" with call "abc" gives
			// "100/abc"; a missing caller id becomes the text "null".
			cdrDetails.put("CALLER_IDENTIFIER", cdrDetails.get("CALLER_ID")+"/"+callIdentifier);
		}
		
		if(!cdrDetails.containsKey("CALLEE_IDENTIFIER"))
		{
			cdrDetails.put("CALLEE_IDENTIFIER", cdrDetails.get("CALLEE_ID")+"/"+callIdentifier);
		}
		
		if(!cdrDetails.containsKey("CMR_IDENTIFIER"))
		{
			cdrDetails.put("CMR_IDENTIFIER", cdrDetails.get("CMR_IDENTIFIER")+"/"+callIdentifier);
		}
		
		// A missing status gets 9000, a numeric string becomes an Integer, and any other type is
		// left as it is; a non-numeric string throws NumberFormatException to the caller.
		Object status = cdrDetails.get("CALL_STATUS");
		if(status == null)
		{
			cdrDetails.put("CALL_STATUS", 9000);
		}
		else if(status instanceof String)
		{
			cdrDetails.put("CALL_STATUS", new Integer((String)status));
					
		}
		// End time is derived only when it is missing or empty and a duration exists; start and
		// duration must both be Long values here, as produced by FORMATDT and FORMATDUR, e.g.
		// start 1000 plus duration 90000 gives 91000.
		Object callEndTime = cdrDetails.get("CALL_END_TIME");
		if(callEndTime == null)
		{
			Long duration = (Long)cdrDetails.get("CALL_DURATION");
			if(duration != null)
			{
				Long callStartTime = (Long)cdrDetails.get("CALL_START_TIME");
				cdrDetails.put("CALL_END_TIME", callStartTime + duration);
			}
		}
		else if(callEndTime instanceof String && ((String)callEndTime).equals(""))
		{
			Long duration = (Long)cdrDetails.get("CALL_DURATION");
			if(duration != null)
			{
				Long callStartTime = (Long)cdrDetails.get("CALL_START_TIME");
				cdrDetails.put("CALL_END_TIME", callStartTime + duration);
			}
		}
		String callerID = (String) cdrDetails.get("CALLER_ID");
		
		// A blank id also overwrites the matching name, so a name cannot remain without its id.
		if(callerID == null || callerID.trim().equals("")){
			cdrDetails.put("CALLER_ID", "Unknown");
			cdrDetails.put("CALLER_NAME", "Unknown");
		}
		String calleeID = (String) cdrDetails.get("CALLEE_ID");
		if(calleeID == null || calleeID.trim().equals("")){
			cdrDetails.put("CALLEE_ID", "Unknown");
			cdrDetails.put("CALLEE_NAME", "Unknown");
		}
		String callerURL = (String) cdrDetails.get("CALLER_URL");
		if(callerURL == null || callerURL.trim().equals("")){
			cdrDetails.put("CALLER_URL", "Unknown");
			cdrDetails.put("CALLER_URL", "Unknown");
		}
		// A missing value throws NumberFormatException from the Integer constructor and a
		// non-String value throws ClassCastException; both are caught and give -1 for ports and
		// protocol index or 0 for RTCP ports.
		try {
			cdrDetails.put("CALLER_PORT", new Integer((String) cdrDetails.get("CALLER_PORT")));
		} catch (Exception e) {
			cdrDetails.put("CALLER_PORT", -1);
		}
		try {
			cdrDetails.put("CALLEE_PORT", new Integer((String) cdrDetails.get("CALLEE_PORT")));
		} catch (Exception e) {
			cdrDetails.put("CALLEE_PORT", -1);
		}
		try {
			cdrDetails.put("CALLER_RTCP_PORT", new Integer((String) cdrDetails.get("CALLER_RTCP_PORT")));
		} catch (Exception e) {
			cdrDetails.put("CALLER_RTCP_PORT", 0);
		}
		try {
			cdrDetails.put("CALLEE_RTCP_PORT", new Integer((String) cdrDetails.get("CALLEE_RTCP_PORT")));
		} catch (Exception e) {
			cdrDetails.put("CALLEE_RTCP_PORT", 0);
		}
		try {
			cdrDetails.put("PROTOCOLINDEX", new Integer((String) cdrDetails.get("PROTOCOLINDEX")));
		} catch (Exception e) {
			cdrDetails.put("PROTOCOLINDEX", -1);
		}
		
		return cdrDetails;
	}
	
	/**
	 * Keeps no state per host, so there is nothing to release.
	 */
	public void flushMemory(String host){}
	
	/**
	 * converts the timestamp fields(String) to java.sql.Timestamp(SimpleDateFormat with format "dd-MM-yyyy kk:mm:ss")
	 * @param timeFields
	 * @param cdrDetails
	 */
	public void convertTimestampFields(String timeFields[], Hashtable cdrDetails)
	{
		// Fields absent from the record are skipped, while present but unparseable values become
		// Timestamp 0.
		if(timeFields != null)
		{
			for(int i =0; i < timeFields.length; i++)
			{
				String timeKey = timeFields[i];
				String timeVal = (String)cdrDetails.get(timeKey);
				java.sql.Timestamp timeObj = new java.sql.Timestamp(0);
				if(timeVal != null)
				{
					try
					{
						timeObj = new java.sql.Timestamp(dateFormat.parse(timeVal).getTime());
					}
					catch (ParseException pe)
					{
						//unparseable values keep the default of 0
					}
					cdrDetails.put(timeKey, timeObj);
				}
			}
		}
	}
	
	/**
     * converts the given time fields from date strings to milliseconds
     * @param longTimes
     * @param cdrDetails
     */
    public void convertLongTimeFields(String longTimes[], Hashtable cdrDetails) {
        // Same handling as convertTimestampFields but stores epoch milliseconds as Long.
        if (longTimes != null) {
            for (int i = 0; i < longTimes.length; i++) {
                String timeKey = longTimes[i];
                String timeVal = (String) cdrDetails.get(timeKey);
                java.lang.Long longObj = new java.lang.Long(0);
                if (timeVal != null) {
                    try {
                        longObj = new java.lang.Long(dateFormat.parse(timeVal).getTime());
                    } catch (ParseException pe) {
                        //unparseable values keep the default of 0
                    }
                    cdrDetails.put(timeKey, longObj);
                }
            }
        }
    }
	
	/**
	 * converts the given long fields from string to long explicitly
	 * @param longFields
	 * @param cdrDetails
	 */
	public void convertLongFields(String longFields[], Hashtable cdrDetails){
	
		// Unlike the time helpers, a missing field is written as 0; a non-numeric value throws
		// NumberFormatException and stops the loop.
		if (longFields != null) {
			for (int i = 0; i < longFields.length; i++){	
				String longKey = longFields[i];
				String longVal = (String)cdrDetails.get(longKey);
				java.lang.Long longObj = new java.lang.Long(0);
				if(longVal != null){
					longObj = java.lang.Long.valueOf(longVal);
				}
				cdrDetails.put(longKey, longObj);
			}
		}
		
	}
	
	/**
	 * converts the given Integer fields from string to integer explicitly
	 * @param intFields
	 * @param cdrDetails
	 */
	public void convertIntegerFields(String intFields[], Hashtable cdrDetails){
		// A missing field is written as 0; a non-numeric value throws NumberFormatException.
		if (intFields != null) {
			for (int i = 0; i < intFields.length; i++){	
				String intKey = intFields[i];
				String intVal = (String)cdrDetails.get(intKey);
				Integer intObj = new Integer(0);
				if(intVal != null){
					intObj = Integer.valueOf(intVal);
				}
				cdrDetails.put(intKey, intObj);
			}
		}
	}
	
	/**
	 * Method to convert date from specified format to long..
	 */
	private void convertDate(String key, Hashtable cdrDetails)
	{
		// The directive is removed first so it is never left in the output; 10 is the length of
		// "$FORMATDT{", so "$FORMATDT{START}" targets START.
		String formatStr = (String)cdrDetails.remove(key);
		String actKey = key.substring(10, key.length() - 1);
		String actValue = (String)cdrDetails.get(actKey);
		// An empty or missing source value removes the target field entirely instead of storing 0.
		if(actValue == null || actValue.equals(""))
		{
			cdrDetails.remove(actKey);
			return;
		}
		SimpleDateFormat dateFormat = getDateFormat(formatStr);
		java.lang.Long longObj = new java.lang.Long(0);
		try
		{
			// Cached formatters are shared between calls, and SimpleDateFormat holds parse state,
			// so parsing is done under the formatter's lock.
			synchronized(dateFormat){
				longObj = new java.lang.Long(dateFormat.parse(actValue).getTime());
			}
		}
		catch (ParseException pe)
		{
			logger.log(Level.WARNING, "Exception in convertDate.",pe);
		}
		// On a parse failure the warning is logged and the field is stored as 0.
		cdrDetails.put(actKey, longObj);
	}
	
	/**
	 * method to convert only for month & day, adding with current year.
	 */
	private void convertforYear(String key, Hashtable cdrDetails)
	{
		int yyyy = 0;
		String formatStr = (String)cdrDetails.remove(key);
		// Skips the 13 characters of "$FORMATDT_CY{".
		String actKey = key.substring(13, key.length() - 1);
		String actValue = (String)cdrDetails.get(actKey);
		java.util.Date dt = new java.util.Date();
		String formatDate = "yyyy/" + formatStr;
		logger.log(Level.INFO,"format Date: {0} actual value {1} ",new Object[]{formatDate,actValue});
		SimpleDateFormat dateFormat = getDateFormat(formatDate);
		java.lang.Long longObj = new java.lang.Long(0);		
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(dt);
		yyyy = cal.get(java.util.Calendar.YEAR);
		// The current year is prepended to both pattern and value, so pattern "MM/dd" and value
		// "03/15" are parsed as "yyyy/MM/dd" against year Y, "/03/15".
		String currentDateVal = yyyy+"/"+actValue;
		try
		{
			synchronized(dateFormat){
				longObj = new java.lang.Long(dateFormat.parse(currentDateVal).getTime());
			}
		}
		catch (ParseException pe)
		{
			logger.log(Level.WARNING, "Exception in convertDate.",pe);
		}
		cdrDetails.put(actKey, longObj);
		return;
	}
	
	/**
	 * Method to convert duration from specified format to long..
	 */
	private void convertDuration(String key, Hashtable cdrDetails)
	{
		String formatStr = (String)cdrDetails.remove(key);
		// Skips the 11 characters of "$FORMATDUR{"; an empty or missing source keeps the field
		// unchanged.
		String actKey = key.substring(11, key.length() - 1);
		String actValue = (String)cdrDetails.get(actKey);
		if(actValue == null || actValue.equals(""))
		{
			return;
		}
		
		if(formatStr.equals("_SECONDS_"))
		{ 	//seconds  
			// Whole seconds to milliseconds, e.g. "90" gives 90000; a non-numeric value throws
			// NumberFormatException.
			cdrDetails.put(actKey, Long.parseLong(actValue) *1000);
		}
		else if(formatStr.equals("_MSECONDS_"))
		{ 	//milliseconds  
			cdrDetails.put(actKey, Long.parseLong(actValue));
		}
		else if(formatStr.equals("_SECONDS_FLOAT_"))
		{ 	
			// Fractional seconds, e.g. "1.5" gives 1500; the fraction below one millisecond is
			// dropped by longValue.
			Float duration = Float.parseFloat(actValue)*1000 ;
			cdrDetails.put(actKey,duration.longValue());
		}

		else
		{	
			// Any other argument is a time pattern, e.g. "HH:mm:ss" with "00:01:30" gives 90000
			// because the formatter parses in GMT.
			SimpleDateFormat dateFormat = getDurationFormat(formatStr);
			java.lang.Long longVal = new java.lang.Long(0);
			try
			{
				
				synchronized(dateFormat){
					longVal = new java.lang.Long(dateFormat.parse(actValue).getTime());
				}
			}
			catch (ParseException pe)
			{
				logger.log(Level.WARNING, "Exception in convertDuration.",pe);
			}
			cdrDetails.put(actKey, longVal);
		}
		return;
	}
	
	/**
	 * Method to append string.
	 */
	private void appendString(String key, Hashtable cdrDetails)
	{
		String inputStr = (String)cdrDetails.remove(key);
		// Skips "$APPEND{"; the result is appended to the target's current value, or to "" if it
		// has none.
		String actKey = key.substring(8, key.length() - 1);
		String appendedStr = (String)cdrDetails.get(actKey);
		if(appendedStr == null)
		{
			appendedStr = "";
		}

		// The argument is a comma list: "${F}" inserts field F and is skipped when F is absent,
		// any other token is literal with "_COMMA_" turned into ",", e.g. target "a", B="b" and
		// "${B},_COMMA_x" give "ab,x".
		StringTokenizer strTok = new StringTokenizer(inputStr, ",");
		while(strTok.hasMoreTokens())
		{
			String token =  strTok.nextToken();
			if(token.startsWith("${"))
			{
				token = token.substring(2, token.length() - 1);
				if(cdrDetails.containsKey(token))
				{
					appendedStr 	+= cdrDetails.get(token);
				}
			}
			else
			{
				token = token.replaceAll("_COMMA_", ",");
				appendedStr += token;
			}
		}
		cdrDetails.put(actKey, appendedStr);
	}

	/**
	 * Method to replace string
	 */
	private void replaceString(String key, Hashtable cdrDetails)
	{
		String replaceCondition = (String)cdrDetails.remove(key);
		String actKey = key.substring(9, key.length() - 1);
		String strToReplace = (String)cdrDetails.get(actKey);


		// Conditions are "old,new" separated by "|" and split at the first comma, so each
		// condition needs a comma; the first match sets the field and stops.
		StringTokenizer strTok = new StringTokenizer(replaceCondition, "|");
		while(strTok.hasMoreTokens())
		{
			String condition = strTok.nextToken();
			int commaPosn = condition.indexOf(",");
			String oldVal= condition.substring(0, commaPosn);
			String newVal = condition.substring(commaPosn + 1, condition.length());
			if(oldVal.startsWith("$"))
			{
				// "$*" sets the field to new unconditionally; only in this case is "_COMMA_"
				// turned into a comma.
				if(oldVal.equals("$*")){
					cdrDetails.put(actKey, newVal.replaceAll("_COMMA_", ","));
					return;
				}
				if(oldVal.startsWith("${"))
				{
					// "${F}" is replaced by the value of field F when present, otherwise by the
					// bare name F, which is then compared literally.
					oldVal = oldVal.substring(2, oldVal.length() - 1);
					if(cdrDetails.containsKey(oldVal))
					{
						oldVal = (String)cdrDetails.get(oldVal);
					}
				}
			}
			if(newVal.startsWith("${"))
			{
				newVal = newVal.substring(2, newVal.length() - 1);
				if(cdrDetails.containsKey(newVal))
				{
					newVal = (String)cdrDetails.get(newVal);
				}
			}
			// The target value must be present, otherwise comparing it throws
			// NullPointerException.
			if(strToReplace.equals(oldVal))
			{
				cdrDetails.put(actKey, newVal);
				return;
			}
		}
	}
	
	/**
	 * Method to replace string if the compared value equals the checking value
	 */
	private void replaceStringIf(String key, Hashtable cdrDetails)
	{
		String replaceCondition = (String)cdrDetails.remove(key);
		String actKey = key.substring(12, key.length() - 1);
		String strToReplace = (String)cdrDetails.get(actKey);


		// Conditions are "old,check:new" separated by "|"; the comma must come before the first
		// colon, e.g. "${A},X:Y" sets the target to Y when field A equals "X".
		StringTokenizer strTok = new StringTokenizer(replaceCondition, "|");
		while(strTok.hasMoreTokens())
		{
			String condition = strTok.nextToken();
			int commaPosn = condition.indexOf(",");
			int collanPosn = condition.indexOf(":");
			String oldVal= condition.substring(0, commaPosn);
			String checkingVal= condition.substring(commaPosn + 1, collanPosn);
			String newVal = condition.substring(collanPosn + 1, condition.length());
			if(oldVal.startsWith("$"))
			{
				if(oldVal.equals("$*")){
					cdrDetails.put(actKey, newVal.replaceAll("_COMMA_", ","));
					return;
				}
				if(oldVal.startsWith("${"))
				{
					oldVal = oldVal.substring(2, oldVal.length() - 1);
					if(cdrDetails.containsKey(oldVal))
					{
						oldVal = (String)cdrDetails.get(oldVal);
					}
				}
			}
			
			if(checkingVal.startsWith("${"))
			{
				checkingVal = checkingVal.substring(2, checkingVal.length() - 1);
				if(cdrDetails.containsKey(checkingVal))
				{
					checkingVal = (String)cdrDetails.get(checkingVal);
				}
			}
			
			if(newVal.startsWith("${"))
			{
				newVal = newVal.substring(2, newVal.length() - 1);
				if(cdrDetails.containsKey(newVal))
				{
					newVal = (String)cdrDetails.get(newVal);
				}
			}
			// The comparison is between the resolved old and check values, not against the
			// target's current value.
			if(oldVal.equals(checkingVal))
			{
				cdrDetails.put(actKey, newVal);
				return;
			}
		}
	}
		
	
	private SimpleDateFormat getDateFormat(String formatStr)
	{
		// Creates a formatter on the first use of a pattern and reuses it afterwards.
		SimpleDateFormat dateFormat = dateFormaters.get(formatStr);
		if(dateFormat == null)
		{
			dateFormat = new SimpleDateFormat(formatStr);
			dateFormaters.put(formatStr, dateFormat);
		}
		return dateFormat;
	}
	
	
	private SimpleDateFormat getDurationFormat(String formatStr)
	{
		SimpleDateFormat durationFormat = durationFormaters.get(formatStr);
		if(durationFormat == null)
		{
			durationFormat = new SimpleDateFormat(formatStr);
            durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			durationFormaters.put(formatStr, durationFormat);
		}
		return durationFormat;
	}
	/**
	 * Method to convert an IP address to long..
	 */
	private void replaceIPAddrToLong(String key, Hashtable cdrDetails)
	{
		String formatStr = (String)cdrDetails.remove(key);
		// The directive's value is discarded; the conversion itself is done by
		// VoIPCommonUtil.getIPAddrAsLong on the target's current value.
		String actKey = key.substring(16, key.length() - 1);
		String actValue = (String)cdrDetails.get(actKey);
		cdrDetails.put(actKey, VoIPCommonUtil.getIPAddrAsLong(actValue));
	}


	/**
	 * Method to convert a hexadecimal status to integer offset by 5000..
	 */
	private void replaceStatus(String key, Hashtable cdrDetails)
	{
		String statusStr = (String)cdrDetails.remove(key);
		// Drops the first 15 characters and the closing brace; the value must be "${F}", and field
		// F is read as hexadecimal plus 5000, e.g. "1A" gives "5026", stored as a string.
		String actKey = key.substring(15, key.length() - 1);
		if(statusStr.startsWith("${"))
		{
			String newKey = statusStr.substring(2, statusStr.length() - 1);
			String newVal = (String)cdrDetails.get(newKey);
			int statusVal = Integer.parseInt(newVal, 16) + 5000;
			String strCallStatus = Integer.toString(statusVal);
			cdrDetails.put(actKey, strCallStatus);
			return;
		}
	}
	
	/**
	 * Method to convert hexadecimal to integer..
	 */
	private void replaceHexToInt(String key, Hashtable cdrDetails)
	{
		String statusStr = (String)cdrDetails.remove(key);
		String actKey = key.substring(20, key.length() - 1);
		// Only a "${F}" argument writes anything, e.g. F="1A" stores "26" as a string; any other
		// argument just removes the directive.
		if(statusStr.startsWith("${"))
		{
			String newKey = statusStr.substring(2, statusStr.length() - 1);
			String newVal = (String)cdrDetails.get(newKey);
			int statusVal = Integer.parseInt(newVal, 16);
			String strCallStatus = Integer.toString(statusVal);
			cdrDetails.put(actKey, strCallStatus);
			return;
		}
	}
	
	/**
	 * Method for Tekelec CDRs.
	 */
	private void changeStatus(String key, Hashtable cdrDetails)
	{
		String formatStr = (String)cdrDetails.remove(key);
		String actKey = key.substring(16, key.length() - 1);
		if(formatStr.startsWith("${"))
		{
			String newKey = formatStr.substring(2, formatStr.length() - 1);
			String newVal = (String)cdrDetails.get(newKey);
			// Field F is read as decimal and offset by 7000, e.g. "16" gives "7016"; a non-numeric
			// value throws NumberFormatException.
			int statusVal = Integer.parseInt(newVal) + 7000;
			String strCallStatus = Integer.toString(statusVal);
			cdrDetails.put(actKey, strCallStatus);
			return;
		}
	}
}
