/*
 * Builds a pcap capture in memory and writes it out in one go. register, call and options build
 * SIP, SDP, RTP or RTCP payloads and pass them to udp. udp wraps each payload in Ethernet, IPv4
 * and UDP headers and files the frame under its capture time in microseconds. write then emits the
 * pcap header and one record per frame in time order; frames sharing a time keep the order they
 * were added. The frame map and the IP id counter are shared by everything added to one instance,
 * so one instance makes one capture.
 */
package com.adventnet.voip.server.qos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes pcap files (Ethernet, IPv4, UDP) of SIP calls with their RTP and RTCP, and of REGISTER
 * exchanges, as a phone and a proxy on 127.0.0.x would put them on the wire.
 */
final class CallPcap
{
    /** The ways a call ends. */
    enum End { BYE, BUSY, MEDIA_STOPS, SILENT, RINGING }

    /** Frames by capture time (microseconds); written in time order. */
    private final TreeMap<Long, List<byte[]>> frames = new TreeMap<Long, List<byte[]>>();
    /**
     * IPv4 identification, raised once per frame and truncated to 16 bits when written, so it
     * wraps after 65535 frames.
     */
    private int ipId;

    static int ip(String dotted)
    {
        String[] p = dotted.split("\\.");
        return (Integer.parseInt(p[0]) << 24) | (Integer.parseInt(p[1]) << 16) | (Integer.parseInt(p[2]) << 8)
                | Integer.parseInt(p[3]);
    }

    void udp(long us, String src, int sport, String dst, int dport, byte[] payload)
    {
        // Frame layout: a 14-byte Ethernet header with zero MAC addresses and the IPv4 type, a
        // 20-byte IPv4 header without options, an 8-byte UDP header, then the payload.
        ByteBuffer f = ByteBuffer.allocate(14 + 20 + 8 + payload.length);
        f.put(new byte[12]).putShort((short) 0x0800);
        int ipLen = 20 + 8 + payload.length;
        // Version 4 with a 5-word header, TTL 64 and protocol 17 (UDP). The checksum goes in as 0,
        // so the sum below covers a zero field.
        f.put((byte) 0x45).put((byte) 0).putShort((short) ipLen).putShort((short) ipId++).putShort((short) 0)
                .put((byte) 64).put((byte) 17).putShort((short) 0).putInt(ip(src)).putInt(ip(dst));
        // Ones' complement sum of the ten header words at bytes 14 to 33, folded twice so that a
        // carry from the first fold is added back. For example, 0x2FFFF folds to 0x10001 and then
        // to 0x0002. The complement goes to offset 24, the checksum field.
        int sum = 0;
        for (int i = 14; i < 34; i += 2) {
            sum += ((f.get(i) & 0xff) << 8) | (f.get(i + 1) & 0xff);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        f.putShort(24, (short) ~((sum & 0xffff) + (sum >> 16)));
        // The UDP length counts its own 8-byte header; under IPv4 a zero UDP checksum means none
        // was computed.
        f.putShort((short) sport).putShort((short) dport).putShort((short) (8 + payload.length)).putShort((short) 0);
        f.put(payload);
        frames.computeIfAbsent(us, k -> new ArrayList<byte[]>()).add(f.array());
    }

    void write(File file) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard pcap global header in little-endian order: magic, version 2.4, zone and
        // accuracy 0, snap length 65535, and link type 1 for Ethernet.
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1);
        out.write(h.array(), 0, 24);
        for (Map.Entry<Long, List<byte[]>> e : frames.entrySet()) {
            for (byte[] f : e.getValue()) {
                long us = e.getKey();
                ByteBuffer r = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                // Record header: the seconds and microseconds of the capture time (3,040,000 µs
                // gives 3 and 40000), then the captured and original lengths. These are equal
                // because frames are never cut.
                r.putInt((int) (us / 1000000)).putInt((int) (us % 1000000)).putInt(f.length).putInt(f.length);
                out.write(r.array(), 0, 16);
                out.write(f, 0, f.length);
            }
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
    }

    /**
     * Builds a SIP message. The Via host is the from address with everything up to '@' removed,
     * and the same Call-ID and CSeq always give the same branch. extra holds further header lines,
     * each ending in CRLF. Content-Type appears only with a body. Content-Length counts
     * characters, which equal bytes because the text is encoded in ISO-8859-1.
     */
    private static byte[] sip(String startLine, String from, String to, String callId, String cseq, String sdp,
            String extra)
    {
        StringBuilder s = new StringBuilder(startLine).append("\r\n");
        s.append("Via: SIP/2.0/UDP ").append(from.replaceAll(".*@", "")).append(":5060;branch=z9hG4bK")
                .append(Math.abs(callId.hashCode() + cseq.hashCode())).append("\r\n");
        s.append("From: <sip:").append(from).append(">;tag=1\r\n");
        s.append("To: <sip:").append(to).append(">\r\n");
        s.append("Call-ID: ").append(callId).append("\r\n");
        s.append("CSeq: ").append(cseq).append("\r\n");
        s.append("Contact: <sip:").append(from).append(":5060>\r\n");
        s.append("User-Agent: TestPhone 1.0\r\n");
        s.append(extra);
        if (sdp != null) {
            s.append("Content-Type: application/sdp\r\n");
        }
        s.append("Content-Length: ").append(sdp == null ? 0 : sdp.length()).append("\r\n\r\n");
        if (sdp != null) {
            s.append(sdp);
        }
        return s.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * SDP offering audio on rtpPort with payload types 0 (PCMU) and 8 (PCMA), both at 8000 Hz.
     */
    private static String sdp(String ip, int rtpPort)
    {
        return "v=0\r\no=- 1 1 IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio " + rtpPort
                + " RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n";
    }

    /** REGISTER, 401, REGISTER with credentials, 200 from user@ip to the registrar. */
    void register(long us, String user, String ip, String registrar)
    {
        // Both REGISTERs share the Call-ID reg-user, with CSeq 1 and then 2. The 401, the second
        // REGISTER and the 200 follow at 2 ms, 10 ms and 12 ms after us.
        String aor = user + "@" + registrar;
        String id = "reg-" + user;
        udp(us, ip, 5060, registrar, 5060, sip("REGISTER sip:" + registrar + " SIP/2.0", aor, aor, id,
                "1 REGISTER", null, "Expires: 3600\r\n"));
        udp(us + 2000, registrar, 5060, ip, 5060, sip("SIP/2.0 401 Unauthorized", aor, aor, id, "1 REGISTER", null,
                "WWW-Authenticate: Digest realm=\"" + registrar + "\", nonce=\"abc\"\r\n"));
        udp(us + 10000, ip, 5060, registrar, 5060, sip("REGISTER sip:" + registrar + " SIP/2.0", aor, aor, id,
                "2 REGISTER", null, "Expires: 3600\r\nAuthorization: Digest username=\"" + user + "\"\r\n"));
        udp(us + 12000, registrar, 5060, ip, 5060, sip("SIP/2.0 200 OK", aor, aor, id, "2 REGISTER", null,
                "Expires: 3600\r\n"));
    }

    /**
     * A call from a@aIp to b@bIp. Answered calls talk for talkSec seconds of 20 ms PCMU packets
     * each way; every lossEvery-th packet from b is missing and every other one arrives
     * jitterMs late; both sides send an RTCP SR with SDES every 5 s.
     */
    void call(long us, String callId, String a, String aIp, int aRtp, String b, String bIp, int bRtp, int talkSec,
            int lossEvery, int jitterMs, End end)
    {
        // Signalling timeline from us: INVITE at once, 100 at 5 ms, 180 at 300 ms.
        String from = a + "@" + aIp;
        String to = b + "@" + bIp;
        udp(us, aIp, 5060, bIp, 5060, sip("INVITE sip:" + to + " SIP/2.0", from, to, callId, "1 INVITE",
                sdp(aIp, aRtp), ""));
        udp(us + 5000, bIp, 5060, aIp, 5060, sip("SIP/2.0 100 Trying", from, to, callId, "1 INVITE", null, ""));
        udp(us + 300000, bIp, 5060, aIp, 5060, sip("SIP/2.0 180 Ringing", from, to, callId, "1 INVITE", null, ""));
        // BUSY ends with a 486 at 1.5 s and its ACK. RINGING stops after the 180 with no final
        // response. Every other end is answered.
        if (end == End.BUSY) {
            udp(us + 1500000, bIp, 5060, aIp, 5060, sip("SIP/2.0 486 Busy Here", from, to, callId, "1 INVITE", null,
                    ""));
            udp(us + 1510000, aIp, 5060, bIp, 5060, sip("ACK sip:" + to + " SIP/2.0", from, to, callId, "1 ACK",
                    null, ""));
            return;
        }
        if (end == End.RINGING) {
            return;
        }
        // An answered call gets a 200 with b's SDP at 2 s and an ACK 20 ms later; media starts 40
        // ms after the answer.
        long answer = us + 2000000;
        udp(answer, bIp, 5060, aIp, 5060, sip("SIP/2.0 200 OK", from, to, callId, "1 INVITE", sdp(bIp, bRtp), ""));
        udp(answer + 20000, aIp, 5060, bIp, 5060, sip("ACK sip:" + to + " SIP/2.0", from, to, callId, "1 ACK", null,
                ""));
        long t0 = answer + 40000;
        // 50 packets of 20 ms per second, so talkSec 3 gives 150 packets each way.
        int n = talkSec * 50;
        // a's SSRC is 0x1000 plus 0 to 999 taken from the Call-ID hash. b's is 0x10000 higher, so
        // the two never collide within a call.
        long ssrcA = 0x1000 + Math.abs(callId.hashCode() % 1000), ssrcB = ssrcA + 0x10000;
        for (int i = 0; i < n; i++) {
            long t = t0 + i * 20000L;
            udp(t, aIp, aRtp, bIp, bRtp, rtp(i, ssrcA));
            // With lossEvery 10, b leaves out packets 9, 19, 29 and so on; lossEvery 0 drops none.
            // b's odd-numbered packets go 1 ms plus jitterMs after a's, and its even ones 1 ms
            // after.
            if (lossEvery == 0 || (i + 1) % lossEvery != 0) {
                udp(t + 1000 + (i % 2 == 1 ? jitterMs * 1000L : 0), bIp, bRtp, aIp, aRtp, rtp(i, ssrcB));
            }
            // Every 250 packets (5 s), but not at the first packet, each side sends RTCP on its
            // RTP port plus one.
            if (i > 0 && i % 250 == 0) {
                udp(t + 5000, aIp, aRtp + 1, bIp, bRtp + 1, rtcp(ssrcA, i, t, "a"));
                udp(t + 6000, bIp, bRtp + 1, aIp, aRtp + 1, rtcp(ssrcB, i, t, "b"));
            }
        }
        // Only BYE ends with signalling; MEDIA_STOPS and SILENT simply end after the last media
        // packet. The BYE goes 100 ms after the end of the last 20 ms slot.
        if (end == End.BYE) {
            long bye = t0 + n * 20000L + 100000;
            udp(bye, aIp, 5060, bIp, 5060, sip("BYE sip:" + to + " SIP/2.0", from, to, callId, "2 BYE", null, ""));
            udp(bye + 5000, bIp, 5060, aIp, 5060, sip("SIP/2.0 200 OK", from, to, callId, "2 BYE", null, ""));
        }
    }

    /** An OPTIONS keep-alive outside any call: it moves the capture clock on. */
    void options(long us, String ip, String server)
    {
        // The Call-ID includes the time, so each keep-alive is a separate exchange.
        udp(us, ip, 5060, server, 5060, sip("OPTIONS sip:" + server + " SIP/2.0", "ping@" + ip, "ping@" + server,
                "ping-" + us, "1 OPTIONS", null, ""));
    }

    /**
     * RTP header with version 2 and payload type 0. Sequence and timestamp advance 160 samples per
     * packet (20 ms at 8000 Hz), and 160 zero bytes of audio follow. The sequence is truncated to
     * 16 bits.
     */
    private static byte[] rtp(int seq, long ssrc)
    {
        ByteBuffer b = ByteBuffer.allocate(12 + 160);
        b.put((byte) 0x80).put((byte) 0).putShort((short) seq).putInt(seq * 160).putInt((int) ssrc);
        return b.array();
    }

    /** SR (no report blocks) and SDES CNAME in one compound packet. */
    private static byte[] rtcp(long ssrc, int packets, long us, String cname)
    {
        // For cname "a" this gives 28 + 12 + 4 = 44 bytes. The zeroed bytes after the CNAME item
        // end the item list and pad to a 32-bit boundary.
        ByteBuffer b = ByteBuffer.allocate(28 + 12 + ((cname.length() + 2 + 3) / 4) * 4);
        // SR header: version 2, no report blocks, type 200, and length 6, which is 28 bytes
        // counted in words, minus one.
        b.put((byte) 0x80).put((byte) 200).putShort((short) 6).putInt((int) ssrc);
        // NTP seconds count from 1900, so 2208988800 s are added to the Unix seconds, with
        // fraction 0. The RTP timestamp and octet count are packets × 160, and the packet count is
        // packets.
        b.putInt((int) (us / 1000000 + 2208988800L)).putInt(0).putInt(packets * 160).putInt(packets)
                .putInt(packets * 160);
        // SDES length in words minus one: in the 44-byte case, (44 − 28) / 4 − 1 = 3.
        int sdesWords = (b.capacity() - 28) / 4 - 1;
        // SDES with one chunk (0x81) and type 202; the item is CNAME (type 1) followed by its
        // length and ASCII text.
        b.put((byte) 0x81).put((byte) 202).putShort((short) sdesWords).putInt((int) ssrc);
        b.put((byte) 1).put((byte) cname.length()).put(cname.getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }
}
