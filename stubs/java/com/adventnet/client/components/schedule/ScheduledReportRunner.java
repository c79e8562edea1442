/*
 * Part of the stand-in for the vendor web framework's scheduled reports: one run of a scheduled
 * report.
 * - The parameters are resolved: a value with ${Handler:} variables goes through the template API's
 *   registered handler (TemplateAPI.replaceVariables, the variable named after the parameter, e.g.
 *   "starttime", handler context {view names, report name}); "view::name" parameters go to that
 *   view's state, the others become request parameters of a request made without a servlet
 *   container (HttpReqWrapper). Without a "limit" parameter the request also carries expType and
 *   fileName, so that table views export all their rows (up to the export limit, system property
 *   pdfcsvExportLimit).
 * - The views are rendered to a file under ${server.dir}/webapps/ROOT/${reportFolder} (default
 *   "reports"): PDF through PDFUtil, csv and xls through ViewExportUtil. The file is named after
 *   the attachment name with ${date} and ${time} replaced.
 * - The file is mailed through JavaMail with the SMTP server of the report's mail context (the
 *   Mail_Server row), from the report's sender (else the ACClientProps "<context>_FromAddress" value), to its recipients, with its subject and text. A file larger than
 *   the report's size limit (MB) is not attached: the mail gives its link instead and the file is
 *   kept; an attached file is deleted after sending.
 */
package com.adventnet.client.components.schedule;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.util.pdf.ViewExportUtil;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

final class ScheduledReportRunner
{
    private static final Logger LOGGER = Logger.getLogger(ScheduledReportRunner.class.getName());

    private ScheduledReportRunner() { }

    /** Renders and mails the report for its time "when"; returns the file written. */
    static File run(String name, ScheduledReportDetails d, long when) throws Exception
    {
        String views = d.getViewName();
        if (views == null || PDFUtil.splitViewNames(views).length == 0) {
            throw new IllegalStateException("The scheduled report " + name + " names no view");
        }
        String format = d.getFormatOfReport() == null ? "pdf" : d.getFormatOfReport().trim().toLowerCase();
        if (!format.equals("pdf") && !format.equals("csv") && !format.equals("xls")) {
            throw new IllegalStateException("Unknown report format " + d.getFormatOfReport());
        }
        File file = new File(reportDir(), fileName(name, d.getAttachmentName(), when) + "." + format);

        Map<String, String> requestParams = new LinkedHashMap<String, String>();
        Map<String, Map<String, String>> viewParams = new HashMap<String, Map<String, String>>();
        Object[] handlerContext = new Object[] {views, name};
        for (Iterator it = d.getParameters().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String key = String.valueOf(e.getKey());
            String raw = e.getValue() == null ? null : String.valueOf(e.getValue());
            int sep = key.indexOf("::");
            String param = sep >= 0 ? key.substring(sep + 2) : key;
            String value = raw != null && raw.indexOf("${") >= 0
                    ? TemplateAPI.replaceVariables(raw, null, param, handlerContext) : raw;
            if (sep >= 0) {
                String view = key.substring(0, sep);
                Map<String, String> m = viewParams.get(view);
                if (m == null) {
                    m = new LinkedHashMap<String, String>();
                    viewParams.put(view, m);
                }
                m.put(param, value);
            } else if (value != null) {
                requestParams.put(param, value);
            }
        }
        if (!requestParams.containsKey("limit")) {
            requestParams.put("expType", format);
            requestParams.put("fileName", file.getName());
        }
        HttpServletRequest request = new HttpReqWrapper(contextPath(), requestParams, new HashMap());
        for (Map.Entry<String, Map<String, String>> e : viewParams.entrySet()) {
            ViewContext ctx = ViewContext.getViewContext(e.getKey(), request);
            for (Map.Entry<String, String> p : e.getValue().entrySet()) {
                ctx.setStateParameter(p.getKey(), p.getValue());
            }
        }
        LOGGER.log(Level.INFO, "Scheduled report {0}: views {1} as {2}, parameters {3}",
                new Object[] {name, views, format, requestParams});

        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        boolean written = false;
        try {
            if (format.equals("pdf")) {
                PDFUtil.generatePDF(views, request, out);
            } else if (format.equals("csv")) {
                ViewExportUtil.writeCSV(views, request, out);
            } else {
                ViewExportUtil.writeXLS(views, request, out);
            }
            written = true;
        } finally {
            out.close();
            if (!written) {
                file.delete();
            }
        }
        mail(name, d, file);
        return file;
    }

    // ---------------------------------------------------------------- mail

    private static void mail(String name, ScheduledReportDetails d, File file) throws Exception
    {
        String to = d.getToAddress();
        if (to == null || to.trim().length() == 0) {
            LOGGER.log(Level.WARNING, "Scheduled report {0} has no recipient; the report stays at {1}",
                    new Object[] {name, file});
            return;
        }
        String host = d.getHost();
        if (host == null || host.trim().length() == 0) {
            throw new IllegalStateException("No mail server (Mail_Server row " + d.getMailContextName() + ") for the scheduled report " + name);
        }
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host.trim());
        props.put("mail.smtp.port", String.valueOf(d.getPort() == null ? 25 : d.getPort().intValue()));
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "60000");
        final String user = d.getUserName();
        final String password = d.getPassword() == null ? "" : d.getPassword();
        Authenticator auth = null;
        if (user != null && user.trim().length() > 0) {
            props.put("mail.smtp.auth", "true");
            auth = new Authenticator()
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(user, password);
                }
            };
        }
        Session session = Session.getInstance(props, auth);

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(fromAddress(d)));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ','), false));
        msg.setSubject(d.getSubject() == null ? name : d.getSubject(), "UTF-8");
        msg.setSentDate(new Date());
        String text = d.getUserMessage() == null ? "" : d.getUserMessage();
        long maxBytes = d.getMaximumFileSize() > 0 ? d.getMaximumFileSize() * 1024L * 1024L : Long.MAX_VALUE;
        boolean attach = file.length() <= maxBytes;
        if (!attach) {
            text = text + "\n" + link(file) + "\n";
        }
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text, "UTF-8");
        mp.addBodyPart(body);
        if (attach) {
            MimeBodyPart att = new MimeBodyPart();
            final String type = contentType(file.getName());
            att.setDataHandler(new DataHandler(new FileDataSource(file)
            {
                @Override
                public String getContentType()
                {
                    return type;
                }
            }));
            att.setFileName(file.getName());
            mp.addBodyPart(att);
        }
        msg.setContent(mp);
        Transport.send(msg);
        LOGGER.log(Level.INFO, "Scheduled report {0} mailed to {1} ({2}, {3} bytes{4})",
                new Object[] {name, to, file.getName(), file.length(), attach ? "" : ", as a link"});
        if (attach && !file.delete()) {
            LOGGER.log(Level.FINE, "Cannot delete {0}", file);
        }
    }

    private static String contentType(String fileName)
    {
        if (fileName.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (fileName.endsWith(".csv")) {
            return "text/csv; charset=UTF-8";
        }
        if (fileName.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        }
        return "application/octet-stream";
    }

    private static String fromAddress(ScheduledReportDetails d)
    {
        if (d.getFromAddress() != null && d.getFromAddress().trim().length() > 0) {
            return d.getFromAddress().trim();
        }
        try {
            Persistence pers = ScheduledReportAPI.persistence();
            Row r = ScheduledReportAPI.firstRow(pers, "ACClientProps", "PARAMNAME", d.getMailContextName() + "_FromAddress");
            if (r != null && r.get("PARAMVALUE") != null && r.get("PARAMVALUE").toString().trim().length() > 0) {
                return r.get("PARAMVALUE").toString().trim();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No sender address in ACClientProps", e);
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        return "voipmonitor@" + host;
    }

    // ---------------------------------------------------------------- files

    static File reportDir()
    {
        File root = new File(System.getProperty("server.dir", System.getProperty("server.home", "..")),
                "webapps" + File.separator + "ROOT");
        File dir = new File(root, reportFolder());
        // two reports due at the same time run at once: the other one may make the folder first
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("Cannot create the report folder " + dir.getAbsolutePath());
        }
        return dir;
    }

    private static String reportFolder()
    {
        String f = System.getProperty("reportFolder");
        return f == null || f.trim().length() == 0 || f.equals("null") ? "reports" : f.trim();
    }

    /** The attachment name with ${date} and ${time} of the run, made safe as a file name. */
    static String fileName(String name, String attachmentName, long when)
    {
        String n = attachmentName == null || attachmentName.trim().length() == 0 ? name + "_${date}_${time}" : attachmentName;
        Date at = new Date(when);
        n = n.replace("${date}", new SimpleDateFormat("yyyy-MM-dd").format(at))
                .replace("${time}", new SimpleDateFormat("HH-mm-ss").format(at));
        n = n.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.length() > 150 ? n.substring(0, 150) : n;
    }

    private static String link(File file)
    {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        return "http://" + host + ":" + System.getProperty("http.port", "8080") + contextPath() + "/" + reportFolder()
                + "/" + file.getName();
    }

    private static String contextPath()
    {
        ServletContext sc = WebClientUtil.getServletContext("");
        String cp = sc == null ? "" : sc.getContextPath();
        return cp == null || cp.equals("/") ? "" : cp;
    }
}
