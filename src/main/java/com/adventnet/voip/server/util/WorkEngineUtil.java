package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.service.WorkEngineService;

import java.util.HashMap;

//
// This class is used for manually scheduling
//
public class WorkEngineUtil
{
	/**
	 * The engine is looked up on the first call and then reused for every later call.
	 */
	static WorkEngine we = null;
	/**
	 * Returns a WorkEngine Object
	 * @return com.adventnet.workengine.WorkEngine
	 * @throws java.lang.Exception
	 */
	public static WorkEngine getWorkEngine() throws Exception{
		if( we != null )
			return we;
		WorkEngineService weSC = (WorkEngineService)ServiceUtil.lookup("WorkEngineService");
		we = weSC.getWorkEngine("VoIP");
		return we;
	}


	/**
	 * Starts a Scheduler
	 * @param workFlowName The workflow name
	 * @param scheduleName The scheduler name
	 * @param schedule_Id The schedule id for hourly or daywise scheduled task
	 * @return boolean Whether the scheduler could be added successfully
	 * @throws java.lang.Exception
	 */
	public static boolean startScheduler(String workFlowName, String scheduleName, Object schedule_Id) 
	throws Exception {
			
    	WorkEngineService wes =  new WorkEngineService(); 
    	DataObject taskInputDO = new WritableDataObject();
        // An empty Task_Input row, filled with the table's defaults, serves as the workflow's
        // input.
        Row newTaskRow = new Row("Task_Input");
        taskInputDO.addRow(newTaskRow);       
        wes.scheduleWorkFlow(scheduleName, workFlowName, taskInputDO);        
        // The skip status is set immediately after scheduling the workflow.
        wes.setScheduledWorkFlowSkipStatus(scheduleName, workFlowName, true);
		HashMap scheduleTaskInputs = new HashMap();
		// Only SCHEDULE_MODE is passed, so TRANSACTION_TIME is left as it was.
		scheduleTaskInputs.put("SCHEDULE_MODE", "1");
		setScheduleTaskOptions(schedule_Id,scheduleTaskInputs);
        // Always returns true. Any failure surfaces as an exception instead.
        return true;
	}

	/**
	 * Unschedules a Scheduler
	 * @param workFlowName The workflow name
	 * @param scheduleName The scheduler name
	 * @return boolean Whether the scheduler could be unschedule successfully
	 * @throws java.lang.Exception
	 */
	public static boolean unscheduleScheduler(String workFlowName, String scheduleName) 
	throws Exception {
			
    	WorkEngineService wes =  new WorkEngineService(); 
    	wes.unscheduleWorkFlow(scheduleName, workFlowName);        
        return true;
	}
	
	/**
     * Updates the 'Scheduled_Task' row with details like TRANSACTION_TIME and SCHEDULE_MODE
     * @param  schedule_ID The SCHEDULE_ID of the Scheduled_Task row to update
     * @param  scheduleTaskEntries The key is the column name and the value is the value
                                   to be applied for the column. Only TRANSACTION_TIME and
                                   SCHEDULE_MODE are applied.
     */
    public static void setScheduleTaskOptions(Object schedule_ID, HashMap scheduleTaskEntries) 
    throws Exception {
        
        Column schTasksCol = new Column("Scheduled_Task", "SCHEDULE_ID");
        Criteria schTaskCri = new Criteria(schTasksCol, schedule_ID, 0);
        
        Persistence per = VoIPCommonUtil.PERSISTENCE;
	    
        DataObject schTaskDO = per.get("Scheduled_Task", schTaskCri);
        Row schRow = schTaskDO.getRow("Scheduled_Task");
        
        // Keys other than these two are ignored. A key that is present with a null value still
        // writes null.
        if(scheduleTaskEntries.containsKey("TRANSACTION_TIME")) {
            schRow.set("TRANSACTION_TIME",scheduleTaskEntries.get("TRANSACTION_TIME") );
        }
        if (scheduleTaskEntries.containsKey("SCHEDULE_MODE")) {
            schRow.set("SCHEDULE_MODE",scheduleTaskEntries.get("SCHEDULE_MODE"));
        }
        schTaskDO.updateRow(schRow);
        // The change reaches the database only through this call. updateRow alone only marks it in
        // the data object.
        VoIPCommonUtil.updateDOInPersistence(schTaskDO);
    }
}
