package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.parser.util.WELUtil;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the rows that define an alarm profile's workflow template, and converts units, severities
 * and working hours for alarm profile screens.
 */
public class AlarmProfileUtil
{
	static final Logger OUT = Logger.getLogger(AlarmProfileUtil.class.getName());
	public static VQResourceBundle bnd ;

	/**
	 * Adds the template variables a profile kind needs. Every variable adds one Template_Data row
	 * and one Template_Variables row, and the same DataObject is returned. A null profileBasedOn
	 * throws NullPointerException.
	 */
	public static DataObject addTempVar(DataObject workFlowDO, String profileBasedOn,Object workFlowTemplateID)throws Exception{
		// IncompleteCalls gets its own variable plus starttime and endtime, but not callCount.
		// Every other kind gets callCount through the shared tail below.
		if(profileBasedOn.equals("IncompleteCalls")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.BIGINT);	
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"starttime",WELUtil.BIGINT);	
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"endtime",WELUtil.BIGINT);
		}else{
		if(profileBasedOn.equals("ASR")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.DECIMAL);	
		}else if(profileBasedOn.equals("BandwidthUtilization")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.DECIMAL);	
		}
		else if(profileBasedOn.equals("ALOC")){
			// callCountThres is added before the ALOC variable itself, unlike the other kinds.
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"callCountThres",WELUtil.BIGINT);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.BIGINT);	
		}
		else if(profileBasedOn.equals("SIPErrorCodes")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.BIGINT);	 
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"sipCode",WELUtil.STRING);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"sipOperator",WELUtil.STRING);	
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"sipExlcude",WELUtil.STRING);	
		}
		else if(profileBasedOn.equals("PacketLoss")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.DECIMAL);	
		}
		
		else if(profileBasedOn.equals("DisconnectTime")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.BIGINT);	
		}
		else if(profileBasedOn.equals("MOS")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.DECIMAL);				
		}
		
		else if(profileBasedOn.equals("MOSTrend")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"noOfTimesONE",WELUtil.BIGINT);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"noOfTimesTWO",WELUtil.BIGINT);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"noOfTimesTHREE",WELUtil.BIGINT);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"six",WELUtil.DECIMAL);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"zero",WELUtil.DECIMAL);
		}
		else if(profileBasedOn.equals("ConcurrentCalls")){
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.BIGINT);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"noOfTimesONE",WELUtil.BIGINT);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"noOfTimesTWO",WELUtil.BIGINT);
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"noOfTimesTHREE",WELUtil.BIGINT);
		}
		else {
			workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,profileBasedOn,WELUtil.BIGINT);			
		}
		
		// The window bounds and callCount are added after the kind-specific variables for every
		// kind except IncompleteCalls.
		workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"starttime",WELUtil.BIGINT);
		workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"endtime",WELUtil.BIGINT);	
		workFlowDO = addTemplateDataAndVariableTables(workFlowDO,workFlowTemplateID,"callCount",WELUtil.BIGINT);
		}
		return workFlowDO;
	}
	
	
	/**
	 * Returns the multiplier for the given bandwidth unit, or 0 for an unknown unit.
	 */
	public static long getBandwidthUnitVal(String bwUnits){
		long bwUnitsVal = 0;  
		if(bwUnits.equals("Kbps")){
			// The multipliers are powers of 1024. For example, 5 Mbps gives 5 × 1048576 = 5242880.
			// The Gbps value, 2^30, still fits an int literal.
			bwUnitsVal = 1024;
		}else if(bwUnits.equals("Mbps")){
			bwUnitsVal = 1048576;
		}else if(bwUnits.equals("Gbps")){
			bwUnitsVal = 1073741824;
		}			
		return bwUnitsVal;
	}
	
	public static Long addExternalTask(Long workFlowTemplateID,String alarmProfileName,String externalTaskCodePath)throws Exception{
		// The external task is named after the profile with "_Ext" appended.
		Long externalTaskTemplateID =  WELUtil.addExternalTask(workFlowTemplateID, alarmProfileName+"_Ext", externalTaskCodePath);
		return externalTaskTemplateID;
	}
	
	/**
	 * The ID is read from the new row before the row is added to the DataObject. Callers use the
	 * returned value to link statements to this unit.
	 */
	public static Object addworkFlowUnitTable(DataObject dataObject)throws DataAccessException{
		Row workFlowUnitRow = new Row("Workflow_Unit");
		Object workFlowUnitID = null;
		workFlowUnitID  = workFlowUnitRow.get("WORKFLOW_UNIT_ID");
		dataObject.addRow(workFlowUnitRow);
		return workFlowUnitID;
	}
	
	public static Object addworkFlowUnitTable(DataObject dataObject,Object profileID)throws DataAccessException{
		Row workFlowUnitRow = new Row("Workflow_Unit");
		workFlowUnitRow.set("WORKFLOW_UNIT_ID", profileID);
		dataObject.addRow(workFlowUnitRow);
		return profileID;
	}
	
	public static void addWorkFlowTemplates(DataObject dataObject,Object workFlowTemplateID)throws DataAccessException{	
		Row workFlowTemplates = new Row("Workflow_Templates");
		// Rows in these helpers are filled by column position, so the indexes must follow each
		// table's column order.
		workFlowTemplates.set(1, workFlowTemplateID);
		dataObject.addRow(workFlowTemplates);
	}
	
	public static void addAlarmProfileTable(DataObject dataObject,Object alarmProfileID,String alarmProfileName,String profileBasedOn)throws DataAccessException{
		Row alarmProfileRow = new Row("AlarmProfile");
		alarmProfileRow.set(1,alarmProfileID);
		alarmProfileRow.set("PROFILENAME",alarmProfileName);
		alarmProfileRow.set("PROFILEBASEDON",profileBasedOn);
		dataObject.addRow(alarmProfileRow);
	}
	
	public static void addTemplatesTable(DataObject dataObject,Object templateID,String name,String description)throws DataAccessException{
		Row templates = new Row("Templates");
		templates.set(1, templateID);
		templates.set(2,name);
		templates.set(3,description);
		dataObject.addRow(templates);
	}
	
	/**
	 * Template_Data holds the name and the WELUtil type, and Template_Variables holds only the
	 * name. Both are keyed by template ID and name, so callers add each name once per template.
	 */
	public static DataObject addTemplateDataAndVariableTables(DataObject dataObject,Object templateID,String variableName,String variableType)throws Exception{
		Row templateData = new Row("Template_Data");
		templateData.set(1, templateID);
		templateData.set(2, variableName);
		templateData.set(3, variableType);
		dataObject.addRow(templateData);
		
		Row templateVariableSev = new Row("Template_Variables");
		templateVariableSev.set(1, templateID);
		templateVariableSev.set(2, variableName); 
		dataObject.addRow(templateVariableSev);
		return dataObject;
	}
	
	public static void addTaskTemplatesTable(DataObject dataObject,Object taskTemplateID,Object workFlowTamplateID)throws DataAccessException{
		Row tasKTemplates = new Row("Task_Templates");
		tasKTemplates.set(1, taskTemplateID);  
		tasKTemplates.set(2, workFlowTamplateID);
		dataObject.addRow(tasKTemplates);
	}
	
	public static void addRulesTable(DataObject dataObject,Object ruleID,Object workFlowTemplateID)throws DataAccessException{
		Row rules = new Row("Rules");
		rules.set(1,ruleID);  
		rules.set(2,workFlowTemplateID); 
		dataObject.addRow(rules);
	}
	
	public static void addrulesToSatementsTable(DataObject dataObject,Object ruleID,Object boolExprexssionID,Object sequenceNumber,Object trueStatementID)throws DataAccessException{
		Row rulesToSatements = new Row("Rules_To_Statements");
		rulesToSatements.set(1,ruleID); 
		rulesToSatements.set(2, boolExprexssionID);
		rulesToSatements.set(3, sequenceNumber);
		rulesToSatements.set(4, trueStatementID);
		dataObject.addRow(rulesToSatements);
	}
	
	/**
	 * The ID is taken from the new row in the same way as addworkFlowUnitTable, before the row is
	 * added.
	 */
	public static Object addStatementsTable(DataObject dataObject)throws DataAccessException{
		Row statementsRow = new Row("Statements");
		Object statementID = statementsRow.get(1);
		dataObject.addRow(statementsRow);
		return statementID;
	}
	
	public static void addWorkFlow_StatementsTable(DataObject dataObject,Object workFlowTemplateID,Object statementID,Object workFlowUnitID,Object nextStatementID)throws DataAccessException{
		Row workFlowStatements = new Row("Workflow_Statements");
		workFlowStatements.set(1, workFlowTemplateID);  
		workFlowStatements.set(2,statementID);
		workFlowStatements.set(3, workFlowUnitID);
		workFlowStatements.set(4, nextStatementID);
		dataObject.addRow(workFlowStatements);
	}
	
	/**
	 * The probe row carries only the first two columns, the template and statement IDs, to find
	 * the existing row. Only column 4, the next statement, is then changed.
	 */
	public static void updateWorkFlow_StatementsTable(DataObject dataObject,Object workFlowTemplateID,Object statementID,Object nextStatementID)throws DataAccessException{
		Row workFlowStatements = new Row("Workflow_Statements");
		workFlowStatements.set(1, workFlowTemplateID);  
		workFlowStatements.set(2,statementID);
		workFlowStatements = dataObject.getRow("Workflow_Statements", workFlowStatements);
		workFlowStatements.set(4, nextStatementID);
		dataObject.updateRow(workFlowStatements);
	}
	
	
	/**
	 * This method returns the units for each variable.
	 * */
	public static String getUnitsFor(String variable){
		String unit = null;
		if("ALOC".equals(variable)||"Average Answer Delay".equals(variable)||"Call SetUp Time".equals(variable)){
			unit = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.CallSetUpTime_msg2");
		}else if("ASR".equals(variable)){
			unit = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.PacketLoss_msg2");
		}else if("Voice Bandwidth Utilization".equals(variable)){
			unit = bnd.getString("voip.server.util.GenerateAlarmTask.bps");
		}else if("SIP Error Codes".equals(variable) || "Call Volume ".equals(variable) || "Incomplete Calls".equals(variable)){
			unit = bnd.getString("voip.reports.jsp.CallByStatusPie.units_calls");
		}else if("Jitter".equals(variable)){
			unit = bnd.getString("voip.reports.jsp.qos.ms");
		}else if("Packet Loss".equals(variable)){
			unit = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.PacketLoss_msg2");
		}else if("Disconnect Time".equals(variable) || "MOS Trend".equals(variable) || "Concurrent Calls".equals(variable)){
			unit = bnd.getString("voip.server.util.GenerateAlarmTask.times");
		}else if("Talk Time".equals(variable)){
			unit = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.TalkTime_msg2");
		}
		return unit;
	}
	
	/**
	 * Returns 1 for long-valued variables, 2 for decimal ones and -1 for anything unlisted.
	 */
	public static int getDataType(String variable){
		int dataType=-1;
		if("ALOC".equals(variable)||"Average Answer Delay".equals(variable)||"Call SetUp Time".equals(variable)||
				"Voice Bandwidth Utilization".equals(variable)||"Incomplete Calls".equals(variable)||
				"SIP Error Codes".equals(variable)||"Jitter".equals(variable) || "Call Volume ".equals(variable)||"Disconnect Time".equals(variable)
				||"Talk Time".equals(variable)||"R Factor".equals(variable)||"MOS Trend".equals(variable)||"Concurrent Calls".equals(variable)){
			//return the long values.
			dataType=1;
		}else if("ASR".equals(variable) || "Packet Loss".equals(variable) || "MOS".equals(variable)){
			//return the decimal values.
			dataType=2;
		}
		return dataType;
	}
	
	// The schedule period is half the duration, in minutes; a one-minute duration is scheduled every minute.
	public static int getSchedulePeriod(String duration,String durationUnit){
		int durationInt = Integer.parseInt(duration);
		int schedulePeriod = 0;
		int durationInMinutes = 0;
		if (durationUnit.equals("day")) {
			durationInMinutes = durationInt * 24 * 60;
			schedulePeriod = durationInMinutes / 2;
		} else if (durationUnit.equals("hour")) {
			durationInMinutes = durationInt * 60;
			schedulePeriod = durationInMinutes / 2;
		} else if (durationUnit.equals("minute")) {
			// Without this case, halving 1 minute would give 0.
			if (durationInt == 1) {
				schedulePeriod = durationInt;
			} else {
				schedulePeriod = durationInt / 2;
			}
		}
		return schedulePeriod;
	}
	
	public static String getDurationI18NKey(String durationUnit){
		String i18NStr = null;
		if (durationUnit.equals("minute")) { 
			i18NStr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.minute");
		} else if (durationUnit.equals("hour")) {
			i18NStr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.hour");
		} else if (durationUnit.equals("day")) {
			i18NStr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.day");
		}
		return i18NStr;
	}
	
	/**
	 * In each branch the number is tested before the name, so value 1 with name "Critical" gives
	 * Clear. An unmatched pair returns the name itself, or "" when the name was null.
	 */
	public static String getSeverityMesssageI18NKey(int severityVal,String severityStr){
		if(severityStr==null){
			severityStr="";
		}
		String i18NStr = null;
		if ((severityVal == 1) || (severityStr.equals("Clear"))) {
			i18NStr = bnd.getString("voip.alarms.jsp.common.Clear");
		} else if ((severityVal == 2) || (severityStr.equals("Warning"))) {
			i18NStr = bnd.getString("voip.alarms.jsp.common.Warning");
		} else if ((severityVal == 3) || (severityStr.equals("Major"))) {
			i18NStr = bnd.getString("voip.alarms.jsp.common.Major");
		} else if ((severityVal == 4) || (severityStr.equals("Critical"))) {
			i18NStr = bnd.getString("voip.alarms.jsp.common.Critical");
		} else{
			i18NStr = severityStr;
		}
		return i18NStr;
	}
	
	/**
	 * Looks up the Template_Data row matching the variable name in column 2 and the template ID in
	 * column 1. The row is stored under the variable name, and the same map is returned.
	 */
	public static HashMap fillTempVarHashWithRow(HashMap tempVarsHash,Long workFlowTempID,String variableName)throws Exception{
		   ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		   Column callCntColumn = new Column("Template_Data", 2);	
		   Criteria callcntCri = new Criteria(callCntColumn, variableName, 0);		
		   callcntCri = callcntCri.and(new Column("Template_Data", 1), 
					   workFlowTempID, 0);
		   Row callCountRow =  (readOnlyPersistence.get("Template_Data", callcntCri)).getFirstRow("Template_Data");
		   tempVarsHash.put(variableName, callCountRow);
		  return tempVarsHash;
	}
	
	/**
	 * Returns start hour, start minute, end hour and end minute. On any failure the error is
	 * logged and the entries not yet filled stay null.
	 */
	public static String[] getWorkingHours(String workingHourName)
	{
		String[] wHrs = new String[4];
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		Column wHrsCol = new Column( "Working_Hours", "WORKING_HOURS_NAME" );
		Criteria wHrsCri = new Criteria( wHrsCol, workingHourName, 0 );
		try
		{
			Row wHrsRow = ( readOnlyPersistence.get( "Working_Hours", wHrsCri ) ).getRow( "Working_Hours" );
			String[] startTimes = getTimeInHrsAnsMin( wHrsRow.get( "START_TIME" ) );
			wHrs[0] = startTimes[0];
			wHrs[1] = startTimes[1];
			String[] endTimes = getTimeInHrsAnsMin( wHrsRow.get( "END_TIME" ) );
			wHrs[2] = endTimes[0];
			wHrs[3] = endTimes[1];
		}
		catch( Exception e )
		{
			OUT.log( Level.SEVERE, "Unable to get Working hours  - ", e );
		}
		return wHrs;
	}
	
	/**
	 * Splits a minute count into whole hours and the remainder. For example, 135 gives "2" and
	 * "15", and 0 gives "0" and "0". A value that is not a Long throws ClassCastException.
	 */
	public static String[] getTimeInHrsAnsMin(Object timeInMins)
	{
		String[] timeToReturn = new String[2];
		Long time = ((Long) timeInMins);
		Long timeInHrs = 0l;
		Long timeInMin = 0l;
		if( time != 0 )
		{
			timeInHrs = time / 60;
			timeInMin = time % 60;
		}
		timeToReturn[0] = timeInHrs.toString();
		timeToReturn[1] = timeInMin.toString();
		OUT.log(Level.SEVERE," timeToReturn ",timeToReturn);
		return timeToReturn;
	}
	
	/**
	 * Returns the start and end as raw minute counts in text form. Entries stay null if the lookup
	 * fails, since the error is only logged.
	 */
	public static String[] getWorkingHoursInMinutes(String workingHourName)
	{
		String[] wHrs = new String[2];
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		Column wHrsCol = new Column( "Working_Hours", "WORKING_HOURS_NAME" );
		Criteria wHrsCri = new Criteria( wHrsCol, workingHourName, 0 );
		try
		{
			Row wHrsRow = ( readOnlyPersistence.get( "Working_Hours", wHrsCri ) ).getRow( "Working_Hours" );
			wHrs[0] = ((Long)wHrsRow.get( "START_TIME" )).toString();	
			wHrs[1] = ((Long)wHrsRow.get( "END_TIME" )).toString();	
		}
		catch( Exception e )
		{
			OUT.log( Level.SEVERE, "Unable to get Working hours  - ", e );
		}
		return wHrs;
	}
	
	/**
	 * Unlike the other working-hours lookups, this one lets exceptions reach the caller.
	 */
	public static Long getWorkingHourID(String workingHourName)throws Exception
	{
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		Column wHrsCol = new Column( "Working_Hours", "WORKING_HOURS_NAME" );
		Criteria wHrsCri = new Criteria( wHrsCol, workingHourName, 0 );
		Row wHrsRow = ( readOnlyPersistence.get( "Working_Hours", wHrsCri ) ).getRow( "Working_Hours" );
		return (Long)wHrsRow.get( "WORKING_HOURS_ID" );
	}
}
