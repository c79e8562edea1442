/*
 * Completes a parsed Cisco CDR record in place. The parent converts the start and init times, the
 * end time is derived from the start time and a duration in seconds, and fixed status, URL and
 * RTCP port values are added along with per-party identifiers.
 */
package com.adventnet.voip.server.cdr;

import com.adventnet.la.util.pe.ParserEngineContext;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CiscoCDRHandler extends CDRHandler {

    private static Logger LOGGER = Logger.getLogger(CiscoCDRHandler.class.getName());

    private Random rand = new Random();

    /**
     * The inherited dateFormat reads times as GMT; kk is the 1-24 hour field.
     */
    public CiscoCDRHandler() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        dateFormat = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss");
        dateFormat.setTimeZone(tz);
    }

    public Hashtable recordParsed(ParserEngineContext context, String host, Hashtable cdrRecord) {

        String [] timeFields =  {"CALL_INIT_TIME" ,"CALL_START_TIME"};
        super.convertLongTimeFields(timeFields, cdrRecord);

        // The cast expects convertLongTimeFields to have stored a Long. The duration keeps only
        // whole seconds, so 12.7 adds 12000 to the start time.
        Long tempTime = (Long) cdrRecord.get("CALL_START_TIME");
        Double duration = Double.valueOf((String)cdrRecord.remove("DURATION_SEC"));
        long callEndTime = tempTime + duration.longValue() * 1000;

        cdrRecord.put("CALL_END_TIME", new Long(callEndTime));
        
        String callIdentifier = (String) cdrRecord.get("CALL_IDENTIFIER");
        cdrRecord.put("CALL_END_TIME", new Long(callEndTime));
        cdrRecord.put("CALL_STATUS", new Integer(1000));

        String initID = (String) cdrRecord.get("CALLER_ID");
        String partID = (String) cdrRecord.get("CALLEE_ID");
              
        // Each identifier combines the party ID and the call identifier, for example
        // CALLER_1001/abc.
        cdrRecord.put("CALLER_IDENTIFIER", "CALLER_"+initID+"/"+callIdentifier);
        cdrRecord.put("CALLEE_IDENTIFIER", "CALLEE_"+partID+"/"+callIdentifier);

        cdrRecord.put("CALLER_URL", "UNKNOWN");
        cdrRecord.put("CALLEE_URL", "UNKNOWN");

        cdrRecord.put("CALLER_RTCP_PORT", new Integer(0));
        cdrRecord.put("CALLEE_RTCP_PORT", new Integer(0));


        return cdrRecord;
    }

    /**
     * Maps a status text to a code: null or empty gives 9000, NO ANSWER gives 480 and ANSWERED
     * gives 1000; anything else is logged and gives 100.
     */
    private Integer getCallStatus(String callStatusStr) {
        int callStatus = 0;
        if (callStatusStr == null || callStatusStr.equals("")) {
            callStatus = 9000;
        } else if (callStatusStr.equals("NO ANSWER")) {
            callStatus = 480;
        } else if (callStatusStr.equals("ANSWERED")) {
            callStatus = 1000;
        } else {
            LOGGER.log(Level.WARNING, "Received an unhandled call status : {0}", callStatusStr);
            callStatus = 100;
        }
        return new Integer(callStatus);
    }


}
