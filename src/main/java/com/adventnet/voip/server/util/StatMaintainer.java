/*
 * Accumulates call, call-quality, registration, traffic, concurrent-call, cause-code and
 * per-endpoint statistics into rows held in an InsertOrUpdateDO cache and, for endpoint-list rows,
 * a VqmDO store, until sync() writes them out. Each public update method first resolves its
 * statistics row through a getStatisticsRow variant. That variant builds a row for a date-based
 * table name, sets the key, and returns the matching cached row or adds the new one. The update
 * method then changes counters, minimums, maximums and totals on that row in place. Time-keyed
 * rows use a 30-second bucket for date-based tables and local midnight for the others. The
 * constructor registers every alias's column roles with the cache before any update, and sync()
 * flushes endpoint-list rows before the cache.
 */
package com.adventnet.voip.server.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.voip.server.qos.util.SniffUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * No method is synchronized; every counter update is a separate read of a cached row's value
 * followed by a write back to it.
 */
public class StatMaintainer
{
    private static final Logger  LOGGER = Logger.getLogger(StatMaintainer.class.getName());
    private static final String ADD_OPERATION_COLS = "ADD_OPERATION_COLS";
    private static final String MIN_OPERATION_COLS = "MIN_OPERATION_COLS";
    private static final String MAX_OPERATION_COLS = "MAX_OPERATION_COLS";
    private static final String REPLACE_OPERATION_COLS = "REPLACE_OPERATION_COLS";
    private static final String EXCLUDE_OPERATION_COLS = "EXCLUDE_OPERATION_COLS";
    /**
     * Passed to the cache in the constructor and also used directly by vqmDobjsync to write
     * endpoint-list rows whose phone ID is in the sieve.
     */
    private VQDataStore dataStore;

    /**
     * The constructor passes each alias here to fillTableDetails, so a table that the update
     * methods start writing needs an entry here and a branch there.
     */
    private static final String STAT_TABLE_ALIAS[] = new String[]{"CallStat", "CallQoSStat", "TZS_URL", "TZS_NAME", "TZS_IPADDRESS", "TZS_PHONEID", 
        "RegEPStat", "CallStatDaySummary", "CallQoSStatDaySummary", "IPTrafficFlowDaySummary", "RegistrationStatDaySummary", "ConcurrentCallsDaySummary", "EndpointsList", "CallCausecodeStat"};

    /**
     * Holds the statistics rows this class updates; getStatRowFromCache and getCausecodeRow look
     * rows up in it and add missing ones, and sync() flushes it.
     */
    private InsertOrUpdateDO iouCache = null;
    /**
     * Holds EndpointsList rows for phone IDs in the sieve, filled by updateEndpointsList through
     * getRowFromVqmDobj and walked by vqmDobjsync.
     */
    private VqmDO VqmDobj = null;
    private HashMap<String, HashMap> tableVsColumnOperations = new HashMap<String, HashMap>();
    private HashMap<String, String> statVsBaseTable = new HashMap<String, String>();

    /**
     * Chooses, by alias, which columns of a table are summed, kept as a minimum, kept as a
     * maximum, replaced, or excluded, and registers the five lists with the cache in the order
     * min, max, add, replace, exclude. A null list means the table has no column of that kind.
     */
    private void fillTableDetails(String tableAlias){

        HashMap columnsVsOperationType = new HashMap();

        String[] minCols = null;
        String[] maxCols = null;
        String[] addCols = null;
        String[] repCols = null;
        String[] exclCols = null;
        // Each plain table and its DaySummary counterpart share one branch, so both get identical
        // column roles.
        if(tableAlias.equals("CallStat") || tableAlias.equals("CallStatDaySummary")){
            addCols = new String[]{"INITCALLS","SUCCESSFULLCALLS","UNANSWEREDCALLS","ERRORCALLS","UNMONITOREDCALLS",
                "GOODCALLS", "TOLERABLECALLS", "POORCALLS", "TOTALDURATION"};
            exclCols = new String[]{"CALLSTATTIME"};
        }
        else if(tableAlias.equals("CallQoSStat") || tableAlias.equals("CallQoSStatDaySummary")){
            addCols = new String[]{"QOSCOUNT", "TOTALDELAY", "TOTALJITTER", "TOTALLOSS", "TOTALRFACTOR", "TOTALMOS"};
            exclCols = new String[]{"CALLQOSSTATTIME"};
            minCols = new String[] {"MIN_DELAY", "MIN_JITTER", "MIN_LOSS", "MIN_RFACTOR", "MIN_MOS"};
            maxCols = new String[] {"MAX_DELAY", "MAX_JITTER", "MAX_LOSS", "MAX_RFACTOR", "MAX_MOS"};
        }
        else if(tableAlias.startsWith("TZS_")){
            addCols = new String[]{"SUCCESSINCALLS","SUCCESSOUTCALLS","FAILEDINCALLS","FAILEDOUTCALLS","TOTALOUTDURATION","TOTALINDURATION",
                "QOSOUTSTATCOUNT","QOSINSTATCOUNT","TOTALOUTDELAY","TOTALINDELAY","TOTALOUTJITTER","TOTALINJITTER",
                "TOTALOUTPACKLOSS","TOTALINPACKLOSS","TOTALOUTMOS","TOTALINMOS","TOTALOUTRFACTOR","TOTALINRFACTOR",
                "INPACKETCOUNT", "INOCTETCOUNT", "OUTPACKETCOUNT", "OUTOCTETCOUNT", "ERRORINCALLS", "ERROROUTCALLS", 
                "UNANSWEREDINCALLS", "UNANSWEREDOUTCALLS", "UNMONITOREDINCALLS", "UNMONITOREDOUTCALLS", "GOODQUALITYINCALLS",
                "GOODQUALITYOUTCALLS", "TOLERABLEQUALITYINCALLS", "TOLERABLEQUALITYOUTCALLS", "POORQUALITYINCALLS", "POORQUALITYOUTCALLS"};
            minCols = new String[] {"MINOUTDELAY","MININDELAY","MINOUTJITTER","MININJITTER","MINOUTPACKLOSS",
                "MININPACKLOSS","MINOUTRFACTOR","MININRFACTOR","MINOUTMOS","MININMOS"};
            maxCols = new String[] {"MAXOUTDELAY","MAXINDELAY","MAXOUTJITTER","MAXINJITTER","MAXOUTPACKLOSS",
                "MAXINPACKLOSS","MAXOUTRFACTOR","MAXINRFACTOR","MAXOUTMOS","MAXINMOS"};
            // These last-call URL and ID columns are the ones updateEndpointStatTable overwrites
            // on every call instead of counting.
            repCols = new String[] {"LASTINCALLURL", "LASTINCALLID", "LASTOUTCALLURL", "LASTOUTCALLID"};
	    if(tableAlias.equals("TZS_URL")){
                exclCols = new String[]{"URL"};
            }
            else if(tableAlias.equals("TZS_NAME")){
                exclCols = new String[]{"NAME"};
            }
            else if(tableAlias.equals("TZS_IPADDRESS")){
                exclCols = new String[]{"IPADDRESS"};
            }
            else if(tableAlias.equals("TZS_PHONEID")){
                exclCols = new String[]{"PHONEID"};
            }
        }
        else if(tableAlias.equals("RegEPStat")){
            addCols = new String[]{"REGISTERINGCOUNT", "SUCCESSREGCOUNT", "FAILEDREGCOUNT", "UNREGISTERINGCOUNT", "UNREGCOUNT"};
            // RegEPStat has the same summed counters as the registration day summary plus two
            // replaced columns; the day summary has none.
            repCols = new String[]{"LASTREGTIME", "CURRENTREGSTAT"};
            exclCols = new String[]{"URL"};
        }
        else if(tableAlias.equals("RegistrationStatDaySummary")){
            addCols = new String[]{"REGISTERINGCOUNT", "SUCCESSREGCOUNT", "FAILEDREGCOUNT", "UNREGISTERINGCOUNT", "UNREGCOUNT"};
            exclCols = new String[]{"REGSTATTIME"};
        }
        else if(tableAlias.equals("IPTrafficFlowDaySummary")){
            addCols = new String[]{"H323OCOUNT", "H323PCOUNT", "IPOCOUNT", "IPPCOUNT", "RTCPOCOUNT", "RTCPPCOUNT",
	        "RTPOCOUNT", "RTPPCOUNT", "SIPOCOUNT", "SIPPCOUNT", "SKINNYOCOUNT", "SKINNYPCOUNT" };
            exclCols = new String[]{"STATISTICSTIME"};
	}
        else if(tableAlias.equals("ConcurrentCallsDaySummary")){
            addCols = new String[]{"NUMBEROFUPDATES", "TOTALCALLS"};
            minCols = new String[] {"MINCALLS"};
            maxCols = new String[] {"MAXCALLS"};
            exclCols = new String[]{"STATISTICSTIME"};
	}
        else if(tableAlias.equals("EndpointsList")){
            // EndpointsList registers only its PHONEID key as excluded; its other columns are
            // written directly by updateEndpointsList.
            exclCols = new String[]{"PHONEID"};
	}
        else if(tableAlias.equals("CallCausecodeStat")){
            addCols = new String[]{"CALLCOUNT"};
            // Cause-code rows carry two key values, a time and a protocol-code index, so both are
            // excluded here and CALLCOUNT is the only counter.
            exclCols = new String[]{"STATISTICSTIME","PROTOCOLCODEINDEX"};
        }
        else{
            // An unknown alias falls through with all five lists still null and is still
            // registered by the call below.
            LOGGER.log(Level.WARNING, "No table details for InsertOrUpdate for table : "+tableAlias);
        }
        iouCache.addTableDetails(tableAlias, minCols, maxCols, addCols, repCols, exclCols);
    }

    /**
     * Creates the cache over the given data store and registers column roles for all fourteen
     * aliases before returning, so every update method can rely on them; any DataAccessException
     * is passed to the caller.
     */
    public StatMaintainer(VQDataStore dataStore) throws DataAccessException
    {
        this.dataStore = dataStore;
        iouCache = new InsertOrUpdateDO(dataStore, 1000);
        VqmDobj = new VqmDO();
        for(int i = 0; i< STAT_TABLE_ALIAS.length; i++){
            fillTableDetails(STAT_TABLE_ALIAS[i]);
        }
    }

    /**
     * Counts one started call at position 2 of both the CallStat row and the CallStatDaySummary
     * row for the call's start time (position 3 of the call details). getStatisticsRow buckets
     * each row's time, so the first call in a bucket creates the row and later calls in it
     * increment the same row.
     */
    public void updateCallInitStat(VqmRow callDetails) throws DataAccessException
    {
        long callInitTime = (Long)callDetails.get(3);
        VqmRow callStatRow = getStatisticsRow("CallStat", callInitTime, 1);
        VqmRow callStatDayRow = getStatisticsRow("CallStatDaySummary", callInitTime, 1);
        callStatRow.set(2,((Integer)callStatRow.get(2)).intValue()+1);
        callStatDayRow.set(2,((Integer)callStatDayRow.get(2)).intValue()+1);
    }

    /**
     * Same lookups as updateCallInitStat but increments position 3, the position updateCallEndStat
     * also bumps for status groups 1000 and 999.
     */
    public void updateCallAcceptStat(VqmRow callDetails)throws DataAccessException
    {
        long callInitTime = (Long)callDetails.get(3);
        VqmRow callStatRow = getStatisticsRow("CallStat", callInitTime, 1);
        VqmRow callStatDayRow = getStatisticsRow("CallStatDaySummary", callInitTime, 1);
        callStatRow.set(3,((Integer)callStatRow.get(3)).intValue()+1);
        callStatDayRow.set(3,((Integer)callStatDayRow.get(3)).intValue()+1);
    }

    /**
     * Overwrites, rather than adds to, positions 7, 9 and 8 of the CallStat bucket row with the
     * given good, poor and tolerable counts; the day-summary row is left alone.
     * updateCallQualityStats increments the same three positions per call: grade 3 at 7, grade 2
     * at 8, grade 1 at 9.
     */
    public void updateQualityCallStats(long stattime, int goodCalls, int tolerableCalls, int poorCalls) throws DataAccessException
    {
        VqmRow callStatRow = getStatisticsRow("CallStat", stattime, 1);
        callStatRow.set(7, goodCalls);
        callStatRow.set(9, poorCalls);
        callStatRow.set(8, tolerableCalls);

    }

    /**
     * Classifies a finished call by the status group of its current status and updates both the
     * bucket row and the day row. Position 2 always gains one; then group 1000 or 999 adds to 3,
     * 8000 to 6, 486 to 4 and 300 to 5, with 486 and 300 also counting the cause code. Any other
     * group counts only position 2. For group 1000 with both timestamps present, the whole-second
     * duration is added to TOTALDURATION.
     */
    public void updateCallEndStat(VqmRow callDetails, int prevCallStatus) throws DataAccessException
    {
        int protocolIndex = ((Integer)callDetails.get(8)).intValue();
        VqmRow prevStatusRow = CommonCache.constructProtocolCodeRow(prevCallStatus, protocolIndex, null);
        int prevStatusGroup = ((Integer)prevStatusRow.get(3)).intValue();
	
	
	// The status group at position 3 of the protocol-code row drives the switch below; position 1
	// of the same row is the protocol-code index that keys the cause-code counter.
	int currentCallStatus = ((Integer)callDetails.get(7)).intValue();
        VqmRow currStatusRow = CommonCache.constructProtocolCodeRow(currentCallStatus, protocolIndex, null);
        int currStatusGroup = ((Integer)currStatusRow.get(3)).intValue();
	long protocolcodeIndex = ((Long)currStatusRow.get(1)).longValue();

        long callInitTime = (Long)callDetails.get(3);
        VqmRow callStatRow = getStatisticsRow("CallStat", callInitTime, 1);
        VqmRow callStatDayRow = getStatisticsRow("CallStatDaySummary", callInitTime, 1);
        callStatRow.set(2,((Integer)callStatRow.get(2)).intValue()+1);
        callStatDayRow.set(2,((Integer)callStatDayRow.get(2)).intValue()+1);
        switch(currStatusGroup)
        {
            case 1000:
            case 999:
                {
                    callStatRow.set(3,((Integer)callStatRow.get(3)).intValue()+1);
                    callStatDayRow.set(3,((Integer)callStatDayRow.get(3)).intValue()+1);
                }
                break;
            case 8000:
                {
                    callStatRow.set(6,((Integer)callStatRow.get(6)).intValue()+1);
                    callStatDayRow.set(6,((Integer)callStatDayRow.get(6)).intValue()+1);
                }
                break;
            case 486:
		{
		   callStatRow.set(4,((Integer)callStatRow.get(4)).intValue()+1);
		   callStatDayRow.set(4,((Integer)callStatDayRow.get(4)).intValue()+1);
		   // Cause-code counting catches its own failures, so the increments above stand even when
		   // it fails.
		   updateCausecodecount(protocolcodeIndex,callInitTime);
		}
		break;

	    case 300:
		{
		   callStatRow.set(5,((Integer)callStatRow.get(5)).intValue()+1);
		   callStatDayRow.set(5,((Integer)callStatDayRow.get(5)).intValue()+1);
		   updateCausecodecount(protocolcodeIndex,callInitTime);
		}
		break;
            default:
                break;
        }
        // Both timestamps must be present; the value at position 5 minus the one at position 4 is
        // divided by 1000 with truncation, so a difference of 125,900 gives 125.
        if(callDetails.get(4) != null && callDetails.get(5) != null)
        {
            if(currStatusGroup == 1000)
            {
                long duration= (((Long)callDetails.get(5)).longValue() - ((Long)callDetails.get(4)).longValue())/1000;
                // getLongTotal treats a null stored TOTALDURATION as absent, so the first
                // successful call on a new row seeds it with its own duration.
                callStatRow.set("TOTALDURATION", getLongTotal((Long)callStatRow.get("TOTALDURATION"),
                            new Long(duration)));
                callStatDayRow.set("TOTALDURATION", getLongTotal((Long)callStatDayRow.get("TOTALDURATION"),
                            new Long(duration)));
            }
        }
    }

    /**
     * Takes only the call details and applies the same status-group counting and duration rule as
     * updateCallEndStat, using the call's final status alone.
     */
    public void updateCompleteCallStat(VqmRow callDetails) throws DataAccessException
    {
        int callStatus = ((Integer)callDetails.get(7)).intValue();
        int protocolIndex = ((Integer)callDetails.get(8)).intValue();
        VqmRow statusRow = CommonCache.constructProtocolCodeRow(callStatus, protocolIndex, null);

        int statusGroup = ((Integer)statusRow.get(3)).intValue();
	long protocolcodeIndex = ((Long)statusRow.get(1)).longValue();
		
        long callInitTime = (Long)callDetails.get(3);
        VqmRow callStatRow = getStatisticsRow("CallStat", callInitTime, 1);
        VqmRow callStatDayRow = getStatisticsRow("CallStatDaySummary", callInitTime, 1);
        callStatRow.set(2,((Integer)callStatRow.get(2)).intValue()+1);
        callStatDayRow.set(2,((Integer)callStatDayRow.get(2)).intValue()+1);
        switch(statusGroup)
        {
            case 1000:
            case 999:
                callStatRow.set(3,((Integer)callStatRow.get(3)).intValue()+1);
                callStatDayRow.set(3,((Integer)callStatDayRow.get(3)).intValue()+1);
                break;
            case 8000:
                callStatRow.set(6,((Integer)callStatRow.get(6)).intValue()+1);
                callStatDayRow.set(6,((Integer)callStatDayRow.get(6)).intValue()+1);
                break;
            case 486:
		 callStatRow.set(4,((Integer)callStatRow.get(4)).intValue()+1);
		 callStatDayRow.set(4,((Integer)callStatDayRow.get(4)).intValue()+1);
		 updateCausecodecount(protocolcodeIndex,callInitTime);
		 break;

	    case 300:
		 callStatRow.set(5,((Integer)callStatRow.get(5)).intValue()+1);
		 callStatDayRow.set(5,((Integer)callStatDayRow.get(5)).intValue()+1);
		 updateCausecodecount(protocolcodeIndex,callInitTime);
		 break;
            default:
		 break;
        }
        if(callDetails.get(4) != null && callDetails.get(5) != null)
        {
            if(statusGroup == 1000)
            {
                long duration= (((Long)callDetails.get(5)).longValue() - ((Long)callDetails.get(4)).longValue())/1000;
                callStatRow.set("TOTALDURATION", getLongTotal((Long)callStatRow.get("TOTALDURATION"),
                            new Long(duration)));
                callStatDayRow.set("TOTALDURATION", getLongTotal((Long)callStatDayRow.get("TOTALDURATION"),
                            new Long(duration)));
            }
	}
    }
	/**
	 * Wraps getCausecodeRow so that any exception, including a DataAccessException from the cache,
	 * is printed and dropped instead of reaching the call-stat update methods.
	 */
	private void updateCausecodecount(long protocolcodeIndex,long callInitTime)
{
		
		try
		{
			getCausecodeRow(protocolcodeIndex,callInitTime);
			}
	 catch(Exception e)
	 	{
                e.printStackTrace();
		}
}

/**
 * Counts one occurrence of a cause code in the 30-second bucket of the call's start time. A probe
 * row for the bucket's date-based table carries the time at position 1 and the code index at
 * position 2. If the cache already has that row, its position-3 count is incremented; otherwise a
 * new row starts at 1 and is added. Example: start time 95,000 gives bucket 90,000, and a second
 * call with the same code in that bucket raises the count to 2.
 */
private VqmRow getCausecodeRow(long protocolcodeIndex,long callInitTime) throws Exception{
        long statTime = getStatisticsTime(callInitTime);

	String dayTable  =  DateBasedTablesUtil.createDateBasedTable("CallCausecodeStat", statTime);
         VqmRow row = new VqmRow(dayTable);
         row.set(2, protocolcodeIndex);
	 row.set(1, statTime);
         VqmRow causeCodeRow = iouCache.getRow(row);
		 
         if(causeCodeRow != null)
         {
				int count = ((Integer)causeCodeRow.get(3)).intValue();
                                causeCodeRow.set(3,++count);
				LOGGER.log(Level.FINE,"Updating Callcusecode stat row to cache-->"+causeCodeRow);
                return causeCodeRow;
		}
		else
    		{
	    		// Unlike the probe, the new row carries the CallCausecodeStat alias under which
	    		// fillTableDetails registered this table's column roles.
	    		causeCodeRow = new VqmRow(dayTable, "CallCausecodeStat");
	                causeCodeRow.set(1,statTime);
	                causeCodeRow.set(2,protocolcodeIndex);
	                causeCodeRow.set(3,1);
				LOGGER.log(Level.FINE,"Adding Callcausecode stat row to cache-->"+causeCodeRow);
		     	iouCache.addRow(causeCodeRow);
    	    		return causeCodeRow;
    		}

	}

    //for incremental stat insertion, because new phoneid/ipaddress may not have corresponding rows so we need keys and table names
    private static final String TZSTAT_KEY_COLS[] = new String[]{"IPADDRESS", "PHONEID"};

    /**
     * Parallel to TZSTAT_KEY_COLS: entry i of each array pairs a table with the column it is keyed
     * on, so both arrays must keep the same order and length.
     */
    private static final String TZSTAT_TABLE_NAMES[] = new String[]{"TZS_IPADDRESS", "TZS_PHONEID"};
    /**
     * Updates per-endpoint statistics for one call between an initiator (init) and a participant
     * (part). A side is counted only if its phone ID is in the sieve or the IS_AUTO_DISCOVERED
     * server property is true, and counted sides also refresh their EndpointsList row. For each
     * TZS table, both sides' rows are fetched by their key value; then call outcome, QoS, quality
     * grade, bandwidth and last-call fields are applied. Unmonitored calls (group 8000) skip the
     * QoS, grade and bandwidth steps.
     */
    public void updateEndpointStatTable(VqmRow initState, VqmRow partState, VqmRow callDetails, VqmRow initQoSSummary, VqmRow partQoSSummary, VqmRow initBWSummary, VqmRow partBWSummary)throws DataAccessException
    {
        long callInitTime = (Long)callDetails.get(3);
        long callId = ((Long)callDetails.get(1)).longValue();
        boolean initInSieve = false;
        boolean partInSieve = false;
	boolean isAutoDiscovered = false;
        Integer callStatus = (Integer)callDetails.get(7);
	Integer protocolIndex = (Integer)callDetails.get(8);
	VqmRow protocolRow = CommonCache.constructProtocolCodeRow(callStatus, protocolIndex, null);
	int statusCode = ((Integer)protocolRow.get(3)).intValue();
	// Boolean.valueOf yields true only for the text true, case ignored, so a missing property
	// leaves auto-discovery off.
	isAutoDiscovered = Boolean.valueOf(VoIPCommonUtil.getServerPropsValue("IS_AUTO_DISCOVERED")).booleanValue();
        String initPhoneID = (String)initState.get("PHONEID");
        if(CallHandler.isPhoneIDInSieve(initPhoneID) || isAutoDiscovered){
	    initInSieve = true;
            updateEndpointsList(callInitTime, initState);
	}
        String partPhoneID = (String)partState.get("PHONEID");
        if(CallHandler.isPhoneIDInSieve(partPhoneID) || isAutoDiscovered){
	    partInSieve = true;
            updateEndpointsList(callInitTime, partState);
	}

        for(int i=0; i<TZSTAT_TABLE_NAMES.length; i++)
        {
            String tzStatTable = TZSTAT_TABLE_NAMES[i];
            String tzKeyCol = TZSTAT_KEY_COLS[i];
            // These lookups use the raw start time only to pick the date-based table name. The key
            // is the endpoint's IP address or phone ID, not a time bucket, so one row per endpoint
            // gathers all its calls in that table.
            VqmRow initStatRow = getStatisticsRow(tzStatTable, TZSTAT_TABLE_NAMES[i], callInitTime, tzKeyCol, initState.get(tzKeyCol));
            VqmRow partStatRow = getStatisticsRow(tzStatTable, TZSTAT_TABLE_NAMES[i], callInitTime, tzKeyCol, partState.get(tzKeyCol));

            updateEndpointCallStat(callDetails, initStatRow, partStatRow, statusCode, initInSieve, partInSieve);

	    if(statusCode != 8000 )
            {
	        updateEndpointQoSStat(initStatRow, initQoSSummary, true, initInSieve);
	        updateEndpointQoSStat(partStatRow, partQoSSummary, false, partInSieve);
                // Grades 1, 2 and 3 go to the POORQUALITY, TOLERABLEQUALITY and GOODQUALITY
                // columns. The initiator's row takes the OUT column and the participant's row the
                // IN column; any other grade counts nothing.
                int qualityGrade = VoIPCommonUtil.getCallQualityGrade(initQoSSummary, partQoSSummary);
                switch(qualityGrade)
                {
                    case 1:
                        if(initInSieve)
			   initStatRow.set("POORQUALITYOUTCALLS", ((Integer)initStatRow.get("POORQUALITYOUTCALLS")).intValue()+1);
                        if(partInSieve)
			   partStatRow.set("POORQUALITYINCALLS", ((Integer)partStatRow.get("POORQUALITYINCALLS")).intValue()+1);
                        break;
                    case 2:
                        if(initInSieve)
			   initStatRow.set("TOLERABLEQUALITYOUTCALLS", ((Integer)initStatRow.get("TOLERABLEQUALITYOUTCALLS")).intValue()+1);
                        if(partInSieve)
			   partStatRow.set("TOLERABLEQUALITYINCALLS", ((Integer)partStatRow.get("TOLERABLEQUALITYINCALLS")).intValue()+1);
                        break;
                    case 3:
                        if(initInSieve)
			   initStatRow.set("GOODQUALITYOUTCALLS", ((Integer)initStatRow.get("GOODQUALITYOUTCALLS")).intValue()+1);
                        if(partInSieve)
			   partStatRow.set("GOODQUALITYINCALLS", ((Integer)partStatRow.get("GOODQUALITYINCALLS")).intValue()+1);
                        break;
                }
	        updateEndpointBWStat(initStatRow, partStatRow, initBWSummary, partBWSummary, initInSieve, partInSieve);
            }
		// Each counted side records the other side's URL and this call's ID, the initiator in its
		// last-out columns and the participant in its last-in columns; this runs for every status
		// group, including 8000.
		if(initInSieve){
                    initStatRow.set("LASTOUTCALLURL", partState.get("URL"));
                    initStatRow.set("LASTOUTCALLID", callId);
		}
		if(partInSieve){
                    partStatRow.set("LASTINCALLURL", initState.get("URL"));
                    partStatRow.set("LASTINCALLID", callId);
                }
        }
        // The call-wide QoS update sits outside the loop so it runs once per call rather than once
        // per TZS table.
        if(statusCode != 8000)
            updateCallQualityStats(callDetails, initQoSSummary, partQoSSummary);
    }

    /**
     * Builds two PartState rows from plain values and delegates to the row-based overload,
     * deriving each phone ID from its URL through VoIPCommonUtil.getPhoneID. The delegate reads
     * these rows by the names URL, PHONEID, NAME and IPADDRESS, so positions 4, 8, 5 and 6 set
     * here must be those columns of PartState.
     */
    public void updateEndpointStatTable(String initURL, String initName, long initIPAddr, String partURL, String partName, long partIPAddr, VqmRow callDetails, VqmRow initQoSSummary, VqmRow partQoSSummary, VqmRow initBWSummary, VqmRow partBWSummary) throws DataAccessException
    {
        VqmRow initPartState = new VqmRow("PartState"); //NO I18N
        initPartState.set(4, initURL);
        initPartState.set(8, VoIPCommonUtil.getPhoneID(initURL));
        initPartState.set(5, initName);
        initPartState.set(6, new Long(initIPAddr));

        VqmRow partPartState = new VqmRow("PartState"); //NO I18N
        partPartState.set(4, partURL);
        partPartState.set(8, VoIPCommonUtil.getPhoneID(partURL));
        partPartState.set(5, partName);
        partPartState.set(6, new Long(partIPAddr));

        updateEndpointStatTable(initPartState, partPartState, callDetails, initQoSSummary, partQoSSummary, initBWSummary, partBWSummary);
    }

    /**
     * Folds one call's averaged QoS into the CallQoSStat bucket row and day row, then grades the
     * call by MOS in both CallStat rows; it does nothing when neither side has a summary. Averages
     * come from VoIPCommonUtil.getAvgQualityStat over summary positions 6 (delay), 5 (jitter), 4
     * (loss), 7 (R-factor) and 8 (MOS), with delay and jitter rounded to whole numbers.
     */
    private void updateCallQualityStats(VqmRow callDetails, VqmRow callerQoSSummary, VqmRow calleeQoSSummary) throws DataAccessException
    {
        if(callerQoSSummary == null && calleeQoSSummary == null) return;
        long callInitTime = ((Long)callDetails.get(3)).longValue();
        VqmRow callQoSStatRow = getStatisticsRow("CallQoSStat", callInitTime, 1);
        VqmRow callQoSStatDayRow = getStatisticsRow("CallQoSStatDaySummary", callInitTime, 1);
        int callDelay = Math.round(VoIPCommonUtil.getAvgQualityStat(6, callerQoSSummary, calleeQoSSummary));
        int callJitter = Math.round(VoIPCommonUtil.getAvgQualityStat(5, callerQoSSummary, calleeQoSSummary));
        float callLoss = VoIPCommonUtil.getAvgQualityStat(4, callerQoSSummary, calleeQoSSummary);
        float callRFactor = VoIPCommonUtil.getAvgQualityStat(7, callerQoSSummary, calleeQoSSummary);
        float callMOS = VoIPCommonUtil.getAvgQualityStat(8, callerQoSSummary, calleeQoSSummary);
        // The sample count is the sum of position 9 over the non-null summaries, and a null
        // position 9 leaves the running count unchanged; for example, 4 and 6 give 10.
        int qosCount = 0;
        if(callerQoSSummary != null)
            qosCount = getIntegerTotal((Integer)callerQoSSummary.get(9), qosCount);
        if(calleeQoSSummary != null)
            qosCount = getIntegerTotal((Integer)calleeQoSSummary.get(9), qosCount);

        // Positions 2, 5, 8, 11 and 14 keep minimums and positions 3, 6, 9, 12 and 15 keep
        // maximums; a null stored value, as on a new row, is replaced by this call's value.
        callQoSStatRow.set(2, getIntegerMin((Integer)callQoSStatRow.get(2), callDelay));
        callQoSStatRow.set(5, getIntegerMin((Integer)callQoSStatRow.get(5), callJitter));
        callQoSStatRow.set(8, getFloatMin((Float)callQoSStatRow.get(8), callLoss));
        callQoSStatRow.set(11, getFloatMin((Float)callQoSStatRow.get(11), callRFactor));
        callQoSStatRow.set(14, getFloatMin((Float)callQoSStatRow.get(14), callMOS));

        callQoSStatDayRow.set(2, getIntegerMin((Integer)callQoSStatDayRow.get(2), callDelay));
        callQoSStatDayRow.set(5, getIntegerMin((Integer)callQoSStatDayRow.get(5), callJitter));
        callQoSStatDayRow.set(8, getFloatMin((Float)callQoSStatDayRow.get(8), callLoss));
        callQoSStatDayRow.set(11, getFloatMin((Float)callQoSStatDayRow.get(11), callRFactor));
        callQoSStatDayRow.set(14, getFloatMin((Float)callQoSStatDayRow.get(14), callMOS));

        callQoSStatRow.set(3, getIntegerMax((Integer)callQoSStatRow.get(3), callDelay));
        callQoSStatRow.set(6, getIntegerMax((Integer)callQoSStatRow.get(6), callJitter));
        callQoSStatRow.set(9, getFloatMax((Float)callQoSStatRow.get(9), callLoss));
        callQoSStatRow.set(12, getFloatMax((Float)callQoSStatRow.get(12), callRFactor));
        callQoSStatRow.set(15, getFloatMax((Float)callQoSStatRow.get(15), callMOS));

        callQoSStatDayRow.set(3, getIntegerMax((Integer)callQoSStatDayRow.get(3), callDelay));
        callQoSStatDayRow.set(6, getIntegerMax((Integer)callQoSStatDayRow.get(6), callJitter));
        callQoSStatDayRow.set(9, getFloatMax((Float)callQoSStatDayRow.get(9), callLoss));
        callQoSStatDayRow.set(12, getFloatMax((Float)callQoSStatDayRow.get(12), callRFactor));
        callQoSStatDayRow.set(15, getFloatMax((Float)callQoSStatDayRow.get(15), callMOS));

        // Totals at positions 4, 7, 10, 13 and 16 are weighted by the sample count, so a total
        // divided by the count at position 17 gives a sample-weighted mean. Example: a delay of 40
        // over 10 samples adds 400 to position 4. The delay and jitter totals are longs, truncated
        // after the float product is added.
        float floatQoSCount = Integer.valueOf(qosCount).floatValue();
        callQoSStatRow.set(4, getLongTotal((Long)callQoSStatRow.get(4), Float.valueOf((callDelay * floatQoSCount))));
        callQoSStatRow.set(7, getLongTotal((Long)callQoSStatRow.get(7), Float.valueOf((callJitter * floatQoSCount))));
        callQoSStatRow.set(10, getFloatTotal((Float)callQoSStatRow.get(10), (callLoss * floatQoSCount)));
        callQoSStatRow.set(13, getFloatTotal((Float)callQoSStatRow.get(13), (callRFactor * floatQoSCount)));
        callQoSStatRow.set(16, getFloatTotal((Float)callQoSStatRow.get(16), (callMOS * floatQoSCount)));

        callQoSStatDayRow.set(4, getLongTotal((Long)callQoSStatDayRow.get(4), Float.valueOf((callDelay * floatQoSCount))));
        callQoSStatDayRow.set(7, getLongTotal((Long)callQoSStatDayRow.get(7), Float.valueOf((callJitter * floatQoSCount))));
        callQoSStatDayRow.set(10, getFloatTotal((Float)callQoSStatDayRow.get(10), (callLoss * floatQoSCount)));
        callQoSStatDayRow.set(13, getFloatTotal((Float)callQoSStatDayRow.get(13), (callRFactor * floatQoSCount)));
        callQoSStatDayRow.set(16, getFloatTotal((Float)callQoSStatDayRow.get(16), (callMOS * floatQoSCount)));

        callQoSStatRow.set(17, getIntegerTotal((Integer)callQoSStatRow.get(17), Integer.valueOf(qosCount)));
        callQoSStatDayRow.set(17, getIntegerTotal((Integer)callQoSStatDayRow.get(17), Integer.valueOf(qosCount)));
	
	VqmRow callStatRow = getStatisticsRow("CallStat", callInitTime, 1);
        VqmRow callStatDayRow = getStatisticsRow("CallStatDaySummary", callInitTime, 1);
	// MOS is rounded to one decimal before grading. Grade 3 counts at position 7, grade 2 at 8 and
	// grade 1 at 9 of both CallStat rows, the same positions updateQualityCallStats overwrites;
	// other grades count nothing.
	int qualityGrade = VoIPCommonUtil.getCallQualityGrade(VoIPCommonUtil.roundOffFloat(callMOS, 1));
        switch(qualityGrade)
        {
            case 1:
                callStatRow.set(9,((Integer)callStatRow.get(9)).intValue()+1);
     	        callStatDayRow.set(9,((Integer)callStatDayRow.get(9)).intValue()+1);
                break;
            case 2:
                callStatRow.set(8,((Integer)callStatRow.get(8)).intValue()+1);
     	        callStatDayRow.set(8,((Integer)callStatDayRow.get(8)).intValue()+1);
                break;
            case 3:
                callStatRow.set(7,((Integer)callStatRow.get(7)).intValue()+1);
     	        callStatDayRow.set(7,((Integer)callStatDayRow.get(7)).intValue()+1);
                break;
        }
    }

    /**
     * Applies one registration event to the endpoint's RegEPStat row and to the day summary, for
     * the SIP protocol index only; other protocols are ignored. The RegEPStat row is keyed at
     * position 1 by the event's position-5 value, and its table is named from the raw event time,
     * while the day row uses the bucketed time. Position 8 takes the latest status before the
     * switch.
     */
    public void updateRegsitrationStat(VqmRow registrationRow) throws DataAccessException
    {
        Integer protIndex = (Integer)registrationRow.get(9);
        if (protIndex.intValue() == SniffUtil.SIP_PROTOCOL_INDEX ){
                        long regTime = (Long)registrationRow.get(6);
                        VqmRow regStatRow = getStatisticsRow("RegEPStat", regTime, 1, registrationRow.get(5));
                        VqmRow regStatDayRow = getStatisticsRow("RegistrationStatDaySummary", regTime, 1);
                        Integer regStatus = (Integer)registrationRow.get(8);
                        regStatRow.set(8, regStatus);
                        // Switching on the Integer unboxes it, so a null status throws
                        // NullPointerException. Status 1010 adds one at position 2 and 1012 adds
                        // one at 5. Status 1011 moves one from 2 to 3 and stamps position 7 with
                        // the event time; 1013 moves one from 5 to 6.
                        switch(regStatus)
                                {
                                        case 1010 :
                                                regStatRow.set(2, Integer.valueOf(((Integer)regStatRow.get(2)).intValue() + 1));
                                                regStatDayRow.set(2, Integer.valueOf(((Integer)regStatDayRow.get(2)).intValue() + 1));
	                                        break;
                                        case 1011 :
                                                regStatRow.set(7, regTime);
                                                regStatRow.set(3, Integer.valueOf(((Integer)regStatRow.get(3)).intValue() + 1));
                                                regStatDayRow.set(3, Integer.valueOf(((Integer)regStatDayRow.get(3)).intValue() + 1));
                                                regStatRow.set(2, Integer.valueOf(((Integer)regStatRow.get(2)).intValue() - 1));
                                                regStatDayRow.set(2, Integer.valueOf(((Integer)regStatDayRow.get(2)).intValue() - 1));
	                                        break;
                                        case 1012 :
                                                regStatRow.set(5, Integer.valueOf(((Integer)regStatRow.get(5)).intValue() + 1));
                                                regStatDayRow.set(5, Integer.valueOf(((Integer)regStatDayRow.get(5)).intValue() + 1));
	                                        break;
                                        case 1013 :
                                                regStatRow.set(6, Integer.valueOf(((Integer)regStatRow.get(6)).intValue() + 1));
                                                regStatDayRow.set(6, Integer.valueOf(((Integer)regStatDayRow.get(6)).intValue() + 1));
                                                regStatRow.set(5, Integer.valueOf(((Integer)regStatRow.get(5)).intValue() - 1));
                                                regStatDayRow.set(5, Integer.valueOf(((Integer)regStatDayRow.get(5)).intValue() - 1));
	                                        break;
                                        default :
	                                        //New / Renew / Unregister Request
                                                Integer expiry = (Integer)registrationRow.get(7); // Unreg if expiry = 0
                                                // Both expiry branches subtract one, at position 5
                                                // when expiry is 0 and at position 2 otherwise, and
                                                // every event reaching this branch then adds one at
                                                // position 4.
                                                if ( expiry.intValue() == 0 ) {
                                                         regStatRow.set(5, Integer.valueOf(((Integer)regStatRow.get(5)).intValue() - 1));
                                                         regStatDayRow.set(5, Integer.valueOf(((Integer)regStatDayRow.get(5)).intValue() - 1));
						}
					        else {
                                                         regStatRow.set(2, Integer.valueOf(((Integer)regStatRow.get(2)).intValue() - 1));
                                                         regStatDayRow.set(2, Integer.valueOf(((Integer)regStatDayRow.get(2)).intValue() - 1));
						        }
                                                regStatRow.set(4, Integer.valueOf(((Integer)regStatRow.get(4)).intValue() + 1));
		                                regStatDayRow.set(4, Integer.valueOf(((Integer)regStatDayRow.get(4)).intValue() + 1));
	                                        break;
                                  }
     	    }
    }


    /**
     * Adds one interval's twelve per-protocol counts from the incoming row to the
     * IPTrafficFlowDaySummary row for its day. Each incoming count must be non-null, since each
     * one is unboxed.
     */
    public void updateTrafficInfo(VqmRow ipTrafficRow) throws DataAccessException {
        long statTime = ((Long)ipTrafficRow.get("STATISTICSTIME")).longValue();
        VqmRow ipTrafficFlowDaySummary = getStatisticsRow("IPTrafficFlowDaySummary", statTime, 1);
	long ipOCount = ((Long)ipTrafficRow.get("IPOCOUNT")).longValue();
        long ipPCount = ((Long)ipTrafficRow.get("IPPCOUNT")).longValue();
        long sipOCount = ((Long)ipTrafficRow.get("SIPOCOUNT")).longValue();
        long sipPCount = ((Long)ipTrafficRow.get("SIPPCOUNT")).longValue();
        long skinnyOCount = ((Long)ipTrafficRow.get("SKINNYOCOUNT")).longValue();
        long skinnyPCount = ((Long)ipTrafficRow.get("SKINNYPCOUNT")).longValue();
        long h323OCount = ((Long)ipTrafficRow.get("H323OCOUNT")).longValue();
        long h323PCount = ((Long)ipTrafficRow.get("H323PCOUNT")).longValue();
        long rtpOCount = ((Long)ipTrafficRow.get("RTPOCOUNT")).longValue();
        long rtpPCount = ((Long)ipTrafficRow.get("RTPPCOUNT")).longValue();
        long rtcpOCount = ((Long)ipTrafficRow.get("RTCPOCOUNT")).longValue();
        long rtcpPCount = ((Long)ipTrafficRow.get("RTCPPCOUNT")).longValue();
        // IPOCOUNT alone tells a new day row from an existing one: when it is null the incoming
        // counts are stored as they are, otherwise each is summed with the stored value, so 500
        // stored plus 20 incoming becomes 520.
        if(ipTrafficFlowDaySummary.get("IPOCOUNT") != null){
		ipOCount += ((Long)ipTrafficFlowDaySummary.get("IPOCOUNT")).longValue();
		ipPCount += ((Long)ipTrafficFlowDaySummary.get("IPPCOUNT")).longValue();
		sipOCount += ((Long)ipTrafficFlowDaySummary.get("SIPOCOUNT")).longValue();
		sipPCount += ((Long)ipTrafficFlowDaySummary.get("SIPPCOUNT")).longValue();
		skinnyOCount += ((Long)ipTrafficFlowDaySummary.get("SKINNYOCOUNT")).longValue();
		skinnyPCount += ((Long)ipTrafficFlowDaySummary.get("SKINNYPCOUNT")).longValue();
		h323OCount += ((Long)ipTrafficFlowDaySummary.get("H323OCOUNT")).longValue();
		h323PCount += ((Long)ipTrafficFlowDaySummary.get("H323PCOUNT")).longValue();
		rtpOCount += ((Long)ipTrafficFlowDaySummary.get("RTPOCOUNT")).longValue();
		rtpPCount += ((Long)ipTrafficFlowDaySummary.get("RTPPCOUNT")).longValue();
		rtcpOCount += ((Long)ipTrafficFlowDaySummary.get("RTCPOCOUNT")).longValue();
		rtcpPCount += ((Long)ipTrafficFlowDaySummary.get("RTCPPCOUNT")).longValue();	
        }
	// All twelve columns are written back on either path, so a new day row has every column set
	// after its first update.
	ipTrafficFlowDaySummary.set("IPOCOUNT", ipOCount);
	ipTrafficFlowDaySummary.set("IPPCOUNT", ipPCount);
	ipTrafficFlowDaySummary.set("SIPOCOUNT", sipOCount);
	ipTrafficFlowDaySummary.set("SIPPCOUNT", sipPCount);
	ipTrafficFlowDaySummary.set("SKINNYOCOUNT", skinnyOCount);
	ipTrafficFlowDaySummary.set("SKINNYPCOUNT", skinnyPCount);
	ipTrafficFlowDaySummary.set("H323OCOUNT", h323OCount);
	ipTrafficFlowDaySummary.set("H323PCOUNT", h323PCount);
	ipTrafficFlowDaySummary.set("RTPOCOUNT", rtpOCount);
	ipTrafficFlowDaySummary.set("RTPPCOUNT", rtpPCount);
	ipTrafficFlowDaySummary.set("RTCPOCOUNT", rtcpOCount);
	ipTrafficFlowDaySummary.set("RTCPPCOUNT", rtcpPCount);	

    }

    /**
     * Endpoint-list rows are handled first because vqmDobjsync may add them to the cache, and the
     * syncDO that follows is what flushes them in the same call.
     */
    public void sync() throws DataAccessException{
        vqmDobjsync();
        iouCache.syncDO();
    }
    /**
     * Walks the EndpointsList rows held in VqmDobj, doing nothing for a null iterator. Rows whose
     * phone ID is in the sieve are written straight to the data store. When the client limit is
     * Integer.MAX_VALUE, the other rows are handed to the cache, added if absent, for syncDO to
     * flush. Rows matching neither test are not written here.
     */
    private void vqmDobjsync() throws DataAccessException{
        Iterator itr = VqmDobj.getRows("EndpointsList");
        while(itr != null && itr.hasNext()) {
            VqmRow epListRow = (VqmRow)itr.next();
            String phoneID = (String) epListRow.get(1);
            if(CallHandler.isPhoneIDInSieve(phoneID)){
     	        dataStore.updateRow(epListRow);
     	    }
            else if(CallHandler.getMAXCLIENTS() == Integer.MAX_VALUE){
                getStatRowFromCache(epListRow);
            }
        }
    }

    /**
     * Refreshes the EndpointsList row for one endpoint, keyed by phone ID at position 1. Sieve
     * phone IDs use the VqmDO store; others use the statistics cache only when the client limit is
     * Integer.MAX_VALUE, and otherwise the new row is filled but handed to neither store. In every
     * case the fields below overwrite the earlier values.
     */
    private void updateEndpointsList(long callInitTime, VqmRow endpointStateRow) throws DataAccessException{
        VqmRow epListRow = new VqmRow("EndpointsList"); //No I18N
        String phoneID = (String) endpointStateRow.get("PHONEID");
        epListRow.set(1, phoneID);
        if(CallHandler.isPhoneIDInSieve(phoneID)) {
            epListRow = getRowFromVqmDobj(epListRow);
        }
        else if(CallHandler.getMAXCLIENTS() == Integer.MAX_VALUE){
                epListRow = getStatRowFromCache(epListRow);
        }
        epListRow.set(3, (Long)endpointStateRow.get("IPADDRESS"));
        epListRow.set(2, (String)endpointStateRow.get("URL"));
        epListRow.set(4, (String)endpointStateRow.get("NAME"));
        epListRow.set("LASTSEENTIME", callInitTime);
    }

    /**
     * Counts one call outcome on the endpoint rows, the initiator under OUT columns and the
     * participant under IN columns, each only if that side is counted. Group 1000 is a success.
     * Every other group except 8000 is a failure, with 300 also an error and 486 also unanswered,
     * while 8000 counts only as unmonitored. Unlike the call-level counters, group 999 lands in
     * the failure branch here.
     */
    private void updateEndpointCallStat(VqmRow callDetails, VqmRow initStatRow, VqmRow partStatRow, int statusCode, boolean initInSieve, boolean partInSieve) throws DataAccessException{
        if(statusCode == 1000)
        {
            if(initInSieve)
                initStatRow.set("SUCCESSOUTCALLS", ((Integer)initStatRow.get("SUCCESSOUTCALLS")).intValue()+1);
            if(partInSieve)
                partStatRow.set("SUCCESSINCALLS", ((Integer)partStatRow.get("SUCCESSINCALLS")).intValue()+1);
        }
        else
        {
            if(statusCode != 8000)
            {
                if(initInSieve)
                    initStatRow.set("FAILEDOUTCALLS", ((Integer)initStatRow.get("FAILEDOUTCALLS")).intValue()+1);
                if(partInSieve)
                    partStatRow.set("FAILEDINCALLS", ((Integer)partStatRow.get("FAILEDINCALLS")).intValue()+1);
            }
            switch(statusCode)
            {
                case 300:
                    if(initInSieve)
                        initStatRow.set("ERROROUTCALLS", ((Integer)initStatRow.get("ERROROUTCALLS")).intValue()+1);
                    if(partInSieve)
                        partStatRow.set("ERRORINCALLS", ((Integer)partStatRow.get("ERRORINCALLS")).intValue()+1);
                    break;
                case 486:
                    if(initInSieve)
                        initStatRow.set("UNANSWEREDOUTCALLS", ((Integer)initStatRow.get("UNANSWEREDOUTCALLS")).intValue()+1);
                    if(partInSieve)
                        partStatRow.set("UNANSWEREDINCALLS", ((Integer)partStatRow.get("UNANSWEREDINCALLS")).intValue()+1);
                    break;
                case 8000:
                    if(initInSieve)
                        initStatRow.set("UNMONITOREDOUTCALLS", ((Integer)initStatRow.get("UNMONITOREDOUTCALLS")).intValue()+1);
                    if(partInSieve)
                        partStatRow.set("UNMONITOREDINCALLS", ((Integer)partStatRow.get("UNMONITOREDINCALLS")).intValue()+1);
                    break;
            }
        }

        // Only successful calls with both timestamps add their whole-second duration, the
        // difference divided by 1000 and truncated, to each counted side's total.
        if(callDetails.get(4) != null && callDetails.get(5) != null)
        {
            if(statusCode == 1000)
            {
                Long duration= new Long((((Long)callDetails.get(5)).longValue() - ((Long)callDetails.get(4)).longValue())/1000);
                if(initInSieve)
                    initStatRow.set("TOTALOUTDURATION", getLongTotal((Long)initStatRow.get("TOTALOUTDURATION"), duration));
                if(partInSieve)
                    partStatRow.set("TOTALINDURATION", getLongTotal((Long)partStatRow.get("TOTALINDURATION"), duration));
            }
	}
    }

    /**
     * Merges one side's QoS summary into its endpoint row, into OUT columns for the initiator and
     * IN columns for the participant, only when that side is counted; a null summary changes
     * nothing. Position 9 is the sample count. Minimums and maximums come from delay min 14 and
     * max 15, jitter min 12 and max 13, loss min 10 and max 11, R-factor min 17 and max 16, and
     * MOS min 19 and max 18. Totals add the count times the averages at 6, 5, 4, 7 and 8.
     */
    private void updateEndpointQoSStat(VqmRow statRow, VqmRow qosSummary, boolean isinitiator, boolean userInSieve) throws DataAccessException{
        if(qosSummary == null) {
           return;
        }
        if(isinitiator)
        {
            if(userInSieve){
                int qosCount = ((Integer)qosSummary.get(9)).intValue();
                statRow.set("QOSOUTSTATCOUNT", Integer.valueOf(((Integer)statRow.get("QOSOUTSTATCOUNT")).intValue()+qosCount));
                statRow.set("MINOUTDELAY", getIntegerMin((Integer)statRow.get("MINOUTDELAY"), ((Integer)qosSummary.get(14))));
                statRow.set("MAXOUTDELAY", getIntegerMax((Integer)statRow.get("MAXOUTDELAY"), ((Integer)qosSummary.get(15))));
                // The Object at position 6 is cast to float, which unboxes it as a Float; the
                // product with the count is truncated to a long when added, so 8 samples at 31.5
                // add 252.
                statRow.set("TOTALOUTDELAY", getLongTotal((Long)statRow.get("TOTALOUTDELAY"), (qosCount * Float.valueOf((float)qosSummary.get(6)))));
                statRow.set("MINOUTJITTER", getIntegerMin((Integer)statRow.get("MINOUTJITTER"), ((Integer)qosSummary.get(12))));
                statRow.set("MAXOUTJITTER", getIntegerMax((Integer)statRow.get("MAXOUTJITTER"), ((Integer)qosSummary.get(13))));
                statRow.set("TOTALOUTJITTER", getLongTotal((Long)statRow.get("TOTALOUTJITTER"), (qosCount * Float.valueOf((float)qosSummary.get(5)))));
                statRow.set("MINOUTPACKLOSS", getFloatMin((Float)statRow.get("MINOUTPACKLOSS"), ((Float)qosSummary.get(10))));
                statRow.set("MAXOUTPACKLOSS", getFloatMax((Float)statRow.get("MAXOUTPACKLOSS"), ((Float)qosSummary.get(11))));
                statRow.set("TOTALOUTPACKLOSS", getFloatTotal((Float)statRow.get("TOTALOUTPACKLOSS"), (qosCount * ((Float)qosSummary.get(4)).floatValue())));
                statRow.set("MINOUTRFACTOR", getFloatMin((Float)statRow.get("MINOUTRFACTOR"), ((Float)qosSummary.get(17))));
                statRow.set("MAXOUTRFACTOR", getFloatMax((Float)statRow.get("MAXOUTRFACTOR"), ((Float)qosSummary.get(16))));
                statRow.set("TOTALOUTRFACTOR", getFloatTotal((Float)statRow.get("TOTALOUTRFACTOR"), (qosCount * ((Float)qosSummary.get(7)).floatValue())));
                statRow.set("MINOUTMOS", getFloatMin((Float)statRow.get("MINOUTMOS"), ((Float)qosSummary.get(19))));
                statRow.set("MAXOUTMOS", getFloatMax((Float)statRow.get("MAXOUTMOS"), ((Float)qosSummary.get(18))));
                statRow.set("TOTALOUTMOS", getFloatTotal((Float)statRow.get("TOTALOUTMOS"), (qosCount * ((Float)qosSummary.get(8)).floatValue())));
            }
        }
        else{
            if(userInSieve){
                int qosCount = ((Integer)qosSummary.get(9)).intValue();
                statRow.set("QOSINSTATCOUNT", Integer.valueOf(((Integer)statRow.get("QOSINSTATCOUNT")).intValue()+qosCount));
                statRow.set("MININDELAY", getIntegerMin((Integer)statRow.get("MININDELAY"), ((Integer)qosSummary.get(14))));
                statRow.set("MAXINDELAY", getIntegerMax((Integer)statRow.get("MAXINDELAY"), ((Integer)qosSummary.get(15))));
                statRow.set("TOTALINDELAY", getLongTotal((Long)statRow.get("TOTALINDELAY"), (qosCount * Float.valueOf((float)qosSummary.get(6)))));
                statRow.set("MININJITTER", getIntegerMin((Integer)statRow.get("MININJITTER"), ((Integer)qosSummary.get(12))));
                statRow.set("MAXINJITTER", getIntegerMax((Integer)statRow.get("MAXINJITTER"), ((Integer)qosSummary.get(13))));
                statRow.set("TOTALINJITTER", getLongTotal((Long)statRow.get("TOTALINJITTER"), (qosCount * Float.valueOf((float)(qosSummary.get(5))))));
                statRow.set("MININPACKLOSS", getFloatMin((Float)statRow.get("MININPACKLOSS"), ((Float)qosSummary.get(10))));
                statRow.set("MAXINPACKLOSS", getFloatMax((Float)statRow.get("MAXINPACKLOSS"), ((Float)qosSummary.get(11))));
                statRow.set("TOTALINPACKLOSS", getFloatTotal((Float)statRow.get("TOTALINPACKLOSS"), (qosCount * ((Float)qosSummary.get(4)).floatValue())));
                statRow.set("MININRFACTOR", getFloatMin((Float)statRow.get("MININRFACTOR"), ((Float)qosSummary.get(17))));
                statRow.set("MAXINRFACTOR", getFloatMax((Float)statRow.get("MAXINRFACTOR"), ((Float)qosSummary.get(16))));
                statRow.set("TOTALINRFACTOR", getFloatTotal((Float)statRow.get("TOTALINRFACTOR"), (qosCount * ((Float)qosSummary.get(7)).floatValue())));
                statRow.set("MININMOS", getFloatMin((Float)statRow.get("MININMOS"), ((Float)qosSummary.get(19))));
                statRow.set("MAXINMOS", getFloatMax((Float)statRow.get("MAXINMOS"), ((Float)qosSummary.get(18))));
                statRow.set("TOTALINMOS", getFloatTotal((Float)statRow.get("TOTALINMOS"), (qosCount * ((Float)qosSummary.get(8)).floatValue())));
            }
        }
    }

    /**
     * Bandwidth from one side's summary, packets at position 3 and octets at position 4, is added
     * to that side's OUT columns and to the other side's IN columns, each only if the receiving
     * side is counted. Example: an initiator summary of 1,000 packets adds 1,000 to the
     * initiator's OUTPACKETCOUNT and to the participant's INPACKETCOUNT. A null summary skips only
     * that side's contributions.
     */
    private void updateEndpointBWStat(VqmRow initStatRow, VqmRow partStatRow, VqmRow initBWStat, VqmRow partBWStat, boolean initInSieve, boolean partInSieve) throws DataAccessException{
        if(initBWStat != null)
        {
            if(initInSieve)
            {
                initStatRow.set("OUTPACKETCOUNT", Long.valueOf(((Long)initStatRow.get("OUTPACKETCOUNT")).longValue()+((Long)initBWStat.get(3)).longValue()));	
	        initStatRow.set("OUTOCTETCOUNT", Long.valueOf(((Long)initStatRow.get("OUTOCTETCOUNT")).longValue()+((Long)initBWStat.get(4)).longValue()));
            }
            if(partInSieve)
            {
                partStatRow.set("INPACKETCOUNT", Long.valueOf(((Long)partStatRow.get("INPACKETCOUNT")).longValue()+((Long)initBWStat.get(3)).longValue()));	
	        partStatRow.set("INOCTETCOUNT", Long.valueOf(((Long)partStatRow.get("INOCTETCOUNT")).longValue()+((Long)initBWStat.get(4)).longValue()));
            }
	}
        if(partBWStat != null)
        {
            if(initInSieve)
            {
                initStatRow.set("INPACKETCOUNT", Long.valueOf(((Long)initStatRow.get("INPACKETCOUNT")).longValue()+((Long)partBWStat.get(3)).longValue()));	
                initStatRow.set("INOCTETCOUNT", Long.valueOf(((Long)initStatRow.get("INOCTETCOUNT")).longValue()+((Long)partBWStat.get(4)).longValue()));
            }
            if(partInSieve)
            {
                partStatRow.set("OUTPACKETCOUNT", Long.valueOf(((Long)partStatRow.get("OUTPACKETCOUNT")).longValue()+((Long)partBWStat.get(3)).longValue()));	
                partStatRow.set("OUTOCTETCOUNT", Long.valueOf(((Long)partStatRow.get("OUTOCTETCOUNT")).longValue()+((Long)partBWStat.get(4)).longValue()));
            }
        }
    }

    /**
     * A null previous value, as on a new row, is seeded with the current one, while a null current
     * value with a non-null previous one throws NullPointerException on unboxing; the other three
     * min and max helpers follow the same rule.
     */
    private static Integer getIntegerMin(Integer previousValue, Integer currentValue){
        if(previousValue == null) {
            return currentValue;
        }
        return new Integer(Math.min(previousValue.intValue(), currentValue.intValue()));
    }

    private static Integer getIntegerMax(Integer previousValue, Integer currentValue){
        if(previousValue == null) {
            return currentValue;
        }
        return new Integer(Math.max(previousValue.intValue(), currentValue.intValue()));
    }

    private static Float getFloatMin(Float previousValue, Float currentValue){
        if(previousValue == null) {
            return currentValue;
        }
        return new Float(Math.min(previousValue.floatValue(), currentValue.floatValue()));
    }

    private static Float getFloatMax(Float previousValue, Float currentValue){
        if(previousValue == null) {
            return currentValue;
        }
        return new Float(Math.max(previousValue.floatValue(), currentValue.floatValue()));
    }

    /**
     * Either side may be null: a null side is skipped, and two nulls give null.
     */
    private static Long getLongTotal(Long previousValue, Long currentValue)
    {
        if(previousValue == null) {
            return currentValue;
        }
	if(currentValue == null){
            return previousValue;
	}
        return currentValue + previousValue;
    }
    /**
     * Same null rules as the Long version; updateCallQualityStats and updateConcurrentCallInfo
     * rely on a null stored value giving back the incoming one.
     */
    private static Integer getIntegerTotal(Integer previousValue, Integer currentValue)
    {
       if(previousValue == null) {
            return currentValue;
        }

	if(currentValue == null){
            return previousValue;
	}
        return currentValue + previousValue;
    }
    /**
     * The sum is formed in float arithmetic and then truncated toward zero, so 10 stored plus 2.7
     * gives 12. Float holds about 24 bits of precision, so very large totals can lose low units.
     * The Float argument must be non-null.
     */
    private static Long getLongTotal(Long previousValue, Float currentValue){
        if(previousValue == null) {
            return new Long(currentValue.longValue());
        }
        return new Long((new Double(currentValue + previousValue.longValue()).longValue()));
    }

    private static Long getLongTotal(Long previousValue, Integer currentValue){
        if(previousValue == null) {
            return new Long(currentValue.longValue());
        }
        return previousValue+currentValue.longValue();
    }

    /**
     * A null stored total takes the current value as its first total.
     */
    private static Float getFloatTotal(Float previousValue, float currentValue){
        if(previousValue == null) {
            return new Float(currentValue);
        }
        return new Float(currentValue + previousValue.floatValue());
    }

    // rounds down to the start of the 30 second interval
    private long getStatisticsTime(long statTime){
        // Example: 95,000 minus its remainder by 30,000 (5,000) is 90,000, and an exact multiple
        // is returned unchanged; a negative input rounds toward zero because Java's remainder
        // keeps the dividend's sign.
        return ( statTime-(statTime%(30000L)) );
    }
    /**
     * Uses the JVM default time zone to move a timestamp to local midnight of the same day, so
     * 14:37:12.500 becomes 00:00:00.000. It is public and static, so other code can compute the
     * same day key.
     */
    public static long getStatisticsTimeForDayTable(long statTime){
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(statTime);
    	cal.set(Calendar.MILLISECOND,0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	return cal.getTimeInMillis();
    }
    /**
     * Buckets the time to 30 seconds for date-based tables and to local midnight otherwise. That
     * bucket time both picks the table and becomes the key at pkPosn, so all updates in one bucket
     * share a row.
     */
    private VqmRow getStatisticsRow(String dynTableName, long statTime, int pkPosn) throws DataAccessException{
        if(DateBasedTablesUtil.isDateBasedTable(dynTableName))
                statTime = getStatisticsTime(statTime);
        else
                statTime = getStatisticsTimeForDayTable(statTime);
        return getStatisticsRow(dynTableName, statTime, pkPosn, new Long(statTime));
    }

    /**
     * Looks up an endpoint-keyed row: the raw time only selects the date-based table, the key goes
     * into a named column, and the alias tags the row with its registered column roles. The
     * VQPerformanceLog calls only log timings.
     */
    private VqmRow getStatisticsRow(String dynTableName, String tableAlias, long statTime, String pkColumn, Object pkValue) throws DataAccessException{
                VQPerformanceLog vqPerf = new VQPerformanceLog();
		String dateBasedTable = DateBasedTablesUtil.createDateBasedTable(dynTableName, statTime);
		vqPerf.printTime("getting the table "+dateBasedTable); // No i18N
                vqPerf.resetStartTime();
		VqmRow statRow = new VqmRow(dateBasedTable,tableAlias);
                vqPerf.printTime("getting the vqmRow"+dateBasedTable); // No i18N
		statRow.set(pkColumn, pkValue);
    	        return getStatRowFromCache(statRow);
    }

    private VqmRow getStatisticsRow(String dynTableName, long statTime, String pkColumn, Object pkValue) throws DataAccessException{
    	    return getStatisticsRow(dynTableName, dynTableName, statTime, pkColumn, pkValue);
    }

    /**
     * Same as the named-column variant, but it sets the key by position and uses the table name
     * itself as the alias; the bucketed lookups and RegEPStat come through here.
     */
    private VqmRow getStatisticsRow(String dynTableName, long statTime, int pkPosn, Object pkValue) throws DataAccessException{
                VQPerformanceLog vqPerf = new VQPerformanceLog();
		String dateBasedTable = DateBasedTablesUtil.createDateBasedTable(dynTableName,statTime);
                vqPerf.printTime("getting the table FROm 2nd"+dateBasedTable); // No i18N
                vqPerf.resetStartTime();
		VqmRow statRow = new VqmRow(dateBasedTable, dynTableName);
                vqPerf.printTime("getting the vqmRow FROM 2nd "+dateBasedTable); // No i18N
		statRow.set(pkPosn, pkValue);
                return getStatRowFromCache(statRow);
    }

    /**
     * Get-or-add: returns the cached row matching the probe, or adds the probe and returns it.
     * Callers change the returned row in place and never add it again.
     */
    private VqmRow getStatRowFromCache(VqmRow statRow) throws DataAccessException{
        VQPerformanceLog vqPerf = new VQPerformanceLog();
	VqmRow vqmRowFromCache = iouCache.getRow(statRow);
        vqPerf.printTime("getting row from Cache"); // No i18N
        vqPerf.resetStartTime();
    	if(vqmRowFromCache == null){
            vqPerf.resetStartTime();
            iouCache.addRow(statRow);
            vqPerf.printTime("adding row to Cache"); // No i18N
	    return statRow;
        }
        return vqmRowFromCache;
    }

    /**
     * The same get-or-add pattern over VqmDobj, used for EndpointsList rows of phone IDs in the
     * sieve.
     */
    private VqmRow getRowFromVqmDobj(VqmRow statRow) throws DataAccessException{
    	VqmRow vqmRowFromDobj = VqmDobj.getRow(statRow);
    	if(vqmRowFromDobj == null){
	    VqmDobj.addRow(statRow);
	    return statRow;
        }
        return vqmRowFromDobj;
    }

    /**
     * Merges one concurrent-call sample into the ConcurrentCallsDaySummary row for its day,
     * returning early for a null row or a null STATISTICSTIME. Position 3 keeps the maximum and
     * position 2 the minimum of the sample's values, while positions 4 and 5 are summed. Example:
     * a stored minimum of 5 and maximum of 12 with a sample of 3 and 9 gives a minimum of 3 and a
     * maximum of 12.
     */
    public void updateConcurrentCallInfo(VqmRow concurrentCallRow) throws DataAccessException {
            if(concurrentCallRow == null || concurrentCallRow.get("STATISTICSTIME") == null){
               return;
            }	
            // The guard checks STATISTICSTIME by name, but the time is read from position 1, which
            // must be non-null for the unboxing cast.
            long statTime = (Long)concurrentCallRow.get(1);
	    VqmRow concurrentCallDaySummary = getStatisticsRow("ConcurrentCallsDaySummary", statTime, 1);
            concurrentCallDaySummary.set(3 ,getIntegerMax((Integer)concurrentCallDaySummary.get(3), (Integer)concurrentCallRow.get(3)));
	    concurrentCallDaySummary.set(2, getIntegerMin((Integer)concurrentCallDaySummary.get
			      (2), (Integer)concurrentCallRow.get(2)));
     	    concurrentCallDaySummary.set(4, getIntegerTotal((Integer)concurrentCallDaySummary.get
				 (4), (Integer)concurrentCallRow.get(4)));
     	    concurrentCallDaySummary.set(5, getIntegerTotal((Integer)concurrentCallDaySummary.get
				 (5), (Integer)concurrentCallRow.get(5)));
    }
}
