package com.adventnet.voip.server.util;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only shared constants and localized display names for alarm profiles. All members are
 * static, and the localized names are set once during class initialization.
 */
public class AlarmProfileUtil
{
    static final Logger OUT = Logger.getLogger(AlarmProfileUtil.class.getName());
    public static VQResourceBundle bnd = null;    

    // the bundle has to be ready before the localized names below are read from it
    static {
        try {
            bnd = new VQResourceBundle();
        } catch (Exception e) {
            // The exception is logged and not rethrown, so bnd stays null after a failed
            // construction and nothing later in this class reassigns it.
            OUT.log(Level.INFO, "Unable to initialize the VQResourceBundle", e);
        }
    }

    // DEFAULT WORKFLOW  

    public static final String QOS_ALARM_WF            = "QoSAlarmTask";
    
    public static final String QOS_EXT_TASK_PATH        = "com.adventnet.voip.server.alarm.QoSAlarmTask" ;
    public static final String QOS_DATAOBJ_NAME         = "QoSDataObj" ;
    public static final String QOS_TABLE_NAME           = "CallQoS" ;

    public static final String GEN_ALARM_TASK_PATH = "com.adventnet.voip.server.alarm.GenerateAlarmTask" ;

    public static final String GEN_TEMP_VAR_TASK_PATH = "com.adventnet.voip.server.alarm.UpdateTemplateVarTask" ;


    public static final String TRAP_EXT_TASK_PATH = "com.adventnet.voip.server.alarm.TrapGenerationTask" ;
    

    // General template variables to be updated
    public static final String UPDATE_TEMPLATE_VAR_SEV                = "severity";
    public static final String UPDATE_TEMPLATE_VAR_MSG                = "msg";
    public static final String UPDATE_TEMPLATE_VAR_MOSTREND_RULENO = "ruleNo";
    public static final String UPDATE_TEMPLATE_VAR_INCOM_CALL_REPEAT = "isRepeat";
    
    

    // template variables to be used as constant
    public static final String TEMPLATE_VAR_DURATION        = "duration" ;
    public static final String TEMPLATE_VAR_PROFILE_NAME    = "alarmProfileName" ;  
    public static final String TEMPLATE_VAR_DURATION_UNIT   = "durationUnit" ;
    public static final String TEMPLATE_VAR_PROFILE_BASEDON = "profileBasedOn" ;   
    public static final String TEMPLATE_VAR_BWUNIT          = "bwUnit" ;   
    public static final String TEMPLATE_VAR_STARTTIME       = "starttime" ;
    public static final String TEMPLATE_VAR_ENDTIME         = "endtime" ;
    public static final String TEMPLATE_VAR_CALLCOUNT       = "callCount" ;  
    public static final String TEMPLATE_VAR_THRES_CALLCOUNT = "callCountThres" ;  
    public static final String TEMPLATE_VAR_OCCURENCE_ONE   = "noOfTimesONE" ;  

    public static final String TEMPLATE_VAR_OCCURENCE_TWO   = "noOfTimesTWO" ;   
    public static final String TEMPLATE_VAR_OCCURENCE_THREE   = "noOfTimesTHREE" ; 

    public static final String TEMPLATE_VAR_MOSTREND_SIX   = "six" ; 
    public static final String TEMPLATE_VAR_MOSTREND_ZERO   = "zero" ; 
    public static final String TEMPLATE_VAR_MAILMESSAGE     = "mailMessage" ; 
    public static final String TEMPLATE_VAR_SIP_CODE        = "sipCode";
    public static final String TEMPLATE_VAR_SIP_OPERATOR    = "sipOperator";
    public static final String TEMPLATE_VAR_SIP_CONSTANT    = "sipConstant";
    public static final String TEMPLATE_VAR_SIP_EXCLUDE     = "sipExlcude";
    public static final String TEMPLATE_VAR_BETWEEN            = "betweenConst";
    public static final String TEMPLATE_VAR_RFACTOR_BET     = "rfactorBet";
    public static final String TEMPLATE_VAR_ALARMID         = "alarmID" ;
    public static final String TEMPLATE_VAR_TIMEFILTER_TYPE   =  "timeFilterType";
    public static final String TEMPLATE_VAR_EXCLUDE_WENDS   =  "excludeWeekEnds";

    public static final String TEMPLATES_DESCRIPTION           = "Work Flow Name";


    // DISPLAY NAMES
    public static final String INCOMPLETE_CALLS                     = "Incomplete Calls";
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
     * The trailing space is part of the value, so any exact comparison against this display name
     * has to include it.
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
     * Same string as CONCURRENT_CALLS_VAR, so the two cannot be told apart by value.
     */
    public static final String CONCURRENT_CALLS_OCCURRENCE_VAR = "ConcurrentCalls";
    
    /**
     * Java runs static initializers in textual order, so every _I18N field must stay below the
     * static block that creates bnd. These values come from a method call, so they are looked up
     * once when the class loads and are not compile-time constants.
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

    public static final String ADMIN_WHRS        = "ADMIN_WORKHRS";
    public static final String NON_WORKING_START = "NONWHRS_START";
    public static final String NON_WORKING_END   = "NONWHRS_END";
    public static final String DEF_24_HOURS      = "DEF_24HRS";
    public static final String CUSTOM_TIME       = "custom";
    public static final String ONLY_WORKING_HOURS = "workHr";
    public static final String ONLY_NON_WORKING_HOURS = "nonworkHour";
    public static final String WHOLE_DAY = "wholeDay";

    public static final String EXCLUDE_WEEKENDS_SUFFIX = "_excWEnds";
    public static final String TIME_FILTER_SUFFIX     = "_timeFilter";
    
    /**
     * UNKNOWN_TYPE is negative so it can never collide with the positive type codes.
     */
    public static final int  NUMERIC_TYPE    = 1;
    public static final int  DECIMAL_TYPE    = 2;
    public static final int  UNKNOWN_TYPE    = -1;

    /**
     * These operator codes are strings, not ints, so they compare as text. For example, "12" does
     * not equal "012".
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
     * Only Monday through Friday, so the Calendar values 2 to 6. Saturday (7) and Sunday (1) are
     * left out.
     */
    public static final Integer [] WEEK_DAYS  =  {
                                                        Calendar.MONDAY, Calendar.TUESDAY,
                                                        Calendar.WEDNESDAY, Calendar.THURSDAY,
                                                        Calendar.FRIDAY
                                                } ;
}
