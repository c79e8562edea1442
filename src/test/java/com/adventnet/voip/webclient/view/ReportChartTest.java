/*
 * Checks the chart of the Poor_Quality_Users report against the fixture's calls. Running the
 * view's controller leaves a cewolf DatasetProducer under categoryData and the table model under
 * SQL_Poor_Quality_Users_TVM on the request, so chart's bars can be compared with the table rows.
 * A period without calls must give an empty dataset and hasdata false. One test drives the real
 * web console through Browser and expects two top-N limits to give different images. The last test
 * calls getQoSLineChart and then getQoSStat, as the QoS chart page does, for one call and for the
 * whole day.
 */
package com.adventnet.voip.webclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.webclient.WebConsole;
import com.adventnet.voip.webclient.util.ReportViewUtil;

import de.laures.cewolf.DatasetProducer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.TableModel;

import org.jfree.data.category.CategoryDataset;
import org.junit.BeforeClass;
import org.junit.Test;

/** The chart of a report page: GraphViewController over the report's table view; the QoS chart's stat band. */
public class ReportChartTest
{
    @BeforeClass
    public static void calls() throws Exception
    {
        // Returns at once if another test class already imported the calls in this JVM.
        ReportFixture.importCalls();
    }

    private static CategoryDataset chart(HttpReqWrapper req) throws Exception
    {
        ViewContext ctx = ViewContext.getViewContext("Poor_Quality_Users", "Poor_Quality_Users", req);
        ctx.getViewController().updateViewModel(ctx);
        // The producer is on the request only after updateViewModel has run the view.
        DatasetProducer producer = (DatasetProducer) req.getAttribute("categoryData");
        return (CategoryDataset) producer.produceDataset(new HashMap());
    }

    @Test
    public void barsAreTheValuesOfTheReportTable() throws Exception
    {
        String[] day = ReportFixture.today();
        HttpReqWrapper req = ReportFixture.request("starttime", day[0], "endtime", day[1], "limit", "10");
        CategoryDataset ds = chart(req);
        TableModel table = ((TableViewModel) req.getAttribute("SQL_Poor_Quality_Users_TVM")).getTableModel();
        // At least one row for each of the fixture's four phones.
        assertTrue(table.getRowCount() >= 4);
        int seen = 0;
        for (int r = 0; r < table.getRowCount(); r++) {
            String phone = String.valueOf(table.getValueAt(r, 0));
            // Each bar of series 0, found by the phone in column 0, must equal column 1 of the
            // same table row to within 1e-9.
            assertEquals(((Number) table.getValueAt(r, 1)).doubleValue(), ds.getValue(0, ds.getColumnIndex(phone)).doubleValue(), 1e-9);
            seen += phone.startsWith("600") ? 1 : 0;
        }
        // Exactly four rows name a phone starting with 600, one for each of 6001 to 6004.
        assertEquals(4, seen);
        // 6002 takes part in one call only, on the 2.6 side, and 6003 in one call only, on the 4.1
        // side, as importCalls sets them up.
        assertEquals(2.6, ds.getValue(0, ds.getColumnIndex("6002")).doubleValue(), 0.05);
        assertEquals(4.1, ds.getValue(0, ds.getColumnIndex("6003")).doubleValue(), 0.05);
        assertEquals("true", ViewContext.getViewContext("Poor_Quality_Users", req).getStateParameter("hasdata"));
    }

    @Test
    public void eachTopNOfTheReportsPageDrawsThePictureOfItsOwnRows() throws Exception
    {
        // The console gets its own server directory and port; stop in finally removes the
        // directory and puts the properties back even if an assertion fails.
        WebConsole.start();
        try {
            WebConsole.Browser b = new WebConsole.Browser();
            b.login("admin", "admin");
            Set<String> pictures = new HashSet<String>();
            for (String n : new String[] {"2", "3"}) {
                // The limit is set through the Reports view first and the report is fetched in a
                // second request, so the top N must carry over in the session the cookie jar
                // keeps.
                b.get("/view.do?viewName=Reports&period=today&limit=" + n);
                Matcher img = Pattern.compile("src=\"(/cewolf[^\"]*)\"").matcher(b.get("/view.do?_RS=true&viewName=Poor_Quality_Users"));
                assertTrue(img.find());
                // The image URL comes HTML-escaped. ISO_8859_1 turns each byte into one char, so
                // equal images give equal strings in the set.
                pictures.add(new String(b.download(img.group(1).replace("&amp;", "&")), StandardCharsets.ISO_8859_1));
            }
            // Limits 2 and 3 must give two different images; a single entry would mean the second
            // request drew the first one's rows.
            assertEquals(2, pictures.size());
        } finally {
            WebConsole.stop();
        }
    }

    @Test
    public void aPeriodWithoutCallsGivesAnEmptyChart() throws Exception
    {
        // The span, 946771199999 - 946684800000 = 86399999 ms, is the same one today() builds, at
        // a fixed start outside the period of the fixture's calls.
        HttpReqWrapper req = ReportFixture.request("starttime", "946684800000", "endtime", "946771199999", "limit", "10");
        CategoryDataset ds = chart(req);
        // No calls in the period leaves the dataset without a single column.
        assertEquals(0, ds.getColumnCount());
        assertEquals("false", ViewContext.getViewContext("Poor_Quality_Users", req).getStateParameter("hasdata"));
    }

    /** The min, max and average band under a QoS chart (qosChart.jsp): getQoSLineChart, then getQoSStat. */
    private static HashMap qosStat(String... params) throws Exception
    {
        HttpReqWrapper req = ReportFixture.request(params);
        ViewContext vc = ViewContext.getViewContext("QoSChart", req);
        HashMap qosMap = new HashMap();
        ReportViewUtil.getQoSLineChart(vc, req, req.getSession(), qosMap, "QoSChart", false);
        HashMap stat = new HashMap();
        // getQoSStat takes the templates, statCriteria, starttime and endtime that getQoSLineChart
        // put in qosMap, so the chart call must run first.
        ReportViewUtil.getQoSStat(vc, req, (HashMap) qosMap.get("templates"), stat, (Criteria) qosMap.get("statCriteria"),
                (Long) qosMap.get("starttime"), (Long) qosMap.get("endtime"));
        return stat;
    }

    @Test
    public void qosStatBandHoldsTheValuesOfTheCallOrOfThePeriod() throws Exception
    {
        String[] day = ReportFixture.today();
        // The per-day tables are named with a suffix derived from the day's start; CallDetails is
        // read with it, and the call's QoS is asked for with it.
        String suffix = DateBasedTablesUtil.getAppendTableName(Long.parseLong(day[0]));
        // the fixture's call 9101: the caller's side MOS 4.1, the callee's 2.6
        String callId = String.valueOf(ReportFixture.count("SELECT MAX(CALLID) FROM CallDetails" + suffix
                + " WHERE CALLIDENTIFIER = '9101'"));
        // Given callid and appendTableName, the band covers that one call, so its minimum and
        // maximum are its two sides.
        HashMap call = qosStat("callid", callId, "appendTableName", suffix, "starttime", day[0], "endtime", day[1],
                "qoscolumns", "MOS", "selecttable", "CallQoS");
        assertEquals(2.6, ((Number) call.get("MOS_MIN")).doubleValue(), 0.05);
        assertEquals(4.1, ((Number) call.get("MOS_MAX")).doubleValue(), 0.05);
        // Without a call the band covers the whole day; the bounds 2.65 and 4.05 leave room around
        // the fixture's 2.6 and 4.1 sides.
        HashMap period = qosStat("starttime", day[0], "endtime", day[1], "qoscolumns", "MOS", "selecttable", "CallQoS");
        assertEquals(Boolean.TRUE, period.get("hasMoS"));
        assertTrue(period.toString(), ((Number) period.get("MOS_MIN")).doubleValue() < 2.65
                && ((Number) period.get("MOS_MAX")).doubleValue() > 4.05);
    }
}
