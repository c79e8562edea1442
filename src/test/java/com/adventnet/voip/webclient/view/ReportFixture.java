/*
 * Feeds three calls through the CDR processor once per JVM and waits for them to be stored, so the
 * report tests read today's per-day tables as a running server would fill them. count, update,
 * request and requestAt give tests direct JDBC access and requests made without a servlet
 * container. today gives the current day's period in milliseconds. SmtpSink answers SMTP on a
 * local port and queues each message it receives. It also rewrites the default mail server and
 * From address until close writes the saved values back. parts and pdfText take a received mail
 * apart and read the text of an attached PDF.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.TableViewConfig;
import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.util.pe.Record;
import com.adventnet.voip.server.cdr.CDRProcessor;
import com.adventnet.voip.server.cdr.util.VoIPCDRUtil;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.VQPersistence;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * What the report tests share: calls imported from Cisco CDR and CMR lines through the CDR
 * processor (so that the per-day call, QoS and statistics tables fill as on a server), requests
 * as the pages make them, and an SMTP sink on this machine that the mail settings point at.
 */
final class ReportFixture
{
    /**
     * Set only once an import has finished, so an import that throws is tried again by the next
     * caller.
     */
    private static boolean imported;

    private ReportFixture() { }

    /**
     * Today, ten minutes ago: 6001 calls 6002 (6001's side MOS 4.1, 6002's 2.6), 6001 calls 6003
     * (6001's side 2.6, 6003's 4.1), 6004 calls 6001 (6004's side 2.6, 6001's 4.1). The loss (and
     * so the MOS) of each side comes from its CMR.
     */
    static synchronized void importCalls() throws Exception
    {
        // Several test classes call this; synchronized together with the flag makes sure the calls
        // are processed at most once in a JVM.
        if (imported) {
            return;
        }
        VoIPCommonUtil.serverStarttimeMillis = System.currentTimeMillis();
        // Class.forName runs the class's static initialisation before any call is processed.
        Class.forName(DateBasedTablesUtil.class.getName());
        // as the web server's start: the views' configuration rows
        TableViewConfig.init();
        TemplateAPI.registerVariableHandler("CustomTimeHandler", new CustomTimeHandler());
        TemplateAPI.registerVariableHandler("ScheduleCustomTimeHandler", new ScheduleCustomTimeHandler());
        VoIPCDRUtil.initializeCDRParsers();
        // as on a server, the CDR processor sets up the call cache and its monitored-phone list
        CDRProcessor p = CDRProcessor.getInstance();
        // the free licence monitors 10 phones: free the places other tests' phones took
        freePhones();
        // Epoch seconds ten minutes back, so the calls fall within today() unless the import runs
        // in the first ten minutes after midnight.
        long t = System.currentTimeMillis() / 1000 - 600;
        // The calls are ten seconds apart. The last two arguments are the caller's and the
        // callee's loss: 0.5 gives a side MOS 4.1 and 3.5 gives 2.6.
        call(p, 9101, t, "6001", "6002", "0.5", "3.5");
        call(p, 9102, t + 10, "6001", "6003", "3.5", "0.5");
        call(p, 9103, t + 20, "6004", "6001", "3.5", "0.5");
        // After sync, the loop polls the persistence at most 200 times 50 ms, 10 seconds in all,
        // and carries on even if it has not completed.
        p.sync();
        for (int i = 0; i < 200 && !VQPersistence.getInstance().isCompleted(); i++) {
            Thread.sleep(50);
        }
        // the reports read the stored calls: the four phones give their places back for the
        // tests that run after these
        freePhones();
        imported = true;
    }

    /** Deletes every monitored phone, as the monitored-phones screen's delete does. */
    private static void freePhones() throws Exception
    {
        // The URLs are collected first, and all of them go to unsieve in one call after the result
        // set is closed.
        List<Object> phones = new ArrayList<Object>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
                ResultSet rs = c.createStatement().executeQuery("SELECT URL FROM Sieve")) {
            while (rs.next()) {
                phones.add(rs.getString(1));
            }
        }
        CallHandler.unsieve(phones);
    }

    static void call(CDRProcessor p, int id, long t, String from, String to, String callerLoss, String calleeLoss)
            throws Exception
    {
        // Leg ids are the call id with 1 or 2 appended: 9101 gives 91011 for the caller and 91012
        // for the callee, and each CMR refers to its leg by that id.
        String caller = id + "1";
        String callee = id + "2";
        p.processCDRRecord(new Record("127.0.0.1", "cdr", id + "," + caller + "," + callee + "," + t + "," + (t + 5) + ","
                + (t + 125) + ",120," + from + "," + to + "," + from + "@10.6.0.1," + to + "@10.6.0.2,P" + from + ",P" + to
                + ",16779786,33557002,4,4,0,16"));
        // Each leg's CMR carries its own loss and a record id of the call id plus -1 or -2; both
        // are dated t+60.
        p.processCMRRecord(new Record("127.0.0.1", "cmr", id + "," + id + "-1," + caller + ",12,40," + callerLoss + ","
                + (t + 60) + ",6000,960000,5990,958400"));
        p.processCMRRecord(new Record("127.0.0.1", "cmr", id + "," + id + "-2," + callee + ",12,40," + calleeLoss + ","
                + (t + 60) + ",6000,960000,5990,958400"));
    }

    /**
     * Binds args in order to the ? marks and returns the first column of the first row, or 0 when
     * there is no row. A SUM over no rows is SQL NULL, which getInt reads as 0.
     */
    static int count(String sql, Object... args) throws Exception
    {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    static void update(String sql, Object... args) throws Exception
    {
        // Binds args the same way as count; the number of rows changed is not returned.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    /** A request without a servlet container, with these parameters (name, value, ...). */
    static HttpReqWrapper request(String... params)
    {
        return requestAt("/", params);
    }

    static HttpReqWrapper requestAt(String contextPath, String... params)
    {
        // Pairs are read two at a time, so an odd count fails on the last name. A repeated name
        // keeps its last value, and the given order is kept.
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        return new HttpReqWrapper(contextPath, p, new LinkedHashMap<String, Object>());
    }

    /** The day of the imported calls, as the Reports view's period. */
    static String[] today()
    {
        // Midnight of the current day in the default time zone; the end is 86399999 ms later, one
        // millisecond short of 24 hours.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return new String[] {String.valueOf(c.getTimeInMillis()), String.valueOf(c.getTimeInMillis() + 86399999L)};
    }

    /** An SMTP server on 127.0.0.1 that keeps the messages it gets; the mail settings point at it. */
    static final class SmtpSink implements AutoCloseable
    {
        final ServerSocket server;
        final LinkedBlockingQueue<MimeMessage> messages = new LinkedBlockingQueue<MimeMessage>();
        /**
         * The default server's name and port and the From address, saved in that order for close
         * to write back.
         */
        private final Object[] before = new Object[3];

        SmtpSink() throws Exception
        {
            server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(
                    "SELECT SERVER_NAME, PORT, (SELECT PARAMVALUE FROM ACClientProps WHERE PARAMNAME = ?) FROM Mail_Server WHERE NAME = ?")) {
                ps.setString(1, "default-server_FromAddress");
                ps.setString(2, "default-server");
                try (ResultSet rs = ps.executeQuery()) {
                    // A default-server row must exist; otherwise the reads that follow throw.
                    rs.next();
                    for (int i = 0; i < 3; i++) {
                        before[i] = rs.getObject(i + 1);
                    }
                }
            }
            Thread t = new Thread(this::serve, "smtp-sink");
            // A daemon thread, so a sink left open does not keep the JVM running.
            t.setDaemon(true);
            t.start();
            // The settings change only after the old values are saved.
            update("UPDATE Mail_Server SET SERVER_NAME = ?, PORT = ? WHERE NAME = ?", "127.0.0.1", server.getLocalPort(),
                    "default-server");
            // Delete, then insert, so exactly one From address row exists whether or not one was
            // there before.
            update("DELETE FROM ACClientProps WHERE PARAMNAME = ?", "default-server_FromAddress");
            update("INSERT INTO ACClientProps (PARAMNAME, PARAMVALUE) VALUES (?, ?)", "default-server_FromAddress",
                    "monitor@example.org");
        }

        private void serve()
        {
            // Each connection is served to its end before the next accept. When close closes the
            // socket, accept throws, the catch ignores it and isClosed ends the loop.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    OutputStream out = s.getOutputStream();
                    reply(out, "220 sink");
                    // Non-null only between DATA and the lone dot that ends the message.
                    StringBuilder data = null;
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (data != null) {
                            if (line.equals(".")) {
                                // The collected lines are parsed as a MIME message in a fresh
                                // Session and queued for next.
                                messages.add(new MimeMessage(Session.getInstance(new java.util.Properties()),
                                        new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.ISO_8859_1))));
                                data = null;
                                reply(out, "250 ok");
                            } else {
                                // A line that starts with two dots loses one, undoing SMTP
                                // dot-stuffing; every stored line ends in CRLF.
                                data.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                            }
                        } else if (line.toUpperCase().startsWith("DATA")) {
                            data = new StringBuilder();
                            reply(out, "354 go on");
                        } else if (line.toUpperCase().startsWith("QUIT")) {
                            reply(out, "221 bye");
                            break;
                        } else {
                            // Any command other than DATA and QUIT, such as HELO, MAIL or RCPT,
                            // gets 250 without being checked.
                            reply(out, "250 ok");
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }

        private static void reply(OutputStream out, String s) throws java.io.IOException
        {
            out.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        MimeMessage next(long seconds) throws InterruptedException
        {
            // Waits up to the given seconds and returns null if no message has arrived.
            return messages.poll(seconds, TimeUnit.SECONDS);
        }

        /** Stops the sink and puts the mail settings back as they were. */
        public void close() throws Exception
        {
            // Closing first ends the accept loop. The saved name and port are then written back,
            // and the From address row returns only if one existed before.
            server.close();
            update("UPDATE Mail_Server SET SERVER_NAME = ?, PORT = ? WHERE NAME = ?", before[0], before[1], "default-server");
            update("DELETE FROM ACClientProps WHERE PARAMNAME = ?", "default-server_FromAddress");
            if (before[2] != null) {
                update("INSERT INTO ACClientProps (PARAMNAME, PARAMVALUE) VALUES (?, ?)", "default-server_FromAddress", before[2]);
            }
        }
    }

    /** The parts of a mail: file name -> content (null key: the text). */
    static Map<String, byte[]> parts(MimeMessage m) throws Exception
    {
        // Parts keep their message order; parts sharing a file name, two unnamed ones included,
        // leave only the last in the map.
        Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
        Object content = m.getContent();
        if (content instanceof javax.mail.Multipart) {
            javax.mail.Multipart mp = (javax.mail.Multipart) content;
            for (int i = 0; i < mp.getCount(); i++) {
                javax.mail.BodyPart bp = mp.getBodyPart(i);
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                // The DataHandler writes the part's content as decoded bytes, not in its transfer
                // encoding.
                bp.getDataHandler().writeTo(buf);
                out.put(bp.getFileName(), buf.toByteArray());
            }
        } else {
            // A mail that is not multipart is stored as the string of its content, in UTF-8, under
            // the null key.
            out.put(null, String.valueOf(content).getBytes(StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The text of every page of a PDF. */
    static String pdfText(byte[] pdf) throws Exception
    {
        com.lowagie.text.pdf.PdfReader r = new com.lowagie.text.pdf.PdfReader(pdf);
        com.lowagie.text.pdf.parser.PdfTextExtractor x = new com.lowagie.text.pdf.parser.PdfTextExtractor(r);
        List<String> pages = new ArrayList<String>();
        // PdfReader numbers pages from 1; the pages' text is joined with newlines.
        for (int i = 1; i <= r.getNumberOfPages(); i++) {
            pages.add(x.getTextFromPage(i));
        }
        return String.join("\n", pages);
    }
}
