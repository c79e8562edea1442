/*
 * Turns the REGIS_CLEANUP_DUR server property, read as a number of days, into a cut-off time with
 * DBCleanUpTask.getTimeRange. It logs that time and hands it to DBCleanUpTask.dropOldDayTables for
 * the Registration tables.
 */
package com.adventnet.voip.server.admin;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drops the registration day tables older than ServerProps REGIS_CLEANUP_DUR days. Scheduled as
 * "VQMRegistrationsCleanUpTask" by DBCleanUpAction.
 */
public class RegistrationsCleanUpTask implements Task {
	static final Logger OUT = Logger.getLogger(RegistrationsCleanUpTask.class.getName());

	public void executeTask(TaskContext taskContext) {
		try {
			// A missing or non-numeric property makes Long.valueOf throw NumberFormatException, so
			// nothing is dropped.
			Long cleanUpDur = Long.valueOf(VoIPCommonUtil.getServerPropsValue("REGIS_CLEANUP_DUR"));
			Long timeForDel = DBCleanUpTask.getTimeRange(cleanUpDur, "days");
			OUT.log(Level.INFO, "Going to drop the registration tables older than {0}", new Object[]{new Date(timeForDel)});
			DBCleanUpTask.dropOldDayTables(timeForDel, "Registration");
		}
		catch(Exception exp) {
			// Every failure is only logged, so executeTask always returns normally.
			OUT.log(Level.INFO, "Exception occured while cleaning up the registration tables ", exp);
		}
	}

	public void stopTask() {
	}
}
