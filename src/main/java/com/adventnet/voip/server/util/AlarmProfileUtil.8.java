package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.workengine.configuration.internal.WorkFlowStructureImpl;
import com.adventnet.workengine.parser.util.WELUtil;
import com.adventnet.workengine.util.PersistenceUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds alarm profile work flows and schedules, exports profile data to XML,
 * and reads connected-calls threshold values from boolean expressions.
 */
public class AlarmProfileUtil
{
    static final Logger OUT = Logger.getLogger(AlarmProfileUtil.class.getName());
    public static final Integer[] ALL_WEEK_DAYS;

    
    /**
     * Appends a linear chain of statements to workFlowDO, starting at updateTempVarStatID and
     * ending with the external UpdateTemplateVarTask. Scheduler-based profiles first set template
     * variables for duration, unit, time filter and weekend exclusion, plus extra variables that
     * depend on profileBasedOn. Returns the same DataObject it was given.
     */
    public static DataObject addWorkFlowStatementTable(DataObject workFlowDO, Long workFlowTemplatesID, boolean isSchedularBased, HashMap alarmProfileValue, Long updateTempVarTaskID, Object updateTempVarStatID) throws Exception{

    	HashMap newHash = new HashMap();

    	String alarmProfileName = (String) alarmProfileValue.get("alarmProfileName");
    	String profileBasedOn = (String) alarmProfileValue.get("profileBasedOn");
    	String externalTempTaskCodePath = "com.adventnet.voip.server.alarm.UpdateTemplateVarTask";
    	// profileBasedOn must be present in the map; a missing value fails here before anything is
    	// added.
    	boolean isSIPErrorCodeBased = profileBasedOn.equals("SIPErrorCodes");

    	if(isSchedularBased){		
    		String duration = (String) alarmProfileValue.get("duration");
			String durationUnit = (String) alarmProfileValue.get("durationUnit");
			String excludeWeekEnds = (String) alarmProfileValue.get("excludeWeekEnds");
			String timeFilterType = (String) alarmProfileValue.get("timeFilterType");

    		// Variable names are the profile name plus a suffix. For profile "P1" they are
    		// "P1_dur", "P1_durUnit", "P1_timeFilter" and "P1_excWEnds". Non-numeric values are
    		// quoted by addQuotes; duration is passed unquoted.
    		Long updateTempVarDurationTaskID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_dur","duration", alarmProfileName+"_dur", duration ,newHash,newHash);  
    		Long updateTempVarDurUnitTaskID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_durUnit","durationUnit", alarmProfileName+"_durUnit", VoIPCommonUtil.addQuotes(durationUnit) ,newHash,newHash);  
    		Long updateTempVarTimeFilterID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_timeFilter","timeFilterType", alarmProfileName+"_timeFilter", VoIPCommonUtil.addQuotes(timeFilterType),newHash,newHash);  
    		Long updateTempVarExcludeWEndsID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_excWEnds","excludeWeekEnds", alarmProfileName+"_excWEnds",VoIPCommonUtil.addQuotes( excludeWeekEnds) ,newHash,newHash);  

    		// One statement row per template variable. Each ID becomes the "next" of the previous
    		// link in the chain.
    		Object tempDurStatID = addStatementsTable(workFlowDO);
    		Object tempDurUnitStatID = addStatementsTable(workFlowDO);
    		Object tempTimeFilterStatID = addStatementsTable(workFlowDO);
    		Object tempExcWEndsStatID = addStatementsTable(workFlowDO);

    		Long externalTempTaskTemplateID = addExternalTask(workFlowTemplatesID, alarmProfileName, externalTempTaskCodePath);

    		if(isSIPErrorCodeBased){
    			String sipCode = (String) alarmProfileValue.get("sipCode");
    			String sipOperator = (String) alarmProfileValue.get("sipOperator");

    			Long updateTempVarSipCodeID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_sipCode","sipCode", alarmProfileName+"_sipCode", VoIPCommonUtil.addQuotes(sipCode), newHash,newHash);
    			Long updateTempVarSipOperatorID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_sipOperator","sipOperator", alarmProfileName+"_sipOperator", VoIPCommonUtil.addQuotes(sipOperator), newHash,newHash);

    			Object tempSipCodeStatID = addStatementsTable(workFlowDO);
    			Object tempSipOperatorStatID = addStatementsTable(workFlowDO);

    			if(sipOperator.equals("equals")){

    				Object externalTaskStatID = addStatementsTable(workFlowDO);
    				// The chain runs: incoming update statement, duration, duration unit, time
    				// filter, exclude weekends, SIP code, SIP operator, then the external task.
    				// Each call links a statement to its task and to the next statement. The last
    				// call passes null, which ends the flow. Reordering these calls changes which
    				// variables are set before the external task runs.
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,updateTempVarStatID, updateTempVarTaskID,tempDurStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempDurStatID,updateTempVarDurationTaskID,tempDurUnitStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempDurUnitStatID,updateTempVarDurUnitTaskID,tempTimeFilterStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempTimeFilterStatID, updateTempVarTimeFilterID,tempExcWEndsStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempExcWEndsStatID, updateTempVarExcludeWEndsID,tempSipCodeStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempSipCodeStatID, updateTempVarSipCodeID,tempSipOperatorStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempSipOperatorStatID, updateTempVarSipOperatorID,externalTaskStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, externalTaskStatID, externalTempTaskTemplateID, null);
    			}
    			else if(sipOperator.equals("like")){
    				String sipExcludeVal = (String) alarmProfileValue.get("sipCodeExclude");
    				Long updateTempVarSipExcludeID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_sipExclude","sipExlcude", alarmProfileName+"_sipExclude", VoIPCommonUtil.addQuotes(sipExcludeVal), newHash,newHash);

    				Object tempSipExcludeStatID = addStatementsTable(workFlowDO);
    				Object externalTaskStatID = addStatementsTable(workFlowDO);

    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,updateTempVarStatID, updateTempVarTaskID,tempDurStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempDurStatID,updateTempVarDurationTaskID,tempDurUnitStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempDurUnitStatID,updateTempVarDurUnitTaskID,tempTimeFilterStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempTimeFilterStatID, updateTempVarTimeFilterID,tempExcWEndsStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempExcWEndsStatID, updateTempVarExcludeWEndsID,tempSipCodeStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempSipCodeStatID, updateTempVarSipCodeID,tempSipOperatorStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempSipOperatorStatID, updateTempVarSipOperatorID,tempSipExcludeStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, tempSipExcludeStatID, updateTempVarSipExcludeID,externalTaskStatID);
    				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID, externalTaskStatID, externalTempTaskTemplateID, null);

    			}
    		}
    		else if(profileBasedOn.equals("MOSTrend"))
			{
				Long updateTempVarProfileNameID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID,
						alarmProfileName+"_profileName", "alarmProfileName", alarmProfileName+"_profileName",
						VoIPCommonUtil.addQuotes(alarmProfileName),newHash,newHash);
				Object externalTaskStatID = addStatementsTable(workFlowDO);
				// This statement is created after externalTaskStatID but linked before it.
				// Execution order comes only from the next-statement links below, not from the
				// order in which statement rows are created.
				Object profileNameStatID = addStatementsTable(workFlowDO);
				
				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,updateTempVarStatID, updateTempVarTaskID,tempDurStatID);
				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempDurStatID,updateTempVarDurationTaskID,tempDurUnitStatID);
				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempDurUnitStatID,updateTempVarDurUnitTaskID,tempTimeFilterStatID);
				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempTimeFilterStatID,updateTempVarTimeFilterID,tempExcWEndsStatID);
				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempExcWEndsStatID,updateTempVarExcludeWEndsID,profileNameStatID);
				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,profileNameStatID,updateTempVarProfileNameID,externalTaskStatID);
				addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,externalTaskStatID,externalTempTaskTemplateID, null);
			}			
    		else
			{
				Object externalTaskStatID = addStatementsTable(workFlowDO);

        		addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,updateTempVarStatID, updateTempVarTaskID,tempDurStatID);
        		addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempDurStatID,updateTempVarDurationTaskID,tempDurUnitStatID);
        		addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempDurUnitStatID,updateTempVarDurUnitTaskID,tempTimeFilterStatID);
        		addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempTimeFilterStatID,updateTempVarTimeFilterID,tempExcWEndsStatID);
        		addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,tempExcWEndsStatID,updateTempVarExcludeWEndsID,externalTaskStatID);
        		addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,externalTaskStatID,externalTempTaskTemplateID, null);

        	}
    	}
    	else
		{
			// Without a scheduler, the chain is just the incoming update statement followed by the
			// external task.
			Long externalTempTaskTemplateID = addExternalTask(workFlowTemplatesID,alarmProfileName,externalTempTaskCodePath);

			Object externalTaskStatID = addStatementsTable(workFlowDO);

        	addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,updateTempVarStatID, updateTempVarTaskID,externalTaskStatID);
        	addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,externalTaskStatID, externalTempTaskTemplateID, null);

    	}
    	return workFlowDO;
    }

    public static DataObject updateWorkingHoursTable(DataObject parentDOtoUpdate,String startTime,String endTime, String workingHourName) throws Exception
    {

        Persistence persistence = VoIPCommonUtil.PERSISTENCE;

        Column workHourCol=new Column("Working_Hours", "WORKING_HOURS_NAME");
        Criteria workHrCri = new Criteria(workHourCol,workingHourName,0);
        DataObject workHourDO = persistence.get("Working_Hours",workHrCri);

        Row workingHourRow = workHourDO.getRow("Working_Hours");

        // Start and end times must be numeric strings; otherwise Long.valueOf throws
        // NumberFormatException.
        workingHourRow.set(3,Long.valueOf(startTime));
        workingHourRow.set(5,Long.valueOf(endTime));

        workHourDO.updateRow(workingHourRow);
        // Nothing is written to the database here. The updated Working_Hours row reaches storage
        // only when the caller saves parentDOtoUpdate.
        parentDOtoUpdate.merge(workHourDO);
        return parentDOtoUpdate;

    }

    /**
     * Exports the work flow, the AlarmProfile row and one schedule per week day into
     * "<profile>.xml". Schedules are named "<profile>_<basedOn>_<day>".
     */
    public static boolean alarmProfWithScheToXml(String alarmProfileName) throws Exception{

        WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
        wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();
        DataObject toXmlDO = wfStrImpl.mergeAll();
        Long profileID = getProfileID(alarmProfileName);
        Column alrCol=new Column("AlarmProfile",1);
        Criteria cri = new Criteria(alrCol,profileID,0);
        ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
        DataObject alarmProfDO = rop.get("AlarmProfile",cri);
        toXmlDO.append(alarmProfDO);
        String profileBasedOn = getProfileBasedOn(alarmProfileName,true);
        Column schCol=new Column("Schedule",2);
        for(int i=0; i<ALL_WEEK_DAYS.length; i++){
            Criteria criteria = new Criteria(schCol,alarmProfileName + "_"+profileBasedOn+"_"+ALL_WEEK_DAYS[i],0);
            Row scheduleRow = rop.get("Schedule",criteria).getRow("Schedule");

            java.util.List tableList = new java.util.ArrayList();
            tableList.add("Schedule");
            tableList.add("Calendar");
            tableList.add("Task_Input");
            tableList.add("Scheduled_Task");
            tableList.add("Calendar_Periodicity");
            
            // These tables are fetched only for the first day, so they are appended to the export
            // once rather than once per day.
            if(i==0){
                tableList.add("TaskEngine_Task");
                tableList.add("Working_Hours");
            }
            
            DataObject scheduleDO = rop.get(tableList,scheduleRow);
            toXmlDO.append(scheduleDO);

        }

        Do2XmlConverter.transform(toXmlDO, alarmProfileName+".xml");
        return true;
    }

    /**
     * Returns true in every case. Any exception is only logged at FINER, so the XML file may not
     * have been written.
     */
    public static boolean alarmProfPeriodicToXml(String alarmProfileName)
    {
        try{

            WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();

            long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
            wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
            wfStrImpl.initWFFromDB();
            DataObject toXmlDO = wfStrImpl.mergeAll();
            Long profileID = getProfileID(alarmProfileName);
            Column alrCol=new Column("AlarmProfile",1);
            Criteria cri = new Criteria(alrCol,profileID,0);
            ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
            DataObject alarmProfDO = rop.get("AlarmProfile",cri);
            toXmlDO.append(alarmProfDO);
            String profileBasedOn = getProfileBasedOn(alarmProfileName,true);

            // IncompleteCalls profiles export only the work flow and the profile row. Other
            // profiles use a single schedule named "<profile>_<basedOn>" with no day suffix.
            if(!profileBasedOn.equals("IncompleteCalls")){

                Column schCol=new Column("Schedule",2);
                Criteria criteria = new Criteria(schCol,alarmProfileName + "_"+profileBasedOn,0);
                DataObject scheduleTableDO = rop.get("Schedule",criteria);
                Object scheduleID = scheduleTableDO.getRow("Schedule").get("SCHEDULE_ID");
                toXmlDO.append(scheduleTableDO);
                
                Column perCol=new Column("Periodic","SCHEDULE_ID");
                Criteria perCri = new Criteria(perCol,scheduleID,0);
                toXmlDO.append(rop.get("Periodic",perCri));
                
                Column swCol=new Column("Scheduled_WorkFlow","SCHEDULE_ID");
                Criteria swCri = new Criteria(swCol,scheduleID,0);
                toXmlDO.append(rop.get("Scheduled_WorkFlow",swCri));

                Column taskCol=new Column("Task_Input","SCHEDULE_ID");
                Criteria taskCri = new Criteria(taskCol,scheduleID,0);
                toXmlDO.append(rop.get("Task_Input",taskCri));

            }

            Do2XmlConverter.transform(toXmlDO, alarmProfileName+".xml");

        }
        catch(Exception e){
            OUT.log(Level.FINER, "Exception ",e);

        }      
        return true;
    }

    public static java.util.List getAlarmProfileList() throws Exception{

        ReadOnlyPersistence readOnlyPersistence =  VoIPCommonUtil.CACHEDPERSISTENCE;
        Column templateCol = new Column("Templates","DESCRIPTION");
        Criteria tempCri = new Criteria(templateCol,"Work Flow Name",0);
        DataObject templatesDO =  readOnlyPersistence.get("Templates",tempCri);
        java.util.Iterator iter =templatesDO.getRows("Templates");
        java.util.List alarmProfNameList = new java.util.ArrayList();
        int i=0;
        while(iter.hasNext()){
            Row templatesRow =(Row) iter.next();
            // i always equals the list size, so this behaves as an append in iterator order. The
            // result is empty when no template matches.
            alarmProfNameList.add(i,templatesRow.get("NAME"));
            ++i;
        }

        return alarmProfNameList;
    }

    /**
     * Converts hours and minutes to total minutes as a string, for example "2" and "30" give
     * "150". Either argument that is null or non-numeric throws NumberFormatException.
     */
    public static String getTimeInMinutes(String timeInHours,String timeInMins){
        String timeToReturn = null;
        timeToReturn = String.valueOf(Long.valueOf(timeInHours).longValue() * 60 + Long.valueOf(timeInMins).longValue());
        return timeToReturn;
    }
    /**
     * Returns a map from "conCalls_one_k" to the threshold constant of rule k. The number of rules
     * is the number of Rules_To_Statements rows in the work flow.
     */
    public static HashMap getConCallsUpdateTemplateVars(String alarmProfileName) throws Exception{

        HashMap conCallsValMap = new HashMap();
        HashMap rulesHash = new HashMap();
        WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
        wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();

        DataObject boolExpDO = wfStrImpl.getBooleanExpObject();
        DataObject rulesDO = wfStrImpl.getRuleObject();
        java.util.Iterator noOfRulesItr = rulesDO.getRows("Rules_To_Statements");
        Integer operatorVal = null;

        for(int j=0;noOfRulesItr.hasNext();j++){
            // Rule expressions are looked up by name. For profile "P1", rule 0 is "P1_(0)".
            Criteria ruleExpCriteria = new Criteria(new Column("Expressions", 2),
                    alarmProfileName + "_(" + j + ")", 0);
            Row exprRow = boolExpDO.getRow("Expressions", ruleExpCriteria);
            Long ruleExpressionID = (Long)exprRow.get(1);

            HashMap alarmProHashMap = new HashMap();

            rulesHash.put("rule_"+j, getConCallsVars(alarmProHashMap,boolExpDO,j,ruleExpressionID));
            // The iterator is advanced only to count rules. j is the rule index used to build the
            // expression name.
            noOfRulesItr.next();
        }

        int numberOfRules = rulesHash.size();

        // This relies on rules being keyed "rule_0" to "rule_(n-1)" with no gaps, which the loop
        // above guarantees.
        for (int k = 0 ; k < numberOfRules ; k++){
            HashMap tempHash = (HashMap)rulesHash.get("rule_" + k);
            // Missing threshold entries for a rule yield a null value under "conCalls_one_k".
            conCallsValMap.put("conCalls_one_" + k, tempHash.get("thresConstVal_"+ k));
        }

        return conCallsValMap;
    }

    /**
     * Fills alarmProHashMap with keys suffixed by i: operator option, threshold constant and
     * occurrence constant. Nothing is added when the threshold comparison row is absent.
     */
    public static HashMap getConCallsVars(HashMap alarmProHashMap, DataObject boolExpDO, int i, Long ruleExpressionID) throws Exception{

        Object thresOccurance = null;
        Row boolComposedFirstRow = getBoolComposedRow(ruleExpressionID, boolExpDO);
        Criteria boolNumCri = new Criteria(new Column("Bool_Num_Comp_Const",1),boolComposedFirstRow.get(2),0);
        Row boolNumCompConstThresRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCri);

        if(boolNumCompConstThresRow!=null )
        {

            // The operator is stored as a string; the constants are stored as read.
            alarmProHashMap.put("thresOperatorOption_"+i, String.valueOf((Integer)boolNumCompConstThresRow.get(3)));
            alarmProHashMap.put("thresConstVal_" + i, boolNumCompConstThresRow.get(4));

            // The composed expression's column 4 points to a second comparison row, which holds
            // the occurrence count. Column 2 points to the threshold row.
            Criteria boolNumOccurCri = new Criteria(new Column("Bool_Num_Comp_Const",1),boolComposedFirstRow.get(4),0);
            Row boolNumCompConstOccurRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumOccurCri);
            thresOccurance = boolNumCompConstOccurRow.get(4);
            alarmProHashMap.put("thresOccurance_" + i, thresOccurance);
        }

        return alarmProHashMap;
    }

}
