package com.adventnet.voip.server.alarm;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.voip.server.util.AlarmHandler;

/**
 * Runs the Incomplete Calls alarm profiles, on the periodic "IncompleteCalls" schedule that
 * AlarmProfileUtil creates.
 */
public class IncompleteAlarmTask implements Task
{
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			AlarmHandler.executeIncompleteCallAlarm();
		}
		catch(Exception exp)
		{
			throw new TaskExecutionException("Incomplete calls alarm failed", exp);
		}
	}

	public void stopTask()
	{
	}
}
