/*
 * Checks the PDF output of reports, with text pulled from the PDF bytes by ReportFixture.pdfText
 * and searched for expected strings. The Poor_Quality_Users report is rendered straight from a
 * request by PDFUtil, and is also exported through a running web console after the Reports page
 * has set a top-N limit. The CallList PDF is built from the period held in the VoIPMain calendar
 * state. Every test relies on the calls imported once before the class runs.
 */
package com.adventnet.voip.webclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.webclient.WebConsole;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** A report's PDF: its layout (header, chart, table) through the application's theme; a list's PDF. */
public class ReportPdfTest
{
    @BeforeClass
    public static void calls() throws Exception
    {
        // Runs once for the class, so every test sees the same imported calls; the users 6002 to
        // 6004 and their MOS values asserted below come from them.
        ReportFixture.importCalls();
    }

    @Test
    public void pdfShowsTitleRangeTableAndChart() throws Exception
    {
        // Both elements are millisecond timestamps as strings, so day[0] can be parsed back into a
        // Date to build the expected date text.
        String[] day = ReportFixture.today();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The limit of 10 is what the "Top : 10 Talkers" heading is checked against.
        PDFUtil.generatePDF("Poor_Quality_Users", ReportFixture.request("starttime", day[0], "endtime", day[1], "limit", "10"), out);
        String text = ReportFixture.pdfText(out.toByteArray());
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(day[0])));
        assertTrue(text, text.contains("Poor Quality Users Report"));
        assertTrue(text, text.contains("Top : 10 Talkers"));
        assertTrue(text, text.contains(date + " 00:00:00") && text.contains(date + " 23:59:59"));
        assertTrue(text, text.contains("6003") && text.contains("4.1") && text.contains("6002") && text.contains("2.6"));
        // ISO-8859-1 maps each byte to one char, so the raw PDF can be searched without decoding
        // errors; split with -1 keeps trailing pieces, so two images give three pieces, and three
        // minus one is two.
        String raw = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        // the banner and the chart
        assertTrue(raw.split("/Subtype/Image", -1).length - 1 >= 2);
    }

    @Test
    public void topNOfTheReportsPageReachesTheReportTableAndItsPdf() throws Exception
    {
        // Stopped in the finally block so that a failed assertion still shuts the console down.
        WebConsole.start();
        try {
            WebConsole.Browser b = new WebConsole.Browser();
            b.login("admin", "admin");
            // The Reports page is loaded first with limit=2; the table requested next must then
            // show only two rows, so the limit has to carry over within the session.
            b.get("/view.do?viewName=Reports&period=today&limit=2");
            assertTrue(b.get("/view.do?_RS=true&viewName=Poor_Quality_Users").contains("1 - 2 of 2"));
            String text = ReportFixture.pdfText(b.download("/ExportView.do?viewName=Poor_Quality_Users&expType=pdf&fileName=p"));
            assertTrue(text, text.contains("Top : 2 Talkers"));
            // the table's rows: a user and the MOS
            assertEquals(text, 2, text.split("\n[^ \n]+ [0-9.]+(?=\n)", -1).length - 1);
        } finally {
            WebConsole.stop();
        }
    }

    @Test
    public void callListPdfHoldsTheCallsOfTheScreensPeriodAndLeavesTheScreenAsItWas() throws Exception
    {
        String[] day = ReportFixture.today();
        HttpReqWrapper req = ReportFixture.request("callstatus", "ALL");
        // The list reads its period from the VoIPMain calendar state, not from request parameters.
        ViewContext calendar = ViewContext.getViewContext("VoIPMain", req);
        calendar.setStateParameter("starttime", day[0]);
        calendar.setStateParameter("endtime", day[1]);
        // the screen shows the list
        ViewContext list = ViewContext.getViewContext("CallList", req);
        // Runs the list's controller as showing the screen would; the starttime captured next is
        // compared after the export to prove the PDF run left the list's state unchanged.
        list.getViewController().updateViewModel(list);
        Object shown = list.getStateParameter("starttime");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFUtil.generatePDF("CallList", req, out);
        String text = ReportFixture.pdfText(out.toByteArray());
        // the fixture's calls began ten minutes ago
        assertTrue(text, text.contains("6004") && text.contains("6003"));
        // A fresh lookup with the same request returns the list's context, so any state the export
        // wrote would show here.
        assertEquals(shown, ViewContext.getViewContext("CallList", req).getStateParameter("starttime"));
    }
}
