/*
 * Gathers the figures that alarm profiles are checked against and records the resulting alarms.
 * The metric methods each build SQL over call detail, QoS, traffic or concurrent-call tables for a
 * time window and pass it through VoIPCommonQueryUtil.getMultiJoinQuery. getAlarmAvgMultiDayQuery
 * then wraps it in an outer query that folds the inner rows into one row, which the method runs on
 * its own RelationalAPI connection and returns either as a single value or as an array read by
 * position. generateAlarm persists an Alarm row with its AlarmInfo row, and generateClearAlarm
 * uses it for every profile queued in GenerateAlarmTask. executeIncompleteCallAlarm keeps a CALLID
 * cursor and an incomplete-call run count in static fields across calls, hands crossed thresholds
 * to executeIncompleteAlarmWorkFlow and then clears the run. Threshold, code and range values from
 * callers enter the SQL text through toSqlNumber or toSqlNumberList.
 */
package com.adventnet.voip.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.alarm.GenerateAlarmTask;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlarmHandler {
    private static Logger out = Logger.getLogger(AlarmHandler.class.getName());
    
    static WorkEngine we = null;
    /**
     * Length of the current run of consecutive incomplete calls seen by
     * executeIncompleteCallAlarm; it carries over between runs of that method and drops to 0 when
     * a call of another status ends the run.
     */
    static int incompleteCallCount = 0;
    /**
     * Value of incompleteCallCount at the last workflow evaluation; executeIncompleteAlarmWorkFlow
     * compares thresholds against it so that a threshold fires when it is crossed rather than on
     * every check.
     */
    static int incompleteCallPreviousCount = 0;
    /**
     * Init time of the first call in the current incomplete run, used as the start of the workflow
     * and clear-alarm window; 0 while no run is open.
     */
    static long starttimeForIncomCalls = 0;
    static long previousInitTime = 0;
    /**
     * Init-time cursor for executeIncompleteCallAlarm, starting at server start so earlier calls
     * are not read; after each row it holds that row's init time.
     */
    static long lastIncomAlarmQueriedStartTime = VoIPCommonUtil.serverStarttimeMillis;
    /**
     * CALLID cursor paired with the time cursor above; the next batch only reads calls with a
     * larger CALLID, so a call is not counted twice.
     */
    static long lastIncomAlarmQueriedCallID = 0;
    /**
     * Resource bundle for alarm message text, read by generateClearAlarm; it stays null when
     * construction fails, since the error below is only logged.
     */
    public static VQResourceBundle bnd = null;
    static {
        try{
            bnd = new VQResourceBundle();
        }
        catch(Exception exc) {
            out.log(Level.INFO,"Unable to initialize the VQResourceBundle",exc);
        }
    }

    
    
    /**
     * utility function to add row to DB
     * @param rowToAdd row that has to be added
     * @return false if the row is null, true otherwise
     * @throws Exception
     */
    public static boolean addRowToDB(Row rowToAdd) throws Exception {
        if (rowToAdd == null) {
            return false;
        }
        // Persistence.add takes a data object, so the single row is wrapped in a new writable one
        // and stored through the shared VoIPCommonUtil.PERSISTENCE instance.
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(rowToAdd);
        Persistence persistence = VoIPCommonUtil.PERSISTENCE;
        persistence.add(dataObject);
        return true;
    }
    
    
    /**
     * utility function to get participant details
     * @param participantID participant ID
     * @return Returns Participant Details Row
     * @throws DataAccessException
     */
    public static Row getParticipantDetails(Long participantID) throws DataAccessException {
        Column column = new Column("Participant", 1);
        // Filters column 1 of Participant by participantID with comparator 0 and selects all
        // columns; the row returned is whatever getRow yields for Participant from the fetched
        // data object.
        Criteria criteria = new Criteria(column, participantID, 0);
        
        Table participantTable = new Table("Participant");
        SelectQuery selectQuery = new SelectQueryImpl(participantTable);
        selectQuery.setCriteria(criteria);
        
        selectQuery.addSelectColumn(new Column("Participant", "*"));
        DataObject dataObject = DataAccess.get(selectQuery);
        Row participantRow = dataObject.getRow("Participant");
        return participantRow;
    }
    
    /**
     * utility function to generate alarm
     * @param profileID 
     * @param message 
     * @param severity 
     * @param callCount 
     * @param paramVal 
     * @param startTime 
     * @param endTime the current time is used when null
     * 
     * @return DataObject
     * @throws Exception
     */
    public static DataObject generateAlarm( Long profileID, String message, Integer severity, Long callCount, Object paramVal,Long startTime, Long endTime) throws Exception {
        // The creation time is read once here and stored in Alarm column 4; a missing endTime is
        // filled below by a second clock read.
        Long createdTime = new Long(System.currentTimeMillis());
        Row alarmRow = new Row("Alarm");
        alarmRow.set(2, severity);
        alarmRow.set(3, message);
        alarmRow.set(4, createdTime);
        alarmRow.set(5, profileID);
        Row alarmInfoRow = new Row("AlarmInfo");
        // Column 1 of the new Alarm row is copied into AlarmInfo column 1 so the two rows share
        // that value; both are then stored in one data object.
        alarmInfoRow.set(1, alarmRow.get(1));
        alarmInfoRow.set(5, callCount);
        alarmInfoRow.set(2, paramVal);
        // Both branches store startTime unchanged in column 3; only ENDTIME differs, falling back
        // to the current time when no endTime is given.
        if(endTime == null){
            alarmInfoRow.set(3, startTime);
            alarmInfoRow.set("ENDTIME", new Long(System.currentTimeMillis()));
        }else{
            alarmInfoRow.set(3, startTime);
            alarmInfoRow.set("ENDTIME", endTime);
        }
        
        
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(alarmRow);
        dataObject.addRow(alarmInfoRow);
        // Both rows are persisted in a single call through VoIPCommonUtil, and the same data
        // object is handed back to the caller.
        VoIPCommonUtil.addDOInPersistence(dataObject);
        out.log(Level.FINER, "Alarm Generated for Profile- " + profileID + " with severityVal "+ severity);
       
        return dataObject;
    }
    
    /**
     * Returns the "starttime" and "endtime" of the given duration ending now.
     */
    public static HashMap getTimeRange(int duration, String durationUnit) {
            long endTimeLong = System.currentTimeMillis();
            long timeInSeconds = 0L;
            // Unit names are matched exactly and case-sensitively; any other unit leaves
            // timeInSeconds at 0, so starttime equals endtime and the range is empty.
            if (durationUnit.equals("minute")) {
                 timeInSeconds = 60;
                }
            else if(durationUnit.equals("hour")) {
                 timeInSeconds = 3600;
                }
            else if(durationUnit.equals("day")) {
                 timeInSeconds = 86400;
                }
            else if(durationUnit.equals("week")) {
                 timeInSeconds = 604800;
                }
           
            HashMap timeHash = new HashMap();
            // The product is computed in long because timeInSeconds and 1000L are long; for
            // duration 2 and unit hour it is 2 * 3600 * 1000 = 7,200,000 ms, so starttime lies two
            // hours before now.
            long starttime = endTimeLong - ( duration * timeInSeconds*1000L );
            timeHash.put("starttime", starttime);
            timeHash.put("endtime", endTimeLong);
            out.log(Level.FINER," For duration "+duration+durationUnit+", startTime is "+starttime+" and endTime is "+endTimeLong);
            return timeHash;
    }
    
    /**
     * To get profile name list for threshold crossing alarm 
     * 
     * @param templateVarName
     * @throws Exception 
     * @return
     */
    public static List getAlarmProfileNamelist( String templateVarName) throws Exception{
        // Both lookups below go through the cached read-only persistence,
        // VoIPCommonUtil.CACHEDPERSISTENCE, rather than a direct query.
        ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
        
        // Selects every Template_Variables row whose column 2 equals templateVarName; each match
        // contributes its column 1 value as a template ID.
        Column col = new Column("Template_Variables", 2);
        Criteria cri = new Criteria(col, templateVarName, 0);
        DataObject templateVarDO = readOnlyPersistence.get("Template_Variables", cri);
        
        Iterator iter = templateVarDO.getRows("Template_Variables");
        
        List templateVarIDList = new ArrayList();
        Row templateVarRow = null;
        int i = 0;
        while(iter.hasNext()) {
            templateVarRow = (Row) iter.next();
            templateVarIDList.add(i, templateVarRow.get(1));
            i++;
        }
        List profileNameList = new ArrayList();
        String profileName = null;
        Criteria idCri = null;
        // For each template ID, column 2 of its matching Templates row is taken as the profile
        // name, so the names keep the order of the Template_Variables rows read above, one name
        // per row.
        for(int j=0; j < templateVarIDList.size(); j++ ) {
            idCri = new Criteria(new Column("Templates", 1), templateVarIDList.get(j), 0);
            profileName = (String)readOnlyPersistence.get("Templates", idCri).getRow("Templates").get(2);
            profileNameList.add(j, profileName);
        }

        return profileNameList;
    }
    
    /**
     * To get the call count and ParamValue for alarm profiles based on the Disconnection Time of a Call.
     * 
     * @param startTime  
     * @param endTime
     * @return  Object Array [callCount, paramVal]
     * @throws Exception 
     */
    public static Object[] getCallCountAndDiscTimeVal (Long startTime, Long endTime) throws Exception {  
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataSet = null;
        Long discConnTimeVar = null;
        Long totalCallCount = null;
        final String[] tableListUsedInQuery = {"CallDetails"};
        // The inner query groups calls in the window by FLOOR(CALLENDTIME/1000), counts the calls
        // in each group, keeps groups with more than one call and takes the largest count. For
        // example, 3 calls in one group and 2 in another give 3.
        String discTimeQuery = "select MAX(totalcalls) maxdisccall from (select COUNT(cd.CALLID) totalcalls from %CallDetails% cd inner join ProtocolCode pcn on cd.CALLSTATUS=pcn.CODE and pcn.STATUS !=8000 AND pcn.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) ";      
        // The %...% tokens stay in the text and are handed to getMultiJoinQuery together with
        // startTime, endTime and the table list.
        String discTimeWhereCond = " (( cd.CALLSTARTTIME < %endtime% AND cd.CALLENDTIME > %starttime% ) OR ( cd.CALLINITTIME between %starttime% and %endtime% ) and cd.CALLENDTIME IS NOT NULL ) GROUP BY FLOOR(cd.CALLENDTIME/1000) Having totalcalls > 1 ) t";
        discTimeQuery = VoIPCommonQueryUtil.getMultiJoinQuery(discTimeQuery, discTimeWhereCond, true, null, null, null, null, tableListUsedInQuery, startTime, endTime, true);
        HashMap columnAlias = new HashMap();
        columnAlias.put("first","maxdisccall");
        // The DisconnectTime wrapper takes MAX over maxdisccall again, so several inner rows
        // reduce to their largest value.
        discTimeQuery = getAlarmAvgMultiDayQuery(discTimeQuery, columnAlias , "DisconnectTime");
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataSet = stmt.executeQuery(discTimeQuery);
            // The outer queries aggregate without GROUP BY, so each yields one row, and getLong
            // reads a SQL NULL, such as MAX over no rows, as 0. Running the call-count query on
            // the same statement closes this result set, which leaves only the last one for
            // finally to close.
            if (dataSet.next()){
                discConnTimeVar = new Long(dataSet.getLong(1));
            }
            // To get Call Count            
            dataSet = stmt.executeQuery(getCallCountQuery(startTime, endTime));                             
            if (dataSet.next()){
                totalCallCount = new Long(dataSet.getLong(1));
            }          
        }catch (Exception exc){
            exc.printStackTrace();
            throw exc;
        }finally{
            if (dataSet != null) {
                dataSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        out.log(Level.FINE," Call Count is "+totalCallCount+" and Param Value is "+discConnTimeVar+" for Profile based on DisconnectTime");  
        // Element 0 is the call count as a long and element 1 the largest grouped disconnect count
        // as a Long; callers read them by these positions.
        Object[] paramVals = {totalCallCount.longValue(), discConnTimeVar};
        return paramVals;
    } 
    
    /**
     * To get the call count and ParamValue for the following alarm profiles based on CallInitTime of a Call .
     *      1. ALOC
     *      2. ASR
     *      3. CallSetUpTime 
     *      4. AverageAnswerDelay
     *      5. TalkTime
     * 
     * @param startTime  
     * @param endTime
     * @param paramName
     * @return  Object Array [callCount, paramVal, successfulCallCount]
     * @throws Exception 
     */
    public static Object[] getCallCountAndParamVal (Long startTime, Long endTime, String paramName) throws Exception {  
        Object paramVal = null;
        long totalCallCount = 0; 
        long successfulCallCount = 0;
        String selectQuery = null;
        String whereCond = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataSet = null;
        // paramName selects one of five query shapes by exact match, and the same flags decide
        // below how column 2 of the result is read.
        boolean isALOC = paramName.equals("ALOC");
        boolean isASR = paramName.equals("ASR");
        boolean isAvgAnsDelay = paramName.equals("AverageAnswerDelay");
        boolean isCallSetUpTime = paramName.equals("CallSetUpTime");
        boolean isCallVolumeInMinutes = paramName.equals("TalkTime");
        HashMap columnAlias = new HashMap();
        final String[] tableListUsedInQuery = {"CallDetails"};
        
        // Generating SelectQuery
        if (isALOC) {
            // The aliases map first, second and third to inner column names that
            // getAlarmAvgMultiDayQuery plugs into its outer aggregate; for ALOC it returns
            // ROUND(SUM(ALOC)/SUM(SucessfulCalls)) in column 2 and SUM(SucessfulCalls) in column
            // 3.
            columnAlias.put("first","totalcalls");
            columnAlias.put("second", "ALOC");
            columnAlias.put("third", "SucessfulCalls");
            // The ALOC column sums CALLENDTIME - CALLSTARTTIME over the matching calls and divides
            // by 1000, while the left join on pcs counts only calls whose code maps to status
            // 1000. Example: inner rows with ALOC 600 and 300 and with 10 and 5 successful calls
            // give ROUND(900 / 15) = 60.
            selectQuery = "select count(cd.CALLID) totalCalls, (CASE WHEN(COUNT(cd.CALLID)!=0) then ROUND((SUM(cd.CALLENDTIME - cd.CALLSTARTTIME)/1000),0) else 0 end) 'ALOC', count(pcs.PROTOCOLINDEX) SucessfulCalls from %CallDetails% cd inner join ProtocolCode pcu on cd.CALLSTATUS=pcu.CODE and pcu.STATUS !=8000 AND pcu.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) left join ProtocolCode pcs on cd.CALLSTATUS=pcs.CODE AND pcs.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) and pcs.STATUS in(1000) ";               
            // A call belongs to the window when it overlaps it, starting before endtime and ending
            // after starttime, or when it was initiated inside it; the other CallDetails queries
            // here use the same window.
            whereCond = " ( cd.CALLSTARTTIME <  %endtime%  AND cd.CALLENDTIME > %starttime% ) OR ( cd.CALLINITTIME between %starttime% and %endtime% ) "; 
        }
        else if (isASR) {
            // For ASR the second and third aliases are the successful and attempted counts, so the
            // outer query returns (SUM(SucessfulCalls)/SUM(AttemptedCalls))*100; 45 successful out
            // of 60 attempted give 75.
            columnAlias.put("first","totalcalls");
            columnAlias.put("second", "SucessfulCalls");
            columnAlias.put("third", "AttemptedCalls");
            // Attempted calls are those whose code is outside 2002, 100, 180 and 8000, and
            // successful ones those whose code is 1000 or 999. Both are counted through left
            // joins, so calls matching neither still count in totalcalls.
            selectQuery = "select COUNT(cd.CALLID) totalcalls,(CASE WHEN(COUNT(pca.PROTOCOLINDEX)!=0) then ((COUNT(pca.PROTOCOLINDEX))) else 0 end) 'AttemptedCalls',(CASE WHEN(COUNT(pcs.PROTOCOLINDEX)!=0) then ((COUNT(pcs.PROTOCOLINDEX))) else 0 end) 'SucessfulCalls' from %CallDetails% cd inner join ProtocolCode pcu on cd.CALLSTATUS=pcu.CODE and pcu.STATUS !=8000 AND pcu.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0)  LEFT JOIN ProtocolCode pca on cd.CALLSTATUS=pca.CODE and pca.CODE NOT IN(2002,100,180,8000) AND pca.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) LEFT JOIN ProtocolCode pcs on cd.CALLSTATUS = pcs.CODE and pcs.CODE IN(1000,999) AND pcs.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) ";               
            whereCond = " ( cd.CALLSTARTTIME <  %endtime%  AND cd.CALLENDTIME > %starttime% ) OR ( cd.CALLINITTIME between %starttime% and %endtime% ) "; 
        }
        else if (isAvgAnsDelay) {
            // Answer delay is SUM(CALLSTARTTIME - CALLINITTIME)/1000 over calls joined to codes
            // 999 or 1000, and the outer query divides it by the successful count; a total of 40
            // over 8 successful calls gives ROUND(5) = 5.
            columnAlias.put("first","totalcalls");
            columnAlias.put("second", "SucessfulCalls");
            columnAlias.put("third", "AverageAnswerDelay");
            selectQuery = "select COUNT((cd.CALLID)) totalcalls,(CASE WHEN(COUNT(pcs.PROTOCOLINDEX)!=0) then (COUNT(pcs.PROTOCOLINDEX)) else 0 end) SucessfulCalls,(CASE WHEN(COUNT(pcs.PROTOCOLINDEX)!=0) then (SUM(cd.CALLSTARTTIME - cd.CALLINITTIME)/1000) else 0 end) 'AverageAnswerDelay' from %CallDetails% cd inner join ProtocolCode pcu on cd.CALLSTATUS=pcu.CODE and pcu.STATUS !=8000 AND pcu.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) left join ProtocolCode pcs on cd.CALLSTATUS = pcs.CODE AND pcs.CODE in(999,1000)";
            whereCond = " ( cd.CALLSTARTTIME < %endtime% AND cd.CALLENDTIME > %starttime% ) OR ( cd.CALLINITTIME between %starttime% and %endtime% ) ";
        }
        else if (isCallSetUpTime){
            // Set-up time sums CALLRINGINGTIME - CALLINITTIME divided by 1000; here SucessfulCalls
            // is just COUNT(cd.CALLID), so the outer query divides by every call in the window.
            columnAlias.put("first","totalcalls");
            columnAlias.put("second", "SucessfulCalls");
            columnAlias.put("third", "CallSetUpTime");
            selectQuery = "select COUNT((cd.CALLID)) totalcalls, (CASE WHEN(COUNT(cd.CALLID)!=0) then (COUNT(cd.CALLID)) else 0 end) SucessfulCalls, (CASE WHEN(COUNT(cd.CALLRINGINGTIME)!=0) then (SUM(cd.CALLRINGINGTIME - cd.CALLINITTIME)/1000) else 0 end) 'CallSetUpTime' from %CallDetails% cd inner join ProtocolCode pcn on cd.CALLSTATUS = pcn.CODE AND pcn.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) AND pcn.STATUS != 8000 " ;
            whereCond = " ( cd.CALLSTARTTIME < %endtime% AND cd.CALLENDTIME > %starttime% ) OR ( cd.CALLINITTIME between %starttime% and %endtime% ) ";
        }
        else if (isCallVolumeInMinutes){
            // TalkTime has only two columns: the outer query sums totalcalls and takes FLOOR of
            // the summed TalkTime, where each call adds (CALLENDTIME - CALLSTARTTIME)/60000.
            columnAlias.put("first","totalcalls");
            columnAlias.put("second", "TalkTime");
            selectQuery = "select count(*) 'totalcalls',(SUM((CALLENDTIME-CALLSTARTTIME)/60000)) 'TalkTime'  from %CallDetails% cd inner join protocolcode pcn on cd.CALLSTATUS=pcn.CODE and pcn.STATUS !=8000 AND pcn.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0)";
            whereCond = " ( cd.CALLSTARTTIME < %endtime% AND cd.CALLENDTIME > %starttime% ) OR ( cd.CALLINITTIME between %starttime% and %endtime% ) ";
        }
        // The %...% tokens in both strings are passed unchanged with startTime, endTime and the
        // table list to getMultiJoinQuery, and paramName then picks the matching outer wrapper on
        // the next line.
        selectQuery = VoIPCommonQueryUtil.getMultiJoinQuery(selectQuery, whereCond, true, null, null, null, null, tableListUsedInQuery, startTime, endTime, true);
        selectQuery = getAlarmAvgMultiDayQuery(selectQuery, columnAlias , paramName);
        out.log(Level.FINE, " Fetching ParamValue and Call Count query " + selectQuery);
        
        // execute select query and getting CallAlarmVal and callCount
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataSet = stmt.executeQuery(selectQuery);            
            // Results are read by position from the outer query built by getAlarmAvgMultiDayQuery.
            // If the query fails, the exception is printed and thrown on.
            if (dataSet.next()){
                // Column 1 is the summed totalcalls in all five wrappers, so the total is read the
                // same way for every shape.
                totalCallCount = dataSet.getLong(1);
                // Column 2 holds the derived value; it is read as a Long for every shape except
                // ASR, whose percentage is read as a Float, and it stays null for a paramName that
                // matches none of the five.
                if (isAvgAnsDelay || isCallSetUpTime){
                    paramVal = dataSet.getLong(2);
                }else {
                    if (isASR) {
                        paramVal = dataSet.getFloat(2);
                    }
                    else if (isALOC) {
                        paramVal = dataSet.getLong(2);
                        // Only the ALOC wrapper has a third column, so successfulCallCount stays 0
                        // for the other shapes.
                        successfulCallCount = dataSet.getLong(3);
                    }else if (isCallVolumeInMinutes){
                        paramVal = dataSet.getLong(2);
                    }
                }
            } 
        }catch (Exception exc){
            exc.printStackTrace();
            throw exc;
        }finally{
            if (dataSet != null) {
                dataSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        out.log(Level.FINE," Call Count is "+totalCallCount+" and Param Value is "+paramVal+" for Profile based on "+paramName);      
        // Element 0 is the total, element 1 the derived value and element 2 the ALOC successful
        // count; the long values are boxed into Long.
        Object[] paramVals = {totalCallCount, paramVal, successfulCallCount};      
        return paramVals;
    } 

    /**
     * To get the call count and SIPErrorCodesPercentVal for the SIPErrorCodes alarm profile.
     * 
     * @param startTime  
     * @param endTime
     * @param sipCode
     * @param sipOperator
     * @param sipExclude
     * 
     * @return  Long Array [totalCallCount,sipCallCount]
     * @throws Exception 
     */
    public static long[] getSIPCallCount(Long startTime, Long endTime, String sipCode, String sipOperator, String sipExclude) throws Exception {  
        long totalCallCount = 0; 
        long sipCallCount = 0;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataSet = null;
        // The default condition matches one exact CALLSTATUS; toSqlNumber throws
        // NumberFormatException for a sipCode that is not a number, so only numeric text reaches
        // the SQL.
        String operatorStr = " cd.CALLSTATUS = "+toSqlNumber(sipCode);
        out.log(Level.FINE, " SIP EXCLUDE is "+sipExclude);
        if (sipOperator.equals("like")){
            // With the like operator sipCode is a leading digit: FLOOR(CALLSTATUS/100) = 4 matches
            // statuses 400 to 499, minus those listed in sipExclude, and only for PROTOCOLINDEX
            // 10.
            operatorStr = " (FLOOR(cd.CALLSTATUS/100)) = "+toSqlNumber(sipCode)+" and  cd.CALLSTATUS NOT IN ( "+toSqlNumberList(sipExclude)+" ) and cd.PROTOCOLINDEX = "+ 10;
        }
        
        // The self left join on CALLID marks calls that meet the condition, so COUNT(DISTINCT
        // cds.CALLID) counts the matching calls while COUNT(DISTINCT cd.CALLID) counts all calls
        // in the window.
        String selectQuery = "select COUNT(DISTINCT cd.CALLID) 'totalcalls', COUNT(DISTINCT cds.CALLID) 'sipcalls' from %CallDetails% cd LEFT JOIN %CallDetails%  cds on cd.CALLID = cds.CALLID  and  "+operatorStr+" inner join protocolcode pcn on cd.CALLSTATUS=pcn.CODE and pcn.STATUS !=8000 AND pcn.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0)";
        String whereCond = " ( ( cd.CALLSTARTTIME < %endtime% AND cd.CALLENDTIME > %starttime% )  OR ( cd.CALLINITTIME between %starttime% and %endtime% ) )";
        final String[] tableListUsedInQuery = {"CallDetails"};
        HashMap columnAlias = new HashMap();
        columnAlias.put("first","totalcalls");
        columnAlias.put("second","sipcalls");
        selectQuery = VoIPCommonQueryUtil.getMultiJoinQuery(selectQuery, whereCond, true, null, null, null, null, tableListUsedInQuery, startTime, endTime, true);
        // The SIPErrorCodes wrapper sums both columns over the inner rows, giving the two counts
        // in one row.
        selectQuery = getAlarmAvgMultiDayQuery(selectQuery, columnAlias, "SIPErrorCodes");
        out.log(Level.FINE, "Query for the fetching the SIP Erros Based Call Count "+selectQuery);
        // executing select query and getting sipCallCount and totalCallCount
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataSet = stmt.executeQuery(selectQuery);            
            if (dataSet.next()){
                totalCallCount = dataSet.getLong(1);
                sipCallCount = dataSet.getLong(2);
            }
        }catch (Exception exc){
            // This catch only prints the exception and does not rethrow, so a failed query returns
            // whatever counts were read, 0 and 0 if none.
            exc.printStackTrace();
        }finally{
            if (dataSet != null) {
                dataSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }        
        // Element 0 is the total call count and element 1 the count of calls meeting the SIP
        // condition; any percentage is left to the caller.
        long[] sipVals = {totalCallCount, sipCallCount};
        
        out.log(Level.FINE, "Total Call Count "+ totalCallCount+", SIP Error based Calls "+sipCallCount);
        return sipVals;
    }    
    
    /**
     * To get the CallCount and the voice bandwidth used in the given period.
     * 
     * @param starttime  
     * @param endtime
     * @throws Exception
     * @return Object Array [callCount, bandWidthUsed]
     */

    public static Object[] getBandWidthUtilzVals( Long starttime, Long endtime) throws Exception {
        
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataSet = null;
        String selectQueryBW = null;
        long callCount =0;
        Object bandWidthUsed=null;
        HashMap columnAlias = new HashMap();
        // Voice and samples are the inner aliases that the BandwidthUtilization wrapper divides,
        // ROUND(SUM(Voice)/SUM(samples)); each sample adds (RTPOCOUNT + RTCPOCOUNT) * 8 / 30 to
        // Voice.
        columnAlias.put("first","Voice");
        columnAlias.put("second","samples");
        final String[] tableListUsedInQuery = {"IPTrafficFlow"};
        // Generating query to get bandWidthUtilzVal
        selectQueryBW = "Select (SUM((RTPOCOUNT+RTCPOCOUNT)*8/("+30+"))) Voice, COUNT(*) samples from %IPTrafficFlow% ";
        // Unlike the call queries, traffic samples are filtered by STATISTICSTIME with both ends
        // of the window included.
        selectQueryBW = VoIPCommonQueryUtil.getMultiJoinQuery(selectQueryBW," ((`STATISTICSTIME` >= %starttime%) AND (`STATISTICSTIME` <= %endtime%)) ",true,null,null,null,null,tableListUsedInQuery,starttime,endtime,true);
        selectQueryBW = getAlarmAvgMultiDayQuery(selectQueryBW, columnAlias , "BandwidthUtilization");
        // The call count comes from a separate query built by getCallCountQuery and runs on the
        // same statement after the bandwidth query.
        String selectQueryCallCount = getCallCountQuery(starttime, endtime);
        out.log(Level.FINE, " Fetching BWValue  query " + selectQueryBW +" and CallCount query "+ selectQueryCallCount);

        // Execution starts 
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataSet = stmt.executeQuery(selectQueryBW);            
            if (dataSet.next()){
                // bandWidthUsed stays null when the query returns no row.
                bandWidthUsed = dataSet.getFloat(1);
            }
            // To get Call Count
            dataSet = stmt.executeQuery(selectQueryCallCount);                              
            // Running the second query on the same statement closed the bandwidth result set, so
            // finally has only this one left to close.
            if (dataSet.next()){
                callCount = dataSet.getLong(1);                
            }

        }catch (Exception exc){
            exc.printStackTrace();
            throw exc;
        }finally{
            if (dataSet != null) {
                dataSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        // Execution ends 
        out.log(Level.FINE," Call Count is "+callCount+" and BandWidth Value is "+bandWidthUsed);  
        Object[] bwVals = {callCount, bandWidthUsed};
        return bwVals;
    }
    
    
    /**
     * To get the CallCount and QoS value for OverAll QoS and User Defined QoS
     * 
     * @param startTime  
     * @param endTime
     * @param paramName
     * @throws Exception
     * @return Object Array [callCount, QoSValue]
     */
    public static Object[] getQoSVals( Long startTime, Long endTime, String paramName) throws Exception {
        
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataSet = null;
        String selectQueryQoS = null;
        String selectQueryCallCount = null;
        long callCount = 0 ;
        Object QoSValue = null;
        // Each of the four names RFactor, MOS, Jitter and PacketLoss picks a column to sum and an
        // alias that the qos wrapper averages.
        boolean isRfactor = paramName.equals("RFactor");
        boolean isMOS = paramName.equals("MOS");
        boolean isJitter = paramName.equals("Jitter");
        boolean isPacketLoss = paramName.equals("PacketLoss");
        HashMap columnAlias = new HashMap();
        // The QoS queries name both the CallQoS and CallDetails tokens, so both tables are passed
        // to getMultiJoinQuery.
        final String[] tableListUsedInQuery = {"CallDetails","CallQoS"};
        // Generating query to get QoSVal
        if (isJitter) {
            // Each QoS shape returns the summed metric, 0 instead of NULL, plus count(*) as Count;
            // the qos wrapper computes ROUND(SUM(metric)/SUM(count),0), a per-record average
            // across inner rows. Example: sums 300 and 200 over 10 and 15 records give 500 / 25 =
            // 20.
            columnAlias.put("first","Jitter");
            selectQueryQoS = "select (CASE WHEN (SUM(cq.JITTER) IS NOT NULL) THEN (SUM(cq.JITTER)) else 0 end) Jitter, count(*) Count from %CallQoS% cq inner join %CallDetails% cd on cd.CALLID = cq.CALLID inner join ProtocolCode pcu on cd.CALLSTATUS=pcu.CODE and pcu.STATUS !=8000 AND pcu.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) "; 
        }
        else if (isPacketLoss){
            columnAlias.put("first","FractionLoss");
            selectQueryQoS = "select (CASE WHEN (SUM(cq.FRACTIONLOSS) IS NOT NULL) THEN (SUM(cq.FRACTIONLOSS)) else 0 end) FractionLoss, count(*) Count from %CallQoS% cq inner join %CallDetails% cd on cd.CALLID = cq.CALLID inner join ProtocolCode pcu on cd.CALLSTATUS=pcu.CODE and pcu.STATUS !=8000 AND pcu.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) ";  
           
        }
        else if (isRfactor) {
            columnAlias.put("first","RFactor");
            selectQueryQoS = "select (CASE WHEN (SUM(cq.RFACTOR) IS NOT NULL) THEN (SUM(cq.RFACTOR)) else 0 end) RFactor, count(*) Count from %CallQoS% cq inner join %CallDetails% cd on cd.CALLID = cq.CALLID inner join ProtocolCode pcu on cd.CALLSTATUS=pcu.CODE and pcu.STATUS !=8000 AND pcu.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0)  ";
        }
        else if (isMOS) {
            columnAlias.put("first","mos");
            selectQueryQoS = "select (CASE WHEN (SUM(cq.MOS) IS NOT NULL) THEN (SUM(cq.MOS)) else 0 end) mos, count(*) Count from %CallQoS% cq inner join %CallDetails% cd on cd.CALLID = cq.CALLID inner join ProtocolCode pcu on cd.CALLSTATUS=pcu.CODE and pcu.STATUS !=8000 AND pcu.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) ";  
           
        }
        // No where-condition text is given and cq.STATISTICSTIME is passed as the fourth argument,
        // so the time filter for these records is left to getMultiJoinQuery and that column.
        selectQueryQoS = VoIPCommonQueryUtil.getMultiJoinQuery(selectQueryQoS, null, false, "cq.STATISTICSTIME" , null, null, null, tableListUsedInQuery, startTime, endTime, true);
        selectQueryQoS = getAlarmAvgMultiDayQuery(selectQueryQoS, columnAlias , "qos");
        selectQueryCallCount = getCallCountQuery(startTime, endTime);
        out.log(Level.FINE, " Fetching QoS query " + selectQueryQoS +" and CallCount query "+ selectQueryCallCount);
        // Execution starts 
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataSet = stmt.executeQuery(selectQueryQoS);  
            if (dataSet.next()){
                // Jitter and RFactor are read as Long and MOS and PacketLoss as Float; since the
                // wrapper rounds to 0 decimals, the Float still holds a whole number.
                if (isJitter || isRfactor){
                    QoSValue = dataSet.getLong(1);
                }
                else if(isMOS || isPacketLoss){
                     QoSValue = dataSet.getFloat(1);
                }
            }
          
            // To get Call Count                       
            dataSet = stmt.executeQuery(selectQueryCallCount);                              
            if (dataSet.next()){
                callCount = dataSet.getLong(1);                
            } 

        }catch (Exception exc){
            exc.printStackTrace();
            throw exc;
        }finally{
            if (dataSet != null) {
                dataSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        out.log(Level.FINE," For Profile based on "+paramName+"Call Count is "+callCount+" and QoS Value is "+QoSValue );
        // Execution ends 
        Object[] QoSVals = {callCount, QoSValue};
        return QoSVals;
    }
    
    
    /**
     * Sets the call count and the number of MOS occurrences within each configured MOS range in the message.
     */
    public static boolean setMOSTrendOccuranceVal (Long startTime, Long endTime, WorkFlowMessage message, HashMap mosValHash) throws Exception {
        // mosValHash holds a mos_zero_i lower bound and a mos_one_i upper bound for each range, so
        // half its size is the range count; six entries give three ranges, indexes 0 to 2.
        int mosValLength = mosValHash.size()/2;
        Object mosMin = null;
        Object mosMax = null;
        Object[] mosOccurance = new Object[mosValLength];
        for(int i=0; i < mosValLength; i++){
            mosMin = mosValHash.get("mos_zero_"+i);
            mosMax = mosValHash.get("mos_one_"+i);
            // One query runs per range, each on its own connection, and the result is a boxed Long
            // count.
            mosOccurance[i] = getMOSTrendVals(startTime, endTime, mosMin, mosMax);
        }
        
        // The call count and the first range's count are set in every case, so the hash needs at
        // least one range; with none, index 0 of mosOccurance would be out of bounds.
        Object callCount = getCallCountVal(startTime, endTime);
        message.setWorkFlowTemplateVariable("callCount", ((java.lang.Long) callCount).longValue());
        message.setWorkFlowTemplateVariable("noOfTimesONE",((java.lang.Long) mosOccurance[0]).longValue());
        // Only the first three ranges are reported: three or more set ONE, TWO and THREE, exactly
        // two set ONE and TWO, and one sets ONE alone.
        if (mosValLength > 2) {
            message.setWorkFlowTemplateVariable("noOfTimesTHREE",((java.lang.Long) mosOccurance[2]).longValue());
            message.setWorkFlowTemplateVariable("noOfTimesTWO",((java.lang.Long) mosOccurance[1]).longValue());
        } else if (mosValLength > 1){
            message.setWorkFlowTemplateVariable("noOfTimesTWO",((java.lang.Long) mosOccurance[1]).longValue());
        }
        return true;
    }
    
    
    /**
     * Returns the number of QoS records whose MOS lies between mosMin and mosMax.
     */
    public static Object getMOSTrendVals( Long startTime, Long endTime, Object mosMin, Object mosMax) throws Exception {
        
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataSet = null;
        String selectQueryQoS = null;
        Object MOSOccrValue = null;
        final String[] tableListUsedInQuery = {"CallDetails","CallQoS"};
        HashMap columnAlias = new HashMap();
        columnAlias.put("first", "occurrence");
        // Generating query to get the MOS occurrences
        selectQueryQoS = "select count(*) occurrence from %CallQoS% cq inner join %CallDetails% cd on cq.CALLID = cd.CALLID inner join  protocolcode pcn on cd.CALLSTATUS = pcn.CODE and pcn.STATUS !=8000 AND pcn.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) ";
        // Both MOS bounds are exclusive, so a record equal to mosMin or mosMax falls in no range;
        // toSqlNumber writes the SQL literal null for a missing bound.
        String whereCond = " ( cq.MOS > "+toSqlNumber(mosMin)+" and cq.MOS < "+toSqlNumber(mosMax)+") and (cq.STATISTICSTIME between  %starttime% and %endtime%) ";
        selectQueryQoS = VoIPCommonQueryUtil.getMultiJoinQuery(selectQueryQoS, whereCond, true, null, null, null, null, tableListUsedInQuery, startTime, endTime, true);
        selectQueryQoS = getAlarmAvgMultiDayQuery(selectQueryQoS, columnAlias , "MOSTrend" );
        out.log(Level.FINE, " Fetching QoS query " + selectQueryQoS);
       
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataSet = stmt.executeQuery(selectQueryQoS);
            if (dataSet.next()){
                // A window with no matching records yields 0 here, and the value is boxed as a
                // Long, which the set methods rely on when they cast it.
                MOSOccrValue = dataSet.getLong(1);
            }   
        }catch (Exception exc){
            exc.printStackTrace();
            throw exc;
        }finally{
            if (dataSet != null) {
                dataSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        out.log(Level.FINE,"and MOSOccrValue is "+MOSOccrValue);  
        return MOSOccrValue;
    }
    
    /**
     * Returns the number of calls in the given period.
     */
    public static Object getCallCountVal( Long startTime, Long endTime) throws Exception {
       
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataSet = null;
        String selectQueryCallCount = null;
        long callCount = 0;
        // Generating query to get CallCount
        selectQueryCallCount = getCallCountQuery(startTime, endTime);
        out.log(Level.FINE, " Fetching selectQueryCallCount query "+ selectQueryCallCount);
        // Execution starts 
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataSet = stmt.executeQuery(selectQueryCallCount);                              
            if (dataSet.next()){
                callCount = dataSet.getLong(1);                
            }  
        }catch (Exception exc){
            // A failure is only printed, not thrown, so the method then returns 0 as a boxed Long.
            exc.printStackTrace();
        }finally{
            if (dataSet != null) {
                dataSet.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        out.log(Level.FINE, "Call Count is  "+ callCount);
        return callCount;
    }
    
    /**
     * This method is used to set the actual occuarnces for which the alarm profile was configured in HashMap for Concurrent Calls alarm
     * 
     * @param startTime
     * @param endTime
     * @param message -- the object of WorkFlowMessage for which the hashmap object values to be mapped.
     * @param conCallsValHash
     * @return boolean
     * @throws Exception
     */
    public static boolean setConCallsOccurenceVal (Long startTime, Long endTime, WorkFlowMessage message, HashMap conCallsValHash) throws Exception {
        // Each threshold has a single conCalls_one_i key, so the whole hash size is the threshold
        // count rather than half of it as with the MOS pairs.
        int conCallsValLength = conCallsValHash.size();
        Object conCalls = null;
        Object[] conCallsOccurence = new Object[conCallsValLength];
        for(int i=0; i < conCallsValLength; i++){
            conCalls = conCallsValHash.get("conCalls_one_"+i);
            // For each threshold, getConCallsOccurrenceVals counts the ConcurrentCalls samples in
            // the window whose MAXCALLS exceeds it.
            conCallsOccurence[i] = getConCallsOccurrenceVals(startTime, endTime, conCalls);
        }
        
        Object callCount = getCallCountVal(startTime, endTime);
        message.setWorkFlowTemplateVariable("callCount", ((java.lang.Long) callCount).longValue());
        // The same template variables as the MOS method are set, at most three thresholds are
        // reported, and at least one key is needed for index 0.
        message.setWorkFlowTemplateVariable("noOfTimesONE",((java.lang.Long) conCallsOccurence[0]).longValue());
        if (conCallsValLength > 2) {
            message.setWorkFlowTemplateVariable("noOfTimesTHREE",((java.lang.Long) conCallsOccurence[2]).longValue());
            message.setWorkFlowTemplateVariable("noOfTimesTWO",((java.lang.Long) conCallsOccurence[1]).longValue());
        } else if (conCallsValLength > 1){
            message.setWorkFlowTemplateVariable("noOfTimesTWO",((java.lang.Long) conCallsOccurence[1]).longValue());
        }
        
        return true;
    }

    /**
     * This method provides the actual occurences for which the alarm profile was configured for Concurrent Calls alarm
     * 
     * @param startTime
     * @param endTime
     * @param thresConstVal
     * @return Object
     * @throws Exception
     */
    public static Object getConCallsOccurrenceVals( Long startTime, Long endTime, Object thresConstVal) throws Exception {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataset = null;
        Object conCallCountOccurence = null;
        String selectQuery = "select count(*) concalls from %ConcurrentCalls% cc ";
        // The comparison is strict: with threshold 20, a sample with MAXCALLS 20 is not counted
        // but 21 is; BETWEEN includes both ends of the window.
        String whereCond = " cc.MAXCALLS > "+toSqlNumber(thresConstVal)+" AND cc.STATISTICSTIME between %starttime% and %endtime%";
        final String[] tableListUsedInQuery = {"ConcurrentCalls"};
        HashMap columnAlias = new HashMap();
        columnAlias.put("first","concalls");
        selectQuery = VoIPCommonQueryUtil.getMultiJoinQuery(selectQuery, whereCond, true, null, null, null, null, tableListUsedInQuery, startTime, endTime, true);
        // The ConcurrentCalls wrapper sums the counts of the inner rows into one total.
        selectQuery = getAlarmAvgMultiDayQuery(selectQuery, columnAlias, "ConcurrentCalls");
        
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataset = stmt.executeQuery(selectQuery);
            if (dataset.next()){
                conCallCountOccurence = dataset.getLong(1);
            }    
        }catch(Exception excep){
            excep.printStackTrace();
            throw excep;
        } finally{
        if(dataset != null){
            dataset.close();
        }
        if(stmt != null){
            stmt.close();
        }
        if(conn != null){
            conn.close();
        }
        }
        return conCallCountOccurence;
    }
    
    /**
     * To get the max concurrent call for the selected time period for Concurrent call alarm
     * 
     * @param startTime
     * @param endTime
     * @return Object
     * @throws Exception
     */
    public static Object getMaxConCallsVals( Long startTime, Long endTime) throws Exception {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataset = null;
        Object maxConCallCount = null;
        // MAX over MAXCALLS gives the highest sample in the window and the MaxConcurrentCalls
        // wrapper takes MAX again across inner rows; with no samples the SQL NULL is read as 0.
        String selectQuery = "select MAX(MAXCALLS) maxconcalls from %ConcurrentCalls% cc ";
        String whereCond = " cc.STATISTICSTIME between %starttime% and %endtime%";
        final String[] tableListUsedInQuery = {"ConcurrentCalls"};
        HashMap columnAlias = new HashMap();
        columnAlias.put("first","maxconcalls");
        selectQuery = VoIPCommonQueryUtil.getMultiJoinQuery(selectQuery, whereCond, true, null, null, null, null, tableListUsedInQuery, startTime, endTime, true);
        selectQuery = getAlarmAvgMultiDayQuery(selectQuery, columnAlias, "MaxConcurrentCalls");
        
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            dataset = stmt.executeQuery(selectQuery);
            if (dataset.next()){
                // maxConCallCount stays null when the query returns no row.
                maxConCallCount = dataset.getLong(1);
            }    
        }catch(Exception excep){
            excep.printStackTrace();
            throw excep;
        } finally{
        if(dataset != null){
            dataset.close();
        }
        if(stmt != null){
            stmt.close();
        }
        if(conn != null){
            conn.close();
        }
        }
        return maxConCallCount;
    }
    /**
     * Turns a value into numeric SQL text by parsing its trimmed string as a BigDecimal, so
     * non-numeric input throws NumberFormatException instead of reaching the query; null becomes
     * the SQL literal null.
     */
    private static String toSqlNumber(Object value) {
        if (value == null) {
            return "null";
        }
        // toPlainString avoids exponent notation: 1e3 becomes 1000 and 4.50 stays 4.50.
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    /**
     * Turns a comma-separated list into numeric SQL text, passing each item through toSqlNumber
     * and joining the items with a comma and a space.
     */
    private static String toSqlNumberList(String values) {
        if (values == null) {
            return "null";
        }
        StringBuilder list = new StringBuilder();
        for (String value : values.split(",")) {
            // Blank items are skipped, so 486, ,300 gives 486, 300, and an empty or all-blank list
            // gives an empty string.
            if (value.trim().length() == 0) {
                continue;
            }
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append(toSqlNumber(value));
        }
        return list.toString();
    }

    /**
     * Builds the query counting the calls in the given period; returns null on failure.
     */
    public static String getCallCountQuery(Long startTime, Long endTime) {
        String callCountQuery = null;
        try{
            // Counts calls in the same overlap-or-initiated window as the other CallDetails
            // queries, wrapped in the CallVolume outer SUM; callers run the returned text as it
            // is.
            callCountQuery =  "select count(*) totalcalls from %CallDetails% cd inner join protocolcode pcn on cd.CALLSTATUS=pcn.CODE and pcn.STATUS !=8000 AND pcn.PROTOCOLINDEX in(cd.PROTOCOLINDEX,0) ";
            String whereCond = " ( cd.CALLSTARTTIME < %endtime% AND cd.CALLENDTIME > %starttime% ) OR ( cd.CALLINITTIME between %starttime% and %endtime% ) ";
            final String[] tableListUsedInQuery = {"CallDetails"};
            HashMap columnAlias = new HashMap();
            columnAlias.put("first","totalcalls");
            callCountQuery = VoIPCommonQueryUtil.getMultiJoinQuery(callCountQuery, whereCond, true, null, null, null, null, tableListUsedInQuery, startTime, endTime, true);
            callCountQuery = getAlarmAvgMultiDayQuery(callCountQuery, columnAlias, "CallVolume");
            return callCountQuery;
        }catch(Exception ex) {
            // Any exception while building is printed and null is returned instead of the query
            // text.
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Wraps the given multi-day query in an outer query that aggregates its columns according to the query type.
     * 
     * @param query
     * @param columnAlais
     * @param queryType
     * @return the wrapped query, or null for an unknown query type
     */
    private static String getAlarmAvgMultiDayQuery (String query, HashMap columnAlais , String queryType) {
        // queryType is matched exactly, every branch aggregates over all inner rows without GROUP
        // BY, and callers read the resulting columns by position.
        String toReturn = null;
        if (queryType.equals("qos")) {
            // qos gives a per-record average: the total of the metric divided by the total of each
            // inner row's count column, rounded to 0 decimals.
            toReturn = "Select Round(SUM("+columnAlais.get("first")+")/ SUM(count),0) "+ columnAlais.get("first")+" from ( "+query+" ) temp";
        }
        else if (queryType.equals("callcount")) {
            // callcount is a plain SUM of the first alias, the same form as the CallVolume branch
            // below.
            toReturn = "select SUM( "+ columnAlais.get("first") + " ) from ( "+ query + " ) temp"; 
        }
        else if (queryType.equals("ALOC")) {
            // ALOC returns three columns: total calls, ROUND of the summed ALOC over the summed
            // successful calls, and the summed successful calls.
            toReturn = "select SUM( "+ columnAlais.get("first") + " )," + " ROUND(SUM("+ columnAlais.get("second")+") / SUM("+columnAlais.get("third")+") )," + " SUM( "+ columnAlais.get("third")+ " ) from ( " + query + " ) temp"; 
        }
        else if (queryType.equals("ASR")) {
            // ASR puts total calls in column 1 and the percentage, aliased ASR, in column 2.
            toReturn = "select SUM("+ columnAlais.get("first") + "), ((SUM("+ columnAlais.get("second")+")/SUM("+ columnAlais.get("third")+"))*100) ASR from ( " + query +") temp";
        }
        else if (queryType.equals("AverageAnswerDelay")) {
            // AverageAnswerDelay and CallSetUpTime both divide the summed time under the third
            // alias by the summed count under the second, the reverse of ALOC, where the second
            // alias is the time.
            toReturn = "select SUM("+ columnAlais.get("first") +"),ROUND((SUM("+ columnAlais.get("third")+")/SUM("+ columnAlais.get("second")+")),0) from ("+ query +") temp";
        }
        else if (queryType.equals("CallSetUpTime")) {
            toReturn = "select SUM( "+ columnAlais.get("first") +"), ROUND(( SUM("+ columnAlais.get("third") + ")/SUM("+ columnAlais.get("second") +")),0) from ("+ query + ") temp";
        }
        else if (queryType.equals("CallVolume")) {
            toReturn = "select SUM("+ columnAlais.get("first") +") from (" + query + ") temp";
        }
        else if (queryType.equals("TalkTime")) {
            // FLOOR drops any fraction of the summed minutes, so 12.7 becomes 12.
            toReturn = "select SUM("+ columnAlais.get("first") + "), FLOOR(SUM("+ columnAlais.get("second") + ")) from ("+ query+")temp";
        }
        else if (queryType.equals("MOSTrend")) {
            toReturn = "select SUM("+ columnAlais.get("first") +") from ("+ query +")temp";
        }
        else if (queryType.equals("BandwidthUtilization")){
            // BandwidthUtilization returns one column: the summed Voice divided by the summed
            // sample count, rounded.
            toReturn = "select ROUND(SUM("+ columnAlais.get("first") +")/SUM("+columnAlais.get("second") +")) from ("+ query + " )temp";
        }
        else if (queryType.equals("SIPErrorCodes")) {
            toReturn = "select SUM("+ columnAlais.get("first") + "), SUM("+ columnAlais.get("second") + ") from ("+ query + " )temp";
        }
        else if (queryType.equals("DisconnectTime")) {
            // DisconnectTime and MaxConcurrentCalls take MAX rather than SUM, because their inner
            // values are peaks, not counts to add.
            toReturn = "select MAX("+ columnAlais.get("first") + ") from ("+ query + " )temp";
        }
        else if (queryType.equals("ConcurrentCalls")) {
            toReturn = "select SUM("+ columnAlais.get("first") + ") from ("+ query + " )temp";
        }
        else if (queryType.equals("MaxConcurrentCalls")) {
            toReturn = "select MAX("+ columnAlais.get("first") + ") from ("+ query + " )temp";
        }
        // Any other queryType leaves toReturn null.
        return toReturn;
    }

    
    /**
     * Scans new calls in CALLID order, keeps a count of consecutive incomplete calls in the static
     * fields, and when a call of another status ends a run, runs the incomplete-call workflow and
     * generates clear alarms before resetting the run.
     */
    public static void executeIncompleteCallAlarm() throws  Exception {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet dataset = null;
        try{
              int callStatus = 0;
              long callInitTime = 0;
              final String[] tableListUsedInQuery = {"CallDetails"};
              // One connection and statement serve every batch; each new executeQuery closes the
              // previous batch's result set.
              conn = relAPI.getConnection();
              stmt = conn.createStatement();
              boolean continueLoop = true;
              // Calls are read in batches of 1000 until a smaller batch is returned
              while(continueLoop){
                  long endTime = System.currentTimeMillis();
                  // Only calls whose code maps to status 486, 300, 999 or 1000, excluding code
                  // 487, are read; 486 and 300 count as incomplete and the others end a run.
                  String selectQuery = "select cd.CALLID CALLID, pc.STATUS CALLSTATUS, cd.CALLINITTIME CALLINITTIME from %CallDetails% cd inner join protocolcode pc  on cd.CALLSTATUS = pc.CODE AND (pc.STATUS IN (486, 300, 999, 1000) ) AND pc.CODE <> 487 AND pc.PROTOCOLINDEX IN (cd.PROTOCOLINDEX,0) ";                
                  
                  // The cursors go into the SQL as numbers, so the next batch starts after the
                  // last CALLID read and no earlier than its init time.
                  String whereCond = " cd.CALLID > "+lastIncomAlarmQueriedCallID+" AND cd.CALLINITTIME >= "+lastIncomAlarmQueriedStartTime;
                  selectQuery = VoIPCommonQueryUtil.getMultiJoinQuery(selectQuery, whereCond, true, null, null, null, null, tableListUsedInQuery, lastIncomAlarmQueriedStartTime, endTime, true);
                  // The outer wrapper orders by CALLID and caps a batch at 1000 rows, and the
                  // cursor updates in the loop rely on this order.
                  selectQuery = "Select CALLID, CALLSTATUS, CALLINITTIME FROM ("+selectQuery+") temp ORDER BY CALLID LIMIT 1000";

                  
                  dataset = stmt.executeQuery(selectQuery);
                  if(dataset != null){
                      int callCount = 0;
                      while(dataset.next()){
                          callCount++;
                          // Both cursors advance with each row, so an exception partway through
                          // leaves them at the last row handled.
                          lastIncomAlarmQueriedCallID = dataset.getLong(1);
                          callStatus = dataset.getInt(2);
                          callInitTime = dataset.getLong(3);
                          if(callStatus == 486 || callStatus == 300){
                              // The first incomplete call of a run sets its start time and later
                              // ones only add to the count; statuses 486, 300, 486 give a run of 3
                              // starting at the first call's init time.
                              if(incompleteCallCount == 0){
                                  starttimeForIncomCalls = callInitTime;
                              }
                              incompleteCallCount++;
                          }else{
                              if(incompleteCallCount > 0){
                                  // The end time passed here is still the previous row's init
                                  // time, because lastIncomAlarmQueriedStartTime is updated only
                                  // after this branch, so the window ends at the last incomplete
                                  // call.
                                  executeIncompleteAlarmWorkFlow(starttimeForIncomCalls, lastIncomAlarmQueriedStartTime);
                                  // The workflow runs before the clear alarm, both with the run's
                                  // window, and generateClearAlarm then empties the queued
                                  // clear-alarm profiles.
                                  generateClearAlarm(starttimeForIncomCalls, lastIncomAlarmQueriedStartTime, incompleteCallCount);
                                  out.log(Level.FINE, "Clear alarm generated for incomplete calls {0}.", new Integer(incompleteCallCount));
                                  // The count is reset first, so the previous count also becomes 0
                                  // and the next run's thresholds are compared against 0.
                                  incompleteCallCount =0;
                                  incompleteCallPreviousCount = incompleteCallCount;
                                  starttimeForIncomCalls = 0;
                              }
                          }
                          lastIncomAlarmQueriedStartTime = callInitTime;
                      }
                      // A short batch means no more new calls; an open run is then passed to the
                      // workflow without a clear alarm and carries into the next call through the
                      // static fields, where incompleteCallPreviousCount stops the same threshold
                      // from firing twice.
                      if(callCount < 1000){
                          // Last batch
                          if(incompleteCallCount > 0 && callCount > 0){
                              executeIncompleteAlarmWorkFlow(starttimeForIncomCalls, lastIncomAlarmQueriedStartTime);
                          }
                          continueLoop = false;
                      }
                      out.log(Level.FINE, "executeIncompleteCallAlarm scheduled job completed.");
                  }else{
                      continueLoop = false;
                  }
              }
        }catch(Exception e){
          // Errors are printed and logged rather than thrown, and the cursors and run state keep
          // whatever values they had reached.
          e.printStackTrace();
          out.log(Level.SEVERE, "Exception {0} in executing incompleteAlarm profile", e);
        }finally{
            if(dataset != null){
                dataset.close();
            }
            if(stmt != null){
                stmt.close();
            }
            if(conn != null){
                conn.close();
            }
        }
    }
    
    /**
     * For each alarm profile tied to the IncompleteCalls template variable, decides from its rules
     * whether the current run count has crossed a threshold and, if so, starts that profile's
     * workflow with the count and window.
     */
    private static void executeIncompleteAlarmWorkFlow(long startTime, long endTime) {
        try{
            List alarmProfileNames = getAlarmProfileNamelist("IncompleteCalls");
            for(int i=0;i<alarmProfileNames.size(); i++){
                String alarmProfileName = (String)alarmProfileNames.get(i);
                // Profiles for which no info is found are skipped.
                HashMap profileInfo = AlarmProfileUtil.getAlarmProfileInfo(alarmProfileName);
                if(profileInfo != null){
                    int noOfRules = ((Integer) profileInfo.get("noOfRules")).intValue();
                    Long severity;
                    Long threshold;
                    HashMap hm = new HashMap();
                    ArrayList<Long> sevList = new ArrayList<Long>();
                    // Rules are keyed by severity in hm, so two rules with the same severity keep
                    // only the later rule's threshold and flag, while sevList holds that severity
                    // twice.
                    for(int j=0;j<noOfRules;j++){
                        severity = (Long) profileInfo.get("alarmSeverity_"+j);
                        threshold = (Long) profileInfo.get("thresConstVal_"+j);
                        Boolean isCriticalRepeat = false;
                        Properties prop = new Properties();
                        // The repeat flag is read only for severity 4, and only when the profile's
                        // criticalRepeat value is exactly Yes.
                        if(severity.longValue() == 4L) {
                            String criticalRepeat = (String) profileInfo.get("criticalRepeat");
                            if ("Yes".equals(criticalRepeat))
                                isCriticalRepeat = true;
                        }       
                        prop.put("threshold", threshold);
                        prop.put("isCriticalRepeat", isCriticalRepeat);
                        sevList.add(severity);
                        hm.put(severity,prop);
                    }
                    // Severities are checked from highest to lowest; the loop does not stop at the
                    // first match, and executeWF only records whether any rule fired.
                    Comparator comparator = Collections.reverseOrder();
                    Collections.sort(sevList, comparator);
                    boolean executeWF = false;
                    Properties prop;
                    Boolean isCriticalRepeat;
                    out.log(Level.FINE,"executeIncompleteAlarmWorkFlow - Going to execute WF for following alarm profile"+alarmProfileName+" with properties {0}. incompleteCallCount "+incompleteCallCount+" and previous incompleteCallCount "+incompleteCallPreviousCount, hm);
                    for(Long severity1 : sevList){
                        prop = (Properties) hm.get(severity1);
                        threshold = (Long) prop.get("threshold");
                        isCriticalRepeat = (Boolean) prop.get("isCriticalRepeat");
                        // A rule fires on crossing, with the previous count below the threshold
                        // and the current one at or above it: with threshold 5, going from 3 to 6
                        // fires and going from 6 to 8 does not.
                        if(incompleteCallCount >= threshold){
                            if(incompleteCallPreviousCount < threshold){
                                executeWF = true;
                            }else{
                                // Critical alarms repeat each time another multiple of the threshold is reached
                                if (severity1.longValue() == 4L && isCriticalRepeat) {
                                    // The next trigger is the first multiple of the threshold
                                    // above the previous count: with threshold 5 and previous 7 it
                                    // is 7 - 2 + 5 = 10, so a count of 10 or more fires again.
                                    if (incompleteCallCount >= (incompleteCallPreviousCount - (incompleteCallPreviousCount % threshold) + threshold) ){
                                        executeWF = true;
                                    }
                                }
                            }
                        }
                    }
                    if(executeWF){
                        // This local WorkEngine comes from WorkEngineUtil on each use, and one
                        // workflow runs per profile however many of its rules fired.
                        WorkEngine we = WorkEngineUtil.getWorkEngine();
                        WorkFlowMessage message = new WorkFlowMessage();
                        // The message is initialised for the profile's name and given
                        // IncompleteCalls, starttime and endtime before execution.
                        we.initWorkFlowMessage((String)alarmProfileNames.get(i), message);
                        message.setWorkFlowTemplateVariable("IncompleteCalls", incompleteCallCount);
                        message.setWorkFlowTemplateVariable("starttime", startTime);
                        message.setWorkFlowTemplateVariable("endtime", endTime);
                        we.executeWorkFlow(message);
                        out.log(Level.FINE,"executeIncompleteAlarmWorkFlow - Executed WF for following alarm profile {0}",alarmProfileName);
                    }
                }
            }
            // This is updated once after all profiles, so every profile compares against the same
            // previous count; an exception before this point leaves it unchanged.
            incompleteCallPreviousCount = incompleteCallCount;
        }catch(Exception e){
            // Errors are printed and logged, not thrown, so the caller goes on to its clear-alarm
            // step.
            e.printStackTrace();
            out.log(Level.SEVERE, "Exception while triggering IncompleteAlarmWorkFlow", e);
        }
    }
    
    /**
     * Generates a clear alarm for every profile waiting for one and then takes them off that list.
     */
    public static boolean generateClearAlarm ( long startTime, long endTime, long totalCallCount) throws Exception{
        // The loop works on a copy of the queued profile IDs, so IDs added to the shared list
        // while it runs do not change it.
        List clearAlarmGenList = new ArrayList(GenerateAlarmTask.getClearAlarmProfileIDList());
        int profileCount = 0;
        profileCount = clearAlarmGenList.size();
        for (int i = 0; i < profileCount; i++) {
            Long profileID = (Long) clearAlarmGenList.get(i);
            // The message comes from bnd, with the call count filled into the clearAlarmMessage
            // pattern, and is built anew for each profile.
            String message = AlarmHandler.bnd.getString("voip.server.util.AlarmHandler.clearAlarmMessage", new Object[]{totalCallCount});
            // Clear alarms use severity 1, and the call count is stored both as the AlarmInfo call
            // count and as the parameter value.
            Integer severity = new Integer(1);
            generateAlarm(profileID, message, severity , totalCallCount, totalCallCount, startTime, endTime);
        }        
        // The IDs taken above are removed only after every alarm has been generated. If
        // generateAlarm throws, they stay queued, and IDs added meanwhile wait for the next run.
        GenerateAlarmTask.getClearAlarmProfileIDList().removeAll(clearAlarmGenList);
        return true;
    }
}
