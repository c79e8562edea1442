/*
 * Holds the parameters for a report query: columns to select, equality conditions, search
 * conditions with their own AND/OR choice, a Range, sort order and counting flags. The static
 * searchMap translates each search field key into the participant suffix, table and column it is
 * matched against. Instances are plain mutable holders with no checks, and toString renders all
 * the settings for logging.
 */
package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class VQMQueryProperties {

	/**
	 * Suffixes that pick the initiating or receiving participant; the first element of the
	 * searchMap entries holds the same literal values.
	 */
	public static final String INIT 	= "_INIT";
	public static final String PART 	= "_PART";
	public static final String ACTIVECALL = "ACTIVECALL";
	public static final String WAITINGCALL = "WAITINGCALL";
	public static final String INITNAME = "init_name";
	public static final String PARTNAME = "recv_name";
	public static final String CODE		= "CODE";
	public static final String INITTIME	= "inittime";
	public static final String DURATION	= "duration";
	public static final String CALLSTATUS = "callstatus";
	public static final String STATUSCODE = "statuscode";
	public static final String PROTOCOL = "protocolname";
	public static final String MOS = "MOS";
	public static final String CALLID = "callid";
	public static final String INITIP = "init_ip";
	public static final String PARTIP = "recv_ip";
	public static final String INITURL = "init_URL";
	public static final String PARTURL = "recv_URL";
	public static final String DELAY = "delay";
	public static final String JITTER = "jitter";
	public static final String LOSS = "loss";
	public static final String RFACTOR = "R-Factor";
	public static final String CALLIDN = "call-id";
	public static final String PHONEID = "PHONEID";
	public static final String URL = "URL";
	public static final String IPADDRESS = "IPADDRESS";
	public static final String NAME = "NAME";

	// search field -> {participant suffix, table, column}
	public static Map<String, String[]> searchMap = new HashMap<String, String[]>();

	static {
		// Initiator name, IP and URL, and their receiver counterparts, all read from the
		// Participant table and differ only in suffix and column.
		searchMap.put(INITNAME,new String[]{"_INIT","Participant","NAME"});
		searchMap.put(PARTNAME,new String[]{"_PART","Participant","NAME"});
		searchMap.put(INITIP,new String[]{"_INIT","Participant","IPADDRESS"});
		searchMap.put(PARTIP,new String[]{"_PART","Participant","IPADDRESS"});
		searchMap.put(INITURL,new String[]{"_INIT","Participant","URL"});
		searchMap.put(PARTURL,new String[]{"_PART","Participant","URL"});
		searchMap.put(CALLSTATUS,new String[]{"","ProtocolCode","DESCRIPTION"});
		searchMap.put(STATUSCODE,new String[]{"","CallDetails","CALLSTATUS"});
	}

	private List<String> columnList;
	/**
	 * Created once and has no setter; callers fill the list returned by getTableRowList.
	 */
	private List tableRowList = new ArrayList();
	private Map<String,Object> conditionMap;
	private Range range;
	/**
	 * Results sort ascending unless set otherwise.
	 */
	private boolean ascendingOrder = true;
	private int count = 0;
	/**
	 * A count is requested by default.
	 */
	private boolean countRequired = true;
	private int numberOfRowsInTable = 0;
	/**
	 * Conditions in conditionMap are combined with OR unless set to false.
	 */
	private boolean conditionOr = true;
	private Map<String,Object> searchConditionMap;
	/**
	 * Search conditions have their own OR/AND flag, separate from conditionOr.
	 */
	private boolean searchConditionOr = true;


	public List<String> getColumnList() {
		return columnList;
	}

	public void setColumnList(List<String> columnList) {
		this.columnList = columnList;
	}

	public boolean isConditionOr() {
		return conditionOr;
	}

	public void setConditionOr(boolean conditionOr) {
		this.conditionOr = conditionOr;
	}

	public Map<String, Object> getSearchConditionMap() {
		return searchConditionMap;
	}

	public void setSearchConditionMap(Map<String, Object> searchConditionMap) {
		this.searchConditionMap = searchConditionMap;
	}

	public boolean isSearchConditionOr() {
		return searchConditionOr;
	}

	public void setSearchConditionOr(boolean searchConditionOr) {
		this.searchConditionOr = searchConditionOr;
	}

	public List getTableRowList() {
		return tableRowList;
	}

	public Map<String,Object> getConditionMap() {
		return conditionMap;
	}

	public void setConditionMap(Map<String,Object> conditionMap) {
		this.conditionMap = conditionMap;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public boolean isAscendingOrder() {
		return ascendingOrder;
	}

	public void setAscendingOrder(boolean ascendingOrder) {
		this.ascendingOrder = ascendingOrder;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isCountRequired() {
		return countRequired;
	}

	public void setCountRequired(boolean countRequired) {
		this.countRequired = countRequired;
	}

	public int getNumberOfRowsInTable() {
		return numberOfRowsInTable;
	}

	public void setNumberOfRowsInTable(int numberOfRowsInTable) {
		this.numberOfRowsInTable = numberOfRowsInTable;
	}

	@Override
	public String toString() {
		String columnListStr = null;
		// A null column list is treated as empty.
		for(String column : columnList == null ? new ArrayList<String>() : columnList){
			if(columnListStr == null) {
				// Columns are joined with " , "; an empty list leaves the text null, so "null" is
				// printed.
				columnListStr = column;
			}
			else {
				columnListStr = columnListStr + " , " + column;
			}
		}
		String toString = " the columnList is : " + columnListStr + "\n"  +
				" the conditionMap is : " + conditionMap + "\n" + " Query range is : " + range + "\n"+
				" is Ascendingorder : " + isAscendingOrder() + "\n" +
				" is Count Required : " + isCountRequired() + "\n" +
				" isConditionOr : " + isConditionOr() + "\n" +
				" searchmap : " + searchConditionMap + "\n" +
				" isSearchconditionOr " + isSearchConditionOr();

		return toString;
	}

}
