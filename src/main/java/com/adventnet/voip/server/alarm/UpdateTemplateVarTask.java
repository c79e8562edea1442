/*
 * Fills in the workflow template variables that an alarm's later steps read, based on the profile
 * type in "profileBasedOn". For every type except "IncompleteCalls", it first turns the configured
 * duration and unit into a start and end time through AlarmHandler. It then queries the measured
 * values for that window and stores them on the context's message. Any failure, including a
 * missing variable or an unexpected value type, is printed and rethrown as TaskExecutionException.
 */
package com.adventnet.voip.server.alarm;

import com.adventnet.voip.server.util.AlarmHandler;
import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateTemplateVarTask implements Task
{
	private static Logger out=Logger.getLogger(UpdateTemplateVarTask.class.getName());

	public UpdateTemplateVarTask()
	{
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			String profileBasedOn=(String) taskContext.getWorkFlowTemplateVariable("profileBasedOn");
			out.log(Level.FINE,"Update Template Variable task Called for  Profile Based On - "+profileBasedOn);
			WorkFlowMessage message=new WorkFlowMessage(); //To set work-flow template variables in a message
			message = taskContext.getMessage();
			// Reads template variables from the context but writes results onto the context's
			// message. "IncompleteCalls" gets no window and no values, and so does any type not
			// matched below. A null profileBasedOn throws NullPointerException here, which the
			// catch block wraps.
			if(!profileBasedOn.equals("IncompleteCalls")){
				String durationUnit=(String) taskContext.getWorkFlowTemplateVariable("durationUnit");
				int duration=((Integer)taskContext.getWorkFlowTemplateVariable("duration")).intValue();
				// The returned map must hold Long values under "starttime" and "endtime". Every
				// query below uses that same window, and both bounds are also published as
				// template variables.
				HashMap timeHash = AlarmHandler.getTimeRange(duration, durationUnit);
				Long startTime=(Long)timeHash.get("starttime");
				Long endTime=(Long)timeHash.get("endtime");
				out.log(Level.FINER," Duration is " + duration +" "+durationUnit+", STARTTIME -"+startTime+" and ENDTIME "+endTime);
				message.setWorkFlowTemplateVariable("starttime", startTime.longValue());
				message.setWorkFlowTemplateVariable("endtime", endTime.longValue());

                                if(profileBasedOn.equals("ALOC")){
                                        // The result array is read by position: [0] call count,
                                        // [1] ALOC value, [2] call count threshold. Each element
                                        // must be a Long or the cast fails into the catch block.
                                        Object[] alocVals = AlarmHandler.getCallCountAndParamVal(startTime,endTime,"ALOC");              //Get the values corresponding to the alarm period
                                        message.setWorkFlowTemplateVariable("callCount",((Long)alocVals[0]).longValue());
                                        message.setWorkFlowTemplateVariable("ALOC",((Long)alocVals[1]).longValue());
                                        message.setWorkFlowTemplateVariable("callCountThres",((Long)alocVals[2]).longValue());
                                }
				else if(profileBasedOn.equals("ASR")){
					Object[] asrVals = AlarmHandler.getCallCountAndParamVal(startTime,endTime,"ASR");		//Get the values corresponding to the alarm period
					message.setWorkFlowTemplateVariable("callCount",((Long)asrVals[0]).longValue());		//ASRVals are obtained from the alarm period
                                        // When there were no calls, or the ratio is exactly 0.00,
                                        // ASR is published as Long.MAX_VALUE (9223372036854775807)
                                        // instead of the measured value. Here [1] is expected to
                                        // be a Float, unlike the Long casts used for most other
                                        // types.
                                        if(((Long)asrVals[0]).longValue() == 0 || ((Float)asrVals[1]).floatValue() == 0.00f){
	                                        message.setWorkFlowTemplateVariable("ASR",new java.math.BigDecimal(Long.MAX_VALUE));
                                        }
                                        else{
                                               // Building the BigDecimal from toString keeps the
                                               // printed decimal. For example, a Float 0.1f becomes
                                               // exactly 0.1 rather than the longer binary
                                               // expansion that new BigDecimal(double) would give.
                                               message.setWorkFlowTemplateVariable("ASR",new java.math.BigDecimal(asrVals[1].toString()));
                                        }

				}else if(profileBasedOn.equals("AverageAnswerDelay")){
					Object[] avgAnsDelayVals = AlarmHandler.getCallCountAndParamVal(startTime,endTime,"AverageAnswerDelay");
					message.setWorkFlowTemplateVariable("callCount",((Long)avgAnsDelayVals[0]).longValue());
					message.setWorkFlowTemplateVariable("AverageAnswerDelay",((Long)avgAnsDelayVals[1]).longValue());

				}else if(profileBasedOn.equals("BandwidthUtilization")){
					Object[] bwVals = AlarmHandler.getBandWidthUtilzVals(startTime,endTime);		
					message.setWorkFlowTemplateVariable("callCount",((Long)bwVals[0]).longValue());		
					message.setWorkFlowTemplateVariable("BandwidthUtilization",new java.math.BigDecimal(bwVals[1].toString()));

					
				}else if(profileBasedOn.equals("CallSetUpTime")){
					Object[] callsetUpTimeVals = AlarmHandler.getCallCountAndParamVal(startTime,endTime,"CallSetUpTime");
					message.setWorkFlowTemplateVariable("callCount",((Long)callsetUpTimeVals[0]).longValue());
					message.setWorkFlowTemplateVariable("CallSetUpTime",((Long)callsetUpTimeVals[1]).longValue());

				}else if(profileBasedOn.equals("SIPErrorCodes")){
					String sipCode = (String) taskContext.getWorkFlowTemplateVariable("sipCode");
					String sipOperator = (String) taskContext.getWorkFlowTemplateVariable("sipOperator");
					// "-1" is the exclude value passed on unless the operator is "like" and the
					// profile, looked up by workflow name, has an exclude configured.
					String sipExclude = "-1";
					java.lang.String alarmProfileName = taskContext.getMessage().getWorkFlowName();

					if(sipOperator.equals("like") && AlarmProfileUtil.isSIPLikeHasExclude(alarmProfileName)){
						 // The template variable is read under the key "sipExlcude", spelled as it
						 // stands. Reading "sipExclude" would return a different entry.
						 sipExclude = (String) taskContext.getWorkFlowTemplateVariable("sipExlcude");
					}

					// Unlike the other queries, this returns primitive longs: [0] is the call
					// count and [1] is the matching error count.
					long[] sipVals = AlarmHandler.getSIPCallCount(startTime,endTime,sipCode,sipOperator,sipExclude);						
					
					message.setWorkFlowTemplateVariable("SIPErrorCodes",sipVals[1]);
					message.setWorkFlowTemplateVariable("callCount",sipVals[0]);
				}
				else if(profileBasedOn.equals("Jitter")){
					Object[] jitterVals = AlarmHandler.getQoSVals(startTime,endTime,"Jitter");
					message.setWorkFlowTemplateVariable("callCount",((Long)jitterVals[0]).longValue());
					message.setWorkFlowTemplateVariable("Jitter",((Long)jitterVals[1]).longValue());
				}
				else if(profileBasedOn.equals("PacketLoss")){
					Object[] packetLossVals = AlarmHandler.getQoSVals(startTime,endTime,"PacketLoss");
					message.setWorkFlowTemplateVariable("callCount",((Long)packetLossVals[0]).longValue());
					message.setWorkFlowTemplateVariable("PacketLoss",new java.math.BigDecimal(packetLossVals[1].toString()));
				}
				else if(profileBasedOn.equals("CallVolume")){
					// This returns a single Long, so the same total is published as both callCount
					// and CallVolume.
					Object callVolVals = AlarmHandler.getCallCountVal(startTime,endTime);
					message.setWorkFlowTemplateVariable("callCount",((Long)callVolVals).longValue());
					message.setWorkFlowTemplateVariable("CallVolume",((Long)callVolVals).longValue());
				}else if(profileBasedOn.equals("DisconnectTime")){
					Object[] disConnectTimeVals = AlarmHandler.getCallCountAndDiscTimeVal(startTime,endTime);
					message.setWorkFlowTemplateVariable("callCount",((Long)disConnectTimeVals[0]).longValue());
					message.setWorkFlowTemplateVariable("DisconnectTime",((Long)disConnectTimeVals[1]).longValue());
				}else if(profileBasedOn.equals("TalkTime")){					
					Object[] callVolInMin = AlarmHandler.getCallCountAndParamVal(startTime,endTime,"TalkTime");
					message.setWorkFlowTemplateVariable("callCount",((Long)callVolInMin[0]).longValue());
					message.setWorkFlowTemplateVariable("TalkTime",((Long)callVolInMin[1]).longValue());
				}
				else if(profileBasedOn.equals("RFactor")){
					Object[] rfactorVals = AlarmHandler.getQoSVals(startTime,endTime,"RFactor");
					message.setWorkFlowTemplateVariable("callCount",((Long)rfactorVals[0]).longValue());
					message.setWorkFlowTemplateVariable("RFactor",((Long)rfactorVals[1]).longValue());
				}
				else if(profileBasedOn.equals("MOS")){
					Object[] MOSVals = AlarmHandler.getQoSVals(startTime,endTime,"MOS");
					message.setWorkFlowTemplateVariable("callCount",((Long)MOSVals[0]).longValue());
					message.setWorkFlowTemplateVariable("MOS",new java.math.BigDecimal(MOSVals[1].toString()));
				}
				else if(profileBasedOn.equals("MOSTrend")){
					// MOSTrend takes the profile name from a template variable, while the SIP and
					// ConcurrentCalls branches use the message's workflow name.
					java.lang.String alarmProfileName=(java.lang.String)taskContext.getWorkFlowTemplateVariable("alarmProfileName");
					java.util.HashMap mosValsHash = AlarmProfileUtil.getMOSTrendUpdateTemplateVars(alarmProfileName);
					// These are fixed constants 6 and 0, published as BigDecimal alongside the
					// occurrence values that AlarmHandler writes straight onto the message.
					message.setWorkFlowTemplateVariable("six",new java.math.BigDecimal(6));
					message.setWorkFlowTemplateVariable("zero",new java.math.BigDecimal(0));
					AlarmHandler.setMOSTrendOccuranceVal(startTime,endTime,message,mosValsHash);
					

				}else if(profileBasedOn.equals("ConcurrentCalls")){
					java.lang.String alarmProfileName = taskContext.getMessage().getWorkFlowName();
					java.util.HashMap conCallsValsHash = AlarmProfileUtil.getConCallsUpdateTemplateVars(alarmProfileName);


					// Only the peak is published here. No callCount is set for this type, and the
					// occurrence values are written onto the message by AlarmHandler using the
					// per-profile settings map.
					Object maxConCallCount  = AlarmHandler.getMaxConCallsVals(startTime,endTime);
					message.setWorkFlowTemplateVariable("ConcurrentCalls",((Long)maxConCallCount).longValue());
					AlarmHandler.setConCallsOccurenceVal(startTime,endTime,message,conCallsValsHash);


				}
			}
		}
		catch(Exception e)
		{
			// Catching Exception also covers ClassCastException and NullPointerException from the
			// casts above. The original exception is kept as the cause.
			e.printStackTrace();
			throw new TaskExecutionException ("Exception ",e);
		}
	}//end of executeTask

	public void stopTask() throws TaskExecutionException
	{

	}
        

}//END of Class
