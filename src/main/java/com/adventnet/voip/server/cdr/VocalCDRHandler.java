/*
 * Turns a Vocal billing record into the common CDR fields. The second and millisecond parts of the
 * start, end and ring times are merged into millisecond values, and the init time is set before
 * the start by the ring time. Per-party identifiers, a fixed status and RTCP ports are also added.
 */
package com.adventnet.voip.server.cdr;

import com.adventnet.la.util.pe.ParserEngineContext;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class VocalCDRHandler extends CDRHandler {


    public VocalCDRHandler() {
        super.dateFormat = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss");
    }


    public Hashtable recordParsed(ParserEngineContext context, String host, Hashtable cdrRecord) {

        String recordType = (String) cdrRecord.get("RECORD_TYPE");
        // Records of any other type are emptied and dropped by returning null.
        if (!recordType.equals("CALL_BILL")) {
            cdrRecord.clear();
            return null;
        }
        long startTimeSec = Long.parseLong((String) cdrRecord.remove("START_TIME_SEC"));
        int startTimeMSec = Integer.parseInt((String) cdrRecord.remove("START_TIME_MSEC"));
        // For example, 1700 s and 250 ms give 1700250.
        long startTime = startTimeSec * 1000 + startTimeMSec;

        long endTimeSec = Long.parseLong((String) cdrRecord.remove("END_TIME_SEC"));
        int endTimeMSec = Integer.parseInt((String) cdrRecord.remove("END_TIME_MSEC"));
        long endTime = endTimeSec * 1000 + endTimeMSec;

        long callRingSec = Long.parseLong((String) cdrRecord.remove("RING_TIME_SEC"));
        int callRingMSec = Integer.parseInt((String) cdrRecord.remove("RING_TIME_MSEC"));
        long ringTime = callRingSec * 1000 + callRingMSec;

        // A ring time of 3500 ms moves the init time from 1700250 back to 1696750.
        long initTime = startTime - ringTime;

        String callIdentifier = (String) cdrRecord.get("CALL_IDENTIFIER");
        String initID = (String) cdrRecord.get("CALLER_ID");
        String partID = (String) cdrRecord.get("CALLEE_ID");

        cdrRecord.put("CALL_STATUS", new Integer(1000));
        cdrRecord.put("CALL_INIT_TIME", new Long(initTime));
        cdrRecord.put("CALL_START_TIME", new Long(startTime));
        cdrRecord.put("CALL_END_TIME", new Long(endTime));
                
        cdrRecord.put("CALLER_IDENTIFIER", "CALLER_"+initID+"/"+callIdentifier);
        cdrRecord.put("CALLER_RTCP_PORT", new Integer(0));

        cdrRecord.put("CALLEE_IDENTIFIER", "CALLEE_"+partID+"/"+callIdentifier);
        cdrRecord.put("CALLEE_RTCP_PORT", new Integer(0));

        return cdrRecord;
    }


}
