package com.adventnet.voip.server.alarm;

import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The workflow task of a profile with traps on: adds the alarm that GenerateAlarmTask raised to
 * the agent's alarm table and sends the trap for its severity.
 */
public class TrapGenerationTask implements Task
{
	private static Logger out = Logger.getLogger(TrapGenerationTask.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			Long alarmID = (Long) taskContext.getWorkFlowTemplateVariable(AlarmProfileUtil.TEMPLATE_VAR_ALARMID);
			VoIPCommonUtil.agent.addAlarm(alarmID.longValue());
			int sent = VoIPCommonUtil.agent.sendAlarmTrap(alarmID.longValue());
			out.log(Level.FINE, "Trap for alarm {0} sent to {1} manager(s)", new Object[]{alarmID, sent});
		}
		catch(Exception exp)
		{
			throw new TaskExecutionException("Unable to send the trap of the alarm", exp);
		}
	}

	public void stopTask()
	{
	}
}
