package com.adventnet.voip.server.qos;

import com.adventnet.voip.server.util.VoIPCommonUtil;

public class SniffPackHdr
{

   public SniffPackHdr(String protocolValue)
   {
      protocol = protocolValue;

      // Matching is case-sensitive. Any other name leaves protocolIndex at 0, and a null value
      // throws NullPointerException.
      if(protocol.equals("SIP"))
      {
         protocolIndex = 10;
      }
      else if(protocol.equals("SKINNY"))
      {
         protocolIndex = 11;
      }
      else if(protocol.equals("RTP"))
      {
         protocolIndex = 12;
      }
      else if(protocol.equals("RTCP"))
      {
         protocolIndex = 13;
      }
      else if(protocol.equals("H.323"))
      {
         // This index equals H323_PROTOCOL_INDEX.
         protocolIndex = 14;
      }
   }

   public int dataSize = 0; // UDP Payload size.

   public int packetType = 0; // 0 -- Request 1 -- Response 2 -- Not Applicable

   public int ipPacketSize = 0;

   public String protocol; //SIP, SKINNY, RTP, RTCP, H.323

   public int protocolIndex = 0; // Index derived from the protocol.

   public long timeOfCapSec = 0; // Time of Capture in Seconds

   public long timeOfCapUSec = 0; // Time of Capture in Micro Seconds

   public long timeSinceFPSec = 0; // Time of Capture of this packet with respect to the First Packet in the series in Seconds

   public long timeSinceFPUSec = 0; // Time of Capture of this packet with respect to the timeSinceFP in MicroSeconds

   /**
    * Stays -1 until an address is assigned.
    */
   public long srcIP = -1;

   public long destIP = -1;

   public int srcPort = 0;

   public int destPort = 0;

   public double getTimeOfCapture()
   {
      // For example, 5 s and 250000 µs give 5.25.
      return (double) timeOfCapSec + ((double) timeOfCapUSec / 1000000);
   }

   public long getTimeOfCaptureInMillis()
   {
      // Microseconds are rounded to the nearest millisecond. For example, 5 s and 1500 µs give
      // 5002.
      return timeOfCapSec*1000 + Math.round(timeOfCapUSec/1000d);
   }

   public double getTimeSinceFirstPacket()
   {
      return (double) timeSinceFPSec + ((double) timeSinceFPUSec / 1000000);
   }

   public long getTimeSinceFirstPacketInMillis()
   {
      return timeSinceFPSec*1000 + Math.round(timeSinceFPUSec/1000d);
   }

   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append("\n[SniffPackHdr] -- Pack Size : ").append(dataSize);
      buf.append(", Pack Type : ").append(packetType).append(", Capture Time : ");
      buf.append(getTimeOfCapture()).append(", Time Since FP : ");
      buf.append(getTimeSinceFirstPacket()).append(", Source IP : ").append(VoIPCommonUtil.getIPAddrAsString(srcIP));
      buf.append(", Dest IP : ").append(VoIPCommonUtil.getIPAddrAsString(destIP)).append(", Source Port : ");
      buf.append(srcPort).append(", Dest. Port : ").append(destPort);
      return buf.toString();
   }
}
