/*
 * Decodes captured VoIP packets from a ByteBuffer into SIP request or response objects, and holds
 * shared settings, protocol index constants and small string helpers. decodeSIPRequest and
 * decodeSIPResponse follow the same order of calls. They first call decodeSniffHdr to read the
 * fixed capture header, then checkDataSize, then read dataSize payload bytes. They split that text
 * into lines, collect the headers with getSIPHeader, and parse any SDP body with getSIPBody. The
 * buffer must sit at the start of a capture header, and each decode leaves it just past that
 * packet's payload.
 */
package com.adventnet.voip.server.qos.util;

import com.adventnet.voip.server.qos.SniffPackHdr;
import com.adventnet.voip.server.qos.sip.MediaDescription;
import com.adventnet.voip.server.qos.sip.SIPBody;
import com.adventnet.voip.server.qos.sip.SIPConstants;
import com.adventnet.voip.server.qos.sip.SIPHeader;
import com.adventnet.voip.server.qos.sip.SIPRequest;
import com.adventnet.voip.server.qos.sip.SIPResponse;
import com.adventnet.voip.server.qos.sip.SessionDescription;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SniffUtil {

  /**
   * Built once when the class loads, so changing server.home afterwards does not change this path.
   */
  public static final String VQMANAGER_DATA_DIRECTORY = System.getProperty("server.home") + File.separator + "vqdata" + File.separator + "native/";
  public static int vqDataFileMaxCount = 10;
  public static int vqDataFileMaxSize = 10;
  public static int dataBufferCount = 5;
  public static int dataBufferSize = 1;
  public static int registrationsBufferCount = 5;
  public static int registrationsBufferSize = 1;
  public static int kernalBufferSize = 2;
  public static boolean processCall = true;
  public static int dataSyncTime=30;
  
  public static final int SKINNY = 1000;
  public static final int H323 = 1001;

 /**
  * SSRC_STATE_CLEANED and CALL_STATUS_ACTIVE share the value 999, so a bare int cannot tell them
  * apart.
  */
 public static final int SSRC_STATE_CLEANED = 999;
 public static final int CALL_STATUS_ACTIVE = 999;
 public static final int CALL_STATUS_WAITING = 100;

 /**
  * getProtocolName maps the indexes 10 to 14 to names; CUSTOM_PROTOCOL_INDEX (0) is not mapped and
  * comes out as UNKNOWN.
  */
 public static final int SIP_PROTOCOL_INDEX = 10;
 public static final int SKINNY_PROTOCOL_INDEX = 11;
 public static final int RTP_PROTOCOL_INDEX = 12;
 public static final int RTCP_PROTOCOL_INDEX = 13;
 public static final int CUSTOM_PROTOCOL_INDEX = 0;
 public static final int H323_PROTOCOL_INDEX = 14;

  private static Logger out = Logger.getLogger(SniffUtil.class.getName());
  private static final String SDP_START_STRING = "v=";

  public static int sniffHeaderSize;

    /**
     * Reads seven ints and then two shorts, 32 bytes in all, in the buffer's byte order, and fills
     * the given object in place. Timestamps, addresses and ports go through the unsigned helpers,
     * while ipPacketSize stays signed. dataSize is only stored here; none of it is read from the
     * buffer.
     */
    public static SniffPackHdr decodeSniffHdr(SniffPackHdr sniffHdr, int dataSize, ByteBuffer bBuffer){
        sniffHdr.dataSize = dataSize;
        sniffHdr.ipPacketSize = bBuffer.getInt();
        sniffHdr.timeOfCapSec = VoIPCommonUtil.getUnsignedInt(bBuffer.getInt());
        sniffHdr.timeOfCapUSec = VoIPCommonUtil.getUnsignedInt(bBuffer.getInt());
        sniffHdr.timeSinceFPSec = VoIPCommonUtil.getUnsignedInt(bBuffer.getInt());
        sniffHdr.timeSinceFPUSec = VoIPCommonUtil.getUnsignedInt(bBuffer.getInt());
        sniffHdr.srcIP = VoIPCommonUtil.getUnsignedInt(bBuffer.getInt());
        sniffHdr.destIP = VoIPCommonUtil.getUnsignedInt(bBuffer.getInt());
        sniffHdr.srcPort = VoIPCommonUtil.getUnsignedShort(bBuffer.getShort());
        sniffHdr.destPort = VoIPCommonUtil.getUnsignedShort(bBuffer.getShort());

        return sniffHdr;
  }

    /**
     * Little-endian: the byte at offset is the low byte and the byte at offset+1 is the high byte,
     * so {0x34, 0x12} gives 0x1234. offset+1 must lie inside the array.
     */
    public static short bytesToShort(byte[] byteArray, int offset) {
        short toRet;
        toRet = (short) (((0xff & byteArray[offset + 1]) << 8) | (0xff & byteArray[offset +0]));
        return toRet;
    }

   /**
    * Any index other than SIP, SKINNY, H.323, RTP or RTCP returns "UNKNOWN", which isValidString
    * then rejects.
    */
   public static String getProtocolName(int protocolIndex){
        String protoName = "UNKNOWN";
        if (protocolIndex == SIP_PROTOCOL_INDEX) {
            protoName = "SIP";
        }
        else if (protocolIndex == SKINNY_PROTOCOL_INDEX) {
            protoName = "SKINNY";
        }
        else if(protocolIndex == H323_PROTOCOL_INDEX){
             protoName = "H.323";
        }
        else if (protocolIndex == RTP_PROTOCOL_INDEX) {
            protoName = "RTP";
        }
        else if (protocolIndex == RTCP_PROTOCOL_INDEX) {
            protoName = "RTCP";
        }

        return protoName;
  }

  /**
   * Keeps only bytes from 32 to 125, dropping double quote (34) and apostrophe (39). A zero byte
   * ends the scan only once at least one byte has been kept, so leading zeros are simply skipped.
   * Example: {0, 'a', '~', 'b', 0, 'c'} gives "ab", because '~' is 126 and the second zero stops
   * before 'c'.
   */
  public static String trimByteArray(byte[] bArr){
        int length = bArr.length;
        byte[] val = new byte[length];
        int j = 0;
        for (int i = 0; i < length; i++) {
            if(j > 0){
                if(bArr[i] == 0){
                    break;
                }
            }
            if((bArr[i] >= 32) && (bArr[i] != 34) && (bArr[i] != 39) && (bArr[i] <= 125)){
                   val[j++] = bArr[i];
            }
        }
        
        String toRet = new String(val, 0, j);
        if(toRet != null){
          toRet = toRet.trim();
        }

        return toRet;
  }

  /**
   * The check is case-sensitive, so only the exact string "UNKNOWN" is rejected along with null
   * and blank values.
   */
  public static boolean isValidString(String toCheck){
      if((toCheck != null) && !(toCheck.trim().equals("")) && !(toCheck.equals("UNKNOWN"))){
          return true;
      }
      return false;
  }

  /**
   * Returns a two-slot array: slot 0 holds the raw payload bytes and slot 1 holds the parsed
   * SIPRequest. The capture header is consumed before the size check, so dataSize is compared with
   * what remains after those 32 bytes. A failed check still leaves the buffer advanced past the
   * header.
   */
  public static Object[] decodeSIPRequest(int dataSize, ByteBuffer bBuffer){
    Object[] sipReqPackObj = new Object[2];
    SIPRequest sipRequest = new SIPRequest();
    decodeSniffHdr(sipRequest, dataSize, bBuffer);
    checkDataSize(dataSize, bBuffer);

    byte[] bArr = new byte[dataSize];
    bBuffer.get(bArr);
    sipReqPackObj[0] = bArr;
    // The bytes are decoded with the platform default charset.
    String sipStr = new String(bArr);
    String[] tokens = VoIPCommonUtil.tokenizeMessage(sipStr);
    if (tokens == null || tokens.length == 0) {
        throw new IllegalArgumentException("Illegal SIP request line");
    }
    // The request line needs at least method, URI and version separated by spaces; any further
    // words are ignored.
    StringTokenizer strTok = new StringTokenizer(tokens[0], " ");
    if (strTok.countTokens() < 3) {
        throw new IllegalArgumentException("Illegal SIP request line");
    }
    String tempStr = strTok.nextToken();

    // Map the request method to its numeric request id
    if (tempStr.equals(SIPConstants.SIP_REGISTER_STR)) {
        sipRequest.reqID = SIPConstants.SIP_REQ_REGISTER;
    } else if (tempStr.equals(SIPConstants.SIP_INVITE_STR)) {
        sipRequest.reqID = SIPConstants.SIP_REQ_INVITE;
    } else if (tempStr.equals(SIPConstants.SIP_ACK_STR)) {
        sipRequest.reqID = SIPConstants.SIP_REQ_ACK;
    } else if (tempStr.equals(SIPConstants.SIP_CANCEL_STR)) {
        sipRequest.reqID = SIPConstants.SIP_REQ_CANCEL;
    } else if (tempStr.equals(SIPConstants.SIP_BYE_STR)) {
        sipRequest.reqID = SIPConstants.SIP_REQ_BYE;
    } else if (tempStr.equals(SIPConstants.SIP_OPTIONS_STR)) {
        sipRequest.reqID = SIPConstants.SIP_REQ_OPTIONS;
    } else {
        sipRequest.reqID = SIPConstants.SIP_REQ_UNKNOWN;
    }

    sipRequest.reqURI = strTok.nextToken();
    sipRequest.reqVersion = strTok.nextToken();
    SIPHeader sHeader = getSIPHeader(tokens, 1);
    SIPBody sBody = null;
    String contentType = sHeader.getValue("Content-Type");
    String contentLength = sHeader.getValue("Content-Length");
    if (contentType != null && contentLength !=null && !contentLength.trim().equals("0")) {
      // The header line is rebuilt as "Content-Type:value" so the split yields parameters such as
      // boundary alongside the type.
      HashMap<String, String> contentDetails = VoIPCommonUtil.splitSIPContentType("Content-Type"+":"+contentType);
      contentType = contentType.trim().toLowerCase();
      contentLength = contentLength.trim();

      if(contentType.equals("application/sdp")){
        // The body is taken to start at the first token after the counted headers, counting the
        // request line as token 0.
        sBody = getSIPBody(tokens, sHeader.getTotalHeaders() +1 );
      }
      else if(contentType.startsWith("multipart/")){
        if(contentDetails.containsKey("boundary")){
            String boundaryStr = contentDetails.get("boundary");

            // A quoted boundary loses its quotes. Example: boundary="abc" becomes the delimiter
            // "--abc" and the closing delimiter "--abc--".
            if(boundaryStr.startsWith("\"") && boundaryStr.endsWith("\"")){
              boundaryStr = boundaryStr.substring(1, (boundaryStr.length()-1));
            }
            boundaryStr = "--"+boundaryStr;
            String finalBoundaryStr = boundaryStr+"--";
            int currentPosn = sHeader.getTotalHeaders() + 2;
            // After a delimiter line, the inner loops look for a part whose Content-Type is
            // application/sdp. Once one is found, every later non-empty token that is not a
            // delimiter is gathered into sdpInfo, and the loops then run to the end of the tokens.
            // The first SDP part found is therefore the one parsed.
            for(int i = currentPosn; i<tokens.length; i++){
                if(tokens[i].equals(boundaryStr)){
                   i++;
                    for(; i<tokens.length; i++){
                        if((tokens[i].trim()).startsWith("Content-Type")){
                            contentDetails = VoIPCommonUtil.splitSIPContentType(tokens[i]);
                            String partType = contentDetails.remove("Content-Type");
                            // remove returns the part's own type and drops it from the map; a
                            // missing type becomes "" and matches nothing.
                            contentType = (partType == null) ? "" : partType.trim().toLowerCase();
                            if(contentType.equals("application/sdp")){
                                 ArrayList<String> sdpInfo = new ArrayList<String>();
                                 String sdpStr = null;
                                 i++;
                                 for(; i<tokens.length;i++){
                                     sdpStr = tokens[i];
                                     if(!sdpStr.equals(boundaryStr) && !sdpStr.equals("") && !sdpStr.equals(finalBoundaryStr)){
                                         sdpInfo.add(sdpStr);
                                     }
                                 }
                                 sBody = getSIPBody(sdpInfo.toArray(new String[0]), 0);
                            }
                        }
                    }

                }
            }

        }
      }
    }
    sipRequest.header = sHeader;
    sipRequest.body = sBody;
    // packetType carries the request id here, while responses store their status code in the same
    // field.
    sipRequest.packetType = sipRequest.reqID;
    sipReqPackObj[1] = sipRequest;

    return sipReqPackObj;
  }

  /**
   * Returns [raw payload bytes, SIPResponse], in the same order as decodeSIPRequest. The status
   * line is split on single spaces, and its second field must parse as an int or a
   * NumberFormatException escapes.
   */
  public static Object[] decodeSIPResponse(int dataSize, ByteBuffer bBuffer){
        Object[] sipResPackObj = new Object[2];
        SIPResponse sipResp = new SIPResponse();
        decodeSniffHdr(sipResp, dataSize, bBuffer);
        checkDataSize(dataSize, bBuffer);

        byte[] bArr = new byte[dataSize];
        bBuffer.get(bArr);
        sipResPackObj[0] = bArr;
        String sipStr = new String(bArr);
        String[] tokens = VoIPCommonUtil.tokenizeMessage(sipStr);
        if (tokens == null || tokens.length == 0) {
            throw new IllegalArgumentException("Illegal SIP status line");
        }
        String[] statusLine = tokens[0].split(" ");
        if (statusLine.length < 2) {
            throw new IllegalArgumentException("Illegal SIP status line");
        }
        int i=0;

        sipResp.resVersion = statusLine[i++];
        sipResp.resStatCode = Integer.parseInt(statusLine[i++]);
        // The reason phrase is rebuilt from the remaining fields. "SIP/2.0 486 Busy Here" gives
        // "Busy Here", and a line with only two fields gives "".
        sipResp.resReason = (i < statusLine.length) ? statusLine[i++] : "";
        while(i < statusLine.length){
            sipResp.resReason = sipResp.resReason + " " +statusLine[i++];
        }

        SIPHeader sHeader = getSIPHeader(tokens, 1);

        SIPBody sBody = null;
        // A body is tried only when at least two tokens follow the counted headers and the first
        // of them starts an SDP.
        if(sHeader.getTotalHeaders() + 2 < tokens.length && tokens[sHeader.getTotalHeaders() + 1].startsWith(SDP_START_STRING)){
            sBody = getSIPBody(tokens, sHeader.getTotalHeaders() +1);
        }

        sipResp.header = sHeader;
        sipResp.body = sBody;
        sipResp.packetType = sipResp.resStatCode;
        sipResPackObj[1] = sipResp;

        return sipResPackObj;
    }

   /**
    * Rejecting a negative size or one larger than what remains keeps the array allocation and bulk
    * get from failing with less clear exceptions.
    */
   private static void checkDataSize(int dataSize, ByteBuffer bBuffer){
        if (dataSize < 0 || dataSize > bBuffer.remaining()) {
            throw new IllegalArgumentException("Invalid SIP data size : " + dataSize);
        }
    }

   /**
    * Collects every line that has a colon after at least one character, keyed by the lowercased
    * name with the trimmed value. It stops at the first line starting with "v=", so any colon
    * lines before the SDP are counted, including lines inside a multipart body. Example:
    * "Content-Length: 0" is stored as ("content-length", "0").
    */
   private static SIPHeader getSIPHeader(String[] tokens, int startIndex){
        SIPHeader header = new SIPHeader();
        for(int i = startIndex; i<tokens.length; i++){
            String str = tokens[i].trim();
            if(str.startsWith(SDP_START_STRING) ){
                break;
            }
            int colonIndex = str.indexOf(":");
            if(colonIndex > 0){
              String headerType = str.substring(0, colonIndex).trim().toLowerCase();
              header.addHeaderInfo(headerType, str.substring(colonIndex+1).trim());
            }
        }
        return header;
    }

    //parse the SDP message
    private static SIPBody getSIPBody(String[] tokens, int startIndex){
        SIPBody sBody = null;
        String version = null;
        String owner = null;
        String sessName = null;
        int index = startIndex;
        if(index >= 0 && index < tokens.length && tokens[index].startsWith("v=")){
            version = tokens[index++].substring(2);
            if(index < tokens.length && tokens[index].startsWith("o=")){
                owner = tokens[index++].substring(2);
                if(index < tokens.length && tokens[index].startsWith("s=")){
                    sessName = tokens[index++].substring(2);
                }
            }
        }

        if ((version != null) && (owner != null) && (sessName != null)) {
            String str;
             MediaDescription medDesc;

            SessionDescription sessDesc = new SessionDescription(version, owner, sessName);
            for( ; index<tokens.length; index++){
                str = tokens[index];
                if(str.startsWith("m=")){
                    break;
                }
                // Lines shorter than two characters are skipped because substring(2) would throw
                // on them.
                if(str.length() < 2){
                    continue;
                }
                sessDesc.addDescription(str.substring(0, 1),str.substring(2));
            }
            sBody = new SIPBody(sessDesc);

            while(index < tokens.length){
                medDesc = null;
                str = tokens[index];

                if (str.startsWith("m=")) {
                    try {
                        medDesc = new MediaDescription(str.substring(2));
                        out.log(Level.FINER, "Created new MediaDescription : " + str.substring(2));
                        // This line only moves the index past the m= line just parsed.
                        str = tokens[index++];
                    } catch (IllegalArgumentException iae) {
                        out.log(Level.FINE, "IllegalArgumentException when parsing packet.", iae);
                        index++;
                        continue;
                    }
                    while (index < tokens.length) {
                        str = tokens[index];
                        out.log(Level.FINER, "****************** Str to be parsed {0} ******************", str);
                        if (str.trim().length() <= 0) {
                            index++;
                            continue;
                        }
                        // The media block ends at any line starting with "m", not only "m=". Such
                        // a line that is not "m=" is then skipped by the outer loop.
                        if (str.startsWith("m")) {
                            break;
                        }
                        if (str.length() < 2) {
                            index++;
                            continue;
                        }
                        medDesc.addDescription(str.substring(0, 1), str.substring(2));
                        index++;
                    }
                    if (medDesc != null) {
                        sBody.addMediaDescriptor(medDesc);
                        out.log(Level.FINER, "Added new MediaDescription : {0}", medDesc.getMediaString());
                    }
                } else {
                    index++;
                }
            }

        } else {
            throw new RuntimeException("Illegal SDP format");
        }

        return sBody;
    }

    /**
     * SIP requests give their numeric reqID as text and SIP responses give their reason phrase.
     * Anything else, or a blank result, falls back to the protocol name, so a response with an
     * empty reason yields "SIP". protocol must not be null.
     */
    public static String getProtocolCodeDesc(SniffPackHdr sniffPackHdr){
        String desc = "";

        if(sniffPackHdr.protocol.equals("SIP")){
            if(sniffPackHdr instanceof SIPRequest){
                desc = ((SIPRequest)sniffPackHdr).reqID + "";
            }
            else if(sniffPackHdr instanceof SIPResponse){
                desc = ((SIPResponse)sniffPackHdr).resReason;
            }
        }

        if((desc == null) || (desc.trim().equals(""))){
            desc = sniffPackHdr.protocol;
        }

        return desc;
    }
}
