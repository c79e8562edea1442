/*
 * Starts the scheduler bean for the class and checks three things. A periodic schedule runs its
 * task until it is unscheduled, and a daily calendar schedule gets its next run time written. An
 * unsigned licence is refused, so the free phone cap stays. Schedules and tasks are first written
 * as rows, then handed to the scheduler by name, and CountingTask records runs in static fields
 * that scheduler threads write and the test thread reads.
 */
package com.adventnet.voip.server.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the start brings up for every later part: the task scheduler running schedule rows, and
 * the licence check that keeps the free limits.
 */
public class StartTest
{
    /**
     * The task class the TaskEngine_Task rows name. It counts its runs and keeps the schedule id
     * of its last run.
     */
    public static class CountingTask implements Task
    {
        /**
         * Atomic because the scheduler's thread increments it while the test thread resets and
         * reads it.
         */
        static final AtomicInteger RUNS = new AtomicInteger();
        /**
         * Volatile so the test thread sees the value the scheduler's thread wrote last.
         */
        static volatile Long lastSchedule;

        public void executeTask(TaskContext ctx)
        {
            lastSchedule = ctx.getScheduleID();
            RUNS.incrementAndGet();
        }

        public void stopTask() { }
    }

    @BeforeClass
    public static void startScheduler() throws Exception
    {
        VoIPCommonUtil.serverStarttimeMillis = System.currentTimeMillis();
        SchedulerBean.start();
    }

    @AfterClass
    public static void stopScheduler()
    {
        SchedulerBean.stop();
    }

    private static Row schedule(DataObject dobj, String name) throws Exception
    {
        // Clears any Schedule row an earlier run left under this name before the new one is built.
        VoIPCommonUtil.PERSISTENCE.delete(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), name, 0));
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", name);
        // Only added to the caller's object, so the caller can add its Periodic or Calendar row
        // with this SCHEDULE_ID and persist both in one add.
        dobj.addRow(schedule);
        return schedule;
    }

    private static void task(String name) throws Exception
    {
        VoIPCommonUtil.PERSISTENCE.delete(new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), name, 0));
        DataObject dobj = new WritableDataObject();
        Row task = new Row("TaskEngine_Task");
        task.set("TASK_NAME", name);
        task.set("CLASS_NAME", CountingTask.class.getName());
        dobj.addRow(task);
        VoIPCommonUtil.PERSISTENCE.add(dobj);
    }

    @Test
    public void periodicScheduleRunsTheTaskUntilItIsUnscheduled() throws Exception
    {
        task("StartTestTask");
        DataObject dobj = new WritableDataObject();
        Row schedule = schedule(dobj, "StartTestPeriodic");
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        periodic.set("TIME_PERIOD", 1L);
        periodic.set("UNIT_OF_TIME", "seconds");
        periodic.set("START_DATE", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(periodic);
        VoIPCommonUtil.PERSISTENCE.add(dobj);

        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
        CountingTask.RUNS.set(0);
        scheduler.scheduleTask("StartTestPeriodic", "StartTestTask", null);
        // At a 1 s period, 3.5 s allows about three runs; 2 to 5 leaves slack for start delay and
        // timer drift.
        Thread.sleep(3500);
        int runs = CountingTask.RUNS.get();
        assertTrue("runs in 3.5 s at a 1 s period: " + runs, runs >= 2 && runs <= 5);
        assertEquals(schedule.get("SCHEDULE_ID"), CountingTask.lastSchedule);

        scheduler.unscheduleTask("StartTestPeriodic", "StartTestTask");
        // The 300 ms lets a run already under way finish before counting. No run may follow in the
        // next 2 s.
        Thread.sleep(300);
        int after = CountingTask.RUNS.get();
        Thread.sleep(2000);
        assertEquals(after, CountingTask.RUNS.get());
    }

    @Test
    public void calendarScheduleIsArmedForItsTimeOfDay() throws Exception
    {
        task("StartTestCalendarTask");
        DataObject dobj = new WritableDataObject();
        Row schedule = schedule(dobj, "StartTestCalendar");
        Calendar at = Calendar.getInstance();
        // Two hours ahead, on the whole minute. TIME_OF_DAY is minutes since midnight, for example
        // 14:37 gives 14 × 60 + 37 = 877.
        at.add(Calendar.HOUR_OF_DAY, 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        Row calendar = new Row("Calendar");
        calendar.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        calendar.set("REPEAT_FREQUENCY", "daily");
        calendar.set("TIME_OF_DAY", (long) (at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)));
        calendar.set("UNIT_OF_TIME", "minutes");
        dobj.addRow(calendar);
        VoIPCommonUtil.PERSISTENCE.add(dobj);

        new SchedulerBean().scheduleTask("StartTestCalendar", "StartTestCalendarTask", null);
        Criteria input = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), 0);
        Timestamp due = null;
        // Polls Task_Input up to 50 times, 50 ms apart, for the schedule time written for this
        // schedule.
        for (int i = 0; i < 50 && due == null; i++) {
            Row row = VoIPCommonUtil.PERSISTENCE.get("Task_Input", input).getRow("Task_Input");
            due = row == null ? null : (Timestamp) row.get("SCHEDULE_TIME");
            Thread.sleep(50);
        }
        // The stored next run must fall exactly on the chosen minute.
        assertEquals(at.getTimeInMillis(), due.getTime());
        new SchedulerBean().unscheduleTask("StartTestCalendar", "StartTestCalendarTask");
    }

    @Test
    public void licenceRefusesAndKeepsTheFreeLimits() throws Exception
    {
        File licence = File.createTempFile("licence", ".xml");
        try (FileWriter w = new FileWriter(licence)) {
            w.write("<License user=\"tester\" edition=\"Professional\" phones=\"unlimited\"/>");
        }
        // The file holds only plain attributes, and validation must return false for it.
        assertFalse(Validation.getInstance().doValidation(licence.getParent(), "tester", licence.getAbsolutePath(), false));
        licence.delete();
        assertFalse(VoIPCommonUtil.isProfEdition());
        // Re-initialises the cache so the phone cap is read again after the refused licence.
        CallHandler.initVoIPCache();
        int limit = CallHandler.getMAXCLIENTS();
        assertTrue("phones are capped: " + limit, limit > 0 && limit < 100);
    }
}
