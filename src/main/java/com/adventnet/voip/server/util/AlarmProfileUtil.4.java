package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.alarm.GenerateAlarmTask;
import com.adventnet.workengine.configuration.internal.WorkFlowStructureImpl;
import com.adventnet.workengine.parser.util.WELUtil;
import com.adventnet.workengine.util.PersistenceUtil;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

/**
 * Creates, updates and deletes alarm profiles. Each profile is a workflow template plus named
 * expressions, tasks and per-day schedulers, all keyed by names derived from the profile name, so
 * every name built here must match the names used when the profile was created.
 */
public class AlarmProfileUtil
{
        static final Logger OUT = Logger.getLogger(AlarmProfileUtil.class.getName());
        /**
         * callUnscheduleScheduler treats positions 0 and 6 as the weekend days, so this array's
         * order decides which days are skipped when weekends are excluded.
         */
        public static final Integer[] ALL_WEEK_DAYS;

        /**
         * To delete an Alarm Profile
         * @param alarmProfileName
         * @return
         * @throws Exception
         */
        public static boolean deleteAlarmProfile (String alarmProfileName) throws Exception
        {
                // Always returns true, even when the work fails and is rolled back; a failure is
                // visible only in the FINE log entry.
                TransactionManager transactionManager = DataAccess.getTransactionManager();
                try
                {
                        transactionManager.begin();
                        String profileBasedOn = getProfileBasedOn (alarmProfileName, true);
                        // IncompleteCalls profiles have no per-profile schedulers. They share one
                        // periodic scheduler, which is removed only when no IncompleteCalls
                        // profile remains.
                        if( profileBasedOn.equals("IncompleteCalls") )
                        {
                            //remove profileID from Profile List present in GenerateAlarmTask class:
                            Long alarmProfileID = AlarmProfileUtil.getProfileID(alarmProfileName);
                            GenerateAlarmTask.removeProfileIDfromList(alarmProfileID);
                            if(!isIncomCallsAlarmProfExist())
                            {
                                //delete IncompleteCalls Scheduler:
                                String scheduleName = "IncompleteCalls";
                                String taskName = "IncompleteCallsAlarmTask";
                                deleteIncompleteCallSche (scheduleName, taskName);
                            }
                        }
                        else
                        {
                            // The returned rows are only marked for deletion here and are removed
                            // when written on the next line.
                            DataObject scheduleDO_TODEL = deleteScheduler (alarmProfileName, profileBasedOn);
                            VoIPCommonUtil.updateDOInPersistence (scheduleDO_TODEL);
                        }

                        // The workflow is deleted after its schedulers, inside the same
                        // transaction, so a failure in either step rolls both back.
                        WELUtil.deleteWorkflow (alarmProfileName);
                        transactionManager.commit();
                        
                        OUT.log (Level.INFO, alarmProfileName + " - Alarm Profile deleted successfully.");
                }
                catch (Exception exp)
                {
                        OUT.log (Level.FINE, alarmProfileName + " - Alarm Profile deletion Failed.");
                        transactionManager.rollback();
                }
                return true;
        }

        /**
         * To delete the schedulers for a Alarm Profile
         * @param alarmProfileName
         * @param profileBasedOn
         * @return
         * @throws Exception
         */
        public static DataObject deleteScheduler (String alarmProfileName, String profileBasedOn) throws Exception
        {
                Persistence persistence = VoIPCommonUtil.PERSISTENCE;
                DataObject scheldule_TODEL_DO = new WritableDataObject();
                /** check weekEnd is exclude or not from the condition */
                String excludeWeekEndsExprName = alarmProfileName + "_excWEnds";
                Row strExprExWEndsRow = getStrConstOprExprConstant(excludeWeekEndsExprName);
                // Any stored value other than the exact text "true" counts as weekends included,
                // including the text "null" that updateStrConstOprExp writes for a missing value.
                boolean isExcWeekEndsEnabled = strExprExWEndsRow.get("STRING_CONSTANT").equals("true") ? true : false;
                
                /* To get timeFilterType */
                String filterTypeExpName = alarmProfileName+"_timeFilter";
                Row strExprFilterRow = getStrConstOprExprConstant(filterTypeExpName);
                String filterType = (String) strExprFilterRow.get("STRING_CONSTANT");
                
                // These filter types use one scheduler per day, named "<profile>_<basedOn>_<day>".
                // nonworkHour uses a _START and an _END scheduler per day. Any other filter value
                // unschedules nothing, but the Schedule rows below are still collected for
                // deletion.
                if (filterType.equals("custom") || filterType.equals("workHr") || filterType.equals("wholeDay"))
                {                       
                	/** Deleting the schedulers from the job table*/
                	callUnscheduleScheduler(alarmProfileName, alarmProfileName+"_"+profileBasedOn, isExcWeekEndsEnabled);            	
                }
                else if (filterType.equals("nonworkHour"))
                {
                	/** Deleting the schedulers from the job table*/
                	callUnscheduleScheduler(alarmProfileName, alarmProfileName+"_"+profileBasedOn+"_START", isExcWeekEndsEnabled);
                	// For a seven-entry day array with weekends excluded, this branch makes ten
                	// unschedule calls: five days for _START and five for _END.
                	callUnscheduleScheduler(alarmProfileName, alarmProfileName+"_"+profileBasedOn+"_END", isExcWeekEndsEnabled);
                }
                /*** To delete the schedule entry in DB */
                String schedulerNameStartWith = alarmProfileName+"_"+profileBasedOn+"_";
                Column  scheCol = new Column("Schedule" ,2);
                Criteria schCri = new Criteria(scheCol, schedulerNameStartWith, 10);
                scheldule_TODEL_DO  = persistence.get("Schedule", schCri);
                Criteria dummyCri = new Criteria(new Column("Schedule", "SCHEDULE_ID"), "-1", 1);
                // The rows are removed from the fetched DataObject only; the deletion reaches the
                // database when the caller writes the returned object, as both callers do.
                scheldule_TODEL_DO.deleteRows("Schedule", dummyCri);              

                /** To delete the working hours entry in DB*/
                if (filterType.equals("custom"))
                {
                    /** To delete BusinessHour table entry as we donot need it */
                    String workingHourName = alarmProfileName+"_"+profileBasedOn;             
                    Column workHrsCol = new Column ("Working_Hours", "WORKING_HOURS_NAME");
                    Criteria workHrsCri = new Criteria (workHrsCol, workingHourName, 0);
                    DataObject workingHoursDO = persistence.get("Working_Hours", workHrsCri);
                    // A custom filter expects one Working_Hours entry named "<profile>_<basedOn>";
                    // only the first matching row is deleted.
                    Row workingHrRow = workingHoursDO.getRow("Working_Hours");
                    workingHoursDO.deleteRow (workingHrRow);
                    // Merging lets the caller delete the schedules and the working-hours entry in
                    // a single write.
                    scheldule_TODEL_DO.merge (workingHoursDO);		
                }
                return scheldule_TODEL_DO;
        }
         
        /**
         * Method to Unschedule Schedulers.
         * @param alarmProfileName
         * @param schedulerName
         * @throws Exception
         */
        public static boolean callUnscheduleScheduler (String alarmProfileName, String schedulerName, boolean isExcWeekEndsEnabled) throws Exception
        {
		// Example: schedulerName "P_ASR" gives "P_ASR_" followed by each entry of ALL_WEEK_DAYS.
		// Exceptions from unscheduling propagate; otherwise the result is always true.
		for (int i = 0; i < ALL_WEEK_DAYS.length; i++)
		{
                        if (isExcWeekEndsEnabled && (i == 0 || i == 6)) 
                        {
                        	continue;
                        }

                	String schedulersName = schedulerName +"_"+ ALL_WEEK_DAYS[i];
                	/*** step1 - delete the schedule and scheduler related tables */
                    WorkEngineUtil.unscheduleScheduler (alarmProfileName, schedulersName);
                }
		return true;
        }
        
        /**
         * To Get the getStrConstOpr_Expr Constant values
         * 
         * @param expressionName
         * @return
         * @throws Exception
         */
        public static Row getStrConstOprExprConstant(String expressionName) throws Exception
        {
            // Reads through the cached read-only persistence, unlike the update methods, which use
            // PERSISTENCE. The expression is looked up by name (column 2), then its
            // Str_Const_Opr_Expr row by the expression ID (column 1).
            ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
            Column expColumn = new Column("Expressions",2);
            Criteria expCriteria = new Criteria(expColumn, expressionName, 0);
            DataObject expressionDO = readOnlyPersistence.get("Expressions", expCriteria);

            Long reqExpID = (Long) expressionDO.getRow("Expressions", expCriteria).get(1);
            Column reqStrColumn = new Column("Str_Const_Opr_Expr",1);
            Criteria reqStrCri = new Criteria(reqStrColumn, reqExpID, 0);
            DataObject stringExpDO = readOnlyPersistence.get("Str_Const_Opr_Expr", reqStrCri);
            return stringExpDO.getRow("Str_Const_Opr_Expr", reqStrCri);
        }

        /**
         * To Update the Alarm profile Workflow and Scheduler
         * 
         * @param alarmProfileValue
         * @param ruleInfo
         * @return
         */
        public static String updateAlarmProfile (HashMap alarmProfileValue, HashMap ruleInfo) throws Exception
        {
            TransactionManager transactionManager = DataAccess.getTransactionManager();
            String alarmProfileName = (String)  alarmProfileValue.get("alarmProfileName");
            String profileBasedOn = (String) alarmProfileValue.get("profileBasedOn");
            String statusMessage = null;
            try
            {
                transactionManager.begin();
                WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
                long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);                
                wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
                wfStrImpl.initWFFromDB();
                DataObject boolExpDO = wfStrImpl.getBooleanExpObject();
                // The count is read before any rule is deleted. Rule expressions are named
                // "<profile>_(i)" from 0, so three rules give "P_(0)", "P_(1)" and "P_(2)".
                int noOfRules = getCountOfThresDefInProfile(alarmProfileName);
                for (int i = 0; i < noOfRules; i++)
                {
                        // delete rules
                        Column ruleExpColumn = new Column("Expressions",2);
                        Criteria ruleExpCriteria = new Criteria(ruleExpColumn, alarmProfileName+"_("+i+")", 0);
                        Row exprRow = boolExpDO.getRow("Expressions", ruleExpCriteria);
                        Long boolExprID = (Long) exprRow.get(1);
                        deleteRule(alarmProfileName+"_("+i+")" ,boolExprID, alarmProfileName);
                }

                DataObject workFlowDO = wfStrImpl.mergeAll();
                /* To get the Template ID Corresponding to the Template Name */
                Column nameColumn = new Column("Templates", 2);
                Criteria criteria = new Criteria(nameColumn, alarmProfileName, 0);
                /* Get the ID*/
                Long workFlowTemplatesID = (Long) workFlowDO.getRow("Templates", criteria).get(1);

                boolean isBandWidthUtilBased = false;                
                isBandWidthUtilBased = profileBasedOn.equals("BandwidthUtilization") ? true : false;
                // With isUpdate true, addRule reuses the existing Rules row instead of adding new
                // WorkFlowUnit and Rules rows.
                DataObject updatedRuleDO = addRule (workFlowDO, ruleInfo, profileBasedOn, alarmProfileName, workFlowTemplatesID, isBandWidthUtilBased, true);
                //scheduler data:
                String duration = null;
                String durationUnit = null;
                if ((String) alarmProfileValue.get("duration")!= null && !profileBasedOn.equals("Incomplete Calls"))
                {
                        // delete the existing scheduler and create new-one
                        duration = (String) alarmProfileValue.get("duration");
                        durationUnit = (String) alarmProfileValue.get("durationUnit");
                        // deleteScheduler reads the stored _excWEnds and _timeFilter values to
                        // find the old schedulers. Those values must therefore still hold the old
                        // settings, which is why they are overwritten only afterwards.
                        DataObject schedule_TODEL_DO = deleteScheduler (alarmProfileName, profileBasedOn);
                        VoIPCommonUtil.updateDOInPersistence (schedule_TODEL_DO);
                        int schedulePeriod = getSchedulePeriod (duration, durationUnit);
                        addSchedular (alarmProfileName, profileBasedOn, schedulePeriod, alarmProfileValue);
                        String extDuration = alarmProfileName+"_dur";
                        String extDurationUnit = alarmProfileName+"_durUnit";
                        String extExcludeWeekEnds = alarmProfileName+"_excWEnds";
                        String extTimeFilterType = alarmProfileName+"_timeFilter";

                        String excludeWeekEndsValue = (String) alarmProfileValue.get("excludeWeekEnds");
                        String timeFilterTypeValue = (String) alarmProfileValue.get("timeFilterType");

                        DataObject durationDO = new WritableDataObject();
                        // The passed-in object is replaced by the fetched one. Merging it into
                        // updatedRuleDO means the duration change is written together with the
                        // rules.
                        durationDO = updateIntConstOprExp (durationDO, extDuration, duration);

                        updatedRuleDO.merge(durationDO);

                        // Each call merges its change into updatedRuleDO, so all expression
                        // updates are written at once in the commit below.
                        updateStrConstOprExp (updatedRuleDO, extDurationUnit, durationUnit);
                        updateStrConstOprExp (updatedRuleDO, extExcludeWeekEnds, excludeWeekEndsValue);
                        updateStrConstOprExp (updatedRuleDO, extTimeFilterType, timeFilterTypeValue);
                }
                VoIPCommonUtil.updateDOInPersistence (updatedRuleDO);
                transactionManager.commit();
                statusMessage  =  "Alarm Profile Updated Successfully - " + alarmProfileName;
                OUT.log(Level.SEVERE, statusMessage);
                return statusMessage;
            }
            catch (Exception exp)
            {
                statusMessage  =  "Updation failed for Alarm Profile - " + alarmProfileName;
                OUT.log(Level.SEVERE, "Status Message - {0}, Exception {1}", new Object[]{statusMessage, exp.getMessage()});
                exp.printStackTrace();
                transactionManager.rollback();
                // The original exception is replaced by a generic message; its cause appears only
                // in the log and the printed stack trace.
                throw new Exception (statusMessage);
            }
        }
        
        /**
         * To update the value of the StringConstOpr Expression
         * 
         * @param parentDO
         * @param expressionName
         * @param valueToUpdate
         * @return
         * @throws Exception
         */
        public static boolean updateStrConstOprExp (DataObject parentDO, String expressionName, String valueToUpdate) throws Exception
        {
                DataObject doToUpdated  = new WritableDataObject();
                Persistence persistence = VoIPCommonUtil.PERSISTENCE;
                Criteria expCriteria = new Criteria(new Column("Expressions",2), expressionName, 0);
                doToUpdated = persistence.get("Expressions", expCriteria);
                Long reqExpID = (Long) doToUpdated.getRow("Expressions").get(1);

                Column reqStrColumn = new Column("Str_Const_Opr_Expr",1);
                Criteria reqStrCri = new Criteria(reqStrColumn, reqExpID, 0);
                doToUpdated = persistence.get("Str_Const_Opr_Expr", reqStrCri);            
                Row rowToUpdate = doToUpdated.getRow("Str_Const_Opr_Expr", reqStrCri);
                // Because String.valueOf(Object) is used, a null value is stored as the text
                // "null", not as an empty value.
                rowToUpdate.set(2, String.valueOf(valueToUpdate));
                doToUpdated.updateRow(rowToUpdate);
                parentDO.merge(doToUpdated);
                // Always returns true. The change reaches the database only through parentDO.
                return true;
        }

        /**
         * To Update value of the IntConstOprExpression
         * 
         * @param doToUpdated
         * @param expressionName
         * @param valueToUpdate
         * @return
         * @throws Exception
         */
        public static DataObject updateIntConstOprExp (DataObject doToUpdated, String expressionName, String valueToUpdate) throws Exception
        {
                Persistence persistence = VoIPCommonUtil.PERSISTENCE;
                Criteria expCriteria = new Criteria(new Column("Expressions",2), expressionName, 0);
                // The incoming argument is discarded, and only the fetched Int_Const_Opr_Expr data
                // is returned. The caller must merge the result itself.
                doToUpdated = persistence.get("Expressions", expCriteria);
                Long reqExpID = (Long) doToUpdated.getRow("Expressions", expCriteria).get(1);

                Column reqIntColumn = new Column("Int_Const_Opr_Expr",1);
                Criteria reqIntCri = new Criteria(reqIntColumn, reqExpID, 0);
                doToUpdated = persistence.get("Int_Const_Opr_Expr", reqIntCri);

                Row rowToUpdate = doToUpdated.getRow("Int_Const_Opr_Expr", reqIntCri);
                // A null or non-integer duration such as "1.5" throws NumberFormatException here.
                rowToUpdate.set(2, Integer.valueOf(valueToUpdate));
                doToUpdated.updateRow(rowToUpdate);
                return doToUpdated;
        }
        
        /**
         * To add or update the rules in an alarm profile
         * 
         * @param workFlowDO
         * @param ruleInfo
         * @param profileBasedOn
         * @param alarmProfileName
         * @param workFlowTemplatesID
         * @param isBandWidthUtilBased
         * @param isUpdate
         * @return
         * @throws Exception 
         */
        private static DataObject addRule (DataObject workFlowDO, HashMap ruleInfo,String profileBasedOn , String alarmProfileName,
                                                                Long workFlowTemplatesID, boolean isBandWidthUtilBased, boolean isUpdate) throws Exception
        {
            ReadOnlyPersistence readOnlypersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
            Object workFlowUnitID_RuleID = null;
            if (isUpdate)
            {
                // On update, the first Rules row of the workflow is taken as the rule unit for all
                // new statements.
                Row rulesRow = workFlowDO.getRow("Rules");
                workFlowUnitID_RuleID = rulesRow.get(1);
            }
            else
            {
                workFlowUnitID_RuleID = addworkFlowUnitTable(workFlowDO);
                addRulesTable(workFlowDO, workFlowUnitID_RuleID,workFlowTemplatesID);
            }

            // ruleInfo must hold exactly the keys "rule0" to "rule<n-1>", because the loop counts
            // entries but reads by index. Any other key shifts the count and leaves a gap.
            for (int i = 0; i < ruleInfo.size(); i++)
            { 
                HashMap ruleValues = (HashMap)ruleInfo.get("rule"+i);
                String thresVariableName = profileBasedOn;
                String operatorValue = (String) ruleValues.get("operatorValue");
                String constantValue = (String) ruleValues.get("constantValue");                
                String constantTwoValue = null;
                String betweenOprSecVal = null;
                boolean isBetweenOprUsed = ruleValues.containsKey("betweenOprSecVal") ? true : false;

                if (isBandWidthUtilBased)
                {
                        String bwUnits = (String) ruleValues.get("bwUnits");
                        // The threshold is converted to a base value before it is stored. For
                        // example, "5" with a unit factor of 1000 becomes "5000". A decimal input
                        // such as "1.5" throws NumberFormatException.
                        constantValue =  String.valueOf(Long.valueOf(constantValue) * getBandwidthUnitVal(bwUnits));
                }
                else if (profileBasedOn.equals("CallSetUpTime")|| profileBasedOn.equals("ALOC") || profileBasedOn.equals("ASR") || profileBasedOn.equals("AverageAnswerDelay") || profileBasedOn.equals("MOSTrend") || profileBasedOn.equals("ConcurrentCalls"))
                {
                    // A second constant is read only for these profile types; for all others it
                    // stays null.
                    constantTwoValue = (String) ruleValues.get("constantTwoValue");
                }
                
                if (isBetweenOprUsed)
                {
                    betweenOprSecVal = (String) ruleValues.get("betweenOprSecVal");
                }

                HashMap tempHash = new HashMap();
                // The "<profile>_(i)" name must match the name updateAlarmProfile uses to find and
                // delete this rule later.
                tempHash = constructNonDOExpression (readOnlypersistence, alarmProfileName+"_("+i+")", workFlowTemplatesID,
                    thresVariableName, operatorValue, constantValue, null, constantTwoValue, betweenOprSecVal, i);
                Long expressID = (Long) tempHash.get("exprID");
                String executionClass = "com.adventnet.voip.server.alarm.GenerateAlarmTask";
                workFlowDO = addWorkFlowStatementRows(workFlowDO, readOnlypersistence, ruleValues, workFlowTemplatesID,
                                    executionClass, workFlowUnitID_RuleID, expressID, alarmProfileName+"_("+i+")", i, alarmProfileName, profileBasedOn);
            }     
            return workFlowDO;
        }        
 
        /**
         * To delete Rule
         * 
         * @param alarmProfileName
         * @param boolExprID
         * @param orgAlarmProfileName
         * @return
         * @throws Exception
         */
        private static boolean deleteRule (String alarmProfileName, Long boolExprID, String orgAlarmProfileName) throws Exception
        {
            // The name passed here is a rule expression name such as "P_(0)", so the tasks removed
            // are "P_(0)_Sev", "P_(0)_Msg" and so on.
            String alarmSeverityName = alarmProfileName + "_Sev";
            String alarmMessageName = alarmProfileName + "_Msg";
            String alarmExternalTaskName = alarmProfileName + "_Ext";
            String alarmMailTaskName = alarmProfileName + "_Mail";
            String alarmTrapTaskName = alarmProfileName + "_Trap";
                
            // The profile type is looked up by the original profile name, because the rule name
            // passed in does not identify it.
            String profileBasedOn = getProfileBasedOn(orgAlarmProfileName, true);
            WELUtil.deleteTask(alarmSeverityName, true);
            WELUtil.deleteTask(alarmMessageName, true);
            WELUtil.deleteTask(alarmExternalTaskName, true);
            WELUtil.deleteTask(alarmMailTaskName, true);
            WELUtil.deleteTask(alarmTrapTaskName, true);
            // These types have one extra task per rule, which must be removed along with the
            // common five.
            if( profileBasedOn.equals("MOSTrend") || profileBasedOn.equals("ConcurrentCalls") )
            {
                String alarmGenRuleNoName = alarmProfileName + "_ruleNo";
                WELUtil.deleteTask(alarmGenRuleNoName, true);
            }
            else if( profileBasedOn.equals("IncompleteCalls") )
            {
                String valuStorName = alarmProfileName + "_Repeat";
                WELUtil.deleteTask(valuStorName, true);
            }
            // The expression is removed after the tasks that refer to it.
            WELUtil.deleteExpressionRecursively(boolExprID);
            return true;
        }

        /**
         * To Add Alarm Profile
         * 
         * @param alarmProfileValue
         * @param ruleInfo
         * @param wfStrImpl
         * @return
         * @throws Exception
         */
        public static String addNewAlarmProfile (HashMap alarmProfileValue, HashMap ruleInfo, WorkFlowStructureImpl wfStrImpl) throws Exception
        {
            TransactionManager transactionManager = DataAccess.getTransactionManager();
            String statusMessage = null;
            String alarmProfileName = (String) alarmProfileValue.get("alarmProfileName");
            String profileBasedOn = (String) alarmProfileValue.get("profileBasedOn");
            boolean isSchedularBased = false;
            boolean isDataObjectBasedProfile = false;
            boolean isBandWidthUtilBased = false;

            String duration = null;
            String durationUnit = null;
            Object profileID = null;

            if (alarmProfileValue.containsKey("profileID"))
            {
                profileID = alarmProfileValue.get("profileID");
            }

            // The presence of the "duration" key alone decides whether the profile is
            // scheduler-based.
            isSchedularBased = alarmProfileValue.containsKey("duration");
            isBandWidthUtilBased = profileBasedOn.equals("BandwidthUtilization") ? true : false;
            
            Object workFlowTempID = null;
            DataObject workFlowDO = new WritableDataObject();
            DataObject templatesDO = null;
    
            Long workFlowTemplatesID = null;
            ReadOnlyPersistence readOnlypersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
    
            /* To check if the Alarm Profile already exist */
            Column nameColumn = new Column("Templates", 2);
            Criteria criteria = new Criteria(nameColumn, alarmProfileName, 0);
            
            // The duplicate-name check uses the cached persistence and runs before the transaction
            // starts.
            templatesDO = readOnlypersistence.get("Templates", criteria);
            if (templatesDO.containsTable("Templates"))
            {
                statusMessage = "Already an Alarm Profile defined with the same name - "+ alarmProfileName;
                OUT.log(Level.SEVERE, " Alarm Profile Addition Failed ", statusMessage);
                throw new Exception(statusMessage);
            }

            // The workflow objects are built outside the transaction and written only inside it,
            // so a failed check above leaves nothing stored.
            workFlowDO =  addNewWorkFlow(alarmProfileName, isSchedularBased, profileID, profileBasedOn);
            workFlowTempID = workFlowDO.getRow("Workflow_Templates").get(1);
    
            if(!isDataObjectBasedProfile) //not dataobject based profile
            {
               workFlowDO = addTempVar(workFlowDO, profileBasedOn, workFlowTempID);
            }
          
            try
            {
                transactionManager.begin();
                
                // The workflow must be added first so that its Templates row, and therefore its
                // ID, can be read back by name.
                workFlowDO =  VoIPCommonUtil.addDOInPersistence(workFlowDO);
    
                /* To get the Template ID Corresponding to the Template Name */
                DataObject templateDO = readOnlypersistence.get("Templates", criteria);
                workFlowTemplatesID = (Long) templateDO.getRow("Templates").get(1);
    
                HashMap newHash = new HashMap();
                Long updateTempVarTaskID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, (alarmProfileName+"_basedon"), "profileBasedOn", alarmProfileName+"_basedon", VoIPCommonUtil.addQuotes(profileBasedOn), newHash, newHash);
                
                Object updateTempVarStatID = addStatementsTable(workFlowDO);
                
                Row workFlowStatRow = workFlowDO.getRow("Workflow_Statements");
                // Column 4 of the statement row is pointed at the statement just added for the
                // template-variable update.
                workFlowStatRow.set(4, updateTempVarStatID);
                workFlowDO.updateRow(workFlowStatRow);
                
                if (!isDataObjectBasedProfile) //not dataobject based
                {
                    addWorkFlowStatementTable(workFlowDO, workFlowTemplatesID, isSchedularBased, alarmProfileValue, updateTempVarTaskID, updateTempVarStatID);
                }
                else // dataobject based
                {
                    addWorkFlow_StatementsTable(workFlowDO, workFlowTemplatesID, updateTempVarStatID, updateTempVarTaskID, null);
                }
                
                // With isUpdate false, addRule adds new WorkFlowUnit and Rules rows for this
                // profile.
                workFlowDO = addRule (workFlowDO, ruleInfo, profileBasedOn, alarmProfileName, workFlowTemplatesID, isBandWidthUtilBased, false ); // here isUpdate flag is false as use add DO
                workFlowDO = VoIPCommonUtil.updateDOInPersistence (workFlowDO);
    
                if (isSchedularBased)
                {
                    // find out the schedule Perid
                    duration = (String) alarmProfileValue.get("duration");
                    durationUnit = (String) alarmProfileValue.get("durationUnit");
                    int schedulePeriod = getSchedulePeriod (duration, durationUnit);
                    addSchedular (alarmProfileName, profileBasedOn, schedulePeriod, alarmProfileValue);
                    OUT.log(Level.FINER, " Scheduler Entry Added for the AlarmProfile - "+ alarmProfileName);
                }
                else if( profileBasedOn.equals("IncompleteCalls") )
                {
                    //add the periodic scheduler only if no IncompleteCalls profile has one yet
                    if( !isIncomCallsAlarmProfExist() )
                    {
                        addPeriodicSchedularForIncomAlarm();
                    }
                }
    
                statusMessage =  "Alarm Profile addition Successful - "+ alarmProfileName;
                transactionManager.commit();
            }
            catch (Exception exp)
            {
                statusMessage =  "Construct Alarm Profile operation Failed for Profile - " + alarmProfileName;
                OUT.log(Level.SEVERE, statusMessage + ", and Exception is ", exp);
                transactionManager.rollback();
                // The original exception is replaced; its details appear only in the SEVERE log
                // entry.
                throw new Exception (statusMessage);
            }
    
            OUT.log(Level.INFO, statusMessage);
            return statusMessage;        
        }
}
