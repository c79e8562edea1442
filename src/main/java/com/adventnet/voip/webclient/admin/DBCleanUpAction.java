/*
 * Lets an admin view and change when two database clean-up jobs run and how old data must be
 * before it is removed. The main clean-up runs either every N days (a Periodic row) or on one day
 * of the week (a Calendar row), and the registration clean-up always runs every 24 hours.
 * updateViewModel reads the current Schedule, Periodic, Calendar and ServerProps rows from cached
 * persistence into the form's view model. processEvent, which is refused in demo mode, runs
 * fillSchedulerDetails inside one transaction: it unschedules and deletes the old schedules, adds
 * new ones, updates three ServerProps values and schedules both tasks again.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.WorkEngineUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.ActionForward;

/**
 * An Action that schedules clean up task of database periodically
 */

public class DBCleanUpAction extends AjaxFormController implements WebConstants
{

    /**
     * Both main schedule names share the prefix "VQMCleanUpSchedule_", so queries use a
     * starts-with match to find whichever of the two is stored.
     */
    public static final String SCHEDULE_DAY = "VQMCleanUpSchedule_Day";
    public static final String SCHEDULE_WEEK = "VQMCleanUpSchedule_Week";
    /**
     * Keys of ServerProps rows; their SERVERPROPVALUE holds the age limit for cleaned data and its
     * unit.
     */
    public static final String CLEANUP_DURATION = "CLEANUP_DUR";
    public static final String CLEANUP_DURATION_UNITS = "CLEANUP_DUR_UNITS";
    /**
     * Names of request and view-state parameters that are shared between the form and this action.
     */
    public static final String SCHEDULE_TYPE = "schedulerType";
    public static final String SPECIFIC_SCHEDULE = "scheduleVal";
    public static final String TIMER_HOURS = "timerHour";
    public static final String TIMER_MINUTES = "timerMinute";
    public static final String REGIS_TIMER_HOURS = "regisTimerHour";
    public static final String REGIS_TIMER_MINUTES = "regisTimerMinute";
    public static final String REGIS_SCHEDULE = "VQMRegistrationsCleanUpSchedule";
    public static final String BACKUP_DUR = "backUpDur";
    /**
     * Task names passed with the schedule names to scheduleTask and unscheduleTask; the
     * registration schedule is paired with REG_TASK_NAME and every other schedule with TASK_NAME.
     */
    public static final String TASK_NAME = "VQMCleanUpTask";
    public static final String REG_TASK_NAME = "VQMRegistrationsCleanUpTask";
    public static final String TASK_PATH = "com.adventnet.voip.server.admin.DBCleanUpTask";
    public static final String REG_TASK_PATH = "com.adventnet.voip.server.admin.RegistrationsCleanUpTask";
    public static final String REGIS_CLEANUP_DURATION = "REGIS_CLEANUP_DUR";

    /**
     * Used only to dump the assembled display map at FINE level.
     */
    private static Logger out = Logger.getLogger(DBCleanUpAction.class.getName());

    /**
     * Builds the display map, copies selected entries into view-state parameters and sets the
     * whole map as the view model, so the form shows the stored schedule.
     */
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        HashMap clientProps = new HashMap();
        clientProps = getValuesToDisplay(clientProps);
        viewCtx.setStateParameter(SCHEDULE_TYPE, clientProps.get(SCHEDULE_TYPE));
        viewCtx.setStateParameter(TIMER_HOURS, clientProps.get(TIMER_HOURS));
        // SPECIFIC_SCHEDULE holds a Long for daily schedules and the stored DAY_OF_WEEK for weekly
        // ones, so it is turned into a string; a missing entry becomes the string "null".
        viewCtx.setStateParameter(SPECIFIC_SCHEDULE, String.valueOf(clientProps.get(SPECIFIC_SCHEDULE)));
        viewCtx.setStateParameter(TIMER_MINUTES, clientProps.get(TIMER_MINUTES));
        viewCtx.setStateParameter(REGIS_TIMER_HOURS, clientProps.get(REGIS_TIMER_HOURS));
        viewCtx.setStateParameter(REGIS_TIMER_MINUTES, clientProps.get(REGIS_TIMER_MINUTES));
        viewCtx.setStateParameter(BACKUP_DUR, clientProps.get(BACKUP_DUR));
        viewCtx.setViewModel(clientProps);
    }

    /**
     * eventType is not used; every event saves the schedule unless the server runs as a demo, in
     * which case the database is left untouched.
     */
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)
            throws Exception
    {

        if (VoIPUtil.isDemo())
        {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }
        else
        {
            return updateScheduler(request, response);
        }
    }

    /**
     * Runs the whole save in one transaction so the deletes, inserts and property updates commit
     * together; any exception rolls all of them back and sends the localized error message instead
     * of the success message.
     */
    private ActionForward updateScheduler(final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {

        final TransactionManager transactionManager = DataAccess.getTransactionManager();
        final VQResourceBundle bnd = new VQResourceBundle(request);
        try
        {
            transactionManager.begin();
            fillSchedulerDetails(request);
            transactionManager.commit();
            return WebViewAPI.sendResponse(request, response, true, bnd.getString("webclient.admin.DBCleanup.updateSchedulerMsg"), null);
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
            transactionManager.rollback();
            return WebViewAPI.sendResponse(request, response, false, bnd.getString("webclient.admin.DBCleanup.errorMsg"), null);
        }
    }

    /**
     * Requires numeric timer hour and minute parameters for both jobs; a missing or non-numeric
     * value throws NumberFormatException, which the caller turns into a rollback. It returns true
     * whenever it finishes.
     */
    private static boolean fillSchedulerDetails(HttpServletRequest request) throws Exception
    {
        DataObject doToPersist = new WritableDataObject();
        SchedulerBean scheduler = new SchedulerBean();
        Persistence pers = VoIPCommonUtil.PERSISTENCE;

        String schedulerType = request.getParameter(SCHEDULE_TYPE);
        String timerHours = request.getParameter(TIMER_HOURS);
        String timerMinutes = request.getParameter(TIMER_MINUTES);
        // For example, 2 hours and 30 minutes give 150; this value is used only as the weekly
        // Calendar TIME_OF_DAY.
        Long timeInMins = getTimeInMinutes(Long.valueOf(timerHours), Long.valueOf(timerMinutes));
        String regisTimerHours = request.getParameter(REGIS_TIMER_HOURS);
        String regisTimerMinutes = request.getParameter(REGIS_TIMER_MINUTES);
        // The result is discarded; the call only makes bad registration timer input fail here,
        // before any rows are touched.
        getTimeInMinutes(Long.valueOf(regisTimerHours), Long.valueOf(regisTimerMinutes));
        // These parameter names match the keys getValuesToDisplay puts into the view model.
        String backUpDur = request.getParameter("cleanUpDur");
        String backUpDurUnits = request.getParameter("durationUnits");
        String regisCleanUpDur = request.getParameter("regisCleanUpDur");

        //Finding and deleting the old schedules (10 = starts with, 0 = equal, 1 = not equal)
        Column schCol = new Column("Schedule", "SCHEDULE_NAME");
        // Matches the main schedule (Day or Week) as well as the registration schedule, so both
        // jobs are replaced on every save.
        Criteria schCri = new Criteria(schCol, "VQMCleanUpSchedule_", 10);
        schCri = schCri.or(new Column("Schedule", "SCHEDULE_NAME"), REGIS_SCHEDULE, 0);
        DataObject doToDelete = pers.get("Schedule", schCri);
        Row oldScheduleRow = doToDelete.getRow("Schedule");
        String oldSchedularName = (String) oldScheduleRow.get("SCHEDULE_NAME");
        // With the not-equal operator against -1, this criteria selects every fetched Schedule
        // row, so deleteRows removes all of them.
        Criteria dummyCri = new Criteria(new Column("Schedule", "SCHEDULE_ID"), "-1", 1);
        Iterator oldScheduleRows = doToDelete.getRows("Schedule");
        while (oldScheduleRows.hasNext())
        {
            oldSchedularName = (String) ((Row) oldScheduleRows.next()).get("SCHEDULE_NAME");
            // Each old schedule is unscheduled before its row is deleted, using the task name that
            // belongs to it.
            scheduler.unscheduleTask(oldSchedularName, REGIS_SCHEDULE.equals(oldSchedularName) ? REG_TASK_NAME : TASK_NAME);
        }
        doToDelete.deleteRows("Schedule", dummyCri);
        // The deletion is written before the new rows, which reuse the same schedule names, are
        // added.
        VoIPCommonUtil.updateDOInPersistence(doToDelete);

        String cleanupRunningTime = "";
        // Child rows copy the SCHEDULE_ID value held by this row before anything is persisted,
        // which links each Periodic or Calendar row to its schedule.
        Row schRow = new Row("Schedule");
        // Only "day" and "week" add a main schedule row; any other value adds none, and a null
        // type throws NullPointerException.
        if (schedulerType.equals("day"))
        {
            schRow.set("SCHEDULE_NAME", SCHEDULE_DAY);
            String daySchedule = request.getParameter("dayScheduler");

            //For logging the type of scheduling.
            cleanupRunningTime = daySchedule + "nd day of month at " + timerHours + " hour " + timerMinutes + " mins .";
            // The period is stored in hours, for example "3" gives 72 hours; getValuesToDisplay
            // divides by 24 to show 3 again.
            Long timePeriod = Long.valueOf(daySchedule) * Long.valueOf(24);
            Row perRow = new Row("Periodic");
            perRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
            perRow.set("TIME_PERIOD", timePeriod);
            perRow.set("UNIT_OF_TIME", "hours");

            // The start is today's date at the chosen hour and minute; the seconds of the current
            // time are kept and appear in the formatted string.
            Date date = new Date();
            date.setHours(Integer.parseInt(timerHours));
            date.setMinutes(Integer.parseInt(timerMinutes));
            Format dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = dateFormat.format(date);
            perRow.set("START_DATE", dateString);

            doToPersist.addRow(schRow);
            doToPersist.addRow(perRow);
        }
        else if (schedulerType.equals("week"))
        {
            schRow.set("SCHEDULE_NAME", SCHEDULE_WEEK);
            String weekSchedule = request.getParameter("weeklyScheduler");
            // A weekly run is a Calendar row holding minutes since midnight, for example 22:15
            // gives 1335, and weeklyScheduler must parse as an integer for DAY_OF_WEEK.
            cleanupRunningTime = weekSchedule + " nd day of week at " + timerHours + " hours " + timerMinutes + " mins.";

            Row calendarRow = new Row("Calendar");
            calendarRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
            calendarRow.set("TIME_OF_DAY", timeInMins);
            calendarRow.set("REPEAT_FREQUENCY", "weekly");
            calendarRow.set("UNIT_OF_TIME", "minutes");

            calendarRow.set("DAY_OF_WEEK", Integer.valueOf(weekSchedule));
            doToPersist.addRow(schRow);
            doToPersist.addRow(calendarRow);
        }

        //Creating new periodic schedule of 24 hours for the registration cleanup
        Row regSchRow = new Row("Schedule");
        // The registration schedule is rebuilt the same way for both schedule types, using only
        // its own hour and minute.
        regSchRow.set("SCHEDULE_NAME", REGIS_SCHEDULE);
        Row regPerRow = new Row("Periodic");
        regPerRow.set("SCHEDULE_ID", regSchRow.get("SCHEDULE_ID"));
        regPerRow.set("TIME_PERIOD", Long.valueOf(24));
        regPerRow.set("UNIT_OF_TIME", "hours");
        Date regDate = new Date();
        regDate.setHours(Integer.parseInt(regisTimerHours));
        regDate.setMinutes(Integer.parseInt(regisTimerMinutes));
        Format regDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String regDateString = regDateFormat.format(regDate);
        regPerRow.set("START_DATE", regDateString);
        doToPersist.addRow(regSchRow);
        doToPersist.addRow(regPerRow);

        //Adding new schedule
        Criteria getSchCri = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "VQMCleanUpSchedule_", 10);
        // Reads the new main schedule name back from the unsaved rows, giving either SCHEDULE_DAY
        // or SCHEDULE_WEEK, for use with scheduleTask.
        Row newScheduleNameRow = doToPersist.getRow("Schedule", getSchCri);
        String newScheduleName = (String) newScheduleNameRow.get("SCHEDULE_NAME");
        // Main and registration rows are inserted in one call.
        VoIPCommonUtil.addDOInPersistence(doToPersist);

        //Finding and updating the cleanup duration
        Column serverPropsCol = new Column("ServerProps", "SERVERPROPKEY");
        // Each ServerProps key must already have a row; its first row is updated in place and none
        // is inserted.
        Criteria serverPropsCri = new Criteria(serverPropsCol, "CLEANUP_DUR", 0);
        DataObject bckUpSizeDO = pers.get("ServerProps", serverPropsCri);
        Row bckUpSizeRow = bckUpSizeDO.getFirstRow("ServerProps");
        bckUpSizeRow.set("SERVERPROPVALUE", backUpDur);
        bckUpSizeDO.updateRow(bckUpSizeRow);
        VoIPCommonUtil.updateDOInPersistence(bckUpSizeDO);

        //Updating the cleanup duration units
        Criteria durUnitsCri = new Criteria(serverPropsCol, CLEANUP_DURATION_UNITS, 0);
        DataObject cleanUpUnitDO = pers.get("ServerProps", durUnitsCri);
        Row cleanUpSizeRow = cleanUpUnitDO.getFirstRow("ServerProps");
        cleanUpSizeRow.set("SERVERPROPVALUE", backUpDurUnits);
        cleanUpUnitDO.updateRow(cleanUpSizeRow);
        VoIPCommonUtil.updateDOInPersistence(cleanUpUnitDO);

        //Finding the new periodic registration cleanup schedule name.
        Criteria getRegSchCri = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), REGIS_SCHEDULE, 0);
        // Uses an equality match, so the name found is always REGIS_SCHEDULE.
        Row regCleanUpSchNameRow = doToPersist.getRow("Schedule", getRegSchCri);
        String regCleanUpSchName = (String) regCleanUpSchNameRow.get("SCHEDULE_NAME");

        //Updating Registration Cleanup Criteria in persistence
        Criteria regCleanUpCri = new Criteria(serverPropsCol, "REGIS_CLEANUP_DUR", 0);
        DataObject regCleanUpDO = pers.get("ServerProps", regCleanUpCri);
        Row regCleanUpRow = regCleanUpDO.getFirstRow("ServerProps");
        regCleanUpRow.set("SERVERPROPVALUE", regisCleanUpDur);
        regCleanUpDO.updateRow(regCleanUpRow);
        VoIPCommonUtil.updateDOInPersistence(regCleanUpDO);

        //Scheduling new db cleanup task
        DataObject taskInputDO = new WritableDataObject();
        Row newTaskRow = new Row("Task_Input");
        taskInputDO.addRow(newTaskRow);
        scheduler.scheduleTask(newScheduleName, TASK_NAME, taskInputDO);

        //Scheduling new registration cleanup task
        DataObject regTaskInputDO = new WritableDataObject();
        Row regTaskRow = new Row("Task_Input");
        regTaskInputDO.addRow(regTaskRow);
        scheduler.scheduleTask(regCleanUpSchName, REG_TASK_NAME, regTaskInputDO);

        // The same option map is applied to the main and the registration schedule IDs.
        HashMap scheduleTaskInputs = new HashMap();
        scheduleTaskInputs.put("TRANSACTION_TIME", "-1");
        scheduleTaskInputs.put("SCHEDULE_MODE", "1");
        WorkEngineUtil.setScheduleTaskOptions(schRow.get("SCHEDULE_ID"), scheduleTaskInputs);
        WorkEngineUtil.setScheduleTaskOptions(regSchRow.get("SCHEDULE_ID"), scheduleTaskInputs);

        // Builds a one-line summary of the new settings for the INFO log, such as the age limits
        // and the run time text built above.
        String cleanupDetails = " Clean up data older than " + backUpDur + " " + backUpDurUnits + "." + " Clean up Registration data older than "
                + regisCleanUpDur + " days." + " Clean up type is based on :" + schedulerType + " Clean up runs on every "
                + cleanupRunningTime;
        VoIPCommonUtil.VQMLOG.log(Level.INFO, " The DB Cleanup criteria is updated for " + cleanupDetails);

        return true;
    }

    /**
     * Unboxes both values, so a null argument throws NullPointerException; for example, 1 hour and
     * 5 minutes give 65, and no range is checked.
     */
    public static Long getTimeInMinutes(Long hours, Long minutes)
    {
        Long timeInMins = null;
        timeInMins = (hours * 60 + minutes);
        return timeInMins;
    }

    /**
     * Expects one main schedule, the registration schedule and the three ServerProps rows to
     * exist, and fills the same map it receives, using keys that match the form's parameter names.
     */
    private HashMap getValuesToDisplay(HashMap clientProps) throws Exception
    {

        ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
        Column schCol = new Column("Schedule", "SCHEDULE_NAME");
        Criteria schCri = new Criteria(schCol, "VQMCleanUpSchedule_", 10);
        DataObject schDO = rop.get("Schedule", schCri);
        // Takes the single main schedule that remains after a save; whether it is the Day or the
        // Week schedule decides which branch below runs.
        Row scheduleRow = schDO.getRow("Schedule");
        String schedulerName = (String) scheduleRow.get("SCHEDULE_NAME");
        Object scheduleID = scheduleRow.get("SCHEDULE_ID");

        //Finding Clean up duration in View Mode
        Column sizeCol = new Column("ServerProps", "SERVERPROPKEY");
        Criteria cri = new Criteria(sizeCol, CLEANUP_DURATION, 0);
        Row bckSizeRow = rop.get("ServerProps", cri).getRow("ServerProps");
        clientProps.put("cleanUpDur", bckSizeRow.get("SERVERPROPVALUE"));

        //Finding Clean up duration units in viewmode
        Criteria crit = new Criteria(sizeCol, CLEANUP_DURATION_UNITS, 0);
        Row durUnitRow = rop.get("ServerProps", crit).getRow("ServerProps");
        clientProps.put("durationUnits", durUnitRow.get("SERVERPROPVALUE"));

        //Finding Registrations Cleanup Duration in View Mode
        Criteria cr = new Criteria(sizeCol, REGIS_CLEANUP_DURATION, 0);
        Row regDurationRow = rop.get("ServerProps", cr).getRow("ServerProps");
        clientProps.put("regisCleanUpDur", regDurationRow.get("SERVERPROPVALUE"));

        //Checking for Periodic Scheduler
        if (schedulerName.equals(SCHEDULE_DAY))
        {
            clientProps.put(SCHEDULE_TYPE, "day");
            Column perCol = new Column("Periodic", 1);
            Criteria perCri = new Criteria(perCol, scheduleID, 0);
            Row perRow = rop.get("Periodic", perCri).getRow("Periodic");
            Long timePeriod = (Long) perRow.get("TIME_PERIOD") / 24;
            clientProps.put("dayScheduler", String.valueOf(timePeriod));
            clientProps.put(SPECIFIC_SCHEDULE, timePeriod);
            // START_DATE comes back as a Date, and only its hour and minute are shown.
            Date date = (Date) perRow.get("START_DATE");
            clientProps.put(TIMER_HOURS, String.valueOf(date.getHours()));
            clientProps.put(TIMER_MINUTES, String.valueOf(date.getMinutes()));
        }
        //Checking for Weekly Scheduler
        else if (schedulerName.equals(SCHEDULE_WEEK))
        {
            clientProps.put(SCHEDULE_TYPE, "week");
            Column weekCol = new Column("Calendar", "SCHEDULE_ID");
            Criteria weekCri = new Criteria(weekCol, scheduleID, 0);
            Row weekRow = rop.get("Calendar", weekCri).getRow("Calendar");
            // Converts the stored TIME_OF_DAY into hour and minute strings, read from index 0 and
            // index 1.
            String[] timerVals = AlarmProfileUtil.getTimeInHrsAnsMin(weekRow.get("TIME_OF_DAY"));
            clientProps.put(TIMER_HOURS, timerVals[0]);
            clientProps.put(TIMER_MINUTES, timerVals[1]);
            // The day of week fills both the weekly selector and SPECIFIC_SCHEDULE.
            clientProps.put("weeklyScheduler", weekRow.get("DAY_OF_WEEK"));
            clientProps.put(SPECIFIC_SCHEDULE, weekRow.get("DAY_OF_WEEK"));
        }

        //Finding Registration Schedule Time
        Column regSchCol = new Column("Schedule", "SCHEDULE_NAME");
        Criteria regSchCri = new Criteria(regSchCol, REGIS_SCHEDULE, 0);
        DataObject regSchDO = rop.get("Schedule", regSchCri);
        Row regSchRow = regSchDO.getRow("Schedule");
        String regSchName = (String) regSchRow.get("SCHEDULE_NAME");
        Object regSchID = regSchRow.get("SCHEDULE_ID");
        Criteria getRegCr = new Criteria(new Column("Periodic", 1), regSchID, 0);
        Row row = rop.get("Periodic", getRegCr).getRow("Periodic");
        Date regDate = (Date) row.get("START_DATE");
        clientProps.put(REGIS_TIMER_HOURS, String.valueOf(regDate.getHours()));
        clientProps.put(REGIS_TIMER_MINUTES, String.valueOf(regDate.getMinutes()));
        out.log(Level.FINE, "Client Props hash {0} ", new Object[] { clientProps });

        return clientProps;
    }
}
