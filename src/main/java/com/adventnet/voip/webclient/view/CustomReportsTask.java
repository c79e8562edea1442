/*
 * Runs as a scheduled task that counts calls for each custom report profile, one day-sized slice
 * at a time, and stores per-day counts in CustomReportsCallsCount. executeTask dispatches on the
 * schedule name. The history pass repeatedly takes one report whose CRHistorySheduleStatus is RUN
 * or RERUN, counts it from its start time to its end time (or now), marks it COMPLETE and copies
 * its last data time into CRCurrentScheduleStatus. The current pass then continues each report
 * from that stored time. The reportDO field is shared: each query replaces it, and the history
 * status helpers write through it.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.voip.server.util.StatMaintainer;
import com.adventnet.voip.server.util.VoIPCommonQueryUtil;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.server.util.VqmDO;
import com.adventnet.voip.server.util.VqmRow;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomReportsTask implements Task {

    /**
     * Status values held in CRHistorySheduleStatus.STATUS; RUN and RERUN select a report for the
     * history pass, RUNNING is written while it is being counted, and COMPLETE once it finishes.
     */
    public static final String RUN_STATUS = "RUN";
    public static final String COMPLETE_STATUS = "COMPLETE";
    public static final String RUNNING_STATUS = "RUNNING";
    public static final String RERUN_STATUS = "RERUN";
    public static final String FAILED_STATUS = "FAILED";
    
    /**
     * Schedule and task names for the two passes; executeTask compares the running schedule's name
     * with the two schedule names to pick a pass.
     */
    public static final String CRHISTORYSCHEDULENAME = "CustomReportsHistoryScheduleTask";
    public static final String CRHISTORYTASKNAME = "CustomReportsHistoryScheduleTask";
    public static final String CRCURRENTSCHEDULENAME = "CustomReportsCurrentScheduleTask";
    public static final String CRCURRENTTASKNAME = "CustomReportsCurrentScheduleTask";

    /**
     * Holds the result of the most recent getReportsDO or getCurrentReportsDO query;
     * updateHistoryTableStatus finds and saves status rows through it, so it must still hold the
     * report being processed when that is called.
     */
    private DataObject reportDO = null;
    private static final Logger LOGGER = Logger.getLogger(CustomReportsTask.class.getName());

    /**
     * Starts reportDO as an empty DataObject so it is non-null before the first query replaces it.
     */
    public CustomReportsTask() throws com.adventnet.persistence.DataAccessException {
        reportDO = VoIPCommonUtil.PERSISTENCE.constructDataObject();
    }

    /**
     * Reads the schedule's name from the Schedule table by ID and runs the matching pass; a
     * schedule with any other name does nothing.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try
        {
            // Read but not passed on in any way that affects the result; both passes derive their
            // time ranges from the report rows and the clock.
            long executionTime = taskContext.getCurrentScheduleTime();
            
            long scheduleId = taskContext.getScheduleID();
            Criteria scheduleNameCrit = new Criteria(new Column("Schedule", "SCHEDULE_ID"),scheduleId,0);
            String scheduleName = (String)VoIPCommonUtil.PERSISTENCE.get("Schedule", scheduleNameCrit).getRow("Schedule").get("SCHEDULE_NAME");
            if(scheduleName.equals(CRHISTORYSCHEDULENAME))
            {
                checkAndUpdateCRHistoryData(executionTime);
            }
            else if(scheduleName.equals(CRCURRENTSCHEDULENAME))
            {
                checkAndUpdateCRCurrentData(executionTime);
            }
        }
        catch (com.adventnet.persistence.DataAccessException ex){
            Logger.getLogger(CustomReportsTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Processes RUN/RERUN reports one at a time, re-querying after each so a report is only taken
     * while its status is still RUN or RERUN; the loop ends once that query returns no row.
     */
    private void checkAndUpdateCRHistoryData(long executionTime) throws com.adventnet.persistence.DataAccessException {

        getReportsDO();
        while (!reportDO.isEmpty()) {
            Row customReportRow = reportDO.getRow("CustomReports");
            Criteria ct = new Criteria(new Column("CRHistorySheduleStatus", "REPORTID"), customReportRow.get("REPORTID"), 0);
            Row crhistoryStatRow = reportDO.getRow("CRHistorySheduleStatus", ct);
            long lastDataTime = -1;
            // Only reports still in RUN or RERUN are counted; the query already filters on these,
            // so this re-checks the cached row.
            if (crhistoryStatRow.get("STATUS").equals(RUN_STATUS) || crhistoryStatRow.get("STATUS").equals(RERUN_STATUS)) 
            {
                try 
                {
                    lastDataTime = updateReportCallCount(customReportRow, crhistoryStatRow, true);
                    // A RERUN set while counting is left in place so the next getReportsDO picks
                    // the report up again and counts it from the start; only otherwise is it
                    // marked COMPLETE.
                    if(!getStatusFromDB((Long)customReportRow.get("REPORTID")).equals(RERUN_STATUS))
                    {
                    updateHistoryTableStatus((Long) crhistoryStatRow.get("REPORTID"), COMPLETE_STATUS, lastDataTime);
                    // Copies the history pass's last data time into CRCurrentScheduleStatus, which
                    // is where the current pass starts counting.
                    doPostUpdation((Long) customReportRow.get("REPORTID"), lastDataTime);
                    }  
                } 
                catch (Exception ex) {
                    // A failure for one report is logged and the loop moves on to re-query; the
                    // report's status is left as whatever was last written.
                    Logger.getLogger(CustomReportsTask.class.getName()).log(Level.SEVERE, " Exception while excuting for report profile " + customReportRow.get("REPORTNAME"), ex);
                }
            }
            getReportsDO();
        }
    }

    /**
     * Loads every report joined with its CRCurrentScheduleStatus row and extends each one's counts
     * from its stored LASTDATATIME up to now.
     */
    private void checkAndUpdateCRCurrentData(long executionTime) throws com.adventnet.persistence.DataAccessException {
        getCurrentReportsDO();
        if (!reportDO.isEmpty()) 
        {
            Iterator it = reportDO.getRows("CustomReports");
            while (it.hasNext()) 
            {
                Row customReportRow = (Row)it.next();
                Criteria ct = new Criteria(new Column("CRCurrentScheduleStatus", "REPORTID"), customReportRow.get("REPORTID"), 0);
                Row crcurrentStatRow = reportDO.getRow("CRCurrentScheduleStatus", ct);
                long lastDataTime = -1;
                // A LASTDATATIME of -1 means no completed slice has been recorded, so the report
                // is skipped until one is stored.
                if((Long)crcurrentStatRow.get("LASTDATATIME") != -1)
                {
                try
                {
                    lastDataTime = updateReportCallCount(customReportRow, crcurrentStatRow, false);
                }
                catch(Exception ex)
                {
                    Logger.getLogger(CustomReportsTask.class.getName()).log(Level.SEVERE, " Exception while excuting for report profile " + customReportRow.get("REPORTNAME"), ex);
                }
                }
            }
        }
    }

    /**
     * Replaces reportDO with at most one CustomReports row (Range 0..1) joined to its history
     * status row, filtered to status RUN or RERUN and ordered on REPORTSTARTTIME with the
     * ascending flag false.
     */
    private void getReportsDO() throws DataAccessException {
            Table customReportsTable = new Table("CustomReports");
            Table crhistoryReportTable = new Table("CRHistorySheduleStatus");
            SelectQuery selQuery = new SelectQueryImpl(customReportsTable);
            List colList = new ArrayList();
            colList.add(new Column("CustomReports", "REPORTID"));
            colList.add(new Column("CustomReports", "REPORTNAME"));
            colList.add(new Column("CRHistorySheduleStatus", "STATUS"));
            colList.add(new Column("CRHistorySheduleStatus", "LASTDATATIME"));
            Criteria ct = new Criteria(new Column("CustomReports", "REPORTID"), new Column("CRHistorySheduleStatus", "REPORTID"), 0);
            Criteria runCondition= new Criteria(new Column("CRHistorySheduleStatus", "STATUS"),RUN_STATUS,0);
             Criteria reRunCondition= new Criteria(new Column("CRHistorySheduleStatus", "STATUS"),RERUN_STATUS,0);
            runCondition = runCondition.or(reRunCondition);
            Join join = new Join(customReportsTable, crhistoryReportTable, ct, 1);
            selQuery.addSelectColumn(new Column("CustomReports", "*"));
            selQuery.addSelectColumn(new Column("CRHistorySheduleStatus", "*"));
            selQuery.addJoin(join);
            selQuery.setCriteria(runCondition);
            selQuery.addSortColumn(new SortColumn(new Column("CustomReports", "REPORTSTARTTIME"), false));
            selQuery.setRange(new Range(0, 1));
            reportDO = VoIPCommonUtil.PERSISTENCE.get(selQuery);
    }

    /**
     * Replaces reportDO with all CustomReports rows and their CRCurrentScheduleStatus rows, with
     * no status filter.
     */
    private void getCurrentReportsDO() throws DataAccessException {
        Table customReportsTable = new Table("CustomReports");
        Table crcurrentReportTable = new Table("CRCurrentScheduleStatus");
        SelectQuery selQuery = new SelectQueryImpl(customReportsTable);
        Criteria ct = new Criteria(new Column("CustomReports", "REPORTID"), new Column("CRCurrentScheduleStatus", "REPORTID"), 0);
        Join join = new Join(customReportsTable, crcurrentReportTable, ct, 2);
        selQuery.addSelectColumn(new Column("CustomReports", "*"));
        selQuery.addSelectColumn(new Column("CRCurrentScheduleStatus", "*"));
        selQuery.addJoin(join);
        reportDO = VoIPCommonUtil.PERSISTENCE.get(selQuery);

    }

    /**
     * Counts calls slice by slice and returns the end of the last slice that was counted and
     * stored, or -1 if none was stored.
     */
    private long updateReportCallCount(Row customReportRow, Row crStatusScheduleRow, boolean isHistory) throws Exception {
        if(isHistory)
        {
        // Marks the history row RUNNING with LASTDATATIME -1 before counting starts.
        updateHistoryTableStatus((Long)crStatusScheduleRow.get("REPORTID"),RUNNING_STATUS,-1);
        }
        long starttime,  endtime;
        String reportProfileName = (String) customReportRow.get("REPORTNAME");
        starttime = (Long) customReportRow.get("REPORTSTARTTIME");
        endtime = (Long) customReportRow.get("REPORTENDTIME");
        // The first clamp keeps a stored absolute end time from running past the present.
        if (endtime > System.currentTimeMillis()) {
            endtime = System.currentTimeMillis();
        }
        // Turns a negative (relative) start time into concrete bounds; positive times pass through
        // unchanged.
        long[] timePeriod = CustomTimeHandler.getCustomReportTimePeriod(starttime, endtime);
        starttime = timePeriod[0];
        endtime = timePeriod[1];
        
        if(!isHistory)
        {
            //this will avoid double execution of same day
            starttime = (Long)crStatusScheduleRow.get("LASTDATATIME");
        }
        // Clamped again because a relative period resolved above can end after the present.
        if (endtime > System.currentTimeMillis()) {
            endtime = System.currentTimeMillis();
        }
        // Both bounds are cut to whole minutes; the loop condition uses these, while each slice's
        // end is capped at the unrounded endtime.
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(endtime);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(starttime);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);


        Calendar tempStartTime = Calendar.getInstance();
        tempStartTime.setTimeInMillis(startTime.getTimeInMillis());
        long lastDataTime = -1;
        // Each pass covers from tempStartTime to the end given by getOtherEndTime, capped at
        // endtime, then moves tempStartTime to the next midnight. For a start at 10:30 on one day
        // and an end at 15:00 two days later, the slices begin at 10:30, 00:00 and 00:00, with the
        // last one cut off at 15:00.
        while (tempStartTime.getTimeInMillis() < endTime.getTimeInMillis()) 
        {
            long currentStartTime = tempStartTime.getTimeInMillis();
            long currentEndTime = VoIPCommonQueryUtil.getOtherEndTime(currentStartTime, true);
            if(currentEndTime > endtime)
            {
                currentEndTime = endtime;
            }
            boolean toBreak = getAndUpdateCustomReportCount(customReportRow, currentStartTime, currentEndTime,isHistory);
            if (toBreak) 
            {
                //reason : 1. internal error /DB fault 2. report profile "re-run" issued
                break;
            }
            // Advanced only after a slice is stored, so a break leaves the end of the last good
            // slice.
            lastDataTime = currentEndTime;
            // Setting DATE one higher rolls over into the next month or year because Calendar is
            // lenient by default.
            tempStartTime.set(Calendar.DATE, tempStartTime.get(Calendar.DATE) + 1);
            tempStartTime.set(Calendar.HOUR_OF_DAY, 0);
            tempStartTime.set(Calendar.MINUTE, 0);
            tempStartTime.set(Calendar.SECOND, 0);
            tempStartTime.set(Calendar.MILLISECOND, 0);
        }
        return lastDataTime;
    }

    /**
     * Counts calls in one slice by rendering the report's view in a synthetic request and running
     * its count SQL. Returns true to stop the caller's loop: on an SQL failure (nothing stored) or
     * when the status has become RERUN (this report's data is wiped).
     */
    private boolean getAndUpdateCustomReportCount(Row customReportRow, long currentStartTime, long currentEndTime, boolean isHistory) throws Exception {
        long reportId = (Long) customReportRow.get("REPORTID");
        Map reqParamMap = new HashMap();
        Map attributeMap = new HashMap();
        String reportProfileName = (String) customReportRow.get("REPORTNAME");
        reqParamMap.put("reportProfileName", reportProfileName);
        attributeMap.put("reportProfileName", reportProfileName);
        reqParamMap.put("starttime", currentStartTime);
        attributeMap.put("starttime", currentStartTime);
        reqParamMap.put("endtime", currentEndTime);
        attributeMap.put("endtime", currentEndTime);
        // The view used for a profile is named "<profile>_CustomReports"; the profile name, start
        // and end go into request parameters, attributes and view state parameters.
        String viewName = reportProfileName + "_CustomReports";
        HttpServletRequest req = new HttpReqWrapper("/" + System.getProperty("contextDIR"), reqParamMap, attributeMap);
        ViewContext viewContext = ViewContext.getViewContext(viewName, viewName, req);
        viewContext.setStateParameter("reportProfileName", reportProfileName);
        viewContext.setStateParameter("starttime", currentStartTime);
        viewContext.setStateParameter("endtime", currentEndTime);
        CallViewController cvController = new CallViewController();
        // CallViewController builds the view's SQL from the context, and getCountSQL wraps it into
        // a count query.
        String query = cvController.getSQLString(viewContext);
        String countQuery = cvController.getCountSQL(viewContext, query);
        int count = 0;
        boolean isComplete = false;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = relapi.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(countQuery);
            // If the query returns several rows, the last row's first column wins; with no rows
            // the count stays 0 and the slice still counts as complete.
            while (rs.next()) {
                count = rs.getInt(1);
            }
            isComplete = true;
        } catch (java.sql.SQLException sqle) {
            isComplete = false;
            sqle.printStackTrace();
        }finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (java.sql.SQLException sqle) {
                sqle.printStackTrace();

            }
        }
        boolean toBreak = true;
        if (isComplete) {
            // The status is read from the database, not the cached row, so a RERUN issued while
            // this slice was being counted is noticed here. This is the history status row in both
            // passes.
            String currentStatus = getStatusFromDB(reportId);
            if (!currentStatus.equals(RERUN_STATUS)) {
                toBreak = false;
                updateCountInDB((Long) customReportRow.get("REPORTID"), currentStartTime, currentEndTime, count,isHistory);
            } else {
                // On RERUN the current-status row and all stored counts for the report are removed
                // so the history pass can rebuild them from the start.
                deleteCurrentStatusRow(reportId);
                deleteReportCountData(reportId);
            }
        }
        return toBreak;
    }

    /**
     * Writes one slice's count as an insert-or-update on CustomReportsCallsCount keyed on REPORTID
     * and STATTIME, then records the slice end as the report's progress. STATTIME is the day-table
     * statistics time of the slice start, so a second count for the same bucket replaces
     * CALLCOUNT.
     */
    private void updateCountInDB(long reportId, long currentStartTime, long currentEndTime, int count, boolean isHistory) throws Exception {
        VqmDO dObj = new VqmDO();
        VqmRow crDataRow = new VqmRow("CustomReportsCallsCount");
        crDataRow.set("REPORTID", reportId);
        crDataRow.set("STATTIME", StatMaintainer.getStatisticsTimeForDayTable(currentStartTime));
        crDataRow.set("CALLCOUNT", count);
        dObj.addRow(crDataRow);
        Iterator it = dObj.getRows("CustomReportsCallsCount");
        String sql = VoIPCommonUtil.getInsertOrUpdateQuery("CustomReportsCallsCount", it, null, null, new String[]{"CALLCOUNT"}, null, new String[]{"REPORTID", "STATTIME"});
        Connection conn = null;
        try {
            conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
            LOGGER.log(Level.FINE, "Query to insert/update information : {0}.", sql);
            VoIPCommonUtil.RELATIONALAPI.execute(conn, sql);
            if(isHistory)
            {
            // The history pass keeps the status RUNNING while recording progress; only
            // checkAndUpdateCRHistoryData sets COMPLETE.
            updateHistoryTableStatus(reportId,RUNNING_STATUS,currentEndTime);
            }
            else
            {
                updateCurrentCustomTableStatus(reportId, currentEndTime);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to execute insert/update query : {0}.", sql);
            throw new DataAccessException("Exception while updating Report Call Count  information.", e);
        } finally {
            VoIPCommonUtil.safeClose(null, conn);
        }
    }

    /**
     * Finds the report's status row in the cached reportDO by REPORTID and updates it; if reportDO
     * does not hold that row, nothing is written.
     */
    private void updateHistoryTableStatus(long reportId, String status, long lastDataTime) throws Exception {
        Row crTempRow = new Row("CRHistorySheduleStatus");
        crTempRow.set("REPORTID", reportId);
        Row crhistoryStatRow = reportDO.getRow("CRHistorySheduleStatus", crTempRow);
        if (crhistoryStatRow != null) {
            updateHistoryTableStatus(crhistoryStatRow, status, lastDataTime);
        }
    }
    
    /**
     * Reads the current STATUS for a report from CRHistorySheduleStatus, bypassing the cached
     * reportDO.
     */
    private String getStatusFromDB(long reportId) throws DataAccessException
    {
        Criteria ct = new Criteria(new Column("CRHistorySheduleStatus", "REPORTID"),reportId,0);
        DataObject crHistoryDO = VoIPCommonUtil.PERSISTENCE.get("CRHistorySheduleStatus",ct);
        return (String)crHistoryDO.getRow("CRHistorySheduleStatus").get("STATUS");
    }

    /**
     * Stores LASTDATATIME for the current pass, updating the existing CRCurrentScheduleStatus row
     * or adding one when none exists for the report.
     */
    private void updateCurrentCustomTableStatus(long reportId, long lastDataTime) throws Exception {
        Row crTempRow = new Row("CRCurrentScheduleStatus");
        crTempRow.set("REPORTID", reportId);
        DataObject dObj = VoIPCommonUtil.PERSISTENCE.get("CRCurrentScheduleStatus",crTempRow);
        Row crcurrentStatRow = dObj.getRow("CRCurrentScheduleStatus");
        if(crcurrentStatRow != null)
        {
            crcurrentStatRow.set("LASTDATATIME", lastDataTime);
            dObj.updateRow(crcurrentStatRow);
            VoIPCommonUtil.PERSISTENCE.update(dObj);
        }
        else
        {
            crTempRow.set("LASTDATATIME", lastDataTime);
            dObj.addRow(crTempRow);
            VoIPCommonUtil.PERSISTENCE.add(dObj);
        }
    }

    /**
     * Changes STATUS and LASTDATATIME on a row held by reportDO and saves the whole reportDO.
     */
    private void updateHistoryTableStatus(Row crhistoryStatRow, String status, long lastDataTime) throws Exception {
        crhistoryStatRow.set("STATUS", status);
        crhistoryStatRow.set("LASTDATATIME", lastDataTime);
        reportDO.updateRow(crhistoryStatRow);
        VoIPCommonUtil.PERSISTENCE.update(reportDO);
    }

    /**
     * Inserts or updates the report's CRCurrentScheduleStatus row with the history pass's last
     * data time. When lastDataTime is -1 (no slice stored), the current pass will skip the report.
     */
    private void doPostUpdation(long reportId, long lastDataTime) throws DataAccessException {
        Row crCurrentRow = new Row("CRCurrentScheduleStatus");
        crCurrentRow.set("REPORTID", reportId);
        DataObject dObj = VoIPCommonUtil.PERSISTENCE.get("CRCurrentScheduleStatus",crCurrentRow);
        Row crCurrentDBRow = dObj.getRow("CRCurrentScheduleStatus");
        if(crCurrentDBRow != null)
        {
            crCurrentDBRow.set("LASTDATATIME", lastDataTime);
            dObj.updateRow(crCurrentDBRow);
            VoIPCommonUtil.PERSISTENCE.update(dObj);
        }
        else
        {
            crCurrentRow.set("LASTDATATIME", lastDataTime);
            dObj.addRow(crCurrentRow);
            VoIPCommonUtil.PERSISTENCE.add(dObj);
        }
    }

    /**
     * Removes every stored per-day count for the report.
     */
    public static void deleteReportCountData(long reportId) throws DataAccessException {
        Criteria ct = new Criteria(new Column("CustomReportsCallsCount", "REPORTID"), reportId, 0);
        DataObject dObj = VoIPCommonUtil.PERSISTENCE.get("CustomReportsCallsCount", ct);
        dObj.deleteRows("CustomReportsCallsCount", ct);
        VoIPCommonUtil.PERSISTENCE.update(dObj);
    }

    /**
     * Removes the report's CRCurrentScheduleStatus row, so the current pass stops including the
     * report until doPostUpdation adds the row again.
     */
    public static void deleteCurrentStatusRow(long reportId) throws DataAccessException {
        Criteria ct = new Criteria(new Column("CRCurrentScheduleStatus", "REPORTID"), reportId, 0);
        DataObject dObj = VoIPCommonUtil.PERSISTENCE.get("CRCurrentScheduleStatus", ct);
        dObj.deleteRows("CRCurrentScheduleStatus", ct);
        VoIPCommonUtil.PERSISTENCE.update(dObj);
    }
 
    public void stopTask() throws TaskExecutionException {
    }
    
        /**
         * Moves the history task's next run to about a minute after scheduleTime, using only the
         * first task input. The new time is scheduleTime + 60 s, unless the existing next run is
         * later than scheduleTime by under 120 s, in which case it is kept. With a next run at
         * scheduleTime + 90 s it stays; at + 300 s, or at any time not after scheduleTime, it
         * becomes scheduleTime + 60 s. Nothing happens when the task has no input.
         */
        public static void updateHistoryScheduleTime(long scheduleTime) throws Exception{
        Scheduler sch = new SchedulerBean();
        List taskInputList = sch.getAllTaskInput(CRHISTORYSCHEDULENAME, CRHISTORYTASKNAME);
        if(!taskInputList.isEmpty()){
        // The task is unscheduled before its input is changed and is scheduled again with the
        // updated DataObject afterwards.
        sch.unscheduleTask(CRHISTORYSCHEDULENAME, CRHISTORYTASKNAME);
        DataObject taskDO = (DataObject)taskInputList.get(0);
        Row taskInputRow = taskDO.getRow("Task_Input");
        long nextScheduleTime = ((Timestamp)taskInputRow.get("SCHEDULE_TIME")).getTime();
        long updateTime = scheduleTime + 60000;
        if(nextScheduleTime > scheduleTime){
            long diff = nextScheduleTime - scheduleTime;
            if(diff < 120000){
                updateTime  = nextScheduleTime;
            }
        }
        taskInputRow.set("SCHEDULE_TIME", new Timestamp(updateTime));
        taskDO.updateRow(taskInputRow);
        VoIPCommonUtil.PERSISTENCE.update(taskDO);
        sch.scheduleTask(CRHISTORYSCHEDULENAME, CRHISTORYTASKNAME, taskDO);
        }
    }
}
