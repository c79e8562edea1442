/*
 * Scheduled task that marks, for each phone ID or IP address, which top-N lists it fell into for
 * one hour or one day. executeTask reads the schedule name to choose hourly or daily mode and
 * phone-ID or IP mode. fillHourValues then finds the dated TZS_ source table, makes sure the
 * HRSTAT_/DRSTAT_ report table exists, and runs one ordered LIMIT query per key of
 * tableOperationMap. addToDO merges each returned ID into the shared dObj by setting that key's
 * column to 1. insertDO persists the whole object once every query has run.
 */
package com.adventnet.voip.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CannedReportsTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(CannedReportsTask.class.getName());   
    /**
     * Maps each report-table flag column to the SQL ORDER BY expression and direction that ranks
     * the TZS rows for it. The key set drives the loop in fillHourValues, so adding an entry adds
     * both a query and a flag column to fill.
     */
    public static Map<String, String[]> tableOperationMap = new HashMap<String, String[]>();
    
    private static final String SORTING_ASC = " ASC ";
    private static final String SORTING_DESC = " DESC ";
    /**
     * Each quality expression has two sort keys. The CASE key puts rows with no QoS samples (CASE
     * 1) after rows with samples, because the appended direction applies only to the ROUND key and
     * the CASE key sorts ascending by default. NULLIF makes the average NULL instead of dividing
     * by zero.
     */
    private static final String MOS_COLUMN = " CASE WHEN (QOSINSTATCOUNT+QOSOUTSTATCOUNT)=0 THEN 1 ELSE 0 END, ROUND((TOTALINMOS+TOTALOUTMOS)/NULLIF(QOSINSTATCOUNT+QOSOUTSTATCOUNT,0),1) ";
    private static final String DELAY_COLUMN= " CASE WHEN (QOSINSTATCOUNT+QOSOUTSTATCOUNT)=0 THEN 1 ELSE 0 END, ROUND((TOTALINDELAY+TOTALOUTDELAY)/NULLIF(QOSINSTATCOUNT+QOSOUTSTATCOUNT,0),0) ";
    private static final String JITTER_COLUMN= " CASE WHEN (QOSINSTATCOUNT+QOSOUTSTATCOUNT)=0 THEN 1 ELSE 0 END, ROUND((TOTALINJITTER+TOTALOUTJITTER)/NULLIF(QOSINSTATCOUNT+QOSOUTSTATCOUNT,0),0) ";
    private static final String LOSS_COLUMN= " CASE WHEN (QOSINSTATCOUNT+QOSOUTSTATCOUNT)=0 THEN 1 ELSE 0 END, ROUND((TOTALINPACKLOSS+TOTALOUTPACKLOSS)/NULLIF(QOSINSTATCOUNT+QOSOUTSTATCOUNT,0),0) ";
    
    public static final String PHONEID_HOURLYTABLE = "HRSTAT_PHONEID";
    public static final String IP_HOURLYTABLE = "HRSTAT_IP";
    public static final String PHONEID_DAILYTABLE = "DRSTAT_PHONEID";
    public static final String IP_DAILYTABLE = "DRSTAT_IP";
    
    private static final String URL_HOURLY_SCHEDULE = "CannedReportsURLHourlyTask";
    private static final String IP_HOURLY_SCHEDULE = "CannedReportsIPHourlyTask";
    private static final String URL_DAILY_SCHEDULE = "CannedReportsURLDailyTask";
    private static final String IP_DAILY_SCHEDULE = "CannedReportsIPDailyTask";
    
    /**
     * Row limits for the top-N queries: 25 IDs per list for hourly runs and 1000 for daily runs.
     */
    public static final int HOUR_LIMIT = 25;
    public static final int DAY_LIMIT = 1000;
    
    
    static{
    	tableOperationMap.put("ISINCALLS", new String[] {"SUCCESSINCALLS",SORTING_DESC});
    	tableOperationMap.put("ISOUTCALLS", new String[] {"SUCCESSOUTCALLS",SORTING_DESC});
        tableOperationMap.put("ISTOTALCALLS", new String[] {"(SUCCESSINCALLS+SUCCESSOUTCALLS)",SORTING_DESC});
    	tableOperationMap.put("ISINDURATION", new String[] {"TOTALINDURATION",SORTING_DESC});
    	tableOperationMap.put("ISOUTDURATION", new String[] {"TOTALOUTDURATION",SORTING_DESC});
        tableOperationMap.put("ISTOTALDURATION", new String[] {"(TOTALOUTDURATION+TOTALINDURATION)",SORTING_DESC});
    	tableOperationMap.put("ISINOCTETS", new String[] {"INOCTETCOUNT",SORTING_DESC});    	
    	tableOperationMap.put("ISOUTOCTETS", new String[] {"OUTOCTETCOUNT",SORTING_DESC});
        tableOperationMap.put("ISTOTALOCTETS", new String[] {"(INOCTETCOUNT+OUTOCTETCOUNT)", SORTING_DESC});
        // Good MOS ranks the highest values first, while good delay, jitter and loss rank the
        // lowest values first. Each POOR entry reverses the direction of its GOOD counterpart.
        tableOperationMap.put("ISGOODMOS", new String[] {MOS_COLUMN, SORTING_DESC});
        tableOperationMap.put("ISGOODDELAY", new String[] {DELAY_COLUMN, SORTING_ASC});
        tableOperationMap.put("ISGOODJITTER", new String[] {JITTER_COLUMN, SORTING_ASC});
        tableOperationMap.put("ISGOODLOSS", new String[] {LOSS_COLUMN, SORTING_ASC});
        tableOperationMap.put("ISPOORMOS", new String[] {MOS_COLUMN, SORTING_ASC});
        tableOperationMap.put("ISPOORDELAY", new String[] {DELAY_COLUMN, SORTING_DESC});
        tableOperationMap.put("ISPOORJITTER", new String[] {JITTER_COLUMN, SORTING_DESC});
        tableOperationMap.put("ISPOORLOSS", new String[] {LOSS_COLUMN, SORTING_DESC});
    }
    
    /**
     * Holds report rows across all queries of a run, so an ID found by several queries gets a
     * single row with several flags set.
     */
    private WritableDataObject dObj = null;
    
    public CannedReportsTask() throws DataAccessException{
        dObj = (WritableDataObject) VoIPCommonUtil.PERSISTENCE.constructDataObject();
    }
    
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try{
            long executionTime = taskContext.getCurrentScheduleTime();
            long scheduleId = taskContext.getScheduleID();
            
            Criteria scheduleNameCrit = new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            // Expects a Schedule row for this ID; its name alone selects the mode.
            String scheduleName = (String)VoIPCommonUtil.PERSISTENCE.get("Schedule", scheduleNameCrit).getRow("Schedule").get("SCHEDULE_NAME");
            
            boolean isHourly = true;
            boolean isPhoneId = true;
            // Any name other than the two daily schedules is treated as hourly, and any name other
            // than the two IP schedules as phone-ID mode. For example, CannedReportsIPDailyTask
            // gives isHourly false and isPhoneId false.
            if(scheduleName.equals(URL_DAILY_SCHEDULE) || scheduleName.equals(IP_DAILY_SCHEDULE)){
                isHourly = false;
            }
            if(scheduleName.equals(IP_HOURLY_SCHEDULE) || scheduleName.equals(IP_DAILY_SCHEDULE)){
                isPhoneId = false;
            }
            
            fillHourValues(executionTime, isPhoneId, isHourly);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, " Exception occured while executing the task", ex);
        }
    }
    
    public void stopTask() throws TaskExecutionException{
        
    }

    public void fillHourValues(long executionTime, boolean isPhoneId, boolean isHourly) throws Exception{
        // This time selects which dated TZS table to read, and near midnight it may fall on the
        // previous day.
        long timeToQuery = getTzStatTableTime(executionTime, isHourly);
        String critColumn = "PHONEID";
        if(isPhoneId == false){
            critColumn = "IPADDRESS";
        }
        
        // The source table is TZS_PHONEID or TZS_IPADDRESS for the chosen date. If that table does
        // not exist, the run ends without writing anything.
        String tzsTableName = DateBasedTablesUtil.getDateBasedTable("TZS_"+critColumn, timeToQuery);
        
        if(! DateBasedTablesUtil.isDateBasedTableAvailable(tzsTableName)){
            return;
        }
        
        String templateTableName = "HRSTAT_";
        if(isHourly == false){
            templateTableName = "DRSTAT_";
        }
        
        if(isPhoneId){
            templateTableName += "PHONEID";
        }else{
            templateTableName += "IP";
        }
        
        // Returns the dated report table name, creating the table from the template if needed. All
        // rows added later use this name.
        String tableName = DateBasedTablesUtil.checkAndCreateTable(templateTableName, timeToQuery); 
        // STATTIME is computed for both modes, but addToDO stores it only for hourly runs.
        long statTime = getStatTime(executionTime);
        for(String reportTablecolumn: tableOperationMap.keySet()){
            executeTopNColumn(reportTablecolumn, tableName, tzsTableName, critColumn, statTime, isHourly);
        }
        // Persists once, after all queries, so every flag from this run is written together.
        insertDO();
    }
   
    private void executeTopNColumn(String reportTablecolumn, String tableName, String tzsTable, String critColumn, long executionTime, boolean isHourly) throws Exception{
        
        String[] queryProps = tableOperationMap.get(reportTablecolumn);
        int limit = HOUR_LIMIT;
        if(isHourly == false){
            limit = DAY_LIMIT;
        }
        // Example: ISGOODDELAY in hourly phone-ID mode builds "SELECT PHONEID FROM <TZS table>
        // ORDER BY CASE ... END, ROUND(...) ASC LIMIT 25". The selected column is the one addToDO
        // keys rows by.
        String query = " SELECT "+critColumn+" FROM "+tzsTable+" ORDER BY "+queryProps[0]+" "+queryProps[1]+" LIMIT "+limit; 
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt  = null;
        ResultSet rs = null;
        try{
            conn = relapi.getConnection(); 
            stmt = conn.createStatement();
            // Each returned ID is merged into dObj in ranking order. Rows already present are
            // updated rather than duplicated.
            rs = stmt.executeQuery(query);
            while(rs.next()){
                Object colVal = rs.getObject(1);
                addToDO(critColumn, reportTablecolumn, colVal, tableName, executionTime, isHourly);
            }
        }catch(SQLException sqle){
            sqle.printStackTrace();
        }finally{
            // Closes the result set, then the statement, then the connection: the reverse of the
            // order they were opened.
            try{
                if(rs!= null){
                    rs.close();
                }
                if(stmt != null){
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            }catch(SQLException sqle){
                sqle.printStackTrace();
            }
        }
    }
    
    private void addToDO(String critColumn, String reportTablecolumn, Object colVal, String tableName, long executionTime, boolean isHourly) throws Exception{
        // Looks for a row already added to dObj for this ID in this report table.
        Criteria colValCrit = new Criteria(new Column(tableName, critColumn), colVal, QueryConstants.EQUAL );
        Row rowFromDO = dObj.getRow(tableName, colValCrit);
        if(rowFromDO == null){
            Row reportTableRow = new Row(tableName);
            reportTableRow.set(critColumn, colVal);
            // A new row gets only the ID, this flag and, for hourly tables, STATTIME. Daily rows
            // get no STATTIME from this code.
            reportTableRow.set(reportTablecolumn, 1 );
            if(isHourly){
                reportTableRow.set("STATTIME", executionTime );
            }
            dObj.addRow(reportTableRow);
        }else{
            if(isHourly){
                rowFromDO.set("STATTIME", executionTime );
            }
            // An existing row keeps the flags set by earlier queries and gains this one.
            rowFromDO.set(reportTablecolumn, 1);
        }
    }
    
    private void insertDO() throws Exception{
        VoIPCommonUtil.PERSISTENCE.add(dObj);
    }
    
    /**
     * Returns the time used to pick the TZSTATS table to query.
     * 
     * 1. For Hourly ReportTables the execution time is returned, unless the
     * time half an hour earlier falls on a different day; then that earlier time is returned.
     * 
     * 2. For Daily ReportTables the execution time minus 23 hours 59 minutes is returned.
     */
    private long getTzStatTableTime(long executionTime, boolean isHourly){
        Calendar executionCal = Calendar.getInstance();
        executionCal.setTimeInMillis(executionTime);
        
        // Example: a run at 00:10 on the 5th checks 23:40 on the 4th. The day differs, so the
        // 4th's table is read, while a run at 14:00 returns 14:00. Only DAY_OF_MONTH is compared,
        // and it still differs across a month end.
        if(isHourly){
            long previousHourTime = executionTime - (30*60*1000);
            Calendar previousHourCal = Calendar.getInstance();
            previousHourCal.setTimeInMillis(previousHourTime);
            if(executionCal.get(Calendar.DAY_OF_MONTH) == previousHourCal.get(Calendar.DAY_OF_MONTH)){
                return executionTime;
            }else{
            	return previousHourTime;
            	}
        }else{
            // 23h59m is 86,340,000 ms, which fits in int arithmetic. A daily run at 00:05 on the
            // 5th yields 00:06 on the 4th, so the 4th's table is chosen.
            executionCal.setTimeInMillis(executionTime - ((23*3600*1000)+(59*60*1000)));
            return executionCal.getTimeInMillis();
        }
    }
    
    /**
     * Returns the time stored as STATTIME in the report tables.
     * 
     * The execution time is returned, unless the time half an hour earlier
     * falls on a different day; then 23:59:59 of that earlier day is returned.
     */
    private long getStatTime(long executionTime){
        Calendar executionCal = Calendar.getInstance();
        executionCal.setTimeInMillis(executionTime);
        long previousHourTime = executionTime - (30*60*1000);
        Calendar previousHourCal = Calendar.getInstance();
        previousHourCal.setTimeInMillis(previousHourTime);
        // Uses the same half-hour day test as getTzStatTableTime, so STATTIME and the table choice
        // agree.
        if(executionCal.get(Calendar.DAY_OF_MONTH) == previousHourCal.get(Calendar.DAY_OF_MONTH)){
            return executionTime;
        }else{
        	// Example: a run at 00:15:00.000 on the 5th gives 23:59:59.000 on the 4th. The
        	// millisecond field is not reset, so it keeps the value from the run time.
        	previousHourCal.set(Calendar.HOUR_OF_DAY, 23);
        	previousHourCal.set(Calendar.MINUTE, 59);
        	previousHourCal.set(Calendar.SECOND, 59);
            return previousHourCal.getTimeInMillis();
        }
    }
    
}
