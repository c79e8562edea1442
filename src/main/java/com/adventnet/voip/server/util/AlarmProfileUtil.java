package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.voip.server.alarm.GenerateAlarmTask;
import com.adventnet.workengine.configuration.internal.WorkFlowStructureImpl;
import com.adventnet.workengine.parser.WEParser;
import com.adventnet.workengine.parser.util.WELUtil;
import com.adventnet.workengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

/**
 * Shared constants and localized display names for alarm profiles. All members are static, and the
 * localized names are set once during class initialization.
 *
 * Reads an alarm profile stored as a workflow template and flattens it into one map. Profile-wide
 * keys are unsuffixed; per-rule keys end in _i.
 *
 * Alarm profile helpers that inspect profile expressions, map profile types to display labels,
 * compute threshold values and bandwidth units, and look up severity and template data.
 *
 * Creates, updates and deletes alarm profiles. Each profile is a workflow template plus named
 * expressions, tasks and per-day schedulers, all keyed by names derived from the profile name, so
 * every name built here must match the names used when the profile was created.
 *
 * Alarm-profile helpers: the incomplete-calls alarm schedule, expressions for
 * alarm thresholds, and mail-recipient lists and stored email addresses.
 *
 * Builds the rows that define an alarm profile's workflow template, and converts units, severities
 * and working hours for alarm profile screens.
 *
 * Builds alarm profile work flows and schedules, exports profile data to XML,
 * and reads connected-calls threshold values from boolean expressions.
 */
public class AlarmProfileUtil
{
	/** Logger object */
    static final Logger OUT = Logger.getLogger(AlarmProfileUtil.class.getName());
    /**
     * Shared bundle behind every localized label in this class; if its constructor throws, the
     * static block logs the error and it stays null, and the I18N constants below, which read it
     * during class initialization, then fail with a NullPointerException.
     */
    public static VQResourceBundle bnd = null;    

    // the bundle has to be ready before the localized names below are read from it
    static {
        try {
            bnd = new VQResourceBundle();
        } catch (Exception e) {
            OUT.log(Level.INFO, "Unable to initialize the VQResourceBundle", e);
        }
    }

    // DEFAULT WORKFLOW  

    public static final String QOS_ALARM_WF            = "QoSAlarmTask";
    
    /**
     * Fully qualified task class names. The methods below pass the same class names as string
     * literals rather than these constants, so editing a value here does not change what addRule,
     * addTemplateVarsforRule or addWorkFlowStatementTable register.
     */
    public static final String QOS_EXT_TASK_PATH        = "com.adventnet.voip.server.alarm.QoSAlarmTask" ;
    public static final String QOS_DATAOBJ_NAME         = "QoSDataObj" ;
    public static final String QOS_TABLE_NAME           = "CallQoS" ;

    public static final String GEN_ALARM_TASK_PATH = "com.adventnet.voip.server.alarm.GenerateAlarmTask" ;

    public static final String GEN_TEMP_VAR_TASK_PATH = "com.adventnet.voip.server.alarm.UpdateTemplateVarTask" ;


    public static final String TRAP_EXT_TASK_PATH = "com.adventnet.voip.server.alarm.TrapGenerationTask" ;
    

    // General template variables to be updated
    public static final String UPDATE_TEMPLATE_VAR_SEV                = "severity";
    /**
     * Template variable names; addNewWorkFlow creates variables with these exact strings and
     * addTemplateVarsforRule targets them by literal, so both must stay equal to these values.
     */
    public static final String UPDATE_TEMPLATE_VAR_MSG                = "msg";
    public static final String UPDATE_TEMPLATE_VAR_MOSTREND_RULENO = "ruleNo";
    public static final String UPDATE_TEMPLATE_VAR_INCOM_CALL_REPEAT = "isRepeat";
    
    

    // template variables to be used as constant
    public static final String TEMPLATE_VAR_DURATION        = "duration" ;
    /**
     * Variable names that addNewWorkFlow and addTempVar create per template and that
     * constructNonDOExpression looks up by name through fillTempVarHashWithRow when it builds a
     * rule's expression.
     */
    public static final String TEMPLATE_VAR_PROFILE_NAME    = "alarmProfileName" ;  
    public static final String TEMPLATE_VAR_DURATION_UNIT   = "durationUnit" ;
    public static final String TEMPLATE_VAR_PROFILE_BASEDON = "profileBasedOn" ;   
    public static final String TEMPLATE_VAR_BWUNIT          = "bwUnit" ;   
    public static final String TEMPLATE_VAR_STARTTIME       = "starttime" ;
    public static final String TEMPLATE_VAR_ENDTIME         = "endtime" ;
    public static final String TEMPLATE_VAR_CALLCOUNT       = "callCount" ;  
    public static final String TEMPLATE_VAR_THRES_CALLCOUNT = "callCountThres" ;  
    /**
     * Occurrence-count variables chosen by rule position: constructNonDOExpression uses
     * noOfTimesTWO for rule 1, noOfTimesTHREE for rule 2 and noOfTimesONE for rule 0 or any other
     * index.
     */
    public static final String TEMPLATE_VAR_OCCURENCE_ONE   = "noOfTimesONE" ;  

    public static final String TEMPLATE_VAR_OCCURENCE_TWO   = "noOfTimesTWO" ;   
    public static final String TEMPLATE_VAR_OCCURENCE_THREE   = "noOfTimesTHREE" ; 

    /**
     * MOS Trend decimal variables; between rules compare six with the lower bound and zero with
     * the upper bound, and single-operator rules compare only zero.
     */
    public static final String TEMPLATE_VAR_MOSTREND_SIX   = "six" ; 
    public static final String TEMPLATE_VAR_MOSTREND_ZERO   = "zero" ; 
    public static final String TEMPLATE_VAR_MAILMESSAGE     = "mailMessage" ; 
    public static final String TEMPLATE_VAR_SIP_CODE        = "sipCode";
    public static final String TEMPLATE_VAR_SIP_OPERATOR    = "sipOperator";
    public static final String TEMPLATE_VAR_SIP_CONSTANT    = "sipConstant";
    /**
     * The value is used as spelled; addTempVar and addWorkFlowStatementTable pass the same
     * spelling as a literal, so the variable and the update task that fills it agree.
     */
    public static final String TEMPLATE_VAR_SIP_EXCLUDE     = "sipExlcude";
    public static final String TEMPLATE_VAR_BETWEEN            = "betweenConst";
    public static final String TEMPLATE_VAR_RFACTOR_BET     = "rfactorBet";
    public static final String TEMPLATE_VAR_ALARMID         = "alarmID" ;
    public static final String TEMPLATE_VAR_TIMEFILTER_TYPE   =  "timeFilterType";
    public static final String TEMPLATE_VAR_EXCLUDE_WENDS   =  "excludeWeekEnds";

    /**
     * Description written on every profile's Templates row by addNewWorkFlow; getAlarmProfileList
     * filters Templates on this same text to list the profiles.
     */
    public static final String TEMPLATES_DESCRIPTION           = "Work Flow Name";


    // DISPLAY NAMES
    public static final String INCOMPLETE_CALLS                     = "Incomplete Calls";
    /**
     * Display name and stored key pairs: each _VAR value is what the AlarmProfile row keeps as
     * PROFILEBASEDON and what the branches in this class compare against, while the display
     * strings are what getUnitsFor and getDataType expect.
     */
    public static final String INCOMPLETE_CALLS_VAR                 = "IncompleteCalls";
    public static final String INCOMPLETE_CALLS_ALARM_TASK          = "IncompleteCallsAlarmTask";
    public static final String ALOC                                 = "ALOC";
    public static final String BANDWIDTH_UTILIZATION                = "Voice Bandwidth Utilization";
    public static final String BANDWIDTH_UTILIZATION_VAR            = "BandwidthUtilization";
    public static final String QOS                                = "QoS";
    public static final String AVG_ANS_DELAY     = "Average Answer Delay";

    public static final String AVG_ANS_DELAY_VAR = "AverageAnswerDelay";
    public static final String CALL_SETUP_TIME = "Call SetUp Time";
    public static final String CALL_SETUP_TIME_VAR = "CallSetUpTime";

    public static final String SIP_ERROR_CODES = "SIP Error Codes";
    public static final String SIP_ERROR_CODES_VAR = "SIPErrorCodes";

    public static final String ASR = "ASR";
    public static final String JITTER               = "Jitter";   
    public static final String PACKET_LOSS          = "Packet Loss";
    public static final String PACKET_LOSS_VAR          = "PacketLoss";
    /**
     * The trailing space is part of the value and is matched exactly by getProfileBasedOnStr,
     * getAllProfileBasedOn, getUnitsFor and getDataType.
     */
    public static final String CALL_VOLUME          = "Call Volume ";
    public static final String CALL_VOLUME_VAR          = "CallVolume";
    public static final String DISCONNECT_TIME     = "Disconnect Time";
    public static final String DISCONNECT_TIME_VAR     = "DisconnectTime";
    public static final String CALL_VOLUME_MINUTES  = "Talk Time";
    public static final String CALL_VOLUME_MINUTES_VAR  = "TalkTime";
    public static final String RFACTOR            = "R Factor";
    public static final String RFACTOR_VAR          = "RFactor";
    public static final String MOS                  = "MOS";   
    public static final String MOS_TREND            = "MOS Trend";
    public static final String MOS_TREND_VAR        = "MOSTrend";
    public static final String CONCURRENT_CALLS     = "Concurrent Calls";
    public static final String CONCURRENT_CALLS_VAR = "ConcurrentCalls";
    /**
     * Same value as CONCURRENT_CALLS_VAR.
     */
    public static final String CONCURRENT_CALLS_OCCURRENCE_VAR = "ConcurrentCalls";
    
    /**
     * Static initializers run in text order, so the static block above has already set bnd, or
     * left it null after a failure, when these lookups execute.
     */
    public static final String INCOMPLETE_CALLS_I18N =  bnd.getString("voip.server.util.AlarmProfileUtil.Incomplete_Calls");
    public static final String ALOC_I18N = bnd.getString("voip.server.util.AlarmProfileUtil.ALOC");
    public static final String ASR_I18N = bnd.getString("voip.server.util.AlarmProfileUtil.ASR");;
    public static final String AVG_ANS_DELAY_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.Average_Answer_Delay");;
    public static final String CALL_SETUP_TIME_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.Call_SetUp_Time");
    public static final String BANDWIDTH_UTILIZATION_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.Voice_Bandwidth_Utilization");;
    public static final String SIP_ERROR_CODES_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.SIP_Error_Codes");;
    public static final String JITTER_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.Jitter");;  
    public static final String PACKET_LOSS_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.Packet_Loss");
    public static final String MOS_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.MOS");   
    public static final String MOS_TREND_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.MOS_Trend");
    public static final String RFACTOR_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.R_Factor");
    public static final String CALL_VOLUME_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.Call_Volume");
    public static final String DISCONNECT_TIME_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.Disconnect_Time");
    public static final String CALL_VOLUME_MINUTES_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.Talk_Time");
    public static final String CONCURRENT_CALLS_I18N= bnd.getString("voip.server.util.AlarmProfileUtil.ConcurrentCalls");

    /**
     * Working_Hours row names: workHr schedules use ADMIN_WORKHRS, non-working schedules use
     * NONWHRS_START and NONWHRS_END, and wholeDay uses DEF_24HRS; custom filters use a row named
     * "<profile>_<basedOn>" instead.
     */
    public static final String ADMIN_WHRS        = "ADMIN_WORKHRS";
    public static final String NON_WORKING_START = "NONWHRS_START";
    public static final String NON_WORKING_END   = "NONWHRS_END";
    public static final String DEF_24_HOURS      = "DEF_24HRS";
    /**
     * Values stored in the "<profile>_timeFilter" expression; addSchedular, deleteScheduler and
     * getAlarmProfileInfo compare against the same strings as literals.
     */
    public static final String CUSTOM_TIME       = "custom";
    public static final String ONLY_WORKING_HOURS = "workHr";
    public static final String ONLY_NON_WORKING_HOURS = "nonworkHour";
    public static final String WHOLE_DAY = "wholeDay";

    /**
     * The same suffixes are appended to the profile name as literals in getAlarmProfileInfo,
     * deleteScheduler and updateAlarmProfile.
     */
    public static final String EXCLUDE_WEEKENDS_SUFFIX = "_excWEnds";
    public static final String TIME_FILTER_SUFFIX     = "_timeFilter";
    
    /**
     * Codes returned by getDataType: 1 for thresholds held as whole numbers, 2 for decimals, -1
     * when the name is not recognised.
     */
    public static final int  NUMERIC_TYPE    = 1;
    public static final int  DECIMAL_TYPE    = 2;
    public static final int  UNKNOWN_TYPE    = -1;

    /**
     * 11 and 12 are the operator codes that getAlarmProfileInfo labels with the less-than and
     * greater-than texts; other codes are shown through WELUtil.getRelationalOperatorString.
     */
    public static final String  BETWEEN      = "9999";
    public static final String  GREATER_THAN = "12";
    public static final String  LESS_THAN    = "11";
    
    // From Java.Util.Calendar
    public static final Integer [] ALL_WEEK_DAYS  =  {
                                                       Calendar.SUNDAY, Calendar.MONDAY,
                                                       Calendar.TUESDAY, Calendar.WEDNESDAY,
                                                       Calendar.THURSDAY, Calendar.FRIDAY,
                                                       Calendar.SATURDAY
                                                     } ;

    /**
     * Monday to Friday, used when weekends are excluded. callUnscheduleScheduler skips indices 0
     * and 6 of ALL_WEEK_DAYS, Sunday and Saturday, to match the days scheduled from this array, so
     * both arrays must keep their order.
     */
    public static final Integer [] WEEK_DAYS  =  {
                                                        Calendar.MONDAY, Calendar.TUESDAY,
                                                        Calendar.WEDNESDAY, Calendar.THURSDAY,
                                                        Calendar.FRIDAY
                                                } ;

    /**
     * Builds the map of settings for an alarm profile, read from its workflow
     * expressions and templates.
     */
    public static HashMap getAlarmProfileInfo(String alarmProfileName) throws Exception {
        // The template ID is found by the profile name and the whole workflow is loaded once;
        // every DataObject read below comes from this single load.
        WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        long wfTemplateID=PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
        wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();
        HashMap alarmProHashMap=new HashMap();
        // Profile-wide expression names; addWorkFlowStatementTable and addNewAlarmProfile create
        // expressions under exactly these names, e.g. "Core_dur" for a profile named Core.
        String expProfileBasedOn=alarmProfileName+"_basedon";  
        String extDuration=alarmProfileName+"_dur";  
        String extDurationUnit=alarmProfileName+"_durUnit";
        
        String extExcludeWEnds=alarmProfileName+"_excWEnds";
        String extTimeFilterType=alarmProfileName+"_timeFilter";
        // Working variables reused by every rule branch; operatorVal keeps the value set by
        // whichever branch ran for the current rule and is read after the branches to pick the
        // operator label.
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
        // Column 2 of the Str_Const_Opr_Expr row holds the stored string; this value selects every
        // type-specific branch below.
        String profileBasedOn=(String)getStrExpRow(expProfileBasedOn,stringExpDO).get(2);

        alarmProHashMap.put("alarmProfileName",alarmProfileName);
        alarmProHashMap.put("profileBasedOn",profileBasedOn);
        
        // Only the number of rows matters: the loop advances this iterator once per rule and
        // otherwise finds each rule by the name "<profile>_(i)", so rules must be numbered 0 to
        // n-1 without gaps.
        Iterator noOfRulesItr = rulesDO.getRows("Rules_To_Statements");
        // A profile counts as scheduler-based when its "_timeFilter" expression exists, which
        // addWorkFlowStatementTable creates only for profiles added with a duration.
        Boolean isCalenScheduleAlarmProfs = isSchedulerBasedProfile(stringExpDO, extTimeFilterType);
        // Both SIP expressions must exist; getStrExpRow throws NullPointerException when a name is
        // missing.
        if (profileBasedOn.equals("SIPErrorCodes"))
        {
             // When Profile Based on SIPErrorCodes  
         
              Row sipOperatorRow = getStrExpRow(alarmProfileName+"_sipOperator",stringExpDO);
              Row sipCodeRow     = getStrExpRow(alarmProfileName+"_sipCode",stringExpDO);
              String sipOperator = (String)sipOperatorRow.get(2);
              alarmProHashMap.put("sipOperator",sipOperator);
              // "equals" profiles keep a full code, "like" profiles keep a code prefix plus an
              // optional exclusion; any other operator value adds only sipOperator to the map.
              if(sipOperator.equals("equals"))
              {
                alarmProHashMap.put("sipOperatorStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.equals"));
                alarmProHashMap.put("sipCodetxt",sipCodeRow.get(2));

              }
              else if (sipOperator.equals("like"))
              {
                alarmProHashMap.put("sipOperatorStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.like"));

                // -1 marks "no exclusion" and is displayed as an empty string; otherwise the
                // localized text is followed by the excluded code.
                String sipExclude = "-1";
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
                String sipExcludeStr = sipExclude.equals("-1") ? "" : bnd.getString("voip.server.util.AlarmProfileUtil.SIPError_msg")+sipExclude;

                alarmProHashMap.put("sipCodeComb",sipCodeRow.get(2));
                // The stored prefix is shown with "xx" appended, so a stored "4" appears as "4xx".
                alarmProHashMap.put("sipCodeCombStr",sipCodeRow.get(2)+"xx");
                alarmProHashMap.put("sipCodeExclude",sipExclude);
                alarmProHashMap.put("sipCodeExcludeStr",sipExcludeStr);
              }
        }

        // Incomplete-calls profiles keep no duration, so these lookups are skipped for them; every
        // other type must have both expressions or getIntExpRow and getStrExpRow throw.
        if(!profileBasedOn.equals("IncompleteCalls"))
        {
            // Duration is an integer expression; the unit is the text that getSchedulePeriod and
            // getDurationI18NKey compare with minute, hour and day.
            Row durationRow = getIntExpRow(extDuration,numericExpDO);
            Row durationUnitRow = getStrExpRow(extDurationUnit,stringExpDO);

            alarmProHashMap.put("duration",durationRow.get(2));
            alarmProHashMap.put("durationUnit",durationUnitRow.get(2));
            // getDurationI18NKey returns null for any unit other than minute, hour or day.
            alarmProHashMap.put("durationUnitStr",getDurationI18NKey((String)durationUnitRow.get(2)));
            
            // Several values are stored under two keys each (stH and startTimeHr, filterType and
            // filterTypeForRender) so either set of names can be read from the map.
            if(isCalenScheduleAlarmProfs)
            {
                // Getting schedule Based Params
                Row excludeWeekEndsRow = getStrExpRow(extExcludeWEnds,stringExpDO);
                Row timeFilterRow      = getStrExpRow(extTimeFilterType,stringExpDO);
            
                alarmProHashMap.put("durationSubmit",durationRow.get(2));     
                alarmProHashMap.put("excludeWeekEnds",excludeWeekEndsRow.get("STRING_CONSTANT"));
                alarmProHashMap.put("filterType",timeFilterRow.get("STRING_CONSTANT"));
                alarmProHashMap.put("filterTypeForRender",timeFilterRow.get("STRING_CONSTANT"));
                // Filter Type Conversion    
         
                String filterType = (String)timeFilterRow.get("STRING_CONSTANT");
                // Only the exact text "true" gives the empty label; any other stored value shows
                // the localized negation text.
                if(excludeWeekEndsRow.get("STRING_CONSTANT").equals("true"))
                {
                    alarmProHashMap.put("excludeWEnds","");
                }
                else
                {
                    alarmProHashMap.put("excludeWEnds",bnd.getString("voip.server.util.AlarmProfileUtil.Do_Not"));
                }
 
                // If the filter type is none of the four values below, both arrays keep null
                // entries and Integer.valueOf in the padding loop throws NumberFormatException;
                // getWorkingHours also leaves nulls when its lookup fails.
                String[] startAndEndTime = new String[4];
                String[] getWorkingHoursInMinutes = new String[2]; 
     
                if(filterType.equals("custom"))
                {
                    // Custom ranges come from the profile's own Working_Hours row, named the way
                    // addSchedular names it.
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
                    // Non-working-hour profiles show ADMIN_WORKHRS, the same range as working-hour
                    // ones, not the NONWHRS_START and NONWHRS_END rows their schedules use.
                    startAndEndTime = getWorkingHours("ADMIN_WORKHRS");
                    getWorkingHoursInMinutes = getWorkingHoursInMinutes("ADMIN_WORKHRS");
                }
                else if(filterType.equals("wholeDay"))
                {
                    // Whole-day profiles read the DEF_24HRS row.
                    startAndEndTime = getWorkingHours("DEF_24HRS");
                    getWorkingHoursInMinutes = getWorkingHoursInMinutes("DEF_24HRS");
                }                
                                   
                // Pads single digits for display, e.g. a start read as "9" and "5" becomes "09"
                // and "05", while "30" is left unchanged.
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
                alarmProHashMap.put("startTimeMin",startAndEndTime[1]);  
                alarmProHashMap.put("endTimeHr",startAndEndTime[2]);
                alarmProHashMap.put("endTimeMin",startAndEndTime[3]);
                // Minutes since midnight as strings, e.g. "570" for 09:30, taken straight from the
                // Working_Hours row.
                alarmProHashMap.put("startTime",getWorkingHoursInMinutes[0]);
                alarmProHashMap.put("endTime",getWorkingHoursInMinutes[1]);  
            }
       
       }
        int i = 0;
        while(noOfRulesItr.hasNext())
        {
          // Names built by addTemplateVarsforRule for rule i, e.g. "Core_(0)_Sev_Val" for the
          // first rule's severity expression.
          String expressionSeverity=alarmProfileName+"_("+i+")"+"_Sev_Val";
          String expressionMessage=alarmProfileName+"_("+i+")"+"_Msg_Val";
          String extTaskName=alarmProfileName+"_("+i+")"+"_Ext";
          String mailTemplateName=alarmProfileName+"_("+i+")"+"_Mail";
          String trapTemplateName=alarmProfileName+"_("+i+")"+"_Trap";
          Row severityRow=getIntExpRow(expressionSeverity,numericExpDO);

          // The severity expression is integer-typed and column 2 comes back as a Long; its int
          // value picks the localized label, with "-1" as the fallback text.
          long severityValue=(Long)severityRow.get(2);        
          alarmProHashMap.put("alarmSeverity_"+i,severityValue);
          alarmProHashMap.put("alarmSeverityStr_"+i,getSeverityMesssageI18NKey((int)severityValue,"-1"));  
 
         
          // Each rule's boolean expression carries the name addRule gave it through
          // constructNonDOExpression; column 1 of that row is the expression ID every lookup below
          // starts from.
          Criteria ruleExpCriteria = new Criteria(new Column("Expressions",2), alarmProfileName+"_("+i+")", 0);
          Row exprRow = boolExpDO.getRow("Expressions",ruleExpCriteria);
          Long ruleExpressionID  = (Long)exprRow.get(1); 

          if(profileBasedOn.equals("IncompleteCalls"))
          { 
             String isRepeatRuleExpr =alarmProfileName+"_("+i+")"+"_Repeat_Val";
             Row isRepeatRow         =getStrExpRow(isRepeatRuleExpr,stringExpDO);
             String isRepeatValue    = (String)isRepeatRow.get(2);
             // Severity 4 is the value getSeverityMesssageI18NKey labels Critical; only a critical
             // rule reports its repeat setting.
             if(severityValue == 4L)
             {
               alarmProHashMap.put("criticalRepeat",isRepeatValue);
               if(isRepeatValue.equals("Yes"))
               {
                // Records which rule index holds the critical repeat setting of Yes.
                alarmProHashMap.put("criticalRepeatIndex",(i+""));
                alarmProHashMap.put("criticalRepeatStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.IncompleCalls_Yes")); 
               }
               else if(isRepeatValue.equals("No"))
               {
                alarmProHashMap.put("criticalRepeatStr",bnd.getString("voip.alarm.jsp.AlarmProfileHandler.IncompleCalls_No")); 
               }    
             }
             // An incomplete-calls rule is a single comparison, so its numeric row is found
             // directly by the rule's expression ID; column 3 holds the operator code and column 4
             // the threshold.
             boolcri=new Criteria(new Column("Bool_Num_Comp_Const",1), ruleExpressionID,0);
             ruleExprRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolcri);
             operatorVal = (Integer)ruleExprRow.get(3);
             thresConstVal = (Long)ruleExprRow.get(4);
             alarmProHashMap.put("thresOperator_"+i,operatorVal);
             alarmProHashMap.put("thresConstVal_"+i,thresConstVal);
          }
          else if(profileBasedOn.equals("ALOC"))
          {
              // ALOC rules are "ALOC op c && ALOC != 0 && callCountThres > n": the top composed
              // row's column 2 points to a nested composed pair holding the threshold comparison,
              // and its column 4 to the call-count comparison read as thresConstTwoVal.
              boolCompsedCol = new Column("Bool_Composed_Expr",1);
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
                      // Scheduler-based call volume and talk time rules are "variable op c" joined
                      // with a second guard term, so only the left comparison under the composed
                      // row carries the threshold and operator.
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
                      // R Factor rules are either "RFactor op c && RFactor > 0" or, for a range,
                      // "RFactor > low && RFactor < high"; the left comparison supplies the
                      // operator and first constant in both shapes.
                      Object thresConstVals = null;
                      Object thresConstTwoVals = null;
                      boolComposedRow=getBoolComposedRow(ruleExpressionID, boolExpDO);
                      boolNumCol=new Column("Bool_Num_Comp_Const",1);
                      boolNumCri=new Criteria(boolNumCol,boolComposedRow.get(2),0);
                      boolNumRow=boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCri);

                      operatorVal=(Integer)boolNumRow.get(3);
                      thresConstVals     =  boolNumRow.get(4);
                      // Operator 11 is read as the single-comparison shape; any other left
                      // operator is read as a range whose upper bound comes from the right
                      // comparison, e.g. a stored range 60 to 80 gives thresConstVal_i 60 and
                      // thresConstBetRFACTORVal_i 80.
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
                       boolNumCriTwo=new Criteria(boolNumCol,boolComposedRow.get(4),0);
                       boolNumRowTwo=boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCriTwo);
                       thresConstTwoVal  =  (Long)boolNumRowTwo.get(4);
                       alarmProHashMap.put("thresConstBetRFACTORVal_"+i,thresConstTwoVal);
                      }
              }
              else if (profileBasedOn.equals("MOS"))
              {
                      // MOS rules have the same two shapes as R Factor, but their comparisons are
                      // read from Bool_Num_Comp_Decimal, since MOS thresholds are decimals such as
                      // 3.5.
                      Object thresConstVals = null;
                      Object thresConstTwoVals = null;
                      boolComposedRow=getBoolComposedRow(ruleExpressionID, boolExpDO);
                      boolDecimalCol=new Column("Bool_Num_Comp_Decimal",1);
                      boolDecimalCri=new Criteria(boolDecimalCol,boolComposedRow.get(2),0);
                      boolDecimalRow=boolExpDO.getRow("Bool_Num_Comp_Decimal",boolDecimalCri);

                      thresConstVals     =  boolDecimalRow.get(4);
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
                       thresConstTwoVals  =  boolDecimalRowTwo.get(4);
                       alarmProHashMap.put("thresConstBetMOSVal_"+i,thresConstTwoVals);
                      }
              }
              else if (profileBasedOn.equals("MOSTrend"))
              {
                     // getMOSTrendVars writes its keys into this same map and leaves the operator
                     // under "operatorVal", which is read back here because an Integer argument
                     // cannot be changed for the caller.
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
                   // Any remaining type is read as a single comparison whose numeric row is keyed
                   // directly by the rule's expression ID.
                   boolcri=new Criteria(new Column("Bool_Num_Comp_Const",1),ruleExpressionID,0);
                   ruleExprRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolcri);
                   operatorVal = (Integer)ruleExprRow.get(3);
              
                   if(profileBasedOn.equals("BandwidthUtilization"))
                   {
                    // Bandwidth thresholds are stored in base units and converted back for
                    // display, e.g. a stored 5242880 becomes 5 with the Mbps unit.
                    thresConstVal = (Long)ruleExprRow.get(4);        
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
              // ASR, average answer delay, call setup time and concurrent calls are "variable op c
              // && count > n": the composed row's column 2 points to the threshold comparison and
              // column 4 to the count comparison, read as thresConstTwoVal.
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
        
         // For the R Factor and MOS range shapes this is the operator of the left comparison, and
         // for MOS Trend the one getMOSTrendVars returned.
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
           alarmProHashMap.put("thresOperatorStr_"+i,(WELUtil.getRelationalOperatorString(operatorVal)));
         }
         // The rule's alarm message, column 2 of its "_Msg_Val" string expression.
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
        // Notifications count as enabled only when a "<profile>_(i)_Mail" task template exists;
        // addTemplateVarsforRule creates it only when the rule had a mailTo value.
        Row mailTemplateRow=taskDO.getRow("Templates",mailTemplateCri);

        // Retrieving the Mail to address
        List mailToList;
        if(mailTemplateRow!=null)
        {
          alarmProHashMap.put("isNotificationEnabled_"+i,"true");
          Long mailTemplateID=(Long)mailTemplateRow.get(1);
          Criteria mailToCntCri=new Criteria(new Column("Email_To_Address",1),mailTemplateID,0);
          // One address expression is read per Email_To_Address row of the mail template, named
          // "<profile>_(i)_Mail_toaddress_<n>" with n counting from 0; the rows themselves supply
          // only the count.
          Iterator rowCountItr=taskDO.getRows("Email_To_Address",mailToCntCri);
          int mailToCnt=0;
          mailToList = new ArrayList();
          while(rowCountItr.hasNext())
          {
              Row mailToRow=getStrExpRow(alarmProfileName+"_("+i+")"+"_Mail_toaddress_"+mailToCnt,stringExpDO);
              mailToList.add(mailToRow);
              rowCountItr.next();
              mailToCnt++;
          }
          // getMailIDString joins the stored values with commas; with no rows it yields null.
          alarmProHashMap.put("mailTo_"+i,getMailIDString(mailToList));
          // End of getting the mail to address
        }
        else
        {
          alarmProHashMap.put("isNotificationEnabled_"+i,"false");     
        }    
        
        // Checking for Trap Template presence and fetching values
        Criteria trapTemplateCri=new Criteria(new Column("Templates",2),trapTemplateName,0);
        // Trap notification is on only when a "<profile>_(i)_Trap" task template exists.
        Row trapTemplateRow=taskDO.getRow("Templates",trapTemplateCri);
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
        // The index and the iterator advance together, so after the loop i equals the number of
        // Rules_To_Statements rows, stored below as noOfRules.
        i++;
        noOfRulesItr.next();
    }
    alarmProHashMap.put("noOfRules",new Integer(i));
    alarmProHashMap.put("profileBasedOnStr",getProfileBasedOnStrI18N(profileBasedOn));
    OUT.log(Level.INFO," AlarmProfile HashMap return is " +alarmProHashMap);
    return alarmProHashMap;
 }

	/**
	 * True when any expression named "<profile>_sipExclude" exists, which
	 * addWorkFlowStatementTable creates only for "like" SIP profiles; the lookup goes through the
	 * cached persistence.
	 */
	public static boolean isSIPLikeHasExclude(String alarmProfileName) throws Exception {
		Column expColumn = new Column("Expressions", 2);
		Criteria expCriteria = new Criteria(expColumn, alarmProfileName+"_sipExclude", 0);
		ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
		DataObject sipLikeExprDO = rop.get("Expressions", expCriteria);
		if(sipLikeExprDO.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

    /**
     * Collects each MOS Trend rule's bounds: mos_zero_k is the lower bound and mos_one_k the upper
     * bound, with "0" as the lower bound for single-operator rules.
     */
    public static HashMap getMOSTrendUpdateTemplateVars(String alarmProfileName) throws Exception {
        HashMap mosValMap = new HashMap();
        HashMap alarmProHashMap = new HashMap();
        HashMap rulesHash = new HashMap();
        final WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        final long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
    	wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();
        DataObject boolExpDO = wfStrImpl.getBooleanExpObject();
        DataObject rulesDO = wfStrImpl.getRuleObject(); 
        Iterator noOfRulesItr = rulesDO.getRows("Rules_To_Statements");
        Row exprRow = null;
        Integer operatorVal = null;
        int j = 0;
        while (noOfRulesItr.hasNext()) {
            Criteria ruleExpCriteria = new Criteria(new Column("Expressions", 2), alarmProfileName+"_("+j+")", 0);
            exprRow = boolExpDO.getRow("Expressions", ruleExpCriteria);
            Long ruleExpressionID = (Long) exprRow.get(1);
            // alarmProHashMap is passed to every getMOSTrendVars call and returned each time, so
            // all rulesHash entries refer to one map; the per-rule keys ending in _k keep the
            // rules apart.
            rulesHash.put("rule_"+j,getMOSTrendVars(alarmProHashMap,boolExpDO,j,ruleExpressionID,operatorVal));
            j++;
            noOfRulesItr.next();
        }
        int numberOfRules = rulesHash.size();
        for(int k=0; k<numberOfRules; k++){
            HashMap tempHash = (HashMap) rulesHash.get("rule_"+k);
            // A range rule keeps its upper bound under thresConstBetMOSVal_k, e.g. a range 2.5 to
            // 3.5 gives mos_zero_k 2.5 and mos_one_k 3.5; a single rule gives "0" and its
            // threshold.
            if(tempHash.containsKey("thresConstBetMOSVal_"+k)){
                    mosValMap.put("mos_zero_"+k, tempHash.get("thresConstVal_"+k));
                    mosValMap.put("mos_one_"+k, tempHash.get("thresConstBetMOSVal_"+k));
            }else{
                    mosValMap.put("mos_zero_"+k, "0");
                    mosValMap.put("mos_one_"+k, tempHash.get("thresConstVal_"+k));
            }
        }
        return mosValMap;
    }

    /**
     * Fills the i-suffixed threshold keys of one MOS Trend rule into the given map and returns
     * that same map; the operatorVal argument is only overwritten locally, so the operator is
     * handed back under the "operatorVal" key.
     */
    public static HashMap getMOSTrendVars(HashMap alarmProHashMap, DataObject boolExpDO, int i, Long ruleExpressionID, Integer operatorVal) throws Exception{
        Object thresConstVals = null;
        Object thresConstTwoVals = null;
        Object thresOccurance = null;
        Row boolComposedFirstRow = getBoolComposedRow(ruleExpressionID,boolExpDO);
        // MOS Trend rules have two shapes: "zero op c && noOfTimesX > n", whose left child is a
        // decimal comparison, and "six > low && zero < high && noOfTimesX > n", whose left child
        // is another composed row; a null here selects the first shape.
        Row boolComposedSecRow = getBoolComposedRow(boolComposedFirstRow.get(2),boolExpDO);
        if(boolComposedSecRow == null){
                Column boolDecimalCol = new Column("Bool_Num_Comp_Decimal",1);
                Criteria boolDecimalCri = new Criteria(boolDecimalCol, boolComposedFirstRow.get(2), 0);
                Row boolDecimalRow = boolExpDO.getRow("Bool_Num_Comp_Decimal", boolDecimalCri);
                thresConstVals = boolDecimalRow.get(4);
                operatorVal = (Integer)boolDecimalRow.get(3);
                alarmProHashMap.put("thresOperatorOption_" + i, String.valueOf(operatorVal));
                alarmProHashMap.put("thresConstVal_" + i, thresConstVals);
                // In the single shape the option label is set to the less-than text whatever
                // operator code the row holds.
                alarmProHashMap.put("thresOperatorOptionStr_" + i,bnd.getString("voip.server.util.AlarmProfileUtil.LessThan_html"));
                Column boolNumCompConstCol = new Column("Bool_Num_Comp_Const",1);
                Criteria boolNumCompConstCri = new Criteria(boolNumCompConstCol, boolComposedFirstRow.get(4), 0);
                Row boolNumRow = boolExpDO.getRow("Bool_Num_Comp_Const", boolNumCompConstCri);
                // The right child is the occurrence comparison; its constant, the required count,
                // goes to thresConstTwoVal_i in both shapes.
                thresOccurance = boolNumRow.get(4);
                alarmProHashMap.put("thresConstTwoVal_" + i, thresOccurance);
        }else{
                Column boolDecimalCol = new Column("Bool_Num_Comp_Decimal",1);
                Criteria boolDecimalCri = new Criteria(boolDecimalCol, boolComposedSecRow.get(2), 0);
                Row boolDecimalRow = boolExpDO.getRow("Bool_Num_Comp_Decimal", boolDecimalCri);
                // In the range shape the six comparison gives the lower bound (thresConstVal_i)
                // and the zero comparison under column 4 the upper bound (thresConstBetMOSVal_i).
                thresConstVals = boolDecimalRow.get(4);
                operatorVal = (Integer)boolDecimalRow.get(3);
                Column boolNumCompConstCol = new Column("Bool_Num_Comp_Const",1);
                Criteria boolNumCompConstCri = new Criteria(boolNumCompConstCol, boolComposedFirstRow.get(4), 0);
                Row boolNumRow = boolExpDO.getRow("Bool_Num_Comp_Const", boolNumCompConstCri);
                thresOccurance = boolNumRow.get(4);
                alarmProHashMap.put("thresConstTwoVal_" + i, thresOccurance);
                alarmProHashMap.put("thresOperatorOption_" + i,"between");
                alarmProHashMap.put("thresConstVal_" + i, thresConstVals);
                alarmProHashMap.put("thresOperatorOptionStr_" + i,bnd.getString("voip.server.util.AlarmProfileUtil.between"));
                Criteria boolDecimalCriTwo = new Criteria(boolDecimalCol, boolComposedSecRow.get(4), 0);
                Row boolDecimalRowTwo = boolExpDO.getRow("Bool_Num_Comp_Decimal", boolDecimalCriTwo);
                thresConstTwoVals = boolDecimalRowTwo.get(4);
                alarmProHashMap.put("thresConstBetMOSVal_" + i, thresConstTwoVals);
        }
        // When the same map is reused across rules, this key holds the operator of the most
        // recently read rule.
        alarmProHashMap.put("operatorVal",operatorVal);
        return alarmProHashMap;
    }
	
	/**
	 * Existence test only: getRow returns null when no Expressions row has this name, and that
	 * null is taken as "not scheduler-based".
	 */
	public static boolean isSchedulerBasedProfile(DataObject strExpDO, String filterTypeExpName) throws Exception {
   		Column expColumn = new Column("Expressions", 2);
		Criteria expCriteria = new Criteria(expColumn, filterTypeExpName, 0);
		Row strExpRow = strExpDO.getRow("Expressions", expCriteria);
		if(strExpRow != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the composed-expression row whose column 1 equals exprID, or null when that ID
	 * belongs to a plain comparison, which getMOSTrendVars uses to tell its two rule shapes apart.
	 */
	public static Row getBoolComposedRow(Object exprID, DataObject boolExpDO) throws Exception {
		Column boolCompsedCol = new Column("Bool_Composed_Expr",1);
        Criteria boolcri = new Criteria(boolCompsedCol, exprID, 0);
        return boolExpDO.getRow("Bool_Composed_Expr", boolcri);
	}
	
	/**
	 * Maps a stored key to the English display name; keys whose display text equals the key (ALOC,
	 * ASR, Jitter, MOS) and unknown values come back unchanged.
	 */
	public static String getProfileBasedOnStr(String profileBasedOn) {
		if(profileBasedOn.equals("IncompleteCalls")) { profileBasedOn = "Incomplete Calls"; }
		else if(profileBasedOn.equals("AverageAnswerDelay")) { profileBasedOn = "Average Answer Delay"; }
		else if(profileBasedOn.equals("BandwidthUtilization")) { profileBasedOn = "Voice Bandwidth Utilization"; }
		else if(profileBasedOn.equals("CallSetUpTime")) { profileBasedOn = "Call SetUp Time"; }
		else if(profileBasedOn.equals("SIPErrorCodes")) { profileBasedOn = "SIP Error Codes"; }
		else if(profileBasedOn.equals("PacketLoss")) { profileBasedOn = "Packet Loss"; }
		else if(profileBasedOn.equals("CallVolume")) { profileBasedOn = "Call Volume "; }
		else if(profileBasedOn.equals("DisconnectTime")) { profileBasedOn = "Disconnect Time"; }
		else if(profileBasedOn.equals("TalkTime")) { profileBasedOn = "Talk Time"; }
		else if(profileBasedOn.equals("RFactor")) { profileBasedOn = "R Factor"; }
		else if(profileBasedOn.equals("MOSTrend")) { profileBasedOn = "MOS Trend"; }
		else if(profileBasedOn.equals("ConcurrentCalls")) { profileBasedOn = "Concurrent Calls"; }
		return profileBasedOn;
	}
    /**
     * Localized counterpart of getProfileBasedOnStr; an unknown key is returned as given.
     */
    public static String getProfileBasedOnStrI18N(String profileBasedOn) {
		if(profileBasedOn.equals("IncompleteCalls")) { profileBasedOn = INCOMPLETE_CALLS_I18N; }
		else if(profileBasedOn.equals("ALOC")) { profileBasedOn = ALOC_I18N; }
		else if(profileBasedOn.equals("ASR")) { profileBasedOn = ASR_I18N; }
		else if(profileBasedOn.equals("AverageAnswerDelay")) { profileBasedOn = AVG_ANS_DELAY_I18N; }
		else if(profileBasedOn.equals("BandwidthUtilization")) { profileBasedOn = BANDWIDTH_UTILIZATION_I18N; }
		else if(profileBasedOn.equals("CallSetUpTime")) { profileBasedOn = CALL_SETUP_TIME_I18N; }
		else if(profileBasedOn.equals("SIPErrorCodes")) { profileBasedOn = SIP_ERROR_CODES_I18N; }
		else if(profileBasedOn.equals("Jitter")) { profileBasedOn = JITTER_I18N; }
		else if(profileBasedOn.equals("PacketLoss")) { profileBasedOn = PACKET_LOSS_I18N; }
		else if(profileBasedOn.equals("MOS")) { profileBasedOn = MOS_I18N; }
		else if(profileBasedOn.equals("CallVolume")) { profileBasedOn = CALL_VOLUME_I18N; }
		else if(profileBasedOn.equals("DisconnectTime")) { profileBasedOn = DISCONNECT_TIME_I18N; }
		else if(profileBasedOn.equals("TalkTime")) { profileBasedOn = CALL_VOLUME_MINUTES_I18N; }
		else if(profileBasedOn.equals("RFactor")) { profileBasedOn = RFACTOR_I18N; }
		else if(profileBasedOn.equals("MOSTrend")) { profileBasedOn = MOS_TREND_I18N; }
		else if(profileBasedOn.equals("ConcurrentCalls")) { profileBasedOn = CONCURRENT_CALLS_I18N; }
		return profileBasedOn;
	}
	
	/**
	 * Reads PROFILEBASEDON from the profile's AlarmProfile row, which must exist or the chained
	 * getRow call throws. Delete and export paths pass true to get the raw key they build schedule
	 * names from; false gives the English display name.
	 */
	public static String getProfileBasedOn(String alarmProfileName, boolean isDeleteOpr) throws Exception {
		Column alarmProfCol = new Column("AlarmProfile", "PROFILENAME");
		Criteria alarmProfCri = new Criteria(alarmProfCol, alarmProfileName, 0);
		String profileBasedOn = (String) VoIPCommonUtil.CACHEDPERSISTENCE.get("AlarmProfile", alarmProfCri).getRow("AlarmProfile").get("PROFILEBASEDON");
		if(isDeleteOpr) {
			return profileBasedOn;
		}
		profileBasedOn = getProfileBasedOnStr(profileBasedOn);
		return profileBasedOn;
	}
    /**
     * Same lookup, but false yields the localized display name; the third argument is not read.
     */
    public static String getProfileBasedOn(String alarmProfileName, boolean isDeleteOpr,boolean isi18N) throws Exception {
		Column alarmProfCol = new Column("AlarmProfile", "PROFILENAME");
		Criteria alarmProfCri = new Criteria(alarmProfCol, alarmProfileName, 0);
		String profileBasedOn = (String) VoIPCommonUtil.CACHEDPERSISTENCE.get("AlarmProfile", alarmProfCri).getRow("AlarmProfile").get("PROFILEBASEDON");
		if(isDeleteOpr) {
			return profileBasedOn;
		}
		profileBasedOn = getProfileBasedOnStrI18N(profileBasedOn);
		return profileBasedOn;
	}

	/**
	 * The number of Rules_To_Statements rows, one per rule added by addRule.
	 */
	public static int getCountOfThresDefInProfile(String alarmProfileName) throws Exception {
		final WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        final long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
    	wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();
        DataObject rulesDO = wfStrImpl.getRuleObject();
		int noOfThresoldDef = 0;
		noOfThresoldDef = rulesDO.size("Rules_To_Statements");
		return noOfThresoldDef;
	}
	
	/**
	 * Two lookups: the Expressions row with this name gives the ID in column 1, and the
	 * Str_Const_Opr_Expr row with that ID is returned; a missing name makes getRow return null and
	 * the chained get throws NullPointerException.
	 */
	public static Row getStrExpRow(String expName, DataObject stringExpDO) throws Exception{
		Column expColumn = new Column("Expressions", 2);
		Criteria expCriteria = new Criteria(expColumn, expName, 0);
		Long reqExpID = (Long) stringExpDO.getRow("Expressions", expCriteria).get(1);

		Column reqStrColumn = new Column("Str_Const_Opr_Expr", 1);
		Criteria reqStrCri = new Criteria(reqStrColumn, reqExpID, 0);
		return stringExpDO.getRow("Str_Const_Opr_Expr", reqStrCri);	
	}
	
	/**
	 * Integer counterpart of getStrExpRow, reading Int_Const_Opr_Expr from the numeric part of the
	 * loaded workflow.
	 */
	public static Row getIntExpRow(String expName, DataObject numericExpDO) throws Exception{
		Column expColumn = new Column("Expressions", 2);
		Criteria expCriteria = new Criteria(expColumn, expName, 0);
		Long reqExpID = (Long) numericExpDO.getRow("Expressions", expCriteria).get(1);

		Column reqIntColumn = new Column("Int_Const_Opr_Expr", 1);
		Criteria reqIntCri = new Criteria(reqIntColumn, reqExpID, 0);
		return numericExpDO.getRow("Int_Const_Opr_Expr", reqIntCri);
	}
	
	/**
	 * Reverses the multiplication in addRule: divides by 1024 once, then again each time the value
	 * is still above 1024, up to Gbps. E.g. 5242880 becomes 5120 Kbps, then 5 Mbps; 1048576 stops
	 * at 1024 Kbps because the test is strictly greater. Integer division drops remainders.
	 */
	public static HashMap getBandWidthVal(long thresVal) {
		HashMap bwHash = new HashMap();
		String bwUnit = "Kbps";
        String bwUniti18Nstr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.Kbps");
		thresVal = thresVal / 1024;
		if(thresVal > 1024) {
			thresVal = thresVal / 1024;
			bwUnit = "Mbps";
            bwUniti18Nstr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.Mbps");
			if(thresVal > 1024) {
				thresVal = thresVal / 1024;
				bwUnit = "Gbps";
                bwUniti18Nstr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.Gbps");
			}
		}
		bwHash.put("thresVal", new Long(thresVal));
		bwHash.put("bwUnit", bwUnit);
		bwHash.put("bwUnitStr", bwUniti18Nstr);
		return bwHash;
	} 
	
	/**
	 * Reads SeverityInfo through the cached persistence, with a criterion on column 2 against
	 * "Clear" and a sort on column 1 whose sort flag is false.
	 */
	public static DataObject getSeverity() throws Exception {
		DataObject severityInfoDO = null;
		
        ReadOnlyPersistence persistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		Column columnSevMes = new Column("SeverityInfo",2);
        Column allColumn = new Column("SeverityInfo","*");
        Column columnSevVal = new Column("SeverityInfo",1);
        Criteria criteria = new Criteria(columnSevMes,"Clear",1);
        Table sevTable = new Table("SeverityInfo");
        SelectQuery selectQuery = new SelectQueryImpl(sevTable);
        SortColumn sortColumn=new SortColumn(columnSevVal,false);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(allColumn);
        selectQuery.setCriteria(criteria);
        severityInfoDO = persistence.get(selectQuery);
		return severityInfoDO; 
	}
	
	/**
	 * getValue matches the condition row on column 1 and returns column 2 of the matching row from
	 * the set getSeverity returns.
	 */
	public static String getSeverityMsg(int severityID) throws Exception {
		DataObject severityDO = null;
		severityDO = getSeverity();
        Row conditionRow = new Row("SeverityInfo");
        conditionRow.set(1, severityID);
        return (String)severityDO.getValue("SeverityInfo", 2, conditionRow);
	}
	
    /**
     * "SNIFFER" mode lists all 16 types; any other mode lists 11, leaving out incomplete calls,
     * call setup time, bandwidth utilization, SIP error codes and concurrent calls. The order
     * matches getAllProfileBasedOn.
     */
    public static String[] getAllProfileBasedOnI18N(String opMode) {
        if (opMode.equals("SNIFFER")) {
            String[] profileBasedOn = {INCOMPLETE_CALLS_I18N, ALOC_I18N, ASR_I18N, AVG_ANS_DELAY_I18N,
                    CALL_SETUP_TIME_I18N, BANDWIDTH_UTILIZATION_I18N, SIP_ERROR_CODES_I18N,
                    JITTER_I18N, PACKET_LOSS_I18N, MOS_I18N, MOS_TREND_I18N, RFACTOR_I18N,
                    CALL_VOLUME_I18N, DISCONNECT_TIME_I18N, CALL_VOLUME_MINUTES_I18N, CONCURRENT_CALLS_I18N};
            return profileBasedOn;
        } else {
            String[] profileBasedOn = {ALOC_I18N, ASR_I18N, AVG_ANS_DELAY_I18N, JITTER_I18N,
                    PACKET_LOSS_I18N, MOS_I18N, MOS_TREND_I18N, RFACTOR_I18N,
                    CALL_VOLUME_I18N, DISCONNECT_TIME_I18N, CALL_VOLUME_MINUTES_I18N};
            return profileBasedOn;
        }

    }
	
	/**
	 * English display names in the same order as getAllProfileBasedOnI18N; "Call Volume " keeps
	 * its trailing space.
	 */
	public static String[] getAllProfileBasedOn(String opMode) {
		if (opMode.equals("SNIFFER")) {
			String[] profileBasedOn = {"Incomplete Calls", "ALOC", "ASR", "Average Answer Delay",
					"Call SetUp Time", "Voice Bandwidth Utilization", "SIP Error Codes",
					"Jitter", "Packet Loss", "MOS", "MOS Trend", "R Factor", "Call Volume ", "Disconnect Time", "Talk Time",
                    "Concurrent Calls"};
			return profileBasedOn;
		} else {
			String[] profileBasedOn = {"ALOC", "ASR", "Average Answer Delay", "Jitter",
										"Packet Loss", "MOS", "MOS Trend", "R Factor", "Call Volume ", "Disconnect Time", "Talk Time"};
			return profileBasedOn;
		}
	}

    /**
     * The Templates ID looked up by name; addNewWorkFlow uses this same ID for the AlarmProfile
     * row, which the XML exports look up with it.
     */
    public static Long getProfileID(String profileName) throws Exception{
      ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
      Column templatesColumn=new Column("Templates",2);
      Criteria tempCriteria=new Criteria(templatesColumn,profileName,0);
      Long profileID = (Long)readOnlyPersistence.get("Templates", tempCriteria).getRow("Templates").get(1);
      return profileID;
    }

        /**
         * To delete an Alarm Profile
         * @param alarmProfileName
         * @return
         * @throws Exception
         */
        public static boolean deleteAlarmProfile (String alarmProfileName) throws Exception
        {
                // When the work fails, it is rolled back and the failure is logged and thrown on.
                TransactionManager transactionManager = DataAccess.getTransactionManager();
                try
                {
                        // Both the schedule removal and the workflow deletion run between begin
                        // and commit; any exception rolls back and is rethrown.
                        transactionManager.begin();
                        // The raw key is needed here because schedule names are built from it.
                        String profileBasedOn = getProfileBasedOn (alarmProfileName, true);
                        if( profileBasedOn.equals("IncompleteCalls") )
                        {
                            //remove profileID from Profile List present in GenerateAlarmTask class:
                            Long alarmProfileID = AlarmProfileUtil.getProfileID(alarmProfileName);
                            // The profile's ID is removed from GenerateAlarmTask's profile list
                            // before its rows are deleted.
                            GenerateAlarmTask.removeProfileIDfromList(alarmProfileID);
                            // This profile's own AlarmProfile row still exists here, so a count of
                            // one or less means no other incomplete-calls profile shares the
                            // "IncompleteCalls" schedule.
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
                            // deleteScheduler unschedules and marks rows deleted; the returned
                            // DataObject is written here.
                            DataObject scheduleDO_TODEL = deleteScheduler (alarmProfileName, profileBasedOn);
                            VoIPCommonUtil.updateDOInPersistence (scheduleDO_TODEL);
                        }

                        WELUtil.deleteWorkflow (alarmProfileName);
                        transactionManager.commit();
                        
                        OUT.log (Level.INFO, alarmProfileName + " - Alarm Profile deleted successfully.");
                }
                catch (Exception exp)
                {
                        OUT.log (Level.SEVERE, alarmProfileName + " - Alarm Profile deletion Failed.", exp);
                        // Rolls back, then rethrows the original exception after logging it.
                        transactionManager.rollback();
                        throw exp;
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
                // Unschedules the day schedulers, then gathers the Schedule rows and, for custom
                // filters, the profile's Working_Hours row into one DataObject marked for
                // deletion, which the caller must persist.
                Persistence persistence = VoIPCommonUtil.PERSISTENCE;
                DataObject scheldule_TODEL_DO = new WritableDataObject();
                /** check weekEnd is exclude or not from the condition */
                String excludeWeekEndsExprName = alarmProfileName + "_excWEnds";
                Row strExprExWEndsRow = getStrConstOprExprConstant(excludeWeekEndsExprName);
                // Only the exact text "true" counts as excluded weekends, as in addSchedular.
                boolean isExcWeekEndsEnabled = strExprExWEndsRow.get("STRING_CONSTANT").equals("true") ? true : false;
                
                /* To get timeFilterType */
                String filterTypeExpName = alarmProfileName+"_timeFilter";
                Row strExprFilterRow = getStrConstOprExprConstant(filterTypeExpName);
                String filterType = (String) strExprFilterRow.get("STRING_CONSTANT");
                
                // These three filters create one set of day schedules named
                // "<profile>_<basedOn>_<day>"; non-working hours create two, with _START or _END
                // before the day, and any other value unschedules nothing.
                if (filterType.equals("custom") || filterType.equals("workHr") || filterType.equals("wholeDay"))
                {                       
                	/** Deleting the schedulers from the job table*/
                	callUnscheduleScheduler(alarmProfileName, alarmProfileName+"_"+profileBasedOn, isExcWeekEndsEnabled);            	
                }
                else if (filterType.equals("nonworkHour"))
                {
                	/** Deleting the schedulers from the job table*/
                	callUnscheduleScheduler(alarmProfileName, alarmProfileName+"_"+profileBasedOn+"_START", isExcWeekEndsEnabled);
                	callUnscheduleScheduler(alarmProfileName, alarmProfileName+"_"+profileBasedOn+"_END", isExcWeekEndsEnabled);
                }
                /*** To delete the schedule entry in DB */
                String schedulerNameStartWith = alarmProfileName+"_"+profileBasedOn+"_";
                Column  scheCol = new Column("Schedule" ,2);
                Criteria schCri = new Criteria(scheCol, schedulerNameStartWith, 10);
                scheldule_TODEL_DO  = persistence.get("Schedule", schCri);
                // deleteRows with this criterion marks the Schedule rows it selects as deleted
                // inside scheldule_TODEL_DO; the database changes only when the caller persists
                // it.
                Criteria dummyCri = new Criteria(new Column("Schedule", "SCHEDULE_ID"), "-1", 1);
                scheldule_TODEL_DO.deleteRows("Schedule", dummyCri);              

                /** To delete the working hours entry in DB*/
                if (filterType.equals("custom"))
                {
                    /** To delete BusinessHour table entry as we donot need it */
                    String workingHourName = alarmProfileName+"_"+profileBasedOn;             
                    // Only custom filters own a Working_Hours row, named "<profile>_<basedOn>";
                    // the shared rows used by the other filters are left in place.
                    Column workHrsCol = new Column ("Working_Hours", "WORKING_HOURS_NAME");
                    Criteria workHrsCri = new Criteria (workHrsCol, workingHourName, 0);
                    DataObject workingHoursDO = persistence.get("Working_Hours", workHrsCri);
                    Row workingHrRow = workingHoursDO.getRow("Working_Hours");
                    workingHoursDO.deleteRow (workingHrRow);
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
		// Index 0 is Sunday and index 6 Saturday, so with weekends excluded this unschedules the
		// same five days addDailyScheduler took from WEEK_DAYS; the name ends in the Calendar day
		// value, e.g. "Core_Jitter_2" for Monday.
		for (int i = 0; i < ALL_WEEK_DAYS.length; i++)
		{
                        if (isExcWeekEndsEnabled && (i == 0 || i == 6)) 
                        {
                        	continue;
                        }

                	String schedulersName = schedulerName +"_"+ ALL_WEEK_DAYS[i];
                	/*** delete the schedule and scheduler related tables */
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
            // Same name-to-ID-to-row lookup as getStrExpRow, but through the cached persistence
            // rather than a loaded workflow, so callers without a loaded workflow such as
            // deleteScheduler can use it.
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
            // Deletes every existing rule, re-adds the rules from ruleInfo into the same Rules
            // row, optionally rebuilds the schedules and profile-wide values, and writes all of it
            // between begin and commit; any failure is rolled back and replaced by an Exception
            // carrying only the status message.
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
                // The rule count is read before any rule is deleted, so each "<profile>_(i)" from
                // 0 to count-1 is found and removed.
                int noOfRules = getCountOfThresDefInProfile(alarmProfileName);
                for (int i = 0; i < noOfRules; i++)
                {
                        // delete rules
                        Column ruleExpColumn = new Column("Expressions",2);
                        Criteria ruleExpCriteria = new Criteria(ruleExpColumn, alarmProfileName+"_("+i+")", 0);
                        Row exprRow = boolExpDO.getRow("Expressions", ruleExpCriteria);
                        Long boolExprID = (Long) exprRow.get(1);
                        // The rule name without a suffix is passed so deleteRule can derive its
                        // _Sev, _Msg, _Ext, _Mail, _Trap and type-specific task names.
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
                // isUpdate true makes addRule reuse the profile's existing Rules row instead of
                // creating a new unit.
                DataObject updatedRuleDO = addRule (workFlowDO, ruleInfo, profileBasedOn, alarmProfileName, workFlowTemplatesID, isBandWidthUtilBased, true);
                //scheduler data:
                String duration = null;
                String durationUnit = null;
                // The schedules and duration values are rebuilt only when the caller supplies a
                // duration; the old day schedules are unscheduled and written out as deleted
                // before new ones are added.
                if ((String) alarmProfileValue.get("duration")!= null && !profileBasedOn.equals("Incomplete Calls"))
                {
                        // delete the existing scheduler and create new-one
                        duration = (String) alarmProfileValue.get("duration");
                        durationUnit = (String) alarmProfileValue.get("durationUnit");
                        DataObject schedule_TODEL_DO = deleteScheduler (alarmProfileName, profileBasedOn);
                        VoIPCommonUtil.updateDOInPersistence (schedule_TODEL_DO);
                        // E.g. duration "2" with unit "hour" gives a 60-minute period.
                        int schedulePeriod = getSchedulePeriod (duration, durationUnit);
                        addSchedular (alarmProfileName, profileBasedOn, schedulePeriod, alarmProfileValue);
                        String extDuration = alarmProfileName+"_dur";
                        String extDurationUnit = alarmProfileName+"_durUnit";
                        String extExcludeWeekEnds = alarmProfileName+"_excWEnds";
                        String extTimeFilterType = alarmProfileName+"_timeFilter";

                        String excludeWeekEndsValue = (String) alarmProfileValue.get("excludeWeekEnds");
                        String timeFilterTypeValue = (String) alarmProfileValue.get("timeFilterType");

                        DataObject durationDO = new WritableDataObject();
                        // updateIntConstOprExp does not use the DataObject passed in and returns
                        // the one it fetched, so only its return value carries the change; a
                        // non-numeric duration throws there.
                        durationDO = updateIntConstOprExp (durationDO, extDuration, duration);

                        updatedRuleDO.merge(durationDO);

                        // Each call merges its updated row into updatedRuleDO, which is persisted
                        // once below.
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
                // The original exception is printed and logged by message only; callers receive
                // just the status text.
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
                // Fetches the named expression and its Str_Const_Opr_Expr row through the writable
                // persistence, sets column 2 and merges the changed row into parentDO; nothing is
                // saved until the caller persists parentDO. A null value is stored as the text
                // "null" by String.valueOf.
                DataObject doToUpdated  = new WritableDataObject();
                Persistence persistence = VoIPCommonUtil.PERSISTENCE;
                Criteria expCriteria = new Criteria(new Column("Expressions",2), expressionName, 0);
                doToUpdated = persistence.get("Expressions", expCriteria);
                Long reqExpID = (Long) doToUpdated.getRow("Expressions").get(1);

                Column reqStrColumn = new Column("Str_Const_Opr_Expr",1);
                Criteria reqStrCri = new Criteria(reqStrColumn, reqExpID, 0);
                doToUpdated = persistence.get("Str_Const_Opr_Expr", reqStrCri);            
                Row rowToUpdate = doToUpdated.getRow("Str_Const_Opr_Expr", reqStrCri);
                rowToUpdate.set(2, String.valueOf(valueToUpdate));
                doToUpdated.updateRow(rowToUpdate);
                parentDO.merge(doToUpdated);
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
                // The incoming DataObject is replaced by the fetched one, so callers must use the
                // return value; the new value is parsed with Integer.valueOf, and a non-numeric
                // string throws NumberFormatException.
                Persistence persistence = VoIPCommonUtil.PERSISTENCE;
                Criteria expCriteria = new Criteria(new Column("Expressions",2), expressionName, 0);
                doToUpdated = persistence.get("Expressions", expCriteria);
                Long reqExpID = (Long) doToUpdated.getRow("Expressions", expCriteria).get(1);

                Column reqIntColumn = new Column("Int_Const_Opr_Expr",1);
                Criteria reqIntCri = new Criteria(reqIntColumn, reqExpID, 0);
                doToUpdated = persistence.get("Int_Const_Opr_Expr", reqIntCri);

                Row rowToUpdate = doToUpdated.getRow("Int_Const_Opr_Expr", reqIntCri);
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
            // For each entry "rule0" to "rule<n-1>" in ruleInfo, builds and stores the threshold
            // expression, then adds the rule's tasks and statement chain to workFlowDO; the index
            // i becomes both the "<profile>_(i)" name and the increment that chooses occurrence
            // variables.
            ReadOnlyPersistence readOnlypersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
            Object workFlowUnitID_RuleID = null;
            if (isUpdate)
            {
                // An existing profile has one Rules row, and column 1 of it is the unit ID every
                // new rule is attached to.
                Row rulesRow = workFlowDO.getRow("Rules");
                workFlowUnitID_RuleID = rulesRow.get(1);
            }
            else
            {
                // A new profile gets a fresh Workflow_Unit whose ID becomes the Rules row's ID.
                workFlowUnitID_RuleID = addworkFlowUnitTable(workFlowDO);
                addRulesTable(workFlowDO, workFlowUnitID_RuleID,workFlowTemplatesID);
            }

            // ruleInfo must hold only rule entries keyed rule0, rule1 and so on; a gap makes get
            // return null and the next line throws.
            for (int i = 0; i < ruleInfo.size(); i++)
            { 
                HashMap ruleValues = (HashMap)ruleInfo.get("rule"+i);
                String thresVariableName = profileBasedOn;
                String operatorValue = (String) ruleValues.get("operatorValue");
                String constantValue = (String) ruleValues.get("constantValue");                
                String constantTwoValue = null;
                String betweenOprSecVal = null;
                // A range is signalled only by the presence of betweenOprSecVal, whatever
                // operatorValue says.
                boolean isBetweenOprUsed = ruleValues.containsKey("betweenOprSecVal") ? true : false;

                if (isBandWidthUtilBased)
                {
                        String bwUnits = (String) ruleValues.get("bwUnits");
                        // Converts to base units, e.g. "5" with Mbps becomes 5 × 1048576 =
                        // "5242880"; getBandWidthVal converts it back when the profile is read. An
                        // unknown unit multiplies by 0.
                        constantValue =  String.valueOf(Long.valueOf(constantValue) * getBandwidthUnitVal(bwUnits));
                }
                else if (profileBasedOn.equals("CallSetUpTime")|| profileBasedOn.equals("ALOC") || profileBasedOn.equals("ASR") || profileBasedOn.equals("AverageAnswerDelay") || profileBasedOn.equals("MOSTrend") || profileBasedOn.equals("ConcurrentCalls"))
                {
                    // These types build two-term expressions whose second constant is a count
                    // threshold.
                    constantTwoValue = (String) ruleValues.get("constantTwoValue");
                }
                
                if (isBetweenOprUsed)
                {
                    betweenOprSecVal = (String) ruleValues.get("betweenOprSecVal");
                }

                HashMap tempHash = new HashMap();
                // The expression is named "<profile>_(i)", the name getAlarmProfileInfo and
                // updateAlarmProfile look it up by; profileID is passed as null, so no earlier
                // expression is deleted here.
                tempHash = constructNonDOExpression (readOnlypersistence, alarmProfileName+"_("+i+")", workFlowTemplatesID,
                    thresVariableName, operatorValue, constantValue, null, constantTwoValue, betweenOprSecVal, i);
                Long expressID = (Long) tempHash.get("exprID");
                String executionClass = "com.adventnet.voip.server.alarm.GenerateAlarmTask";
                // workFlowDO is replaced by the returned DataObject, which carries the statement
                // rows added for this rule.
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
            // Task names for rule "<profile>_(i)": the same stems addTemplateVarsforRule used,
            // without the "_Val" expression suffix.
            String alarmSeverityName = alarmProfileName + "_Sev";
            String alarmMessageName = alarmProfileName + "_Msg";
            String alarmExternalTaskName = alarmProfileName + "_Ext";
            String alarmMailTaskName = alarmProfileName + "_Mail";
            String alarmTrapTaskName = alarmProfileName + "_Trap";
                
            // The type comes from the profile's AlarmProfile row, so that row must still exist
            // when a rule is deleted.
            String profileBasedOn = getProfileBasedOn(orgAlarmProfileName, true);
            WELUtil.deleteTask(alarmSeverityName, true);
            WELUtil.deleteTask(alarmMessageName, true);
            WELUtil.deleteTask(alarmExternalTaskName, true);
            WELUtil.deleteTask(alarmMailTaskName, true);
            WELUtil.deleteTask(alarmTrapTaskName, true);
            // Only these types have the extra update task created by addTemplateVarsforRule, so
            // only they delete it.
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
            // Removes the rule's boolean expression through WELUtil by its ID.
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

            // A supplied profileID becomes the template ID instead of a generated one.
            if (alarmProfileValue.containsKey("profileID"))
            {
                profileID = alarmProfileValue.get("profileID");
            }

            // The presence of a duration key, even with a null value, makes the profile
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
            
            // Any Templates row with this name blocks the addition, and the name check runs before
            // the transaction begins.
            templatesDO = readOnlypersistence.get("Templates", criteria);
            if (templatesDO.containsTable("Templates"))
            {
                statusMessage = "Already an Alarm Profile defined with the same name - "+ alarmProfileName;
                OUT.log(Level.SEVERE, " Alarm Profile Addition Failed ", statusMessage);
                throw new Exception(statusMessage);
            }

            // Rows are only built in memory here; the shared template ID is read back from column
            // 1 of Workflow_Templates.
            workFlowDO =  addNewWorkFlow(alarmProfileName, isSchedularBased, profileID, profileBasedOn);
            workFlowTempID = workFlowDO.getRow("Workflow_Templates").get(1);
    
            if(!isDataObjectBasedProfile) //not dataobject based profile
            {
               // Adds the type-specific variables the threshold expressions will reference.
               workFlowDO = addTempVar(workFlowDO, profileBasedOn, workFlowTempID);
            }
          
            try
            {
                transactionManager.begin();
                
                // The DataObject returned by the write replaces the local one, and later steps
                // read rows and IDs from it.
                workFlowDO =  VoIPCommonUtil.addDOInPersistence(workFlowDO);
    
                /* To get the Template ID Corresponding to the Template Name */
                DataObject templateDO = readOnlypersistence.get("Templates", criteria);
                // The template ID is read back by name from the stored rows.
                workFlowTemplatesID = (Long) templateDO.getRow("Templates").get(1);
    
                HashMap newHash = new HashMap();
                // Creates the update task that stores the quoted profile type in the
                // "<profile>_basedon" expression, which getAlarmProfileInfo reads first.
                Long updateTempVarTaskID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, (alarmProfileName+"_basedon"), "profileBasedOn", alarmProfileName+"_basedon", VoIPCommonUtil.addQuotes(profileBasedOn), newHash, newHash);
                
                // The only Workflow_Statements row so far, added by addNewWorkFlow with no next
                // statement, is pointed at this new statement, so the basedon update follows the
                // template's first statement.
                Object updateTempVarStatID = addStatementsTable(workFlowDO);
                
                Row workFlowStatRow = workFlowDO.getRow("Workflow_Statements");
                workFlowStatRow.set(4, updateTempVarStatID);
                workFlowDO.updateRow(workFlowStatRow);
                
                if (!isDataObjectBasedProfile) //not dataobject based
                {
                    // Continues the chain from that statement through the profile-wide updates to
                    // the external task, whose row is left with no next statement.
                    addWorkFlowStatementTable(workFlowDO, workFlowTemplatesID, isSchedularBased, alarmProfileValue, updateTempVarTaskID, updateTempVarStatID);
                }
                else // dataobject based
                {
                    addWorkFlow_StatementsTable(workFlowDO, workFlowTemplatesID, updateTempVarStatID, updateTempVarTaskID, null);
                }
                
                // isUpdate false makes addRule create the Rules unit; rule 0 links it after the
                // tail left above.
                workFlowDO = addRule (workFlowDO, ruleInfo, profileBasedOn, alarmProfileName, workFlowTemplatesID, isBandWidthUtilBased, false ); // here isUpdate flag is false as use add DO
                workFlowDO = VoIPCommonUtil.updateDOInPersistence (workFlowDO);
    
                // Schedules are added after the rules are written; incomplete-calls profiles
                // without a duration use one shared periodic schedule instead.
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
                        // This profile's AlarmProfile row was written above, so the check reports
                        // more than one row only when another incomplete-calls profile exists.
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
                // The cause is logged and replaced by an Exception carrying only the status
                // message.
                throw new Exception (statusMessage);
            }
    
            OUT.log(Level.INFO, statusMessage);
            return statusMessage;        
        }

    /**
     * Counts AlarmProfile rows whose column 3 equals "IncompleteCalls"; returns true only for two
     * or more, and any exception is printed and treated as false. Both callers run while their own
     * profile's row is present.
     */
    private static boolean isIncomCallsAlarmProfExist()
    {
        try{
            ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
            Column col = new Column("AlarmProfile",3);
            Criteria cri = new Criteria(col,"IncompleteCalls",0);
            DataObject templateVarDO = readOnlyPersistence.get("AlarmProfile",cri);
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
        // The period comes from the INCOMPLETE_CALLS_SCH_TIME server property, in seconds; a
        // missing or non-numeric value makes Integer.valueOf throw.
        Integer periodicTime = Integer.valueOf(VoIPCommonUtil.getServerPropsValue("INCOMPLETE_CALLS_SCH_TIME"));
        String scheduleName = "IncompleteCalls";
        WritableDataObject scheduleDO = new WritableDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME",scheduleName);
        scheduleDO.addRow(scheduleRow);
        
        Row periodicRow = new Row("Periodic");
		// The SCHEDULE_ID read from the new Schedule row is reused in the Periodic row and in
		// setScheduleTaskOptions, so they all refer to one schedule.
		periodicRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		periodicRow.set("START_DATE","2009-1-1 00:00:00.0");
		periodicRow.set("TIME_PERIOD",periodicTime);
		periodicRow.set("UNIT_OF_TIME","seconds");
        periodicRow.set("EXECUTE_IMMEDIATELY",Integer.valueOf(0));
		scheduleDO.addRow(periodicRow);
        
        Row taskEngineTaskRow = new Row("TaskEngine_Task");
        taskEngineTaskRow.set("TASK_NAME","IncompleteCallsAlarmTask");
        // The schedule is "IncompleteCalls" and the task "IncompleteCallsAlarmTask";
        // deleteAlarmProfile passes the same two names to deleteIncompleteCallSche.
        taskEngineTaskRow.set("CLASS_NAME","com.adventnet.voip.server.alarm.IncompleteAlarmTask");
		scheduleDO.addRow(taskEngineTaskRow);
        
        VoIPCommonUtil.updateDOInPersistence(scheduleDO);
        
        DataObject taskInputDO = new WritableDataObject();
        Row newTaskRow = new Row("Task_Input");
        taskInputDO.addRow(newTaskRow);
        Scheduler sc = (Scheduler)BeanUtil.lookup("Scheduler");
        // The rows are saved first, then the Scheduler bean schedules the task by those names, its
        // skip status is set to true and SCHEDULE_MODE "1" is stored for the same schedule.
        sc.scheduleTask(scheduleName,"IncompleteCallsAlarmTask",taskInputDO);
	    sc.setScheduledTaskSkipStatus(scheduleName,"IncompleteCallsAlarmTask",true);
        HashMap scheduleTaskInputs = new HashMap();
	    scheduleTaskInputs.put("SCHEDULE_MODE","1");
        WorkEngineUtil.setScheduleTaskOptions(scheduleRow.get("SCHEDULE_ID"),scheduleTaskInputs);	
        return true;
    }

    /**
     * Unschedules the task first, then deletes the Schedule row named scheduleName and the
     * TaskEngine_Task row named taskName in one update.
     */
    private static void deleteIncompleteCallSche(String scheduleName,String taskName) throws Exception
	{
	    Scheduler sc = (Scheduler)BeanUtil.lookup("Scheduler");
		sc.unscheduleTask(scheduleName,taskName);	
        WritableDataObject deleteDO = new WritableDataObject();
		Column schCol = new Column("Schedule",2);
		Criteria schCri =  new Criteria(schCol,scheduleName,0);
		deleteDO = (WritableDataObject)VoIPCommonUtil.PERSISTENCE.get("Schedule",schCri);
		Column taskEngCol = new Column("TaskEngine_Task","TASK_NAME");
		Criteria teCri = new Criteria(taskEngCol,taskName,0);
		WritableDataObject taskEngDO = (WritableDataObject)VoIPCommonUtil.PERSISTENCE.get("TaskEngine_Task",teCri);
		deleteDO.merge(taskEngDO);
		Row delRow = deleteDO.getFirstRow("Schedule");
		deleteDO.deleteRow(delRow);
		delRow = taskEngDO.getFirstRow("TaskEngine_Task");
		deleteDO.deleteRow(delRow);
		VoIPCommonUtil.PERSISTENCE.update(deleteDO);
	}
	
    /**
     * Builds the threshold expression text for one rule, collects the Template_Data row of every
     * variable it names, and has WEParser store it under expressionName; returns the new
     * expression ID under "exprID" and the text under "strExp".
     */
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
		
	    
	    // MOS Trend has no variable named after its type, since addTempVar creates six, zero and
	    // the occurrence counts instead, so this lookup is skipped for it.
	    if(!thresVariableName.equals("MOSTrend")){
			Column thresColumn = new Column("Template_Data", 2);
			Criteria thresCri = new Criteria(thresColumn, thresVariableName, 0);
			thresCri = thresCri.and(new Column("Template_Data", 1), workFlowTempID, 0);
			Row templateRow = (readOnlyPersistence.get("Template_Data", thresCri)).getFirstRow("Template_Data");
			tempVarsHash.put(thresVariableName,templateRow);
		}
		// The operator is parsed for every type, including SIP error codes and ranges that do not
		// use it, so it must be numeric.
		optrValue = Integer.parseInt(operatorValue);
	    //Threshold Expression for Alarm profiles with Variable
	    if(thresVariableName.equals("ALOC")){
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	    	// E.g. constant 30 and count 10 give "ALOC<op>30&&ALOC!=0 && callCountThres > 10",
	    	// where <op> is WELUtil's text for the operator code.
	    	strFinalExpWE = thresVariableName+operatorSymb+constantValue+"&&"+thresVariableName+"!="+0+" && "+"callCountThres"+" > "+constantTwoValue;
	    	
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCountThres");
	    }else if(thresVariableName.equals("CallSetUpTime")){
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	    	// E.g. constant 5 and count 20 give "CallSetUpTime<op>5&&callCount>20".
	    	strFinalExpWE = thresVariableName+operatorSymb+constantValue+"&&"+"callCount"+">"+constantTwoValue;
	    	
	    	tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	    	
	    }else if(thresVariableName.equals("SIPErrorCodes")){
	    	// SIP error code rules use greater-than whatever operator was passed.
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
		        // Range bounds are put in order first, e.g. 80 and 60 become "RFactor > 60 &&
		        // RFactor < 80"; both must parse as longs.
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
		            // The "RFactor > 0" guard makes this a composed expression, so
		            // getAlarmProfileInfo reads the threshold from its left comparison.
		            strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+thresVariableName+" > "+" 0 "; 
		        }
	    	
	    }else if(thresVariableName.equals("MOS")){
			// MOS constants are parsed as floats, so "3.5" is written as 3.5 and "4" as 4.0; the
			// single form adds a "MOS > 1" guard.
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
	    	// The occurrence variable follows the rule index: 1 gives noOfTimesTWO, 2 gives
	    	// noOfTimesTHREE, and 0 or any other index keeps noOfTimesONE.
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
	            // E.g. bounds 3.5 and 2.5 with count 3 become "six > 2.5 && zero < 3.5 &&
	            // noOfTimesONE > 3" for rule 0.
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
	        // Call volume guards against zero on its own variable, so only the CallVolume row
	        // collected above is needed.
	        strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+thresVariableName+" > "+" 0 "; 
	       
	    }else if(thresVariableName.equals("ConcurrentCalls")){
	      String TEMPLATE_VAR_OCCURENCE= "noOfTimesONE";
	      if(increment==1){
	        TEMPLATE_VAR_OCCURENCE =  "noOfTimesTWO";
	      }else if(increment==2){
	        TEMPLATE_VAR_OCCURENCE =  "noOfTimesTHREE";
	      }
	      operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	      // E.g. rule 1 with constant 50 and count 2 gives "ConcurrentCalls<op>50 && noOfTimesTWO
	      // > 2".
	      strFinalExpWE = thresVariableName+operatorSymb+constantValue+" && "+TEMPLATE_VAR_OCCURENCE+" > "+constantTwoValue;
	      
	          tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, "callCount");
	        tempVarsHash = fillTempVarHashWithRow(tempVarsHash, workFlowTempID, TEMPLATE_VAR_OCCURENCE);
	    }else{
	    	// Types without a case here become one comparison, e.g. "Jitter<op>40"; their only
	    	// variable is the one collected before the branches.
	    	operatorSymb = WELUtil.getRelationalOperatorString(optrValue);
	    	strFinalExpWE = thresVariableName+operatorSymb+constantValue;
	    	
	    }
	    //Delete expression original if updating alarm profile
	    if(profileID!=null){
	        // A non-null profileID is taken as the ID of an older expression to delete before the
	        // new one is stored; addRule passes null.
	        String delAlarmProfTempID = profileID;
			WELUtil.deleteExpressionRecursively(Long.valueOf(delAlarmProfTempID));
	    }
	    //Add expression for Alarm profile with operator
	    expressID = weParser.polulateExpressions(expressionName, strFinalExpWE, tempVarsHash, newHash);
        OUT.log(Level.SEVERE," Expression  - "+strFinalExpWE+" added ");
        mailMsgInfo.put("exprID",expressID);
        mailMsgInfo.put("strExp",strFinalExpWE);
        
        
		return mailMsgInfo;
		}

    /**
     * Counts the Rules_To_Statements rows already in the DataObject and adds one, e.g. two
     * existing rules give 3; each rule's row must be added right after asking so the next call
     * sees it.
     */
    public static Object getSeqNumber(DataObject addAlarmprofileDO) throws Exception
    {
        Iterator seqNumIter = addAlarmprofileDO.getRows("Rules_To_Statements");
        long maxSeq =0;
        while (seqNumIter.hasNext()) {
            seqNumIter.next();
            maxSeq+=1;
        }
        Object seqNum = maxSeq+1;
        return seqNum;
    }
    /**
     * Splits on commas and quotes each piece for the workflow mail task; StringTokenizer drops
     * empty pieces between adjacent commas, and surrounding spaces are kept.
     */
    public static List getMailIDList(String mailTo){
	
		List mailToList = new ArrayList();
		StringTokenizer strTok = new StringTokenizer(mailTo,",");

		int strTokCnt = strTok.countTokens();

		for(int j = 0; j<strTokCnt; j++){

			mailToList.add(VoIPCommonUtil.addQuotes((String)strTok.nextElement()));
		}

		return mailToList;
	}
	
	/**
	 * Joins column 2 of each row with commas in list order; an empty list returns null, not an
	 * empty string.
	 */
	public static String getMailIDString (List mailTo){

		String mailToString = null;

		Row mailToRow = null;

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

		Criteria crit = new Criteria(col, "default-server_FromAddress", 0);

		// This expects exactly one ACClientProps row whose key column is the address the
		// mail-settings screen saves for the default server, and it returns column 3 of that row.
		fromMailAddress =	(String)readOnlypersistence.get("ACClientProps", crit).getRow("ACClientProps").get(3);

		return fromMailAddress;

	}
    
	/**
	 * Hands the quoted addresses to WELUtil, then records the unquoted addresses in
	 * ACEmailAddress, both from the same comma-separated input.
	 */
	public static boolean updateSendMailTask(String taskName,  String mailSubject, String mailMsg, String mailTo, List mailCc, HashMap varMap, HashMap objMap) throws Exception{

		List mailToList = new ArrayList();

		mailToList = getMailIDList(mailTo);

		WELUtil.updateSendMailTask(taskName, null, mailSubject, mailMsg, mailToList, mailCc, varMap, objMap);

		fillACEmailToTable(mailTo);

		return true;

	}

	/**
	 * Same split and record as updateSendMailTask, for a new mail task; returns the new task
	 * template's ID.
	 */
	public static Long addSendMailTask(Long workFlowTemplateID, String taskName, String fromAddress, String subject, String message, String toAddressStr, List ccAddressList, HashMap varMap, HashMap objMap) throws Exception{

		Long mailTaskTemplateID = null;

		List toAddressList = getMailIDList(toAddressStr);

		mailTaskTemplateID = WELUtil.addSendMailTask(workFlowTemplateID, taskName, fromAddress, subject, message, toAddressList, ccAddressList, varMap, objMap);

		fillACEmailToTable(toAddressStr);

		return mailTaskTemplateID;
	}

	/**
	 * Adds to ACEmailAddress each distinct address from the comma-separated input that is not
	 * already there; matching is exact, so a difference in case or spacing counts as a new
	 * address. Nothing is written when every address already exists.
	 */
	public static boolean fillACEmailToTable(String toAddressStr) throws Exception{

		List toAddressList = new ArrayList();
		StringTokenizer strTok = new StringTokenizer(toAddressStr,",");

		int strTokCnt = strTok.countTokens();

		for(int j = 0; j<strTokCnt; j++){
			String emailID = strTok.nextElement().toString();
			if(!toAddressList.contains(emailID)){
			    toAddressList.add(emailID);
			}
		}

		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
		SelectQuery sq = new SelectQueryImpl(new Table("ACEmailAddress"));
		sq.addSelectColumn(new Column("ACEmailAddress","*"));

		// All ACEmailAddress rows are loaded so membership is checked in memory.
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
		if(!newEmailsDO.isEmpty()){
			persistence.add(newEmailsDO);
		}

		return true;

	}

	/**
	 * Column 2 of each ACEmailAddress row, in iteration order.
	 */
	public static List getEmailsAsListfromDO(DataObject dobj) throws Exception{

		List list = new ArrayList();

		Iterator itr = dobj.getRows("ACEmailAddress");

		while (itr.hasNext()){

			Row row = (Row)itr.next();
			list.add(row.get(2));

		}

		return list;
	}

	/**
	 * Creates one rule's tasks — severity and message updates, the alarm external task, the
	 * type-specific update, and optional mail and trap tasks — and returns their IDs in a map that
	 * addWorkFlowStatementRows chains together; ruleValues must hold an isTrapEnabled Boolean or
	 * the cast throws.
	 */
	public static HashMap addTemplateVarsforRule (ReadOnlyPersistence readOnlypersistence, HashMap ruleValues, String ruleName, Long workFlowTemplateID, String externalTaskPath, String alarmProfileName, int ruleIncrement, String profileBasedOn) throws Exception
	{
		String alarmMessage = null, severityValue = null, mailTo = null, mailFrom = null, mailSubject = null;
		List newList = new ArrayList ();
		HashMap newHash = new HashMap ();
		HashMap mailMsgHash = new HashMap (), idHash = new HashMap();
		Long mailTaskTemplateID = null;
		Long trapGenTaskTemplateID = null;

		boolean isMailConfig = ruleValues.containsKey ("mailTo");
		boolean isTrapEnabled = ((Boolean)ruleValues.get ("isTrapEnabled")).booleanValue ();
		
		alarmMessage = (String) ruleValues.get ("message");
		severityValue = (String) ruleValues.get ("severity");
		
		if (isMailConfig)
		{
			mailTo = (String) ruleValues.get ("mailTo");
			// The sender comes from ACClientProps and is read only when the rule has recipients;
			// getFromMailAddress throws if that row is missing.
			mailFrom = VoIPCommonUtil.addQuotes (AlarmProfileUtil.getFromMailAddress (readOnlypersistence));
			// The subject names the profile and is quoted like the other string values.
			mailSubject = "Alarm notification from VQManager for Profile - " + alarmProfileName;
			mailSubject = VoIPCommonUtil.addQuotes (mailSubject);
		}

		Column msgColumn = new Column ("Template_Data", 2);
		Criteria msgCri = new Criteria (msgColumn, "mailMessage", 0);
		msgCri = msgCri.and (new Column ("Template_Data", 1), workFlowTemplateID, 0);
		// The mail task gets "mailMessage" as its message together with this Template_Data row,
		// keyed by the same name in mailMsgHash.
		Row messageRow = VoIPCommonUtil.CACHEDPERSISTENCE.get ("Template_Data", msgCri).getFirstRow ("Template_Data");
		mailMsgHash.put ("mailMessage", messageRow);
		alarmMessage = VoIPCommonUtil.addQuotes (alarmMessage);
		
		try
		{
			// Severity is passed unquoted while the message is quoted; the expression names end in
			// "_Sev_Val" and "_Msg_Val", which getAlarmProfileInfo reads back.
			Long updateTaskTemplateSevID = WELUtil.addUpdateTemplateVariable (workFlowTemplateID, ruleName + "_Sev", "severity", ruleName + "_Sev_Val", severityValue, newHash, newHash);
			Long updateTaskTemplateMsgID = WELUtil.addUpdateTemplateVariable (workFlowTemplateID, ruleName + "_Msg", "msg", ruleName + "_Msg_Val", alarmMessage, newHash, newHash);
			Long externalTaskTemplateID = WELUtil.addExternalTask (workFlowTemplateID, ruleName +"_Ext", externalTaskPath);

			idHash.put ("updateTaskTemplateSevID", updateTaskTemplateSevID);
			idHash.put ("updateTaskTemplateMsgID", updateTaskTemplateMsgID);
			idHash.put ("externalTaskTemplateID", externalTaskTemplateID);

			if (profileBasedOn.equals ("MOSTrend") || profileBasedOn.equals ("ConcurrentCalls"))
			{
				// The rule index is the stored ruleNo value, e.g. "2" for the third rule.
				Long updateTaskTemplateRuleNoID = WELUtil.addUpdateTemplateVariable (workFlowTemplateID, ruleName + "_ruleNo", "ruleNo", ruleName + "_ruleNo_Val", ruleIncrement+"", newHash, newHash);
				idHash.put ("updateTaskTemplateRuleNoID", updateTaskTemplateRuleNoID);
			}
			else if (profileBasedOn.equals ("IncompleteCalls"))
			{
				String isRepeatValue = (String) ruleValues.get ("isRepeat");
				// The repeat flag is stored quoted under "_Repeat_Val", where getAlarmProfileInfo
				// compares it with "Yes" and "No".
				Long updateTaskTemplateRepeatID = WELUtil.addUpdateTemplateVariable (workFlowTemplateID, ruleName + "_Repeat", "isRepeat", ruleName + "_Repeat_Val", VoIPCommonUtil.addQuotes(isRepeatValue), newHash, newHash);
				idHash.put ("updateTaskTemplateRepeatID", updateTaskTemplateRepeatID);
			}

			// Mail and trap tasks are created only for the enabled notifications; the same two
			// flags later decide which chain addNotifcationWFStatements builds.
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
			// Any failure is replaced by a generic Exception naming the rule, after the stack
			// trace is printed.
			throw new Exception ("Unknown Exception occured while Adding Alarm Profile Name - " + ruleName);
		}
		
		return idHash;
	}
        
	/**
	 * Adds one rule's statement rows: the severity update first, then the message update, then the
	 * type-specific update where there is one, then the alarm external task, then mail and trap
	 * when enabled.
	 */
	public static DataObject addWorkFlowStatementRows(DataObject addAlarmProfileDO,  ReadOnlyPersistence readOnlypersistence, HashMap ruleValues, Long workFlowTemplateID, String externalTaskPath, Object uniqueRuleID, Long expressID, String ruleName, int ruleIncrement, String alarmProfileName, String profileBasedOn) throws Exception
	{
		boolean isMailConfig = ruleValues.containsKey ("mailTo");
		boolean isTrapEnabled = ((Boolean)ruleValues.get ("isTrapEnabled")).booleanValue ();

		HashMap idHash = addTemplateVarsforRule (readOnlypersistence, ruleValues, ruleName, workFlowTemplateID, externalTaskPath, alarmProfileName, ruleIncrement, profileBasedOn);

		Long updateTaskTemplateSevID = (Long)idHash.get ("updateTaskTemplateSevID");
		Long updateTaskTemplateMsgID = (Long)idHash.get ("updateTaskTemplateMsgID") ;
		Long externalTaskTemplateID = (Long) idHash.get ("externalTaskTemplateID");
			
		// The first rule also hooks the Rules unit onto the chain: the Workflow_Statements row
		// with no next statement, on creation the tail left by addWorkFlowStatementTable, is
		// pointed at a new statement that runs the unit.
		if (ruleIncrement == 0)
		{
			Column column = new Column ("Workflow_Statements", 4);
			Criteria crit = new Criteria (column, null, 0);
			Row workFlowStatRow = addAlarmProfileDO.getRow ("Workflow_Statements",crit);

			Object ruleStatID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);
			
			workFlowStatRow.set (4, ruleStatID);

			AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , ruleStatID, uniqueRuleID, null);
		}

		// The severity statement is recorded as the rule's target in Rules_To_Statements, with the
		// sequence number from getSeqNumber.
		Object upTemSevStatementID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);

		Object seqNum = AlarmProfileUtil.getSeqNumber (addAlarmProfileDO);

		AlarmProfileUtil.addrulesToSatementsTable (addAlarmProfileDO, uniqueRuleID, expressID,seqNum , upTemSevStatementID);
	
		Object upTemMsgStatementID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);

		AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upTemSevStatementID, updateTaskTemplateSevID, upTemMsgStatementID);
		
		Object upExtTaskStatementID = AlarmProfileUtil.addStatementsTable (addAlarmProfileDO);

		AlarmProfileUtil.addWorkFlow_StatementsTable (addAlarmProfileDO, workFlowTemplateID , upTemMsgStatementID, updateTaskTemplateMsgID, upExtTaskStatementID);

		// For these types the statement after the message update runs the ruleNo update, and the
		// alarm external task moves one step later.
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
			// Incomplete-calls rules do the same with the repeat-flag update.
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
			
			// Without mail or trap the external task ends the chain; otherwise
			// addNotifcationWFStatements appends mail and trap after it.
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
	 * Makes the given statement run the external task and appends mail, then trap, statements
	 * after it as the flags require; with both flags false it adds nothing, so callers handle that
	 * case themselves.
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
	 * Builds in memory, without saving, the rows of a new profile template; the unit ID is reused
	 * as the template, task-template, workflow-template and AlarmProfile ID, and a first
	 * Workflow_Statements row with no next statement is left for addNewAlarmProfile to link.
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

		// Variables every profile has; addTempVar adds the type-specific ones later.
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "severity", WELUtil.INTEGER);
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject,  workFlowTemplateID, "msg", WELUtil.STRING);
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "profileBasedOn", WELUtil.STRING);
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "mailMessage", WELUtil.STRING);
		dataObject = AlarmProfileUtil.addTemplateDataAndVariableTables (dataObject, workFlowTemplateID, "alarmID", WELUtil.BIGINT);

		// Scheduler-based profiles also get the four variables that addWorkFlowStatementTable's
		// update tasks fill.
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

		AlarmProfileUtil.addTaskTemplatesTable (dataObject, workFlowTemplateID, workFlowTemplateID);

		AlarmProfileUtil.addWorkFlowTemplates (dataObject, workFlowTemplateID);

		AlarmProfileUtil.addAlarmProfileTable (dataObject, workFlowTemplateID, alarmProfileName, profileBasedOn);

		Object workFlowStatementID = AlarmProfileUtil.addStatementsTable (dataObject);

		// The first statement runs the template's own unit; its next column stays null until
		// addNewAlarmProfile sets it.
		AlarmProfileUtil.addWorkFlow_StatementsTable (dataObject, workFlowTemplateID, workFlowStatementID, workFlowTemplateID, null);

		return dataObject;
	}

	/**
	 * Returns an unsaved row; start and end share the given unit.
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
	 * Reads excludeWeekEnds, timeFilterType, startTime and endTime from the map, all required as
	 * strings, and creates the day schedules for the chosen filter; an unknown filter type creates
	 * none.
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
			// The working-hour name equals the one getAlarmProfileInfo and deleteScheduler use for
			// custom filters.
			String workingHourName = alarmProfileName + '_' + profileBasedOn;
			// The row is saved first so its ID can be stored in every day's Calendar_Periodicity
			// row.
			Row workingHourRow = AlarmProfileUtil.addWorkingHoursTable (workingHourName, startTime, endTime, "minutes");// startTime and endTime are in minutes
			Object workingHourID = workingHourRow.get ("WORKING_HOURS_ID");

			DataObject workHoursDO = new WritableDataObject();
			workHoursDO.addRow (workingHourRow);
			VoIPCommonUtil.updateDOInPersistence (workHoursDO);

			AlarmProfileUtil.addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn, schedulePeriod,  excludeWeekends, workingHourID, startTime);
		}
		else if (timeFilterType.equals ("workHr"))
		{
			// Working-hour filters reuse the shared ADMIN_WORKHRS row and start at the given start
			// time.
			Object workingHourID = getWorkingHourID ("ADMIN_WORKHRS");
			addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn, schedulePeriod,  excludeWeekends, workingHourID, startTime);
		}
		else if (timeFilterType.equals ("nonworkHour"))
		{
			// Non-working hours need two schedule sets: _START begins at startTime over
			// NONWHRS_START, _END begins at endTime over NONWHRS_END.
			Object workingHourStartID = getWorkingHourID ("NONWHRS_START");
			addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn + "_START",  schedulePeriod,  excludeWeekends, workingHourStartID, startTime);
		
			Object workingHourEndID = getWorkingHourID ("NONWHRS_END");
			addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn + "_END", schedulePeriod, excludeWeekends, workingHourEndID, endTime);
		}
		else if (timeFilterType.equals ("wholeDay"))
		{
			Object workHrID = getWorkingHourID ("DEF_24HRS");
			// Whole-day schedules start at minute 0 over DEF_24HRS, ignoring the map's times.
			addDailyScheduler (alarmProfileName, alarmProfileName + '_' + profileBasedOn, schedulePeriod, excludeWeekends, workHrID, 0);
		}

		return true;
	}

	// Creates and starts one weekly schedule per day of the week
	public static boolean addDailyScheduler (String alarmProfileName, String schedulerDefName, int schedulePeriod, boolean excludeWeekEnd, Object workHrID, int startTime) throws Exception
	{
		// Weekends excluded gives the five WEEK_DAYS, otherwise all seven days.
		Integer[] daysOfWeek= ALL_WEEK_DAYS;

		if (excludeWeekEnd) 
		{
			daysOfWeek = WEEK_DAYS;
		}

		for (int i = 0; i < daysOfWeek.length; i++)
		{
			// The Calendar day value is the suffix, e.g. "Core_Jitter_2" for Monday, which
			// callUnscheduleScheduler and the XML export rebuild the same way.
			String schedulerName = schedulerDefName + '_' + daysOfWeek[i];

			DataObject workFlowDO = new WritableDataObject ();

			Row schedularRow = new Row("Schedule");
			schedularRow.set (2, schedulerName);
			workFlowDO.addRow (schedularRow);

			Row calendarRow = new Row( "Calendar");
			calendarRow.set( "SCHEDULE_ID", schedularRow.get( "SCHEDULE_ID"));
			calendarRow.set( "REPEAT_FREQUENCY", "weekly");
			// Each day repeats weekly at startTime minutes; the period in minutes and the
			// working-hour row go into Calendar_Periodicity.
			calendarRow.set( "TIME_OF_DAY", Integer.valueOf (startTime));
			calendarRow.set( "UNIT_OF_TIME", "minutes");
			calendarRow.set( "DAY_OF_WEEK", daysOfWeek[ i ]);
			workFlowDO.addRow( calendarRow);

			Row calenderPer = new Row( "Calendar_Periodicity");
			calenderPer.set( "SCHEDULE_ID", schedularRow.get( "SCHEDULE_ID"));
			calenderPer.set( "WORKING_HOURS_ID", workHrID);
			calenderPer.set( "PERIODICITY", Integer.valueOf (schedulePeriod));
			calenderPer.set( "UNIT_OF_PERIODICITY", "minutes");
			workFlowDO.addRow( calenderPer);

			// Each day is saved on its own and then started by its name and saved SCHEDULE_ID.
			workFlowDO = VoIPCommonUtil.updateDOInPersistence (workFlowDO);

			WorkEngineUtil.startScheduler (alarmProfileName, schedulerName, schedularRow.get( "SCHEDULE_ID"));
		}

		return true;
	}

	/**
	 * Adds the type-specific variables that constructNonDOExpression references; a name that does
	 * not match makes its Template_Data lookup store null.
	 */
	public static DataObject addTempVar(DataObject workFlowDO, String profileBasedOn,Object workFlowTemplateID)throws Exception{
		// Incomplete-calls profiles get their type variable and the time range, but no callCount.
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
			// ALOC needs callCountThres for the third term of its expression.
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
			// six and zero are decimal, matching the float constants in MOS Trend expressions.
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
		
		// Every type other than incomplete calls also gets the time range and callCount.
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
		// E.g. "Mbps" gives 1048576, so "5" Mbps stored by addRule becomes 5242880.
		if(bwUnits.equals("Kbps")){
			bwUnitsVal = 1024;
		}else if(bwUnits.equals("Mbps")){
			bwUnitsVal = 1048576;
		}else if(bwUnits.equals("Gbps")){
			bwUnitsVal = 1073741824;
		}			
		return bwUnitsVal;
	}
	
	/**
	 * The task is named "<profile>_Ext", distinct from the rules' "<profile>_(i)_Ext" tasks.
	 */
	public static Long addExternalTask(Long workFlowTemplateID,String alarmProfileName,String externalTaskCodePath)throws Exception{
		Long externalTaskTemplateID =  WELUtil.addExternalTask(workFlowTemplateID, alarmProfileName+"_Ext", externalTaskCodePath);
		return externalTaskTemplateID;
	}
	
	/**
	 * The ID is read from the new row before it is added and is what the other rows link to.
	 */
	public static Object addworkFlowUnitTable(DataObject dataObject)throws DataAccessException{
		Row workFlowUnitRow = new Row("Workflow_Unit");
		Object workFlowUnitID = null;
		workFlowUnitID  = workFlowUnitRow.get("WORKFLOW_UNIT_ID");
		dataObject.addRow(workFlowUnitRow);
		return workFlowUnitID;
	}
	
	/**
	 * Uses the caller's ID as the unit ID and returns it unchanged.
	 */
	public static Object addworkFlowUnitTable(DataObject dataObject,Object profileID)throws DataAccessException{
		Row workFlowUnitRow = new Row("Workflow_Unit");
		workFlowUnitRow.set("WORKFLOW_UNIT_ID", profileID);
		dataObject.addRow(workFlowUnitRow);
		return profileID;
	}
	
	public static void addWorkFlowTemplates(DataObject dataObject,Object workFlowTemplateID)throws DataAccessException{	
		Row workFlowTemplates = new Row("Workflow_Templates");
		workFlowTemplates.set(1, workFlowTemplateID);
		dataObject.addRow(workFlowTemplates);
	}
	
	/**
	 * Uses the template ID as the AlarmProfile ID, which getProfileID and the exports depend on.
	 */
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
	 * Each variable needs both a Template_Data row with its type and a Template_Variables row for
	 * the same template.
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
	 * The new row's ID is read before it is added, so callers can link to it in
	 * Workflow_Statements.
	 */
	public static Object addStatementsTable(DataObject dataObject)throws DataAccessException{
		Row statementsRow = new Row("Statements");
		Object statementID = statementsRow.get(1);
		dataObject.addRow(statementsRow);
		return statementID;
	}
	
	/**
	 * Sets the statement, the unit it runs and the next statement; the builders here pass null as
	 * the next statement to end a chain.
	 */
	public static void addWorkFlow_StatementsTable(DataObject dataObject,Object workFlowTemplateID,Object statementID,Object workFlowUnitID,Object nextStatementID)throws DataAccessException{
		Row workFlowStatements = new Row("Workflow_Statements");
		workFlowStatements.set(1, workFlowTemplateID);  
		workFlowStatements.set(2,statementID);
		workFlowStatements.set(3, workFlowUnitID);
		workFlowStatements.set(4, nextStatementID);
		dataObject.addRow(workFlowStatements);
	}
	
	/**
	 * Finds the existing row by template and statement ID and changes only its next statement;
	 * getRow returns null when no such row exists.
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
		// Takes English display names, not stored keys, and returns null for any other value, e.g.
		// "R Factor" or "MOS".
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
	 * Also expects display names; a stored key such as "CallVolume" returns -1.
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
		// Half the duration in minutes, e.g. 1 day gives 720, 3 hours 90, and 5 minutes 2 after
		// integer division; an unknown unit gives 0 and a non-numeric duration throws
		// NumberFormatException.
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
			if (durationInt == 1) {
				schedulePeriod = durationInt;
			} else {
				schedulePeriod = durationInt / 2;
			}
		}
		return schedulePeriod;
	}
	
	/**
	 * Returns null for any unit other than minute, hour or day.
	 */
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
	 * The number is checked before the text in each case, so 2 with "Critical" gives Warning; when
	 * neither matches the given text is returned, e.g. "-1" from getAlarmProfileInfo.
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
	 * Puts the template's Template_Data row for the variable under its name; a missing variable
	 * stores null.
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
	 * Returns start hour, start minute, end hour and end minute as strings from the named
	 * Working_Hours row; on failure the error is logged and the array keeps nulls.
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
	 * Expects a Long count of minutes, e.g. 570 becomes "9" and "30", and 0 gives "0" and "0";
	 * another type throws ClassCastException.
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
	 * Start and end minutes as strings, e.g. "570" and "1080"; nulls remain after a logged
	 * failure.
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
	 * The ID of the named Working_Hours row; throws if the row is missing.
	 */
	public static Long getWorkingHourID(String workingHourName)throws Exception
	{
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		Column wHrsCol = new Column( "Working_Hours", "WORKING_HOURS_NAME" );
		Criteria wHrsCri = new Criteria( wHrsCol, workingHourName, 0 );
		Row wHrsRow = ( readOnlyPersistence.get( "Working_Hours", wHrsCri ) ).getRow( "Working_Hours" );
		return (Long)wHrsRow.get( "WORKING_HOURS_ID" );
	}

    /**
     * Builds the profile-wide chain starting at updateTempVarStatID: the basedon update, then for
     * scheduler-based profiles the duration, unit, time-filter and weekend updates and any
     * type-specific ones, ending with the UpdateTemplateVarTask external task whose next statement
     * is null.
     */
    public static DataObject addWorkFlowStatementTable(DataObject workFlowDO, Long workFlowTemplatesID, boolean isSchedularBased, HashMap alarmProfileValue, Long updateTempVarTaskID, Object updateTempVarStatID) throws Exception{

    	HashMap newHash = new HashMap();

    	String alarmProfileName = (String) alarmProfileValue.get("alarmProfileName");
    	String profileBasedOn = (String) alarmProfileValue.get("profileBasedOn");
    	String externalTempTaskCodePath = "com.adventnet.voip.server.alarm.UpdateTemplateVarTask";
    	boolean isSIPErrorCodeBased = profileBasedOn.equals("SIPErrorCodes");

    	if(isSchedularBased){		
    		String duration = (String) alarmProfileValue.get("duration");
			String durationUnit = (String) alarmProfileValue.get("durationUnit");
			String excludeWeekEnds = (String) alarmProfileValue.get("excludeWeekEnds");
			String timeFilterType = (String) alarmProfileValue.get("timeFilterType");

    		// Each update task stores its value in an expression of the same name, the names
    		// getAlarmProfileInfo and updateAlarmProfile read and rewrite; string values are
    		// quoted and the duration is not.
    		Long updateTempVarDurationTaskID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_dur","duration", alarmProfileName+"_dur", duration ,newHash,newHash);  
    		Long updateTempVarDurUnitTaskID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_durUnit","durationUnit", alarmProfileName+"_durUnit", VoIPCommonUtil.addQuotes(durationUnit) ,newHash,newHash);  
    		Long updateTempVarTimeFilterID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_timeFilter","timeFilterType", alarmProfileName+"_timeFilter", VoIPCommonUtil.addQuotes(timeFilterType),newHash,newHash);  
    		Long updateTempVarExcludeWEndsID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID, alarmProfileName+"_excWEnds","excludeWeekEnds", alarmProfileName+"_excWEnds",VoIPCommonUtil.addQuotes( excludeWeekEnds) ,newHash,newHash);  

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

    			// Only "equals" and "like" are chained; for any other operator the tasks and
    			// statements above are created but no Workflow_Statements rows are added, so
    			// nothing follows the basedon statement.
    			if(sipOperator.equals("equals")){

    				Object externalTaskStatID = addStatementsTable(workFlowDO);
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
    				// "like" profiles add one more step that stores the exclusion value;
    				// getAlarmProfileInfo treats "-1" there as no exclusion.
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
				// MOS Trend profiles store their own name in a variable before the external task
				// runs.
				Long updateTempVarProfileNameID = WELUtil.addUpdateTemplateVariable(workFlowTemplatesID,
						alarmProfileName+"_profileName", "alarmProfileName", alarmProfileName+"_profileName",
						VoIPCommonUtil.addQuotes(alarmProfileName),newHash,newHash);
				Object externalTaskStatID = addStatementsTable(workFlowDO);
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
			// Profiles without a schedule run only the external task after the basedon update.
			Long externalTempTaskTemplateID = addExternalTask(workFlowTemplatesID,alarmProfileName,externalTempTaskCodePath);

			Object externalTaskStatID = addStatementsTable(workFlowDO);

        	addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,updateTempVarStatID, updateTempVarTaskID,externalTaskStatID);
        	addWorkFlow_StatementsTable(workFlowDO,workFlowTemplatesID,externalTaskStatID, externalTempTaskTemplateID, null);

    	}
    	return workFlowDO;
    }

    /**
     * Fetches the named Working_Hours row, sets columns 3 and 5 to the parsed start and end values
     * and merges it into parentDOtoUpdate for the caller to save; non-numeric times throw
     * NumberFormatException.
     */
    public static DataObject updateWorkingHoursTable(DataObject parentDOtoUpdate,String startTime,String endTime, String workingHourName) throws Exception
    {

        Persistence persistence = VoIPCommonUtil.PERSISTENCE;

        Column workHourCol=new Column("Working_Hours", "WORKING_HOURS_NAME");
        Criteria workHrCri = new Criteria(workHourCol,workingHourName,0);
        DataObject workHourDO = persistence.get("Working_Hours",workHrCri);

        Row workingHourRow = workHourDO.getRow("Working_Hours");

        workingHourRow.set(3,Long.valueOf(startTime));
        workingHourRow.set(5,Long.valueOf(endTime));

        workHourDO.updateRow(workingHourRow);
        parentDOtoUpdate.merge(workHourDO);
        return parentDOtoUpdate;

    }

    /**
     * Exports the work flow, the AlarmProfile row and one schedule per week day into
     * "<profile>.xml". Schedules are named "<profile>_<basedOn>_<day>", with _START or _END before
     * the day for the non-working-hours filter; days without a schedule are skipped.
     */
    public static boolean alarmProfWithScheToXml(String alarmProfileName) throws Exception{

        WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
        wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();
        // mergeAll gives the whole workflow as one DataObject, to which the AlarmProfile row and
        // the schedules are appended.
        DataObject toXmlDO = wfStrImpl.mergeAll();
        Long profileID = getProfileID(alarmProfileName);
        Column alrCol=new Column("AlarmProfile",1);
        Criteria cri = new Criteria(alrCol,profileID,0);
        ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
        DataObject alarmProfDO = rop.get("AlarmProfile",cri);
        toXmlDO.append(alarmProfDO);
        String profileBasedOn = getProfileBasedOn(alarmProfileName,true);
        Column schCol=new Column("Schedule",2);
        String[] nameSuffixes = {"", "_START", "_END"};
        boolean isFirstSchedule = true;
        // 21 candidate names, three suffixes times seven days: n / 7 picks the suffix and n % 7
        // the day, e.g. n = 9 gives "_START" and Tuesday, Calendar value 3.
        for(int n=0; n<nameSuffixes.length*ALL_WEEK_DAYS.length; n++){
            int i = n % ALL_WEEK_DAYS.length;
            String nameSuffix = nameSuffixes[n / ALL_WEEK_DAYS.length];
            Criteria criteria = new Criteria(schCol,alarmProfileName + "_"+profileBasedOn+nameSuffix+"_"+ALL_WEEK_DAYS[i],0);
            Row scheduleRow = rop.get("Schedule",criteria).getRow("Schedule");
            if(scheduleRow == null){
                continue;
            }

            java.util.List tableList = new java.util.ArrayList();
            tableList.add("Schedule");
            tableList.add("Calendar");
            tableList.add("Task_Input");
            tableList.add("Scheduled_Task");
            tableList.add("Calendar_Periodicity");
            
            // These tables are fetched only for the first schedule found, so they are appended to
            // the export once rather than once per day.
            if(isFirstSchedule){
                tableList.add("TaskEngine_Task");
                tableList.add("Working_Hours");
                isFirstSchedule = false;
            }
            
            // Fetches the rows of the listed tables related to this Schedule row and appends them
            // to the export.
            DataObject scheduleDO = rop.get(tableList,scheduleRow);
            toXmlDO.append(scheduleDO);

        }

        Do2XmlConverter.transform(toXmlDO, alarmProfileName+".xml");
        return true;
    }

    /**
     * Returns false when any exception occurs; the exception is logged and the XML file may not
     * have been written.
     */
    public static boolean alarmProfPeriodicToXml(String alarmProfileName)
    {
        // Exports a profile that uses one periodic schedule named "<profile>_<basedOn>";
        // incomplete-calls profiles export only the workflow and the AlarmProfile row.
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

            if(!profileBasedOn.equals("IncompleteCalls")){

                Column schCol=new Column("Schedule",2);
                Criteria criteria = new Criteria(schCol,alarmProfileName + "_"+profileBasedOn,0);
                DataObject scheduleTableDO = rop.get("Schedule",criteria);
                // If no schedule has that name getRow returns null and this line throws, which the
                // catch turns into false.
                Object scheduleID = scheduleTableDO.getRow("Schedule").get("SCHEDULE_ID");
                toXmlDO.append(scheduleTableDO);
                
                Column perCol=new Column("Periodic","SCHEDULE_ID");
                Criteria perCri = new Criteria(perCol,scheduleID,0);
                // The Periodic, Scheduled_WorkFlow and Task_Input rows are looked up by the
                // schedule's ID and appended.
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
            OUT.log(Level.SEVERE, "Exception ",e);
            return false;

        }      
        return true;
    }

    /**
     * Every Templates row with the "Work Flow Name" description, which addNewWorkFlow writes on
     * each profile template, in iteration order.
     */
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
            alarmProfNameList.add(i,templatesRow.get("NAME"));
            ++i;
        }

        return alarmProfNameList;
    }

    /**
     * E.g. "9" and "30" give "570"; non-numeric input throws NumberFormatException.
     */
    public static String getTimeInMinutes(String timeInHours,String timeInMins){
        String timeToReturn = null;
        timeToReturn = String.valueOf(Long.valueOf(timeInHours).longValue() * 60 + Long.valueOf(timeInMins).longValue());
        return timeToReturn;
    }
    /**
     * Returns conCalls_one_k, the threshold of each concurrent-calls rule k; unlike the MOS Trend
     * variant, each rule gets its own map.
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
            Criteria ruleExpCriteria = new Criteria(new Column("Expressions", 2),
                    alarmProfileName + "_(" + j + ")", 0);
            Row exprRow = boolExpDO.getRow("Expressions", ruleExpCriteria);
            Long ruleExpressionID = (Long)exprRow.get(1);

            HashMap alarmProHashMap = new HashMap();

            rulesHash.put("rule_"+j, getConCallsVars(alarmProHashMap,boolExpDO,j,ruleExpressionID));
            noOfRulesItr.next();
        }

        int numberOfRules = rulesHash.size();

        for (int k = 0 ; k < numberOfRules ; k++){
            HashMap tempHash = (HashMap)rulesHash.get("rule_" + k);
            // A rule whose threshold comparison was not found contributes a null value.
            conCallsValMap.put("conCalls_one_" + k, tempHash.get("thresConstVal_"+ k));
        }

        return conCallsValMap;
    }

    /**
     * Concurrent-calls rules are "ConcurrentCalls op c && noOfTimesX > n": column 2 of the
     * composed row points to the threshold comparison and column 4 to the occurrence comparison;
     * when the threshold row is missing the map comes back without this rule's keys.
     */
    public static HashMap getConCallsVars(HashMap alarmProHashMap, DataObject boolExpDO, int i, Long ruleExpressionID) throws Exception{

        Object thresOccurance = null;
        Row boolComposedFirstRow = getBoolComposedRow(ruleExpressionID, boolExpDO);
        Criteria boolNumCri = new Criteria(new Column("Bool_Num_Comp_Const",1),boolComposedFirstRow.get(2),0);
        Row boolNumCompConstThresRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumCri);

        if(boolNumCompConstThresRow!=null )
        {

            alarmProHashMap.put("thresOperatorOption_"+i, String.valueOf((Integer)boolNumCompConstThresRow.get(3)));
            alarmProHashMap.put("thresConstVal_" + i, boolNumCompConstThresRow.get(4));

            Criteria boolNumOccurCri = new Criteria(new Column("Bool_Num_Comp_Const",1),boolComposedFirstRow.get(4),0);
            Row boolNumCompConstOccurRow = boolExpDO.getRow("Bool_Num_Comp_Const",boolNumOccurCri);
            thresOccurance = boolNumCompConstOccurRow.get(4);
            alarmProHashMap.put("thresOccurance_" + i, thresOccurance);
        }

        return alarmProHashMap;
    }
}
