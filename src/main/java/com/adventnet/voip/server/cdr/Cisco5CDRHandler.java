/*
 * Normalizes one parsed Cisco CDR record in place, then passes it to the parent handler.
 * recordParsed first expands directive keys of the form $CISCO5_CALL_STATUS{FIELD} and
 * $CISCO5_IP{FIELD} through the two private converters. It then maps both codec payload numbers to
 * codec table values, fills a zero start time from the end time and duration, and writes Unknown
 * for blank party IDs. Every step reads and writes the same Hashtable, so later steps see
 * converted values. The same table is returned after CDRHandler.recordParsed has seen it.
 */
package com.adventnet.voip.server.cdr;

import com.adventnet.la.util.pe.ParserEngineContext;
import com.adventnet.voip.server.util.CommonCache;
import com.adventnet.voip.server.util.VqmRow;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Cisco5CDRHandler extends CDRHandler {

    private static final Logger LOGGER = Logger.getLogger(Cisco5CDRHandler.class.getName());

    public Hashtable recordParsed(ParserEngineContext context, String host, Hashtable cdrDetails) {

        // Each directive key is removed by its converter and its target field is rewritten; other
        // keys are left as they are.
        Enumeration<String> en = cdrDetails.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            if (key.startsWith("$CISCO5_CALL_STATUS{")) {
                convertCallStatus(key, cdrDetails);
            } else if (key.startsWith("$CISCO5_IP{")) {
                convertIP(key, cdrDetails);
            }
        }

        try {
            String calleeCodecID = (String) cdrDetails.get("CALLEE_CODEC");
            Integer calleeCodecVal = 0;
            // A missing value or the literal text null becomes payload type 0; a non-numeric value
            // throws, the exception is caught below, and CALLEE_CODEC is left unchanged.
            if (calleeCodecID != null && !calleeCodecID.equals("null")) {
                calleeCodecVal = Integer.parseInt(calleeCodecID);
            }
            Properties codecProp = new Properties();
            codecProp.put("PAYLOADTYPE", calleeCodecVal);
            codecProp.put("SPECIFICATION", "CISCO");

            // Column 1 of the codec row looked up for this payload type and the CISCO
            // specification replaces the raw number; -1 marks a payload type with no such value.
            VqmRow codecTableRow = CommonCache.constructCodecRow(codecProp);
            if (codecTableRow.get(1) != null) {
                cdrDetails.put("CALLEE_CODEC", codecTableRow.get(1));
            } else {
                cdrDetails.put("CALLEE_CODEC", -1);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, " Unable to parse CALLEE_CODEC.. ", exp);
        }

        try {
            String callerCodecID = (String) cdrDetails.get("CALLER_CODEC");
            Integer callerCodecVal = 0;
            // Same lookup as for the callee codec, applied to CALLER_CODEC.
            if (callerCodecID != null && !callerCodecID.equals("null")) {
                callerCodecVal = Integer.parseInt(callerCodecID);
            }
            Properties codecProp = new Properties();
            codecProp.put("PAYLOADTYPE", callerCodecVal);
            codecProp.put("SPECIFICATION", "CISCO");

            VqmRow codecTableRow = CommonCache.constructCodecRow(codecProp);
            if (codecTableRow.get(1) != null) {
                cdrDetails.put("CALLER_CODEC", codecTableRow.get(1));
            } else {
                cdrDetails.put("CALLER_CODEC", -1);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, " Unable to parse CALLER_CODEC.. ", exp);
        }
        //handle the start time and end time
        String callStartTime = (String) cdrDetails.get("CALL_START_TIME");
        // This is not inside a try block, so a missing or non-numeric start time ends recordParsed
        // with an exception.
        Long startTime = Long.parseLong(callStartTime);
        if (startTime == 0) {
            String callEndTime = (String) cdrDetails.get("CALL_END_TIME");
            String callDuration = (String) cdrDetails.get("CALL_DURATION");
            Long endTime = Long.parseLong(callEndTime);
            Long duration = Long.parseLong(callDuration);
            // A zero start time is rebuilt as end time minus duration; for example, end 5000 and
            // duration 120 give 4880. Both fields must then be present and numeric.
            Long time = endTime - duration;
            cdrDetails.put("CALL_START_TIME", time.toString());
        }

        String callerID = (String) cdrDetails.get("CALLER_ID");
        // A blank or absent ID also overwrites the name and URL, so the three caller fields stay
        // consistent; the callee block below does the same.
        if (callerID == null || callerID.trim().equals("")) {
            cdrDetails.put("CALLER_ID", "Unknown");
            cdrDetails.put("CALLER_NAME", "Unknown");
            cdrDetails.put("CALLER_URL", "Unknown");
        }

        String calleeID = (String) cdrDetails.get("CALLEE_ID");
        if (calleeID == null || calleeID.trim().equals("")) {
            cdrDetails.put("CALLEE_ID", "Unknown");
            cdrDetails.put("CALLEE_NAME", "Unknown");
            cdrDetails.put("CALLEE_URL", "Unknown");
        }

        super.recordParsed(context, host, cdrDetails);
        return cdrDetails;
    }

    /**
     * Resolves a call-status directive whose value is two causes split at the first comma. Each
     * cause is either a literal number or ${FIELD} naming another field in the record.
     */
    private void convertCallStatus(String key, Hashtable cdrDetails) {
        //convert the call status
        String formatStr = (String) cdrDetails.remove(key);
        // Drops the 20-character prefix $CISCO5_CALL_STATUS{ and the closing brace, so
        // $CISCO5_CALL_STATUS{CALL_STATUS} targets CALL_STATUS.
        String actKey = key.substring(20, key.length() - 1);
        int commaPosn = formatStr.indexOf(",");
        String oldVal = formatStr.substring(0, commaPosn);
        String newVal = formatStr.substring(commaPosn + 1, formatStr.length());
        //oldval string 
        if (oldVal.startsWith("${")) {
        // A reference to a field that is absent keeps the bare field name, which then fails in
        // Long.parseLong below.
        oldVal = oldVal.substring(2, oldVal.length() - 1);
        if (cdrDetails.containsKey(oldVal)) {
            oldVal = (String) cdrDetails.get(oldVal);
        }
        }
        //newVal string  
        if (newVal.startsWith("${")) {
        newVal = newVal.substring(2,newVal.length()-1);
        if(cdrDetails.containsKey(newVal))
        {
        newVal = (String)cdrDetails.get(newVal);
        }
        }
        long callerCause = Long.parseLong(oldVal);
        long calleeCause = Long.parseLong(newVal);
        // The first cause wins unless it is zero: 0,16 stores 16, and 31,16 stores 31.
        if (callerCause != 0) {
            String strcallerCause = Long.toString(callerCause);
            cdrDetails.put(actKey, strcallerCause);
            return;
        } else {
            String strcalleeCause = Long.toString(calleeCause);
            cdrDetails.put(actKey, strcalleeCause);
            return;
        }

    }

    /**
     * Rewrites the field named inside $CISCO5_IP{...}. Its value is a signed decimal integer
     * holding the address bytes in reverse order, and it becomes dotted-quad text.
     */
    private void convertIP(String key, Hashtable cdrDetails) {

        //convert the ip address
        String ipStr = (String) cdrDetails.remove(key);
        String actKey = key.substring(11, key.length() - 1);
        try {
            String ipAddress = (String) cdrDetails.get(actKey);
            // Null, empty and 0 all store 0 rather than 0.0.0.0.
            if(ipAddress == null || ipAddress.equals("0") || ipAddress.equals(""))
            {
            cdrDetails.put(actKey, "0");
            return;
            }
            Integer addr = Integer.parseInt(ipAddress);
            Integer ipval = new Integer(addr.intValue());
            // Example: 16777343 is hex 100007f, which is split from the right into 1, 00, 00 and
            // 7f and printed in reverse as 127.0.0.1. A negative value gives eight hex digits, so
            // all four bytes come from its two's complement.
            String ipHex = Integer.toHexString(ipval);
            int len = ipHex.length();
            // The leading byte may have one or two digits. A hex string shorter than six digits
            // makes these substrings throw; the exception is caught and logged, and the field is
            // left unchanged.
            String ipstr1 = ipHex.substring(0, len - 6);
            String ipstr2 = ipHex.substring(len - 6, len - 4);
            String ipstr3 = ipHex.substring(len - 4, len - 2);
            String ipstr4 = ipHex.substring(len - 2, len);
            int ipdec1;
            // Exactly six hex digits leave the top byte empty, and it prints as 0.
            if (!ipstr1.equals("") && ipstr1 != null) {
                ipdec1 = Integer.valueOf(ipstr1, 16);   // hex To Int conversion
            } else {
                ipdec1 = 000;
            }
            int ipdec2 = Integer.valueOf(ipstr2, 16);
            int ipdec3 = Integer.valueOf(ipstr3, 16);
            int ipdec4 = Integer.valueOf(ipstr4, 16);
            String ipAddr = ipdec4 + "." + ipdec3 + "." + ipdec2 + "." + ipdec1;
            cdrDetails.put(actKey, ipAddr);
            return;
        } catch (Exception exe) {
            LOGGER.log(Level.WARNING, "Unable to parse IPAddress", exe);
            return;
        }

    }
}
