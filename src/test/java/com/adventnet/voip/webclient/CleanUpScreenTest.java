/*
 * A single test saves the database clean-up screen with a weekly schedule, then checks the stored
 * durations, the next run times in the scheduler tables and the values the screen shows again.
 * `stop()` sets the three durations back to 30 days and 7 through `VoIPCommonUtil` before stopping
 * the console.
 */
package com.adventnet.voip.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.WebConsole.Browser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The database clean-up screen (DBCleanUpAction): saving it reschedules both clean-up tasks. */
public class CleanUpScreenTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebConsole.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR", "30");
        VoIPCommonUtil.setServerPropsValue("CLEANUP_DUR_UNITS", "days");
        VoIPCommonUtil.setServerPropsValue("REGIS_CLEANUP_DUR", "7");
        WebConsole.stop();
    }

    /** The next run of the task on the schedule, as the scheduler keeps it, in local time. */
    private static String nextRun(String schedule, String task) throws Exception
    {
        return (String) WebConsole.value("SELECT DATE_FORMAT(i.SCHEDULE_TIME, '%Y-%m-%d %H:%i:%s') FROM Schedule s"
                + " JOIN Scheduled_Task st ON st.SCHEDULE_ID = s.SCHEDULE_ID JOIN TaskEngine_Task t ON t.TASK_ID = st.TASK_ID"
                + " JOIN Task_Input i ON i.SCHEDULE_ID = s.SCHEDULE_ID WHERE s.SCHEDULE_NAME = '" + schedule
                + "' AND t.TASK_NAME = '" + task + "'");
    }

    @Test
    public void savingTheScreenReschedulesBothCleanUps() throws Exception
    {
        Browser b = new Browser();
        b.login("admin", "admin");
        b.get("/DBCleanUp.do");
        // A daily schedule is the one expected before the save.
        assertEquals("day", b.chosen("schedulerType"));
        b.post("/DBCleanUp.do", "eventType", "update", "schedulerType", "week", "weeklyScheduler", "2", "timerHour", "4",
                "timerMinute", "15", "cleanUpDur", "3", "durationUnits", "weeks", "regisCleanUpDur", "5",
                "regisTimerHour", "1", "regisTimerMinute", "45");
        assertEquals("The database cleanup schedule has been updated.", b.status());
        // The three durations are saved as separate ServerProps, joined here into one string.
        assertEquals("3 weeks 5", VoIPCommonUtil.getServerPropsValue("CLEANUP_DUR") + " "
                + VoIPCommonUtil.getServerPropsValue("CLEANUP_DUR_UNITS") + " " + VoIPCommonUtil.getServerPropsValue("REGIS_CLEANUP_DUR"));

        // weekly on Monday (2) at 04:15; the registrations every day at 01:45
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starts at today 04:15 and moves forward a day at a time until it is a Monday after now.
        // For example, on a Monday at 05:00 the loop stops at the next Monday.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 4);
        next.set(Calendar.MINUTE, 15);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        while (next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DATE, 1);
        }
        assertEquals(format.format(next.getTime()), nextRun("VQMCleanUpSchedule_Week", "VQMCleanUpTask"));
        // After switching to weekly, the daily schedule no longer holds the clean-up task.
        assertNull(nextRun("VQMCleanUpSchedule_Day", "VQMCleanUpTask"));
        long reg = format.parse(nextRun("VQMRegistrationsCleanUpSchedule", "VQMRegistrationsCleanUpTask")).getTime();
        // The daily registration clean-up must fall within the next 24 hours, at 01:45.
        assertTrue(reg > System.currentTimeMillis() && reg <= System.currentTimeMillis() + 86400000L);
        assertEquals("01:45", new SimpleDateFormat("HH:mm").format(reg));

        b.get("/DBCleanUp.do");
        assertEquals("week 2 15 weeks", b.chosen("schedulerType") + " " + b.chosen("weeklyScheduler") + " "
                + b.field("timerMinute") + " " + b.chosen("durationUnits"));
    }
}
