/*
 * These tests drive the web console's admin screens through the shared `WebConsole` server. A
 * `Browser` posts form values and reads back the status message, the form fields and the database
 * rows through `WebConsole.value` and `rows`. The server and database are shared by every test in
 * the class, so most tests read the current values from the form first, change them and post the
 * old values back in a finally block. Expected texts come from one resource bundle, so a test
 * follows the configured wording rather than a copy of it.
 */
package com.adventnet.voip.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.WebConsole.Browser;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log-in and the plain admin screens of the web console, each driven through its Struts
 * mapping as a logged-in browser does: the posted values land in their tables and show again, and
 * the refusals come back as messages. Each test puts back what it changed.
 */
public class AdminScreensTest
{
    /**
     * Holds the message texts the screens are expected to show. It is created in `start()` once
     * the console is running.
     */
    private static VQResourceBundle bnd;

    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once for the whole class, so every test shares the same server and database.
        WebConsole.start();
        bnd = new VQResourceBundle();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        WebConsole.stop();
    }

    /**
     * Each call gives a new `Browser` logged in with the admin/admin account. The page returned by
     * `login` is not checked here, so a failed login shows up only in later assertions.
     */
    private static Browser admin() throws Exception
    {
        Browser b = new Browser();
        b.login("admin", "admin");
        return b;
    }

    /**
     * Reads the stored value straight from ServerProps, bypassing the screen, so a test can
     * compare what was saved with what the form shows. The key is pasted into the SQL text, so it
     * must not contain a quote; callers pass fixed names.
     */
    private static Object serverProp(String key) throws Exception
    {
        return WebConsole.value("select SERVERPROPVALUE from ServerProps where SERVERPROPKEY='" + key + "'");
    }

    @Test
    public void loginAsksForBothFieldsRefusesAWrongPasswordAndKeepsAdminScreensFromGuests() throws Exception
    {
        Browser b = new Browser();
        // A blank user name and a password of one space are each expected to give their own
        // "required" message, so a whitespace-only password counts as missing.
        assertTrue(b.login("", "admin").contains(bnd.getString("webclient.login.username.required.message")));
        assertTrue(b.login("admin", " ").contains(bnd.getString("webclient.login.password.required.message")));
        // This refusal text is a literal rather than a bundle lookup, so it must match the page
        // word for word.
        assertTrue(b.login("admin", "wrong").contains("The user name or the password is not correct."));
        assertTrue(b.login("admin", "admin").contains("Signed in as <b>admin</b>"));

        b.get("/jsp/login/logout.jsp");
        // After logout, the admin screen is expected to come back as the login form instead of the
        // settings page.
        assertTrue(b.get("/CacheSettings.do").contains("action=\"/Login.do\""));

        // A guest can log in but is expected to get status 403 on an admin screen: logged in but
        // not permitted.
        Browser guest = new Browser();
        assertTrue(guest.login("guest", "guest").contains("Signed in as <b>guest</b>"));
        guest.get("/CacheSettings.do");
        assertEquals(403, guest.status);
    }

    @Test
    public void cacheSizeIsSavedAndShownAndANonNumberIsRefused() throws Exception
    {
        Browser b = admin();
        b.get("/CacheSettings.do");
        // The old value is read from the form before any change, and it must equal the stored
        // value, which shows the form is filled from ServerProps.
        String old = b.field("MAX_CACHE_MEMORY");
        assertEquals(serverProp("MAX_CACHE_MEMORY"), old);
        try {
            // "0384" is expected to be stored as "384", so the value is parsed as a number and
            // written back without the leading zero.
            b.post("/CacheSettings.do", "eventType", "update", "MAX_CACHE_MEMORY", "0384");
            assertEquals(bnd.getString("voip.webclient.admin.CacheSettingsViewController.success"), b.status());
            assertEquals("384", serverProp("MAX_CACHE_MEMORY"));
            b.get("/CacheSettings.do");
            assertEquals("384", b.field("MAX_CACHE_MEMORY"));

            // A non-number gives the "unable" message and leaves the stored 384 untouched.
            b.post("/CacheSettings.do", "eventType", "update", "MAX_CACHE_MEMORY", "lots");
            assertEquals(bnd.getString("voip.webclient.admin.CacheSettingsViewController.unable"), b.status());
            assertEquals("384", serverProp("MAX_CACHE_MEMORY"));
        } finally {
            b.post("/CacheSettings.do", "eventType", "update", "MAX_CACHE_MEMORY", old);
        }
    }

    @Test
    public void logLevelIsSetAndShown() throws Exception
    {
        Browser b = admin();
        try {
            b.post("/LogLevel.do", "eventType", "update", "LOG_LEVEL", "FINE");
            assertEquals(bnd.getString("voip.webclient.admin.LogLevelViewController.success"), b.status());
            // The console runs in this JVM, so the level set by the handler can be read straight
            // from the `java.util.logging` logger.
            assertEquals(Level.FINE, Logger.getLogger("com.adventnet.voip").getLevel());
            b.get("/LogLevel.do");
            assertEquals("FINE", b.chosen("LOG_LEVEL"));
        } finally {
            // Sets the level back to INFO directly on the logger, not through the screen, whatever
            // it was before the test.
            Logger.getLogger("com.adventnet.voip").setLevel(Level.INFO);
        }
    }

    private static String workingHours() throws Exception
    {
        // Returns the three rows sorted by name as a list's `toString`, so a saved state can be
        // compared as one string.
        return WebConsole.rows("select WORKING_HOURS_NAME, START_TIME, END_TIME from Working_Hours"
                + " where WORKING_HOURS_NAME in ('ADMIN_WORKHRS','NONWHRS_START','NONWHRS_END') order by 1").toString();
    }

    @Test
    public void workingHoursAreSavedWithTheNonWorkingHoursAndAStartAfterTheEndIsRefused() throws Exception
    {
        Browser b = admin();
        b.get("/WorkingHours.do");
        String[] old = {"startTimeHr", b.field("startTimeHr"), "startTimeMin", b.field("startTimeMin"), "endTimeHr",
                b.field("endTimeHr"), "endTimeMin", b.field("endTimeMin")};
        try {
            b.post("/WorkingHours.do", "eventType", "update", "startTimeHr", "8", "startTimeMin", "30", "endTimeHr", "17",
                    "endTimeMin", "15");
            assertEquals(bnd.getString("voip.webclient.admin.WorkingHourConfigAction.success"), b.status());
            // Times are stored as minutes of the day: 8:30 is 8*60+30 = 510 and 17:15 is 1035. The
            // non-working hours fill the rest of the day, 0 to 510 and 1035 to 1440 (24*60).
            String saved = "[[ADMIN_WORKHRS, 510, 1035], [NONWHRS_END, 1035, 1440], [NONWHRS_START, 0, 510]]";
            assertEquals(saved, workingHours());
            b.get("/WorkingHours.do");
            assertEquals(Arrays.asList("8", "30", "17", "15"), Arrays.asList(b.field("startTimeHr"),
                    b.field("startTimeMin"), b.field("endTimeHr"), b.field("endTimeMin")));

            // A start equal to the end is refused with the "update" message, and the stored rows
            // stay as saved.
            b.post("/WorkingHours.do", "eventType", "update", "startTimeHr", "17", "startTimeMin", "15", "endTimeHr", "17",
                    "endTimeMin", "15");
            assertEquals(bnd.getString("voip.webclient.admin.WorkingHourConfigAction.update"), b.status());
            assertEquals(saved, workingHours());
        } finally {
            // Rebuilds the post as eventType/update followed by the four old name/value pairs read
            // at the start.
            String[] post = new String[old.length + 2];
            post[0] = "eventType";
            post[1] = "update";
            System.arraycopy(old, 0, post, 2, old.length);
            b.post("/WorkingHours.do", post);
        }
    }

    @Test
    public void qosThresholdsAreSavedAndShown() throws Exception
    {
        String[] names = {"JITTER_MIN", "JITTER_MAX", "DELAY_MIN", "DELAY_MAX", "PACKETLOSS_MIN", "PACKETLOSS_MAX",
                "MOS_MIN", "MOS_MAX", "RFACTOR_MIN", "RFACTOR_MAX"};
        // These pair with `names` by index. For MOS and RFACTOR the MIN value posted is larger
        // than the MAX.
        String[] values = {"20", "40", "100", "300", "2", "4", "3.8", "3.2", "75", "65"};
        Browser b = admin();
        b.get("/QoSMetrics.do");
        // 22 slots: 2 for eventType/update plus a name and a value for each of the 10 names.
        String[] old = new String[22];
        String[] post = new String[22];
        old[0] = post[0] = "eventType";
        old[1] = post[1] = "update";
        // Name i goes at 2+2i and its value at 3+2i; for example, i=0 puts JITTER_MIN at 2 and
        // "20" at 3. Names are shared by both arrays, while values come from the form for `old`
        // and from `values` for `post`.
        for (int i = 0; i < names.length; i++) {
            old[2 + 2 * i] = post[2 + 2 * i] = names[i];
            old[3 + 2 * i] = b.field(names[i]);
            post[3 + 2 * i] = values[i];
        }
        try {
            b.post("/QoSMetrics.do", post);
            assertEquals(bnd.getString("voip.webclient.admin.ConfigureQoSMetricsHandler.success"), b.status());
            assertEquals("[[DELAY, 100, 300], [JITTER, 20, 40], [MOS, 38, 32], [PACKETLOSS, 2, 4], [RFACTOR, 75, 65]]",
                    WebConsole.rows("select PARAMETERNAME, TOLERABLE_MIN, TOLERABLE_MAX from QoSMetrics order by 1")
                            .toString());
            b.get("/QoSMetrics.do");
            for (int i = 0; i < names.length; i++) {
                assertEquals(names[i], values[i], b.field(names[i]));
            }
        } finally {
            b.post("/QoSMetrics.do", old);
        }
    }

    private static long periodStart(Browser b) throws Exception
    {
        // Reads the "from" field of the main view and parses it in this JVM's default zone. A
        // shift in the shown wall-clock time therefore shows up as the same shift in milliseconds.
        b.get("/view.do?viewName=VoIPMain&layout=false");
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(b.field("from")).getTime();
    }

    private static Object clientZonePreference() throws Exception
    {
        // Read for account 1, the admin account used by these tests; "1" means client zone and "0"
        // means server zone.
        return WebConsole.value("select PREFVALUE from ACUserPreference where ACCOUNT_ID=1 and PREFNAME='ISCLIENTTIMEZONE'");
    }

    @Test
    public void timeZoneChoiceIsSavedAndShiftsThePeriodByTheBrowsersOffset() throws Exception
    {
        // a browser one hour ahead of the server
        long browserOffset = -(TimeZone.getDefault().getOffset(System.currentTimeMillis()) + 3600000L);
        // The offset is the negated server offset plus one hour, in milliseconds; for example, a
        // server at GMT+1 (3600000) gives -7200000. It is sent with the login so the session knows
        // the browser's zone from the start.
        Browser b = new Browser();
        b.login("admin", "admin", "clientTimeOffsetToGMT", String.valueOf(browserOffset));
        try {
            b.get("/TimeZone.do");
            // The client zone is the choice expected right after login.
            assertEquals("CLIENT_ZONE", b.chosen("TIMEZONE"));
            b.post("/TimeZone.do", "eventType", "update", "TIMEZONE", "SERVER_ZONE");
            assertEquals(bnd.getString("voip.webclient.admin.TimeZoneConfigController.success"), b.status());
            assertEquals("SERVER_ZONE", b.chosen("TIMEZONE"));
            assertEquals("0", clientZonePreference());

            // Selects today's period in server time; `periodStart` then reads its start.
            b.get("/view.do?viewName=VoIPMain&period=today");
            long serverStart = periodStart(b);
            b.post("/TimeZone.do", "eventType", "update", "TIMEZONE", "CLIENT_ZONE");
            assertEquals(bnd.getString("voip.webclient.admin.TimeZoneConfigController.success"), b.status());
            assertEquals("1", clientZonePreference());
            // Midnight in a zone one hour ahead is 23:00 the day before on the server clock, so
            // switching to the client zone is expected to move the start one hour earlier.
            assertEquals(serverStart - 3600000L, periodStart(b));
        } finally {
            b.post("/TimeZone.do", "eventType", "update", "TIMEZONE", "CLIENT_ZONE");
        }
    }

    private static String[] group(String requestType, String match, String... rules)
    {
        // A `LinkedHashMap` keeps keys in first-insertion order, and a later put of the same key
        // replaces its value in place. Rules that set const1 therefore override the empty const1
        // from `head`, and const1 and const2 are still posted when no rule sets them. `rules` must
        // have an even length, or `pairs[i + 1]` goes past the end.
        Map<String, String> p = new LinkedHashMap<String, String>();
        String[] head = {"eventType", "save", "requestType", requestType, "groupName", "TestSales", "radio", match,
                "const1", "", "const2", ""};
        for (String[] pairs : new String[][] {head, rules}) {
            for (int i = 0; i < pairs.length; i += 2) {
                p.put(pairs[i], pairs[i + 1]);
            }
        }
        List<String> post = new ArrayList<String>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            post.add(e.getKey());
            post.add(e.getValue());
        }
        // Flattened as key, value, key, value, the form that `Browser.post` takes.
        return post.toArray(new String[0]);
    }

    @Test
    public void resourceGroupIsCreatedListedUpdatedAndDeletedAndANameIsTakenOnce() throws Exception
    {
        Browser b = admin();
        // Two rules matched with "any" are expected to give the logical expression "(1) OR (2)".
        b.post("/ResourceGroup.do", group("Create", "any", "varCom0", "URL", "oprCom0", "contains", "const0", "sales",
                "varCom1", "IPAddress", "oprCom1", "between", "const1", "10.0.0.1", "constTwo1", "10.0.0.50"));
        try {
            assertEquals("The resource group TestSales has been created.", b.status());
            // Follows the group to its custom view by name, then to the criteria of that view's
            // query.
            assertEquals("(1) OR (2)", WebConsole.value("select c.LOGICALREPRESENTATION from ResourceGroup g"
                    + " join CustomViewConfiguration v on v.CVNAME=g.GROUPNAME join Criteria c on c.QUERYID=v.QUERYID"
                    + " where g.GROUPNAME='TestSales'"));
            b.get("/ResourceGroup.do");
            // The listing shows each rule, with a "between" rule shown as "low - high".
            assertTrue(b.page, b.page.contains("URL contains sales;"));
            assertTrue(b.page, b.page.contains("IPAddress between 10.0.0.1 - 10.0.0.50;"));

            // A second create with the same name is refused with the "already" message, whatever
            // its rules.
            b.post("/ResourceGroup.do", group("Create", "all", "varCom0", "URL", "oprCom0", "is", "const0", "x"));
            assertEquals(bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.already",
                    new Object[] {"TestSales"}), b.status());

            b.post("/ResourceGroup.do", group("Update", "all", "varCom0", "URL", "oprCom0", "starts with", "const0",
                    "sip:7"));
            assertEquals("The resource group TestSales has been updated.", b.status());
            assertEquals(Arrays.asList(Arrays.asList("URL", "sip:7")), WebConsole.rows("select r.COLUMNNAME,"
                    + " r.CRITERIAVALUE from CustomViewConfiguration v join RelationalCriteria r on r.QUERYID=v.QUERYID"
                    + " where v.CVNAME='TestSales'"));
            b.get("/ResourceGroup.do?editGroup=TestSales");
            assertEquals("sip:7", b.field("const0"));
            assertEquals("starts with", b.chosen("oprCom0"));
        } finally {
            // Deletes the group even if an assertion failed. The checks after the finally block
            // look at this delete's result.
            b.post("/ResourceGroupDelete.do", "GROUP_NAME", "TestSales");
        }
        assertEquals("The resource group TestSales has been deleted.", b.status());
        // Both the group row and its custom view are expected to be gone.
        assertEquals(0L, WebConsole.value("select count(*) from ResourceGroup where GROUPNAME='TestSales'"));
        assertEquals(0L, WebConsole.value("select count(*) from CustomViewConfiguration where CVNAME='TestSales'"));
    }

    @Test
    public void mailSettingsAreSavedWithTheSenderAndABadPortIsRefused() throws Exception
    {
        Browser b = admin();
        b.get("/MailSettings.do");
        // The password is not read back from the form, so the restore posts an empty password.
        String[] old = {"eventType", "update", "SERVER_NAME", b.field("SERVER_NAME"), "PORT", b.field("PORT"),
                "USER_NAME", b.field("USER_NAME"), "PASSWORD", "", "FROM_ADDRESS", b.field("FROM_ADDRESS")};
        // The sender address is kept in ACClientProps, apart from the Mail_Server row.
        String fromAddress = "select PARAMVALUE from ACClientProps where PARAMNAME='default-server_FromAddress'";
        try {
            b.post("/MailSettings.do", "eventType", "update", "SERVER_NAME", "127.0.0.1", "PORT", "25025", "USER_NAME",
                    "mailer", "PASSWORD", "secret", "FROM_ADDRESS", "voip@example.org");
            assertEquals(bnd.getString("voip.webclient.admin.ACMailSettingAction.success"), b.status());
            // PORT comes back from the database as an Integer, while the other columns are
            // strings.
            assertEquals(Arrays.asList(Arrays.asList("127.0.0.1", 25025, "mailer", "secret")), WebConsole.rows(
                    "select SERVER_NAME, PORT, USER_NAME, PASSWORD from Mail_Server where NAME='default-server'"));
            assertEquals("voip@example.org", WebConsole.value(fromAddress));
            b.get("/MailSettings.do");
            assertEquals("25025", b.field("PORT"));
            assertEquals("voip@example.org", b.field("FROM_ADDRESS"));

            // 70000 is above 65535, the highest TCP port. The whole save is refused, so the new
            // sender address is not stored either.
            b.post("/MailSettings.do", "eventType", "update", "SERVER_NAME", "127.0.0.1", "PORT", "70000",
                    "FROM_ADDRESS", "other@example.org");
            assertEquals(bnd.getString("voip.webclient.admin.ACMailSettingAction.failed"), b.status());
            assertEquals("voip@example.org", WebConsole.value(fromAddress));
        } finally {
            b.post("/MailSettings.do", old);
        }
    }

    @Test
    public void userIsDeletedAndLogsInNoMoreButAdminGuestAndOneselfAreRefused() throws Exception
    {
        // The user, login and account rows are linked through the ids read from their parent rows.
        // The real USER_ID is then read from the DataObject returned by `add`.
        DataObject dobj = new WritableDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "ops");
        dobj.addRow(user);
        Row login = new Row("AaaLogin");
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", "ops");
        dobj.addRow(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        account.set("ROLE", "Administrator");
        dobj.addRow(account);
        dobj = VoIPCommonUtil.PERSISTENCE.add(dobj);
        String opsId = String.valueOf(dobj.getRow("AaaUser").get("USER_ID"));

        Browser ops = new Browser();
        assertTrue(ops.login("ops", "ops").contains("Signed in as <b>ops</b>"));
        // A user deleting their own account while logged in is refused with the "active" message.
        ops.post("/UserDelete.do", "USER_ID", opsId);
        assertEquals(bnd.getString("voip.webclient.admin.UserDeleteAction.active", new Object[] {"ops"}), ops.status());

        Browser b = admin();
        // Ids 1 and 2 are the admin and guest users; each is refused with its own message.
        b.post("/UserDelete.do", "USER_ID", "1");
        assertEquals(bnd.getString("voip.webclient.admin.UserDeleteAction.admin"), b.status());
        b.post("/UserDelete.do", "USER_ID", "2");
        assertEquals(bnd.getString("voip.webclient.admin.UserDeleteAction.guest"), b.status());
        b.get("/Users.do");
        assertTrue(b.page.contains("aria-label=\"delete ops\""));

        b.post("/UserDelete.do", "USER_ID", opsId);
        assertEquals("The user ops has been deleted.", b.status());
        assertEquals(0L, WebConsole.value("select count(*) from AaaLogin where NAME='ops'"));
        assertEquals(0L, WebConsole.value("select count(*) from AaaUser where USER_ID=" + opsId));
        // Only two logins are expected to remain, admin and guest, so the test assumes no other
        // users exist.
        assertEquals(2L, WebConsole.value("select count(*) from AaaLogin"));
        assertFalse(b.get("/Users.do").contains("aria-label=\"delete ops\""));
        // the realm file still names ops: the deleted user is refused like a wrong password
        assertTrue(new Browser().login("ops", "ops").contains("The user name or the password is not correct."));
    }

    @Test
    public void licenceUploadIsSavedButRefusedAndTheTrialCountStaysUnderTheFreeLicence() throws Exception
    {
        Browser b = admin();
        // Uploads the licence as a multipart file. It is refused as invalid and the home page
        // comes back, but the file is still written to licenses/RegisterLicense.xml under the
        // server directory.
        b.upload("/License.do?eventType=upload", "licenseAction", "upload", "licenseFile", "licence.xml",
                "<License user=\"tester\" edition=\"Professional\"/>");
        String invalid = bnd.getString("voip.webclient.license.LicenseViewController.upgrade.invalid");
        assertEquals(invalid, b.status());
        assertTrue(b.page.contains("<title>Home - VoIP Monitor</title>"));
        assertEquals("<License user=\"tester\" edition=\"Professional\"/>", new String(Files.readAllBytes(
                new File(WebConsole.serverDir, "licenses/RegisterLicense.xml").toPath()), "UTF-8"));

        // A trial request for 500 endpoints is refused with the same message, and TRY_MONEP_CNT
        // stays "0".
        b.post("/License.do", "eventType", "trial", "trialEndpointCount", "500", "applyHidden", "true", "revertHidden",
                "false");
        assertEquals(invalid, b.status());
        assertEquals("0", serverProp("TRY_MONEP_CNT"));
        assertTrue(b.get("/License.do").contains("id=\"trialNote\""));
    }

    private static String liveReportPreferences() throws Exception
    {
        return WebConsole.rows("select PREFNAME, PREFVALUE from ACUserPreference where ACCOUNT_ID=1"
                + " and PREFNAME like 'LIVEREPORT%' order by 1").toString();
    }

    @Test
    public void liveReportIntervalsAreSavedForTheUserAndShownInTheNextSession() throws Exception
    {
        Browser b = admin();
        b.get("/LiveReportConfig.do");
        // The duration is read as a chosen select option and the refresh interval as a text field.
        String[] old = {"eventType", "update", "durationEditBox", b.chosen("durationEditBox"), "refreshEditBox",
                b.field("refreshEditBox")};
        try {
            b.post("/LiveReportConfig.do", "eventType", "update", "durationEditBox", "1800", "refreshEditBox", "60");
            assertTrue(b.page.contains("<title>Home - VoIP Monitor</title>"));
            assertEquals("[[LIVEREPORT_DATAINTERVAL, 1800], [LIVEREPORT_REFRESHINTERVAL, 60]]", liveReportPreferences());
            // A new session shows the saved values, so they are stored per user in
            // ACUserPreference rather than in the session.
            Browser next = admin();
            next.get("/LiveReportConfig.do");
            assertEquals("1800", next.chosen("durationEditBox"));
            assertEquals("60", next.field("refreshEditBox"));
        } finally {
            b.post("/LiveReportConfig.do", old);
        }
    }

    @Test
    public void aFailingRequestShowsTheErrorPage() throws Exception
    {
        Browser b = admin();
        // Leaving out requestType makes the save fail. The error page comes back with status 500,
        // and no group row is written.
        b.post("/ResourceGroup.do", "eventType", "save", "groupName", "NoType", "const1", "", "const2", "");
        assertEquals(500, b.status);
        assertTrue(b.page.contains(bnd.getString("voip.webclient.common.ExceptionAction.service")));
        assertNull(WebConsole.value("select GROUPNAME from ResourceGroup where GROUPNAME='NoType'"));
    }

    @Test
    public void selectedTabIsKeptForTheSession() throws Exception
    {
        Browser b = admin();
        String settingsTab = "href=\"/TimeZone.do?selectedTab=Admin\" class=\"selected\"";
        // The Admin tab is not selected on Home at first. Opening a settings screen with
        // `selectedTab=Admin` selects it, and Home keeps it selected for the rest of the session.
        assertFalse(b.get("/Home.do").contains(settingsTab));
        assertTrue(b.get("/CacheSettings.do?selectedTab=Admin&subTab=CacheSettings").contains(settingsTab));
        assertTrue(b.get("/Home.do").contains(settingsTab));
    }

    /** An ASR alarm profile made on its screen, with more Major alarms of the last minute than a page holds (25). */
    private static Object profileWith27Alarms(Browser b, String name) throws Exception
    {
        // One threshold row, index 0, with severity 3, over the whole day and a 15-minute
        // duration.
        b.post("/AlarmProfile.do", "eventType", "save", "OPERATION", "ADD", "profileBasedOn", "ASR", "alarmProfileName", name,
                "duration", "true", "durationSubmit", "15", "durationUnit", "minute", "filterType", "wholeDay",
                "startTimeHr", "0", "startTimeMin", "0", "endTimeHr", "23", "endTimeMin", "59", "thresIDsUsed", "0",
                "alarmSeverity_0", "3", "thresConstVal_0", "50", "thresConstTwoVal_0", "0", "alarmMessage_0", "low");
        // Finds the new profile by name. The name is pasted into the SQL, so callers use a
        // quote-free prefix plus the current milliseconds.
        Object id = WebConsole.value("select ALARMPROFILEID from AlarmProfile where PROFILENAME='" + name + "'");
        // Inserts the alarms with plain JDBC, bypassing the screens. Alarm i is created i seconds
        // before now, so all 27 fall within the last 27 seconds.
        try (Connection c = VoIPCommonUtil.RELATIONALAPI.getConnection(); PreparedStatement ps =
                c.prepareStatement("insert into Alarm (SEVERITY, MESSAGE, CREATEDTIME, PROFILEID) values (3, ?, ?, ?)")) {
            for (int i = 0; i < 27; i++) {
                ps.setString(1, "alarm " + i);
                ps.setLong(2, System.currentTimeMillis() - i * 1000L);
                ps.setObject(3, id);
                ps.executeUpdate();
            }
        }
        return id;
    }

    private static void deleteProfile(Browser b, String name, Object id) throws Exception
    {
        // The profile is removed through its screen, but the inserted alarm rows are deleted
        // directly by profile id.
        b.post("/DeleteAlarmProfile.do", "alarmProfileName", name);
        try (Connection c = VoIPCommonUtil.RELATIONALAPI.getConnection(); PreparedStatement ps =
                c.prepareStatement("delete from Alarm where PROFILEID = ?")) {
            ps.setObject(1, id);
            ps.executeUpdate();
        }
    }

    @Test
    public void alarmsExportIsACsvAttachmentOfEveryAlarmNotOnlyThePage() throws Exception
    {
        Browser b = admin();
        // The millisecond suffix keeps names from clashing across runs.
        String name = "export" + System.currentTimeMillis();
        Object id = profileWith27Alarms(b, name);
        try {
            String page = b.get("/Alarms.do?profile=" + id);
            assertTrue(page, page.contains("1 - 25 of 27"));
            String csv = b.get("/view.do?viewName=Alarms&profile=" + id + "&expType=csv&fileName=Alarms&layout=false");
            assertTrue(b.contentType, b.contentType.startsWith("text/csv"));
            // 28 lines, split on CRLF, means a header plus all 27 alarms, not just the 25 on the
            // page.
            assertEquals(csv, 28, csv.split("\r\n").length);
            assertFalse(csv, csv.contains("<"));
        } finally {
            deleteProfile(b, name, id);
        }
    }

    @Test
    public void alarmFilterChosenOnALaterPageShowsItsFirstPage() throws Exception
    {
        Browser b = admin();
        String name = "filter" + System.currentTimeMillis();
        Object id = profileWith27Alarms(b, name);
        try {
            // `_FI=26` starts the list at item 26, so the page shows the last two alarms.
            String page = b.get("/Alarms.do?profile=" + id + "&_FI=26");
            assertTrue(page, page.contains("26 - 27 of 27"));
            Matcher major = Pattern.compile("href=\"(/Alarms.do[^\"]*severity=3[^\"]*)\"").matcher(page);
            assertTrue(page, major.find());
            // The link is HTML-escaped in the page, so `&amp;` is turned back into `&` before it
            // is requested.
            page = b.get(major.group(1).replace("&amp;", "&"));
            assertTrue(page, page.contains("1 - 25 of 27"));
        } finally {
            deleteProfile(b, name, id);
        }
    }
}
