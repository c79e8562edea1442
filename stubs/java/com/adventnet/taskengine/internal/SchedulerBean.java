/*
 * Stand-in for the vendor framework's task scheduler bean ("Scheduler"). It runs the Task classes
 * of the Scheduled_Task rows at the times of their schedules:
 *
 *   Schedule (SCHEDULE_ID, SCHEDULE_NAME) with Periodic or Calendar [+ Calendar_Periodicity,
 *   Working_Hours] rows for the times (see ScheduleTimes); TaskEngine_Task (TASK_ID, TASK_NAME,
 *   CLASS_NAME); Scheduled_Task (SCHEDULE_ID, TASK_ID, TRANSACTION_TIME, SCHEDULE_MODE,
 *   SKIP_STATUS); Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ...).
 *
 * start() registers the bean and arms a timer for every Scheduled_Task row; each run creates the
 * Task by its no-arg constructor and calls executeTask on a worker thread with a TaskContext
 * (schedule id, the time the run was due, the Task_Input rows); the next time is computed after
 * the run, from the rows as they are then. Task_Input.SCHEDULE_TIME holds the pending run time,
 * so a restart resumes the series: a time missed while the server was down runs once at start,
 * unless the task skips missed times (setScheduledTaskSkipStatus), then it waits for the next one.
 * A task whose class cannot be loaded is skipped with a log line. A Scheduled_Task row with
 * TRANSACTION_TIME > 0 runs its task inside a JTA transaction; SCHEDULE_MODE is stored only.
 *
 * The instances share one engine, so "new SchedulerBean()" (as some callers do) and the
 * registered bean act alike. Calls made inside a caller's transaction write through it; a run
 * that finds its rows not (yet) there waits a little for the caller's commit, then drops.
 *
 * setScheduleListener lets other parts (the workflow engine) run a callback at a schedule's times
 * instead of a Task class; such registrations live in memory only and skip missed times.
 */
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class SchedulerBean implements Scheduler
{
    /** A callback run at the times of a schedule (instead of a Task class). */
    public interface ScheduleListener
    {
        void scheduleFired(long scheduleId, String scheduleName, long scheduleTime) throws Exception;
    }

    private static final Logger LOG = Logger.getLogger(SchedulerBean.class.getName());

    /** An arming this recent may wait on its caller's commit before its rows can be seen. */
    private static final long YOUNG_MS = 120000L;
    private static final long RECHECK_MS = 2000L;
    private static final long NONE = ScheduleTimes.NONE;

    private static final Object LOCK = new Object();
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<String, Entry>();
    private static final Map<String, ScheduleListener> LISTENERS = new LinkedHashMap<String, ScheduleListener>();
    private static final Map<Entry, Task> RUNNING = new ConcurrentHashMap<Entry, Task>();
    private static ScheduledExecutorService timer;
    private static ExecutorService workers;
    private static boolean started;

    /** One armed timer: a scheduled task (taskId set) or a listener (listener set). */
    private static final class Entry
    {
        final String key;
        final long scheduleId;
        final Long taskId;
        final String scheduleName;
        final ScheduleListener listener;
        final long armedAt;
        volatile boolean cancelled;
        /** Set once a run has found the entry's rows: from then on, missing rows mean removed. */
        volatile boolean confirmed;
        long dueTime;
        ScheduledFuture<?> future;

        Entry(String key, long scheduleId, Long taskId, String scheduleName, ScheduleListener listener, long armedAt)
        {
            this.key = key;
            this.scheduleId = scheduleId;
            this.taskId = taskId;
            this.scheduleName = scheduleName;
            this.listener = listener;
            this.armedAt = armedAt;
        }

        @Override
        public String toString()
        {
            return listener != null ? "listener of schedule " + scheduleName
                    : "task " + taskId + " on schedule " + scheduleId + (scheduleName == null ? "" : " (" + scheduleName + ")");
        }
    }

    public SchedulerBean() { }

    // ---------------------------------------------------------------- start and stop

    /**
     * Starts the engine (once): registers the bean "Scheduler" and arms every Scheduled_Task row
     * and every registered listener.
     */
    public static void start() throws DataAccessException
    {
        synchronized (LOCK) {
            if (started) {
                return;
            }
            timer = Executors.newSingleThreadScheduledExecutor(threads("TaskEngine-Timer"));
            workers = Executors.newCachedThreadPool(threads("TaskEngine-Worker"));
            started = true;
        }
        BeanUtil.register("Scheduler", new SchedulerBean());
        Persistence pers = persistence();
        Iterator it = pers.get("Scheduled_Task", (Criteria) null).getRows("Scheduled_Task");
        int armed = 0;
        while (it.hasNext()) {
            Row st = (Row) it.next();
            try {
                if (armStored(pers, st)) {
                    armed++;
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Cannot arm the scheduled task " + st, e);
            }
        }
        List<Map.Entry<String, ScheduleListener>> listeners;
        synchronized (LOCK) {
            listeners = new ArrayList<Map.Entry<String, ScheduleListener>>(LISTENERS.entrySet());
        }
        for (Map.Entry<String, ScheduleListener> l : listeners) {
            try {
                armListener(pers, l.getKey(), l.getValue(), 0L);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Cannot arm the listener of schedule " + l.getKey(), e);
            }
        }
        LOG.log(Level.INFO, "Task scheduler started: {0} scheduled task(s) armed", armed);
    }

    /** Stops the engine: cancels every timer, asks running tasks to stop, ends the threads. */
    public static void stop()
    {
        ScheduledExecutorService t;
        ExecutorService w;
        synchronized (LOCK) {
            if (!started) {
                return;
            }
            started = false;
            for (Entry e : ENTRIES.values()) {
                e.cancelled = true;
                if (e.future != null) {
                    e.future.cancel(false);
                }
            }
            ENTRIES.clear();
            t = timer;
            w = workers;
            timer = null;
            workers = null;
        }
        for (Map.Entry<Entry, Task> r : RUNNING.entrySet()) {
            try {
                r.getValue().stopTask();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "stopTask failed for " + r.getKey(), e);
            }
        }
        t.shutdownNow();
        w.shutdown();
        try {
            if (!w.awaitTermination(10, TimeUnit.SECONDS)) {
                w.shutdownNow();
            }
        } catch (InterruptedException e) {
            w.shutdownNow();
            Thread.currentThread().interrupt();
        }
        LOG.info("Task scheduler stopped");
    }

    /**
     * Runs the listener at the times of the named schedule (its rows read now, and again after
     * each run) once the engine runs; a null listener removes the registration.
     */
    public static void setScheduleListener(String scheduleName, ScheduleListener listener) throws DataAccessException
    {
        synchronized (LOCK) {
            if (listener == null) {
                LISTENERS.remove(scheduleName);
                cancel("L:" + scheduleName);
                return;
            }
            LISTENERS.put(scheduleName, listener);
            if (!started) {
                return;
            }
        }
        armListener(persistence(), scheduleName, listener, System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- the Scheduler API

    public void scheduleTask(final String scheduleName, final String taskName, final DataObject taskInput)
            throws DataAccessException
    {
        final Persistence pers = persistence();
        Row schedule = scheduleByName(pers, scheduleName);
        if (schedule == null) {
            throw new DataAccessException("No schedule named " + scheduleName);
        }
        Row task = taskByName(pers, taskName);
        if (task == null) {
            throw new DataAccessException("No task named " + taskName + " in TaskEngine_Task");
        }
        final long scheduleId = ScheduleTimes.toLong(schedule.get("SCHEDULE_ID"));
        final long taskId = ScheduleTimes.toLong(task.get("TASK_ID"));
        String className = (String) task.get("CLASS_NAME");

        ScheduleTimes times = ScheduleTimes.read(pers, scheduleId);
        long now = System.currentTimeMillis();
        List<Row> inputs = new ArrayList<Row>();
        Long explicit = null;
        if (taskInput != null) {
            Iterator it = taskInput.getRows("Task_Input");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                inputs.add(r);
                Long t = ScheduleTimes.toTime(ScheduleTimes.value(r, "SCHEDULE_TIME"));
                if (t != null && (explicit == null || t < explicit)) {
                    explicit = t;
                }
            }
        }
        final long due = explicit != null ? explicit : times.first(now);

        final WritableDataObject dobj = new WritableDataObject();
        Row st = scheduledTaskRow(pers, scheduleId, taskId);
        if (st == null) {
            st = new Row("Scheduled_Task");
            st.set("SCHEDULE_ID", scheduleId);
            st.set("TASK_ID", taskId);
            dobj.addRow(st);
        }
        if (inputs.isEmpty()) {
            inputs.add(new Row("Task_Input"));
        }
        for (Row given : inputs) {
            Row r = isNew(given) ? given : copyOf(given);
            r.set("SCHEDULE_ID", scheduleId);
            if (ScheduleTimes.hasColumn("Task_Input", "TASK_ID")) {
                r.set("TASK_ID", taskId);
            }
            if (ScheduleTimes.hasColumn("Task_Input", "SCHEDULE_TIME")) {
                r.set("SCHEDULE_TIME", due == NONE ? null : new Timestamp(due));
            }
            dobj.addRow(r);
        }
        inTransaction(new Work()
        {
            public void run() throws DataAccessException
            {
                pers.delete(inputCriteria(scheduleId, taskId));
                pers.update(dobj);
            }
        });

        LOG.log(Level.FINE, "Scheduled task {0} on schedule {1} ({2}); first run {3}",
                new Object[] {taskName, scheduleName, times, due == NONE ? "none" : new Timestamp(due)});
        if (!started) {
            return;
        }
        if (due == NONE) {
            cancel(taskKey(scheduleId, taskId));
            LOG.log(Level.INFO, "Task {0} on schedule {1} has no run time ({2})", new Object[] {taskName, scheduleName, times});
            return;
        }
        if (!classAvailable(className)) {
            cancel(taskKey(scheduleId, taskId));
            LOG.log(Level.WARNING, "Task {0} on schedule {1} is skipped: its class {2} is not there",
                    new Object[] {taskName, scheduleName, className});
            return;
        }
        arm(new Entry(taskKey(scheduleId, taskId), scheduleId, taskId, scheduleName, null, now), due);
    }

    public void unscheduleTask(String scheduleName, String taskName) throws DataAccessException
    {
        final Persistence pers = persistence();
        Row schedule = scheduleByName(pers, scheduleName);
        Row task = taskByName(pers, taskName);
        if (schedule == null || task == null) {
            LOG.log(Level.FINE, "unscheduleTask: no schedule {0} or no task {1}", new Object[] {scheduleName, taskName});
            return;
        }
        final long scheduleId = ScheduleTimes.toLong(schedule.get("SCHEDULE_ID"));
        final long taskId = ScheduleTimes.toLong(task.get("TASK_ID"));
        boolean callerTransaction = inCallerTransaction();
        inTransaction(new Work()
        {
            public void run() throws DataAccessException
            {
                pers.delete(inputCriteria(scheduleId, taskId));
                pers.delete(scheduledTaskCriteria(scheduleId, taskId));
            }
        });
        if (!callerTransaction) {
            cancel(taskKey(scheduleId, taskId));
        }
        // inside a caller's transaction the timer stays; it drops itself when, at its time, the
        // rows are gone (committed), and runs on when the caller rolled back
        LOG.log(Level.FINE, "Unscheduled task {0} from schedule {1}", new Object[] {taskName, scheduleName});
    }

    public void setScheduledTaskSkipStatus(String scheduleName, String taskName, boolean skip) throws DataAccessException
    {
        Persistence pers = persistence();
        Row schedule = scheduleByName(pers, scheduleName);
        Row task = taskByName(pers, taskName);
        Row st = schedule == null || task == null ? null : scheduledTaskRow(pers,
                ScheduleTimes.toLong(schedule.get("SCHEDULE_ID")), ScheduleTimes.toLong(task.get("TASK_ID")));
        if (st == null) {
            throw new DataAccessException("Task " + taskName + " is not scheduled on " + scheduleName);
        }
        if (!ScheduleTimes.hasColumn("Scheduled_Task", "SKIP_STATUS")) {
            LOG.warning("Scheduled_Task has no SKIP_STATUS column; the skip status is not kept");
            return;
        }
        UpdateQuery uq = new UpdateQueryImpl("Scheduled_Task");
        uq.setCriteria(scheduledTaskCriteria(ScheduleTimes.toLong(st.get("SCHEDULE_ID")), ScheduleTimes.toLong(st.get("TASK_ID"))));
        uq.setUpdateColumn("SKIP_STATUS", Boolean.valueOf(skip));
        pers.update(uq);
    }

    public List getAllTaskInput(String scheduleName, String taskName) throws DataAccessException
    {
        List<DataObject> out = new ArrayList<DataObject>();
        Persistence pers = persistence();
        Row schedule = scheduleByName(pers, scheduleName);
        Row task = taskByName(pers, taskName);
        if (schedule == null || task == null) {
            return out;
        }
        long scheduleId = ScheduleTimes.toLong(schedule.get("SCHEDULE_ID"));
        long taskId = ScheduleTimes.toLong(task.get("TASK_ID"));
        if (scheduledTaskRow(pers, scheduleId, taskId) == null) {
            return out;
        }
        if (ScheduleTimes.hasColumn("Task_Input", "SCHEDULE_TIME")) {
            // rows with no pending time yet (never armed) get the schedule's next time
            Criteria noTime = inputCriteria(scheduleId, taskId)
                    .and(new Criteria(new Column("Task_Input", "SCHEDULE_TIME"), null, 0));
            long due = pers.get("Task_Input", noTime).getRow("Task_Input") == null ? NONE
                    : ScheduleTimes.read(pers, scheduleId).first(System.currentTimeMillis());
            if (due != NONE) {
                UpdateQuery uq = new UpdateQueryImpl("Task_Input");
                uq.setCriteria(noTime);
                uq.setUpdateColumn("SCHEDULE_TIME", new Timestamp(due));
                pers.update(uq);
            }
        }
        Iterator it = pers.get("Task_Input", inputCriteria(scheduleId, taskId)).getRows("Task_Input");
        while (it.hasNext()) {
            // the row as read (no operation pending), alone in its data object
            WritableDataObject one = new WritableDataObject();
            one.updateRow((Row) it.next());
            one.clearOperations();
            out.add(one);
        }
        return out;
    }

    // ---------------------------------------------------------------- arming

    /** Arms one Scheduled_Task row at start; false when it is skipped. */
    private static boolean armStored(Persistence pers, Row st) throws DataAccessException
    {
        long scheduleId = ScheduleTimes.toLong(st.get("SCHEDULE_ID"));
        long taskId = ScheduleTimes.toLong(st.get("TASK_ID"));
        Row schedule = ScheduleTimes.firstRow(pers, "Schedule", "SCHEDULE_ID", scheduleId);
        if (schedule == null) {
            // left behind by a Schedule row deleted without its dependants
            LOG.log(Level.INFO, "Removing the scheduled task {0} of the missing schedule {1}", new Object[] {taskId, scheduleId});
            pers.delete(inputCriteria(scheduleId, taskId));
            pers.delete(scheduledTaskCriteria(scheduleId, taskId));
            return false;
        }
        String scheduleName = (String) schedule.get("SCHEDULE_NAME");
        Row task = ScheduleTimes.firstRow(pers, "TaskEngine_Task", "TASK_ID", taskId);
        if (task == null) {
            LOG.log(Level.WARNING, "Schedule {0}: no TaskEngine_Task row {1}; skipped", new Object[] {scheduleName, taskId});
            return false;
        }
        String taskName = (String) task.get("TASK_NAME");
        String className = (String) task.get("CLASS_NAME");
        ScheduleTimes times = ScheduleTimes.read(pers, scheduleId);
        long now = System.currentTimeMillis();
        Long stored = storedTime(pers, scheduleId, taskId);
        long due;
        if (stored == null) {
            due = times.first(now);
        } else if (stored > now) {
            due = stored;
        } else if (isSkip(st)) {
            due = times.next(now);
        } else {
            due = times.latestAtOrBefore(stored, now);
        }
        if (stored == null ? due != NONE : stored != due) {
            // the pending time is kept even for a task skipped below (getAllTaskInput shows it)
            storeTime(pers, scheduleId, taskId, due);
        }
        if (!classAvailable(className)) {
            LOG.log(Level.WARNING, "Task {0} on schedule {1} is skipped: its class {2} is not there",
                    new Object[] {taskName, scheduleName, className});
            return false;
        }
        if (due == NONE) {
            LOG.log(Level.INFO, "Task {0} on schedule {1} has no run time left ({2})", new Object[] {taskName, scheduleName, times});
            return false;
        }
        LOG.log(Level.FINE, "Task {0} on schedule {1} ({2}) next runs at {3}",
                new Object[] {taskName, scheduleName, times, new Timestamp(due)});
        arm(new Entry(taskKey(scheduleId, taskId), scheduleId, taskId, scheduleName, null, 0L), due);
        return true;
    }

    private static void armListener(Persistence pers, String scheduleName, ScheduleListener listener, long armedAt)
            throws DataAccessException
    {
        Row schedule = scheduleByName(pers, scheduleName);
        if (schedule == null) {
            LOG.log(Level.WARNING, "No schedule named {0} for its listener", scheduleName);
            return;
        }
        long scheduleId = ScheduleTimes.toLong(schedule.get("SCHEDULE_ID"));
        ScheduleTimes times = ScheduleTimes.read(pers, scheduleId);
        long due = times.first(System.currentTimeMillis());
        if (due == NONE) {
            LOG.log(Level.INFO, "Schedule {0} has no run time ({1}); its listener waits", new Object[] {scheduleName, times});
            return;
        }
        arm(new Entry("L:" + scheduleName, scheduleId, null, scheduleName, listener, armedAt), due);
    }

    /** Puts the entry in place of any entry of its key and sets its timer to the due time. */
    private static void arm(Entry entry, long due)
    {
        synchronized (LOCK) {
            if (!started || entry.cancelled) {
                return;
            }
            Entry old = ENTRIES.get(entry.key);
            if (old != null && old != entry) {
                old.cancelled = true;
                if (old.future != null) {
                    old.future.cancel(false);
                }
            }
            ENTRIES.put(entry.key, entry);
            entry.dueTime = due;
            setTimer(entry, due);
        }
    }

    /** Sets the entry's timer to the given time (called with LOCK held). */
    private static void setTimer(final Entry entry, long when)
    {
        long delay = Math.max(0L, when - System.currentTimeMillis());
        entry.future = timer.schedule(new Runnable()
        {
            public void run()
            {
                ExecutorService w;
                synchronized (LOCK) {
                    w = workers;
                }
                if (w != null && !entry.cancelled) {
                    w.execute(new Runnable()
                    {
                        public void run()
                        {
                            fire(entry);
                        }
                    });
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private static void cancel(String key)
    {
        synchronized (LOCK) {
            Entry e = ENTRIES.remove(key);
            if (e != null) {
                e.cancelled = true;
                if (e.future != null) {
                    e.future.cancel(false);
                }
            }
        }
    }

    /** Removes the entry, unless another entry has taken its key. */
    private static void drop(Entry entry)
    {
        synchronized (LOCK) {
            entry.cancelled = true;
            if (ENTRIES.get(entry.key) == entry) {
                ENTRIES.remove(entry.key);
            }
        }
    }

    /** Checks again shortly, keeping the due time, when the rows may wait on a caller's commit. */
    private static boolean waitForCommit(Entry entry)
    {
        if (entry.confirmed || System.currentTimeMillis() - entry.armedAt >= YOUNG_MS) {
            return false;
        }
        synchronized (LOCK) {
            if (started && !entry.cancelled) {
                setTimer(entry, System.currentTimeMillis() + RECHECK_MS);
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- running

    private static void fire(Entry entry)
    {
        if (entry.cancelled) {
            return;
        }
        try {
            if (entry.listener != null) {
                fireListener(entry);
            } else {
                fireTask(entry);
            }
        } catch (Throwable e) {
            // the rows could not be read: try again at the next time the rows allow, or soon
            LOG.log(Level.SEVERE, "Scheduler failure for " + entry, e);
            synchronized (LOCK) {
                if (started && !entry.cancelled) {
                    setTimer(entry, System.currentTimeMillis() + 60000L);
                }
            }
        }
    }

    private static void fireTask(Entry entry) throws DataAccessException
    {
        Persistence pers = persistence();
        long scheduleId = entry.scheduleId;
        long taskId = entry.taskId;
        Row st = scheduledTaskRow(pers, scheduleId, taskId);
        Row schedule = st == null ? null : ScheduleTimes.firstRow(pers, "Schedule", "SCHEDULE_ID", scheduleId);
        Row task = st == null ? null : ScheduleTimes.firstRow(pers, "TaskEngine_Task", "TASK_ID", taskId);
        if (st == null || schedule == null || task == null) {
            if (!waitForCommit(entry)) {
                LOG.log(Level.FINE, "{0} is no longer scheduled", entry);
                drop(entry);
            }
            return;
        }
        entry.confirmed = true;
        String scheduleName = (String) schedule.get("SCHEDULE_NAME");
        String className = (String) task.get("CLASS_NAME");
        long due = entry.dueTime;
        DataObject input = pers.get("Task_Input", inputCriteria(scheduleId, taskId));

        Task instance = null;
        try {
            Class<?> cls = loadClass(className);
            instance = (Task) cls.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "Task " + task.get("TASK_NAME") + " on schedule " + scheduleName
                    + " is skipped: its class " + className + " cannot be created", e);
            drop(entry);
            return;
        }
        Object txTime = ScheduleTimes.value(st, "TRANSACTION_TIME");
        boolean inTx = txTime != null && ScheduleTimes.toLong(txTime) > 0;
        LOG.log(Level.FINE, "Running task {0} for schedule {1} due {2}", new Object[] {className, scheduleName, new Timestamp(due)});
        RUNNING.put(entry, instance);
        TransactionManager tm = DataAccess.getTransactionManager();
        try {
            if (inTx) {
                tm.begin();
            }
            instance.executeTask(new TaskContext(scheduleId, due, input));
            if (inTx) {
                tm.commit();
            }
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Task " + className + " failed on schedule " + scheduleName, e);
            rollbackQuietly(tm);
        } finally {
            RUNNING.remove(entry);
        }

        if (entry.cancelled) {
            return;
        }
        st = scheduledTaskRow(pers, scheduleId, taskId);
        if (st == null) {
            if (!waitForCommit(entry)) {
                drop(entry);
            }
            return;
        }
        long next = nextAfterRun(ScheduleTimes.read(pers, scheduleId), due, isSkip(st));
        storeTime(pers, scheduleId, taskId, next);
        if (next == NONE) {
            LOG.log(Level.FINE, "{0} has no more run times", entry);
            drop(entry);
            return;
        }
        synchronized (LOCK) {
            if (started && !entry.cancelled) {
                entry.dueTime = next;
                setTimer(entry, next);
            }
        }
    }

    private static void fireListener(Entry entry) throws DataAccessException
    {
        Persistence pers = persistence();
        Row schedule = ScheduleTimes.firstRow(pers, "Schedule", "SCHEDULE_ID", entry.scheduleId);
        if (schedule == null) {
            if (!waitForCommit(entry)) {
                LOG.log(Level.FINE, "Schedule {0} of a listener is gone", entry.scheduleName);
                drop(entry);
            }
            return;
        }
        entry.confirmed = true;
        long due = entry.dueTime;
        try {
            entry.listener.scheduleFired(entry.scheduleId, entry.scheduleName, due);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "The listener of schedule " + entry.scheduleName + " failed", e);
        }
        long next = nextAfterRun(ScheduleTimes.read(pers, entry.scheduleId), due, true);
        if (next == NONE) {
            drop(entry);
            return;
        }
        synchronized (LOCK) {
            if (started && !entry.cancelled) {
                entry.dueTime = next;
                setTimer(entry, next);
            }
        }
    }

    /** The time after a run due at 'due': missed times are skipped, or caught up once at once. */
    private static long nextAfterRun(ScheduleTimes times, long due, boolean skip)
    {
        long now = System.currentTimeMillis();
        long next = times.next(due);
        if (next == NONE || next > now) {
            return next;
        }
        return skip ? times.next(now) : times.latestAtOrBefore(next, now);
    }

    private static void rollbackQuietly(TransactionManager tm)
    {
        try {
            if (tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tm.rollback();
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Rollback failed", e);
        }
    }

    // ---------------------------------------------------------------- rows

    private static Persistence persistence() throws DataAccessException
    {
        try {
            return (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            throw new DataAccessException("No persistence", e);
        }
    }

    private static Row scheduleByName(Persistence pers, String scheduleName) throws DataAccessException
    {
        return ScheduleTimes.firstRow(pers, "Schedule", "SCHEDULE_NAME", scheduleName);
    }

    private static Row taskByName(Persistence pers, String taskName) throws DataAccessException
    {
        return ScheduleTimes.firstRow(pers, "TaskEngine_Task", "TASK_NAME", taskName);
    }

    private static Row scheduledTaskRow(Persistence pers, long scheduleId, long taskId) throws DataAccessException
    {
        return pers.get("Scheduled_Task", scheduledTaskCriteria(scheduleId, taskId)).getRow("Scheduled_Task");
    }

    private static Criteria scheduledTaskCriteria(long scheduleId, long taskId)
    {
        return new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0)
                .and(new Criteria(new Column("Scheduled_Task", "TASK_ID"), taskId, 0));
    }

    /** The Task_Input rows of a scheduled task (by SCHEDULE_ID, and TASK_ID when the table has it). */
    private static Criteria inputCriteria(long scheduleId, long taskId)
    {
        Criteria c = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
        if (ScheduleTimes.hasColumn("Task_Input", "TASK_ID")) {
            c = c.and(new Criteria(new Column("Task_Input", "TASK_ID"), taskId, 0));
        }
        return c;
    }

    /** The earliest Task_Input.SCHEDULE_TIME of the scheduled task, or null. */
    private static Long storedTime(Persistence pers, long scheduleId, long taskId) throws DataAccessException
    {
        if (!ScheduleTimes.hasColumn("Task_Input", "SCHEDULE_TIME")) {
            return null;
        }
        Long min = null;
        Iterator it = pers.get("Task_Input", inputCriteria(scheduleId, taskId)).getRows("Task_Input");
        while (it.hasNext()) {
            Long t = ScheduleTimes.toTime(((Row) it.next()).get("SCHEDULE_TIME"));
            if (t != null && (min == null || t < min)) {
                min = t;
            }
        }
        return min;
    }

    /** Writes the pending run time (null for none) into the Task_Input rows of the scheduled task. */
    private static void storeTime(Persistence pers, long scheduleId, long taskId, long time)
    {
        if (!ScheduleTimes.hasColumn("Task_Input", "SCHEDULE_TIME")) {
            return;
        }
        try {
            UpdateQuery uq = new UpdateQueryImpl("Task_Input");
            uq.setCriteria(inputCriteria(scheduleId, taskId));
            uq.setUpdateColumn("SCHEDULE_TIME", time == NONE ? null : new Timestamp(time));
            pers.update(uq);
        } catch (DataAccessException e) {
            LOG.log(Level.WARNING, "Cannot store the next run time of task " + taskId + " on schedule " + scheduleId, e);
        }
    }

    private static boolean isSkip(Row st)
    {
        return ScheduleTimes.toBoolean(ScheduleTimes.value(st, "SKIP_STATUS"));
    }

    /** A row not yet in the database (its generated key still a placeholder). */
    private static boolean isNew(Row r)
    {
        for (Object v : r.getValues()) {
            if (v instanceof UniqueValueHolder && !((UniqueValueHolder) v).isGenerated()) {
                return true;
            }
        }
        return false;
    }

    /** A new Task_Input row with the values of a stored one, less its generated key. */
    private static Row copyOf(Row given)
    {
        Row r = new Row("Task_Input");
        List<String> cols = r.getColumns();
        for (int i = 1; i <= cols.size(); i++) {
            if (r.get(i) instanceof UniqueValueHolder) {
                continue;
            }
            Object v = ScheduleTimes.value(given, cols.get(i - 1));
            if (v != null && !(v instanceof UniqueValueHolder)) {
                r.set(i, v);
            }
        }
        return r;
    }

    private static String taskKey(long scheduleId, long taskId)
    {
        return "T:" + scheduleId + ":" + taskId;
    }

    // ---------------------------------------------------------------- classes and transactions

    private static Class<?> loadClass(String className) throws ClassNotFoundException
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, cl != null ? cl : SchedulerBean.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return Class.forName(className, true, SchedulerBean.class.getClassLoader());
        }
    }

    private static boolean classAvailable(String className)
    {
        if (className == null || className.trim().isEmpty()) {
            return false;
        }
        try {
            return Task.class.isAssignableFrom(Class.forName(className.trim(), false, SchedulerBean.class.getClassLoader()));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private interface Work
    {
        void run() throws DataAccessException;
    }

    private static boolean inCallerTransaction()
    {
        try {
            return DataAccess.getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the writes in the caller's transaction, or in one of their own. */
    private static void inTransaction(Work work) throws DataAccessException
    {
        if (inCallerTransaction()) {
            work.run();
            return;
        }
        TransactionManager tm = DataAccess.getTransactionManager();
        try {
            tm.begin();
        } catch (Exception e) {
            throw new DataAccessException("Cannot begin a transaction", e);
        }
        try {
            work.run();
            tm.commit();
        } catch (DataAccessException | RuntimeException e) {
            rollbackQuietly(tm);
            throw e;
        } catch (Exception e) {
            rollbackQuietly(tm);
            throw new DataAccessException("Cannot commit the schedule change", e);
        }
    }

    private static ThreadFactory threads(final String prefix)
    {
        final AtomicInteger n = new AtomicInteger();
        return new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
