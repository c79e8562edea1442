/*
 * Reads live call records from the shared VoIP cache and turns them into query results: average
 * QoS figures over all call parts, or a filtered, paged list of table rows. fetchTableRecords
 * walks every call id in the order the query asks for and gathers that call's CallDetails,
 * CallPartInfo, Participant, CallPartSummary and protocol-code rows into one map.
 * constructTableModel checks that map against the where and search conditions, counts the matches
 * and fills one column list per row on the requested page. Results go back through the
 * VQMQueryProperties given to the constructor. The two counters build up across a single fetch, so
 * each handler instance serves one query.
 */
package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.voip.server.qos.util.SniffUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VoIPCacheQueryHandler {

    /**
     * Taken from CallHandler once, when the class is loaded, and shared by every handler instance.
     */
    private static VoIPCache voipCache = CallHandler.voipCache;
    /**
     * Number of calls that have met both conditions so far; because counting goes on past the end
     * of the page, it ends as the total match count.
     */
    private int matchedCount;
    /**
     * Rows already added to the page; compared with the range size so the page never grows past
     * it.
     */
    private int addedRows;
    private static Logger out = Logger.getLogger(VoIPCacheQueryHandler.class.getName());
    private VQMQueryProperties vqmQueryProperties;

    /**
     * Leaves vqmQueryProperties null, so only getQoSInfo can be used on an instance built this
     * way; the fetch path dereferences the properties.
     */
    public VoIPCacheQueryHandler() {
        matchedCount = 0;
        addedRows = 0;
    }

    public VoIPCacheQueryHandler(VQMQueryProperties vqmQueryProperties) {
        this.vqmQueryProperties = vqmQueryProperties;
        matchedCount = 0;
        addedRows = 0;
    }

    /**
     * Averages delay, loss, jitter and MOS over every cached call-part summary, weighting each row
     * by its QOSCOUNT. For example, delays of 100 with count 2 and 40 with count 3 give (200 +
     * 120) / 5 = 64. Delay, jitter and loss are rounded to ints, while MOS stays a float. If no
     * row has a delay, or the counts sum to zero, the map is returned empty.
     */
    public Map<String, Object> getQoSInfo() {

        Map<String, Object> qosMap = new HashMap<String, Object>();
        List callPartIds = this.getCallPartSummaryIds();
        Float jitter = null, MOS = null, packloss = null, delay = null;
        Integer qosCount = new Integer(0);

        if (callPartIds != null) {
            for (Object callPartId : callPartIds) {
                try {
                    VqmRow callPartSummaryInCache = voipCache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary", callPartId);
                    // Rows without a DELAY are skipped. A row where another field is missing fails
                    // on unboxing and is dropped by the catch before it is added to the totals,
                    // because all reads come before the sums.
                    if (callPartSummaryInCache != null && (callPartSummaryInCache.get("DELAY") != null)) {
                        // Getting the qos details for individual row
                        float innerDelay = (Float) callPartSummaryInCache.get("DELAY");
                        float innerJitter = (Float) callPartSummaryInCache.get("JITTER");
                        float innerMOS = (Float) callPartSummaryInCache.get("MOS");
                        float innerLoss = (Float) callPartSummaryInCache.get("FRACTIONLOSS");
                        int innerQosCount = (Integer) callPartSummaryInCache.get("QOSCOUNT");

                        // Accumulate the values weighted by their qos count
                        if (delay != null) {
                            delay = delay + innerDelay * innerQosCount;
                            packloss = packloss + innerLoss * innerQosCount;
                            jitter = jitter + innerJitter * innerQosCount;
                            MOS = MOS + innerMOS * innerQosCount;
                            qosCount = qosCount + innerQosCount;
                        } else {
                            delay = innerDelay * innerQosCount;
                            packloss = innerLoss * innerQosCount;
                            jitter = innerJitter * innerQosCount;
                            MOS = innerMOS * innerQosCount;
                            qosCount = innerQosCount;
                        }
                    }
                } catch (Exception ex) {
                    out.log(Level.FINE, "Exception thrown while iterarting the QoS params", ex);
                }
            }
        }
        // The qosCount test keeps the float divisions from producing Infinity or NaN.
        if (delay != null && qosCount != 0) {
            int roundedDelay = Math.round(delay / qosCount);
            int roundedLoss = Math.round(packloss / qosCount);
            int roundedJitter = Math.round(jitter / qosCount);
            float roundedMoS = MOS / qosCount;
            qosMap.put("delay", roundedDelay);
            qosMap.put("jitter", roundedJitter);
            qosMap.put("loss", roundedLoss);
            qosMap.put("MOS", roundedMoS);
        }
        return qosMap;
    }

    /**
     * Builds the joined row set for each call id. The call is skipped when its CallDetails, its
     * initiator or other-party CallPartInfo, either Participant, or its protocol code is missing.
     * Missing CallPartSummary rows are allowed, because the MOS column copes with null. When the
     * loop ends it publishes the page size and the total match count.
     */
    public void fetchTableRecords() throws DataAccessException {
        List callIds = getCallIds();
        for (Object obj : callIds) {
            Map<String, VqmRow> tableDetails = new HashMap<String, VqmRow>();
            long callId = (Long) obj;

            VqmRow callDetailsRow = voipCache.getRow("CallDetails", "CALLID", "CallDetails", callId);
            if (callDetailsRow == null) {
                continue;
            }
            tableDetails.put("CallDetails", callDetailsRow);

            Iterator<VqmRow> callPartIt = voipCache.getRows("CallPartInfo", "CALLID", "CallPartInfo", callId);
            // Slot 0 holds the initiator and slot 1 the other party; the same pairing is used by
            // the _INIT and _PART keys in tableDetails.
            Long callpartIds[] = new Long[2];
            Long[] participantIds = new Long[2];

            // Captures all callpartid for the current call id and participantIds for the current call id,
            // without condition checking.
            // Participant_INIT --> Used for init_name and init_url condition or search checking, as the 
            // information required by these columns can be retrieved only after fetching this rows corresponding data. 
            while (callPartIt != null && callPartIt.hasNext()) {
                VqmRow callPartRow = callPartIt.next();
                if ((Boolean) callPartRow.get("ISINITIATOR")) {
                    tableDetails.put("CallPartInfo_INIT", callPartRow); // Index 0 represents Initiator's information
                    callpartIds[0] = (Long) callPartRow.get("CALLPARTID");
                    participantIds[0] = (Long) callPartRow.get("PARTICIPANTID");
                } else {
                    // When more than one non-initiator row exists, each one overwrites the last,
                    // so the final row the iterator returns is the one used.
                    tableDetails.put("CallPartInfo_PART", callPartRow); // Index 1 represents Participant's information
                    callpartIds[1] = (Long) callPartRow.get("CALLPARTID");
                    participantIds[1] = (Long) callPartRow.get("PARTICIPANTID");
                }
            }

            if (tableDetails.get("CallPartInfo_INIT") == null || tableDetails.get("CallPartInfo_PART") == null) {
                continue;
            }

            VqmRow participantRow_Init = voipCache.getRow("Participant", "PARTICIPANTID", "Participant", participantIds[0]);
            VqmRow participantRow_Part = voipCache.getRow("Participant", "PARTICIPANTID", "Participant", participantIds[1]);

            if (participantRow_Init == null || participantRow_Part == null) {
                continue;
            }
            tableDetails.put("Participant_INIT", participantRow_Init); // Index 0 represents Initiator's information, like init_name, init_url
            tableDetails.put("Participant_PART", participantRow_Part); // Index 1 represents Participant's information, like recv_name, recv_url

            VqmRow callPartSummaryRow_Init = voipCache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary", callpartIds[0]);
            VqmRow callPartSummaryRow_Part = voipCache.getRow("CallPartSummary", "CALLPARTID", "CallPartSummary", callpartIds[1]);
            tableDetails.put("CallPartSummary_INIT", callPartSummaryRow_Init);//Index 0 retrieves the Init's CallPartSummary information
            tableDetails.put("CallPartSummary_PART", callPartSummaryRow_Part);//Index 1 rerieves the receiver's information

            // For protocolCodes we don't have any cache storage
            VqmRow protocolRow = CommonCache.constructProtocolCodeRow((Integer) callDetailsRow.get("CALLSTATUS"), (Integer) callDetailsRow.get("PROTOCOLINDEX"), null);
            if (protocolRow == null) {
                continue;
            }
            tableDetails.put("ProtocolCode", protocolRow);

            constructTableModel(tableDetails);
        }

        vqmQueryProperties.setNumberOfRowsInTable(addedRows);
        vqmQueryProperties.setCount(matchedCount);
    }


    /**
     * Sorts the cache's id list in place into ascending order and reverses it for a descending
     * query. Paging depends on this order, since the range is applied to matches in the order they
     * are visited.
     */
    private List getCallIds() {

        List callIds = voipCache.getCallIds();
        Collections.sort(callIds);
        
        if (!vqmQueryProperties.isAscendingOrder()) {
            Collections.reverse(callIds);
        }

        return callIds;
    }

    private List getCallPartSummaryIds() {
        return voipCache.getCallPartSummaryIds();
    }

    /* Generates tablemodel and adds it to tableList */
    private void constructTableModel(Map<String, VqmRow> tableDetails) {
        Range range = vqmQueryProperties.getRange();

        /* Checks the where condition and the search condition */
        if (isConditionSatisfied(tableDetails, vqmQueryProperties.getConditionMap(), vqmQueryProperties.isConditionOr()) && 
                isConditionSatisfied(tableDetails, vqmQueryProperties.getSearchConditionMap(), vqmQueryProperties.isSearchConditionOr())) {

            matchedCount++;

            if (matchedCount >= range.getStartIndex() && addedRows < range.getNumberOfObjects()) {

                List columnValues = new ArrayList();
                boolean getAllTheRows = true;

                try {
                    // Values are added in the order of the requested column list. A name not
                    // handled below adds nothing, so the row gets shorter.
                    for (String columnName : vqmQueryProperties.getColumnList()) {
                        if (columnName.equals("init_name")) { // Get the Init's information from the Participant Table.
                            columnValues.add(tableDetails.get("Participant_INIT").get("NAME"));
                        } else if (columnName.equals("recv_name")) { // Get the Part's information from the Participant Table
                            columnValues.add(tableDetails.get("Participant_PART").get("NAME"));
                        } else if (columnName.equals("inittime")) {
                            columnValues.add(tableDetails.get("CallDetails").get("CALLINITTIME"));
                        } else if (columnName.equals("duration")) {
                            // Seconds since the call started, found as elapsed milliseconds
                            // divided by 1000 (90500 ms gives 90); null if the call has no start
                            // time yet.
                            Integer diff = null;
                            if (tableDetails.get("CallDetails").get("CALLSTARTTIME") != null) {
                                diff = (int) ((System.currentTimeMillis()) - (Long) tableDetails.get("CallDetails").get("CALLSTARTTIME")) / 1000;
                            }
                            columnValues.add(diff);
                        } else if (columnName.equals("callstatus")) {
                            columnValues.add(tableDetails.get("ProtocolCode").get("DESCRIPTION"));
                        } else if (columnName.equals("statuscode")) {
                            columnValues.add(tableDetails.get("ProtocolCode").get("CODE"));
                        } else if (columnName.equals("protocolname")) {
                            columnValues.add(SniffUtil.getProtocolName((Integer) tableDetails.get("CallDetails").get("PROTOCOLINDEX")));
                        } else if (columnName.equals("callid")) {
                            columnValues.add(tableDetails.get("CallDetails").get("CALLID"));
                        } else if (columnName.equals("init_URL")) {
                            columnValues.add(tableDetails.get("Participant_INIT").get("URL"));
                        } else if (columnName.equals("recv_URL")) {
                            columnValues.add(tableDetails.get("Participant_PART").get("URL"));
                        } else if (columnName.equals("init_ip")) {
                            columnValues.add(getIPAddress((Long) tableDetails.get("Participant_INIT").get("IPADDRESS")));
                        } else if (columnName.equals("recv_ip")) {
                            columnValues.add(getIPAddress((Long) tableDetails.get("Participant_PART").get("IPADDRESS")));
                        } else if (columnName.equals("MOS")) { // The data to this column is retrieved from the Init and the Participant's data.
                            VqmRow callpartSummaryInitRow = tableDetails.get("CallPartSummary_INIT");
                            VqmRow callpartSummaryPartRow = tableDetails.get("CallPartSummary_PART");

                            String MOS = null;

                            if (callpartSummaryInitRow != null && callpartSummaryPartRow != null) {
                                MOS = calculateMOS((Float) callpartSummaryInitRow.get("MOS"), (Integer) callpartSummaryInitRow.get("QOSCOUNT"),
                                        (Float) callpartSummaryPartRow.get("MOS"), (Integer) callpartSummaryPartRow.get("QOSCOUNT"));
                            } else if (callpartSummaryInitRow != null) {
                                MOS = calculateMOS((Float) callpartSummaryInitRow.get("MOS"), (Integer) callpartSummaryInitRow.get("QOSCOUNT"), null, 0);
                            } else if (callpartSummaryPartRow != null) {
                                MOS = calculateMOS(null, 0, (Float) callpartSummaryPartRow.get("MOS"), (Integer) callpartSummaryPartRow.get("QOSCOUNT"));
                            }

                            columnValues.add(MOS);
                        }
                    }
                } catch (Exception e) {
                    out.log(Level.FINE, "Exception is thrown while construting the table rows : ", e);
                    getAllTheRows = false;
                }
                if (getAllTheRows) {
                    vqmQueryProperties.getTableRowList().add(columnValues);
                    addedRows++;
                } else {
                    // Takes back the earlier increment, so a dropped row does not shift the page
                    // offset and is not counted in the total.
                    matchedCount--;
                }
            }
        }
    }

    /**
     * Combines one boolean per condition key. The first key seeds the result, and later keys are
     * joined with OR or AND according to isConditionOr. A null or empty map yields true, while
     * null tableDetails or any exception while checking yields false. Keys that are neither CODE
     * nor in searchMap count as false, which fails the row under AND.
     */
    private boolean isConditionSatisfied(Map<String, VqmRow> tableDetails, Map<String, Object> conditionMap, boolean isConditionOr) {

        Boolean isConditionSatisfied = null;
        
        if (tableDetails == null) {
            return false;
        }
        
        if (conditionMap != null) {
            try {
                for (String condition : conditionMap.keySet()) {

                    String conditionValue = String.valueOf(conditionMap.get(condition));
                    boolean innerCondition = false;

                    if (condition.equals("CODE")) {
                        // An exact Integer equality against the protocol row's STATUS, unlike the
                        // substring matches used for the other keys.
                        innerCondition = ((Integer)tableDetails.get("ProtocolCode").get("STATUS")).equals((Integer)conditionMap.get(condition));
                    } else if (condition.equals("init_ip") || condition.equals("recv_ip")) {
                        // Each searchMap entry gives a suffix at index 0, a table prefix at index
                        // 1 and a column name at index 2. Prefix plus suffix must name one of the
                        // keys fetchTableRecords stored in tableDetails.
                        String columnString = VQMQueryProperties.searchMap.get(condition)[0];
                        String ip = getIPAddress((Long) tableDetails.get(VQMQueryProperties.searchMap.get(condition)[1] + columnString).get(VQMQueryProperties.searchMap.get(condition)[2]));
                        // An address key is a case-insensitive substring match, folded in with the
                        // other keys below using the Or/And flag.
                        innerCondition = ip.toLowerCase().contains(conditionValue.toLowerCase());
                    } 
                    else if (VQMQueryProperties.searchMap.containsKey(condition)) {
                        String columnString = VQMQueryProperties.searchMap.get(condition)[0];
                        String tableName = VQMQueryProperties.searchMap.get(condition)[1];
                        String columnName = VQMQueryProperties.searchMap.get(condition)[2];
                        // String.valueOf turns a null column value into the text "null" before the
                        // case-insensitive substring test.
                        String value = String.valueOf(tableDetails.get(tableName + columnString).get(columnName));
                        innerCondition = value.toLowerCase().contains(conditionValue.toLowerCase());
                    } 

                    if (isConditionSatisfied == null) {
                        isConditionSatisfied = innerCondition;
                    } else if (isConditionOr) {
                        isConditionSatisfied = isConditionSatisfied || innerCondition;
                    } else {
                        isConditionSatisfied = isConditionSatisfied && innerCondition;
                    }
                }
            } catch (Exception e) {
                out.log(Level.FINE, "Exception is thrown while checking the condition : ", e);
                return false;
            }
        }
        if (isConditionSatisfied == null) {
            isConditionSatisfied = true;
        }
        return isConditionSatisfied;
    }

    /**
     * Gives the QOSCOUNT-weighted mean MOS of the two call sides as text with at most one fraction
     * digit, using the default locale's format. For example, 4.2 with count 3 and 3.8 with count 1
     * give (12.6 + 3.8) / 4 = 4.1, so "4.1". It returns null when the counts sum to zero or the
     * weighted sum is zero. A null count throws on unboxing, and constructTableModel catches that
     * and drops the row.
     */
    private String calculateMOS(Float initMoS, Integer initQoSCount, Float partMoS, Integer partQoSCount) {
        Float sumMoS = 0f;
        int sumQoSCount = initQoSCount + partQoSCount;
        String toReturn = null;
        if (initMoS != null) {
            sumMoS += initMoS * initQoSCount;
        }
        if (partMoS != null) {
            sumMoS += partMoS * partQoSCount;
        }

        Float MOS = null;

        if (sumQoSCount != 0 && sumMoS != 0) {
            MOS = sumMoS / sumQoSCount;
        }

        if (MOS != null) {
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(1);
            toReturn = numberFormat.format(MOS);
        }

        return toReturn;
    }

    /**
     * Stored addresses are longs, with -1 marking an address that is not known. Because the
     * parameter is a primitive, passing a null Long from a row throws before this method runs.
     */
    private String getIPAddress(long ipaddress) {
        if (ipaddress == -1) {
            return "UNKNOWN";
        }
        return VoIPCommonUtil.getIPAddrAsString(ipaddress);
    }
}
