/*
 * Summarizes failed-call cause codes per day when the task's schedule is named
 * CallCausecodeDailyTask. executeTask finds the schedule name from the task's schedule ID and
 * calls updateCausecodeSummary. That method picks the finished days not yet summarized and totals
 * each day's cause code table through fillCausecodeSummary. The resulting rows are buffered in a
 * shared static VQDataStore that is stored once per run. init must create that store before any
 * summary runs, and executeTask and updateCausecodeDetails both call it first. deleteScheduler
 * removes Schedule rows by schedule name.
 */
package com.adventnet.voip.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DailySchedulerTask implements Task {
    private static final Logger LOGGER = Logger.getLogger(DailySchedulerTask.class.getName());
    private static final String CAUSECODE_DAILY_SCHEDULE = "CallCausecodeDailyTask";
    /**
     * Shared by every run and null until init runs, so callers of updateCausecodeSummary must run
     * init first.
     */
    private static VQDataStore dailyStore = null;
    /**
     * Lets init build the store only on its first call; later calls reuse the same store.
     */
    private static boolean createDataStore = true;
    private static void init() {
        if(createDataStore) {
            dailyStore = new VQDataStore("DAILY_SCHEDULE");
            createDataStore = false;
        }
    }
    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            DailySchedulerTask.init();
            final long curSchTime = tc.getCurrentScheduleTime();
            final long schId = tc.getScheduleID();
            // Selects the Schedule row for the schedule that fired this run, so only the cause
            // code schedule triggers the summary.
            final Criteria sc = new Criteria(new Column("Schedule", "SCHEDULE_ID"), (Object)schId, 0);
            DataObject sch_DO = VoIPCommonUtil.PERSISTENCE.get("Schedule", sc);
            Row row = sch_DO.getRow("Schedule");
            String scheduleName = (String) row.get("SCHEDULE_NAME");
            if (scheduleName.equals(CAUSECODE_DAILY_SCHEDULE)) {
                updateCausecodeSummary();
            }
            return;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Exception occured while executing the task", ex);
            return;
        }
    }   

    @Override
    public void stopTask() throws TaskExecutionException {
    }
     /**
      * Chooses which day tables to summarize. When the summary table already has rows, only days
      * whose CALLSTATTIME is later than the newest summarized STATISTICSTIME are read; when it is
      * empty, every day in CALLSTATDAYSUMMARY is considered. Requires init to have run so that
      * dailyStore exists.
      */
     public static void updateCausecodeSummary() throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        DataObject dao = VoIPCommonUtil.PERSISTENCE.get("CallCausecodeStatDaySummary", (com.adventnet.persistence.Row) null);
        String daysQuery = null;
        if (dao.getRow("CallCausecodeStatDaySummary") != null) {
            long lastTime = getLastUpdatedTime();
            // -1 comes back only when the newest time could not be read, so the run ends before
            // any day could be summarized a second time.
            if (lastTime == -1) {
                LOGGER.log(Level.WARNING, "Last summarized time could not be read, skipping this run");
                return;
            }
            daysQuery = "SELECT CALLSTATTIME FROM CALLSTATDAYSUMMARY WHERE CALLSTATTIME > "+lastTime;
        } else {
            daysQuery = "SELECT CALLSTATTIME FROM CALLSTATDAYSUMMARY";
        }
        // Keyed by day time, so a day listed twice is summarized once, in ascending day order.
        Map causeCodeDayTalbes = new TreeMap();
        try {
            conn = relapi.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(daysQuery);
            while (rs.next()) {
                long dateTime = rs.getLong(1);
                String causecodeTable = DateBasedTablesUtil.getDateBasedTable("CallCausecodeStat", dateTime);
                Date curDay = new Date();
                long curDayTime = StatMaintainer.getStatisticsTimeForDayTable(curDay.getTime());
                // Today's day is left out so a partial day is never summarized. The lower bound
                // only advances to days already summarized, so today is picked up on a later run.
                // A day with no failed calls has no cause code table and is left out too.
                if( dateTime != curDayTime && DateBasedTablesUtil.isDateBasedTableAvailable(causecodeTable)) {
                    causeCodeDayTalbes.put(dateTime, causecodeTable); 
                }
            }
        } catch (SQLException sqle) {
            // A failure while listing days is only printed; days collected before it are still
            // summarized below.
            sqle.printStackTrace();
        } finally {
            VoIPCommonUtil.safeClose(rs, stmt, conn);
        }
        if(causeCodeDayTalbes.isEmpty() == false) {
            LOGGER.log(Level.INFO, "Updating Call cause code summary details..");
            Iterator<Long> itr = causeCodeDayTalbes.keySet().iterator();
            while(itr.hasNext()) {
                long dayTableTime = itr.next();
                try {
                    fillCausecodeSummary((String)causeCodeDayTalbes.get(dayTableTime), dayTableTime);
                } catch (SQLException sqle) {
                    // fillCausecodeSummary rethrows only SQLException here; any other exception
                    // leaves this method and skips the store call below.
                    LOGGER.log(Level.WARNING, "Cause code summary failed for day " + dayTableTime, sqle);
                    break;
                }
            }
            // Rows from the filled days are stored in one go. Filling stops at the first day that
            // fails, so later days wait for it. Nothing is stored when no day qualifies.
            dailyStore.store();
        }
    }
     /**
      * Returns the newest STATISTICSTIME in the day summary table, which marks the last day
      * summarized. Gives -1 when the query fails or returns no row, and closes the connection in
      * every case.
      */
     private static long getLastUpdatedTime() throws DataAccessException {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        String maxTimeQuery = "SELECT MAX(STATISTICSTIME) FROM CALLCAUSECODESTATDAYSUMMARY";
        try {
            conn = relapi.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(maxTimeQuery);
            if (rs.next()) {
                return rs.getLong(1);
            }

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            VoIPCommonUtil.safeClose(rs, stmt, conn);
        }
        return -1;
    }

    /**
     * Totals the day's CALLCOUNT per PROTOCOLCODEINDEX, largest first, and makes one summary row
     * per code with the day time, code index and total in columns 1 to 3. For example, source rows
     * (5, 3), (5, 2) and (7, 1) become (day, 5, 5) and (day, 7, 1). Rows reach dailyStore only
     * after the whole result set is read, and a SQLException is rethrown so the caller stops at
     * this day.
     */
    private static void fillCausecodeSummary(String causeCodeDayTable,long dayTableTime) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        String causecodeQuery = "SELECT PROTOCOLCODEINDEX, SUM(CALLCOUNT) causecodecount FROM " + causeCodeDayTable + " GROUP BY PROTOCOLCODEINDEX ORDER BY causecodecount DESC";

        try {
            conn = relapi.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(causecodeQuery);
            List causeCodeRows = new ArrayList();
            while (rs.next()) {
                VqmRow causeCodeRow = new VqmRow("CallCausecodeStatDaySummary");
                long protocolIndex = rs.getLong(1);
                int callcount = rs.getInt(2);
                causeCodeRow.set(1,dayTableTime);
                causeCodeRow.set(2,protocolIndex);
                causeCodeRow.set(3,callcount);
                causeCodeRows.add(causeCodeRow);
            }
            for (int i = 0; i < causeCodeRows.size(); i++) {
                dailyStore.addRow((VqmRow) causeCodeRows.get(i));
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw sqle;
        } finally {
            VoIPCommonUtil.safeClose(rs, stmt, conn);
        }
    }
    /**
     * Entry point for running the summary outside the scheduler; it creates the store that
     * updateCausecodeSummary needs before calling it.
     */
    public  static void updateCausecodeDetails() throws Exception {
        DailySchedulerTask.init();
        DailySchedulerTask.updateCausecodeSummary();
    }

    /**
     * Fetches the Schedule rows whose column 2 equals the given name and removes them from that
     * data object with a criteria on SCHEDULE_ID. It then writes the changed object back through
     * updateDOInPersistence.
     */
    public static void deleteScheduler(String sheduleName)throws Exception{
        Persistence persistence = VoIPCommonUtil.PERSISTENCE;
          DataObject scheldule_TODEL_DO = new WritableDataObject();
          Column schCol = new Column("Schedule",2);
          Criteria schCri = new Criteria(schCol, sheduleName, 0);
          scheldule_TODEL_DO = persistence.get("Schedule",schCri);
          Criteria dummyCri = new Criteria(new Column("Schedule", "SCHEDULE_ID"), "-1", 1);
          scheldule_TODEL_DO.deleteRows("Schedule", dummyCri);
          VoIPCommonUtil.updateDOInPersistence(scheldule_TODEL_DO);
    }
    
}
