/*
 * Adapts parsed Asterisk CDR records into the fields the shared CDR handling expects. recordParsed
 * mutates and returns the same table. It clears the start and end times when no start time exists,
 * then converts the time fields. It then adds a random call identifier and builds caller and
 * callee identifiers from it. The textual disposition is mapped to a numeric status, and network
 * fields are filled with fixed placeholders.
 */
package com.adventnet.voip.server.cdr;

import com.adventnet.la.util.pe.ParserEngineContext;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsteriskCDRHandler extends CDRHandler {

    Logger LOGGER = Logger.getLogger(AsteriskCDRHandler.class.getName());
    private Random rand = new Random();

    public AsteriskCDRHandler() {
        // In SimpleDateFormat, kk is the hour in day numbered 1–24, not 0–23 as with HH.
        super.dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    }

    /*
     * Change the date/strings to the expected formats
     */
    @Override
    public Hashtable recordParsed(ParserEngineContext context, String host, Hashtable cdrRecord) {
        //calls without a start time get neither start nor end time
        String callStartTime = (String) (cdrRecord.get("CALL_START_TIME"));
        // Removing the end time too means a call without a start time reaches the conversion step
        // with neither field.
        if(callStartTime == null || callStartTime.equals ("")){
            cdrRecord.remove("CALL_START_TIME");
            cdrRecord.remove("CALL_END_TIME");
        }

        //Convert the time fields
        String[] timeFields = {"CALL_INIT_TIME", "CALL_START_TIME", "CALL_END_TIME"};
        super.convertLongTimeFields(timeFields, cdrRecord);

        //generate random id
        long callIdentifier = rand.nextLong();
        // The random long may be negative. For example, with caller 101 and id -42 the caller
        // identifier becomes "CALLER_101/-42".
        cdrRecord.put("CALL_IDENTIFIER", callIdentifier + "");

        //set call status
        cdrRecord.put("CALL_STATUS", getCallStatus((String) (cdrRecord.remove("CALL_STATUS_STR"))));
        String initID = (String) cdrRecord.get("CALLER_ID");
        String partID = (String) cdrRecord.get("CALLEE_ID");
        // String concatenation turns a missing CALLER_ID into the text "null", for example
        // "CALLER_null/-42".
        cdrRecord.put("CALLER_IDENTIFIER", "CALLER_" + initID + "/" + callIdentifier);
        cdrRecord.put("CALLEE_IDENTIFIER", "CALLEE_" + partID + "/" + callIdentifier);
        cdrRecord.put("CALLER_URL", "UNKNOWN");
        cdrRecord.put("CALLEE_URL", "UNKNOWN");
        cdrRecord.put("CALLER_IP", "0.0.0.0");
        cdrRecord.put("CALLEE_IP", "0.0.0.0");
        cdrRecord.put("CALLER_RTCP_PORT", new Integer(0));
        cdrRecord.put("CALLEE_RTCP_PORT", new Integer(0));

        return cdrRecord;
    }

    private Integer getCallStatus(String callStatusStr) {
        int callStatus = 0;
        // Matching is exact and case-sensitive. Null or empty gives 9000, "NO ANSWER" gives 480,
        // "ANSWERED" gives 1000, and anything else, such as "answered" or "BUSY", is logged and
        // gives 100.
        if(callStatusStr == null || callStatusStr.equals ("")){
            callStatus = 9000;
        }else{
            if(callStatusStr.equals ("NO ANSWER")){
                callStatus = 480;
            }else if(callStatusStr.equals ("ANSWERED")){
                callStatus = 1000;
            }else{
                LOGGER.log(Level.WARNING, "Received an unhandled call status : {0}", callStatusStr);
                callStatus = 100;
            }
        }
        return (new Integer(callStatus));
    }

}
