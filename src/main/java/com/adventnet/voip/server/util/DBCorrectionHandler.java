/*
 * Finds CallStat day-table rows whose call total in column 2 is below the sum of columns 3 to 6,
 * rebuilds those statistics from CallDetails and deletes the bad rows. processNegativeData scans a
 * single range, or splits a span covering more than one day into two ranges via getOtherEndTime.
 * For each bad row, the matching calls are replayed into a StatMaintainer that shares this
 * handler's VQDataStore. Then, between one begin and commit, the deletions are persisted, the
 * maintainer and store are flushed and the day summary row is rebuilt.
 */
package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

public class DBCorrectionHandler{
    
    /**
     * This range is what processNegativeData scans; the setters let one handler be reused for
     * another range.
     */
    private long dataStartTime = -1;
    private long dataEndTime = -1;
    private String threadName = null;
    private long completedDataTime = -1;
    
    private VQDataStore vqDataStore = null;
    private StatMaintainer statMaintainer = null;
    private boolean isCompleted = false;
    
    private static Logger logger = Logger.getLogger(DBCorrectionHandler.class.getName());
    
    
    /**
     * The data store is named after the thread and given to the StatMaintainer, and the handler
     * stores it after the maintainer syncs.
     */
    public DBCorrectionHandler(long dataStartTime, long dataEndTime, String threadName) throws DataAccessException {
        this.dataStartTime = dataStartTime;
        this.dataEndTime = dataEndTime;
        this.threadName = threadName;
        vqDataStore = new VQDataStore(threadName);
        statMaintainer = new StatMaintainer(vqDataStore);   
    }
    
    /**
     * @return the completedDataTime
     */
    public long getCompletedDataTime() {
        return completedDataTime;
    }

    /**
     * @param dataEndTime the dataEndTime to set
     */
    public void setDataEndTime(long dataEndTime) {
        this.dataEndTime = dataEndTime;
    }

    /**
     * @param dataStartTime the dataStartTime to set
     */
    public void setDataStartTime(long dataStartTime) {
        this.dataStartTime = dataStartTime;
    }

    /**
     * @return the isCompleted
     */
    public boolean isIsCompleted() {
        return isCompleted;
    }
    
    /**
     * Scan exceptions are logged and swallowed, so the update of dataObj still runs. A
     * DataAccessException from that update is only logged.
     */
    public void processNegativeData(){
        try {
            DataObject dataObj = new WritableDataObject();                
            boolean isSingleDate = VoIPCommonQueryUtil.isSingleDayDuration(dataStartTime, dataEndTime);
            try {
                if(isSingleDate){
                    getNegativeCallSummaryData(dataObj, dataStartTime, dataEndTime);                    
                }else{
                    logger.log(Level.INFO,"DBCorrectionHandler:: selected data for two hours belongs to Multi-day");
                    // The first range ends at getOtherEndTime(start, true), and the second begins
                    // at getOtherEndTime(end, false).
                    long firstEndtime = VoIPCommonQueryUtil.getOtherEndTime(dataStartTime,true);                    
                    long secondStarttime = VoIPCommonQueryUtil.getOtherEndTime(dataEndTime,false);                                        
                    getNegativeCallSummaryData(dataObj, dataStartTime, firstEndtime);
                    getNegativeCallSummaryData(dataObj, secondStarttime, dataEndTime);                                
                }           
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception while handling negative data correction..");
                e.printStackTrace();
            }            
            VoIPCommonUtil.PERSISTENCE.update(dataObj);
        } catch (DataAccessException ex) {
            Logger.getLogger(DBCorrectionHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The table name comes from the end time, and the plain "CallStat" name is skipped, so only
     * the per-day table is scanned. The dataObj parameter is replaced by the query result, so
     * deletions are recorded in that result.
     */
    private void getNegativeCallSummaryData(DataObject dataObj,long dataStartTime, long dataEndTime) throws Exception {
        logger.log(Level.FINE,"Inside getNegativeCallSummaryData starttime: {0} and endtime: {1}",new Object[]{dataStartTime, dataEndTime});
        Persistence persistence = VoIPCommonUtil.PERSISTENCE;
        Row row = null;
        boolean hasNegativeVals = false;
        String tableName = VoIPCommonQueryUtil.getTableName("CallStat",dataEndTime);
        if(!tableName.equals("CallStat")){
            Criteria ct = new Criteria(new Column(tableName, "CALLSTATTIME"), new Long[]{dataStartTime, dataEndTime}, 14);
            try {
                dataObj = persistence.get(tableName, ct);
                if(!dataObj.isEmpty()){                 
                    Iterator rowIterator = dataObj.getRows(tableName);
                    List<Row> rowsToDeleteList = new ArrayList<Row>();
                    while(rowIterator.hasNext()){
                        row = (Row) rowIterator.next();
                        if(isRowHasIncorrectValue(row)){
                            logger.log(Level.INFO,"***CallStat Row contains incorrect values, which will cause for negative calls in UI- the Row is-> {0}",new Object[]{row});
                            VoIPCommonUtil.VQMLOG.log(Level.INFO, "***CallStat Row contains incorrect values, which will cause for negative calls in UI- the Row is-> {0}",new Object[]{row});
                            hasNegativeVals = true;
                            String callDetailsTableName = VoIPCommonQueryUtil.getTableName("CallDetails",dataEndTime);
                            // Calls whose CALLINITTIME falls between the row's CALLSTATTIME and
                            // 29999 past it are read from the day's CallDetails table and replayed
                            // one at a time.
                            Criteria callCt = new Criteria(new Column(callDetailsTableName, "CALLINITTIME"), new Long[]{(Long)row.get("CALLSTATTIME"),(Long)row.get("CALLSTATTIME")+29999L}, 14);
                            DataObject callDO = persistence.get(callDetailsTableName, callCt);                            
                            Iterator callIt = callDO.getRows(callDetailsTableName);
                            while (callIt.hasNext()) {
                                VqmRow callDetailsRow = getVqmRow ((Row) callIt.next(), dataEndTime);
                                logger.log(Level.FINE,"Re-constructing the CALLSTAT table from calldetails table entries");                                
                                // updateCallEndStat counts the call as initiated as well, as it
                                // does for every call that ends.
                                statMaintainer.updateCallEndStat(callDetailsRow,8000);                                 
                            }
                            // The bad row's good, tolerable and poor counts are passed on
                            // unchanged, and the row is queued for deletion.
                            long stattime = (Long) row.get("CALLSTATTIME");
                            int goodCalls = (Integer) row.get("GOODCALLS");
                            int tolerableCalls  = (Integer) row.get("TOLERABLECALLS");
                            int poorCalls = (Integer) row.get("POORCALLS");
                            statMaintainer.updateQualityCallStats(stattime, goodCalls, tolerableCalls, poorCalls);    
                            rowsToDeleteList.add(row);
                        }
                    }
                    // Deletions are applied only after the row iteration has finished.
                    for (int i = 0; i < rowsToDeleteList.size(); i++) {
                        logger.log(Level.FINE,"Rows to delete from CallStat-->"+rowsToDeleteList.get(i));
                        dataObj.deleteRow(rowsToDeleteList.get(i));
                    }
                           TransactionManager transactionManager = DataAccess.getTransactionManager();
        // The transaction begins only when a bad row was found. The delete, maintainer sync, store
        // and summary rebuild all run before the commit, and any exception rolls the transaction
        // back and is logged. The summary time is getOtherEndTime(dataStartTime, false).
        if(hasNegativeVals){
                    transactionManager.begin();
                    try {
                        persistence.update(dataObj);
                        statMaintainer.sync();
                        vqDataStore.store();
                        long startTime = VoIPCommonQueryUtil.getOtherEndTime(dataStartTime, false);
                        handleCallStatDaySummary(tableName, startTime);
                        transactionManager.commit();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occured while handling Data correction");
                        transactionManager.rollback(); 
                        e.printStackTrace();
                    }                                                          
                }      
                }
            } catch (DataAccessException ex) {
                Logger.getLogger(DBCorrectionHandler.class.getName()).log(Level.SEVERE, null, ex);
            }       
        }
        
    }
   
   /**
    * Copies every column of the persisted row by name into a VqmRow for the same table, tagged
    * with the given time. A null row gives null.
    */
   private VqmRow getVqmRow(Row row, long dayStartTime) {
        VqmRow vqmRow = null;
        if(row!=null){
            vqmRow = new VqmRow(row.getTableName(), new Long(dayStartTime));
            for (Object columnName : row.getColumns()) {
                String colName = (String) columnName;
                vqmRow.set(colName, row.get(colName));
            }
        }        
        return vqmRow;
    }   
    
    /**
     * A row is bad when column 2 is below the sum of columns 3 to 6. For example, 5 against
     * 2+2+1+1=6 gives -1, whose signum is -1, so the row is bad; an equal or larger total returns
     * false.
     */
    private boolean isRowHasIncorrectValue(Row row){
        int calculatedTotalCalls = (((Integer)row.get(3)).intValue()+((Integer)row.get(4)).intValue()+((Integer)row.get(5)).intValue()+((Integer)row.get(6)).intValue());
        if(Integer.signum(((Integer) row.get(2)).intValue()-calculatedTotalCalls) == -1){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * The summary row for this time is deleted first, so the insert leaves exactly one. The
     * inserted row holds the time plus the sums of nine counters over the whole day table. The
     * statement and connection are closed in finally on both paths.
     */
    private void handleCallStatDaySummary(String tableName,long time) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        
        try {
            conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
            stmt = conn.createStatement();
            String query = "DELETE FROM CALLSTATDAYSUMMARY WHERE CALLSTATTIME = "+time;
            VoIPCommonUtil.RELATIONALAPI.execute(conn, query);
         
            String updateQuery = "INSERT INTO CALLSTATDAYSUMMARY (SELECT " + time + ",sum(INITCALLS), sum(SUCCESSFULLCALLS), sum(UNANSWEREDCALLS), sum(ERRORCALLS), sum(UNMONITOREDCALLS), sum(GOODCALLS), sum(TOLERABLECALLS), sum(POORCALLS), sum(TOTALDURATION) FROM " + tableName + ")";
            logger.log(Level.FINE,"Re-constructing the CallStatDaySummary table with query --> "+updateQuery);
            stmt.executeUpdate(updateQuery);
        } catch (Exception exp) {
            // Errors are logged and rethrown, so the caller rolls back.
            exp.printStackTrace();
            throw exp;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }              
    
}
