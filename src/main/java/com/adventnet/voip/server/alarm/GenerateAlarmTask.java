/*
 * Runs inside a workflow engine when an alarm profile's criteria are met. It reads the profile
 * name and the msg, severity and profileBasedOn template variables, then picks a branch by
 * profileBasedOn that reads that type's measured value. The branch records an alarm through
 * AlarmHandler.generateAlarm and appends a labelled line to an HTML mail body. The new alarm's ID
 * and the finished body go back on the workflow message as "alarmID" and "mailMessage".
 * IncompleteCalls profiles also register their profile ID in a static list that the static
 * accessors read and clear. getDateTime renders every time shown in the mail.
 */
package com.adventnet.voip.server.alarm;

import com.adventnet.persistence.DataObject;
import com.adventnet.voip.server.util.AlarmHandler;
import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This task is executed when the profile's criteria was satisfied.
 */
public class GenerateAlarmTask implements Task
{
	private static Logger out = Logger.getLogger(GenerateAlarmTask.class.getName());
	/**
	 * Shared bundle for every localized label in the mail body, filled once by the static block
	 * below. If construction throws it stays null, and the first getString call in executeTask
	 * then fails and surfaces as TaskExecutionException.
	 */
	public static VQResourceBundle bnd = null;
	/**
	 * HTML non-breaking spaces: three here and nine in SPACE_BIG. They pad labels so the colons
	 * roughly line up in the mail, since plain repeated spaces would collapse.
	 */
	private final static String SPACE =  "&nbsp;&nbsp;&nbsp;";
	private final static String SPACE_BIG =  "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
	
	static
	{
		try
		{
			bnd = new VQResourceBundle();
		} catch(Exception exp)
		{
			// The failure is only logged, so class loading still succeeds and the problem shows up
			// later at the first label lookup.
			out.log(Level.INFO, "Unable to initialize the VQResourceBundle", exp);
		}
	}
	
	/**
	 * Profile IDs of IncompleteCalls profiles that have raised an alarm; executeTask adds an ID
	 * only when it is not already present. The copy-on-write list lets readers iterate the list
	 * handed out by getClearAlarmProfileIDList while tasks add to it.
	 */
	public static List incompleteCallsProfileID = new CopyOnWriteArrayList();
	
	/**
	 * Returns the live shared list rather than a copy, so callers see later additions and their
	 * own changes affect what executeTask finds.
	 */
	public static List getClearAlarmProfileIDList(){
		return incompleteCallsProfileID;
	}
	
	/**
	 * Empties the shared list for every profile; always returns true.
	 */
	public static boolean removeAllclearAlarmProfileID(){
		incompleteCallsProfileID.clear();
		return true;
	}
	
	public static boolean removeProfileIDfromList(Long profileID){
		// List.remove(Object) matches by equals, so any Long with the same value is removed. The
		// method returns true whether or not the ID was present.
		incompleteCallsProfileID.remove(profileID);
		return true;
	}

	
/**
 * The Task is executed after the criteria is satisfied.
 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		// The steps run in a fixed order: common header, then the type-specific alarm and mail
		// line, then the shared footer built from alarmCreatedTime and fromto. Any failure
		// abandons the whole message.
		try
			{
				WorkFlowMessage workFlowMessage=new WorkFlowMessage();
				// The engine's message replaces the freshly built one, and every branch writes
				// alarmID onto this object.
				workFlowMessage= taskContext.getMessage();
				
				// common alarm generation
				String alarmProfileName = workFlowMessage.getWorkFlowName();
				// These casts throw ClassCastException if the engine stores another type, and the
				// catch below wraps that into TaskExecutionException.
				String message = (String) taskContext.getWorkFlowTemplateVariable("msg");
				Integer  severity = (Integer) taskContext.getWorkFlowTemplateVariable("severity"); 
				String profileBasedOn = (String) taskContext.getWorkFlowTemplateVariable("profileBasedOn"); 
				out.log(Level.FINE, "AlarmProfileName "+ alarmProfileName + ", Message "+ message + ", Severity "+ severity + ", ProfileBasedOn "+ profileBasedOn);
				
				Long callCount = null;
				Long profileID = null;
				DataObject dataObject = null;
				Long alarmCreatedTime = null;
				String mailMessage = "<br/>";
	
				// Header of four label lines: profile name, based-on type, severity and message.
				// severity.intValue() means a missing severity fails here, before any alarm is
				// generated.
				mailMessage += bnd.getString("voip.alarms.jsp.common.addprofile.pname") + "&nbsp;&nbsp;" + ":" + SPACE + alarmProfileName + "<br/>"
							+ bnd.getString("voip.server.util.GenerateAlarmTask.ProfileBasedOn") + SPACE_BIG + ":" + SPACE 
							+ AlarmProfileUtil.getProfileBasedOnStrI18N(profileBasedOn) 
							+ "<br/>"
							+ bnd.getString("voip.server.util.GenerateAlarmTask.Alarm_Severity") + SPACE_BIG + ":" + SPACE
							+ AlarmProfileUtil.getSeverityMesssageI18NKey(severity.intValue(), "-1")
						+ "<br/>"
						+ bnd.getString("voip.server.util.GenerateAlarmTask.Alarm_Message") 
						+ SPACE_BIG + ":" + SPACE + message;
				// From/To lines collected by the branches; they are appended last, after the
				// creation time, so the footer order stays fixed.
				String fromto = "";
				// For incomplete calls the count read here is passed to generateAlarm twice, as
				// both the call count and the measured value.
				if(profileBasedOn.equals("IncompleteCalls")){
					callCount = (Long) taskContext.getWorkFlowTemplateVariable("IncompleteCalls");
					// these times gives the start and End time of the calls that are incomplete
					Long startTime = (Long)taskContext.getWorkFlowTemplateVariable("starttime");
					Long endtime = (Long)taskContext.getWorkFlowTemplateVariable("endtime");
					profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
					dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,callCount,startTime,endtime);
					// Column 4 of the generated Alarm row is read as the creation time and column
					// 1 as the alarm ID; every branch reads both the same way.
					alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
					// set the alarm ID in workFlowMessage
	    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
					// CopyOnWriteArrayList makes each call atomic but not the contains-then-add
					// pair. The lock keeps two tasks for the same profile from both adding the ID,
					// as long as other writers lock the same list.
					synchronized(incompleteCallsProfileID){
						if(!incompleteCallsProfileID.contains(profileID)){
							incompleteCallsProfileID.add(profileID);
						}
					}
					mailMessage += " <br/> " + profileBasedOn
							+ SPACE + SPACE + "&nbsp;&nbsp;" + ":"
							+ SPACE + callCount + " "+bnd.getString("voip.tabs.jsp.common.Calls");
					
					// Unlike the other branches, the To line here shows the alarm creation time
					// rather than endtime, although endtime is still passed to generateAlarm.
					fromto = "<br/>" + bnd.getString("voip.jsp.common.from") + "&nbsp;"+ SPACE_BIG + SPACE_BIG + SPACE +":"+ SPACE +getDateTime(startTime.longValue()) + "<br/>"
					+ bnd.getString("voip.jsp.common.to")  + SPACE_BIG + SPACE_BIG + SPACE_BIG +":"+ SPACE +getDateTime(alarmCreatedTime.longValue());
				}
				else{
					
					// Every other type reads the total from "callCount" plus its own value from
					// the variable named like the type. Each branch passes that value to
					// generateAlarm and adds a line with the matching unit; Long-cast values fail
					// on another stored type, while Object ones print whatever the engine stored.
					callCount = (Long)taskContext.getWorkFlowTemplateVariable("callCount");
					Long starttime = (Long)taskContext.getWorkFlowTemplateVariable("starttime");
					Long endtime = (Long)taskContext.getWorkFlowTemplateVariable("endtime");
					if(profileBasedOn.equals("ALOC"))
					{
						Long ALOC = (Long)taskContext.getWorkFlowTemplateVariable("ALOC");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,ALOC,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
						mailMessage += " <br/> " + profileBasedOn+ SPACE_BIG+ SPACE_BIG+ SPACE_BIG+ ":" + SPACE 
								+ "&nbsp;&nbsp;" + ALOC + " " + bnd.getString("voip.reports.jsp.ScheduledReport.Seconds");
					}
					else if(profileBasedOn.equals("ASR"))
					{
						Object ASR = taskContext.getWorkFlowTemplateVariable("ASR");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,ASR,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
						mailMessage += " <br/> " + profileBasedOn
							+ SPACE_BIG + SPACE_BIG + SPACE_BIG + ":"
							+ SPACE + ASR + " %";
					}
					else if(profileBasedOn.equals("AverageAnswerDelay"))
					{
						Long avgAnsDelay = (Long)taskContext.getWorkFlowTemplateVariable("AverageAnswerDelay");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,avgAnsDelay,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
						mailMessage += " <br/> " + profileBasedOn
							+ ":"
							+ SPACE + avgAnsDelay + " " +bnd.getString("voip.reports.jsp.ScheduledReport.Seconds");
					}
					else if(profileBasedOn.equals("BandwidthUtilization"))
					{
						Object bwUtilVal = taskContext.getWorkFlowTemplateVariable("BandwidthUtilization");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,bwUtilVal,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
						mailMessage += " <br/> " + profileBasedOn
						+ SPACE_BIG + "&nbsp;&nbsp;" + ":"
						+ SPACE + bwUtilVal
						+ bnd.getString("voip.server.util.GenerateAlarmTask.bps");
					}
					else if(profileBasedOn.equals("CallSetUpTime"))
					{
						Long callSetUpTime = (Long)taskContext.getWorkFlowTemplateVariable("CallSetUpTime");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,callSetUpTime,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
						mailMessage += " <br/> " + profileBasedOn
						+ ":"
						+ SPACE + callSetUpTime + " "+ bnd.getString("voip.reports.jsp.ScheduledReport.Seconds");
					}
					else if(profileBasedOn.equals("SIPErrorCodes"))
					{
						// From here on several branches append the mail line before calling
						// generateAlarm. If that call throws, the partly built body is dropped
						// along with the exception.
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						Object sipCallCount = taskContext.getWorkFlowTemplateVariable("SIPErrorCodes");
						mailMessage += " <br/>" + profileBasedOn						
									+ SPACE_BIG + " :  "
									+ sipCallCount + " " + bnd.getString("voip.tabs.jsp.common.Calls");
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,sipCallCount,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
					}
					else if(profileBasedOn.equals("Jitter"))
					{
						Object  jitterVal= taskContext.getWorkFlowTemplateVariable("Jitter");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						mailMessage += " <br/> " + profileBasedOn
										+ SPACE_BIG + " : "
										+ jitterVal +  " " + bnd.getString("voip.reports.jsp.qos.ms");
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,jitterVal,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
					}
					else if(profileBasedOn.equals("PacketLoss"))
					{
						Object packetLoss = taskContext.getWorkFlowTemplateVariable("PacketLoss");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,packetLoss,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
						mailMessage += " <br/> " + profileBasedOn
							+ SPACE_BIG + SPACE_BIG + ":"
							+ SPACE + packetLoss + " %";
					}
					else if(profileBasedOn.equals("CallVolume"))
					{
						
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						// Call volume, like IncompleteCalls, passes the count as both the total
						// and the measured value, and its line has no unit.
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,callCount,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
						mailMessage += " <br/> " + profileBasedOn
							+ SPACE_BIG + SPACE_BIG + ":"
							+ SPACE + callCount;
					}
					else if(profileBasedOn.equals("DisconnectTime"))
					{
						Object disconnectTimeVal = taskContext.getWorkFlowTemplateVariable("DisconnectTime");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						mailMessage += " <br/> " + " " + bnd.getString("voip.server.util.GenerateAlarmTask.Max_Disconnects")								
										+ SPACE_BIG +
										" : " + disconnectTimeVal+ bnd.getString("java.GenerateAlarmTask._times");
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,disconnectTimeVal,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
					}
					else if(profileBasedOn.equals("TalkTime"))
					{
						Object callVolumeMinVal = taskContext.getWorkFlowTemplateVariable("TalkTime");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						mailMessage += " <br/> " + bnd.getString("voip.server.util.GenerateAlarmTask.Call_Volume_in_Minutes")
							+ " : "
							+ callVolumeMinVal + " " + bnd.getString("voip.server.util.GenerateAlarmTask.minute");
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,callVolumeMinVal,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
					}
					else if(profileBasedOn.equals("RFactor"))
					{
						Object rfactorVal = taskContext.getWorkFlowTemplateVariable("RFactor");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						mailMessage += " <br/> " + profileBasedOn
								+ SPACE_BIG + SPACE_BIG + " : "
								+ rfactorVal;
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,rfactorVal,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
					}
					else if(profileBasedOn.equals("MOS"))
					{
						Object MOSVal = taskContext.getWorkFlowTemplateVariable("MOS");
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						mailMessage += " <br/> " + profileBasedOn
								+ SPACE_BIG + SPACE_BIG + SPACE_BIG + " : "
								+ MOSVal;
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,MOSVal,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
					}
					else if(profileBasedOn.equals("MOSTrend"))
					{
						// ruleNo picks which of three counters holds the value; unboxing fails if
						// ruleNo is missing. Any other number leaves MOSTrendVal null, which
						// prints as "null" in the mail and is passed to generateAlarm as null.
						int ruleNo = (Integer)taskContext.getWorkFlowTemplateVariable("ruleNo");
						Object MOSTrendVal = null;
						if(ruleNo == 0)
						{
							MOSTrendVal = taskContext.getWorkFlowTemplateVariable("noOfTimesONE");
						}
						else if(ruleNo == 1)
						{
							MOSTrendVal = taskContext.getWorkFlowTemplateVariable("noOfTimesTWO");
						}
						else if(ruleNo == 2)
						{
							MOSTrendVal = taskContext.getWorkFlowTemplateVariable("noOfTimesTHREE");
						}
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						mailMessage += " <br/> " + profileBasedOn
								+ SPACE_BIG + SPACE_BIG + " : "
								+ MOSTrendVal + " " + bnd.getString("java.GenerateAlarmTask.times");
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,MOSTrendVal,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());
						
					}
					else if(profileBasedOn.equals("ConcurrentCalls"))
					{
						// Same counter selection as the MOSTrend branch, so ruleNo outside 0 to 2
						// likewise yields a null value.
						int ruleNo = (Integer)taskContext.getWorkFlowTemplateVariable("ruleNo");
						Object concurrentCallsVal = null;
						if(ruleNo == 0)
						{
							concurrentCallsVal = taskContext.getWorkFlowTemplateVariable("noOfTimesONE");
						}
						else if(ruleNo == 1)
						{
							concurrentCallsVal = taskContext.getWorkFlowTemplateVariable("noOfTimesTWO");
						}
						else if(ruleNo == 2)
						{
							concurrentCallsVal = taskContext.getWorkFlowTemplateVariable("noOfTimesTHREE");
						}
						profileID = AlarmProfileUtil.getProfileID(alarmProfileName);
						mailMessage += " <br/> " +bnd.getString("java.GenerateAlarmTask._Total_Concurrent_Calls")
								+ SPACE_BIG + 
						 		" : " + concurrentCallsVal + " "
								+ bnd.getString("voip.reports.jsp.CallReport.callsunit");
						dataObject = AlarmHandler.generateAlarm(profileID,message,severity,callCount,concurrentCallsVal,starttime,endtime);
						alarmCreatedTime = (Long) dataObject.getRow("Alarm").get(4);
						// set the alarm ID in workFlowMessage
		    			workFlowMessage.setWorkFlowTemplateVariable("alarmID", ((Long)dataObject.getRow("Alarm").get(1)).longValue());

					}
					// The period shown is the starttime to endtime window from the engine;
					// unboxing throws if either variable is missing.
					fromto += "<br/> " + bnd.getString("voip.reports.jsp.ReportCalendar.CalendarFrom") + "&nbsp;"+ SPACE_BIG + SPACE_BIG + SPACE + ":"+ SPACE +getDateTime(starttime.longValue()) + "<br/> "
					+ bnd.getString("voip.jsp.common.to")  + SPACE_BIG + SPACE_BIG + SPACE_BIG +":"+ SPACE +getDateTime(endtime.longValue());
				}
					
			
				// Each branch sets alarmCreatedTime, so a profileBasedOn value with no branch
				// reaches here with null and fails on unboxing. A new profile type needs its own
				// branch that generates the alarm.
				long alarmCreatedTimelong = alarmCreatedTime.longValue();	
				String displayTime = getDateTime(alarmCreatedTimelong);	
				
				// Footer with the total call count and the creation time, then the From/To lines
				// built by the branch.
				mailMessage += "<br/> " + bnd.getString("voip.server.util.GenerateAlarmTask.Total_Call_Count") 
							+ SPACE_BIG + ":"
							+ SPACE + callCount + " " + bnd.getString("voip.server.util.GenerateAlarmTask.Calls")
						+ "<br/> " + bnd.getString("voip.server.util.GenerateAlarmTask.Alarm_Created_Time") 
					+ "&nbsp;" + ":"
					+ SPACE + displayTime + fromto;			
				out.log(Level.FINER,"Mail Message is "+ mailMessage);
				// set the mail message as a workflow template variable so that the workflow module can access it
				taskContext.getMessage().setWorkFlowTemplateVariable("mailMessage", mailMessage);
				
		} 
		catch (Exception e) 
			{
			// The trace is printed and the exception rethrown wrapped, so the engine sees the task
			// fail. alarmID may already have been set on the message by then.
			e.printStackTrace();
			throw new TaskExecutionException("Exception ",e);
			}
	}
		/**
		 * Nothing to stop: the task holds no running work or resources between calls.
		 */
		public void stopTask() throws TaskExecutionException 
	{
		
	}
	// this method returns the localized dateTime format
	public static String getDateTime(long alarmCreatedTime) throws Exception
	{
		// A new SimpleDateFormat per call, since that class is not thread-safe and several tasks
		// may run at once.
		DateFormat DEFAULT_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String alarmTime = DEFAULT_DATE_TIME_FORMAT.format(new Date(alarmCreatedTime));
		// The format-then-parse round trip in the default time zone keeps only whole seconds. For
		// example, a time 1,234 ms past a minute becomes 1,000 ms past it before the locale
		// formatting below.
		Date startDate= DEFAULT_DATE_TIME_FORMAT.parse(alarmTime);
				  
		// Medium date and medium time in the JVM default locale, so the mail text changes with the
		// server's locale, not the reader's.
		DateFormat localeDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
		
		return localeDateFormat.format(startDate);
	}
}
