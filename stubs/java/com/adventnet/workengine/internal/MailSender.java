/*
 * Stand-in for the vendor workflow engine's mail delivery: one mail sent through JavaMail over
 * SMTP to the server of the Mail_Server row "default-server" (the first row when there is none
 * of that name): SERVER_NAME, PORT (25 when unset), and USER_NAME/PASSWORD for SMTP
 * authentication when a user name is set. Without a sender the mail is sent from the address the
 * mail settings store (a FROM_ADDRESS column of Mail_Server when the table has one, else the
 * ACClientProps value of "default-server_FromAddress"). A body holding HTML
 * tags is sent as HTML, other bodies as plain text; files to attach make it a multipart mail.
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class MailSender
{
    private static final Logger OUT = Logger.getLogger(MailSender.class.getName());
    private static final Pattern HTML = Pattern.compile("<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*[^>]*>");
    private static final String TIMEOUT_MILLIS = "60000";

    private MailSender() { }

    /** Sends one mail; MessagingException when it cannot be sent, DataAccessException without settings. */
    public static void send(String from, List<String> to, List<String> cc, String subject, String body,
                            List<String> attachments) throws MessagingException, DataAccessException, IOException
    {
        Row server = mailServer();
        if (server == null) {
            throw new DataAccessException("No mail server is configured (no " + MAIL_SERVER + " row)");
        }
        String host = text(server, "SERVER_NAME");
        if (host == null) {
            throw new DataAccessException("The mail server " + text(server, "NAME") + " has no SERVER_NAME");
        }
        String port = text(server, "PORT");
        final String user = text(server, "USER_NAME");
        final String password = text(server, "PASSWORD");

        String sender = from == null || from.trim().length() == 0 ? defaultFrom(server) : from.trim();
        if (sender == null) {
            throw new MessagingException("The mail has no sender and the mail settings hold no from address");
        }
        List<InternetAddress> toList = addresses(to);
        List<InternetAddress> ccList = addresses(cc);
        if (toList.isEmpty() && ccList.isEmpty()) {
            throw new MessagingException("The mail has no recipient");
        }

        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port == null ? "25" : port);
        props.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
        props.put("mail.smtp.timeout", TIMEOUT_MILLIS);
        props.put("mail.smtp.writetimeout", TIMEOUT_MILLIS);
        Authenticator auth = null;
        if (user != null) {
            props.put("mail.smtp.auth", "true");
            auth = new Authenticator()
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(user, password == null ? "" : password);
                }
            };
        }
        Session session = Session.getInstance(props, auth);

        MimeMessage mail = new MimeMessage(session);
        mail.setFrom(new InternetAddress(sender));
        mail.setRecipients(Message.RecipientType.TO, toList.toArray(new InternetAddress[0]));
        if (!ccList.isEmpty()) {
            mail.setRecipients(Message.RecipientType.CC, ccList.toArray(new InternetAddress[0]));
        }
        mail.setSubject(subject == null ? "" : subject, "UTF-8");
        mail.setSentDate(new Date());
        String text = body == null ? "" : body;
        String subtype = HTML.matcher(text).find() ? "html" : "plain";
        if (attachments == null || attachments.isEmpty()) {
            mail.setText(text, "UTF-8", subtype);
        } else {
            MimeMultipart multipart = new MimeMultipart("mixed");
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text, "UTF-8", subtype);
            multipart.addBodyPart(textPart);
            for (String path : attachments) {
                File f = new File(path);
                if (!f.isFile()) {
                    throw new IOException("The file to attach " + path + " does not exist");
                }
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(f);
                multipart.addBodyPart(part);
            }
            mail.setContent(multipart);
        }
        mail.saveChanges();
        Transport.send(mail);
        OUT.log(Level.FINE, "Mail \"{0}\" sent from {1} to {2} cc {3} through {4}:{5}",
                new Object[] {subject, sender, toList, ccList, host, props.get("mail.smtp.port")});
    }

    /** Each text may hold several addresses separated by commas; blanks are skipped. */
    private static List<InternetAddress> addresses(List<String> texts) throws AddressException
    {
        List<InternetAddress> out = new ArrayList<InternetAddress>();
        if (texts == null) {
            return out;
        }
        for (String t : texts) {
            if (t == null || t.trim().length() == 0) {
                continue;
            }
            for (InternetAddress a : InternetAddress.parse(t.trim(), false)) {
                out.add(a);
            }
        }
        return out;
    }

    private static Row mailServer() throws DataAccessException
    {
        Row named = null;
        if (hasColumn(MAIL_SERVER, "NAME")) {
            named = WEStore.first(MAIL_SERVER, WEStore.eq(MAIL_SERVER, "NAME", DEFAULT_MAIL_SERVER));
        }
        if (named != null) {
            return named;
        }
        List<Row> all = WEStore.rows(WEStore.persistence().get(MAIL_SERVER, (Criteria) null),
                MAIL_SERVER);
        return all.isEmpty() ? null : all.get(0);
    }

    private static String defaultFrom(Row server) throws DataAccessException
    {
        String from = text(server, "FROM_ADDRESS");
        if (from != null) {
            return from;
        }
        Row r = WEStore.first(AC_CLIENT_PROPS, WEStore.eq(AC_CLIENT_PROPS, 2, DEFAULT_MAIL_SERVER + "_FromAddress"));
        if (r != null && r.get(3) != null && String.valueOf(r.get(3)).trim().length() > 0) {
            return String.valueOf(r.get(3)).trim();
        }
        return null;
    }

    private static boolean hasColumn(String table, String column)
    {
        try {
            return new Row(table).getColumns().contains(column);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The trimmed text of a column the row may not have; null when absent or blank. */
    private static String text(Row row, String column)
    {
        if (!row.getColumns().contains(column)) {
            return null;
        }
        Object v = row.get(column);
        if (v == null || String.valueOf(v).trim().length() == 0) {
            return null;
        }
        return String.valueOf(v).trim();
    }
}
