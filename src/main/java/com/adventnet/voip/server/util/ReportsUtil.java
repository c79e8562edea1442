/*
 * Builds and reads back the stored definitions of custom call reports and scheduled reports. When
 * a report is saved, addSelectQuery passes each submitted condition through getCriteria and
 * getIndividualCriteria, which turn column labels, operator words and threshold strings into query
 * criteria. setViewConfiguration then stores a view built from a template under the profile name
 * plus REPORT_APPEND_NAME. getReportProfileInfo goes the other way: processRow turns each stored
 * relational criterion back into numbered form fields, using the lookup maps filled once when the
 * class loads. The remaining methods check for name clashes, list reports, and delete profiles and
 * schedules, and the delete path removes the same view name that setViewConfiguration created.
 */
package com.adventnet.voip.server.util;

import com.adventnet.client.components.schedule.ScheduledReportAPI;
import com.adventnet.client.components.table.web.TablePersonalizationUtil;
import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReportsUtil {

	private static final Logger OUT = Logger.getLogger(ReportsUtil.class.getName());

	/**
	 * Every *_I18N constant below reads from this bundle, so it is created in the first static
	 * block; static initializers run in textual order, so this block must stay above those
	 * constants.
	 */
	public static VQResourceBundle bnd = null;	
	static{
		try{
			bnd = new VQResourceBundle();
		}
		catch(Exception e ){
			OUT.log(Level.INFO,"Unable to initialize the VQResourceBundle",e);
		}
	}
	
	/**
	 * Keys are a table alias followed by a condition's columnUsed text, and values are query
	 * columns; for example getCriteria looks up "pi" + "Name" and gets Column("pi","NAME"). The
	 * Call Status key has no alias prefix, so it is reached only through the no-subColumn path of
	 * getCriteria.
	 */
	public static HashMap columnMap = new HashMap();
	/**
	 * Maps a stored column name, or a stored status value written as a string, back to the English
	 * label the report form uses; processRow reads it when it rebuilds a profile. displayMap_I18N
	 * has the same keys with localized labels, so the two maps must be changed together.
	 */
	public static HashMap displayMap = new HashMap();
	public static HashMap displayMap_I18N = new HashMap();
	/**
	 * Maps a stored comparator number to its operator word. The keys are the numbers getQueryConst
	 * returns for the same words, so a new operator needs an entry here, in operatorMap_I18N and
	 * in getQueryConst.
	 */
	public static HashMap operatorMap = new HashMap();
	public static HashMap operatorMap_I18N = new HashMap(); 
	/**
	 * Template variable values for call-list and summary views; setViewConfiguration picks one of
	 * these two maps by the profile's based-on value and only reads from it.
	 */
	public static HashMap callViewConfigDef = new HashMap();
	public static HashMap summaryViewConfigDef = new HashMap();
	
	/**
	 * The subColumn values a condition carries: one side, the other side, or both sides joined by
	 * AND (BOTH) or by OR (ANY). getCriteria reads these values and processRow writes them back
	 * when it rebuilds a profile.
	 */
	public static final String INCOMING = "initiator";
	public static final String INCOMING_I18N = bnd.getString("voip.reports.jsp.CustomReportHandler.initiator");
	public static final String OUTGONG = "participant";
	public static final String OUTGONG_I18N = bnd.getString("voip.reports.jsp.CustomReportHandler.participant");
	public static final String BOTH = "both";
	public static final String BOTH_I18N = bnd.getString("voip.reports.jsp.CustomReportHandler.both");
	public static final String ANY = "any";
	public static final String ANY_I18N = bnd.getString("voip.reports.jsp.CustomReportHandler.participant");
	/**
	 * Table aliases in the report's select query. They are the prefixes of the columnMap keys, and
	 * addSelectQuery finds SelectTable rows by them.
	 */
	public static final String INITIATOR = "pi";
	public static final String CALLPARTICIPANT = "pr";
	public static final String INITIATORMOS = "cpsi";
	public static final String PARTICIPANTMOS = "cpsr";
	public static final String CODE = "pc";
	
	/**
	 * Column labels as a condition's columnUsed carries them; getIndividualCriteria and
	 * isIntiatorExist branch on these exact English strings.
	 */
	public static final String IPADDRESS = "IPAddress";
	public static final String IPADDRESS_I18N = bnd.getString("voip.common.jsp.CallsColumnChooserList.IPAddress");
	public static final String URL = "URL";
	public static final String URL_I18N = bnd.getString("voip.common.jsp.CallsColumnChooserList.URL");	
	public static final String NAME = "Name";
	public static final String NAME_I18N = bnd.getString("voip.server.util.CallHandler.call.phone.name");	
	public static final String CALLSTATUS = "Call Status";
	public static final String CALLSTATUS_I18N = bnd.getString("voip.common.jsp.CallsColumnChooserList.Call_Status");	
	public static final String MOS = "MOS";
	public static final String MOS_I81N = bnd.getString("voip.reports.jsp.qos.MOS");
	
	/**
	 * Operator words as they arrive in a condition's "operator" entry and as processRow returns
	 * them; getQueryConst maps each word to a comparator number.
	 */
	public static final String CONTAINS = "contains";
	public static final String CONTAINS_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.contains");
	public static final String NOT_CONTAINS = "doesnot contain";
	public static final String NOT_CONTAINS_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.doesnot_contain");
	public static final String STARTS_WITH = "starts with";
	public static final String STARTS_WITH_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.starts_with");
	public static final String ENDS_WITH = "ends with";
	public static final String ENDS_WITH_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.ends_with");
	public static final String BETWEEN = "between";
	public static final String BETWEEN_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.between");
	public static final String LIKE = "like";
	public static final String LIKE_I81N = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.like");
	public static final String EQUALS = "equals";
	public static final String EQUALS_I81N = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.equals");
	public static final String GREATER_EQUAL = ">=";
	public static final String GREATER_EQUAL_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.greaterthan");
	public static final String LESS_EQUAL = "<=";
	public static final String LESS_EQUAL_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.lessthan");
	public static final String IN = "in";
	public static final String IN_I81N = bnd.getString("voip.server.util.ReportsUtil.in");
	
	/**
	 * English status labels; getIndividualCriteria compares a condition's codeValue against these,
	 * not against the I18N forms.
	 */
	public static final String ERROR = "Error";
	public static final String ERROR_I81N = bnd.getString("voip.reports.jsp.CallByStatusPie.error");
	public static final String ACTIVE = "Active";
	public static final String ACTIVE_I81N = bnd.getString("voip.jsp.common.Active");
	public static final String COMPLETED = "Completed";
	public static final String COMPLETED_I81N = bnd.getString("voip.jsp.common.Completed");
	public static final String SUCCESSFUL = "Successful";
	public static final String SUCCESSFUL_I81N = bnd.getString("voip.reports.jsp.CallByStatusPie.successful");
	public static final String UNANSWERED = "Unanswered";
	public static final String UNANSWERED_I81N = bnd.getString("voip.reports.jsp.CallByStatusPie.unanswered");
	public static final String WAITING = "Waiting";
	public static final String WAITING_I81N = bnd.getString("voip.jsp.common.Waiting");
	public static final String UNSUCCESSFUL = "Unsuccessful";
	public static final String UNSUCCESSFUL_I81N = bnd.getString("voip.reports.jsp.CallStats.CallVolume_Unsuccessful");
	public static final String UNMONITORED = "Unmonitored";
	public static final String UNMONITORED_I81N = bnd.getString("voip.reports.jsp.CallByStatusPie.unmonitored");
	public static final String SIP_ERROR_4XX = "SIP Error Code - 4xx";
	public static final String SIP_ERROR_4XX_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.SIP_Error_Code__4xx");
	public static final String SIP_ERROR_5XX = "SIP Error Code - 5xx";
	public static final String SIP_ERROR_5XX_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.SIP_Error_Code__5xx");
	public static final String SIP_ERROR_6XX = "SIP Error Code - 6xx";
	public static final String SIP_ERROR_6XX_I81N = bnd.getString("voip.reports.jsp.CustomReportHandler.SIP_Error_Code__6xx");
	
	
	public static final String REPORT_APPEND_NAME = "_CustomReports";//to be appended to the ReportProfile name in the View Name
	/**
	 * CALLS_BASED and SUMMARY_BASED are the values stored in REPORTBASEDON. Only CALLS_BASED
	 * profiles carry a select query, which getReportProfileInfo and deleteReportProfile depend on.
	 */
	public static final String CALLS_BASED = "Call List";
	public static final String SUMMARY_BASED = "Summary Report";
	public static final String CALLS_BASED_I18N = bnd.getString("voip.reports.jsp.CustomReportHandler.Call_List");
	public static final String SUMMARY_BASED_I18N = bnd.getString("voip.reports.jsp.CustomReportHandler.Summary_Report");
	
	private static void initHashMaps() {//initialises the lookup HashMaps used in the code
		
		// The Column names here are stored upper-case names such as "IPADDRESS", while the keys
		// use the mixed-case labels; this is why displayMap below is keyed by the upper-case
		// stored names.
		columnMap.put("piIPAddress",new Column(INITIATOR,"IPADDRESS"));
		columnMap.put("prIPAddress",new Column(CALLPARTICIPANT,"IPADDRESS"));
		columnMap.put("piURL",new Column(INITIATOR,URL));
		columnMap.put("prURL",new Column(CALLPARTICIPANT,URL));
		columnMap.put("piName",new Column(INITIATOR,"NAME"));
		columnMap.put("prName",new Column(CALLPARTICIPANT,"NAME"));
		columnMap.put("piMOS",new Column(INITIATORMOS,MOS));
		columnMap.put("prMOS",new Column(PARTICIPANTMOS,MOS));
		columnMap.put(CALLSTATUS,new Column("CallDetails","CALLSTATUS"));		
		
		// The keys match what processRow finds in a stored criterion. The two-part keys joined by
		// "::" pair with the SUCCESSFUL and UNSUCCESSFUL labels.
		displayMap.put("IPADDRESS",IPADDRESS);
		displayMap.put(URL, URL);
		displayMap.put("NAME",NAME);
		displayMap.put(MOS,MOS);
		displayMap.put("CALLSTATUS",CALLSTATUS);
		displayMap.put("STATUS",CALLSTATUS);
		displayMap.put("300",ERROR);
		displayMap.put("999",ACTIVE);
		displayMap.put("1000",COMPLETED);
		displayMap.put("999::1000",SUCCESSFUL);
		displayMap.put("486",UNANSWERED);
		displayMap.put("100",WAITING);
		displayMap.put("300::486",UNSUCCESSFUL);
		displayMap.put("8000",UNMONITORED);
		// Single-digit keys hold a hundreds digit. processRow builds them by dividing the lower
		// bound of a stored range by 100, so a range starting at 500 gives 500/100 = 5 and the key
		// "5".
		displayMap.put("4",SIP_ERROR_4XX);
		displayMap.put("5",SIP_ERROR_5XX);
		displayMap.put("6",SIP_ERROR_6XX);
		
		displayMap_I18N.put("IPADDRESS",IPADDRESS_I18N);
		displayMap_I18N.put(URL, URL_I18N);
		displayMap_I18N.put("NAME",NAME_I18N);
		displayMap_I18N.put(MOS,MOS_I81N);
		displayMap_I18N.put("CALLSTATUS", CALLSTATUS_I18N);
		displayMap_I18N.put("STATUS", CALLSTATUS_I18N);
		displayMap_I18N.put("300",ERROR_I81N);
		displayMap_I18N.put("999", ACTIVE_I81N);
		displayMap_I18N.put("1000", COMPLETED_I81N);
		displayMap_I18N.put("999::1000",SUCCESSFUL_I81N);
		displayMap_I18N.put("486",UNANSWERED_I81N);
		displayMap_I18N.put("100", WAITING_I81N);
		displayMap_I18N.put("300::486", UNSUCCESSFUL_I81N);
		displayMap_I18N.put("8000", UNMONITORED_I81N);
		displayMap_I18N.put("4", SIP_ERROR_4XX_I81N);
		displayMap_I18N.put("5", SIP_ERROR_5XX_I81N);
		displayMap_I18N.put("6", SIP_ERROR_6XX_I81N);
		
		// The keys are autoboxed Integer values, matching the Integer comparator that processRow
		// reads from a row; a Long key would never be found.
		operatorMap.put(0,EQUALS);
		operatorMap.put(12,CONTAINS);
		operatorMap.put(11,ENDS_WITH);
		operatorMap.put(10,STARTS_WITH);
		operatorMap.put(14,BETWEEN);
		operatorMap.put(6,LESS_EQUAL);
		operatorMap.put(4,GREATER_EQUAL);
		operatorMap.put(13,NOT_CONTAINS);
                
                operatorMap.put(8,IN);
		
		operatorMap_I18N.put(0,EQUALS_I81N);
		operatorMap_I18N.put(12,CONTAINS_I81N);
		operatorMap_I18N.put(11,ENDS_WITH_I81N);
		operatorMap_I18N.put(10,STARTS_WITH_I81N);
		operatorMap_I18N.put(14,BETWEEN_I81N);
		operatorMap_I18N.put(6,LESS_EQUAL_I81N);
		operatorMap_I18N.put(4,GREATER_EQUAL_I81N);
		operatorMap_I18N.put(13,NOT_CONTAINS_I81N);
                
                operatorMap_I18N.put(8,IN_I81N);
		
		// These strings, leading and trailing spaces included, are copied unchanged into the
		// template variables.
		callViewConfigDef.put("Title"," Call List ");
		callViewConfigDef.put("CVName","SQLCustomCallsReport");
		callViewConfigDef.put("ColumnConfigList","SQLCustomCallsReport");
		callViewConfigDef.put("SortColumn","callid");
		callViewConfigDef.put("summaryBasedCusReports","false");
		callViewConfigDef.put("columnchoosermenuitem","CallsColumnChooserList");
		
		summaryViewConfigDef.put("Title"," Summary Report");
		summaryViewConfigDef.put("CVName","MultiDayCallSummary");
		summaryViewConfigDef.put("ColumnConfigList","CustomReportCallSummary");
		summaryViewConfigDef.put("SortColumn","time");
		summaryViewConfigDef.put("summaryBasedCusReports","true");
		summaryViewConfigDef.put("columnchoosermenuitem","CCListInline");
		
		// Relative periods, keyed by the value stored as the start time when the end time is -1.
		// Yesterday is 3600*24*1000 = 86,400,000 ms. Thirty days is 2,592,000,000 ms, which is
		// above Integer.MAX_VALUE (2,147,483,647), so the L suffix is needed to compute it in long
		// arithmetic without overflow. The keys are Long, so a lookup with the Long read from a
		// row matches them.
		timeMap.put(new Long(-1L),"Today");
		timeMap.put(new Long(-(3600L*24*1000)),"Yesterday");
		timeMap.put(new Long(-(3600L*24*7*1000)),"Last 7 days");
		timeMap.put(new Long(-(3600L*24*30*1000)),"Last 30 days");
		
		// Same keys as timeMap, with localized labels; both maps must keep identical keys.
		timeMapI18N.put(new Long(-1L),bnd.getString("voip.reports.jsp.ScheduledReport.Today"));
		timeMapI18N.put(new Long(-(3600L*24*1000)),bnd.getString("voip.reports.jsp.ScheduledReport.Yesterday"));
		timeMapI18N.put(new Long(-(3600L*24*7*1000)),bnd.getString("voip.reports.jsp.ScheduledReport.Last_7_days"));
		timeMapI18N.put(new Long(-(3600L*24*30*1000)),bnd.getString("voip.reports.jsp.ScheduledReport.Last_30_days"));
	}
		
	/**
	 * These fields are declared after initHashMaps but are assigned in the static block below
	 * before initHashMaps is called. Calling initHashMaps any earlier would make it write into
	 * null maps.
	 */
	public static HashMap<Long, String> timeMap;
	public static HashMap<Long, String> timeMapI18N;
	
	static{
		timeMap = new HashMap<Long, String>();
		timeMapI18N = new HashMap<Long, String>();
		initHashMaps();
	}
	public static final Object addSelectQuery(ViewContext viewCtx,HttpServletRequest request,HashMap ruleHash,HashMap propertyHash,DataObject reportDO) throws DataAccessException{
		
		// The profile name is used only in the log message below.
		String reportProfileName = request.getParameter("reportProfileName");
		request.getParameter("OPERATION");
		request.getParameter("matchType");
		Object seletQueryID = null;
		Criteria ruleCriteria = null;
		int maxTheresgHolds = 6;//maximum number of conditions in a report profile
		// Conditions are looked up by the Integer keys 1 to 6 in order, and missing numbers are
		// skipped; with keys 1 and 3 present, key 2 is passed over. Each condition is folded into
		// ruleCriteria, so the key order decides how the AND/OR terms nest.
		for(int i= 1;i<=maxTheresgHolds;i++){
			if(propertyHash.containsKey(i)){
				HashMap firstCondition = (HashMap)propertyHash.get(i);
				ruleCriteria = getCriteria(viewCtx,request,firstCondition,ruleCriteria);
			}
		}
		
		// Writes the combined criteria into reportDO; the query id is read only after this step.
		QueryUtil.fillSQDOWithCriteria(reportDO,ruleCriteria);
		
		seletQueryID = reportDO.getRow("SelectQuery").get("QUERYID");
		OUT.log(Level.FINER, "the criteria for reportProfile - " + reportProfileName + " the criteria is " + ruleCriteria); 
		
		// Each criteria finds the SelectTable row whose column 2 equals one alias, using
		// comparator 0, which operatorMap pairs with EQUALS.
		Column selectTable = new Column("SelectTable",2);
		Criteria selectInitiator = new Criteria(selectTable,INITIATOR,0);
		Criteria selectParticipant = new Criteria(selectTable,CALLPARTICIPANT,0);
		Criteria selectInitiatorMOS = new Criteria(selectTable,INITIATORMOS,0);
		Criteria selectParticipantMOS = new Criteria(selectTable,PARTICIPANTMOS,0);
		Row initRow = reportDO.getRow("SelectTable",selectInitiator);
		boolean isJoinRequired = false;
		// isJoinRequired only records that the initiator alias is present; join rows are added
		// further down only when the participant alias is also present.
		if(initRow != null){
			isJoinRequired = true;
			initRow.set(3,"Participant");
		}
		
		Row partRow = reportDO.getRow("SelectTable",selectParticipant);
		if(partRow != null){
			// When both aliases are present, a JoinTable row (alias pr referencing pi) and a
			// JoinColumns row linking piPARTICIPANTID to prPARTICIPANTID are added, both under the
			// same QUERYID. With only one alias present, no join rows are added.
			partRow.set(3,"Participant");
			if(isJoinRequired){
				Row joinRow = new Row("JoinTable");
				joinRow.set("QUERYID",seletQueryID);
				joinRow.set("TABLEALIAS",CALLPARTICIPANT);
				joinRow.set("REFERENCEDTABLE",INITIATOR);
				joinRow.set("JOINTYPE",Integer.valueOf(2));
				Row joinColRow = new Row("JoinColumns");
				joinColRow.set("QUERYID",seletQueryID);
				joinColRow.set("BASETABLECOLUMN","piPARTICIPANTID");
				joinColRow.set("REFERENCEDTABLECOLUMN","prPARTICIPANTID");
				joinColRow.set("TABLEALIAS",CALLPARTICIPANT);
				reportDO.addRow(joinRow);
				reportDO.addRow(joinColRow);
			}
		}
		
		
		// The MOS aliases get "CallPartSummary" in column 3, and no join rows are added for them
		// here.
		Row initMOS = reportDO.getRow("SelectTable",selectInitiatorMOS);
		if(initMOS != null){
			initMOS.set(3,"CallPartSummary");
		}
		
		Row partMOS = reportDO.getRow("SelectTable",selectParticipantMOS);
		if(partMOS != null){
			partMOS.set(3,"CallPartSummary");
		}
		
		return seletQueryID;
	}
	
	public static HashMap getReportProfileInfo(final String profileName,boolean isUpdate) throws Exception{
		
		// The profile is found by column 2 of CustomReports, which the name lookups and
		// getAllReports also use. The result is assembled only from cached reads.
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		HashMap reportProfHash = new HashMap();
		reportProfHash.put("reportProfileName",profileName);
		Criteria custReportCri = new Criteria(new Column("CustomReports",2),profileName,0);
		OUT.log(Level.FINER, "criteria for viewing for profile - " + profileName + " the criteria is - " + custReportCri); 
		DataObject custReportDO = readOnlyPersistence.get("CustomReports",custReportCri);
		Row custRow = custReportDO.getRow("CustomReports");
		String profileBasedOn = (String)custRow.get("REPORTBASEDON");
		reportProfHash.put("profileBasedOn",profileBasedOn);
		// Both keys receive the same English value read from REPORTBASEDON.
		reportProfHash.put("profileBasedOnStr",profileBasedOn);
		
		
		// Column 5 holds the end time; -1 marks a relative period, and then column 4 is a timeMap
		// key. For example, start -604800000 with end -1 gives durationValue "Last 7 days". Any
		// other end value is a custom range with absolute times. A start value that is not in
		// timeMap leaves durationValue null.
		if(((Long)custRow.get(5)).longValue() != -1){
			reportProfHash.put("durationValue","Custom");
			reportProfHash.put("durationValueStr",bnd.getString("voip.reports.jsp.common.Custom"));
			reportProfHash.put("starttime",(Long)custRow.get(4)) ;
			reportProfHash.put("endtime",(Long)custRow.get(5));
		}else{
			reportProfHash.put("durationValue", timeMap.get((Long)custRow.get(4)));
			reportProfHash.put("durationValueStr", timeMapI18N.get((Long)custRow.get(4)));
			reportProfHash.put("starttime",(Long)custRow.get(4));
			reportProfHash.put("endtime",(Long)custRow.get(5));
		}
	
		// i counts the form slots that have been filled. It stays 0 for summary profiles, so their
		// noOfIds is 0.
		int i = 0;
		if(profileBasedOn.equals(ReportsUtil.CALLS_BASED)){
			// Column 6 true becomes "all" and false becomes "any", the same words getCriteria
			// reads from the matchType parameter.
			boolean isAnd = (Boolean)custRow.get(6);
			String match = (isAnd == true ? "all" : "any");
			reportProfHash.put("matchType",match);
			// Follows a chain of lookups: CustomReports column 1 gives ReportCriteriaInfo, its
			// column 2 gives CustomViewConfiguration, and that row's column 3 is the query id.
			// isUnmonitoredConditionInvolved repeats the same chain.
			Criteria reportCriteriaInfo = new Criteria(new Column("ReportCriteriaInfo",1),custRow.get(1),0);
			DataObject reportCritInfoDO = readOnlyPersistence.get("ReportCriteriaInfo",reportCriteriaInfo);
			Row reportCritRow = reportCritInfoDO.getRow("ReportCriteriaInfo");
			Criteria custViewCri = new Criteria(new Column("CustomViewConfiguration",1),reportCritRow.get(2),0);
			DataObject custViewDO = readOnlyPersistence.get("CustomViewConfiguration",custViewCri);
			Long queryID = (Long)custViewDO.getRow("CustomViewConfiguration").get(3);
			DataObject selectQuery = QueryUtil.getSelectQueryDO(queryID);
	
			selectQuery.size("RelationalCriteria");
			Iterator it = selectQuery.getRows("RelationalCriteria");
			
			// Column 3 of the query's Criteria row is the logical expression text; processRow
			// reads the character just before a criterion's id in it.
			String logicalReprs = (String)selectQuery.getRow("Criteria").get(3);
			while(it.hasNext()){
				Row toProcess = (Row)it.next();
				// processRow returns the slot it filled or, after a merge, the previous slot, and
				// the increment then moves to the next free slot. For example, an initiator
				// condition at slot 0 and a matching participant condition merge into slot 0, so
				// noOfIds ends as 1.
				i = processRow(reportProfHash,toProcess,logicalReprs,i);
				i++;
			}
			
		}
		// noOfIds tells the form how many numbered slots (0 to noOfIds-1) to read.
		reportProfHash.put("noOfIds",i);
		return reportProfHash;
	}
	
	public static HashMap getScheduledReportProfileInfo(final String schedulerName, boolean isUpdate) throws Exception{
		
		// Applies the same duration rules as getReportProfileInfo to the VQMScheduledReports row
		// whose column 2 equals the scheduler name; column 6 supplies the description.
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		HashMap scheduledReportProfHash = new HashMap();
		scheduledReportProfHash.put("schedulerName", schedulerName);
		
		Criteria scheduledReportCri = new Criteria(new Column("VQMScheduledReports",2),schedulerName,0);
		OUT.log(Level.FINER, "criteria for viewing for profile - " + schedulerName + " the criteria is - " + scheduledReportCri);
		DataObject scheduledReportDO = readOnlyPersistence.get("VQMScheduledReports",scheduledReportCri);
		Row scheduleRow = scheduledReportDO.getRow("VQMScheduledReports");
		
		scheduledReportProfHash.put("description", (String)scheduleRow.get(6));
		
		if(((Long)scheduleRow.get(5)).longValue() != -1){
			scheduledReportProfHash.put("durationValue","Custom");
			scheduledReportProfHash.put("durationValueStr",bnd.getString("voip.reports.jsp.common.Custom"));
			scheduledReportProfHash.put("starttime",(Long)scheduleRow.get(4)) ;
			scheduledReportProfHash.put("endtime",(Long)scheduleRow.get(5));
		}else{
			scheduledReportProfHash.put("durationValue", timeMap.get((Long)scheduleRow.get(4)));
			scheduledReportProfHash.put("durationValueStr", timeMapI18N.get((Long)scheduleRow.get(4)));
			scheduledReportProfHash.put("starttime",(Long)scheduleRow.get(4));
			scheduledReportProfHash.put("endtime",(Long)scheduleRow.get(5));
		}
		
		return scheduledReportProfHash;
	}
	//Used for processing the Rlational Criteria in the Criteria 
 private static int processRow(HashMap reportProfHash,Row toProcess,String logicalReprs,int i) throws Exception{
		// Reads the fields of a relational criterion by index (3 id, 4 alias, 5 column name, 6
		// comparator, 7 value), writes form fields suffixed with the slot number i, and returns
		// the slot it used.
		long relCritId = ((Long)toProcess.get(3)).longValue();
		String columnName = (String)toProcess.get(5);
		String tableAlias = (String)toProcess.get(4);
		Integer comparator = (Integer)toProcess.get(6);
		Object value  = toProcess.get(7);
		
		// Names or comparators that are missing from the maps give null labels, and those nulls
		// are stored as they are.
		String columnUsed = (String)displayMap.get(columnName);
		String columnUsed_I18N = (String)displayMap_I18N.get(columnName);
		String comparatorUsed = (String)operatorMap.get(comparator);
		String comparatorUsed_I18N = (String)operatorMap_I18N.get(comparator);	
		
		// The IP, URL, Name and MOS columns belong to one side of the call; every other column
		// goes to the status branch below.
		if(columnName.equals("IPADDRESS") || columnName.equals(URL) || columnName.equals("NAME") || columnName.equals(MOS))
		{
			String subColumn = null;
			String subColumn_I18N = null;
			// The alias decides the side: pi and cpsi are treated as initiator, and any other
			// alias as participant.
			if(tableAlias.equals(INITIATOR) || tableAlias.equals(INITIATORMOS)){
				subColumn = INCOMING;
				subColumn_I18N = INCOMING_I18N;
			}else{//If participant
				subColumn = OUTGONG;
				subColumn_I18N = OUTGONG_I18N;
				// This reverses the BOTH/ANY expansion done in getCriteria: a participant
				// condition identical to the one in slot i-1 is folded into that slot instead of
				// taking a new slot. Slot 0 has no predecessor, so it is never merged.
				if(i != 0){
					boolean initiatorExist = isIntiatorExist(reportProfHash,columnUsed,subColumn,comparatorUsed,value,i-1);
					if(initiatorExist){
						// The character just before the id decides the mode. If the id is 6 and
						// the text contains "&6", relOper is '&' and the slot becomes BOTH; any
						// other character gives ANY. The merged slot keeps the initiator's values,
						// and only columnName1 changes.
						int index = logicalReprs.indexOf(String.valueOf(relCritId));
						OUT.log(Level.FINER, "the logical representaion is -  " + logicalReprs);
						char relOper = logicalReprs.charAt(index-1);
						i--;
						if(relOper == '&'){
							reportProfHash.put("columnName1_" + i,BOTH);
						}else{//OR
							reportProfHash.put("columnName1_" + i,ANY);
						}
						
						return i;
					}
					
				}
			}
			reportProfHash.put("columnName_" + i,columnUsed);
			reportProfHash.put("columnNameStr_" + i,columnUsed_I18N);
			reportProfHash.put("columnName1_" + i,subColumn);
			reportProfHash.put("columnNameStr1_" + i,subColumn_I18N);
			
			// IP values are stored as numbers and converted back to dotted strings. For BETWEEN,
			// QueryUtil.getObject decodes both ends into a long[2]; otherwise the value is a
			// numeric string that is parsed directly.
			if(columnName.equals("IPADDRESS")){
				reportProfHash.put("iprelationOper_"+i,comparatorUsed);
				reportProfHash.put("iprelationOperStr_"+i,comparatorUsed_I18N);
				
				if(comparator == 14)
				{
					long[] ipValues = (long[])QueryUtil.getObject(value,14,"BIGINT");
				
					String ip1 = VoIPCommonUtil.getIPAddrAsString(ipValues[0]);
					String ip2 = VoIPCommonUtil.getIPAddrAsString(ipValues[1]);
					reportProfHash.put("thereshValue_"+i,ip1);
					reportProfHash.put("thereshValue1_"+i,ip2);
				}else{
					long ip1  = new Long((String)value).longValue();
					reportProfHash.put("thereshValue_"+i,VoIPCommonUtil.getIPAddrAsString(ip1));
				}
				
				
			}else if(columnName.equals(MOS)){
				reportProfHash.put("mosrelationOper_"+i,comparatorUsed);
				reportProfHash.put("mosrelationOperStr_"+i,comparatorUsed_I18N);
				
				if(comparator == 14){
					// BETWEEN bounds are stored as boxed Float values, and a single value is
					// stored as the raw object. isIntiatorExist compares in these same forms, so
					// changing the stored form here needs a matching change there.
					float[] mosValue = (float[])QueryUtil.getObject(value,comparator,"FLOAT");
					reportProfHash.put("thereshValue_"+i,mosValue[0]);
					reportProfHash.put("thereshValue1_"+i,mosValue[1]);
				}else{
					reportProfHash.put("thereshValue_"+i,value);
				}
				
				
			}else{
				// Name and URL use the plain relationOper keys, while the IP and MOS branches use
				// their own prefixed keys; the form and isIntiatorExist depend on these exact
				// prefixes.
				reportProfHash.put("thereshValue_"+i,(String)value);
				reportProfHash.put("relationOper_"+i,comparatorUsed);	
				reportProfHash.put("relationOperStr_"+i,comparatorUsed_I18N);
			}
		}else{//For Call Status or any other column besides initiator and participants
			
			// A CALLSTATUS range comes only from the hundreds-digit form. For example, [500, 599]
			// gives 500/100 = 5, shown as "5xx", with its label taken from key "5". The operator
			// is shown as like, because getIndividualCriteria expects like for these choices.
			if(comparator == 14 && columnName.equals("CALLSTATUS")){
				int[] statusValue = (int[])QueryUtil.getObject(value,comparator,"INTEGER");
				reportProfHash.put("statusCodeCombo_"+i,(statusValue[0]/100)+"xx");
				reportProfHash.put("statusCodeComboStr_"+i,(String)displayMap_I18N.get((statusValue[0]/100)+""));
				reportProfHash.put("statusrelationOper_"+i,"like");
				reportProfHash.put("statusrelationOperStr_"+i,LIKE_I81N);
			}else if(columnName.equals("STATUS")){//If the Condition choosen is with Codes,then the STATUS column is used
					// A STATUS criterion comes from a named status choice. Its stored value is
					// used as the displayMap key, and the localized label gets the calls-units
					// suffix appended.
					reportProfHash.put("thereshValue_"+i,value);
					reportProfHash.put("statusCodeCombo_"+i,(String)displayMap.get(value));
					reportProfHash.put("statusCodeComboStr_"+i,(String)displayMap_I18N.get(value) + bnd.getString("voip.reports.jsp.CallByStatusPie.units_calls"));
					reportProfHash.put("statusrelationOper_"+i,"like");
					reportProfHash.put("statusrelationOperStr_"+i,LIKE_I81N);
			}else{
				// Any other status-type condition, such as CALLSTATUS with equals or in, is shown
				// with its raw value and the mapped operator.
				reportProfHash.put("thereshValue_"+i,value);
				reportProfHash.put("statusrelationOper_"+i,comparatorUsed);
				reportProfHash.put("statusrelationOperStr_"+i,comparatorUsed_I18N);
			}
			
			
					
		}
	 return i;
	}		
	private static boolean isIntiatorExist(HashMap reportProfHash, String columnUsed, String subColumn, String comparatorUsed, Object value,int i) throws Exception{
			
			boolean initiatorExist = false;
			// The method returns true only when slot i has the same column label, the same
			// operator word under that column group's key, and the same threshold in the form
			// processRow stored it.
			initiatorExist = columnUsed.equals(reportProfHash.get("columnName_"+i));//first condition
			if(initiatorExist){
				if(columnUsed.equals(NAME) || columnUsed.equals(URL)){
				   	initiatorExist = initiatorExist && ((String)reportProfHash.get("relationOper_"+i)).equals(comparatorUsed);//comparison of Name
					initiatorExist = initiatorExist && reportProfHash.get("thereshValue_"+i).equals(value);//next condition
				  }else if(columnUsed.equals(IPADDRESS)){
				  	initiatorExist = initiatorExist && ((String)reportProfHash.get("iprelationOper_"+i)).equals(comparatorUsed);//comparison of IP Address
					// IP values are compared as dotted strings, at both ends for BETWEEN, because
					// that is how processRow stored them.
					if(comparatorUsed.equals(BETWEEN))
					{
						long [] origValues = (long [])QueryUtil.getObject(value,14,"BIGINT");
						String ip1 = VoIPCommonUtil.getIPAddrAsString(origValues[0]) ;
						String ip2 = VoIPCommonUtil.getIPAddrAsString(origValues[1]) ;
						initiatorExist = initiatorExist && reportProfHash.get("thereshValue_"+i).equals(ip1);//first value of IP Address
						initiatorExist = initiatorExist && reportProfHash.get("thereshValue1_"+i).equals(ip2);//second value of IP Address
					}else{
						String ip1  = VoIPCommonUtil.getIPAddrAsString(new Long((String)value).longValue());
						initiatorExist = initiatorExist && reportProfHash.get("thereshValue_"+i).equals(ip1);
					}
					
				}else{//for mos
					// Every label that is not Name, URL or IP is handled here as MOS.
					initiatorExist = initiatorExist && ((String)reportProfHash.get("mosrelationOper_"+i)).equals(comparatorUsed);//comparison of MOS
					
					if(comparatorUsed.equals(BETWEEN))
					{
						float [] origValues = (float [])QueryUtil.getObject(value,14,"FLOAT");
						// Both sides are boxed Float values, so equals compares the float values
						// themselves.
						initiatorExist = initiatorExist && reportProfHash.get("thereshValue_"+i).equals(origValues[0]);//first value of MOS
						initiatorExist = initiatorExist && reportProfHash.get("thereshValue1_"+i).equals(origValues[1]);//second value of MOS
					}else{
						initiatorExist = initiatorExist && reportProfHash.get("thereshValue_"+i).equals(value);
					}
					
					
				}
					
				  
			  }
			  return initiatorExist;	
		}
	
	public static Criteria getCriteria(ViewContext viewCtx,HttpServletRequest request,HashMap conditionMap,Criteria ruleCriteria){
		
		Criteria rowCriteria = null;
		// matchType is read on every call. Once ruleCriteria is non-null it must be "all" or
		// "any"; any other value leaves ruleCriteria unchanged, so this condition is dropped.
		String matchCondition = request.getParameter("matchType");
		String columnUsed = (String)conditionMap.get("columnUsed");
		if(conditionMap.containsKey("subColumn")){
			String subColumn = (String)conditionMap.get("subColumn");
			Criteria incomingCrit = null;
			Criteria outgoingCrit = null;
			// BOTH and ANY build a term for each side, joined by AND for BOTH and OR for ANY. For
			// example, Name contains "a" with ANY gives pi.NAME contains "a" OR pr.NAME contains
			// "a".
			boolean isBoth = (subColumn.equals(BOTH) || subColumn.equals(ANY));
			if(subColumn.equals(INCOMING) || isBoth){
				// The key is the alias plus the label, for example "piMOS".
				Column toUse = (Column)columnMap.get(INITIATOR+columnUsed);
				rowCriteria = getIndividualCriteria(request,conditionMap,toUse);
			}
			
			if(subColumn.equals(OUTGONG) || isBoth){
				Column toUse = (Column)columnMap.get(CALLPARTICIPANT+columnUsed);
				outgoingCrit = getIndividualCriteria(request,conditionMap,toUse);
				if(rowCriteria == null)
					rowCriteria = outgoingCrit;
				else{
					if(subColumn.equals(ANY))
						rowCriteria = rowCriteria.or(outgoingCrit);
					else 
						rowCriteria = rowCriteria.and(outgoingCrit);
				}
			}
			
		}else{
			// Without a subColumn, the label itself is the key; only the Call Status label has an
			// unprefixed entry in columnMap.
			Column toUse = (Column)columnMap.get(columnUsed);
			rowCriteria = getIndividualCriteria(request,conditionMap,toUse);
		}
		
		// The first condition becomes ruleCriteria, and later ones are folded in from the left, so
		// three conditions with "all" give (c1 and c2) and c3.
		if(ruleCriteria == null){
			ruleCriteria = rowCriteria;
		}else if(matchCondition.equals("all")){
			ruleCriteria = ruleCriteria.and(rowCriteria);
		}else if(matchCondition.equals("any")){
			ruleCriteria = ruleCriteria.or(rowCriteria);
		}
		
		OUT.log(Level.FINER, " the ruleCriteria of reportProfile is {0}" ,ruleCriteria );
		return ruleCriteria;	
		
	}
	
	public static Criteria getIndividualCriteria(HttpServletRequest request,HashMap conditionMap,Column useColumn){
		
		Criteria rowCriteria = null;
		 
		// URL and Name skip all conversion and reach the final else branch with the raw threshold
		// string.
		if(!conditionMap.get("columnUsed").equals(URL) && !conditionMap.get("columnUsed").equals(NAME)){
			if(conditionMap.get("columnUsed").equals(IPADDRESS)){
				// The dotted IP string is turned into a long before the comparison. BETWEEN builds
				// a two-element Long array with comparator 14, the number getQueryConst gives
				// BETWEEN.
				Long thershValue = VoIPCommonUtil.getIPAddrAsLong((String)conditionMap.get("thereshValue"));
				if(conditionMap.get("operator").equals(BETWEEN)){
					Long thershValue1 = VoIPCommonUtil.getIPAddrAsLong((String)conditionMap.get("thereshValue1"));
					rowCriteria = new Criteria(useColumn,new Long[] { thershValue, thershValue1 }, 14);
				}else{
					rowCriteria = new Criteria(useColumn,thershValue,getQueryConst((String)conditionMap.get("operator")));
				}
			}else if(conditionMap.get("columnUsed").equals(MOS)){
				// parseFloat throws NumberFormatException on text that is not a number.
				Float thershValue = Float.parseFloat((String)conditionMap.get("thereshValue"));
				if(conditionMap.get("operator").equals(BETWEEN)){
					Float thershValue1 = Float.parseFloat((String)conditionMap.get("thereshValue1"));
					Float[] mosValues;
					// The bounds are put in ascending order, so entries typed in reverse still
					// work: "4.0" and "3.5" become {3.5, 4.0}.
					if(thershValue <= thershValue1)
						mosValues = new Float[] { thershValue, thershValue1 };
					else
						mosValues = new Float[] { thershValue1, thershValue };
					
					rowCriteria = new Criteria(useColumn,mosValues, 14);
				}else{
					rowCriteria = new Criteria(useColumn,thershValue,getQueryConst( (String)conditionMap.get("operator")));
				}
			}else if(conditionMap.get("columnUsed").equals(CALLSTATUS)){
				
				
				// Named status choices build criteria on ProtocolCode.STATUS rather than on
				// useColumn, which is why processRow gets them back under the column name STATUS.
				// SUCCESSFUL and UNSUCCESSFUL use comparator 8, which getQueryConst gives IN,
				// together with the _INT constants.
				if(conditionMap.get("operator").equals(LIKE)){
					String codeValue = (String)conditionMap.get("codeValue");
					if(codeValue.equals(ERROR)){
						rowCriteria = new Criteria(new Column("ProtocolCode","STATUS"),VoIPCommonUtil.ERROR_CODE,0);
					}else if(codeValue.equals(ACTIVE)){
						rowCriteria = new Criteria(new Column("ProtocolCode","STATUS"),VoIPCommonUtil.ACTIVE_CODE,0);
					}else if(codeValue.equals(COMPLETED)){
						rowCriteria = new Criteria(new Column("ProtocolCode","STATUS"),VoIPCommonUtil.COMPLETED_CODE,0);
					}else if(codeValue.equals(SUCCESSFUL)){
						rowCriteria = new Criteria(new Column("ProtocolCode","STATUS"),VoIPCommonUtil.SUCCESSFUL_CODE_INT,8);
					}else if(codeValue.equals(UNANSWERED)){
						rowCriteria = new Criteria(new Column("ProtocolCode","STATUS"),VoIPCommonUtil.UNANSWERED_CODE,0);
					}else if(codeValue.equals(WAITING)){
						rowCriteria = new Criteria(new Column("ProtocolCode","STATUS"),VoIPCommonUtil.WAITING_CODE,0);
					}else if(codeValue.equals(UNSUCCESSFUL)){
						rowCriteria = new Criteria(new Column("ProtocolCode","STATUS"),VoIPCommonUtil.UNSUCCESSFUL_CODE_INT,8);
					}else if(codeValue.equals(UNMONITORED)){
						rowCriteria = new Criteria(new Column("ProtocolCode","STATUS"),VoIPCommonUtil.UNMONITORED_CODE,0);
					}else{//4xx,5xx,6xx like entries
					// Any other codeValue is parsed as a hundreds digit: "4" gives a range from
					// 400 to 499 on the call status column. A codeValue that is not a number
					// throws NumberFormatException.
					Integer thershValue = Integer.parseInt((String)conditionMap.get("codeValue"));
					rowCriteria = new Criteria(useColumn,new Integer[] { thershValue.intValue()*100, (thershValue.intValue()*100 + 99) }, 14);
					}
				}else if(conditionMap.get("operator").equals(EQUALS)){
					// getQueryConst returns 0 for EQUALS through its default value.
					Integer thershValue = Integer.parseInt((String)conditionMap.get("thereshValue"));
					rowCriteria = new Criteria(useColumn,thershValue,getQueryConst((String)conditionMap.get("operator")));
				}else if(conditionMap.get("operator").equals(IN)){
					// Splits the threshold on commas, so "200,486" becomes {200, 486}. The tokens
					// are not trimmed, so " 486" makes parseInt throw; empty tokens between commas
					// are skipped.
					StringTokenizer valueTokens = new StringTokenizer((String)conditionMap.get("thereshValue"),",");
					Integer[] intArray = new Integer[valueTokens.countTokens()];
					int i = 0;
					while(valueTokens.hasMoreTokens()){
						String value = valueTokens.nextToken();
						Integer valueInt = Integer.parseInt(value);
						intArray[i] = valueInt;
						i++;
					} 
					rowCriteria = new Criteria(useColumn,intArray,getQueryConst((String)conditionMap.get("operator")));
				}
			}
		
		}else{
			// For CALLSTATUS, any operator other than like, equals or in leaves the result null,
			// and so does a columnUsed that matches none of the branches.
			rowCriteria = new Criteria(useColumn,conditionMap.get("thereshValue"),getQueryConst((String)conditionMap.get("operator")));
		}
		
		return rowCriteria;	
	}
	
	public static int getQueryConst(String operator){
		
		// The default 0 covers EQUALS and any word that is not recognized; for example "foo" gives
		// 0, the same as equals. LIKE gives 2, which has no entry in operatorMap.
		int operatorIS = 0;
		if(operator.equals(CONTAINS)){
			operatorIS = 12;
		}else if(operator.equals(STARTS_WITH)){
			operatorIS = 10;
		}else if(operator.equals(ENDS_WITH)){
			operatorIS = 11;	
		}else if(operator.equals(BETWEEN)){
			operatorIS = 14;
		}else if(operator.equals(GREATER_EQUAL)){
			operatorIS = 4;
		}else if(operator.equals(LESS_EQUAL)){
			operatorIS = 6;
		}else if(operator.equals(IN)){
                        operatorIS = 8;
		}else if(operator.equals(LIKE)){
			operatorIS = 2;
		}else if(operator.equals(NOT_CONTAINS)){
			operatorIS = 13;
		}
		
		return operatorIS;
	}
	
	public static void isProfileAlreadyExist(final String reportProfileName) throws Exception{
		
		// The method reports a clash by throwing and returns normally when the name is free. The
		// name is matched by equality on column 2.
		ReadOnlyPersistence readPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		DataObject reportProfileDO = null;
		Column reportName = new Column("CustomReports",2);
		Criteria reportNameCrit = new Criteria(reportName,reportProfileName,0);
		reportProfileDO = readPersistence.get("CustomReports",reportNameCrit);
		if(reportProfileDO.containsTable("CustomReports")){
			throw new Exception("Already a Report profile defined with the same name - " + reportProfileName);
		}
	}
	
	public static void isSchedulerAlreadyExist(String schedulerName) throws Exception{
		ReadOnlyPersistence readPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		DataObject scheduleProfileDO = null;
		Column scheduleName = new Column("VQMScheduledReports",2);
		Criteria schedulerNameCrit = new Criteria(scheduleName,schedulerName,0);
		scheduleProfileDO = readPersistence.get("VQMScheduledReports",schedulerNameCrit);
		if(scheduleProfileDO.containsTable("VQMScheduledReports")){
			throw new Exception("Already a Scheduled Report defined with the same name - " + schedulerName);
		}
	}
	//Builds the view of the report profile from the template and persists it
	public static void setViewConfiguration(DataObject reportDO,String reportProfileName,HttpServletRequest request,String profileBasaedOn,String timeIntervalChoosen) throws Exception{
		
		// viewConfig points to the shared static map and is only read here. If the based-on value
		// matches neither kind, the map stays empty and every template variable taken from it is
		// null.
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		OUT.log(Level.FINE, "the queyString is --->{0}", request.getParameter("SHOW_LIST"));
		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
		Map variableValues = new HashMap();
		Map viewConfig = new HashMap();
		String dayOrHour = null;
		if(profileBasaedOn.equals(CALLS_BASED)){
			viewConfig = callViewConfigDef;
		}else if(profileBasaedOn.equals(SUMMARY_BASED)){
			viewConfig = summaryViewConfigDef;
		}
		
		dayOrHour = getDayorHour(timeIntervalChoosen);
		
		// For example, a profile "Weekly" gets the view name "Weekly_CustomReports".
		// updateColumnChooser and deleteReportProfile rebuild this same name, so the suffix must
		// not change between these methods.
		variableValues.put("ViewName",reportProfileName+REPORT_APPEND_NAME);
		variableValues.put("ReportProfileName",reportProfileName);
		variableValues.put("Title",viewConfig.get("Title"));
		variableValues.put("CVName",viewConfig.get("CVName"));
		variableValues.put("ColumnConfigList",viewConfig.get("ColumnConfigList"));
		variableValues.put("SortColumn",viewConfig.get("SortColumn"));
		variableValues.put("summaryBasedCusReports",viewConfig.get("summaryBasedCusReports"));
		variableValues.put("columnchoosermenuitem",viewConfig.get("columnchoosermenuitem"));
		variableValues.put("DayOrHour",dayOrHour);
		// The template is loaded with the variables filled in, and the resulting view is added
		// through the writable persistence.
		DataObject viewDO = TemplateAPI.getAsDataObject("conf/VoIP/client/views/CustomReportTemplate.xml",true,null,variableValues);
		persistence.add(viewDO);
	}
	public static String getDayorHour(String timeIntervalChoosen){
		
		String dayOrHour = null;
		// Only the English labels "Today" and "Yesterday" give hour. Every other value, including
		// "Last 7 days" and "Custom", gives day. A null argument throws.
		if(timeIntervalChoosen.equals("Today") || timeIntervalChoosen.equals("Yesterday")){
			dayOrHour = "hour";
		}else{
			dayOrHour = "day";
		}
		return dayOrHour;
	}
	//Updates the shown and hidden column lists of the report's view from the SHOW_LIST and HIDE_LIST request parameters.
	public static void updateColumnChooser(String reportProfileName,HttpServletRequest request){
		String show_List = request.getParameter("SHOW_LIST");
		String hide_List = request.getParameter("HIDE_LIST");
		OUT.log(Level.FINE,"the ccShowList for reportprofile "+reportProfileName+" is "+ show_List);
		OUT.log(Level.FINE,"the ccHideList for reportprofile "+reportProfileName+" is "+ hide_List);
		// Nothing changes unless SHOW_LIST survives trimString as non-null; a HIDE_LIST sent
		// without a SHOW_LIST is ignored.
		if(VoIPCommonUtil.trimString(show_List) != null){
			StringTokenizer showTokens = new StringTokenizer(show_List,",");
			// The array is sized from countTokens, so every token has a slot; StringTokenizer
			// skips empty tokens, so "a,,b" gives {a, b}.
			String[] showColumns = new String[showTokens.countTokens()];
			int i = 0;
			String[] hideColumns = null;
			while(showTokens.hasMoreElements()){
				showColumns[i] = showTokens.nextToken();
				i++;
			}
			
			i = 0;
			// When HIDE_LIST is empty, hideColumns stays null and is passed on as null.
			if(VoIPCommonUtil.trimString(hide_List) != null){
				StringTokenizer hideTokens = new StringTokenizer(hide_List,",");
				hideColumns = new String[hideTokens.countTokens()];
				while(hideTokens.hasMoreElements()){
					hideColumns[i] = hideTokens.nextToken();
					i++;
				}
			}
			
			// The update is keyed by the view name built in setViewConfiguration and the current
			// account.
			TablePersonalizationUtil.updateColumnsListForView(reportProfileName+ReportsUtil.REPORT_APPEND_NAME,WebClientUtil.getAccountId(),showColumns,hideColumns);
			
		}
		
		
	}
	
	public static boolean deleteReportProfile(final String reportProfileName) throws Exception{
		
		// The deletion runs in order: the schedule with the same name first, then a call list's
		// select query, then the CustomReports row, then the view and column-configuration rows
		// found by view name.
		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
		boolean isSchedulerexists = ScheduledReportAPI.isScheduleExists(reportProfileName);
		if(isSchedulerexists){
			ScheduledReportAPI.deleteScheduledReport(reportProfileName);
		}
		Criteria custReportCri = new Criteria(new Column("CustomReports",2),reportProfileName,0);
		DataObject custReportDO = (WritableDataObject)persistence.get("CustomReports",custReportCri);
		Row custRow = custReportDO.getRow("CustomReports");
		String profileBasedOn = (String)custRow.get("REPORTBASEDON");
		
		if(profileBasedOn.equals(CALLS_BASED)){
			// For a call list, the profile is reloaded through the VoIPCustomReports personality
			// so the data object also holds the CustomViewConfiguration row. Its column 3 is the
			// query id, the same value getReportProfileInfo reads. Summary profiles skip this
			// step.
			custReportDO = (WritableDataObject)persistence.getForPersonality("VoIPCustomReports",custReportCri);
			custRow = custReportDO.getRow("CustomReports");
			Row custViewConfigRow = custReportDO.getRow("CustomViewConfiguration");
			Long selectQueryID = (Long)custViewConfigRow.get(3);
			ResourceGroupUtil.deleteSelectQuery(selectQueryID);
		}
		
		// The row is deleted from whichever data object was loaded last, and the change is written
		// with update.
		custReportDO.deleteRow(custRow);//Deleting row in CustomReports
		persistence.update(custReportDO);
		//Deletes the Row in ViewConfigurationTable
		Criteria viewConfigCrit = new Criteria(new Column("ViewConfiguration",2),reportProfileName+ReportsUtil.REPORT_APPEND_NAME,0);
		DataObject viewDO = (WritableDataObject)persistence.get("ViewConfiguration",viewConfigCrit);
		
		Row viewConfigRow = viewDO.getRow("ViewConfiguration");
		// The view and column-configuration rows may be absent; missing ones are skipped. The
		// method returns true or throws.
		if(viewConfigRow != null){
			viewDO.deleteRow(viewConfigRow);
			persistence.update(viewDO);
		}
		
		//Deletes the Row in ACColumnConfigurationList
		Criteria acColumnCrit = new Criteria(new Column("ACColumnConfigurationList",2),reportProfileName+ReportsUtil.REPORT_APPEND_NAME,0);
		DataObject acColumnDO = (WritableDataObject)persistence.get("ACColumnConfigurationList",acColumnCrit);
		Row acColumnRow = acColumnDO.getRow("ACColumnConfigurationList");
		if(acColumnRow != null){
			acColumnDO.deleteRow(acColumnRow);
			persistence.update(acColumnDO);
		}
			
		
		return true;
	}
		
	public static String getCustomViewName(String reportProfileName) throws DataAccessException{
		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
		Criteria custReportCri = new Criteria(new Column("CustomReports",2),reportProfileName,0);
		// The profile is loaded through the VoIPCustomReports personality, and the result is
		// column 2 of its CustomViewConfiguration row.
		DataObject custReportDO = (WritableDataObject)persistence.getForPersonality("VoIPCustomReports",custReportCri);
		Row viewConfigRow = custReportDO.getRow("CustomViewConfiguration");
		return (String)viewConfigRow.get(2);
	}
	
	public static List getAllReports() throws DataAccessException
	{
	    // A null criteria returns every row, and column 2 is the same name column the profile
	    // lookups filter on.
	    DataObject dObj = VoIPCommonUtil.CACHEDPERSISTENCE.get("CustomReports", (Criteria)null);
	    Iterator rowItr = dObj.getRows("CustomReports");
	    List reportList = new ArrayList();
	    while(rowItr.hasNext())
	    {
	        Row reportRow = (Row) rowItr.next();
	        reportList.add(reportRow.get(2));
	    }
	    return reportList;
	}
	
	public static boolean isUnmonitoredConditionInvolved(String profileName) throws Exception{
		
		// Follows the same lookup chain as getReportProfileInfo to reach the report's select
		// query.
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		boolean toReturn = false;
		Criteria custReportCri = new Criteria(new Column("CustomReports",2),profileName,0);
		DataObject custReportDO = readOnlyPersistence.get("CustomReports",custReportCri);
		Row custRow = custReportDO.getRow("CustomReports");
		Criteria reportCriteriaInfo = new Criteria(new Column("ReportCriteriaInfo",1),custRow.get(1),0);
		DataObject reportCritInfoDO = readOnlyPersistence.get("ReportCriteriaInfo",reportCriteriaInfo);
		Row reportCritRow = reportCritInfoDO.getRow("ReportCriteriaInfo");
		Criteria custViewCri = new Criteria(new Column("CustomViewConfiguration",1),reportCritRow.get(2),0);
		DataObject custViewDO = readOnlyPersistence.get("CustomViewConfiguration",custViewCri);
		Long queryID = (Long)custViewDO.getRow("CustomViewConfiguration").get(3);
		DataObject selectQuery = QueryUtil.getSelectQueryDO(queryID);
			
		Iterator it = selectQuery.getRows("RelationalCriteria");
		while(it.hasNext()){
			Row toProcess = (Row)it.next();
			String columnName = (String)toProcess.get(5);
			String tableAlias = (String)toProcess.get(4);
			Object value  = toProcess.get(7);
			Integer comparator = (Integer)toProcess.get(6);
			
			// The method returns true at the first criterion on STATUS or CALLSTATUS whose value
			// is the string "8000" (the key displayMap pairs with UNMONITORED) with comparator 0,
			// and the loop stops there.
			if((columnName.equals("STATUS") || columnName.equals("CALLSTATUS")) && ((String)value).equals("8000") && comparator.intValue() == 0){
				toReturn = true;
				break;
			}
		}
		OUT.log(Level.FINER," Unmonitored call condition is used " , toReturn );
		
		return toReturn;
	}
	
	public static boolean deleteSchedulerProfile(final String schedulerName) throws Exception{
		
		// The schedule entry is removed first, then the VQMScheduledReports row whose column 2
		// equals the name. The method returns true or throws.
		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
		boolean isSchedulerexists = ScheduledReportAPI.isScheduleExists(schedulerName);
		if(isSchedulerexists){
			ScheduledReportAPI.deleteScheduledReport(schedulerName);
		}
		Criteria scheduledReportCri = new Criteria(new Column("VQMScheduledReports",2),schedulerName,0);
		DataObject scheduledReportDO = persistence.get("VQMScheduledReports",scheduledReportCri);
		
		Row scheduleRow = scheduledReportDO.getRow("VQMScheduledReports");
		
		scheduledReportDO.deleteRow(scheduleRow);//Deleting row in VQMSchedule Report
		persistence.update(scheduledReportDO);
		return true;
	}
		
	public static List getAllScheduledReports() throws DataAccessException
	{
	    // Lists column 2 of every scheduled report row, the same column the scheduler lookups
	    // filter on.
	    DataObject dObj = VoIPCommonUtil.CACHEDPERSISTENCE.get("VQMScheduledReports", (Criteria)null);
	    Iterator rowItr = dObj.getRows("VQMScheduledReports");
	    List reportList = new ArrayList();
	    while(rowItr.hasNext())
	    {
	        Row reportRow = (Row) rowItr.next();
	        reportList.add(reportRow.get(2));
	    }
	    return reportList;
	}
	
	public static String[] getAllProfileBasedOn(){
		// A new array is built on each call, in the same order as getAllProfileBasedOnI18N, so the
		// two arrays can be matched by index.
		String[] reportProfiles = {CALLS_BASED,SUMMARY_BASED};
		
		return reportProfiles;
	}
	
	public static String[] getAllProfileBasedOnI18N(){
		String[] reportProfiles = {CALLS_BASED_I18N,SUMMARY_BASED_I18N};
		
		return reportProfiles;
	}
	
}
