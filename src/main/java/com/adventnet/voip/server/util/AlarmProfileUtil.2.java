package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.configuration.internal.WorkFlowStructureImpl;
import com.adventnet.workengine.parser.util.WELUtil;
import com.adventnet.workengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads an alarm profile stored as a workflow template and flattens it into one map. Profile-wide
 * keys are unsuffixed; per-rule keys end in _i.
 */
public class AlarmProfileUtil {
    static final Logger OUT = Logger.getLogger(AlarmProfileUtil.class.getName());
    
    /**
     * Must be assigned before getAlarmProfileInfo is called; every localized label is read through
     * it, and once the profile has a rule it is always dereferenced.
     */
    public static VQResourceBundle bnd ;

    /**
     * Builds the map of settings for an alarm profile, read from its workflow
     * expressions and templates.
     */
    public static HashMap getAlarmProfileInfo(String alarmProfileName) throws Exception {
        // The template ID must be set and loaded before any of the expression, task, rule or
        // statement objects are read.
        WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        long wfTemplateID=PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
        wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();
        HashMap alarmProHashMap=new HashMap();
        // Profile-wide settings are string or numeric expressions named by suffixing the profile
        // name, for example "P1_dur".
        String expProfileBasedOn=alarmProfileName+"_basedon";  
        String extDuration=alarmProfileName+"_dur";  
        String extDurationUnit=alarmProfileName+"_durUnit";
        
        String extExcludeWEnds=alarmProfileName+"_excWEnds";
        String extTimeFilterType=alarmProfileName+"_timeFilter";
        Column boolNumCol = null;
        Column boolDecimalCol = null;
        Criteria boolNumCri = null;
        Row boolNumRow = null;
        Criteria boolNumCriTwo = null;
        Criteria boolDecimalCriTwo = null;
        Row boolNumRowTwo = null;
        Row boolDecimalRow = null;
        Row boolDecimalRowTwo = null;
        Criteria boolDecimalCri = null;
        Criteria boolcri = null;
        Row ruleExprRow = null;
        Column boolCompsedCol = null;
        Row boolComposedRow = null;
        Criteria boolComposedCri = null;
        Row boolComposedRowTwo = null;
        Integer operatorVal = null;
        Long thresConstVal = null;
        Long thresConstTwoVal = null;
        DataObject boolExpDO=wfStrImpl.getBooleanExpObject();
        DataObject numericExpDO=wfStrImpl.getNumericExpObject();
        DataObject stringExpDO=wfStrImpl.getStringExpObject();
        DataObject taskDO=wfStrImpl.getTaskTemplateObject();
        DataObject rulesDO=wfStrImpl.getRuleObject();
        DataObject statDO=wfStrImpl.getStatementObject();
        // Column 2 of the returned expression row holds the constant value. The same layout is
        // assumed for every getStrExpRow and getIntExpRow row below.
        String profileBasedOn=(String)getStrExpRow(expProfileBasedOn,stringExpDO).get(2);

        alarmProHashMap.put("alarmProfileName",alarmProfileName);
        alarmProHashMap.put("profileBasedOn",profileBasedOn);
        
        Iterator noOfRulesItr = rulesDO.getRows("Rules_To_Statements");
        // Decided from the time-filter expression. Only non-IncompleteCalls profiles then read the
        // schedule fields.
        Boolean isCalenScheduleAlarmProfs = isSchedulerBasedProfile(stringExpDO, extTimeFilterType);
        if (profileBasedOn.equals("SIPErrorCodes"))
        {
             // When Profile Based on SIPErrorCodes  
         
              Row sipOperatorRow = getStrExpRow(alarmProfileName+"_sipOperator",stringExpDO);
              Row sipCodeRow     = getStrExpRow(alarmProfileName+"_sipCode",stringExpDO);
              String sipOperator = (String)sipOperatorRow.get(2);
              alarmProHashMap.put("sipOperator",sipOperator);
              if(sipOperator.equals("equals"))
              {
                alarmProHashMap.put("sipOperatorStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.equals"));
                alarmProHashMap.put("sipCodetxt",sipCodeRow.get(2));

              }
              else if (sipOperator.equals("like"))
              {
                alarmProHashMap.put("sipOperatorStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.like"));

                String sipExclude = "-1";
                // Expressions are matched by name in column 2; column 1 holds the ID that the
                // constant tables key on.
                Column expColumn = new Column("Expressions", 2);
                Criteria expCriteria = new Criteria(expColumn,alarmProfileName+"_sipExclude",0);
                Row sipExpExcludeRow = stringExpDO.getRow("Expressions",expCriteria);
                Long reqExpID;
                if (sipExpExcludeRow != null)
                {
                    reqExpID = (Long)sipExpExcludeRow.get(1);
                    Column reqStrColumn = new Column("Str_Const_Opr_Expr", 1);
                    Criteria reqStrCri = new Criteria(reqStrColumn,reqExpID,0);
                    Row sipExcludeRow = stringExpDO.getRow("Str_Const_Opr_Expr",reqStrCri);
                    sipExclude = (String)sipExcludeRow.get(2);
                }
                // "-1" means no exclusion expression exists for this profile, and it produces an
                // empty label.
                String sipExcludeStr = sipExclude.equals("-1") ? "" : bnd.getString("voip.server.util.AlarmProfileUtil.SIPError_msg")+sipExclude;

                alarmProHashMap.put("sipCodeComb",sipCodeRow.get(2));
                // Displays the code class, so "4" becomes "4xx".
                alarmProHashMap.put("sipCodeCombStr",sipCodeRow.get(2)+"xx");
                alarmProHashMap.put("sipCodeExclude",sipExclude);
                alarmProHashMap.put("sipCodeExcludeStr",sipExcludeStr);
              }
        }

        // IncompleteCalls profiles have no duration expressions, so reading them here is skipped.
        if(!profileBasedOn.equals("IncompleteCalls"))
        {
            Row durationRow = getIntExpRow(extDuration,numericExpDO);
            Row durationUnitRow = getStrExpRow(extDurationUnit,stringExpDO);

            alarmProHashMap.put("duration",durationRow.get(2));
            alarmProHashMap.put("durationUnit",durationUnitRow.get(2));
            alarmProHashMap.put("durationUnitStr",getDurationI18NKey((String)durationUnitRow.get(2)));
            
            if(isCalenScheduleAlarmProfs)
            {
                // Getting schedule Based Params
                Row excludeWeekEndsRow = getStrExpRow(extExcludeWEnds,stringExpDO);
                Row timeFilterRow      = getStrExpRow(extTimeFilterType,stringExpDO);
            
                // durationSubmit duplicates duration only for scheduler-based profiles.
                alarmProHashMap.put("durationSubmit",durationRow.get(2));     
                alarmProHashMap.put("excludeWeekEnds",excludeWeekEndsRow.get("STRING_CONSTANT"));
                alarmProHashMap.put("filterType",timeFilterRow.get("STRING_CONSTANT"));
                alarmProHashMap.put("filterTypeForRender",timeFilterRow.get("STRING_CONSTANT"));
                // Filter Type Conversion    
         
                String filterType = (String)timeFilterRow.get("STRING_CONSTANT");
                // Only the exact string "true" leaves the label blank. Any other value uses the
                // "Do_Not" text.
                if(excludeWeekEndsRow.get("STRING_CONSTANT").equals("true"))
                {
                    alarmProHashMap.put("excludeWEnds","");
                }
                else
                {
                    alarmProHashMap.put("excludeWEnds",bnd.getString("voip.server.util.AlarmProfileUtil.Do_Not"));
                }
 
                // Holds start hour, start minute, end hour and end minute, matching the stH, stM,
                // edH and edM keys below.
                String[] startAndEndTime = new String[4];
                String[] getWorkingHoursInMinutes = new String[2]; 
     
                if(filterType.equals("custom"))
                {
                    // Custom hours are stored under the profile name joined to its based-on type,
                    // for example "P1_MOS".
                    startAndEndTime = getWorkingHours((alarmProfileName)+"_"+(profileBasedOn));
                    getWorkingHoursInMinutes = getWorkingHoursInMinutes((alarmProfileName)+"_"+(profileBasedOn));
                }
                else if(filterType.equals("workHr"))
                {
                    startAndEndTime = getWorkingHours("ADMIN_WORKHRS");
                    getWorkingHoursInMinutes = getWorkingHoursInMinutes("ADMIN_WORKHRS");
                }
                else if(filterType.equals("nonworkHour")) 
                {
                    startAndEndTime = getWorkingHours("ADMIN_WORKHRS");
                    getWorkingHoursInMinutes = getWorkingHoursInMinutes("ADMIN_WORKHRS");
                }
                else if(filterType.equals("wholeDay"))
                {
                    startAndEndTime = getWorkingHours("DEF_24HRS");
                    getWorkingHoursInMinutes = getWorkingHoursInMinutes("DEF_24HRS");
                }                
                                   
                // Zero-pads single-digit values, so "9" becomes "09" and "15" stays "15". Each
                // entry must parse as an integer. The array is only filled for the four filter
                // types above.
                for(int i=0;i < startAndEndTime.length;i++)
                {
                    if (Integer.valueOf(startAndEndTime[i]).intValue() < 10)
                    {
                        startAndEndTime[i]="0"+startAndEndTime[i];   
                    }
                }
               
                alarmProHashMap.put("stH",startAndEndTime[0]);
                alarmProHashMap.put("stM",startAndEndTime[1]);  
                alarmProHashMap.put("edH",startAndEndTime[2]);
                alarmProHashMap.put("edM",startAndEndTime[3]);
                alarmProHashMap.put("startTimeHr",startAndEndTime[0]);
                alarmProHashMap.put("endTimeHr",startAndEndTime[1]);  
                alarmProHashMap.put("startTimeMin",startAndEndTime[2]);
                alarmProHashMap.put("endTimeMin",startAndEndTime[3]);
                alarmProHashMap.put("startTime",getWorkingHoursInMinutes[0]);
                alarmProHashMap.put("endTime",getWorkingHoursInMinutes[1]);  
            }
       
       }
        // Rules are found by naming convention, not by reading the rule rows. Rule i's expressions
        // are named profileName_(i)_..., so the rule iterator only counts. For profile "P1", rule
        // 0 reads "P1_(0)_Sev_Val", "P1_(0)_Msg_Val" and so on.
        int i = 0;
        while(noOfRulesItr.hasNext())
        {
          String expressionSeverity=alarmProfileName+"_("+i+")"+"_Sev_Val";
          String expressionMessage=alarmProfileName+"_("+i+")"+"_Msg_Val";
          String extTaskName=alarmProfileName+"_("+i+")"+"_Ext";
          String mailTemplateName=alarmProfileName+"_("+i+")"+"_Mail";
          String trapTemplateName=alarmProfileName+"_("+i+")"+"_Trap";
          Row severityRow=getIntExpRow(expressionSeverity,numericExpDO);

          long severityValue=(Long)severityRow.get(2);        
          alarmProHashMap.put("alarmSeverity_"+i,severityValue);
          alarmProHashMap.put("alarmSeverityStr_"+i,getSeverityMesssageI18NKey((int)severityValue,"-1"));  
 
         
          // Each rule's boolean expression is named profileName_(i), for example "P1_(0)".
          Criteria ruleExpCriteria = new Criteria(new Column("Expressions",2), alarmProfileName+"_("+i+")", 0);
          Row exprRow = boolExpDO.getRow("Expressions",ruleExpCriteria);
          Long ruleExpressionID  = (Long)exprRow.get(1); 

          if(profileBasedOn.equals("IncompleteCalls"))
          { 
             String isRepeatRuleExpr =alarmProfileName+"_("+i+")"+"_Repeat_Val";
             Row isRepeatRow         =getStrExpRow(isRepeatRuleExpr,stringExpDO);
             String isRepeatValue    = (String)isRepeatRow.get(2);
             // Only the rule with severity 4 records the repeat setting. criticalRepeatIndex is
             // set only when that setting is "Yes".
             if(severityValue == 4L)
             {
               alarmProHashMap.put("criticalRepeat",isRepeatValue);
               if(isRepeatValue.equals("Yes"))
               {
                alarmProHashMap.put("criticalRepeatIndex",(i+""));
                alarmProHashMap.put("criticalRepeatStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.IncompleCalls_Yes")); 
               }
               else if(isRepeatValue.equals("No"))
               {
                alarmProHashMap.put("criticalRepeatStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.IncompleCalls_No")); 
               }    
             }
             // For IncompleteCalls the rule expression itself is the numeric comparison, with no
             // composed expression between them.
             boolcri=new Criteria(new Column("Bool_Num_Comp_Const",1), ruleExpressionID,0);
             ruleExprRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolcri);
             operatorVal = (Integer)ruleExprRow.get(3);
             thresConstVal = (Long)ruleExprRow.get(4);
             alarmProHashMap.put("thresOperator_"+i,operatorVal);
             alarmProHashMap.put("thresConstVal_"+i,thresConstVal);
          }
          else if(profileBasedOn.equals("ALOC"))
          {
              boolCompsedCol = new Column("Bool_Composed_Expr",1);
              // The top composed expression points, through column 2, to a second composed
              // expression whose column 2 holds the first threshold. Its column 4 points directly
              // to the second threshold.
              boolComposedRow = getBoolComposedRow(ruleExpressionID, boolExpDO);
              boolNumCol = new Column("Bool_Num_Comp_Const",1);

              boolComposedCri = new Criteria(boolCompsedCol,boolComposedRow.get(2),0);
              boolComposedRowTwo = boolExpDO.getRow("Bool_Composed_Expr",boolComposedCri);
              boolNumCri = new Criteria(boolNumCol,boolComposedRowTwo.get(2),0);
              boolNumRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCri);
              thresConstVal    = (Long)boolNumRow.get(4);
              operatorVal = (Integer)boolNumRow.get(3);
              alarmProHashMap.put("thresOperator_"+i,operatorVal);
              alarmProHashMap.put("thresConstVal_"+i,thresConstVal);
              // The second bound comes from column 4 of the top composed row, not from the nested
              // one.
              boolNumCriTwo  = new Criteria(boolNumCol,boolComposedRow.get(4),0);
              boolNumRowTwo   = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCriTwo);
              thresConstTwoVal = (Long)boolNumRowTwo.get(4);
              alarmProHashMap.put("thresConstTwoVal_"+i,thresConstTwoVal);
          }
          else if(!(profileBasedOn.equals("CallSetUpTime") || profileBasedOn.equals("ASR") || profileBasedOn.equals("AverageAnswerDelay") || profileBasedOn.equals("ConcurrentCalls")))
          {   
              // To check whether it is scheduler based 
              if(isCalenScheduleAlarmProfs && (profileBasedOn.equals("CallVolume") || profileBasedOn.equals("TalkTime")))
              {
                      // When a CallVolume or TalkTime profile is scheduler based, the rule is a
                      // composed expression. Only its first comparison (column 2) is read.
                      boolComposedRow = getBoolComposedRow(ruleExpressionID, boolExpDO);
                      boolNumCol              = new Column("Bool_Num_Comp_Const",1);
                      boolNumCri              = new Criteria(boolNumCol,boolComposedRow.get(2),0);
                      boolNumRow              = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCri);
                      thresConstVal                  = (Long)boolNumRow.get(4);
                      operatorVal             = (Integer)boolNumRow.get(3);
                      alarmProHashMap.put("thresOperator_"+i,operatorVal);
                      alarmProHashMap.put("thresConstVal_"+i,thresConstVal);
              }
              else if(profileBasedOn.equals("RFactor"))  
              {
                      Object thresConstVals = null;
                      Object thresConstTwoVals = null;
                      boolComposedRow=getBoolComposedRow(ruleExpressionID, boolExpDO);
                      boolNumCol=new Column("Bool_Num_Comp_Const",1);
                      boolNumCri=new Criteria(boolNumCol,boolComposedRow.get(2),0);
                      boolNumRow=boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCri);

                      operatorVal=(Integer)boolNumRow.get(3);
                      thresConstVals     =  (Object)boolNumRow.get(4);
                      // Operator 11 has one bound. Any other operator is shown as "between" and
                      // needs a second bound from column 4 of the composed row.
                      if(operatorVal==11 )
                      {
                       alarmProHashMap.put("thresOperatorOption_"+i,String.valueOf(operatorVal));
                       alarmProHashMap.put("thresConstVal_"+i,thresConstVals);
                       alarmProHashMap.put("thresOperatorOptionStr_"+i,bnd.getString("voip.server.util.AlarmProfileUtil.LessThan_html"));  
                      }
                      else
                      {
                       alarmProHashMap.put("thresOperatorOption_"+i,"between");
                       alarmProHashMap.put("thresConstVal_"+i,thresConstVals);
                       alarmProHashMap.put("thresOperatorOptionStr_"+i,bnd.getString("voip.server.util.AlarmProfileUtil.between")); 
                       // Keyed by profile type, so the RFactor second bound does not share a key
                       // with the two-bound thresConstTwoVal_i.
                       boolNumCriTwo=new Criteria(boolNumCol,boolComposedRow.get(4),0);
                       boolNumRowTwo=boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCriTwo);
                       thresConstTwoVal  =  (Long)boolNumRowTwo.get(4);
                       alarmProHashMap.put("thresConstBetRFACTORVal_"+i,thresConstTwoVal);
                      }
              }
              else if (profileBasedOn.equals("MOS"))
              {
                      Object thresConstVals = null;
                      Object thresConstTwoVals = null;
                      boolComposedRow=getBoolComposedRow(ruleExpressionID, boolExpDO);
                      // MOS thresholds sit in the decimal comparison table, not the integer one.
                      // The values are kept as Object so their stored type passes through
                      // unchanged.
                      boolDecimalCol=new Column("Bool_Num_Comp_Decimal",1);
                      boolDecimalCri=new Criteria(boolDecimalCol,boolComposedRow.get(2),0);
                      boolDecimalRow=boolExpDO.getRow("Bool_Num_Comp_Decimal",boolDecimalCri);

                      thresConstVals     =  (Object)boolDecimalRow.get(4);
                      operatorVal=(Integer)boolDecimalRow.get(3);
                      if(operatorVal==11)
                      {
                       alarmProHashMap.put("thresOperatorOption_"+i,String.valueOf(operatorVal));
                       alarmProHashMap.put("thresConstVal_"+i,thresConstVals);  
                       alarmProHashMap.put("thresOperatorOptionStr_"+i,bnd.getString("voip.server.util.AlarmProfileUtil.LessThan_html"));  

                      }
                      else
                      {
                       alarmProHashMap.put("thresOperatorOption_"+i,"between");
                       alarmProHashMap.put("thresConstVal_"+i,thresConstVals);
                       alarmProHashMap.put("thresOperatorOptionStr_"+i,bnd.getString("voip.server.util.AlarmProfileUtil.between")); 

                       boolDecimalCriTwo=new Criteria(boolDecimalCol,boolComposedRow.get(4),0);
                       boolDecimalRowTwo=boolExpDO.getRow("Bool_Num_Comp_Decimal",boolDecimalCriTwo);
                       thresConstTwoVals  =  (Object)boolDecimalRowTwo.get(4);
                       alarmProHashMap.put("thresConstBetMOSVal_"+i,thresConstTwoVals);
                      }
              }
              else if (profileBasedOn.equals("MOSTrend"))
              {
                     // The helper returns the map it was given, with this rule's entries added. It
                     // also leaves the operator under "operatorVal", which is read back for the
                     // label below.
                     alarmProHashMap=getMOSTrendVars(alarmProHashMap, boolExpDO, i, ruleExpressionID ,operatorVal);
                     operatorVal = (Integer)(alarmProHashMap.get("operatorVal"));
              }
              else
              {
                  // Any other profile type is a single numeric comparison rule
                 
                   if(profileBasedOn.equals("IncompleteCalls") && severityValue == 4L){
                       alarmProHashMap.put("criticalRepeat","No");
                       alarmProHashMap.put("criticalRepeatStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.IncompleCalls_No"));
                   }
                   // Other profile types compare one numeric constant directly in the rule
                   // expression. Column 3 holds the operator and column 4 the threshold.
                   boolcri=new Criteria(new Column("Bool_Num_Comp_Const",1),ruleExpressionID,0);
                   ruleExprRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolcri);
                   operatorVal = (Integer)ruleExprRow.get(3);
              
                   if(profileBasedOn.equals("BandwidthUtilization"))
                   {
                    thresConstVal = (Long)ruleExprRow.get(4);        
                    // The stored threshold is converted into a value plus unit. The converted
                    // value replaces the raw one in the map.
                    HashMap bwHash = getBandWidthVal(thresConstVal);
                    thresConstVal = (Long)bwHash.get("thresVal");                     
                    alarmProHashMap.put("bwUnits_"+i,bwHash.get("bwUnit"));
                    alarmProHashMap.put("bwUnitsStr_"+i,bwHash.get("bwUnitStr"));
                   }
                   else
                   {    
                     thresConstVal = (Long)ruleExprRow.get(4);
                   }
                   alarmProHashMap.put("thresOperator_"+i,operatorVal);      
                   alarmProHashMap.put("thresConstVal_"+i,thresConstVal);  
              }
          }
          else // this is to handle : ASR, AverageAnswerDelay, Call setUP time and Concurrent Calls
          {
              boolComposedRow = getBoolComposedRow(ruleExpressionID, boolExpDO);
              boolNumCol              = new Column("Bool_Num_Comp_Const",1);
              boolNumCri              = new Criteria(boolNumCol,boolComposedRow.get(2),0);             
              boolNumRow              = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCri);              
              thresConstVal                  = (Long)boolNumRow.get(4);             
              operatorVal             = (Integer)boolNumRow.get(3);

              alarmProHashMap.put("thresOperator_"+i,operatorVal);            
              alarmProHashMap.put("thresConstVal_"+i,thresConstVal);      
         
              boolNumCriTwo  = new Criteria(boolNumCol,boolComposedRow.get(4),0);
              boolNumRowTwo   = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCriTwo);
              thresConstTwoVal = (Long)boolNumRowTwo.get(4);
              alarmProHashMap.put("thresConstTwoVal_"+i,thresConstTwoVal);
         }
        
         // operatorVal keeps its value from the branch above. MOSTrend sets it from the map entry
         // "operatorVal", so every branch must leave it non-null before this unboxing.
         if(operatorVal==11)
         {

           alarmProHashMap.put("thresOperatorStr_"+i,bnd.getString("voip.server.util.AlarmProfileUtil.LessThan_html")); 
         }
        
         else if(operatorVal==12)
         {
           alarmProHashMap.put("thresOperatorStr_"+i,bnd.getString("voip.server.util.AlarmProfileUtil.GreaterThan_html"));
         }
         else
         {
           // Operators other than 11 and 12 use the workflow library's own relational symbol
           // instead of a localized label.
           alarmProHashMap.put("thresOperatorStr_"+i,(WELUtil.getRelationalOperatorString(operatorVal)));
         }
         Row messageRow=getStrExpRow(expressionMessage,stringExpDO);
         alarmProHashMap.put("alarmMessage_"+i,messageRow.get(2));

        // Getting the external action contents which 
         // has to be executed for the given rule
         
        Criteria extTemplateCri=new Criteria(new Column("Templates",2),extTaskName,0);
        Row extTemplateRow=taskDO.getRow("Templates",extTemplateCri);
        
        Long externalTaskTempID=(Long)extTemplateRow.get(1);
        Criteria extTaskStatCri=new Criteria(new Column("Workflow_Statements",3),externalTaskTempID,0);
        Row wfstatRow=statDO.getRow("Workflow_Statements",extTaskStatCri);
        Long extStatID=(Long)wfstatRow.get(2);
        
        // Getting the ID Of the Alarm Profile Template

        Criteria workFlowIDCri=new Criteria(new Column("Templates",2),alarmProfileName,0);
        Row workFlowRow=taskDO.getRow("Templates",workFlowIDCri);
        Long workFlowID=(Long)workFlowRow.get(1);
    
        // Checking for Mail Template presence and fetching values

        Criteria mailTemplateCri=new Criteria(new Column("Templates",2),mailTemplateName,0);
        Row mailTemplateRow=taskDO.getRow("Templates",mailTemplateCri);

        // Retrieving the Mail to address
        List mailToList;
        // A mail template row for this rule is what marks notification as enabled. With no row, no
        // mailTo_i entry is written.
        if(mailTemplateRow!=null)
        {
          alarmProHashMap.put("isNotificationEnabled_"+i,"true");
          Long mailTemplateID=(Long)mailTemplateRow.get(1);
          Criteria mailToCntCri=new Criteria(new Column("Email_To_Address",1),mailTemplateID,0);
          Iterator rowCountItr=taskDO.getRows("Email_To_Address",mailToCntCri);
          int mailToCnt=0;
          mailToList = new ArrayList();
          // The Email_To_Address rows are only counted. The addresses themselves are read as
          // string expressions numbered 0 to count-1, so both must stay in step.
          while(rowCountItr.hasNext())
          {
              Row mailToRow=getStrExpRow(alarmProfileName+"_("+i+")"+"_Mail_toaddress_"+mailToCnt,stringExpDO);
              mailToList.add(mailToRow);
              // Advancing after the lookup keeps mailToCnt equal to the number of rows already
              // matched.
              rowCountItr.next();
              mailToCnt++;
          }
          alarmProHashMap.put("mailTo_"+i,getMailIDString(mailToList));
          // End of getting the mail to address
        }
        else
        {
          alarmProHashMap.put("isNotificationEnabled_"+i,"false");     
        }    
        
        // Checking for Trap Template presence and fetching values
        Criteria trapTemplateCri=new Criteria(new Column("Templates",2),trapTemplateName,0);
        Row trapTemplateRow=taskDO.getRow("Templates",trapTemplateCri);
        // Trap notification is likewise signalled only by the presence of a template named
        // profileName_(i)_Trap.
        if(trapTemplateRow!=null)
        {
          alarmProHashMap.put("isTrapNotificationEnabled_"+i,"true");
          alarmProHashMap.put("trapEnabled_"+i,bnd.getString("voip.alarm.jsp.AlarmProfileHandler.TrapEnabled_True"));
        }
        else
        {
          alarmProHashMap.put("isTrapNotificationEnabled_"+i,"false");  
          alarmProHashMap.put("trapEnabled_"+i,bnd.getString("voip.alarm.jsp.AlarmProfileHandler.AddAlarm_None"));
        }
        i++;
        noOfRulesItr.next();
    }
    // Rule keys run from _0 to _(noOfRules-1); callers rely on this count to read them.
    alarmProHashMap.put("noOfRules",new Integer(i));
    alarmProHashMap.put("profileBasedOnStr",getProfileBasedOnStrI18N(profileBasedOn));
    // Logs the whole map at INFO on every call, including mail addresses.
    OUT.log(Level.INFO," AlarmProfile HashMap return is " +alarmProHashMap);
    return alarmProHashMap;
 }


}
