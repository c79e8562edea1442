/*
 * Checks reports scheduled through SchedulerAction's save event, and their delivery by mail. A
 * ReportFixture.SmtpSink receives the mail, and the scheduler runs only while the class runs: it
 * is started after the calls are imported and stopped before the sink is closed. schedule() builds
 * an add request for the Poor_Quality_Users report with a once-only time and an export format,
 * then asserts that the request's status attribute reports success. One test checks that a request
 * choosing no report is refused and leaves no row in VQMScheduledReports; the other schedules a
 * PDF and a CSV report for the same minute and waits for both mails.
 */
package com.adventnet.voip.webclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.taskengine.internal.SchedulerBean;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reports scheduled through the scheduler page a minute ahead arrive by mail, as PDF and as CSV. */
public class ScheduledReportTest
{
    /**
     * Shared by both tests; opened before the scheduler starts and closed after it stops.
     */
    private static ReportFixture.SmtpSink sink;

    @BeforeClass
    public static void start() throws Exception
    {
        ReportFixture.importCalls();
        sink = new ReportFixture.SmtpSink();
        SchedulerBean.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Stopped in the reverse order of start, so no scheduled run can send mail to a closed
        // sink.
        SchedulerBean.stop();
        sink.close();
    }

    private static void schedule(String name, String format, String at) throws Exception
    {
        // The "Poor_Quality_Users" entry set to "true" chooses the report; "Today" and a limit of
        // 10 give the content checked in the mail.
        HttpReqWrapper req = ReportFixture.request("OPERATION", "ADD", "schedulerName", name, "description", "quality",
                "durationValue", "Today", "limit", "10", "Poor_Quality_Users", "true", "schType", "once", "onceOnlyTime", at,
                "exportType", format, "mailTo", "ops@example.org", "sizeOfFile", "1");
        // The outcome is read only from attributes the action sets on the request.
        new SchedulerAction().processEvent(ViewContext.getViewContext("Scheduler", req), req, null, "save");
        // The status message becomes the assertion text, so a refusal shows its reason.
        assertEquals(String.valueOf(req.getAttribute(WebClientUtil.STATUS_MESSAGE)), Boolean.TRUE,
                req.getAttribute(WebClientUtil.STATUS_SUCCESS));
    }

    @Test
    public void scheduleWithNoReportChosenIsRefused() throws Exception
    {
        // The same request as schedule() builds, minus the Poor_Quality_Users entry, so no report
        // is chosen.
        HttpReqWrapper req = ReportFixture.request("OPERATION", "ADD", "schedulerName", "NoReport", "description", "none",
                "durationValue", "Today", "limit", "10", "schType", "once", "onceOnlyTime", "2030-01-01 10:00",
                "exportType", "pdf", "mailTo", "ops@example.org", "sizeOfFile", "1");
        new SchedulerAction().processEvent(ViewContext.getViewContext("Scheduler", req), req, null, "save");
        assertEquals(Boolean.FALSE, req.getAttribute(WebClientUtil.STATUS_SUCCESS));
        // Proves the refusal stored nothing under that name.
        assertEquals(0, ReportFixture.count("SELECT COUNT(*) FROM VQMScheduledReports WHERE SCHEDULERNAME = ?", "NoReport"));
    }

    @Test
    public void onceScheduledReportsArriveAsPdfAndCsv() throws Exception
    {
        // the first whole minute at least 5 s ahead: a once-only time already past when the reports are
        // saved would never come
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(System.currentTimeMillis() + 65000L);
        // Both reports run at the same minute, so their two mails arrive within one wait.
        schedule("QualityPdf", "pdf", at);
        schedule("QualityCsv", "csv", at);
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        for (int i = 0; i < 2; i++) {
            // A null result means no mail came within the wait, which the next assertion reports
            // with the mail's number.
            MimeMessage m = sink.next(150);
            assertNotNull("mail " + (i + 1) + " did not arrive", m);
            // Both scheduler names start with "Quality", so each subject must carry this prefix.
            assertTrue(m.getSubject(), m.getSubject().startsWith("Schedule_Report_of_Quality"));
            // Parts without a file name are skipped; the others are keyed by the text after the
            // last dot, so "x.pdf" becomes "pdf", and a name with no dot is kept whole.
            for (Map.Entry<String, byte[]> e : ReportFixture.parts(m).entrySet()) {
                if (e.getKey() != null) {
                    files.put(e.getKey().substring(e.getKey().lastIndexOf('.') + 1), e.getValue());
                }
            }
        }
        // get returns null if no attachment with this extension arrived.
        String pdf = ReportFixture.pdfText(files.get("pdf"));
        assertTrue(pdf, pdf.contains("Poor Quality Users Report") && pdf.contains("6003"));
        String csv = new String(files.get("csv"), StandardCharsets.UTF_8);
        // The header and the row of user 6003 with MOS 4.1.
        assertTrue(csv, csv.contains("User,MOS") && csv.contains("6003,4.1"));
    }
}
