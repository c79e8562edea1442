package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.parser.util.WELUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlarmProfileUtil
{
        public static final Integer[] ALL_WEEK_DAYS;

        public static final Integer[] WEEK_DAYS;

	public static HashMap addTemplateVarsforRule (ReadOnlyPersistence readOnlypersistence, HashMap ruleValues, String ruleName, Long workFlowTemplateID, String externalTaskPath, String alarmProfileName, int ruleIncrement, String profileBasedOn) throws Exception
	{
		String alarmMessage = null, severityValue = null, mailTo = null, mailFrom = null, mailSubject = null;
		List newList = new ArrayList ();
		HashMap newHash = new HashMap ();
		HashMap mailMsgHash = new HashMap (), idHash = new HashMap();
		Long mailTaskTemplateID = null;
		Long trapGenTaskTemplateID = null;

		// Mail is configured when the "mailTo" key is present at all, whatever its value;
		// "isTrapEnabled" must be a Boolean, or the next line fails.
		boolean isMailConfig = ruleValues.containsKey ("mailTo");
		boolean isTrapEnabled = ((Boolean)ruleValues.get ("isTrapEnabled")).booleanValue ();
		
		alarmMessage = (String) ruleValues.get ("message");
		severityValue = (String) ruleValues.get ("severity");
		
		if (isMailConfig)
		{
			mailTo = (String) ruleValues.get ("mailTo");
			// The sender, subject and message are wrapped by addQuotes before use as task values;
			// severity stays unquoted.
			mailFrom = VoIPCommonUtil.addQuotes (AlarmProfileUtil.getFromMailAddress (readOnlypersistence));
			mailSubject = "Alarm notification from VQManager for Profile - " + alarmProfileName;
			mailSubject = VoIPCommonUtil.addQuotes (mailSubject);
		}

		// The "mailMessage" row is looked up for every rule, even without mail, through the cached
		// persistence rather than the passed reader. addNewWorkFlow declares that variable for
		// every workflow.
		Column msgColumn = new Column ("Template_Data", 2);
		Criteria msgCri = new Criteria (msgColumn, "mailMessage", 0);
		msgCri = msgCri.and (new Column ("Template_Data", 1), workFlowTemplateID, 0);
		Row messageRow = VoIPCommonUtil.CACHEDPERSISTENCE.get ("Template_Data", msgCri).getFirstRow ("Template_Data");
		mailMsgHash.put ("mailMessage", messageRow);
		alarmMessage = VoIPCommonUtil.addQuotes (alarmMessage);
		
		try
		{
			// newHash is passed as both map arguments.
			Long updateTaskTemplateSevID = WELUtil.addUpdateTemplateVariable (workFlowTemplateID, ruleName + "_Sev", "severity", ruleName + "_Sev_Val", severityValue, newHash, newHash);
			Long updateTaskTemplateMsgID = WELUtil.addUpdateTemplateVariable (workFlowTemplateID, ruleName + "_Msg", "msg", ruleName + "_Msg_Val", alarmMessage, newHash, newHash);
			Long externalTaskTemplateID = WELUtil.addExternalTask (workFlowTemplateID, ruleName +"_Ext", externalTaskPath);

			idHash.put ("updateTaskTemplateSevID", updateTaskTemplateSevID);
			idHash.put ("updateTaskTemplateMsgID", updateTaskTemplateMsgID);
			idHash.put ("externalTaskTemplateID", externalTaskTemplateID);

			// The keys put into idHash depend on profileBasedOn and on the mail and trap flags.
			// addWorkFlowStatementRows and addNotifcationWFStatements read them under the same
			// conditions, so these branches must stay in step.
			if (profileBasedOn.equals ("MOSTrend") || profileBasedOn.equals ("ConcurrentCalls"))
			{
				// The rule number is stored as text, so rule 3 becomes "3".
				Long updateTaskTemplateRuleNoID = WELUtil.addUpdateTemplateVariable (workFlowTemplateID, ruleName + "_ruleNo", "ruleNo", ruleName + "_ruleNo_Val", ruleIncrement+"", newHash, newHash);
				idHash.put ("updateTaskTemplateRuleNoID", updateTaskTemplateRuleNoID);
			}
			else if (profileBasedOn.equals ("IncompleteCalls"))
			{
				String isRepeatValue = (String) ruleValues.get ("isRepeat");
				Long updateTaskTemplateRepeatID = WELUtil.addUpdateTemplateVariable (workFlowTemplateID, ruleName + "_Repeat", "isRepeat", ruleName + "_Repeat_Val", VoIPCommonUtil.addQuotes(isRepeatValue), newHash, newHash);
				idHash.put ("updateTaskTemplateRepeatID", updateTaskTemplateRepeatID);
			}

			if (isMailConfig && isTrapEnabled)
			{
				 mailTaskTemplateID = AlarmProfileUtil.addSendMailTask (workFlowTemplateID, ruleName + "_Mail", mailFrom, mailSubject, "mailMessage", mailTo, newList, mailMsgHash, newHash);
				 trapGenTaskTemplateID = WELUtil.addExternalTask (workFlowTemplateID, ruleName +"_Trap", "com.adventnet.voip.server.alarm.TrapGenerationTask");

				 idHash.put ("mailTaskTemplateID", mailTaskTemplateID);
				 idHash.put ("trapGenTaskTemplateID", trapGenTaskTemplateID);
			}
			else if (isMailConfig)
			{
				mailTaskTemplateID = AlarmProfileUtil.addSendMailTask (workFlowTemplateID, ruleName + "_Mail", mailFrom, mailSubject, "mailMessage", mailTo, newList, mailMsgHash, newHash);
				idHash.put ("mailTaskTemplateID", mailTaskTemplateID);
			}
			else if (isTrapEnabled)
			{
				trapGenTaskTemplateID = WELUtil.addExternalTask (workFlowTemplateID, ruleName +"_Trap", "com.adventnet.voip.server.alarm.TrapGenerationTask");
				idHash.put ("trapGenTaskTemplateID", trapGenTaskTemplateID);
			}

		} catch (Exception e)
		{
			e.printStackTrace ();
			// The original exception is only printed; callers get a new one that names just the
			// rule.
			throw new Exception ("Unknown Exception occured while Adding Alarm Profile Name - " + ruleName);
		}
		
		return idHash;
	}
        
	/**
	 * Builds the statement chain for one rule. Each statement ID is created before the link that
	 * points to it, because every addWorkFlow_StatementsTable call takes the next statement's ID
	 * as its last argument. The chain runs severity, message, then rule number or repeat when
	 * used, then the external task, then mail, then trap. A null last argument ends the chain.
	 */
	public static DataObject addWorkFlowStatementRows(DataObject addAlarmProfileDO,  ReadOnlyPersistence readOnlypersistence, HashMap ruleValues, Long workFlowTemplateID, String externalTaskPath, Object uniqueRuleID, Long expressID, String ruleName, int ruleIncrement, String alarmProfileName, String profileBasedOn) throws Exception
	{
		boolean isMailConfig = ruleValues.containsKey ("mailTo");
		boolean isTrapEnabled = ((Boolean)ruleValues.get ("isTrapEnabled")).booleanValue ();

		HashMap idHash = addTemplateVarsforRule (readOnlypersistence, ruleValues, ruleName, workFlowTemplateID, externalTaskPath, alarmProfileName, ruleIncrement, profileBasedOn);

		Long updateTaskTemplateSevID = (Long)idHash.get ("updateTaskTemplateSevID");
		Long updateTaskTemplateMsgID = (Long)idHash.get ("updateTaskTemplateMsgID") ;
		Long externalTaskTemplateID = (Long) idHash.get ("externalTaskTemplateID");
			
		// Only the first rule does this step. It fills the Workflow_Statements row whose column 4
		// is still null, which is the one addNewWorkFlow left open, and hangs the rule's own
		// statement from it.
		if (ruleIncrement == 0)
		{
			Column column = new Column ("Workflow_Statements", 4);
			Criteria crit = new Criteria (column, null, 0);
			Row workFlowStatRow = addAlarmProfileDO.getRow ("Workflow_Statements",crit);

			Object ruleStatID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);
			
			workFlowStatRow.set (4, ruleStatID);

			AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , ruleStatID, uniqueRuleID, null);
		}

		Object upTemSevStatementID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);

		Object seqNum = AlarmProfileUtil.getSeqNumber (addAlarmProfileDO);

		AlarmProfileUtil.addrulesToSatementsTable (addAlarmProfileDO, uniqueRuleID, expressID,seqNum , upTemSevStatementID);
	
		Object upTemMsgStatementID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);

		AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upTemSevStatementID, updateTaskTemplateSevID, upTemMsgStatementID);
		
		Object upExtTaskStatementID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);

		AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upTemMsgStatementID, updateTaskTemplateMsgID, upExtTaskStatementID);

		// When neither mail nor trap is set, the external task ends the chain directly. Otherwise
		// addNotifcationWFStatements attaches it followed by the notifications.
		if (profileBasedOn.equals ("MOSTrend") || profileBasedOn.equals ("ConcurrentCalls"))
		{
			Object ruleNoStatementID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);

		        Long updateTaskTemplateRuleNoID = (Long) idHash.get ("updateTaskTemplateRuleNoID") ;
			
			if (!isMailConfig && !isTrapEnabled)
			{
				
				AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upExtTaskStatementID, updateTaskTemplateRuleNoID, ruleNoStatementID);
				AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , ruleNoStatementID, externalTaskTemplateID, null);
				
			}
			else
			{
				
				AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upExtTaskStatementID, updateTaskTemplateRuleNoID, ruleNoStatementID);
				AlarmProfileUtil.addNotifcationWFStatements (addAlarmProfileDO, workFlowTemplateID , ruleNoStatementID, idHash, isMailConfig, isTrapEnabled);
				
			}
		}
		else if (profileBasedOn.equals ("IncompleteCalls"))
		{
			Object repeatNoStatementID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);
			Long updateTaskTemplateRepeatID = (Long) idHash.get ("updateTaskTemplateRepeatID") ;

			if (!isMailConfig && !isTrapEnabled)
			{
				
				AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upExtTaskStatementID, updateTaskTemplateRepeatID, repeatNoStatementID);
				AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , repeatNoStatementID, externalTaskTemplateID, null);
				
			}
			else
			{
				
				AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upExtTaskStatementID, updateTaskTemplateRepeatID, repeatNoStatementID);
				AlarmProfileUtil.addNotifcationWFStatements (addAlarmProfileDO, workFlowTemplateID , repeatNoStatementID, idHash, isMailConfig, isTrapEnabled);
				
			}
		}
		else 
		{
			
			if (!isMailConfig && !isTrapEnabled)
			{
				AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upExtTaskStatementID, externalTaskTemplateID, null);
			}
			else
			{
				AlarmProfileUtil.addNotifcationWFStatements (addAlarmProfileDO, workFlowTemplateID , upExtTaskStatementID, idHash, isMailConfig, isTrapEnabled);
			}

		}
	
		return addAlarmProfileDO;
	}

	/**
	 * The statement passed in runs the external task and then links on to mail and trap, in that
	 * order. If both flags are false, nothing is added and the external task is never linked, so
	 * callers handle that case themselves.
	 */
	public static DataObject addNotifcationWFStatements (DataObject alarmProDO, Object workFlowTemplateID, Object upExtTaskStatementID, HashMap idHash, boolean isMailConfig, boolean isTrapEnabled) throws Exception
	{
		Long externalTaskTemplateID = (Long) idHash.get ("externalTaskTemplateID");
					
		if (isMailConfig && isTrapEnabled)
		{
			Long mailTaskTemplateID = (Long) idHash.get ("mailTaskTemplateID");
			Long trapGenTaskTemplateID = (Long) idHash.get ("trapGenTaskTemplateID");

			Object upMailTaskStatementID = AlarmProfileUtil.addStatementsTable (alarmProDO);

			Object trapGenTaskStatementID = AlarmProfileUtil.addStatementsTable (alarmProDO);

			AlarmProfileUtil.addWorkFlow_StatementsTable (alarmProDO, workFlowTemplateID, upExtTaskStatementID, externalTaskTemplateID, upMailTaskStatementID);

			AlarmProfileUtil.addWorkFlow_StatementsTable (alarmProDO, workFlowTemplateID, upMailTaskStatementID, mailTaskTemplateID, trapGenTaskStatementID);

			AlarmProfileUtil.addWorkFlow_StatementsTable (alarmProDO, workFlowTemplateID, trapGenTaskStatementID, trapGenTaskTemplateID, null);
		}
		else if (isMailConfig)
		{
			Long mailTaskTemplateID = (Long) idHash.get ("mailTaskTemplateID");
			Object upMailTaskStatementID = AlarmProfileUtil.addStatementsTable (alarmProDO);

			AlarmProfileUtil.addWorkFlow_StatementsTable (alarmProDO, workFlowTemplateID, upExtTaskStatementID, externalTaskTemplateID, upMailTaskStatementID);

			AlarmProfileUtil.addWorkFlow_StatementsTable (alarmProDO, workFlowTemplateID, upMailTaskStatementID, mailTaskTemplateID, null);
		}
		else if (isTrapEnabled)
		{
			Long trapGenTaskTemplateID = (Long) idHash.get ("trapGenTaskTemplateID");
			Object trapGenTaskStatementID = AlarmProfileUtil.addStatementsTable (alarmProDO);
			AlarmProfileUtil.addWorkFlow_StatementsTable (alarmProDO, workFlowTemplateID, upExtTaskStatementID, externalTaskTemplateID, trapGenTaskStatementID);
			AlarmProfileUtil.addWorkFlow_StatementsTable (alarmProDO, workFlowTemplateID, trapGenTaskStatementID, trapGenTaskTemplateID, null);
		}

		return alarmProDO;
	}
	
	/**
	 * A null profileID lets addworkFlowUnitTable pick the unit ID itself; otherwise the given ID
	 * is used. profileBasedOn must not be null.
	 */
	public static DataObject addNewWorkFlow (String alarmProfileName, boolean isSchedularBased, Object profileID, String profileBasedOn) throws Exception
	{
		DataObject dataObject = new WritableDataObject ();
		Object workFlowTemplateID = null;
		if ( profileID != null )
		{
			workFlowTemplateID = AlarmProfileUtil.addworkFlowUnitTable (dataObject, profileID);
		}
		else
		{
			workFlowTemplateID = AlarmProfileUtil.addworkFlowUnitTable (dataObject);
		}

		AlarmProfileUtil.addTemplatesTable (dataObject, workFlowTemplateID, alarmProfileName, "Work Flow Name");

		// These variables must cover every name addTemplateVarsforRule updates: "ruleNo" for
		// MOSTrend and ConcurrentCalls, and "isRepeat" for IncompleteCalls.
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "severity", WELUtil.INTEGER);
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject,  workFlowTemplateID, "msg", WELUtil.STRING);
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "profileBasedOn", WELUtil.STRING);
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "mailMessage", WELUtil.STRING);
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "alarmID", WELUtil.BIGINT);

		if (isSchedularBased)
		{
			dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "duration", WELUtil.INTEGER);
			dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "durationUnit", WELUtil.STRING);
			dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "timeFilterType", WELUtil.STRING);
			dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "excludeWeekEnds", WELUtil.STRING);
		}

		if (profileBasedOn.equals ("MOSTrend"))
		{
			dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "alarmProfileName", WELUtil.STRING);
			dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "ruleNo", WELUtil.INTEGER);
		}
		else if (profileBasedOn.equals ("ConcurrentCalls"))
		{
			dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "ruleNo", WELUtil.INTEGER);
		}
		else if (profileBasedOn.equals ("IncompleteCalls"))
		{
			dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "isRepeat", WELUtil.STRING);
		}

		// The workflow template ID is also used as the task template ID, so the root statement
		// below runs the workflow template itself.
		AlarmProfileUtil.addTaskTemplatesTable (dataObject, workFlowTemplateID, workFlowTemplateID);

		AlarmProfileUtil.addWorkFlowTemplates (dataObject, workFlowTemplateID);

		AlarmProfileUtil.addAlarmProfileTable (dataObject, workFlowTemplateID, alarmProfileName, profileBasedOn);

		Object workFlowStatementID = AlarmProfileUtil.addStatementsTable (dataObject);

		// This root statement has no next statement yet; the first rule's statement is linked in
		// later by addWorkFlowStatementRows.
		AlarmProfileUtil.addWorkFlow_StatementsTable (dataObject, workFlowTemplateID, workFlowStatementID, workFlowTemplateID, null);

		return dataObject;
	}

	/**
	 * Builds the row only and does not store it. Both times share one unit.
	 */
	public static Row addWorkingHoursTable (String workingHourName, int startTime, int endTime, String unitOfTime) 
	{
		Row workingHourRow = new Row ("Working_Hours");
		workingHourRow.set ("START_TIME", Integer.valueOf (startTime));
		workingHourRow.set ("UNIT_OF_START_TIME", unitOfTime);
		workingHourRow.set ("END_TIME", Integer.valueOf (endTime));
		workingHourRow.set ("UNIT_OF_END_TIME", unitOfTime);
		workingHourRow.set ("WORKING_HOURS_NAME", workingHourName);

		return workingHourRow;
	}

	/**
	 * Needs "excludeWeekEnds", "timeFilterType", "startTime" and "endTime" in alarmProfHash, with
	 * the times as numeric strings. An unknown timeFilterType creates no schedule, but the method
	 * still returns true.
	 */
	public static boolean addSchedular(String alarmProfileName, String profileBasedOn, int schedulePeriod, HashMap alarmProfHash) throws Exception
	{
		String excludeWeekEnds = (String) alarmProfHash.get ("excludeWeekEnds");
		boolean excludeWeekends = excludeWeekEnds.equals ("true");	
		
		String timeFilterType = (String) alarmProfHash.get ("timeFilterType") ;
		int startTime = Integer.valueOf ((String) alarmProfHash.get ("startTime")).intValue();
		int endTime = Integer.valueOf ((String) alarmProfHash.get ("endTime")).intValue();

		if (timeFilterType.equals ("custom"))
		{
			String workingHourName = alarmProfileName + '_' + profileBasedOn;
			Row workingHourRow = AlarmProfileUtil.addWorkingHoursTable (workingHourName, startTime, endTime, "minutes");// startTime and endTime are in minutes
			Object workingHourID = workingHourRow.get ("WORKING_HOURS_ID");

			DataObject workHoursDO = new WritableDataObject();
			workHoursDO.addRow (workingHourRow);
			VoIPCommonUtil.updateDOInPersistence (workHoursDO);

			// Schedule names take the form <alarmProfileName>_<profileBasedOn>_<day>, so profile
			// "P1" on MOSTrend gives "P1_MOSTrend_" followed by each day value.
			AlarmProfileUtil.addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn, schedulePeriod,  excludeWeekends, workingHourID, startTime);
		}
		else if (timeFilterType.equals ("workHr"))
		{
			Object workingHourID = getWorkingHourID ("ADMIN_WORKHRS");
			addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn, schedulePeriod,  excludeWeekends, workingHourID, startTime);
		}
		else if (timeFilterType.equals ("nonworkHour"))
		{
			// Non-working hours get two schedule sets: one at startTime with the NONWHRS_START
			// hours and one at endTime with the NONWHRS_END hours. Their names end in _START and
			// _END so they do not clash.
			Object workingHourStartID = getWorkingHourID ("NONWHRS_START");
			addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn + "_START",  schedulePeriod,  excludeWeekends, workingHourStartID, startTime);
		
			Object workingHourEndID = getWorkingHourID ("NONWHRS_END");
			addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn + "_END", schedulePeriod, excludeWeekends, workingHourEndID, endTime);
		}
		else if (timeFilterType.equals ("wholeDay"))
		{
			Object workHrID = getWorkingHourID ("DEF_24HRS");
			// A whole-day filter always starts at time 0, and the given start and end times are
			// ignored.
			addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn, schedulePeriod, excludeWeekends, workHrID, 0);
		}

		return true;
	}

	// Creates and starts one weekly schedule per day of the week
	public static boolean addDailyScheduler (String alarmProfileName, String schedulerDefName, int schedulePeriod, boolean excludeWeekEnd, Object workHrID, int startTime) throws Exception
	{
		// The day values come straight from these arrays and become part of each schedule name.
		Integer[] daysOfWeek= ALL_WEEK_DAYS;

		if (excludeWeekEnd) 
		{
			daysOfWeek = WEEK_DAYS;
		}

		for (int i = 0; i < daysOfWeek.length; i++)
		{
			String schedulerName = schedulerDefName + '_' + daysOfWeek[i];

			// Each day gets its own DataObject, stored and started before the next. A failure
			// partway through leaves the earlier days stored and running.
			DataObject workFlowDO = new WritableDataObject ();

			Row schedularRow = new Row("Schedule");
			schedularRow.set (2, schedulerName);
			workFlowDO.addRow (schedularRow);

			Row calendarRow = new Row( "Calendar");
			calendarRow.set( "SCHEDULE_ID", schedularRow.get( "SCHEDULE_ID"));
			calendarRow.set( "REPEAT_FREQUENCY", "weekly");
			// Time of day is in minutes, so 9:00 is 540.
			calendarRow.set( "TIME_OF_DAY", Integer.valueOf (startTime));
			calendarRow.set( "UNIT_OF_TIME", "minutes");
			calendarRow.set( "DAY_OF_WEEK", daysOfWeek[ i ]);
			workFlowDO.addRow( calendarRow);

			Row calenderPer = new Row( "Calendar_Periodicity");
			// The calendar and periodicity rows take SCHEDULE_ID from the schedule row of this
			// iteration.
			calenderPer.set( "SCHEDULE_ID", schedularRow.get( "SCHEDULE_ID"));
			calenderPer.set( "WORKING_HOURS_ID", workHrID);
			// The period is in minutes, so 15 repeats every 15 minutes within the linked working
			// hours.
			calenderPer.set( "PERIODICITY", Integer.valueOf (schedulePeriod));
			calenderPer.set( "UNIT_OF_PERIODICITY", "minutes");
			workFlowDO.addRow( calenderPer);

			workFlowDO = VoIPCommonUtil.updateDOInPersistence (workFlowDO);

			WorkEngineUtil.startScheduler (alarmProfileName, schedulerName, schedularRow.get( "SCHEDULE_ID"));
		}

		return true;
	}

}
