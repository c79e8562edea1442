package com.adventnet.voip.webclient.view;

import static org.junit.Assert.assertTrue;

import com.adventnet.client.util.pdf.PDFUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** A report's PDF: its layout (header, chart, table) through the application's theme. */
public class ReportPdfTest
{
    @BeforeClass
    public static void calls() throws Exception
    {
        ReportFixture.importCalls();
    }

    @Test
    public void pdfShowsTitleRangeTableAndChart() throws Exception
    {
        String[] day = ReportFixture.today();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFUtil.generatePDF("Poor_Quality_Users", ReportFixture.request("starttime", day[0], "endtime", day[1], "limit", "10"), out);
        String text = ReportFixture.pdfText(out.toByteArray());
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(day[0])));
        assertTrue(text, text.contains("Poor Quality Users Report"));
        assertTrue(text, text.contains("Top : 10 Talkers"));
        assertTrue(text, text.contains(date + " 00:00:00") && text.contains(date + " 23:59:59"));
        assertTrue(text, text.contains("6003") && text.contains("4.1") && text.contains("6002") && text.contains("2.6"));
        String raw = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        // the banner and the chart
        assertTrue(raw.split("/Subtype/Image", -1).length - 1 >= 2);
    }
}
