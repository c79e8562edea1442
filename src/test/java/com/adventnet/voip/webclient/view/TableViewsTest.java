/*
 * Runs SQL table views through their own controllers over data written into date-based tables of
 * three days about 400 days back. Setup empties each day's tables, then stores calls,
 * registrations, per-endpoint statistics, endpoints and concurrent-call rows through one
 * VQDataStore, and waits until persistence reports completion. request() builds a request whose
 * VoIPMain and Reports calendar state carries the period. show() copies the "_" parameters into
 * URL state and runs updateViewModel, and column() and nav() read the resulting TableViewModel.
 * The tests check filters, sorting, paging, the union of several days, resource groups, reports,
 * CSV export and deletion; two of them start the web console, and after the class the endpoints
 * are removed again.
 */
package com.adventnet.voip.webclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.components.table.web.TableDatasetModel;
import com.adventnet.client.components.table.web.TableExportUtil;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.server.cdr.CDRProcessor;
import com.adventnet.voip.server.cdr.util.VoIPCDRUtil;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.VQDataStore;
import com.adventnet.voip.server.util.VQPersistence;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmRow;
import com.adventnet.voip.webclient.WebConsole;
import com.adventnet.voip.webclient.admin.ResourceGroupActionHandler;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL table views as the view dispatcher runs them (the view's controller from the registry,
 * the templates of conf/VoIP/client/views/SQLTemplates.xml), on calls, registrations and endpoint
 * statistics stored through the data store into the day tables of two days long past.
 */
public class TableViewsTest
{
    /**
     * Midnight 400 days before today; dayC is the day after it and dayB the day before.
     */
    private static long dayA;
    private static long dayB;
    private static long dayC;
    /**
     * CALLID of the only call on dayC, which the deletion test removes.
     */
    private static long unmonitoredCall;
    /**
     * Used by call() and registration(), so it must be created before either one runs.
     */
    private static VQDataStore store;

    @BeforeClass
    public static void storeCallsOfTwoDays() throws Exception
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Midnight is set first, so all three days start at 00:00: after -400 days, +1 gives dayC
        // and -2 from there gives dayB.
        cal.add(Calendar.DAY_OF_MONTH, -400);
        dayA = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        dayC = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, -2);
        dayB = cal.getTimeInMillis();
        for (long day : new long[] {dayA, dayB, dayC}) {
            for (String t : new String[] {"CallDetails", "CallPartInfo", "Participant", "CallPartSummary",
                    "Registrations", "TZS_PHONEID", "TZS_IPADDRESS", "ConcurrentCalls"}) {
                // Returns the name of that day's table for the base table t.
                String table = DateBasedTablesUtil.createDateBasedTable(t, day);
                try (Connection conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
                        Statement st = conn.createStatement()) {
                    st.executeUpdate("DELETE FROM " + table); // rows of an earlier run
                }
            }
        }
        store = new VQDataStore("TableViewsTest");
        // 10:00 on dayA; the four calls below start one minute apart from here.
        long t = dayA + 10 * 3600000L;
        call(t, 1000, 65000, "tv1", "tv2", 4.3f);
        call(t + 60000, 1000, 30000, "tv1", "tv3", 2.1f);
        // Duration -1 and MOS 0: no start or end time, and no quality rows.
        call(t + 120000, 486, -1, "tv2", "tv1", 0);
        call(t + 180000, 8000, 5000, "tv3", "tv2", 0);
        // Stored on dayC, alone in that day's call table.
        unmonitoredCall = call(dayC + 3600000L, 8000, 5000, "tv3", "tv2", 0);
        // 09:00 on dayB, the earliest call when dayB and dayA are shown together.
        call(dayB + 9 * 3600000L, 1000, 20000, "tv2", "tv1", 0);
        registration(t, "sip:tv1@tv.test", 1011);
        registration(t + 1000, "sip:tv2@tv.test", 403);
        // Each entry is a phone id, then successful outgoing and incoming calls on dayA; the IP's
        // last octet is the id's third char, so "tv1" gives 10.9.0.1.
        for (String[] ep : new String[][] {{"tv1", "3", "1"}, {"tv2", "1", "2"}, {"tv3", "0", "1"}}) {
            VqmRow tzs = new VqmRow("TZS_PHONEID", dayA);
            tzs.set("PHONEID", ep[0]);
            tzs.set("SUCCESSOUTCALLS", Integer.valueOf(ep[1]));
            tzs.set("SUCCESSINCALLS", Integer.valueOf(ep[2]));
            store.addRow(tzs);
            VqmRow tzsIp = new VqmRow("TZS_IPADDRESS", dayA);
            // The IP statistics row carries outgoing calls only.
            tzsIp.set("IPADDRESS", VoIPCommonUtil.getIPAddrAsLong("10.9.0." + ep[0].charAt(2)));
            tzsIp.set("SUCCESSOUTCALLS", Integer.valueOf(ep[1]));
            store.addRow(tzsIp);
            // Endpoint and Sieve rows take no day, so they are not in date-based tables.
            VqmRow ep1 = new VqmRow("EndpointsList");
            ep1.set("PHONEID", ep[0]);
            ep1.set("URL", "sip:" + ep[0] + "@tv.test");
            ep1.set("NAME", "Tv " + ep[0]);
            ep1.set("IPADDRESS", VoIPCommonUtil.getIPAddrAsLong("10.9.0." + ep[0].charAt(2)));
            ep1.set("LASTSEENTIME", t);
            store.addRow(ep1);
            VqmRow sieve = new VqmRow("Sieve");
            VoIPCommonUtil.fillGeneratedValues(sieve);
            sieve.set("URL", ep[0]);
            sieve.set("DISCOVERYTIME", t);
            store.addRow(sieve);
        }
        // dayB adds two outgoing calls for tv1 only, so tv1 has 3 + 2 = 5 over both days.
        VqmRow tzsB = new VqmRow("TZS_PHONEID", dayB);
        tzsB.set("PHONEID", "tv1");
        tzsB.set("SUCCESSOUTCALLS", 2);
        store.addRow(tzsB);
        // One row for 10:00 and one for 11:00, with maxima of 3 and 4.
        for (int h = 0; h < 2; h++) {
            VqmRow cc = new VqmRow("ConcurrentCalls", dayA);
            cc.set("STATISTICSTIME", t + h * 3600000L);
            cc.set("MINCALLS", 0);
            cc.set("MAXCALLS", 3 + h);
            cc.set("TOTALCALLS", 4);
            cc.set("NUMBEROFUPDATES", 2);
            store.addRow(cc);
        }
        // Persistence completes in the background, so the loop polls up to 200 times at 50 ms,
        // about 10 s in all.
        store.store();
        for (int i = 0; i < 200 && !VQPersistence.getInstance().isCompleted(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the store was not loaded", VQPersistence.getInstance().isCompleted());
    }

    @AfterClass
    public static void deleteEndpoints() throws Exception
    {
        // the three endpoints take no licence places from the tests that run after these
        try (Connection conn = VoIPCommonUtil.RELATIONALAPI.getConnection()) {
            // Both statements share one connection, and each is prepared once and run for the
            // three endpoints.
            for (String sql : new String[] {"DELETE FROM Sieve WHERE URL = ?", "DELETE FROM EndpointsList WHERE PHONEID = ?"}) {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    for (String ep : new String[] {"tv1", "tv2", "tv3"}) {
                        ps.setString(1, ep);
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    /** A call between the endpoints (PHONEID tvN, URL sip:tvN@tv.test, IP 10.9.0.N); duration -1: never answered. */
    private static long call(long init, int status, long duration, String from, String to, float mos) throws Exception
    {
        // The row goes into the table of the day that holds init.
        VqmRow cd = new VqmRow("CallDetails", init);
        // CALLID is read back after this call and links the participant rows to the call.
        VoIPCommonUtil.fillGeneratedValues(cd);
        cd.set("CALLIDENTIFIER", "tv-" + init + "@tv.test");
        cd.set("CALLINITTIME", init);
        // An answered call starts a second after init; a duration of 65000 ms ends it at init +
        // 66000 and is shown as "1 min 5 secs".
        if (duration >= 0) {
            cd.set("CALLSTARTTIME", init + 1000);
            cd.set("CALLENDTIME", init + 1000 + duration);
        }
        cd.set("CALLSTATUS", status);
        cd.set("PROTOCOLINDEX", 10);
        store.addRow(cd);
        Long callId = (Long) cd.get("CALLID");
        for (String side : new String[] {from, to}) {
            VqmRow p = new VqmRow("Participant", init);
            VoIPCommonUtil.fillGeneratedValues(p);
            p.set("PARTIDENTIFIER", side);
            p.set("URL", "sip:" + side + "@tv.test");
            p.set("NAME", "Tv " + side);
            p.set("IPADDRESS", VoIPCommonUtil.getIPAddrAsLong("10.9.0." + side.charAt(2)));
            p.set("PHONEID", side);
            store.addRow(p);
            VqmRow cpi = new VqmRow("CallPartInfo", init);
            VoIPCommonUtil.fillGeneratedValues(cpi);
            cpi.set("CALLID", callId);
            cpi.set("PARTICIPANTID", p.get("PARTICIPANTID"));
            // Marks the first side as the initiator by comparing references to the from argument.
            cpi.set("ISINITIATOR", side == from ? 1 : 0);
            store.addRow(cpi);
            // Summary rows, one per side, exist only for calls given a MOS above zero.
            if (mos > 0) {
                VqmRow cps = new VqmRow("CallPartSummary", init);
                cps.set("CALLPARTID", cpi.get("CALLPARTID"));
                cps.set("CALLID", callId);
                cps.set("MOS", mos);
                cps.set("QOSCOUNT", 2);
                store.addRow(cps);
            }
        }
        return callId;
    }

    private static void registration(long time, String url, int status) throws Exception
    {
        VqmRow reg = new VqmRow("Registrations", time);
        VoIPCommonUtil.fillGeneratedValues(reg);
        // The identifier joins URL and time, so each registration gets its own.
        reg.set("REGIDENTIFIER", url + time);
        reg.set("FROMURL", url);
        reg.set("REGTIME", time);
        reg.set("EXPIRES", 3600);
        reg.set("STATUS", status);
        reg.set("PROTOCOLINDEX", 10);
        store.addRow(reg);
    }

    /** A request of one user: the calendar of VoIPMain (and Reports) set to the period. */
    private static HttpReqWrapper request(long start, long end, String... params)
    {
        Map<String, String> map = new HashMap<String, String>();
        // Parameters come as name and value pairs; an odd count throws an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        HttpReqWrapper req = new HttpReqWrapper("", map, new HashMap<String, Object>());
        // Both calendars get the period, so list views and report views read the same range.
        for (String calendar : new String[] {"VoIPMain", "Reports"}) {
            ViewContext c = ViewContext.getViewContext(calendar, calendar, req);
            c.setStateParameter("starttime", String.valueOf(start));
            c.setStateParameter("endtime", String.valueOf(end));
        }
        return req;
    }

    /** The view as the dispatcher shows it ("_" parameters as URL state): its controller's model of the page. */
    private static TableViewModel show(String view, HttpReqWrapper req) throws Exception
    {
        ViewContext ctx = ViewContext.getViewContext(view, view, req);
        // Only parameters starting with "_" become URL state; the others stay plain request
        // parameters that the view reads itself.
        for (Object p : req.getParameterMap().keySet()) {
            if (String.valueOf(p).startsWith("_")) {
                ctx.setURLStateParameter(String.valueOf(p), req.getParameter(String.valueOf(p)));
            }
        }
        ctx.getViewController().updateViewModel(ctx);
        // The cast holds only for table views, which are all this class shows.
        return (TableViewModel) ctx.getViewModel();
    }

    private static TableViewModel showDay(String view, String... params) throws Exception
    {
        // 86399999 ms is one millisecond short of a day, the last instant of dayA.
        return show(view, request(dayA, dayA + 86399999L, params));
    }

    /** The rendered cells of a column. */
    private static List<String> column(TableViewModel m, String name)
    {
        List<String> values = new ArrayList<String>();
        for (int c = 0; c < m.getColumns().size(); c++) {
            // A name that matches no column gives an empty list, so a following get(0) throws.
            if (m.getColumns().get(c).name.equals(name)) {
                for (int r = 0; r < m.getRowCount(); r++) {
                    values.add(m.getCellText(r, c));
                }
            }
        }
        return values;
    }

    private static String nav(TableViewModel m)
    {
        TableDatasetModel tdm = m.getDatasetModel();
        // Gives "start-end/total", for example "1-4/4"; an empty list gives "0-0/0".
        return tdm.getStartIndex() + "-" + tdm.getEndIndex() + "/" + tdm.getTotalRecordsCount();
    }

    @Test
    public void callListShowsTheDaysCallsFormattedAndFilteredByStatusAndQuality() throws Exception
    {
        TableViewModel all = showDay("CallList", "callstatus", "ALL", "_SB", "inittime", "_SO", "A");
        // The four calls of dayA.
        assertEquals("1-4/4", nav(all));
        assertEquals("Tv tv1", column(all, "init_name").get(0));
        assertEquals("sip:tv2@tv.test", column(all, "recv_URL").get(0));
        assertEquals("10.9.0.2", column(all, "recv_ip").get(0));
        assertEquals("1 min 5 secs", column(all, "duration").get(0));
        assertEquals("4.3", column(all, "MOS").get(0));
        // In order of init time, index 2 is the 10:02 call, which was never answered.
        assertEquals("Busy Here", column(all, "callstatus").get(2));

        // Completed keeps the two answered calls from tv1.
        assertEquals("[Tv tv1, Tv tv1]", column(showDay("CallList", "callstatus", "Completed"), "init_name").toString());
        // Only the 2.1 call counts as poor quality.
        assertEquals("[2.1]", column(showDay("CallList", "callquality", "Poor Quality"), "MOS").toString());
        assertEquals("0-0/0", nav(showDay("CallList", "callstatus", "Error")));
    }

    @Test
    public void callListSortsAndPagesInsideTheDayTable() throws Exception
    {
        TableViewModel page2 = showDay("CallList", "callstatus", "ALL", "_SB", "duration", "_SO", "D", "_PL", "2",
                "_FI", "3");
        // With a page length of 2 starting at the third record, the page shows records 3 and 4 of
        // 4.
        assertEquals("3-4/4", nav(page2));
        assertEquals("[Not Available, ]", column(page2, "duration").toString());
    }

    @Test
    public void callListOfSeveralDaysUnitesTheDayTables() throws Exception
    {
        // The range from dayB's midnight to the end of dayA spans two day tables: 1 + 4 = 5 calls,
        // three to a page.
        TableViewModel m = show("CallList", request(dayB, dayA + 86399999L, "callstatus", "ALL", "_SB", "inittime",
                "_SO", "A", "_PL", "3"));
        assertEquals("1-3/5", nav(m));
        // The 09:00 call of dayB from tv2 sorts first, and its 20000 ms shows as "20 secs".
        assertEquals("Tv tv2", column(m, "init_name").get(0));
        assertEquals("20 secs", column(m, "duration").get(0));
    }

    @Test
    public void callsOfOnePhoneURL() throws Exception
    {
        // tv3 takes part in the 10:01 and 10:03 calls of dayA.
        TableViewModel m = showDay("EndpointCallList", "PARTICIPANT", "sip:tv3@tv.test", "COLUMNTOUSE", "URL");
        assertEquals("1-2/2", nav(m));
    }

    @Test
    public void registrationListFiltersByStatusAndPhoneURL() throws Exception
    {
        assertEquals("[sip:tv1@tv.test]", column(showDay("RegistrationList", "regstatus", "success"), "FROMURL").toString());
        TableViewModel m = showDay("RegistrationList", "regstatus", "all", "phoneurl", "sip:tv2@tv.test");
        assertEquals("[sip:tv2@tv.test]", column(m, "FROMURL").toString());
    }

    @Test
    public void endpointListsAndStatisticsKeepToTheResourceGroup() throws Exception
    {
        // Creates a resource group of the endpoints whose URL starts with "sip:tv1".
        HttpReqWrapper admin = new HttpReqWrapper("", map("eventType", "save", "requestType", "Create", "groupName",
                "TableViewsTestGroup", "radio", "all", "varCom0", "URL", "oprCom0", "starts with", "const0", "sip:tv1",
                "const1", "", "const2", ""), new HashMap<String, Object>());
        new ResourceGroupActionHandler().processEvent(ViewContext.getViewContext("ResourceGroup", admin), admin, null,
                "save");

        TableViewModel eps = showDay("EndpointsList", "SEARCH_COLUMN", "URL", "SEARCH_VALUE", "@tv.test");
        // The rows come in no fixed order, so they are sorted before the comparison.
        assertEquals("[tv1, tv2, tv3]", sorted(column(eps, "PHONEID")));
        assertEquals("[tv1]", column(showDay("EndpointsList", "groupName", "TableViewsTestGroup"), "PHONEID").toString());
        // The day's IP statistics, kept to the group: only tv1's address, with its 3 outgoing
        // calls.
        TableViewModel stat = showDay("SQLEndpointOneDayStat_IPADDRESS", "groupName", "TableViewsTestGroup");
        assertEquals("[10.9.0.1]", column(stat, "Endpoint").toString());
        assertEquals("[3]", column(stat, "SUCCESSOUTCALLS").toString());
    }

    @Test
    public void endpointStatisticsOfSeveralDaysAreTheSumsOfTheirDays() throws Exception
    {
        TableViewModel m = show("SQLEndpointMultiDayStat_PHONEID", request(dayB, dayA + 86399999L));
        List<String> endpoints = column(m, "Endpoint");
        // 3 outgoing calls on dayA plus 2 on dayB.
        assertEquals("5", column(m, "SUCCESSOUTCALLS").get(endpoints.indexOf("tv1")));
        // tv2 has no dayB row, so it keeps the 2 incoming calls of dayA.
        assertEquals("2", column(m, "SUCCESSINCALLS").get(endpoints.indexOf("tv2")));
    }

    @Test
    public void endpointStatisticsOfAPeriodNotOnWholeDaysAreThoseOfItsCalls() throws Exception
    {
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        WebConsole.start();
        try {
            WebConsole.Browser b = new WebConsole.Browser();
            b.login("admin", "admin");
            // from 08:00 of the first day (its call at 09:00), the whole day between, to 06:00 of the last day
            String page = b.get("/view.do?viewName=VoIPMain&from=" + minute.format(new Date(dayB + 8 * 3600000L))
                    + "&to=" + minute.format(new Date(dayC + 6 * 3600000L)));
            // The link sits in the HTML with escaped ampersands, which are restored before it is
            // fetched.
            Matcher link = Pattern.compile("href=\"(/view.do\\?_RS=true&amp;viewName=SQLEndpointCustomStat_PHONEID[^\"]*)\"")
                    .matcher(page);
            assertTrue(page, link.find());
            // Tags become spaces and whitespace runs collapse, so a row reads as " tv1 3 2 0 0 ".
            String stat = b.get(link.group(1).replace("&amp;", "&")).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
            // tv1: 3 out and 1 in of the whole day's table, 1 in of the first day's call
            assertTrue(stat, stat.contains(" tv1 3 2 0 0 "));
            // tv2: 1 outgoing call from the day's table plus the dayB call, and 2 incoming calls
            // from the table.
            assertTrue(stat, stat.contains(" tv2 2 2 0 0 "));
        } finally {
            WebConsole.stop();
        }
    }

    @Test
    public void phonesOfACdrImportReachTheEndpointListWithTheImportsOtherRows() throws Exception
    {
        // The parsers are initialised before the processor instance is fetched and fed.
        VoIPCDRUtil.initializeCDRParsers();
        CDRProcessor p = CDRProcessor.getInstance();
        // The call starts 300 s ago; the timestamp is in seconds.
        ReportFixture.call(p, 9301, System.currentTimeMillis() / 1000 - 300, "7011", "7012", "0.5", "0.5");
        try {
            p.sync();
            int found = 0;
            // Polls up to 200 times at 50 ms until both phones appear.
            for (int i = 0; i < 200 && found < 2; i++) {
                Thread.sleep(50);
                found = ReportFixture.count("SELECT COUNT(*) FROM EndpointsList WHERE PHONEID IN ('7011', '7012')");
            }
            assertEquals(2, found);
        } finally {
            // Runs whether or not the assertion passes, so the two phones do not stay among the
            // endpoints.
            CallHandler.unsieve(Arrays.asList("7011", "7012"));
        }
    }

    @Test
    public void reportsRankTheEndpointsAndConcurrentCallsOfThePeriod() throws Exception
    {
        TableViewModel top = showDay("SQL_Top_User_InCalls_Report");
        // tv2 receives two of dayA's calls, at 10:00 and 10:03.
        assertEquals("tv2", column(top, "name").get(0));
        assertEquals("2", column(top, "value").get(0));
        TableViewModel conc = showDay("ConcurrentcallLayoutView");
        assertEquals(2, conc.getRowCount());
        // The larger of the two maxima, 3 and 4.
        assertTrue(column(conc, "Maximum").contains("4"));
    }

    @Test
    public void reportOfPartOfADayCountsTheCallsOfThatPart() throws Exception
    {
        // from 10:00:30: tv1's call to tv3 (the one to tv2 at 10:00 is before it; the day's table counts both)
        TableViewModel top = show("SQL_Top_User_InCalls_Report", request(dayA + 10 * 3600000L + 30000, dayA + 86399999L));
        // Only the 10:01 call is left, and tv3 receives it.
        assertEquals("[tv3]", column(top, "name").toString());
        assertEquals("[1]", column(top, "value").toString());
    }

    @Test
    public void searchResultsWithoutAQueryShowNoOtherUsersSearch() throws Exception
    {
        // The first request sets a query; the second, another request object standing for another
        // user, has none.
        show("SearchResults", request(dayA, dayA + 86399999L, "query", "6001", "search", "Calls"));
        HttpReqWrapper other = request(dayA, dayA + 86399999L, "search", "Calls");
        show("SearchResults", other);
        // The state stops at the colon, with nothing of the first request's query.
        assertEquals("Calls:", ViewContext.getViewContext("SearchResults", "SearchResults", other).getStateParameter("callstatus"));
    }

    @Test
    public void csvExportHoldsEveryRowOfTheFilteredList() throws Exception
    {
        // A page length of 1, yet the export must hold every filtered row.
        TableViewModel m = showDay("CallList", "callstatus", "Successful", "expType", "csv", "fileName", "calls",
                "_PL", "1");
        StringWriter out = new StringWriter();
        TableExportUtil.writeCSV(m, out);
        String[] lines = out.toString().split("\r?\n");
        // The header plus the two answered calls, tv1 to tv2 and tv1 to tv3.
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("Caller,"));
    }

    @Test
    public void deletingAnUnmonitoredCallRemovesItFromTheList() throws Exception
    {
        // The dayC call is the only call in that day's table.
        assertEquals(1, show("CallList", request(dayC, dayC + 86399999L, "callstatus", "Unmonitored")).getRowCount());
        HttpReqWrapper req = new HttpReqWrapper("", map("CALLID", String.valueOf(unmonitoredCall)),
                new HashMap<String, Object>());
        new DeleteUnmonitoredCallAction().execute(null, null, req, null);
        assertEquals("0-0/0", nav(show("CallList", request(dayC, dayC + 86399999L, "callstatus", "Unmonitored"))));
    }

    private static Map<String, String> map(String... kv)
    {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String sorted(List<String> l)
    {
        // Sorts the given list in place before printing it.
        java.util.Collections.sort(l);
        return l.toString();
    }
}
