package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.workengine.parser.WEParser;
import com.adventnet.workengine.parser.util.WELUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Alarm-profile helpers: the incomplete-calls alarm schedule, expressions for
 * alarm thresholds, and mail-recipient lists and stored email addresses.
 */
public class AlarmProfileUtil 
{
	/** Logger object */
	static final Logger OUT = Logger.getLogger(AlarmProfileUtil.class.getName());
    
    private static boolean isIncomCallsAlarmProfExist()
    {
        try{
            ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
            Column col = new Column("AlarmProfile",3);
            Criteria cri = new Criteria(col,"IncompleteCalls",0);
            DataObject templateVarDO = readOnlyPersistence.get("AlarmProfile",cri);
            // A size of 1 or less counts as not existing, so a single IncompleteCalls profile
            // returns false. Any lookup exception also returns false.
            if(templateVarDO == null || templateVarDO.size("AlarmProfile") <= 1){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private static boolean addPeriodicSchedularForIncomAlarm() throws Exception
    {
        // The period is taken in seconds from the server property. A missing or non-numeric value
        // throws before anything is written.
        Integer periodicTime = Integer.valueOf(VoIPCommonUtil.getServerPropsValue("INCOMPLETE_CALLS_SCH_TIME"));
        String scheduleName = "IncompleteCalls";
        WritableDataObject scheduleDO = new WritableDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME",scheduleName);
        scheduleDO.addRow(scheduleRow);
        
        Row periodicRow = new Row("Periodic");
		periodicRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		periodicRow.set("START_DATE","2009-1-1 00:00:00.0");
		periodicRow.set("TIME_PERIOD",periodicTime);
		periodicRow.set("UNIT_OF_TIME","seconds");
        periodicRow.set("EXECUTE_IMMEDIATELY",Integer.valueOf(0));
		scheduleDO.addRow(periodicRow);
        
        Row taskEngineTaskRow = new Row("TaskEngine_Task");
        taskEngineTaskRow.set("TASK_NAME","IncompleteCallsAlarmTask");
        taskEngineTaskRow.set("CLASS_NAME","com.adventnet.voip.server.alarm.IncompleteAlarmTask");
		scheduleDO.addRow(taskEngineTaskRow);
        
        // The schedule, periodic and task rows are persisted first, because scheduleTask below
        // refers to them by name.
        VoIPCommonUtil.updateDOInPersistence(scheduleDO);
        
        DataObject taskInputDO = new WritableDataObject();
        Row newTaskRow = new Row("Task_Input");
        taskInputDO.addRow(newTaskRow);
        Scheduler sc = (Scheduler)BeanUtil.lookup("Scheduler");
        sc.scheduleTask(scheduleName,"IncompleteCallsAlarmTask",taskInputDO);
	    // The task is marked as skipped as soon as it is scheduled.
	    sc.setScheduledTaskSkipStatus(scheduleName,"IncompleteCallsAlarmTask",true);
        HashMap scheduleTaskInputs = new HashMap();
	    scheduleTaskInputs.put("SCHEDULE_MODE","1");
        WorkEngineUtil.setScheduleTaskOptions(scheduleRow.get("SCHEDULE_ID"),scheduleTaskInputs);	
        return true;
    }

    private static void deleteIncompleteCallSche(String scheduleName,String taskName) throws Exception
	{
	    Scheduler sc = (Scheduler)BeanUtil.lookup("Scheduler");
		// The task is unscheduled before its Schedule and TaskEngine_Task rows are removed.
		sc.unscheduleTask(scheduleName,taskName);	
        WritableDataObject deleteDO = new WritableDataObject();
		Column schCol = new Column("Schedule",2);
		Criteria schCri =  new Criteria(schCol,scheduleName,0);
		deleteDO = (WritableDataObject)VoIPCommonUtil.PERSISTENCE.get("Schedule",schCri);
		Column taskEngCol = new Column("TaskEngine_Task","TASK_NAME");
		Criteria teCri = new Criteria(taskEngCol,taskName,0);
		WritableDataObject taskEngDO = (WritableDataObject)VoIPCommonUtil.PERSISTENCE.get("TaskEngine_Task",teCri);
		// The task rows are merged in so that a single update deletes both rows. Only the first
		// matching row of each table is removed.
		deleteDO.merge(taskEngDO);
		Row delRow = deleteDO.getFirstRow("Schedule");
		deleteDO.deleteRow(delRow);
		delRow = taskEngDO.getFirstRow("TaskEngine_Task");
		deleteDO.deleteRow(delRow);
		VoIPCommonUtil.PERSISTENCE.update(deleteDO);
	}
	
    public static HashMap constructNonDOExpression(ReadOnlyPersistence readOnlyPersistence,String alarmProfileName, Long workFlowTempID, String thresVariableName, String operatorValue, String constantValue, String profileID, String constantTwoValue,String betweenOprSecVal,int increment) throws Exception
	{
		String strFinalExpWE = null;
		HashMap newHash = new HashMap();
		HashMap tempVarsHash = new HashMap();
		Long expressID = null;
	    HashMap mailMsgInfo = new HashMap();
	    int optrValue=0;
	    WEParser weParser = new WEParser();
	   	String operatorSymb=null;
	   	String expressionName=alarmProfileName;
		
	    
	    // MOSTrend is not looked up in Template_Data. Its expression uses the six, zero and
	    // occurrence variables, which are added further down.
	    if(!thresVariableName.equals("MOSTrend")){
			Column thresColumn = new Column("Template_Data", 2);
			Criteria thresCri = new Criteria(thresColumn, thresVariableName, 0);
			thresCri = thresCri.and(new Column("Template_Data", 1), workFlowTempID, 0);
			Row templateRow = (readOnlyPersistence.get("Template_Data", thresCri)).getFirstRow("Template_Data");
			tempVarsHash.put(thresVariableName,templateRow);
		}
		// This runs for every branch, including SIPErrorCodes and the between forms that ignore
		// the operator, so operatorValue must always parse as an int or a NumberFormatException is
		// thrown.
		optrValue = Integer.parseInt(operatorValue);
	    //Threshold Expression for Alarm profiles with Variable
	    if(thresVariableName.equals("ALOC")){
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	    	strFinalExpWE = thresVariableName+operatorSymb+constantValue+"&&"+thresVariableName+"!="+0+" && "+"callCountThres"+" > "+constantTwoValue;
	    	
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCountThres");
	    }else if(thresVariableName.equals("CallSetUpTime")){
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	    	strFinalExpWE = thresVariableName+operatorSymb+constantValue+"&&"+"callCount"+">"+constantTwoValue;
	    	
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	    	
	    }else if(thresVariableName.equals("SIPErrorCodes")){
	    	strFinalExpWE = "SIPErrorCodes"+" > "+constantValue;
	    	
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "SIPErrorCodes");
	    }else if(thresVariableName.equals("ASR")){
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	    	strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+"callCount"+" > "+constantTwoValue;
	    	
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	    }else if(thresVariableName.equals("AverageAnswerDelay")){
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	    	strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+"callCount"+" > "+constantTwoValue;
	    	
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	    }else if(thresVariableName.equals("RFactor")){
		        // In the between form the operator is ignored and both bounds are exclusive. For
		        // example, constantValue "80" and betweenOprSecVal "60" are swapped and give
		        // "RFactor > 60 && RFactor < 80". Both values must be whole numbers because
		        // Long.valueOf parses them.
		        if(betweenOprSecVal!=null)
		        {
                    //Swap for constantValue and optconstantValue if constant Value is  greater than optconstantValue 
                    if(Long.valueOf(constantValue) > Long.valueOf(betweenOprSecVal)){
                        String temp =  betweenOprSecVal;
                        betweenOprSecVal = constantValue;
                        constantValue =  temp;
                    }
		            strFinalExpWE = thresVariableName+" > "+constantValue+" && "+thresVariableName+" < "+betweenOprSecVal;
		        }
		        else
		        {
		            operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
		            strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+thresVariableName+" > "+" 0 "; 
		        }
	    	
	    }else if(thresVariableName.equals("MOS")){
			// MOS bounds are parsed as floats and printed back in float form, so "3" is written
			// into the expression as "3.0".
			float constantFltVal = Float.valueOf(constantValue).floatValue();
	        if(betweenOprSecVal!=null){
	            float constantFltTwoVal = Float.valueOf(betweenOprSecVal).floatValue();  
	            //Swap for constantValue and betweenOprSecVal if constant Value is  greater than betweenOprSecVal 
	            if(constantFltVal > constantFltTwoVal){
	                float temp =  constantFltTwoVal;
	                constantFltTwoVal = constantFltVal;
	                constantFltVal =  temp;
	            }
	            strFinalExpWE = thresVariableName+" > "+constantFltVal+" && "+thresVariableName+" < "+constantFltTwoVal; 
	        }
	        else
	        {
	            operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	            strFinalExpWE = thresVariableName+operatorSymb+constantFltVal+" && "+thresVariableName+" > "+" 1 ";
	        
	        }
	    	
	    }else if(thresVariableName.equals("MOSTrend")){
			float constantFltVal = Float.valueOf(constantValue).floatValue();
	    	// An increment of 1 selects noOfTimesTWO and 2 selects noOfTimesTHREE. Any other
	    	// value, including 0, keeps noOfTimesONE.
	    	String TEMPLATE_VAR_OCCURENCE= "noOfTimesONE";
		      if(increment==1){
		        TEMPLATE_VAR_OCCURENCE =  "noOfTimesTWO";
		      }else if(increment==2){
		        TEMPLATE_VAR_OCCURENCE =  "noOfTimesTHREE";
		      }	        
	        if(betweenOprSecVal!=null){
	            float constantFltTwoVal = Float.valueOf(betweenOprSecVal).floatValue();
	            //Swap for constantValue and optconstantValue if constant Value is  greater than optconstantValue 
	            if(constantFltVal > constantFltTwoVal){
	                float temp =  constantFltTwoVal;
	                constantFltTwoVal = constantFltVal;
	                constantFltVal =  temp;
	            }
	            strFinalExpWE = "six"+" > "+constantFltVal+" && "+"zero"+" < "+constantFltTwoVal+" && "+TEMPLATE_VAR_OCCURENCE+" > "+constantTwoValue;
	        }
	        else
	        {
	            operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	            strFinalExpWE = "zero"+operatorSymb+constantFltVal+" && "+TEMPLATE_VAR_OCCURENCE+" > "+constantTwoValue;
	        
	        }
	        tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	        tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, TEMPLATE_VAR_OCCURENCE);
	        tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "six");
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "zero");
	    }else if(thresVariableName.equals("TalkTime")){
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	        strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+"callCount"+" > "+" 0 "; 
	        tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	    }else if(thresVariableName.equals("CallVolume")){
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	        strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+thresVariableName+" > "+" 0 "; 
	       
	    }else if(thresVariableName.equals("ConcurrentCalls")){
	      // This uses the same increment-to-variable mapping as MOSTrend: 1 gives TWO, 2 gives
	      // THREE, and anything else gives ONE.
	      String TEMPLATE_VAR_OCCURENCE= "noOfTimesONE";
	      if(increment==1){
	        TEMPLATE_VAR_OCCURENCE =  "noOfTimesTWO";
	      }else if(increment==2){
	        TEMPLATE_VAR_OCCURENCE =  "noOfTimesTHREE";
	      }
	      operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	      strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+TEMPLATE_VAR_OCCURENCE+" > "+constantTwoValue;
	      
	          tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	        tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, TEMPLATE_VAR_OCCURENCE);
	    }else{
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	    	strFinalExpWE = thresVariableName+operatorSymb+constantValue;
	    	
	    }
	    //Delete expression original if updating alarm profile
	    if(profileID!=null){
	        String delAlarmProfTempID = (String)profileID;
			WELUtil.deleteExpressionRecursively(Long.valueOf(delAlarmProfTempID));
	    }
	    //Add expression for Alarm profile with operator
	    expressID = weParser.polulateExpressions(expressionName, strFinalExpWE, tempVarsHash, newHash);
        OUT.log(Level.SEVERE," Expression  - "+strFinalExpWE+" added ");
        // Callers read the result under the keys "exprID" and "strExp".
        mailMsgInfo.put("exprID",expressID);
        mailMsgInfo.put("strExp",strFinalExpWE);
        
        
		return mailMsgInfo;
		}

    public static Object getSeqNumber(DataObject addAlarmprofileDO) throws Exception
    {
        Iterator seqNumIter = addAlarmprofileDO.getRows("Rules_To_Statements");
        long maxSeq =0;
        while (seqNumIter.hasNext()) {
            seqNumIter.next();
            maxSeq+=1;
        }
        // The result is the number of Rules_To_Statements rows plus one, boxed as a Long. For
        // example, 3 existing rows give 4.
        Object seqNum = maxSeq+1;
        return seqNum;
    }
    public static List getMailIDList(String mailTo){
	
		List mailToList = new ArrayList();
		// StringTokenizer skips empty tokens but does not trim them. "a@x, b@x,,c@x" gives three
		// entries, the second one being " b@x", and each is passed through addQuotes.
		StringTokenizer strTok = new StringTokenizer(mailTo,",");

		int strTokCnt = strTok.countTokens();

		for(int j = 0; j<strTokCnt; j++){

			mailToList.add(VoIPCommonUtil.addQuotes((String)strTok.nextElement()));
		}

		return mailToList;
	}
	
	public static String getMailIDString (List mailTo){

		String mailToString = null;

		Row mailToRow = null;

		// The result joins column 2 of each row with commas, for example "a@x,b@x". An empty list
		// returns null.
		for(int i = 0; i < mailTo.size(); i++){

			mailToRow = (Row)mailTo.get(i);

			if(i != 0){
				mailToString = mailToString+","+(String)mailToRow.get(2);
			}
			else{
				mailToString = (String)mailToRow.get(2);
			}
		}

		return mailToString;

	}

    public static String getFromMailAddress(ReadOnlyPersistence readOnlypersistence) throws Exception{
	
		String fromMailAddress = null;

		Column col = new Column("ACClientProps", 2);

		Criteria crit = new Criteria(col, "FROM_MAIL_ADDRESS", 0);

		// This expects exactly one ACClientProps row whose key column is FROM_MAIL_ADDRESS, and it
		// returns column 3 of that row.
		fromMailAddress =	(String)readOnlypersistence.get("ACClientProps", crit).getRow("ACClientProps").get(3);

		return fromMailAddress;

	}
    
	public static boolean updateSendMailTask(String taskName,  String mailSubject, String mailMsg, String mailTo, List mailCc, HashMap varMap, HashMap objMap) throws Exception{

		List mailToList = new ArrayList();

		mailToList = getMailIDList(mailTo);

		WELUtil.updateSendMailTask(taskName, null, mailSubject, mailMsg, mailToList, mailCc, varMap, objMap);

		// The recipients are recorded in ACEmailAddress only after the workflow task has been
		// updated. The raw, unquoted string is stored.
		fillACEmailToTable(mailTo);

		return true;

	}

	public static Long addSendMailTask(Long workFlowTemplateID, String taskName, String fromAddress, String subject, String message, String toAddressStr, List ccAddressList, HashMap varMap, HashMap objMap) throws Exception{

		Long mailTaskTemplateID = null;

		List toAddressList = getMailIDList(toAddressStr);

		mailTaskTemplateID = WELUtil.addSendMailTask(workFlowTemplateID, taskName, fromAddress, subject, message, toAddressList, ccAddressList, varMap, objMap);

		// As with updating, the raw address string is recorded after the task is added.
		fillACEmailToTable(toAddressStr);

		return mailTaskTemplateID;
	}

	public static boolean fillACEmailToTable(String toAddressStr) throws Exception{

		List toAddressList = new ArrayList();
		StringTokenizer strTok = new StringTokenizer(toAddressStr,",");

		int strTokCnt = strTok.countTokens();

		for(int j = 0; j<strTokCnt; j++){
			String emailID = strTok.nextElement().toString();
			// Duplicate addresses in the input are collapsed here. The comparison is exact, so
			// case and spacing differences count as different addresses.
			if(!toAddressList.contains(emailID)){
			    toAddressList.add(emailID);
			}
		}

		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
		SelectQuery sq = new SelectQueryImpl(new Table("ACEmailAddress"));
		sq.addSelectColumn(new Column("ACEmailAddress","*"));

		// The whole ACEmailAddress table is read, and only addresses not already in column 2 are
		// added.
		DataObject dobj = persistence.get(sq);
		List email_list = getEmailsAsListfromDO(dobj);
		DataObject newEmailsDO = persistence.constructDataObject();

		if(toAddressList != null){
			for(int i=0; i<toAddressList.size(); i++){
				if (!((email_list).contains(toAddressList.get(i)))){
					Row row = new Row("ACEmailAddress");
					row.set(2, toAddressList.get(i));
					newEmailsDO.addRow(row);
				}
			}
		}
		// When every address is already stored, no add is made.
		if(!newEmailsDO.isEmpty()){
			persistence.add(newEmailsDO);
		}

		return true;

	}

	public static List getEmailsAsListfromDO(DataObject dobj) throws Exception{

		List list = new ArrayList();

		Iterator itr = dobj.getRows("ACEmailAddress");

		while (itr.hasNext()){

			Row row = (Row)itr.next();
			list.add(row.get(2));

		}

		return list;
	}
	
}
